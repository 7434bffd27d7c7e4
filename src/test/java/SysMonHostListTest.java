/*
 * Writes a host list containing a comment, a blank line, an upper-case duplicate of localhost, a
 * bad line and a line after it, then starts SysMon with -h on it and -R. It checks that three
 * hosts connect at start and that the bad line is reported. After Close All it drives the host
 * list dialog: select all, deselect, connect with nothing selected, delete two entries, and
 * connect the one that is left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

/** The host list from -h FILE, connected at start with -R, then connected by selection. */
public class SysMonHostListTest {
	@Test
	public void readsListConnectsAllAtStartThenTheSelected() throws Exception {
		int port = TestSupport.freePort();
		TestSupport.agent(port, TestSupport.freePort());
		File list = new File("target/hostlist-test.txt");
		try (FileWriter w = new FileWriter(list)) {
			w.write("# watched hosts\nlocalhost:" + port + "\n127.0.0.1:" + port + "\n\nLOCALHOST:" + port
				+ "\n127.0.0.7:" + port + "\nbad line\nnever.read\n");
		}
		SysMon.main(new String[] {"-h", list.getPath(), "-R"});
		SysMon sm = TestSupport.frame(SysMon.class);
		HostlistWin hw = sm.hostwin;
		TestSupport.waitFor("all connected", () -> sm.hc.nhost == 3 && sm.hc.hcv[0].graph.cs_state == 1
			&& sm.hc.hcv[1].graph.cs_state == 1 && sm.hc.hcv[2].graph.cs_state == 1);
		assertArrayEquals(new String[] {"localhost:" + port, "127.0.0.1:" + port, "127.0.0.7:" + port}, hw.hostlist.getItems());
		assertTrue(sm.ta_error.getText().contains("Line=7: format error in " + list.getPath()));

		TestSupport.fire(sm.m_close_all);
		assertEquals(0, sm.hc.nhost);
		TestSupport.fire(sm.m_connect_hostlist);
		assertTrue(hw.isShowing());
		TestSupport.fire(hw.b_hostlist_selectall);
		assertEquals(3, hw.hostlist.getSelectedIndexes().length);
		TestSupport.fire(hw.b_hostlist_deselectall);
		// With everything deselected, Connect reports the missing selection instead of connecting.
		TestSupport.fire(hw.b_hostlist_connect);
		assertEquals("ERROR: no selected host", hw.savemsg.getText());

		hw.hostlist.select(0);
		hw.hostlist.select(1);
		TestSupport.fire(hw.b_hostlist_delete);
		assertArrayEquals(new String[] {"127.0.0.7:" + port}, hw.hostlist.getItems());
		hw.hostlist.select(0);
		TestSupport.fire(hw.b_hostlist_connect);
		TestSupport.waitFor("selected host connected", () -> sm.hc.nhost == 1 && sm.hc.hcv[0].graph.cs_state == 1);
		assertEquals("127.0.0.7", sm.hc.hcv[0].host);
	}
}
