// Stand-in for the Maverick SSH type: hands on to j2ssh-maverick's SshAuthentication (COMPLETE and the other results).
package com.maverick.ssh;

public interface SshAuthentication extends com.sshtools.ssh.SshAuthentication {
}
