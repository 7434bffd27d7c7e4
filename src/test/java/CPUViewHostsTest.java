/*
 * Drives CPUView through its static main and static counters: one test opens two host windows from
 * -H and checks their titles and connection state, the other opens and closes 130 extra windows
 * and checks the window count. The methods run in name order, so the two windows left open by the
 * first test still count in the second, which is why it expects 133 rather than 131.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** CPUView -H a,b opens one window per host, each connected (the second by the web form); -m. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CPUViewHostsTest {
	@Test
	public void a_opensOneConnectedWindowPerHost() throws Exception {
		int port = TestSupport.freePort();
		TestSupport.agent(TestSupport.freePort(), port);
		// The -m 4 value is read back as maxhost, and the w before the second port is kept as
		// given in that window's title.
		CPUView.main(new String[] {"-m", "4", "-H", "localhost:" + port + ",127.0.0.1:w" + port});
		TestSupport.waitFor("two windows", () -> CPUView.nwindow == 2);
		CPUView second = TestSupport.frame(CPUView.class);
		CPUView first = second;
		// frame() yields the latest CPUView, so the loop picks the window whose winid is 1 and
		// otherwise leaves the second one in place.
		for (java.awt.Frame f : java.awt.Frame.getFrames()) if (f instanceof CPUView && ((CPUView) f).winid == 1) first = (CPUView) f;
		CPUView a = first;
		// A sum of 2 together with both graphon flags is what the test takes as both windows being
		// connected.
		TestSupport.waitFor("both connected", () -> a.graphon && second.graphon && a.cs_state + second.cs_state == 2);
		assertEquals("CPUView: localhost:" + port, first.getTitle());
		assertEquals("CPUView[2]: 127.0.0.1:w" + port, second.getTitle());
		assertEquals(4, CPUView.maxhost);
	}

	@Test
	public void b_moreThan128WindowsCloseAndOpenAgain() throws Exception {
		// This call opens a third window next to the two left by the first test, and -m 200 allows
		// the 133 windows counted below.
		CPUView.main(new String[] {"-m", "200"});
		CPUView cv = TestSupport.frame(CPUView.class);
		CPUView[] w = new CPUView[130];
		for (int i = 0; i < w.length; i++) {
			TestSupport.fire(cv.m_new_window);
			w[i] = TestSupport.frame(CPUView.class);
		}
		assertEquals(133, CPUView.nwindow);
		for (CPUView v : w) TestSupport.fire(v.m_close_window);
		assertEquals(3, CPUView.nwindow);
		TestSupport.fire(cv.m_new_window);
		assertEquals(4, CPUView.nwindow);
		// all_num is checked after the closes and one more open, and it stays at the 133 reached
		// before the closes.
		assertEquals(133, CPUView.all_num);
	}
}
