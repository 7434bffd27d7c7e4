/*
 * Runs one SysMon session against an Agent on a free port through the login history, a second
 * window, title and version, the Debug menu and Exit. hosts.txt is written first, and after Exit
 * its first line must be the new login with the user taken from history, then the older first
 * entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.MenuBar;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import org.junit.Test;

/** Windows, title, Debug menu, Exit and the login history in ~/.parm/hosts.txt. */
public class SysMonWindowsTest {
	@Test
	public void windowsTitleDebugHistoryAndExit() throws Exception {
		// parm also points user.home at this class's own directory under target/home, so SysMon
		// finds this file there and no other class's.
		File hosts = new File(TestSupport.parm(SysMonWindowsTest.class), "hosts.txt");
		try (FileWriter w = new FileWriter(hosts)) {
			w.write("hist.host huser\nplain.host\n");
		}
		int port = TestSupport.freePort();
		TestSupport.agent(port, TestSupport.freePort());
		SysMon.main(new String[0]);
		SysMon sm = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("start", () -> sm.isstarted);

		TestSupport.fire(sm.m_connect_one);
		TestSupport.fire(sm.conwin.b_plus);
		assertEquals(2, sm.conwin.pm.getItemCount());
		TestSupport.fire(sm.conwin.pm.getItem(0));
		assertEquals("hist.host", sm.conwin.tf_host.getText());
		assertEquals("huser", sm.conwin.tf_user.getText());
		sm.conwin.tf_host.setText("localhost:" + port);
		TestSupport.fire(sm.conwin.b_login_connect);
		TestSupport.waitFor("connected", () -> sm.hc.nhost == 1 && sm.hc.hcv[0].graph.cs_state == 1);

		TestSupport.fire(sm.m_new_window);
		SysMon second = TestSupport.frame(SysMon.class);
		assertEquals("SysMon[2]", second.getTitle());
		// nwindow counts open windows: 2 after New Window, 1 again once the second is closed.
		assertEquals(2, SysMon.nwindow);
		TestSupport.fire(second.m_close_window);
		assertFalse(second.isShowing());
		assertEquals(1, SysMon.nwindow);

		TestSupport.fire(sm.m_title);
		sm.tf_title.setText("Servers");
		TestSupport.fire(sm.b_title_apply);
		assertEquals("Servers", sm.getTitle());
		TestSupport.fire(sm.m_ver);
		assertEquals("Version V10.6", sm.la_note.getText());

		TestSupport.fire(sm.m_title);
		// .debug! leaves the title as it was and adds a Debug menu at the end of the menu bar.
		sm.tf_title.setText(".debug!");
		TestSupport.fire(sm.b_title_apply);
		assertEquals("Servers", sm.getTitle());
		MenuBar mb = sm.getMenuBar();
		assertEquals("Debug", mb.getMenu(mb.getMenuCount() - 1).getLabel());
		TestSupport.fire(sm.m_test);
		assertTrue(sm.ta_debug.getText(), sm.ta_debug.getText().contains("hc.nhost(connection)=1"));
		TestSupport.fire(sm.m_test_debugging);
		assertTrue(SysMon.debugflag);
		TestSupport.fire(sm.m_test_off);
		assertFalse(SysMon.debugflag);

		// exitBy turns System.exit into an exception, so this JVM survives and reads status 0.
		assertEquals("exit 0", TestSupport.exitBy(sm.m_exit));
		assertEquals("localhost:" + port + " huser", Files.readAllLines(hosts.toPath()).get(0));
		assertEquals("hist.host huser", Files.readAllLines(hosts.toPath()).get(1));
	}
}
