/*
 * Checks SysMon's start in two ways: in this JVM, the frame main opens must have the File, Config
 * and View menus, its title and an empty error area; as a child java process, -? must print usage
 * and exit 0, and an unknown option must be reported with exit 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.MenuBar;
import org.junit.Test;

/** SysMon starts with its menus; -? prints usage. */
public class SysMonStartTest {
	@Test
	public void startsWithFileConfigViewMenus() throws Exception {
		SysMon.main(new String[0]);
		SysMon sm = TestSupport.frame(SysMon.class);
		// Polls every 100 ms for up to 20 s, then drains the event queue, so the menus are read
		// only after start.
		TestSupport.waitFor("start", () -> sm.isstarted && ParseArgConf.config != null);
		MenuBar mb = sm.getMenuBar();
		assertEquals(3, mb.getMenuCount());
		assertEquals("File", mb.getMenu(0).getLabel());
		assertEquals("Config", mb.getMenu(1).getLabel());
		assertEquals("View", mb.getMenu(2).getLabel());
		assertEquals("SysMon", sm.getTitle());
		assertTrue(sm.ta_error.getText(), sm.ta_error.getText().isEmpty());
	}

	@Test
	public void usageAndUnknownOption() throws Exception {
		Process p = run("-?");
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Usage:SysMon [-hv]"));
		assertEquals(0, p.waitFor());
		p = run("-x");
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, out.contains("Unknown option: -x"));
		assertEquals(1, p.waitFor());
	}

	static Process run(String arg) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "SysMon", arg).redirectErrorStream(true).start();
	}
}
