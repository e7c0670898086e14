// Stand-in for the Maverick SSH type: j2ssh-maverick's password authentication does the work.
package com.maverick.ssh;

public class PasswordAuthentication extends com.sshtools.ssh.PasswordAuthentication {
}
