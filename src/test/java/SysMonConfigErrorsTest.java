/*
 * Writes a config with one bad line of each kind and a hosts.txt whose second line is malformed,
 * starts SysMon with -c on that config, and checks that every error appears in ta_error and which
 * settings took effect. Reading stops at bcolor_top, so the final RETRY 3 never applies and
 * retryinterval stays 0. PING 30 and the one good GRAPH line do take effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.Test;

/** Config reading rules: each bad line of a -c config and of hosts.txt is reported; an unknown keyword ends reading. */
public class SysMonConfigErrorsTest {
	@Test
	public void reportsBadLinesAndStopsAtUnknownKeyword() throws Exception {
		File parm = TestSupport.parm(SysMonConfigErrorsTest.class);
		File cfg = new File("target/bad-test.cfg");
		try (FileWriter w = new FileWriter(cfg)) {
			w.write("PING 30\nCOLUMN x\nFONTSIZE 12\nSIZE 1x1\nGRAPH NOPE\nGRAPH CPU%\nRETRY 1 2\nSOUNDCK CPU% -5\n"
				+ "bcolor_top red\nRETRY 3\n");
		}
		try (FileWriter w = new FileWriter(new File(parm, "hosts.txt"))) {
			w.write("good.host user\nbad host line\n");
		}
		SysMon.main(new String[] {"-c", cfg.getPath()});
		SysMon sm = TestSupport.frame(SysMon.class);
		TestSupport.waitFor("start", () -> sm.isstarted);
		String err = sm.ta_error.getText();
		// The hosts.txt error points at its second line, the one with three words.
		for (String e : new String[] {"Line=2: COLUMN should be number: x", "Line=3: FONTSIZE should be one of 10 and 11",
				"wrong type of SIZE: 1x1: ignore", "Line=5: unknown graph name", "Line=7: mismatch the number of columns : RETRY 1 2",
				"CPU%: value must be greater than zero", cfg.getPath() + ": Unknown keyword : bcolor_top",
				"Line=2: format error in " + new File(parm, "hosts.txt").getPath()}) {
			assertTrue(e + " in " + err, err.contains(e));
		}
		assertEquals(30, SysMon.pinginterval);
		assertEquals(0, SysMon.retryinterval);
		assertEquals("CPU%", sm.gcwin.gnstr_save);
		assertEquals(1, sm.gcwin.ngraph);
	}
}
