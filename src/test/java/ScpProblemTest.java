import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the program as its user does, against an SSH server on 127.0.0.1 that logs in root/changeme.
public class ScpProblemTest {
	private static SshServer sshd;
	private static Path dir;
	private static final String SENT = "bytes to send\n";

	@BeforeClass
	public static void startServer() throws Exception {
		// j2ssh-maverick's old BouncyCastle breaks the server's start
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		dir = Files.createTempDirectory("scp");
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("root") && password.equals("changeme"));
		sshd.setCommandFactory(new ScpCommandFactory());
		sshd.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sshd.stop();
	}

	// Answers each prompt on its own line, the password once it is asked for; gives what the program printed, less the password mask.
	private static String runProgram(String hostname, String remote, String password) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path"), "ScpProblem").redirectErrorStream(true).start();
		try {
			Path local = Files.writeString(dir.resolve("local.txt"), SENT);
			OutputStream in = p.getOutputStream();
			in.write((hostname + "\n" + local + "\n" + remote + "\n" + dir.resolve("back.txt") + "\n\n\n").getBytes());
			in.flush();
			InputStream out = p.getInputStream();
			StringBuilder output = new StringBuilder();
			int c;
			while ((c = out.read()) > -1) {
				output.append((char) c);
				if (password != null && output.toString().endsWith("Password: ")) {
					in.write((password + "\n").getBytes());
					in.flush();
					password = null;
				}
			}
			return output.toString().replace("\b*", "");
		} finally {
			p.destroyForcibly();
		}
	}

	@Test(timeout = 60000)
	public void sendsTheFileAndFetchesItBack() throws Exception {
		Path remote = dir.resolve("remote.txt");
		String output = runProgram("127.0.0.1:" + sshd.getPort(), remote.toString(), "");
		byte[] sent = SENT.getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(output, sent, Files.readAllBytes(remote));
		assertArrayEquals(output, sent, Files.readAllBytes(dir.resolve("back.txt")));
		assertTrue(output, output.trim().endsWith("Program exiting"));
	}

	@Test(timeout = 60000)
	public void wrongPasswordWritesNoFile() throws Exception {
		Path remote = dir.resolve("refused.txt");
		String output = runProgram("127.0.0.1:" + sshd.getPort(), remote.toString(), "wrong");
		assertFalse(output, Files.exists(remote));
		assertTrue(output, output.trim().endsWith("Program exiting"));
	}

	@Test(timeout = 60000)
	public void reportsBothKeyAttemptsWhenNothingListens() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String output = runProgram("127.0.0.1:" + port, dir.resolve("none.txt").toString(), "");
		assertTrue(output, output.contains("DSA key failed"));
		assertTrue(output, output.contains("both RSA and DSA keys failed"));
		assertTrue(output, output.trim().endsWith("Program exiting"));
	}
}
