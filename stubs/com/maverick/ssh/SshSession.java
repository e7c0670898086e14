// Stand-in for the Maverick SSH type: a j2ssh-maverick session channel.
package com.maverick.ssh;

public interface SshSession extends com.sshtools.ssh.SshSession {
}
