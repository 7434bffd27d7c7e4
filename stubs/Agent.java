// Stand-in for the monitoring agent that runs on each watched host; the real agent is not part
// of this repository. It serves SysMon (port 9810) and CPUView (port 9811) over the protocol that
// CommSpec reads, and computes every figure from this machine's /proc.
//
//   java stubs/Agent.java [-s PORT] [-c PORT] [-i SECONDS] [-u USER -w PASSWORD] [-m FILE]
//
// -s SysMon's port, -c CPUView's port, -i the data interval, -u/-w the one login accepted
// (without -u no login is asked), -m the messages file watched for SysMon's message mark.
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

public class Agent {
	static int interval = 5;
	static String user, pass;
	static File msgfile;

	public static void main(String[] a) throws IOException {
		int sport = 9810, cport = 9811;
		String m = null;
		for (int i = 0; i < a.length; i++) {
			String v = (i + 1 < a.length) ? a[i + 1] : "";
			switch (a[i]) {
			case "-s": sport = Integer.parseInt(v); i++; break;
			case "-c": cport = Integer.parseInt(v); i++; break;
			case "-i": interval = Integer.parseInt(v); i++; break;
			case "-u": user = v; i++; break;
			case "-w": pass = v; i++; break;
			case "-m": m = v; i++; break;
			default:
				System.err.println("usage: java stubs/Agent.java [-s PORT] [-c PORT] [-i SECONDS] [-u USER -w PASSWORD] [-m FILE]");
				System.exit(1);
			}
		}
		if (user != null && pass == null) pass = "";
		if (m == null) m = new File("/var/log/messages").exists() ? "/var/log/messages" : "/var/log/syslog";
		msgfile = new File(m);
		listen(sport);
		listen(cport);
		System.out.println("Agent: SysMon port " + sport + ", CPUView port " + cport + ", interval " + interval + "s, messages " + msgfile);
	}

	static void listen(int port) throws IOException {
		ServerSocket ss = new ServerSocket(port);
		new Thread(() -> {
			for (;;) {
				try {
					new Thread(new Session(ss.accept())).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	/** Reads a login part back from SDT.conv, the login's wire encoding (its key tables are zero). */
	static String unconv(String s) {
		long r2 = Long.parseLong(s.substring(16, 24), 16);
		byte[] b = new byte[(s.length() - 28) / 2];
		for (int j = 0; j < b.length; j++) {
			int x = (int) (r2 >> (5 * (j % 5))) & 0xff;
			b[j] = (byte) (Integer.parseInt(s.substring(28 + 2 * j, 30 + 2 * j), 16) ^ x);
		}
		return new String(b);
	}
}

/** One client connection: handshake, then data frames and command answers. */
class Session implements Runnable {
	static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
	Socket sock;
	DataInputStream in;
	OutputStream out;
	boolean sysmon;
	volatile Snap prev;
	Map<Integer, Long> psdMark;
	volatile long msgMark;
	volatile boolean auto;
	volatile int autoSort = -1;
	volatile int gen;
	volatile Process proc;

	Session(Socket s) throws IOException {
		sock = s;
		in = new DataInputStream(s.getInputStream());
		out = s.getOutputStream();
	}

	public void run() {
		try {
			serve();
		} catch (Exception e) {
		} finally {
			try { sock.close(); } catch (IOException e) {}
		}
	}

	void serve() throws Exception {
		byte[] b = new byte[12];
		in.readFully(b);
		String magic = new String(b, "ISO-8859-1");
		if (magic.startsWith("GET ")) {
			StringBuilder sb = new StringBuilder(magic);
			int c;
			while (!sb.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) sb.append((char) c);
			int p = sb.indexOf("/EXEC.");
			magic = (p < 0) ? "" : sb.substring(p + 6, Math.min(p + 18, sb.length()));
		}
		if (magic.equals("@SYSMON[V10]")) sysmon = true;
		else if (!magic.equals("@CPUVIE[10.0")) {
			send('E', "Wrong connection magic number");
			return;
		}
		send('C', "@OK");
		if (Agent.user != null) {
			send('L', "");
			in.readFully(b);
			String h = new String(b, "ISO-8859-1");
			byte[] u = new byte[h.startsWith("Login") ? Integer.parseInt(h.substring(5).replace(".", "")) : 0];
			in.readFully(u);
			String[] up = new String(u).split(":", 2);
			boolean ok = false;
			try {
				ok = up.length == 2 && Agent.user.equals(Agent.unconv(up[0])) && Agent.pass.equals(Agent.unconv(up[1]));
			} catch (RuntimeException e) {}
			if (!ok) {
				send('e', "Login incorrect");
				return;
			}
		}
		send('O', "");
		send('R', Agent.interval + " 1");
		prev = new Snap(sysmon);
		psdMark = prev.ticks();
		msgMark = Agent.msgfile.length();
		Thread t = new Thread(this::readRequests);
		t.setDaemon(true);
		t.start();
		if (sysmon) {
			send('I', Snap.hostname());
		} else {
			StringBuilder sb = new StringBuilder(Snap.hostname() + " nCPU " + prev.cpus.size() + " ");
			int last = prev.cpus.isEmpty() ? 0 : prev.cpus.get(prev.cpus.size() - 1);
			sb.append(Integer.toString(last).length());
			for (int n : prev.cpus) sb.append(" ").append(n);
			send('I', sb.toString());
		}
		for (;;) {
			Thread.sleep(Agent.interval * 1000L);
			Snap cur = new Snap(sysmon);
			String tm = LocalTime.now().format(HMS);
			if (sysmon) {
				long len = Agent.msgfile.length();
				if (len < msgMark) msgMark = len;
				send('D', tm + " " + (len > msgMark ? 1 : 0) + " " + cur.sysmonData(prev));
			} else {
				send('D', tm + cur.cpuData(prev));
			}
			int n = autoSort;
			if (auto && n >= 0) {
				synchronized (out) {
					send('f', Integer.toString(n));
					sendText(Listing.ps(n, cur, null));
				}
			}
			prev = cur;
		}
	}

	/** The client's requests: "Response...." after each data frame, and SysMon's command window's. */
	void readRequests() {
		byte[] b = new byte[12];
		try {
			for (;;) {
				in.readFully(b);
				String r = new String(b, "ISO-8859-1");
				if (r.startsWith("ReqCancel")) {
					auto = false;
					gen++;
					Process p = proc;
					if (p != null) p.destroy();
				} else if (r.startsWith("ReqPAutoEn")) {
					auto = true;
				} else if (r.startsWith("ReqPAutoDis")) {
					auto = false;
				} else if (r.startsWith("ReqDf") || r.startsWith("ReqMsg") || r.startsWith("Reqvminfo")
						|| r.startsWith("Reqpsinfo_D") || r.startsWith("ReqProc") || r.startsWith("ReqProf")) {
					int g = ++gen;
					new Thread(() -> answer(r, g)).start();
				}
			}
		} catch (IOException e) {
			try { sock.close(); } catch (IOException e2) {}
		}
	}

	void answer(String r, int g) {
		String text;
		try {
			if (r.startsWith("ReqDf")) text = exec("df", "-k");
			else if (r.startsWith("Reqvminfo")) text = exec("vmstat");
			else if (r.startsWith("ReqMsg")) text = tail();
			else if (r.startsWith("Reqpsinfo_D")) text = psinfoD();
			else {
				int n = Integer.parseInt(r.substring(7).replace(".", ""));
				if (r.startsWith("ReqProf")) autoSort = n;
				text = Listing.ps(n, new Snap(true), prev);
			}
		} catch (Exception e) {
			text = r.replace(".", "") + ": " + e;
		}
		synchronized (out) {
			try {
				if (g == gen) sendText(text);
			} catch (RuntimeException e) {
				// the client went away; the data path ends the session
			}
		}
	}

	String exec(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		proc = p;
		String s = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		proc = null;
		return s;
	}

	String tail() throws IOException {
		File f = Agent.msgfile;
		msgMark = f.length();
		if (!f.canRead()) return f + ": cannot read\n";
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long from = Math.max(0, msgMark - 8000);
			byte[] b = new byte[(int) (msgMark - from)];
			raf.seek(from);
			raf.readFully(b);
			String[] ls = new String(b).split("\n");
			StringBuilder sb = new StringBuilder();
			for (int i = Math.max(from == 0 ? 0 : 1, ls.length - 20); i < ls.length; i++) sb.append(ls[i]).append("\n");
			return sb.toString();
		}
	}

	/** The processes that used CPU since the previous such request, most first. */
	String psinfoD() {
		Snap s = new Snap(true);
		Map<Integer, Long> old = psdMark;
		psdMark = s.ticks();
		List<Proc> used = new ArrayList<>();
		for (Proc p : s.procs) {
			p.pcpu = p.ticks - old.getOrDefault(p.pid, 0L);
			if (p.pcpu > 0) used.add(p);
		}
		used.sort(Comparator.comparingDouble((Proc p) -> p.pcpu).reversed());
		StringBuilder sb = new StringBuilder(String.format("%7s %-10s %9s  %s%n", "PID", "USER", "CPU(sec)", "COMMAND"));
		for (Proc p : used) sb.append(String.format("%7d %-10s %9.2f  %s%n", p.pid, p.user, p.pcpu / Snap.HZ, p.comm));
		return sb.toString();
	}

	/** 'P' with the first part of the text, 'p' with each further part, then '.'. */
	void sendText(String text) {
		synchronized (out) {
			char c = 'P';
			int st = 0;
			byte[] all = text.getBytes();
			while (st < all.length || c == 'P') {
				int end = Math.min(all.length, st + 9000), nl = end;
				while (end < all.length && nl > st + 1 && all[nl - 1] != '\n') nl--;
				if (nl > st && all[nl - 1] == '\n') end = nl;
				send(c, new String(all, st, end - st));
				c = 'p';
				st = end;
			}
			send('.', "");
		}
	}

	void send(char c, String body) {
		byte[] b = body.getBytes();
		synchronized (out) {
			try {
				out.write(String.format("%c%04d:", c, b.length).getBytes());
				out.write(b);
				out.flush();
			} catch (IOException e) {
				try { sock.close(); } catch (IOException e2) {}
				throw new RuntimeException(e);
			}
		}
	}
}

/** One process, from /proc/PID/stat, status and io. Sizes in KB, times in ticks. */
class Proc {
	int pid, nlwp;
	String user, comm;
	long ticks, cticks, start, rss, vsz, hs, syscr, syscw;
	double pcpu;
}

/** One reading of this machine's counters. */
class Snap {
	static final double HZ = 100;
	static Map<Integer, String> users;
	long time = System.nanoTime();
	Map<String, Long> c = new HashMap<>();
	List<Integer> cpus = new ArrayList<>();
	Map<Integer, long[]> percpu = new HashMap<>();
	List<Proc> procs = new ArrayList<>();

	Snap(boolean full) {
		for (String l : lines("/proc/stat")) {
			String[] f = l.trim().split("\\s+");
			if (f[0].startsWith("cpu")) {
				long[] v = new long[8];
				for (int i = 0; i < 8 && i + 1 < f.length; i++) v[i] = Long.parseLong(f[i + 1]);
				if (f[0].equals("cpu")) percpu.put(-1, v);
				else {
					int n = Integer.parseInt(f[0].substring(3));
					cpus.add(n);
					percpu.put(n, v);
				}
			} else if (f.length > 1) c.put(f[0], Long.parseLong(f[1]));
		}
		if (!full) return;
		for (String l : lines("/proc/meminfo")) {
			String[] f = l.split("[:\\s]+");
			c.put("mem." + f[0], Long.parseLong(f[1]));
		}
		for (String l : lines("/proc/vmstat")) {
			String[] f = l.split(" ");
			c.put("vm." + f[0], Long.parseLong(f[1]));
		}
		for (String l : lines("/proc/diskstats")) {
			String[] f = l.trim().split("\\s+");
			if (!new File("/sys/block/" + f[2] + "/device").exists()) continue;
			add("disk.rd", f[3]); add("disk.rdsec", f[5]); add("disk.rdms", f[6]);
			add("disk.wr", f[7]); add("disk.wrsec", f[9]); add("disk.wrms", f[10]);
		}
		for (String l : lines("/proc/net/dev")) {
			int p = l.indexOf(':');
			if (p < 0) continue;
			String[] f = l.substring(p + 1).trim().split("\\s+");
			String k = l.substring(0, p).trim().equals("lo") ? "lo." : "re.";
			add(k + "rxb", f[0]); add(k + "rxp", f[1]); add(k + "err", f[2]);
			add(k + "txb", f[8]); add(k + "txp", f[9]); add(k + "err", f[10]);
		}
		for (String file : new String[] {"/proc/net/snmp", "/proc/net/netstat"}) {
			List<String> ls = lines(file);
			for (int i = 0; i + 1 < ls.size(); i += 2) {
				String[] k = ls.get(i).split("\\s+"), v = ls.get(i + 1).split("\\s+");
				for (int j = 1; j < k.length && j < v.length; j++) c.put(k[0].replace(":", "") + k[j], Long.parseLong(v[j]));
			}
		}
		List<String> fnr = lines("/proc/sys/fs/file-nr");
		c.put("fd", fnr.isEmpty() ? 0 : Long.parseLong(fnr.get(0).split("\\s+")[0]));
		for (String l : lines("/proc/locks")) add(l.contains("POSIX") ? "lock.posix" : "lock.flock", "1");
		readProcs();
	}

	void add(String k, String v) {
		c.merge(k, Long.parseLong(v), Long::sum);
	}

	long v(String k) {
		return c.getOrDefault(k, 0L);
	}

	static List<String> lines(String f) {
		try {
			return Files.readAllLines(Path.of(f));
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	static String hostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	static String user(int uid) {
		if (users == null) {
			Map<Integer, String> m = new HashMap<>();
			for (String l : lines("/etc/passwd")) {
				String[] f = l.split(":");
				if (f.length > 2) m.putIfAbsent(Integer.parseInt(f[2]), f[0]);
			}
			users = m;
		}
		return users.getOrDefault(uid, Integer.toString(uid));
	}

	void readProcs() {
		File[] ds = new File("/proc").listFiles();
		if (ds == null) return;
		for (File d : ds) {
			if (!d.getName().matches("\\d+")) continue;
			try {
				Proc p = new Proc();
				p.pid = Integer.parseInt(d.getName());
				String st = lines(d + "/stat").get(0);
				p.comm = st.substring(st.indexOf('(') + 1, st.lastIndexOf(')')).replace(' ', '_');
				String[] f = st.substring(st.lastIndexOf(')') + 2).split(" ");
				p.ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
				p.cticks = Long.parseLong(f[13]) + Long.parseLong(f[14]);
				p.nlwp = Integer.parseInt(f[17]);
				p.start = Long.parseLong(f[19]);
				for (String l : lines(d + "/status")) {
					String[] kv = l.split("[:\\s]+");
					if (kv.length < 2) continue;
					switch (kv[0]) {
					case "Uid": p.user = user(Integer.parseInt(kv[1])); break;
					case "VmRSS": p.rss = Long.parseLong(kv[1]); break;
					case "VmSize": p.vsz = Long.parseLong(kv[1]); break;
					case "VmData": case "VmStk": p.hs += Long.parseLong(kv[1]); break;
					}
				}
				for (String l : lines(d + "/io")) {
					if (l.startsWith("syscr:")) p.syscr = Long.parseLong(l.substring(6).trim());
					if (l.startsWith("syscw:")) p.syscw = Long.parseLong(l.substring(6).trim());
				}
				procs.add(p);
				add("nlwp", Integer.toString(p.nlwp));
				add("hs", Long.toString(p.hs));
				add("syscr", Long.toString(p.syscr));
				add("syscw", Long.toString(p.syscw));
			} catch (Exception e) {
				// the process ended while being read
			}
		}
	}

	Map<Integer, Long> ticks() {
		Map<Integer, Long> m = new HashMap<>();
		for (Proc p : procs) m.put(p.pid, p.ticks);
		return m;
	}

	/** Sets each process's CPU% over the time since prev. */
	void cpuPercent(Snap prev) {
		Map<Integer, Long> old = prev.ticks();
		double sec = Math.max(0.001, (time - prev.time) / 1e9);
		for (Proc p : procs) p.pcpu = Math.max(0, p.ticks - old.getOrDefault(p.pid, p.ticks)) / HZ / sec * 100;
	}

	/** CPUView: per CPU, user %, user+sys % and idle %. */
	String cpuData(Snap prev) {
		StringBuilder sb = new StringBuilder();
		for (int n : cpus) {
			long[] d = delta(percpu.get(n), prev.percpu.get(n));
			long tot = Math.max(1, d[0] + d[1] + d[2] + d[3] + d[4] + d[5] + d[6] + d[7]);
			long u = (d[0] + d[1]) * 100 / tot;
			long s = (d[2] + d[5] + d[6] + d[7]) * 100 / tot;
			sb.append(" ").append(u).append(" ").append(u + s).append(" ").append((d[3] + d[4]) * 100 / tot);
		}
		return sb.toString();
	}

	static long[] delta(long[] a, long[] b) {
		long[] d = new long[8];
		for (int i = 0; i < 8; i++) d[i] = (b == null) ? a[i] : Math.max(0, a[i] - b[i]);
		return d;
	}

	/** Change per second since prev. */
	long rate(Snap prev, String... keys) {
		double sec = Math.max(0.001, (time - prev.time) / 1e9);
		long d = 0;
		for (String k : keys) d += Math.max(0, v(k) - prev.v(k));
		return Math.round(d / sec);
	}

	static String size(long kb) {
		return (kb >= 1024 * 1024) ? String.format("%.1fG", kb / 1048576.0) : (kb / 1024) + "M";
	}

	/** SysMon: graphs 0 to 48 (GraphCompWin.T_*), in the form JSmultiGraph.procData reads. */
	String sysmonData(Snap p) {
		StringBuilder sb = new StringBuilder();
		long[] d = delta(percpu.get(-1), p.percpu.get(-1));
		long tot = Math.max(1, d[0] + d[1] + d[2] + d[3] + d[4] + d[5] + d[6] + d[7]);
		long u = (d[0] + d[1]) * 100 / tot, s = (d[2] + d[5] + d[6] + d[7]) * 100 / tot;
		long memT = v("mem.MemTotal"), used = memT - v("mem.MemAvailable");
		long swT = v("mem.SwapTotal"), swU = swT - v("mem.SwapFree");
		long rd = Math.max(1, v("disk.rd") - p.v("disk.rd")), wr = Math.max(1, v("disk.wr") - p.v("disk.wr"));
		long rms = (v("disk.rdms") - p.v("disk.rdms")) * 10 / rd, wms = (v("disk.wrms") - p.v("disk.wrms")) * 10 / wr;
		cpuPercent(p);
		List<String> t = new ArrayList<>();
		put(t, u, u + s, (d[3] + d[4]) * 100 / tot);                                  // 0 CPU%
		put(t, procs.size(), v("procs_running") * 10, v("procs_blocked") * 10, 0);  // 1-4
		put(t, rate(p, "processes") * 10);                                           // 5 FORK
		t.add(size(memT));                                                           // 6 PMEM%
		put(t, v("mem.AnonPages") * 1000 / Math.max(1, memT), used * 1000 / Math.max(1, memT));
		put(t, v("mem.MemFree") / 1024);                                             // 7 FREE
		t.add(size(memT + swT));                                                     // 8 VMEM%
		put(t, used / 1024, (used + swU) / 1024, (memT + swT) / 1024, swU / 1024);   // 8, 9 SWAP
		put(t, rate(p, "vm.pgscan_kswapd", "vm.pgscan_direct"));                     // 10 PSR
		put(t, rate(p, "vm.pswpin") * 4, rate(p, "vm.pswpin", "vm.pswpout") * 4);    // 11 APGIO
		put(t, v("fd"), 0, 0, v("lock.posix"), v("lock.posix") + v("lock.flock")); // 12-15
		put(t, rate(p, "ctxt"), rate(p, "intr"), 0);                                 // 16-18
		put(t, rate(p, "syscr"), rate(p, "syscr", "syscw"), 0, 0, swT / 1024 * 10); // 19-22
		put(t, rate(p, "disk.rd"), rate(p, "disk.rd", "disk.wr"));                   // 23 DISK_OPS
		put(t, rate(p, "disk.rdsec") / 2, rate(p, "disk.rdsec", "disk.wrsec") / 2);  // 24 DISK_KB
		put(t, rms, rms + wms);                                                      // 25 DISK_SVCT
		put(t, rate(p, "lo.rxp"), rate(p, "lo.rxp", "lo.txp"));                      // 26
		put(t, rate(p, "re.rxp"), rate(p, "re.rxp", "re.txp"));                      // 27
		put(t, rate(p, "re.rxb") / 1024, rate(p, "re.rxb", "re.txb") / 1024);        // 28
		put(t, rate(p, "re.err"));                                                   // 29
		fileSystems(t);                                                              // 30, 31
		put(t, v("TcpCurrEstab"), rate(p, "TcpActiveOpens") * 10, rate(p, "TcpActiveOpens", "TcpPassiveOpens") * 10);
		put(t, rate(p, "TcpInSegs"), rate(p, "TcpInSegs", "TcpOutSegs"), rate(p, "TcpRetransSegs"));
		put(t, rate(p, "TcpExtListenOverflows"), rate(p, "TcpExtListenOverflows", "TcpExtListenDrops"),
			rate(p, "TcpExtListenOverflows", "TcpExtListenDrops", "TcpExtTCPBacklogDrop"));
		put(t, rate(p, "TcpAttemptFails"), rate(p, "TcpAttemptFails", "TcpEstabResets"),
			rate(p, "TcpAttemptFails", "TcpEstabResets", "TcpOutRsts"));
		put(t, rate(p, "UdpInDatagrams"), rate(p, "UdpInDatagrams", "UdpOutDatagrams"), rate(p, "UdpNoPorts"));
		put(t, rate(p, "UdpRcvbufErrors"), rate(p, "UdpInCsumErrors"), rate(p, "IpReasmFails"));
		put(t, v("nlwp"), v("hs") / 1024);                                           // 43, 44
		Proc top = top(t, q -> q.pcpu * 10);                                         // 45 TOP_WCPU%
		t.add(top == null ? "-" : top.comm);
		top(t, q -> q.hs / 1024.0);                                                  // 46 TOP_HS
		top(t, q -> q.rss / 1024.0);                                                 // 47 TOP_RSS
		top(t, q -> q.vsz / 1024.0);                                                 // 48 TOP_SZ
		for (String x : t) sb.append(x).append(' ');
		return sb.toString().trim();
	}

	static void put(List<String> t, long... vs) {
		for (long x : vs) t.add(Long.toString(x));
	}

	/** The largest value, then the sum of the five largest. */
	Proc top(List<String> t, ToDoubleFunction<Proc> f) {
		List<Proc> l = new ArrayList<>(procs);
		l.sort(Comparator.comparingDouble(f).reversed());
		double sum = 0;
		for (int i = 0; i < 5 && i < l.size(); i++) sum += f.applyAsDouble(l.get(i));
		put(t, l.isEmpty() ? 0 : Math.round(f.applyAsDouble(l.get(0))), Math.round(sum));
		return l.isEmpty() ? null : l.get(0);
	}

	static final Set<String> PSEUDO = Set.of("proc", "sysfs", "devpts", "devtmpfs", "cgroup", "cgroup2", "mqueue",
		"securityfs", "debugfs", "tracefs", "pstore", "bpf", "autofs", "hugetlbfs", "configfs", "fusectl",
		"binfmt_misc", "nsfs", "ramfs", "rpc_pipefs", "selinuxfs", "efivarfs", "squashfs", "tmpfs");

	/** TmpFS: MB used on tmpfs mounts; FILE_SYSTEM%: the three fullest file systems. */
	static void fileSystems(List<String> t) {
		long tmp = 0;
		List<Object[]> fs = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (String l : lines("/proc/mounts")) {
			String[] f = l.split(" ");
			if (f.length < 3 || !seen.add(f[1])) continue;
			File m = new File(f[1].replace("\\040", " "));
			long total = m.getTotalSpace(), free = m.getFreeSpace(), avail = m.getUsableSpace();
			if (total <= 0) continue;
			if (f[2].equals("tmpfs")) tmp += (total - free) >> 20;
			else if (!PSEUDO.contains(f[2])) fs.add(new Object[] {f[1], (int) Math.ceil(100.0 * (total - free) / (total - free + avail))});
		}
		fs.sort((x, y) -> (Integer) y[1] - (Integer) x[1]);
		put(t, tmp);
		for (int i = 0; i < 3; i++) {
			t.add(i < fs.size() ? (String) fs.get(i)[0] : "-");
			t.add(i < fs.size() ? fs.get(i)[1].toString() : "-1");
		}
	}
}

/** The command window's process listings, sorted by CommandWin.ch_sort entry n. */
class Listing {
	static final String[] KEYS = {"CPU%", "CPU%", "MEM%", "HP+STK", "RSS", "SIZE", "ELAPSED", "NLWP", "TIME", "CHILDTIME"};

	/** One line: a process ("user command"), or a command's or user's sums. */
	record Row(String name, double[] v) {}

	static String ps(int n, Snap s, Snap prev) {
		if (prev != null && prev.procs.size() > 0) s.cpuPercent(prev);
		double up = 0;
		try {
			up = Double.parseDouble(Snap.lines("/proc/uptime").get(0).split(" ")[0]);
		} catch (Exception e) {}
		long memT = Math.max(1, s.v("mem.MemTotal"));
		List<Row> rows = new ArrayList<>();
		Map<String, double[]> sum = new HashMap<>();
		boolean byProc = n >= 11 && n <= 17, byUser = n >= 19;
		for (Proc p : s.procs) {
			double[] r = {p.pcpu, p.rss * 100.0 / memT, p.hs, p.rss, p.vsz, Math.max(0, up - p.start / Snap.HZ),
				p.nlwp, p.ticks / Snap.HZ, p.cticks / Snap.HZ, 1, p.pid};
			if (byProc || byUser) {
				String k = byProc ? p.comm : p.user;
				double[] a = sum.get(k);
				if (a == null) {
					sum.put(k, r);
					rows.add(new Row(k, r));
				} else {
					for (int i = 0; i < 10; i++) a[i] = (i == 5) ? Math.max(a[5], r[5]) : a[i] + r[i];
				}
			} else {
				rows.add(new Row(p.user + " " + p.comm, r));
			}
		}
		// column of the sort key in r: CPU%, NPROC, NLWP, HP+STK, ELAPSED, TIME, CHILDTIME for 11-17 and 19-25
		int[] grp = {0, 9, 6, 2, 5, 7, 8};
		int col = (byProc || byUser) ? grp[(n - (byProc ? 11 : 19)) % 7] : new int[] {0, 0, 1, 2, 3, 4, 5, 6, 7, 8}[Math.min(n, 9)];
		rows.sort(by(col));
		StringBuilder sb = new StringBuilder();
		if (byProc || byUser) {
			sb.append(String.format("%-16s %6s %6s %6s %10s %10s %10s %10s%n", byProc ? "COMMAND" : "USER",
				"CPU%", "NPROC", "NLWP", "HP+STK(K)", "ELAPSED", "TIME", "CHILDTIME"));
			for (Row w : rows) {
				double[] r = w.v();
				sb.append(String.format("%-16s %6.1f %6d %6d %10d %10d %10.1f %10.1f%n", w.name(), r[0], (long) r[9],
					(long) r[6], (long) r[2], (long) r[5], r[7], r[8]));
			}
			return sb.toString();
		}
		sb.append("Sort: ").append(KEYS[Math.min(n, 9)]).append("\n");
		head(sb);
		for (Row w : rows) row(sb, w);
		if (n == 0) {
			rows.sort(by(2));
			sb.append("\nTop 5: HP+STK\n");
			head(sb);
			for (int i = 0; i < 5 && i < rows.size(); i++) row(sb, rows.get(i));
		}
		return sb.toString();
	}

	/** Largest first in column col. */
	static Comparator<Row> by(int col) {
		return Comparator.comparingDouble((Row w) -> w.v()[col]).reversed();
	}

	static void head(StringBuilder sb) {
		sb.append(String.format("%7s %-10s %5s %5s %10s %9s %9s %8s %4s %9s %9s  %s%n", "PID", "USER", "CPU%", "MEM%",
			"HP+STK(K)", "RSS(K)", "SIZE(K)", "ELAPSED", "NLWP", "TIME", "CHILDTIME", "COMMAND"));
	}

	static void row(StringBuilder sb, Row w) {
		double[] r = w.v();
		String[] un = w.name().split(" ", 2);
		sb.append(String.format("%7d %-10s %5.1f %5.1f %10d %9d %9d %8d %4d %9.1f %9.1f  %s%n", (long) r[10], un[0], r[0], r[1],
			(long) r[2], (long) r[3], (long) r[4], (long) r[5], (long) r[6], r[7], r[8], un[1]));
	}
}
