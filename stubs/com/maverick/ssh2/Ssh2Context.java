// Stand-in for the Maverick SSH type: hands each setting on to j2ssh-maverick's SSH2 context.
package com.maverick.ssh2;

import com.sshtools.ssh.SshException;

/**
 * Forwards each of its four setters unchanged to the wrapped j2ssh-maverick SSH2 context.
 */
public class Ssh2Context {
	private final com.sshtools.ssh2.Ssh2Context context;

	public Ssh2Context(com.sshtools.ssh2.Ssh2Context context) {
		this.context = context;
	}

	public void setHostKeyVerification(com.sshtools.ssh.HostKeyVerification verification) {
		context.setHostKeyVerification(verification);
	}

	public void setPreferredCompressionCS(String name) throws SshException {
		context.setPreferredCompressionCS(name);
	}

	public void setPreferredCompressionSC(String name) throws SshException {
		context.setPreferredCompressionSC(name);
	}

	public void setPreferredPublicKey(String name) throws SshException {
		context.setPreferredPublicKey(name);
	}
}
