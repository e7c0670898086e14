// Stand-in for the Maverick SSH type: the host key type that HostKeyVerification names.
package com.maverick.ssh.components;

public class SshPublicKey {
}
