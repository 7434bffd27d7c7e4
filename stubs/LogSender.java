// Stand-in for the agents on watched hosts that forward log lines to LogViewer; the real ones are
// not part of this repository. Each line read from standard input goes to LogViewer as one
// message, in the frame that LogViewer.getMessage reads, and waits for its "OK!." reply.
//
//   some-command | java stubs/LogSender.java [-p PORT] HOST
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogSender {
	static final int MAGIC = 3, VERSION = 1, WAIT = 1;

	public static void main(String[] a) throws Exception {
		int port = 9812;
		String host = null;
		for (int i = 0; i < a.length; i++) {
			if (a[i].equals("-p") && i + 1 < a.length) port = Integer.parseInt(a[++i]);
			else host = a[i];
		}
		if (host == null) {
			System.err.println("usage: java stubs/LogSender.java [-p PORT] HOST");
			System.exit(1);
		}
		String station = "localhost";
		try {
			station = InetAddress.getLocalHost().getHostName();
		} catch (java.io.IOException e) {
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		for (int lnum = 1; (line = in.readLine()) != null; lnum++) {
			try {
				send(host, port, frame(line + "\n", lnum, "stdin", station));
			} catch (java.io.IOException e) {
				System.err.println("LogSender: " + host + ":" + port + ": " + e.getMessage());
				System.exit(1);
			}
		}
	}

	/** MAGIC, version, wflag, then 77 header characters, the last '-', then the body. */
	static byte[] frame(String text, int lnum, String source, String station) throws Exception {
		byte[] body = text.getBytes();
		Date now = new Date();
		String h = String.format("%-9s ", body.length + " " + lnum) + source + " " + station + " "
			+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now);
		// bytes 58 to 78 stay blank: LogViewer writes the sender's IP address there
		h = String.format("%-55.55s%21s-", h, "");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {MAGIC, VERSION, WAIT});
		b.write(h.getBytes("ISO-8859-1"));
		b.write(body);
		return b.toByteArray();
	}

	static void send(String host, int port, byte[] msg) throws Exception {
		try (Socket s = new Socket(host, port)) {
			OutputStream out = s.getOutputStream();
			out.write(msg);
			out.flush();
			byte[] ok = new byte[4];
			new DataInputStream(s.getInputStream()).readFully(ok);
		}
	}
}
