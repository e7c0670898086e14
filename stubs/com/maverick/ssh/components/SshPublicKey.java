// Stand-in for the Maverick SSH type: the server's host key as j2ssh-maverick read it.
package com.maverick.ssh.components;

public class SshPublicKey {
	public final com.sshtools.ssh.components.SshPublicKey key;

	public SshPublicKey(com.sshtools.ssh.components.SshPublicKey key) {
		this.key = key;
	}
}
