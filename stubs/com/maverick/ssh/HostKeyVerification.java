// Stand-in for the Maverick SSH type: the host key check that the program's AcceptAllHostKeys implements.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {
	boolean verifyHost(String host, SshPublicKey key) throws SshException;
}
