/*
 * Starts SysMon with three hosts from -H: two on a live agent and one on a free port that refuses.
 * It then drives File menu actions on all hosts and the per-host menu on one graph. hostMenu
 * clicks 3 pixels inside the graph's icon, which makes that graph sel_pg, the host the m_hm_ items
 * act on. The same graph object g stays first in hcv through stop, reconnect and a new connection
 * until it is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import org.junit.Test;

/** Hosts from -H, then stop, reconnect and close them from the File and host menus. */
public class SysMonManageTest {
	SysMon sm;

	JSmultiGraph graph(int i) {
		return sm.hc.hcv[i].graph;
	}

	void hostMenu(JSmultiGraph g) throws Exception {
		// invokeAndWait returns after the click is handled, so sel_pg can be checked at once.
		EventQueue.invokeAndWait(() -> g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_CLICKED,
			System.currentTimeMillis(), 0, g.icon_x + 3, g.icon_y + 3, 1, false)));
		assertSame(g, sm.sel_pg);
	}

	@Test
	public void stopReconnectAndCloseHosts() throws Exception {
		int port = TestSupport.freePort();
		TestSupport.agent(port, TestSupport.freePort());
		SysMon.main(new String[] {"-H", "localhost:" + port + ",127.0.0.1:" + port + ",127.0.0.8:" + TestSupport.freePort()});
		sm = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("two connected, one refused", () -> sm.hc.nhost == 3 && graph(0).cs_state == 1
			&& graph(1).cs_state == 1 && "Connection refused".equals(graph(2).sv_msg));

		TestSupport.fire(sm.m_stop_all);
		assertEquals(0, graph(0).cs_state + graph(1).cs_state + graph(2).cs_state);
		assertEquals("Stopped by user", graph(1).sv_msg);
		// This reconnects the two stopped hosts, while the refused one stays at state 0.
		TestSupport.fire(sm.m_reconnect_uncon_host);
		TestSupport.waitFor("reconnected", () -> graph(0).cs_state == 1 && graph(1).cs_state == 1 && graph(2).cs_state == 0);
		// Closing unconnected hosts removes the refused host and its component from mainp.
		TestSupport.fire(sm.m_close_uncon_host);
		assertEquals(2, sm.hc.nhost);
		assertEquals(2, sm.mainp.getComponentCount());

		JSmultiGraph g = graph(0);
		hostMenu(g);
		// For a connected host, Command is enabled and Reconnect is not.
		assertTrue(sm.m_hm_command.isEnabled());
		assertFalse(sm.m_hm_reconnect.isEnabled());
		TestSupport.fire(sm.m_hm_sound_on);
		assertTrue(g.soundflag);
		TestSupport.fire(sm.m_hm_sound_off);
		assertFalse(g.soundflag);
		TestSupport.fire(sm.m_hm_stop);
		assertEquals(0, g.cs_state);
		hostMenu(g);
		TestSupport.fire(sm.m_hm_reconnect);
		TestSupport.waitFor("host reconnected", () -> g.cs_state == 1);

		TestSupport.fire(sm.m_hm_stop);
		hostMenu(g);
		// New Connection is enabled once the host is stopped.
		assertTrue(sm.m_hm_new_connection.isEnabled());
		TestSupport.fire(sm.m_hm_new_connection);
		sm.conwin.tf_host.setText("127.0.0.9:w" + port);
		TestSupport.fire(sm.conwin.b_login_connect);
		assertFalse(sm.conwin.isShowing());
		TestSupport.waitFor("new connection", () -> g.cs_state == 1);
		assertEquals("127.0.0.9", sm.hc.hcv[0].host);
		// The w before the port sets webflag on the new host entry.
		assertTrue("the web form is kept for later reconnects", sm.hc.hcv[0].webflag);

		hostMenu(g);
		TestSupport.fire(sm.m_hm_close);
		assertEquals(1, sm.hc.nhost);
		TestSupport.fire(sm.m_close_all);
		assertEquals(0, sm.hc.nhost);
		assertEquals(0, sm.mainp.getComponentCount());
	}
}
