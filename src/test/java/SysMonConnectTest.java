/*
 * Shares one SysMon window and one agent across the tests. The agent requires the user watch with
 * password secret and watches target/messages-test. connect returns the graph of the host it
 * added, looked up by the part before the colon, or null if no host was added. Distinct loopback
 * addresses keep each connect from hitting the duplicate check. The last test drives the command
 * window, the message mark and automatic ps listings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connecting one host and its command window, against the agent stand-in with a login. */
public class SysMonConnectTest {
	static int port;
	static File messages = new File("target/messages-test");
	static SysMon sm;

	@BeforeClass
	public static void setUp() throws Exception {
		port = TestSupport.freePort();
		// Empties the messages file, so only the line appended later counts as new.
		new FileWriter(messages).close();
		TestSupport.agent(port, TestSupport.freePort(), "-u", "watch", "-w", "secret", "-m", messages.getPath());
		SysMon.main(new String[0]);
		sm = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("start", () -> sm.isstarted);
	}

	static JSmultiGraph connect(String host, String user, String pass) throws Exception {
		TestSupport.fire(sm.m_connect_one);
		sm.conwin.tf_host.setText(host);
		sm.conwin.tf_user.setText(user);
		sm.conwin.tf_pass.setText(pass);
		TestSupport.fire(sm.conwin.b_login_connect);
		// For localhost:port/local the lookup key is localhost.
		int i = sm.hc.findHost(host.split(":")[0]);
		return (i < 0) ? null : sm.hc.hcv[i].graph;
	}

	@Test
	public void connectsAndTakesSamples() throws Exception {
		JSmultiGraph g = connect("localhost:" + port + "/local", "watch", "secret");
		TestSupport.waitFor("samples", () -> g.cs_state == 1 && g.sd_num >= 2);
		// The part after the slash becomes the window title in brackets.
		assertEquals("[local]", g.wintitle);
		int user = g.ginval[GraphCompWin.T_CPU][0], all = g.ginval[GraphCompWin.T_CPU][1];
		assertTrue(user + "/" + all, 0 <= user && user <= all && all <= 100);
		assertTrue(g.ginval[GraphCompWin.T_PROC][0] > 0);
	}

	@Test
	public void reportsConnectErrors() throws Exception {
		TestSupport.fire(sm.m_connect_one);
		sm.conwin.tf_host.setText(" ");
		TestSupport.fire(sm.conwin.b_login_connect);
		assertEquals("ERROR: no host name", sm.conwin.savemsg.getText());

		connect("127.0.0.1:x1", "watch", "secret");
		assertTrue(sm.ta_error.getText(), sm.ta_error.getText().contains("invalid port number: x1"));

		// A wrong password still adds a host, whose graph ends at state 0 with the login message.
		JSmultiGraph bad = connect("127.0.0.1:" + port, "watch", "wrong");
		TestSupport.waitFor("login failure", () -> "Login incorrect".equals(bad.sv_msg));
		assertEquals(0, bad.cs_state);

		JSmultiGraph refused = connect("127.0.0.2:" + TestSupport.freePort(), "watch", "secret");
		TestSupport.waitFor("refusal", () -> "Connection refused".equals(refused.sv_msg));

		JSmultiGraph g = connect("127.0.0.3:" + port, "watch", "secret");
		TestSupport.waitFor("connected", () -> g.cs_state == 1);
		int n = sm.hc.nhost;
		// The same host and port are refused, and so is the same host on port 1, with nhost left
		// unchanged.
		connect("127.0.0.3:" + port, "watch", "secret");
		assertTrue(sm.conwin.savemsg.getText().startsWith("127.0.0.3: already exists"));
		connect("127.0.0.3:1", "watch", "secret");
		assertEquals("127.0.0.3:" + port + ": already exists using other port in 127.0.0.3:" + port, sm.conwin.savemsg.getText());
		assertEquals(n, sm.hc.nhost);
	}

	@Test
	public void commandWindowShowsAgentAnswers() throws Exception {
		JSmultiGraph g = connect("127.0.0.4:" + port, "watch", "secret");
		TestSupport.waitFor("connected", () -> g.cs_state == 1);
		sm.sel_pg = g;
		TestSupport.fire(sm.m_hm_command);
		CommandWin cw = g.cmdwin;
		assertTrue(cw.isShowing());

		// Item 10 of the sort choice is a separator row. Pressing ps with it selected neither
		// sends a request nor disables buttons.
		cw.ch_sort.select(10);
		TestSupport.fire(cw.b_psinfo);
		assertTrue("a separator row sends nothing and locks nothing", cw.b_psinfo.isEnabled() && cw.b_df.isEnabled());
		TestSupport.fire(cw.b_df);
		// Buttons stay disabled while a request is out and come back when the answer arrives.
		assertFalse(cw.b_df.isEnabled());
		TestSupport.waitFor("df -k", () -> cw.b_df.isEnabled() && cw.ta_proc.getText().contains("Filesystem"));
		// The listing has a mount on / at the end of a line.
		assertTrue(cw.ta_proc.getText().matches("(?s).*\\s/\n.*"));

		TestSupport.fire(cw.b_psinfo_D);
		TestSupport.waitFor("psinfo-D", () -> cw.b_psinfo_D.isEnabled() && cw.ta_proc.getText().contains("CPU(sec)"));

		cw.ch_sort.select(4);
		TestSupport.fire(cw.b_psinfo);
		// The test's own pid, padded with spaces, must appear in the ps output.
		String pid = " " + ProcessHandle.current().pid() + " ";
		TestSupport.waitFor("ps listing", () -> cw.b_psinfo.isEnabled() && cw.ta_proc.getText().contains(pid));
		assertTrue(cw.ta_proc.getText().startsWith("Sort: RSS"));

		// Appending a line to the watched file sets msgflag, and the mark is drawn.
		try (FileWriter w = new FileWriter(messages, true)) {
			w.write("Dec 17 10:00:00 host kernel: disk almost full\n");
		}
		TestSupport.waitFor("message mark", () -> g.msgflag && g.cur_msgflag);
		// redrawGraph and the check run under g's lock, so the check sees the fresh image before
		// other code holding that lock can mark it.
		synchronized (g) {
			sm.redrawGraph();
			assertFalse("the new image has no mark yet", g.cur_msgflag);
		}
		TestSupport.waitFor("mark drawn again with the next sample", () -> g.cur_msgflag);
		// Clearing the mark only hides it. While msgflag stays set, the mark comes back.
		TestSupport.fire(sm.m_clear_msg_mark);
		assertFalse(g.cur_msgflag);
		TestSupport.waitFor("mark back while the message is unread", () -> g.cur_msgflag);
		// Reading the messages through the command window clears msgflag. After that the mark
		// stays off, which is checked 1.5 s later.
		TestSupport.fire(cw.b_message);
		TestSupport.waitFor("tail messages", () -> cw.ta_proc.getText().contains("disk almost full"));
		TestSupport.waitFor("mark cleared", () -> !g.msgflag);
		Thread.sleep(1500);
		assertFalse(g.cur_msgflag);

		cw.ta_proc.setText("");
		// ck_auto repeats the ps listing with each sample and keeps df disabled meanwhile.
		TestSupport.click(cw.ck_auto);
		TestSupport.waitFor("first listing", () -> cw.ta_proc.getText().contains(pid));
		cw.ta_proc.setText("");
		TestSupport.waitFor("listing with the next sample", () -> cw.ta_proc.getText().contains(pid));
		assertFalse(cw.b_df.isEnabled());
		// Closing the command window hides it and clears g.cmdwin.
		TestSupport.fire(cw.b_x);
		assertFalse(cw.isShowing());
		assertEquals(null, g.cmdwin);
	}
}
