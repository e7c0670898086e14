// Stand-in for the Maverick SSH type: a j2ssh-maverick client, as SshConnector.connect hands it on.
package com.maverick.ssh;

public interface SshClient extends com.sshtools.ssh.SshClient {
}
