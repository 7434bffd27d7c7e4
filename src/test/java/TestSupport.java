import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: stand-in processes, menu and button clicks, waiting. */
class TestSupport {
	static final List<Process> started = new ArrayList<>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> started.forEach(Process::destroyForcibly)));
	}

	/** A home of the test class's own under target/home, so that no class reads another's ~/.parm. */
	static java.io.File parm(Class<?> test) {
		java.io.File d = new java.io.File("target/home/" + test.getSimpleName() + "/.parm").getAbsoluteFile();
		d.mkdirs();
		System.setProperty("user.home", d.getParent());
		return d;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts a stand-in from stubs/ as the README does, and waits for its first line. */
	static Process stub(String file, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/" + file));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		started.add(p);
		if (file.equals("Agent.java")) {
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l = r.readLine();
			assertTrue("agent started: " + l, l != null && l.startsWith("Agent:"));
			new Thread(() -> r.lines().forEach(System.out::println)).start();
		}
		return p;
	}

	/** The agent stand-in on the given SysMon and CPUView ports, sending a sample every second. */
	static Process agent(int sport, int cport, String... more) throws Exception {
		List<String> a = new ArrayList<>(Arrays.asList("-s", "" + sport, "-c", "" + cport, "-i", "1"));
		a.addAll(Arrays.asList(more));
		return stub("Agent.java", a.toArray(new String[0]));
	}

	/** Clicks a button or menu item as AWT does: an action event on the event thread. */
	static void fire(Object src) throws Exception {
		String cmd = (src instanceof MenuItem) ? ((MenuItem) src).getActionCommand()
			: (src instanceof java.awt.Button) ? ((java.awt.Button) src).getActionCommand()
			: (src instanceof java.awt.List) ? ((java.awt.List) src).getSelectedItem() : null;
		ActionEvent e = new ActionEvent(src, ActionEvent.ACTION_PERFORMED, cmd);
		try {
			EventQueue.invokeAndWait(() -> {
				if (src instanceof Component) ((Component) src).dispatchEvent(e);
				else ((MenuComponent) src).dispatchEvent(e);
			});
		} catch (InvocationTargetException x) {
			if (x.getCause() instanceof RuntimeException) throw (RuntimeException) x.getCause();
			throw x;
		}
	}

	/** Clicks a checkbox as AWT does: its state flips, then an item event on the event thread. */
	static void click(java.awt.Checkbox cb) throws Exception {
		cb.setState(!cb.getState());
		java.awt.event.ItemEvent e = new java.awt.event.ItemEvent(cb, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, cb.getLabel(),
			cb.getState() ? java.awt.event.ItemEvent.SELECTED : java.awt.event.ItemEvent.DESELECTED);
		EventQueue.invokeAndWait(() -> cb.dispatchEvent(e));
	}

	static void waitFor(String what, BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
		EventQueue.invokeAndWait(() -> {});
	}

	/** The newest visible frame of the given class. */
	static <T extends Frame> T frame(Class<T> c) {
		T last = null;
		for (Frame f : Frame.getFrames()) if (c.isInstance(f) && f.isVisible()) last = c.cast(f);
		return last;
	}

	/** The first component of class c under p whose label or text is the given one. */
	static <T extends Component> T find(Container p, Class<T> c, String label) {
		for (Component k : p.getComponents()) {
			if (c.isInstance(k) && label.equals(text(k))) return c.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, c, label);
				if (t != null) return t;
			}
		}
		return null;
	}

	static String text(Component k) {
		if (k instanceof java.awt.Button) return ((java.awt.Button) k).getLabel();
		if (k instanceof java.awt.Checkbox) return ((java.awt.Checkbox) k).getLabel();
		if (k instanceof java.awt.Label) return ((java.awt.Label) k).getText();
		return null;
	}

	/** Clicks an exit item, with System.exit turned into an exception meanwhile; returns its status. */
	static String exitBy(Object src) throws Exception {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			fire(src);
			return null;
		} catch (SecurityException e) {
			return e.getMessage();
		} finally {
			System.setSecurityManager(null);
		}
	}
}
