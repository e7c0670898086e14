// Stand-in for the Maverick SSH type: hands on to j2ssh-maverick's SshConnector.
// j2ssh-maverick has no SSH1, so getContext gives the one SSH2 context for either version.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Context;
import com.sshtools.ssh.SshTransport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class SshConnector {
	private final com.sshtools.ssh.SshConnector connector;
	private final Ssh2Context context;

	private SshConnector(com.sshtools.ssh.SshConnector connector) throws com.sshtools.ssh.SshException {
		this.connector = connector;
		context = new Ssh2Context(connector.getContext());
	}

	public static SshConnector getInstance() throws com.sshtools.ssh.SshException {
		return new SshConnector(com.sshtools.ssh.SshConnector.createInstance());
	}

	public Ssh2Context getContext(int version) {
		return context;
	}

	public SshClient connect(SshTransport transport, String username, boolean buffered) throws SshException {
		com.sshtools.ssh.SshClient client;
		try {
			client = connector.connect(transport, username, buffered);
		} catch (com.sshtools.ssh.SshException e) {
			throw new SshException(e);
		}
		// the j2ssh-maverick client seen as the Maverick type, each call handed on to it
		return (SshClient) Proxy.newProxyInstance(SshClient.class.getClassLoader(), new Class<?>[] { SshClient.class },
				(proxy, method, args) -> {
					try {
						return method.invoke(client, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
