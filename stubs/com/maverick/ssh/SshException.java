// Stand-in for the Maverick SSH type: carries a j2ssh-maverick failure on to the caller.
package com.maverick.ssh;

public class SshException extends com.sshtools.ssh.SshException {
	public SshException(com.sshtools.ssh.SshException e) {
		super(e.getMessage(), e.getReason());
	}
}
