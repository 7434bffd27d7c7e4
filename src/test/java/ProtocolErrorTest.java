import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** CommSpec's and the data parsers' error paths, against a server that answers what the test says. */
public class ProtocolErrorTest {
	/** Accepts one client, reads its 12-byte magic, answers with the given bytes and stays open a while. */
	static int serve(String answer) throws Exception {
		// Port 0 lets the system pick a free port, which is returned to the caller.
		ServerSocket ss = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				new DataInputStream(s.getInputStream()).readFully(new byte[12]);
				s.getOutputStream().write(answer.getBytes());
				// The sleep keeps the connection open, so the client fails on the content rather
				// than on end of stream.
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}).start();
		return ss.getLocalPort();
	}

	static String f(char c, String body) {
		return String.format("%c%04d:%s", c, body.length(), body);
	}

	static final String HELLO = f('C', "@OK") + f('O', "") + f('R', "60 1");

	@Test
	public void cpuViewReportsBadAnswers() throws Exception {
		// The CPUView is built directly, not through main, and reused for every case. Each case
		// waits for its message and for STAT_DISCONNECTED before the next connect.
		CPUView cv = new CPUView(new String[0]);
		String[][] cases = {
			{"C0003:@NO", "Wrong connection magic number"},
			{"HTTP/1.0 404", "Invalid protocol"},
			{"E0010:agent busy", "agent busy"},
			{HELLO + f('I', "h nCPU 1 1 0") + f('D', "10:00:00 x"), "Invalid number in procCPUData: loc=0: 10:00:00 x"},
			{HELLO + f('I', "h nCPU x 1 0"), "Invalid number in procCPUInit: loc=-1: h nCPU x 1 0"},
		};
		for (String[] c : cases) {
			cv.tf_host.setText("localhost:" + serve(c[0]));
			TestSupport.fire(cv.b_connect);
			TestSupport.waitFor(c[1], () -> c[1].equals(cv.la_err.getText()) && cv.cs_state == CPUView.STAT_DISCONNECTED);
		}
	}

	@Test
	public void sysMonRejectsMalformedSamples() throws Exception {
		SysMon.main(new String[0]);
		SysMon sm = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("start", () -> sm.isstarted);
		// Builds a sample line with the field count each graph type takes. File system and memory
		// types have fixed shapes, the others take ngr[i] numbers, and the CPU and top-CPU types
		// take one more field, x.
		StringBuilder d = new StringBuilder("10:00:00 0");
		for (int i = 0; i < GraphCompWin.T_NUM; i++) {
			if (i == GraphCompWin.T_FS_TOP) d.append(" / 5 - -1 - -1");
			else if (i == GraphCompWin.T_PMEM) d.append(" 1G 1 1");
			else if (i == GraphCompWin.T_VMEM) d.append(" 1G 1 1 2");
			else for (int k = 0; k < sm.gcwin.ngr[i]; k++) d.append(" 1");
			if (i == GraphCompWin.T_CPU || i == GraphCompWin.T_PS_TOP_WCPU) d.append(" x");
		}
		String good = d.toString();
		// One extra field trips the too-many check, and a three-field line runs out of tokens.
		String[][] cases = {{good + " 7", "Too many data: first extra data(7): " + good + " 7"},
			{"10:00:00 0 1", "java.util.NoSuchElementException in procData: 10:00:00 0 1"}};
		for (String[] c : cases) {
			sm.conwin.tf_host.setText("127.0.0." + (20 + sm.hc.nhost) + ":" + serve(HELLO + f('I', "host") + f('D', c[0])));
			TestSupport.fire(sm.conwin.b_login_connect);
			JSmultiGraph g = sm.hc.hcv[sm.hc.nhost - 1].graph;
			TestSupport.waitFor(c[1], () -> c[1].equals(g.sv_msg) && g.cs_state == 0);
			assertTrue(sm.ta_error.getText().startsWith(c[1]));
		}
		assertEquals(2, sm.hc.nhost);
	}
}
