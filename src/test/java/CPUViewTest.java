/*
 * Runs one CPUView window, shared through static fields, against an agent that requires the user
 * watch with password secret, and steps through the login panel, the File and Config menus and the
 * saved login list. The tests depend on name order: b leaves the window connected for c, d ends
 * with a lost connection, and e reads the history built by the earlier connects. setUp writes
 * hosts.txt into the directory from TestSupport.parm before main runs, so its two entries show up
 * after the logins made here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** CPUView against the agent stand-in with a login: start, connect, File and Config menus, login history. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CPUViewTest {
	/**
	 * CPUView dials this port, which is the second one given to the agent.
	 */
	static int port;
	/**
	 * This is the login history read at start and rewritten on exit, and e_loginHistory checks it.
	 */
	static File hosts;
	static CPUView cv;

	@BeforeClass
	public static void setUp() throws Exception {
		hosts = new File(TestSupport.parm(CPUViewTest.class), "hosts.txt");
		try (FileWriter w = new FileWriter(hosts)) {
			w.write("# earlier logins\nhistory.host histuser\nother.host\n");
		}
		port = TestSupport.freePort();
		TestSupport.agent(TestSupport.freePort(), port, "-u", "watch", "-w", "secret");
		CPUView.main(new String[0]);
		cv = TestSupport.frame(CPUView.class);
	}

	/**
	 * Fills the login panel and presses Connect. The user is fixed to watch, so only host and
	 * password vary between calls.
	 */
	static void connect(String host, String pass) throws Exception {
		cv.tf_host.setText(host);
		cv.tf_user.setText("watch");
		cv.tf_pass.setText(pass);
		TestSupport.fire(cv.b_connect);
	}

	@Test
	public void a_startsWithLoginPanel() throws Exception {
		assertEquals("File", cv.getMenuBar().getMenu(0).getLabel());
		assertEquals("Config", cv.getMenuBar().getMenu(1).getLabel());
		assertSame(cv, cv.loginp.getParent());
		assertNotNull(TestSupport.find(cv, java.awt.Label.class, "Password: "));
		assertTrue(cv.tf_host.isShowing() && cv.tf_pass.isShowing());
		assertFalse(cv.m_connect.isEnabled());
	}

	@Test
	public void b_connectsOneBarPerCpuAndReportsErrors() throws Exception {
		connect(" ", "secret");
		assertEquals("no Host name", cv.la_err.getText());
		// The text after the colon must be a port number and is echoed in the error.
		connect("localhost:9x", "secret");
		assertEquals("invalid port number: 9x", cv.la_err.getText());
		connect("127.0.0.2:" + TestSupport.freePort(), "secret");
		TestSupport.waitFor("refusal", () -> "Connection refused".equals(cv.la_err.getText()));
		connect("localhost:" + port, "wrong");
		TestSupport.waitFor("login failure", () -> "Login incorrect".equals(cv.la_err.getText()));
		assertEquals(CPUView.STAT_DISCONNECTED, cv.cs_state);

		connect("localhost:" + port, "secret");
		TestSupport.waitFor("connected", () -> cv.cs_state == CPUView.STAT_CONNECTED && cv.graphon);
		// The expected count is the number of lines cpu0, cpu1 and so on in /proc/stat, skipping
		// the aggregate cpu line.
		long cpus = Files.readAllLines(Path.of("/proc/stat")).stream().filter(l -> l.matches("cpu\\d+ .*")).count();
		assertEquals(cpus, cv.ncpu);
		assertEquals(cpus, cv.pg.ncpu);
		assertSame(cv, cv.pg.getParent());
		// Setting -1 marks the slot stale, so the wait proves a new sample overwrote it. The check
		// then expects user share <= total <= 100.
		cv.cpu_s[0] = -1;
		TestSupport.waitFor("a sample", () -> cv.cpu_s[0] >= 0);
		assertTrue(0 <= cv.cpu_u[0] && cv.cpu_u[0] <= cv.cpu_s[0] && cv.cpu_s[0] <= 100);
		assertEquals("CPUView: localhost:" + port, cv.getTitle());
	}

	@Test
	public void c_fileMenu() throws Exception {
		TestSupport.fire(cv.m_stop);
		assertEquals(CPUView.STAT_DISCONNECTED, cv.cs_state);
		assertEquals("Stopped by user", cv.la_err.getText());
		TestSupport.fire(cv.m_reconnect);
		TestSupport.waitFor("reconnected", () -> cv.cs_state == CPUView.STAT_CONNECTED && cv.graphon);

		TestSupport.fire(cv.m_new_window);
		CPUView second = TestSupport.frame(CPUView.class);
		assertEquals("CPUView[2]", second.getTitle());
		assertEquals(2, CPUView.nwindow);
		TestSupport.fire(second.m_close_window);
		assertFalse(second.isShowing());
		assertEquals(1, CPUView.nwindow);

		// While a connection is live, Connect leaves the state unchanged. Only after Stop does it
		// bring back the login panel.
		TestSupport.fire(cv.m_connect);
		assertEquals(CPUView.STAT_CONNECTED, cv.cs_state);
		TestSupport.fire(cv.m_stop);
		TestSupport.fire(cv.m_connect);
		assertSame(cv, cv.loginp.getParent());
	}

	@Test
	public void d_configMenu() throws Exception {
		connect("localhost:" + port, "secret");
		TestSupport.waitFor("connected", () -> cv.cs_state == CPUView.STAT_CONNECTED && cv.graphon);
		// G_height is taken before applying, so the change can be checked against it.
		int h = cv.pg.G_height;
		TestSupport.fire(cv.m_size);
		cv.ch_w.select("14");
		cv.ch_h.select("150");
		TestSupport.fire(cv.b_size_apply);
		assertEquals(14, cv.pg.width);
		assertEquals(150, cv.pg.height);
		assertEquals(h + 50, cv.pg.G_height);

		TestSupport.fire(cv.m_title);
		cv.tf_title.setText("Lab");
		TestSupport.fire(cv.b_title_apply);
		assertEquals("Lab", cv.getTitle());
		TestSupport.fire(cv.m_ver);
		assertEquals("Version V10.6", cv.la_note.getText());

		TestSupport.fire(cv.m_sound_on);
		assertTrue(cv.soundonflag && cv.m_sound_off.isEnabled() && !cv.m_sound_on.isEnabled());
		// A second agent without a login runs on its own port, so it can be killed to trigger the
		// heartbeat beeps.
		int p2 = TestSupport.freePort();
		Process other = TestSupport.agent(TestSupport.freePort(), p2);
		TestSupport.fire(cv.m_stop);
		TestSupport.fire(cv.m_connect);
		connect("127.0.0.5:" + p2, "");
		TestSupport.waitFor("connected", () -> cv.cs_state == CPUView.STAT_CONNECTED);
		assertEquals(0, CPUView.heartbeepcount);
		other.destroy();
		// Killing the agent drops the connection, which starts heartbeepcount counting and leaves
		// the window disconnected.
		TestSupport.waitFor("beeping for the lost connection", () -> CPUView.heartbeepcount > 0);
		assertEquals(CPUView.STAT_DISCONNECTED, cv.cs_state);
		TestSupport.fire(cv.m_stop_beep);
		assertEquals(0, CPUView.heartbeepcount);
	}

	@Test
	public void e_loginHistory() throws Exception {
		TestSupport.fire(cv.m_connect);
		// b_plus fills the popup with the logins from b and d first, newest on top, followed by
		// the file's entries. The comment line is not an item, which gives 4 items.
		TestSupport.fire(cv.b_plus);
		assertEquals(4, cv.pm.getItemCount());
		assertEquals("127.0.0.5:" + cv.port + " watch", cv.pm.getItem(0).getLabel());
		assertEquals("localhost:" + port + " watch", cv.pm.getItem(1).getLabel());
		assertEquals("history.host histuser", cv.pm.getItem(2).getLabel());
		// Choosing an item splits its label at the space into the host and user fields.
		TestSupport.fire(cv.pm.getItem(2));
		assertEquals("history.host", cv.tf_host.getText());
		assertEquals("histuser", cv.tf_user.getText());

		// exitBy fires Exit and returns the exit status. The file is then rewritten with the
		// latest login first.
		assertEquals("exit 0", TestSupport.exitBy(cv.m_exit));
		assertEquals("127.0.0.5:" + cv.port + " watch", Files.readAllLines(hosts.toPath()).get(0));
	}
}
