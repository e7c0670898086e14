/*
 * Checks the ScpProblem program end to end against an in-process Apache MINA SSHD server. The
 * server is started once for all tests, listens on a free loopback port and serves SCP. It counts
 * every password check in a shared static counter. Each test runs the program in a separate JVM,
 * feeds its prompts through standard input and reads everything it prints until it exits. The test
 * then asserts on the files SCP wrote, the number of password checks and the final output line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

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
	private static final AtomicInteger passwordTries = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		// j2ssh-maverick's old BouncyCastle breaks the server's start
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		dir = Files.createTempDirectory("scp");
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the operating system choose a free port; the tests read the bound port back
		// through sshd.getPort().
		sshd.setPort(0);
		// The host key is generated into the temporary folder, so every test class run sees a new
		// server key.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
		// Counts each check before judging it, so a test can tell a rejected password apart from
		// no password being sent at all.
		sshd.setPasswordAuthenticator((user, password, session) -> {
			passwordTries.incrementAndGet();
			return user.equals("root") && password.equals("changeme");
		});
		sshd.setCommandFactory(new ScpCommandFactory());
		sshd.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sshd.stop();
	}

	// Answers each prompt on its own line, the password once it is asked for and each host key question with hostKeyAnswer;
	// the home folder, and so known_hosts, is a new one. Gives what the program printed, less the password mask.
	private static String runProgram(String hostname, String remote, String password, String hostKeyAnswer) throws Exception {
		// The counter is static and shared by all tests, so it is reset here so that each
		// assertion counts only this run's checks.
		passwordTries.set(0);
		Path home = Files.createTempDirectory(dir, "home");
		// A fresh user.home makes the program start with an empty known_hosts, so the host key
		// prompt always appears; the class path comes from the Maven Surefire property.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
				System.getProperty("surefire.test.class.path"), "ScpProblem").redirectErrorStream(true).start();
		try {
			Path local = Files.writeString(dir.resolve("local.txt"), SENT);
			OutputStream in = p.getOutputStream();
			// Gives host, local file, remote path and fetch-back path, each on its own line, then
			// two blank lines.
			in.write((hostname + "\n" + local + "\n" + remote + "\n" + dir.resolve("back.txt") + "\n\n\n").getBytes());
			in.flush();
			InputStream out = p.getInputStream();
			StringBuilder output = new StringBuilder();
			int c;
			while ((c = out.read()) > -1) {
				output.append((char) c);
				// The password is set to null after it is written, so a later "Password: " prompt
				// gets no answer.
				if (password != null && output.toString().endsWith("Password: ")) {
					in.write((password + "\n").getBytes());
					in.flush();
					password = null;
				}
				// Unlike the password, the host key answer is given again at every prompt.
				if (output.toString().endsWith("host key? [Yes|No]: ")) {
					in.write((hostKeyAnswer + "\n").getBytes());
					in.flush();
				}
			}
			return output.toString().replace("\b*", "");
		} finally {
			// Runs even when reading fails, so no child JVM outlives its test.
			p.destroyForcibly();
		}
	}

	@Test(timeout = 60000)
	public void sendsTheFileAndFetchesItBack() throws Exception {
		Path remote = dir.resolve("remote.txt");
		String output = runProgram("127.0.0.1:" + sshd.getPort(), remote.toString(), "", "Yes");
		byte[] sent = SENT.getBytes(StandardCharsets.UTF_8);
		// The program's output is the assertion message, so a failure shows what the program
		// printed.
		assertArrayEquals(output, sent, Files.readAllBytes(remote));
		assertArrayEquals(output, sent, Files.readAllBytes(dir.resolve("back.txt")));
		assertTrue(output, output.trim().endsWith("Program exiting"));
	}

	@Test(timeout = 60000)
	public void wrongPasswordWritesNoFile() throws Exception {
		Path remote = dir.resolve("refused.txt");
		String output = runProgram("127.0.0.1:" + sshd.getPort(), remote.toString(), "wrong", "Yes");
		assertFalse(output, Files.exists(remote));
		// Exactly one check: the wrong password is sent once and not retried.
		assertEquals(output, 1, passwordTries.get());
		assertTrue(output, output.trim().endsWith("Program exiting"));
	}

	@Test(timeout = 60000)
	public void refusedHostKeySendsNeitherPasswordNorFile() throws Exception {
		Path remote = dir.resolve("impostor.txt");
		String output = runProgram("127.0.0.1:" + sshd.getPort(), remote.toString(), "", "No");
		assertFalse(output, Files.exists(remote));
		// Zero checks shows the program stopped at the refused host key before authenticating.
		assertEquals(output, 0, passwordTries.get());
		assertTrue(output, output.trim().endsWith("Program exiting"));
	}

	@Test(timeout = 60000)
	public void reportsBothKeyAttemptsWhenNothingListens() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a port with no listener, so the connection
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String output = runProgram("127.0.0.1:" + port, dir.resolve("none.txt").toString(), "", "Yes");
		assertTrue(output, output.contains("DSA key failed"));
		assertTrue(output, output.contains("both RSA and DSA keys failed"));
		assertTrue(output, output.trim().endsWith("Program exiting"));
	}
}
