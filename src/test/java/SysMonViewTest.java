import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Select Graphs, Interval, sound limits and the View menu on a connected host. */
public class SysMonViewTest {
	/**
	 * The SysMon port of the shared Agent; its second free port, for CPUView, goes unused here.
	 */
	static int port;
	static SysMon sm;

	@BeforeClass
	public static void setUp() throws Exception {
		port = TestSupport.freePort();
		TestSupport.agent(port, TestSupport.freePort());
		SysMon.main(new String[0]);
		sm = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("start", () -> sm.isstarted);
	}

	/**
	 * Connects through the connect window and waits, for up to 20 s, until the graph reports
	 * cs_state 1 and holds a sample.
	 */
	static JSmultiGraph connect(String host) throws Exception {
		TestSupport.fire(sm.m_connect_one);
		sm.conwin.tf_host.setText(host);
		TestSupport.fire(sm.conwin.b_login_connect);
		JSmultiGraph g = sm.hc.hcv[sm.hc.findHost(host.split(":")[0])].graph;
		TestSupport.waitFor("connected", () -> g.cs_state == 1 && g.sd_num > 0);
		return g;
	}

	@Test
	public void selectGraphsChangesOrderColumnsAndSize() throws Exception {
		JSmultiGraph g = connect("127.0.0.11:" + port);
		int h = g.Gm_height;
		GraphCompWin gw = sm.gcwin;
		TestSupport.fire(sm.m_graphs);
		// Applying with no graph checked leaves the window open showing no selected graph.
		TestSupport.fire(TestSupport.find(gw, Button.class, "Clear All"));
		TestSupport.fire(TestSupport.find(gw, Button.class, " Apply "));
		assertTrue(gw.isShowing());
		assertEquals("no selected graph", TestSupport.find(gw, java.awt.Label.class, "no selected graph").getText());

		// The order of these clicks is the order gcv_idx must hold below.
		for (String t : new String[] {"FORK", "CPU%", "PROCESS", "TmpFS"}) TestSupport.click(TestSupport.find(gw, Checkbox.class, t));
		gw.chcol.select("1");
		gw.chsize.select("180x50");
		TestSupport.fire(TestSupport.find(gw, Button.class, " Apply "));
		assertFalse(gw.isShowing());
		assertEquals(4, g.ngraph);
		assertArrayEquals(new int[] {GraphCompWin.T_FORK, GraphCompWin.T_CPU, GraphCompWin.T_PROC, GraphCompWin.T_TMPFS}, Arrays.copyOf(g.gcv_idx, 4));
		assertEquals("CPU% in the slot PMEM% (0..1000) held", 100, g.g_curmax[1]);
		assertEquals(1, g.ncols);
		assertEquals(180, g.history);
		assertTrue(g.Gm_height > h);
		TestSupport.waitFor("samples in the new layout", () -> g.sd_num > 1 && g.ginval[GraphCompWin.T_PROC][0] > 0);
	}

	@Test
	public void intervalSnapsAndRetriesLostConnection() throws Exception {
		TestSupport.fire(sm.m_timeout);
		sm.timewin.chretry.select("5");
		sm.timewin.chtimeout.select("120");
		TestSupport.fire(sm.timewin.b_config_apply);
		// Retry choice 5 is stored as 300, five times 60, while the timeout choice 120 stays 120.
		assertEquals(300, SysMon.retryinterval);
		assertEquals(120, SysMon.pinginterval);
		// Values between choices go down to the nearest one below: 250 gives 180 with choice 3,
		// and 100 gives 60.
		sm.timewin.setValue(250, 100);
		assertEquals(180, SysMon.retryinterval);
		assertEquals(60, SysMon.pinginterval);
		assertEquals("3", sm.timewin.chretry.getSelectedItem());

		int p2 = TestSupport.freePort();
		// An Agent of this test's own, so destroying it leaves the shared one running.
		Process agent = TestSupport.agent(p2, TestSupport.freePort());
		JSmultiGraph g = connect("127.0.0.12:" + p2);
		// Two seconds lets the retry show within waitFor's 20 s; the awaited message names the
		// same value.
		SysMon.retryinterval = 2;
		agent.destroy();
		TestSupport.waitFor("retry wait", () -> g.cs_state == 3 && "Reconnecting..., every 2 seconds".equals(g.sv_msg2));
		TestSupport.agent(p2, TestSupport.freePort());
		TestSupport.waitFor("connection back", () -> g.cs_state == 1);
		// retryinterval is static and shared, so it is set back before the next test.
		SysMon.retryinterval = 0;
	}

	@Test
	public void soundLimitsMarkTheGraph() throws Exception {
		JSmultiGraph g = connect("127.0.0.13:" + port);
		TestSupport.fire(sm.m_sound_on);
		assertTrue(g.soundflag);
		TestSupport.fire(sm.m_sound_control);
		SoundWinSM sw = sm.sw;
		TestSupport.click(sw.cks[GraphCompWin.T_PROC]);
		// A non-number and then zero are refused, each with a message in ta_error that starts with
		// the graph name.
		sw.tfs[GraphCompWin.T_PROC].setText("many");
		TestSupport.fire(TestSupport.find(sw, Button.class, "Apply"));
		assertTrue(sw.isShowing());
		assertTrue(sm.ta_error.getText().startsWith("PROCESS: wrong number"));
		sw.tfs[GraphCompWin.T_PROC].setText("0");
		TestSupport.fire(TestSupport.find(sw, Button.class, "Apply"));
		assertTrue(sm.ta_error.getText().startsWith("PROCESS: value must be greater than zero"));
		// With a limit of 1 the next sample marks the graph in selected at its grloc slot.
		sw.tfs[GraphCompWin.T_PROC].setText("1");
		TestSupport.fire(TestSupport.find(sw, Button.class, "Apply"));
		assertFalse(sw.isShowing());
		int at = g.grloc[GraphCompWin.T_PROC];
		TestSupport.waitFor("graph over its limit marked", () -> g.selected[at]);

		TestSupport.fire(sm.m_sound_control);
		// Reset Values and Apply set the limit to 0, and the mark goes.
		TestSupport.fire(TestSupport.find(sw, Button.class, "Reset Values"));
		TestSupport.fire(TestSupport.find(sw, Button.class, "Apply"));
		assertEquals(0, sw.vals[GraphCompWin.T_PROC]);
		TestSupport.waitFor("mark gone", () -> !g.selected[at]);

		TestSupport.fire(sm.m_sound_count);
		sm.ck_sound_interval.setState(true);
		TestSupport.fire(sm.b_sound_count_apply);
		assertFalse(SysMon.soundonce_flag);
		TestSupport.fire(sm.m_stop_beep);
		assertEquals(0, SysMon.beepcount + SysMon.heartbeepcount);
		TestSupport.fire(sm.m_sound_off);
		assertFalse(g.soundflag);
	}

	@Test
	public void barLineAndClearGraph() throws Exception {
		JSmultiGraph g = connect("127.0.0.14:" + port);
		TestSupport.fire(sm.m_bar_graph);
		assertEquals(JSmultiGraph.DRAW_BAR, g.line_mode);
		assertTrue(sm.m_line_graph.isEnabled() && !sm.m_bar_graph.isEnabled());
		TestSupport.fire(sm.m_line_graph);
		assertEquals(JSmultiGraph.DRAW_LINE, g.line_mode);
		TestSupport.waitFor("samples", () -> g.sd_num > 1);
		TestSupport.fire(sm.m_clear_graph);
		// At most one sample may remain, as one can arrive between the click and this check.
		assertTrue(g.sd_num <= 1);
	}
}
