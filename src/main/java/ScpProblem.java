/*
 * Interactive console client that asks for a host (optionally "host:port"), three file paths, a
 * connect timeout, a username and a password, then opens an SSH connection and runs an SCP round
 * trip. The constructor gathers all input and calls run, which configures the connector, connects,
 * authenticates by password, uploads the local file and then downloads the same remote path to a
 * second local file. Reading the password starts a helper thread that masks the echoed input until
 * the line is read. Any failure reaches the constructor's catch-all, which prints the stack trace
 * before the process exits.
 */
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketWrapper;
import com.sshtools.publickey.ConsoleKnownHostsKeyVerification;
import com.sshtools.scp.ScpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

public class ScpProblem {
	/**
	 * Defaults used whenever the matching prompt is answered with an empty line or end of input.
	 */
	private String defaultHostname = "localhost";
	private String defaultPassword = "changeme";
	private String defaultLocalFilename = "/home/user/test.xml";
    private String defaultNewLocalFilename = "/home/user/test2.xml";
	private String defaultRemoteFilename = "/home/user/1.txt";
	private BufferedReader reader;

	public void log(String line) {
		System.out.println(new Date() + " - " + line);
	}
	
	/**
	 * Reads the session's output one byte at a time until end of stream, drops zero bytes, and
	 * writes everything to stdout in one go; an IOException is logged and whatever was buffered is
	 * discarded.
	 */
	public void printResult(SshSession session) {
		//FIXME read in a thread ?!
        try {
            InputStream in = session.getInputStream();

            int read;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((read = in.read()) > -1) {
                if (read > 0)
                    out.write(read);
            }
			System.out.write(out.toByteArray());
        } catch (IOException e) {
            log("error: IOException - " + e.getMessage());
            return;
        }
	}
	
	public static void main(String[] args) {
		new ScpProblem();
	}

	/**
	 * Does the whole job and always ends with System.exit(0), whether run succeeded or threw.
	 */
	ScpProblem() {
		reader = new BufferedReader(new InputStreamReader(
				System.in));
		try {
			System.out.print("Hostname [" + defaultHostname + "]: ");
			String hostname = reader.readLine();
			if (hostname == null || hostname.equals(""))
				hostname = defaultHostname;
				
			// A colon splits off the port, so "host:2222" gives hostname "host" and port 2222; a
			// non-numeric port throws NumberFormatException, which the catch below reports.
			int idx = hostname.indexOf(':');
			int port = 22;
			
			if(idx > -1) {
				port = Integer.parseInt(hostname.substring(idx+1));
				hostname = hostname.substring(0,idx);
			}
			
			System.out.print("Local file to send to remote system [ "
					+ defaultLocalFilename + "]: ");
			String localFilename = reader.readLine();
			if (localFilename == null || localFilename.equals(""))
				localFilename = defaultLocalFilename;

            System.out.print("Remote file location [ "
					+ defaultRemoteFilename + "]: ");
			String remoteFilename = reader.readLine();
			if (remoteFilename == null || remoteFilename.equals(""))
				remoteFilename = defaultRemoteFilename;

            System.out.print("New local file[ "
					+ defaultNewLocalFilename + "]: ");
			String newLocalFile = reader.readLine();
			if (newLocalFile == null || newLocalFile.equals(""))
				newLocalFile = defaultNewLocalFilename;


			System.out.print("Socket Timeout in milliseconds [1800000]: ");
			String timeoutStr = reader.readLine();
			// The initial 1 is always overwritten: empty input gives 1800000 ms (30 minutes),
			// anything else must parse as an int.
			int timeout = 1;
			if (timeoutStr == null || timeoutStr.equals(""))
				timeout = 1800000;
			else
				timeout = Integer.parseInt(timeoutStr);

			System.out.print("Username [Enter for root]: ");
			String username = reader.readLine();
			// The emptiness check trims, but the name is used as typed, surrounding spaces
			// included.
			if (username == null || username.trim().equals(""))
				username = "root";

			log("Connecting to " + hostname);
            String password;
            password = readPassword("Password: ");
            // End of input makes readPassword return null, which also falls back to the default.
            if (password == null || password.equals(""))
                password = defaultPassword;
                    
            Thread.currentThread().setName("SSH " + hostname);        
			
            run(hostname, port, username, password, timeout, localFilename, remoteFilename, newLocalFile);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		log("Program exiting");
		System.exit(0);
	}
	
	private void run(String target, int port, String username, String password, int timeout,
            String localFilename, String remoteFilename, String newLocalFile) throws Exception {

		SshClient sshClient = null;
			
		SshConnector con = SshConnector.getInstance();
		// Checks the host key against ~/.ssh/known_hosts and asks about an unknown or changed one;
		// never rewrites that file, as that would drop the entries it can't read
		ConsoleKnownHostsKeyVerification hkv = new ConsoleKnownHostsKeyVerification() {
			public boolean isHostFileWriteable() {
				return false;
			}
		};
		// Both protocol contexts share the one verifier; only context 2 is cast to Ssh2Context and
		// tuned further.
		con.getContext(1).setHostKeyVerification(hkv);
		con.getContext(2).setHostKeyVerification(hkv);
		Ssh2Context ssh2Context = ((Ssh2Context)con.getContext(2));

        // Prefers zlib compression in both directions, client-to-server and server-to-client.
        ssh2Context.setPreferredCompressionCS("zlib");
        ssh2Context.setPreferredCompressionSC("zlib");

		//Try to connect using dsa keys first
		((Ssh2Context) con.getContext(2)).setPreferredPublicKey("ssh-dss");

		Socket sock = null;

       ((Ssh2Context) con.getContext(2)).setPreferredPublicKey("ssh-dss");
		try {
			SocketAddress sockaddr = new InetSocketAddress(target, port);
			sock = new Socket();
			// The timeout bounds only the TCP connect here.
			sock.connect(sockaddr, timeout);
			SocketWrapper sw = new SocketWrapper(sock);
			sshClient = con.connect(sw, username, false);
		} catch (SshException e) {
			System.out.println("SSH: " + target + " - DSA key failed: "
					+ e.getMessage());
			sshClient = null;
			// The socket is closed so the retry below can open a fresh one; sock is non-null here
			// because it is created before anything that can throw.
			sock.close();
			sock = null;
		} catch (IOException e) {
			System.out.println("SSH: " + target + " - DSA key failed: "
					+ e.getMessage());
			sshClient = null;
			sock.close();
		}

		// If dsa key authentication failed try with rsa key
		if (sshClient == null) {
               ((Ssh2Context) con.getContext(2)).setPreferredPublicKey("ssh-rsa");
			try {
				SocketAddress sockaddr = new InetSocketAddress(target, port);
				sock = new Socket();
				sock.connect(sockaddr, timeout);
				SocketWrapper sw = new SocketWrapper(sock);
				// Unlike the first attempt, a failure here is rethrown after logging, ending run.
				sshClient = con.connect(sw, username, true);
			} catch (Exception e) {
				System.out.println("SSH: " + target + " - RSA key failed: "
						+ e.getMessage());
				System.out.println("SSH: " + target
						+ " - both RSA and DSA keys failed");
				sshClient = null;
				throw e;
			}
		}
		
		PasswordAuthentication pwd = new PasswordAuthentication();
		pwd.setPassword(password);
		// Any result other than COMPLETE, including partial success, is treated as failure.
		if (sshClient.authenticate(pwd) != com.maverick.ssh.SshAuthentication.COMPLETE)
			throw new Exception("SSH: " + target + " - password authentication failed");

		ScpClient scp;
		try {
			scp = new ScpClient(sshClient);
		} catch (Exception e) {
			System.out.println("SSH: " + target + " - getScpClient failed - "
					+ e.getMessage());
			// The original exception is kept as the cause.
			throw new Exception("SSH getScpClient failed - " + e.getMessage(), e);
		}

		// The same remote path is first written and then read back, so newLocalFile should end up
		// with the content just sent; the order of these two calls matters.
		scp.put(localFilename, remoteFilename, false);
		
		scp.get(newLocalFile, remoteFilename, false);
	}
	
	public String readPassword(String prompt)  {
        // The constructor prints the prompt before the thread starts masking.
        ErasePasswordRunnable eraser = new ErasePasswordRunnable(prompt);
        Thread t = new Thread(eraser);
        t.start();
        String password = "";
        try {
            password = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The flag is volatile so the eraser thread sees this write; the thread is not joined, so
        // it may print a few more characters before it stops.
        eraser.stopErasingPassword();
        return password;

    }

    // Overwrites the echoed input with '*' while the password is being typed
    class ErasePasswordRunnable implements Runnable {
        private volatile boolean erasingPassword = true;

        public ErasePasswordRunnable(String prompt) {
            System.out.print(prompt);
        }

        public void run() {
            while (erasingPassword) {
                // Every millisecond a backspace plus '*' overwrites the last character on the
                // line, hiding echoed input while the password is typed.
                System.out.print("\b*");
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        public void stopErasingPassword() {
            erasingPassword = false;
        }
    }

	private class AcceptAllHostKeys implements HostKeyVerification {
		AcceptAllHostKeys() {
		}

		public boolean verifyHost(String target, SshPublicKey key) throws SshException {
			return true;
		}
	}

}
