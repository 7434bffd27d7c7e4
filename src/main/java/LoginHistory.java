/*
 * Keeps a most-recent-first list of hosts, each with an optional user, in static arrays that every
 * instance shares. It loads the list once from a text file, saves it back when it has changed, and
 * mirrors it as items of an AWT popup menu. setParam must run first: its first call sizes the
 * arrays and fixes the file path, and later calls only swap the menu and listener. readHostConfig
 * fills the list on the first load and otherwise just rebuilds the menu. addHistory moves or
 * inserts an entry at the front and marks the list dirty for writeHostConfig.
 */
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

class LoginHistory {
	static String		history_file;
	static boolean		historyFileChange;
	/**
	 * Number of filled slots in both arrays; -1 means setParam has not yet set up the shared
	 * state.
	 */
	static int			idxhosthistory=-1;
	static int			maxhosthistory=32;
	static String		hosthistory[];
	static String		userhistory[];
	PopupMenu			pm;
	ActionListener		listener;


	public void setParam(String file, int hostMax, PopupMenu pm, ActionListener listener) {
		this.pm = pm;
		this.listener = listener;
		// Shared state is set up only once, so a later instance gets its own menu and listener but
		// its file name and size are ignored.
		if(LoginHistory.idxhosthistory != -1) return;
		LoginHistory.history_file = file;
		// Zero keeps the default of 32 slots.
		if(hostMax != 0) LoginHistory.maxhosthistory = hostMax;
		LoginHistory.idxhosthistory = 0;
		LoginHistory.hosthistory = new String[LoginHistory.maxhosthistory];
		LoginHistory.userhistory = new String[LoginHistory.maxhosthistory];
	}

	void putHostsToPopUpMenu() {
		pm.removeAll();
		MenuItem mi;
		for(int i=0; i<LoginHistory.idxhosthistory; i++) {
			// An empty user shows just the host; otherwise the label is the host, a space and the
			// user.
			if( "".equals(LoginHistory.userhistory[i]) ) {
				mi = new MenuItem(LoginHistory.hosthistory[i]);
			} else {
				mi = new MenuItem(LoginHistory.hosthistory[i] + " " + LoginHistory.userhistory[i]);
			}
			mi.addActionListener(listener);
			pm.add(mi);
		}
	}

	void addHistory(String host, String user) {
		LoginHistory.historyFileChange = true;
		int i;
		for(i=0; i<LoginHistory.idxhosthistory; i++)
			if( host.equals(LoginHistory.hosthistory[i]) ) break;
		// For a new host on a full list, the last entry is dropped and the rest shift down so slot
		// 0 is free. For example, with 32 of 32 filled, the count drops to 31, entries 0..30 move
		// to 1..31, and the count returns to 32.
		if(i == LoginHistory.idxhosthistory) {
			if(LoginHistory.idxhosthistory == this.maxhosthistory) LoginHistory.idxhosthistory--;
			for(i=LoginHistory.idxhosthistory; i>0; i--) {
				LoginHistory.hosthistory[i] = LoginHistory.hosthistory[i-1];
				LoginHistory.userhistory[i] = LoginHistory.userhistory[i-1];
			}
			LoginHistory.idxhosthistory++;
		} else if(i != 0) {
			for(int j=i; j>0; j--) {
				LoginHistory.hosthistory[j] = LoginHistory.hosthistory[j-1];
				LoginHistory.userhistory[j] = LoginHistory.userhistory[j-1];
			}
		}
		LoginHistory.hosthistory[0] = host;
		LoginHistory.userhistory[0] = user;
	}

	String writeHostConfig() {
		// Null means either the write succeeded or there was nothing to write because addHistory
		// has made no change since the last good save.
		if(!LoginHistory.historyFileChange) return	null;

 		PrintWriter out;
		try {
			out = new PrintWriter(new FileWriter(LoginHistory.history_file));
		} catch(Exception e) {
			return "ERROR: " + LoginHistory.history_file + ": " + e.toString();
		}
 		for(int i=0; i<LoginHistory.idxhosthistory; i++) {
			if( !LoginHistory.userhistory[i].equals("")) {
				out.println(LoginHistory.hosthistory[i] + " " + LoginHistory.userhistory[i]);
			} else {
				out.println(LoginHistory.hosthistory[i]);
			}
		}
		out.close();
		// the changes stay marked until they are written whole
		if(out.checkError()) return "ERROR: " + LoginHistory.history_file + ": write error";
		LoginHistory.historyFileChange = false;
		return null;
	}

	String readHostConfig() {
		StringTokenizer st;
		BufferedReader	in = null;
		String		line;
		String		host;
		String		user;
		int			nb_token;
		int			linenb = 0;
		int			i;

		// The file is read only while the list is empty; otherwise only the menu is rebuilt.
		if(LoginHistory.idxhosthistory != 0) {
			putHostsToPopUpMenu();
			return	null;
		}
		try {
		try { 
			in = new BufferedReader(new FileReader(LoginHistory.history_file));
		} catch (FileNotFoundException fe) {
			return	null;
		} catch (Exception e) {
			return "ERROR: " + LoginHistory.history_file + ": " + e.toString();
		}
		while( (line = in.readLine()) != null ) {
			linenb++;
			st = new StringTokenizer(line);
			// Blank lines and lines whose first token starts with # are skipped; more than two
			// tokens stops the load with a line-numbered error.
			if( (nb_token = st.countTokens()) == 0 ) continue;
			line = st.nextToken();
			if(line.charAt(0) == '#') continue;
			if(nb_token > 2) { in.close(); return "Line=" + linenb + ": format error in " + LoginHistory.history_file; }
			host = line.trim();
			if(nb_token == 2) user = st.nextToken().trim();
			else user = "";

			for(i=0; i<LoginHistory.idxhosthistory; i++) {
				if( host.equals(LoginHistory.hosthistory[i]) ) break;
			}
			// A duplicate host keeps its first occurrence, and reading stops once the arrays are
			// full.
			if(i != LoginHistory.idxhosthistory) continue;
			if(LoginHistory.idxhosthistory >= this.maxhosthistory) break;
			LoginHistory.hosthistory[LoginHistory.idxhosthistory] = host;
			LoginHistory.userhistory[LoginHistory.idxhosthistory] = user;
			LoginHistory.idxhosthistory++;
		}
		in.close();
		}
		catch(Exception e) {
			try { if(in != null) in.close(); } catch(Exception ce) {}
			return "ERROR: " + LoginHistory.history_file + ": " + e.toString();
		}
		putHostsToPopUpMenu();
		return null;
	}
}
