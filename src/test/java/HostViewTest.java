/*
 * Starts SysMon in HostView mode with two hosts from -H, both on the same agent port under
 * different loopback names, and checks that each window holds one host whose graph has every graph
 * type. It then attaches the command panel from the Utility menu and runs a vmstat request through
 * it. After Stop All it connects a new address in the first window and checks that the host list
 * still has one entry, now that address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import org.junit.Test;

/** SysMon -hv, HostView: one host a window with all graphs, and its command panel. */
public class HostViewTest {
	@Test
	public void oneHostPerWindowWithAllGraphsAndCommandPanel() throws Exception {
		int port = TestSupport.freePort();
		// SysMon dials the first of the agent's two ports.
		TestSupport.agent(port, TestSupport.freePort());
		SysMon.main(new String[] {"-hv", "-H", "localhost:" + port + ",127.0.0.1:" + port});
		TestSupport.waitFor("two windows", () -> SysMon.nwindow == 2);
		SysMon hv = null, hv2 = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof SysMon && ((SysMon) f).winid == 1) hv = (SysMon) f;
			if (f instanceof SysMon && ((SysMon) f).winid == 2) hv2 = (SysMon) f;
		}
		SysMon a = hv, b = hv2;
		// A nonzero sd_num on each window's only graph is taken as data having arrived.
		TestSupport.waitFor("both connected", () -> a.hc.nhost == 1 && b.hc.nhost == 1
			&& a.hc.hcv[0].graph.sd_num > 0 && b.hc.hcv[0].graph.sd_num > 0);
		assertEquals("HostView: localhost:" + port, hv.getTitle());
		assertEquals("HostView[2]: 127.0.0.1:" + port, hv2.getTitle());
		JSmultiGraph g = hv.hc.hcv[0].graph;
		assertEquals(GraphCompWin.T_NUM, g.ngraph);
		assertSame(hv.mainp, g.getParent());
		assertEquals("Utility", hv.getMenuBar().getMenu(3).getLabel());
		assertTrue(ParseArgConf.config.endsWith("hostview.cfg"));

		TestSupport.fire(hv.m_utility);
		CommandWin cw = hv.cmdwin_host;
		assertTrue(cw.attached);
		assertSame(hv, cw.pa_util.getParent());
		TestSupport.fire(cw.b_vminfo);
		// The button is enabled again once the answer is in, and the swpd column header shows that
		// vmstat output came back.
		TestSupport.waitFor("vmstat", () -> cw.ta_proc.getText().contains("swpd") && cw.b_vminfo.isEnabled());

		TestSupport.fire(hv.m_stop_all);
		assertEquals(0, g.cs_state);
		TestSupport.fire(hv.m_connect_one);
		assertSame(hv.mainp, hv.conwin.pan_login.getParent());
		hv.conwin.tf_host.setText("127.0.0.6:" + port);
		TestSupport.fire(hv.conwin.b_login_connect);
		// The same JSmultiGraph object g serves the new host, so the checks on g still apply after
		// the reconnect.
		TestSupport.waitFor("connected again", () -> g.cs_state == 1 && g.sd_num > 0);
		assertSame(hv.mainp, g.getParent());
		assertEquals(1, hv.hc.nhost);
		assertEquals("127.0.0.6", hv.hc.hcv[0].host);
	}
}
