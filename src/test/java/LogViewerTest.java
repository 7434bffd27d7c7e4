/*
 * Starts LogViewer windows through main on free ports and feeds them with a LogSender process run
 * by TestSupport.stub, which sends the lines written to its standard input to localhost. start
 * waits until starttime clears. send waits for the sender to exit and fails with the sender's
 * output if the status is not zero. The tests cover the port service message, the message list and
 * its limit, the detail and option popups, a port already in use, a bad first byte and a change of
 * port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import org.junit.Test;

/** LogViewer on free ports, fed by the sender stand-in. */
public class LogViewerTest {
	static LogViewer start(String... args) throws Exception {
		LogViewer.main(args);
		LogViewer lv = TestSupport.frame(LogViewer.class);
		TestSupport.waitFor("start", () -> !lv.starttime);
		return lv;
	}

	/**
	 * Closing stdin ends the sender's input. Its output is read fully before waitFor and serves as
	 * the assertion message.
	 */
	static void send(int port, String lines) throws Exception {
		Process p = TestSupport.stub("LogSender.java", "-p", "" + port, "localhost");
		try (OutputStream o = p.getOutputStream()) {
			o.write(lines.getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	@Test
	public void listensReportsPortInUseAndChangesPort() throws Exception {
		int port = TestSupport.freePort();
		// The asserts below show -m 5 giving maxnmsg 10 and the -S timeout=5 giving 5000.
		LogViewer lv = start("-p", "" + port, "-t", "Logs", "-m", "5", "-S", "timeout=5,nthreads=2");
		TestSupport.waitFor("service", () -> lv.ta_last.getText().startsWith("LogViewer is started on port # " + port));
		assertEquals("Logs:" + port, lv.getTitle());
		assertEquals(10, lv.maxnmsg);
		assertEquals(5000, lv.timeout);
		assertFalse(lv.m_change_port.isEnabled());
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 12; i++) lines.append("line ").append(i).append('\n');
		send(port, lines.toString());
		TestSupport.waitFor("the last ten kept", () -> lv.li_msg.getItemCount() == 10 && lv.li_msg.getItem(0).endsWith("line 12"));
		assertTrue(lv.li_msg.getItem(9).endsWith("line 3"));
		lv.li_msg.select(9);
		TestSupport.fire(lv.li_msg);
		assertTrue(lv.ta_msg.getText().endsWith("-line 3\n"));

		// This uses the port of the running viewer plus a non-numeric -m. Both errors are
		// collected in ta_error, and the window opens in the stopped state.
		LogViewer second = start("-p", "" + port, "-m", "abc");
		TestSupport.waitFor("port error", () -> second.ta_error != null && second.ta_error.getText().contains("ERROR: port # " + port));
		assertTrue(second.ta_error.getText().contains("ERROR: -m option: java.lang.NumberFormatException"));
		TestSupport.waitFor("stopped", () -> "LogViewer stopped".equals(second.ta_last.getText()));
		int other = TestSupport.freePort();
		TestSupport.fire(second.m_change_port);
		second.tf_port.setText("" + other);
		TestSupport.fire(second.b_port_apply);
		TestSupport.waitFor("service on the new port", () -> second.ta_last.getText().startsWith("LogViewer is started on port # " + other));
		// A plain connection succeeding shows that something listens on the new port.
		new Socket("localhost", other).close();
		assertEquals("LogViewer:" + other, second.getTitle());
	}

	@Test
	public void receivesReadsAndClearsMessages() throws Exception {
		int port = TestSupport.freePort();
		LogViewer lv = start("-p", "" + port);
		TestSupport.waitFor("service", () -> lv.ta_last.getText().startsWith("LogViewer is started on port # " + port));
		// Two lines make two messages numbered by arrival, and the list shows the newest first.
		send(port, "disk almost full\nbackup done\n");
		TestSupport.waitFor("two messages", () -> lv.li_msg.getItemCount() == 2);
		String station = java.net.InetAddress.getLocalHost().getHostName();
		// Each entry reads date, time, sequence number in parentheses, the sending station and the
		// text.
		assertTrue(lv.li_msg.getItem(0), lv.li_msg.getItem(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\(2\\) " + station + " backup done"));
		assertTrue(lv.li_msg.getItem(1), lv.li_msg.getItem(1).endsWith("(1) " + station + " disk almost full"));
		assertTrue(lv.ta_last.getText().endsWith("-backup done\n"));
		assertFalse(lv.la_time.getText().isEmpty());

		lv.li_msg.select(1);
		TestSupport.fire(lv.li_msg);
		assertTrue(lv.pw_msg.isShowing());
		String m = lv.ta_msg.getText();
		// The detail starts with stdin and the station and includes the source IP.
		assertTrue(m, m.startsWith("stdin " + station + " ") && m.contains(" IP 127.0.0.1 ") && m.endsWith("-disk almost full\n"));

		// Unlike the single byte in the options test, this text adds nothing to the list within
		// half a second.
		try (Socket s = new Socket("localhost", port)) {
			s.getOutputStream().write("hello, wrong magic\n".getBytes());
		}
		Thread.sleep(500);
		assertEquals(2, lv.li_msg.getItemCount());

		TestSupport.fire(lv.m_clear);
		assertEquals(0, lv.li_msg.getItemCount());
		assertEquals("", lv.ta_last.getText());
	}

	@Test
	public void optionsSetRowsSoundRaiseAndMagicErrors() throws Exception {
		int port = TestSupport.freePort();
		LogViewer lv = start("-p", "" + port);
		TestSupport.fire(lv.m_option);
		lv.ck_s10.setState(true);
		lv.ck_s_off.setState(true);
		lv.ck_f_no.setState(true);
		lv.ck_msg_yes.setState(true);
		TestSupport.fire(lv.b_option_apply);
		assertFalse(lv.pw_option.isShowing());
		// ck_s10 gives ta_last 10 rows, ck_s_off gives sound_mode 0 and an empty la_sound, and
		// ck_f_no clears tofrontflag.
		assertEquals(10, lv.ta_last.getRows());
		assertEquals(0, lv.sound_mode);
		assertEquals("", lv.la_sound.getText());
		assertFalse(lv.tofrontflag);

		TestSupport.waitFor("service", () -> lv.ta_last.getText().startsWith("LogViewer is started on port # " + port));
		try (Socket s = new Socket("localhost", port)) {
			// A lone byte 7 is listed as a magic number error naming the sender's address.
			s.getOutputStream().write(7);
		}
		TestSupport.waitFor("magic error shown", () -> lv.li_msg.getItemCount() == 1);
		assertTrue(lv.li_msg.getItem(0).startsWith("ERROR: Invalid input: magic number error from 127.0.0.1"));

		TestSupport.fire(lv.m_version);
		assertTrue(lv.pw_version.isShowing());
		assertEquals("exit 0", TestSupport.exitBy(lv.m_exit));
	}
}
