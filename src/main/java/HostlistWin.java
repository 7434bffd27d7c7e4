/*
 * Shows a dialog listing host names that the user can load from a file, select, delete and connect
 * to with a login and password. Button presses and list double-clicks all go through
 * actionPerformed, which first clears any error shown in the status label and then dispatches on
 * the event source. Loading goes from loadHostList, which picks and checks a file, to
 * readHostList, which parses it into the AWT list. Connect hands the typed credentials to the
 * owning SysMon, which works on the current selection.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.StringTokenizer;

class HostlistWin extends Dialog implements ActionListener, WindowListener {
	SysMon sysMon;
	List hostlist;

	Label savemsg;
	Color lc_ok, lc_error;
	boolean flag_msg;

	TextField tf_user, tf_pass;

	Button b_hostlist_selectall, b_hostlist_deselectall, b_hostlist_delete, b_hostlist_connect, b_hostlist_load, b_hostlist_close;

	
	/**
	 * Count of names accepted by the current readHostList call; it is reset at the start of each
	 * read.
	 */
	int nhlist;
	/**
	 * Scratch copy of accepted names, used only for the duplicate check; it is sized to
	 * SysMon.maxhost, matching the cap in readHostList.
	 */
	String checkhlist[];

	FileDialog fdg;
	
	public HostlistWin(SysMon mon) {
		super(mon);
		sysMon = mon;

		checkhlist = new String[SysMon.maxhost];


		makeWindow();

	}

	public void showUp(boolean flag) {

		if(flag) {
			setTitle(sysMon.title + ": Host List");

			// Positioning
			Point pos = sysMon.getLocation();
			// Places the dialog 30 pixels right of and below the main window each time it is
			// shown.
			setLocation(pos.x+30, pos.y+30);
		}
		setVisible(flag);
	}

	/**
	 * Replaces the list with host names from filename, one per line. defaultfile is false when
	 * the user named or picked the file, and only then is a missing file reported.
	 */
	void readHostList(String filename, boolean defaultfile) {
		//reading hostlist from file

		nhlist = 0;

		//open hostlist file
		BufferedReader reader = null;  // reader of hostlist file
		try {
			reader = new BufferedReader(new FileReader(filename));
		}
		catch (FileNotFoundException e) {
			if (!defaultfile)
				sysMon.winError(filename + ": file not found");
			return;
		}
		catch (Exception e1) {
			sysMon.winError("ERROR: " + filename + ": " + e1.toString());
			return;
		}
		//read host names, one per line
		try {
			// The list is cleared only after the file has opened, so a missing or unreadable file
			// leaves the previous list in place.
			if (hostlist.getItemCount() > 0)
				hostlist.removeAll();   // clear current list
			String line = "";
			int status;
			int cnt_lines, i;
			boolean skip;
			for(cnt_lines=0;;) {
				line = reader.readLine();
				if (line == null) break;
				cnt_lines++;
				StringTokenizer tokens = new StringTokenizer(line);
				 if ((status = tokens.countTokens()) == 0)
					 continue;
				String wk = tokens.nextToken();
				// A first token starting with '#' marks a comment line, and this check runs before
				// the token count, so "#a b" is skipped rather than reported.
				if (wk.charAt(0) == '#')
					continue;
				if (status > 1) {
					sysMon.winError("Line=" + cnt_lines + ": format error in " + filename);
					break;
				}
				if (SysMon.enabledupflag) {
					skip = false;
					for(i=0;i<nhlist;i++) {
						// The duplicate test ignores case, so "Host1" after "host1" is dropped.
						if (checkhlist[i].equalsIgnoreCase(wk)) {
							skip = true; break;
						}
					}
					if (skip)
						continue;
				}
				if (nhlist >= SysMon.maxhost) {
					sysMon.winError("Too many host names in " + filename + ": skip, max=" + SysMon.maxhost);
					break;
				}
				checkhlist[nhlist++] = wk;
				hostlist.add(wk);
			}
			reader.close();
		}
		catch (Exception e1) {
			sysMon.winError("ERROR: " + filename + ": " + e1.toString());
		}
		// Clears the scratch names so the array holds no strings between reads.
		for(int i=0;i<nhlist;i++)
			checkhlist[i] = null;
	}

	void loadHostList() {

		//lets the user choose a host list file
		if (fdg == null) {
			fdg = new FileDialog(sysMon, sysMon.title + ": Load Host List", FileDialog.LOAD);
			fdg.setDirectory(SysMon.basedir);
			fdg.setSize(400, 380);
		}
		fdg.setVisible(true);
		String filename = fdg.getFile();

		// getFile returns null when the user cancels, and then nothing changes.
		if (filename != null) {
			File file = new File(fdg.getDirectory(),filename);
			if(file.isFile()==false) {
				putMSG("ERROR: not a file");
				return;
			}
			if(file.canRead()==false) {
				putMSG("ERROR: can not read");
				return;
			}

			// Passing false makes a missing file an error message, unlike a default file.
			readHostList(file.getAbsolutePath(), false);

		}
	}

	private void makeWindow() {
		addWindowListener(this);

		Panel side = new Panel();
		Panel sdp = new Panel(new GridLayout(0, 1));

		// true allows multiple selection, which Select All, Delete and Connect rely on.
		hostlist = new List(20, true);
		hostlist.addActionListener(this);

		b_hostlist_selectall = new Button(" Select All ");
		sdp.add(b_hostlist_selectall);
		b_hostlist_selectall.addActionListener(this);

		b_hostlist_deselectall = new Button(" Deselect All ");
		sdp.add(b_hostlist_deselectall);
		b_hostlist_deselectall.addActionListener(this);

		b_hostlist_delete = new Button(" Delete ");
		sdp.add(b_hostlist_delete);
		b_hostlist_delete.addActionListener(this);

		sdp.add(new Label(""));
		sdp.add(new Label("Login: "));
		sdp.add(tf_user = new TextField(12));
		sdp.add(new Label("Password: "));
		sdp.add(tf_pass = new TextField(12));
		tf_pass.setEchoChar('*');

		b_hostlist_connect = new Button(" Connect ");
		b_hostlist_connect.setPreferredSize(new Dimension(100, 40));
		b_hostlist_connect.addActionListener(this);
		sdp.add(b_hostlist_connect);

		side.add(sdp);

		Panel ctr = new Panel(new BorderLayout());
		ctr.add("Center", inPanelB(hostlist));
		ctr.add("East", side);
		ctr.add("West", new Label(" "));
		add("Center", ctr);

		Panel downBot = new Panel(new BorderLayout());
		Panel pbot = new Panel();
		b_hostlist_close = new Button(" Close ");
		b_hostlist_close.setPreferredSize(new Dimension(120, 40));
		b_hostlist_close.addActionListener(this);
		pbot.add(b_hostlist_close);
		pbot.add(new Label("   "));
		b_hostlist_load = new Button(" Load Host List ");
		b_hostlist_load.setPreferredSize(new Dimension(120, 40));
		b_hostlist_load.addActionListener(this);
		pbot.add(b_hostlist_load);
		downBot.add("South", pbot);

		savemsg = new Label();
		// The label's own background is remembered as the normal colour so putMSG can restore it
		// after an orange error.
		lc_ok = savemsg.getBackground();
		lc_error = Color.orange;
		downBot.add("North", savemsg);

		add("South", downBot);

		Panel title = new Panel(new BorderLayout());
		title.add("West", new Label(" "));
		title.add("Center", new Label("Host name"));
		add("North", title);

		setSize(360, 480);

	}

	void putMSG(String msg) {
		// A null message clears the label, but only when an error is showing; flag_msg records
		// that state.
		if (msg == null) {
			if (!flag_msg)
				return;
			flag_msg = false;
			savemsg.setBackground(lc_ok);
			msg = " ";
		} else {
			flag_msg = true;
			savemsg.setBackground(lc_error);
		}
		savemsg.setText(msg);
	}

	private Panel inPanelB(Component p) {
		Panel panel = new Panel(new BorderLayout());
		panel.add("Center", p);
		return panel;
	}

	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		int i;
		// Any earlier error message is cleared on every action before the new one is handled.
		putMSG(null);

		if (source.equals(b_hostlist_selectall)) {
			int n = hostlist.getItemCount();
			// Every item is deselected first and then selected again.
			for(i=0;i<n;i++)
				hostlist.deselect(i);
			for(i=0;i<n;i++)
				hostlist.select(i);
		} else if (source.equals(b_hostlist_deselectall)) {
			int n = hostlist.getItemCount();
			for(i=0;i<n;i++)
				hostlist.deselect(i);
		} else if (source.equals(b_hostlist_delete)) {
			int[] selected = hostlist.getSelectedIndexes();
			// Deleting from the last selected index downward keeps the lower indexes still
			// pointing at the right items.
			for(i=selected.length-1;i>=0;i--) {
				hostlist.delItem(selected[i]);
			}
		} else if (source.equals(b_hostlist_connect)) {
			sysMon.connect_from_one = false;
			// The user name is trimmed but the password is passed exactly as typed; a return of 0
			// means no host was selected.
			int ret = sysMon.doSelectConnect(tf_user.getText().trim(), tf_pass.getText());
			if (ret == 0)
				putMSG("ERROR: no selected host");
		} else if (source.equals(b_hostlist_close)) {
			setVisible(false);
		} else if (source.equals(b_hostlist_load)) {
			loadHostList();
		}
	}

	public void windowOpened(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {
		// Closing the window only hides it, so the list and fields survive for the next showUp.
		setVisible(false);
	}
}
