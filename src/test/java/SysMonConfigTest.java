/*
 * Sets graphs, layout, timeouts, bar drawing and a sound check through the menus, saves the
 * config, and resets the statics a window reads from it. It then opens a new window and checks
 * that every setting comes back with no error. The file starts with only a bbgcolor1 line, which
 * shows up as JSmultiGraph.bcolor_top and survives the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

/** What Config → Save Config writes, a new window reads back with no error. */
public class SysMonConfigTest {
	@Test
	public void savedConfigReadsBack() throws Exception {
		File cfg = new File(TestSupport.parm(SysMonConfigTest.class), "sysmon.cfg");
		try (FileWriter w = new FileWriter(cfg)) {
			w.write("# border\nbbgcolor1 red\n");
		}
		SysMon.main(new String[0]);
		SysMon sm = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("start", () -> sm.isstarted);
		assertEquals(Color.red, JSmultiGraph.bcolor_top);

		TestSupport.fire(sm.m_graphs);
		GraphCompWin gw = sm.gcwin;
		TestSupport.fire(TestSupport.find(gw, java.awt.Button.class, "Clear All"));
		// Graphs keep the order in which they were clicked, so CPU% ends up at index 1 of gcv_idx.
		for (String g : new String[] {"FORK", "CPU%", "TmpFS"}) TestSupport.click(TestSupport.find(gw, Checkbox.class, g));
		gw.chcol.select("2");
		// This choice is read back as history 120 and height 100.
		gw.chsize.select("120x100");
		TestSupport.fire(TestSupport.find(gw, java.awt.Button.class, " Apply "));
		TestSupport.fire(sm.m_timeout);
		// A retry choice of 2 comes back as retryinterval 120.
		sm.timewin.chretry.select("2");
		sm.timewin.chtimeout.select("30");
		TestSupport.fire(sm.timewin.b_config_apply);
		TestSupport.fire(sm.m_bar_graph);
		TestSupport.fire(sm.m_sound_control);
		TestSupport.click(sm.sw.cks[GraphCompWin.T_FORK]);
		// The 25 typed for FORK comes back as 250 in vals.
		sm.sw.tfs[GraphCompWin.T_FORK].setText("25");
		TestSupport.click(sm.sw.ck_msg);
		TestSupport.fire(TestSupport.find(sm.sw, java.awt.Button.class, "Apply"));
		TestSupport.fire(sm.m_sound_on);

		TestSupport.fire(sm.m_save_config);
		assertEquals("Saved to " + cfg.getPath(), sm.la_note.getText());

		// These statics persist in the JVM, so they are set to other values first. Otherwise the
		// new window would show them whether or not the file was read.
		SysMon.retryinterval = 0;
		SysMon.pinginterval = 60;
		JSmultiGraph.init_line_mode = JSmultiGraph.DRAW_LINE;
		JSmultiGraph.bcolor_top = Color.white;
		TestSupport.fire(sm.m_new_window);
		SysMon nw = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("new window", () -> nw != sm && nw.isstarted);
		assertEquals("", nw.ta_error.getText());
		assertEquals("FORK,CPU%,TmpFS", nw.gcwin.gnstr_save);
		assertEquals(GraphCompWin.T_CPU, nw.gcwin.gcv_idx[1]);
		assertEquals(2, nw.ncolsflag);
		assertEquals(120, nw.pac.history);
		assertEquals(100, nw.pac.height);
		assertEquals(120, SysMon.retryinterval);
		assertEquals(30, SysMon.pinginterval);
		assertEquals(JSmultiGraph.DRAW_BAR, JSmultiGraph.init_line_mode);
		assertTrue(nw.sw.ckflag[GraphCompWin.T_FORK] && nw.sw.ckflag_msg && nw.sound_on);
		assertEquals(250, nw.sw.vals[GraphCompWin.T_FORK]);
		assertEquals(Color.red, JSmultiGraph.bcolor_top);
	}
}
