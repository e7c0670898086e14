// Stand-in for the Maverick SSH type: j2ssh-maverick asks it during key exchange, through Ssh2Context.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {
	boolean verifyHost(String host, SshPublicKey key) throws SshException;
}
