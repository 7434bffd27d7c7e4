/*
 * Runs a host-monitoring window that shows one graph panel per monitored host. It works either as
 * a resizable grid of many hosts, or in HostView mode (hvflag) as one host next to its login
 * panel. Static fields are shared by every window: the window counters, option flags, default
 * hosts, beep counters and the single beep thread. Connect requests from the menus, ConnectWin and
 * startup go through CB_doConnect, and every path first runs parseHostString, which fills the
 * shared fields hoststr, portnum, web_portflag and hosttitle that the connect code then reads.
 * Startup work that needs a visible frame is put off until windowOpened.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.concurrent.locks.LockSupport;

/**
 * Each instance is one top-level window that handles its own menu items and buttons in
 * actionPerformed and its own window events. The Runnable run() is used only by the beep thread
 * that the first window starts.
 */
class SysMon extends Frame implements ActionListener, WindowListener, Runnable {
	//message type(beep type)
	final static int MSG_TO_HOSTLIST=1;
	final static int MSG_TO_LOGIN=2;
	final static int MSG_TO_GRAPH=3;

	/**
	 * Filled once by getBaseDir: the user's home directory plus jshome, with a leading dot where
	 * the file separator is "/".
	 */
	static String basedir;		//基準ディレクトリ
	static String f_sep;		//file separator

	static String jshome="parm";
	/**
	 * Open-window count: raised by the constructor and lowered by exitMP, and the process exits
	 * when it falls to zero. The Exit menu forces it to 1 so that the next exitMP exits.
	 */
	static int nwindow;		//window count(SysMon.java instance)

	/**
	 * Only ever increases, so it gives each window a distinct winid. HostView startup also uses it
	 * as a 1-based index into defhost.
	 */
	static int wincount;
	static Image im_sound;		//sound mark image
	static Image im_msg;		//message mark image

	/**
	 * Sets the size of the sv_cmd pool and the per-window host limit in doConnectOne. New Window
	 * also checks it against the shared pool in mh.
	 */
	static int maxhost= 128;
	/**
	 * Port used when a host string has no ":port" part; duplicate-host messages leave the port out
	 * when it equals this value.
	 */
	static int def_port= 9810;
	/**
	 * When set, windowOpened connects to defhost or to the host list. Grid mode clears it after
	 * the first run; HostView keeps it so that each chained window connects its own host.
	 */
	static boolean runflag;
	static boolean enabledupflag=true;		//重複可否

	static boolean debugflag;
	static boolean debuglogflag;
	static boolean stackdumpflag;
	static boolean hvflag;
	/**
	 * Host strings to connect at startup when runflag is set; null means none were given.
	 */
	static String[] defhost;
	static String textfontname="Monospaced";

	static PopupWin pw_debug;
	/**
	 * Position for the next window, which newWindow sets 30 pixels right of and below the current
	 * window; showFrame leaves placement to the system only while both values are zero.
	 */
	static int win_x;				//window position
	static int win_y;				//window position
	static String version = "Version V10.6";
	static TextArea ta_debug;
	/**
	 * The value of wincount when this window was built; windows after the first show it in the
	 * title, e.g. "SysMon[2]".
	 */
	int winid;
	/**
	 * Created by the first window that finds it null and then shared; New Window checks its free
	 * and allocated entry counts.
	 */
	static MgrHCV mh;

	static int pinginterval=60;		//ping interval of host UpTime
	/**
	 * Saved by writeConfig after integer division by 60, so 300 is written as RETRY 5 and 90 as
	 * RETRY 1.
	 */
	static int retryinterval= 0;

	/**
	 * The one beep thread for the whole process; it is started only while thr_sounder is null,
	 * which only the first window can see.
	 */
	static Thread thr_sounder;
	/**
	 * Beeps still owed at one-second spacing. It is written by playSound and stopSound on the
	 * caller's thread and counted down by run().
	 */
	static int beepcount;
	/**
	 * Quarter-second beeps still owed for the end signal; playSound_end sets it to four times the
	 * requested seconds.
	 */
	static int heartbeepcount;
	/**
	 * When true, playSound cuts every request down to a single beep; it is saved as SOUNDCOUNT
	 * ONCE or INTERVAL.
	 */
	static boolean	soundonce_flag= true;
	/**
	 * Taken from the first window in the constructor; run() uses it for every beep.
	 */
	static Toolkit tk;

	/**
	 * These radio controls exist only after the Sound Count dialog has been built for the first
	 * time.
	 */
	CheckboxGroup sound_cbg;
	Checkbox ck_sound_once;
	Checkbox ck_sound_interval;


	/**
	 * Built the first time they are needed, apart from pw_error, which the constructor builds so
	 * that winErrorTo can always append to it.
	 */
	PopupWin pw_note;
	PopupWin pw_error;
	PopupWin pw_title;
	PopupWin pw_sound_count;

	Label la_note;			//Label for PW_Note
	Label msg_login;
	Panel pan_graph;

	TextArea ta_error;		//PopupWin

	/**
	 * pm is the host popup menu for normal graphs; pmx is the near-empty menu shown instead for
	 * demo clients.
	 */
	PopupMenu pm;
	PopupMenu pmx;



	ParseArgConf pac;
	SoundWinSM sw;

	/**
	 * Whole-window sound state set from the Config menu. It starts false, which matches Sound Off
	 * being disabled at first, and it is saved as SOUND ON/OFF.
	 */
	boolean sound_on;

	MenuBar mb;

	/**
	 * Set by parseHostString when the port carries a 'w' prefix, and overwritten by
	 * doInitJSmultiGraph from the host entry being connected.
	 */
	boolean web_portflag;

	MenuItem m_exit;			//File
	MenuItem m_stop_all;		//File
	MenuItem m_close_all;		//File
	MenuItem m_connect_one;		//File
	MenuItem m_connect_hostlist;		//File
	MenuItem m_reconnect_uncon_host;	//File
	MenuItem m_close_uncon_host;		//File
	MenuItem m_new_window;		//File
	MenuItem m_close_window;	//File

	MenuItem m_graphs;	//Config
	MenuItem m_timeout;	//Config
	MenuItem m_save_config;	//Config
	MenuItem m_title;	//Config
	MenuItem m_ver;		//Config
	MenuItem m_bar_graph;
	MenuItem m_line_graph;
	MenuItem m_clear_msg_mark;	//View
	MenuItem m_clear_graph;	//View
	MenuItem m_utility;	//Utility
	MenuItem m_stop_beep;	//Config
	MenuItem m_sound_on;	//Config
	MenuItem m_sound_off;	//Config
	MenuItem m_sound_count;	//Config
	MenuItem m_sound_control;	//Config

	MenuItem m_hm_reconnect;
	MenuItem m_hm_new_connection;
	MenuItem m_hm_sound_on;
	MenuItem m_hm_sound_off;
	MenuItem m_hm_command;
	MenuItem m_hm_stop;
	MenuItem m_hm_close;

	MenuItem m_test;
	MenuItem m_test_debugging;
	MenuItem m_test_logging;
	MenuItem m_test_stackdump;
	MenuItem m_test_off;
	MenuItem m_test_checkwindow;

	Button b_error_close;
	Button b_note_close;
	Button b_debug_close;
	Button b_title_apply;
	Button b_title_cancel;

	Button b_sound_count_apply;
	Button b_sound_count_cancel;

	TextField tf_title;

	/**
	 * Mouse position at which the host menu was last opened.
	 */
	int hm_x,hm_y;

	//title of window
	static String title_sysmon="SysMon";
	static String title_hostview="HostView";
	String title;

	/**
	 * Makes windowOpened run its startup work once, even if the window is opened again.
	 */
	boolean isstarted;

	HostlistWin hostwin;
	ConnectWin conwin;
	TimeWin timewin;
	GraphCompWin gcwin;
	HostComp hc;

	/**
	 * Graph that the host menu acts on. While it is non-null, CB_doConnect treats the next connect
	 * as a reconnect of this graph and then clears it.
	 */
	JSmultiGraph sel_pg;	//HostMenu selected pg

	/**
	 * Used as a stack: sv_cmd_num is its depth, freeCommandWindow pushes and allocCommandWindow
	 * pops.
	 */
	CommandWin [] sv_cmd;		//freelist of CommandWins(max:MAXHOST)
	/**
	 * In HostView mode, the one command window, created on the first connect and reused after
	 * that.
	 */
	CommandWin cmdwin_host;		//commandwin for hostview mode

	int sv_cmd_num;

	ScrollPane sp;
	/**
	 * Exists only in grid mode, so setColumn must be called only there; checkWindowSize returns
	 * early when hvflag is set.
	 */
	GridLayout mainlayout;		
	Panel mainp;
	int main_ncol=1;		//number of graph on one row
	int main_gap=2;

	/**
	 * Scroll pane width at the last column check. Setting it to 0 forces the next checkWindowSize
	 * to recompute the column count.
	 */
	int sp_w;		//width of sp

	/**
	 * Set true before the HostView login panel or the host menu's New connection is shown, and
	 * false for the grid's plain Connect.
	 */
	boolean close_on_connect;	
	/**
	 * When true, duplicate-host messages go to the connect window through conwin.putMSG instead of
	 * the error popup.
	 */
	boolean connect_from_one;

	/**
	 * Passed to every graph's init and reinit and saved as the COLUMN line.
	 */
	int ncolsflag=0;
	int nsizeflag=0;

	/**
	 * Counts command windows that allocCommandWindow created new, as opposed to windows taken from
	 * the pool.
	 */
	int all_cmd_num;

	/**
	 * These three, with web_portflag, hold the result of the latest parseHostString and are read
	 * right after it by the connect methods.
	 */
	String hoststr;
	String hosttitle;
	int portnum;

	/**
	 * Per-window flag that limits loading of the mark images to the first windowOpened.
	 */
	boolean check_img=true;

	///////////////////////////////////////////////////////////////////
	public static void main(String argv[]) {
		// The frame keeps itself alive by being shown, so nothing here keeps the reference.
		new SysMon(argv);
	}

	///////////////////////////////////////////////////////////////////
	public SysMon(String argv[]) {
		// wincount and winid must be set before the title is built below.
		wincount++;
		nwindow++;
		winid=wincount;

		pac=new ParseArgConf(this);
		// Windows made by newWindow find nwindow at 2 or more, so their argv is never parsed; the
		// mode carries over through the static hvflag.
		if (nwindow==1) {
			//pass arguments to new window instance
			//host computer data is shared over the window
	
			pac.parseCommandLine(argv);
			// run() parks itself before its first beep, so tk is only used after a later
			// unpark.
			if (thr_sounder == null) {
				thr_sounder=new Thread(this);
				thr_sounder.start();
				tk=getToolkit();
			}
		}

		if (hvflag) {
			title=title_hostview;
			setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("ficon_hostview-32.gif")));
		}
		else {
			title=title_sysmon;
			setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("ficon_sysmon-32.gif")));
		}
		// For example, the third window in grid mode gets the title "SysMon[3]".
		if (winid > 1) title+="["+winid+"]";

		hc=new HostComp(this);
		conwin=new ConnectWin(this);
		timewin=new TimeWin(this);
	
		gcwin=new GraphCompWin(this);
		// The sound window gets one entry per possible graph; writeConfig later writes a line for
		// each of these entries.
		sw=new SoundWinSM(this,GraphCompWin.maxgraph);
	
		if (mh==null) mh=new MgrHCV(this);
		sp=new ScrollPane();
	
		// The host menu items must exist before showHostMenu enables or disables them.
		pm=getHostMenu();
		pmx=getHostMenuX();
		pw_error=PW_Error();
		// debugflag may have just been set by parseCommandLine. pw_debug is static, so one debug
		// window is shared by all windows.
		if (debugflag) {
			if (pw_debug==null) pw_debug=PW_Debug();
		}
		sv_cmd=new CommandWin[maxhost];
	
		if (hvflag) {
			// HostView: the login panel sits centred in the scroll pane until a connect replaces
			// it.
			mainp=new Panel(new FlowLayout(FlowLayout.CENTER,0,0));
			mainp.add(conwin.pan_login);
			sp.add(mainp);
			add("Center",sp);
		}
		else {
			hostwin=new HostlistWin(this);
			// The left-aligned FlowLayout wrapper keeps the graph grid at its preferred size
			// instead of stretching it to fill the viewport.
			Panel p=new Panel(new FlowLayout(FlowLayout.LEFT,2,2));
			mainp=new Panel(mainlayout=new GridLayout(0,main_ncol,main_gap,main_gap));
			p.add(mainp);
			sp.add(p);
			add("Center",sp);
		}
		// Showing the frame last means windowOpened, which connects hosts, runs only after the
		// menus, listeners and panels exist.
		setMenuBar();
		addWindowListener(this);
		showFrame();
	}

	///////////////////////////////////////////////////////////////////

	private void showFrame() {
		// showDebug calls this again after adding its menu, which re-applies the size, the
		// location and the title.
		setResizable(true);

		if (hvflag) {
			// HostView sizes the viewport and packs the frame around it; grid mode uses a fixed
			// 800x300 frame, and checkWindowSize then picks the column count.
			sp.setSize(600,150);
			pack();
		}
		else {
			setSize(800,300);
		}

		if (win_x!=0 || win_y!=0) setLocation(win_x,win_y);
	
		setTitle(title);
		setVisible(true);
	}


	///////////////////////////////////////////////////////////////////
	//set the number of graph columns and re-add the graphs
	private void setColumn(int col) {
		// checkWindowSize only passes values of 1 or more; a negative count is ignored.
		if (col < 0) return;
		mainlayout.setColumns(col);
		main_ncol=col;
	
	
		// Graphs are added back in host-table order, so the grid order follows the host index.
		mainp.removeAll();
		for(int i=0; i<hc.nhost; i++) {
			if (hc.hcv[i].graph != null) mainp.add(hc.hcv[i].graph);
		}
		sp.doLayout();
		pack();
		doLayout();
	}
	


	///////////////////////////////////////////////////////////////////
	private void checkWindowSize() {
		// Works out how many graphs fit side by side in the scroll pane and re-lays the grid when
		// that number changes.
		Dimension ds;
		int w;
		int col=0;
		if (hvflag) return;
		if (hc.nhost <= 0) return;

		ds=sp.getSize();
		// The work happens only when the width has changed since the last check, so the frequent
		// activate and deactivate calls cost little.
		if (ds.width!=sp_w) {
			sp_w=ds.width;

			// For example, width 800 and gap 2 give w=796; with graphs 250 wide that is
			// 796/(250+2)=3 columns. The first host's graph width stands for all graphs.
			w=sp_w - (2*main_gap); 
			if (w <= 0) col=1;
			else col=w/(hc.hcv[0].graph.Gm_width + main_gap);
			if (col <=0) col=1;
			if (col!=main_ncol) setColumn(col);
		}
	}

	///////////////////////////////////////////////////////////////////
	public void resizeHV() {
		// Sizes the HostView viewport to its single graph. Tall graphs are capped, and the
		// viewport then scrolls.
		int h_max,h;
		int margin=4;

		// With the command panel attached inside the frame, less height is left for the graph.
		if (cmdwin_host.attached) h_max=400;
		else h_max=680;

		// For example, a 900-high graph with the panel attached gives h=400 and margin=22, so the
		// viewport is (width+22)x422. A 300-high graph gives (width+4)x304.
		if (hc.hcv[0].graph.Gm_height > h_max) {
			h=h_max;
			margin+=18;
		}
		else h=hc.hcv[0].graph.Gm_height;

		sp.setSize(hc.hcv[0].graph.Gm_width+margin,h+margin);

		pack();


	}

	///////////////////////////////////////////////////////////////////
	private void setMenuBar() {
		Menu mPtr;

		// Grid mode gets the host-list and bulk host items. HostView reuses the
		// m_reconnect_uncon_host and m_stop_all fields with the labels "Reconnect" and "Stop", so
		// actionPerformed handles both modes with the same branches.
		mb=new MenuBar();
	
		mPtr=new Menu("File");
		m_connect_one=new MenuItem("Connect");
		m_connect_one.addActionListener(this);
		mPtr.add(m_connect_one);

		if (!hvflag) {
			m_connect_hostlist=new MenuItem("Connect Host List");
			m_connect_hostlist.addActionListener(this);
			mPtr.add(m_connect_hostlist);

			mPtr.addSeparator();

			m_reconnect_uncon_host=new MenuItem("Reconnect Unconnected Hosts");
			m_reconnect_uncon_host.addActionListener(this);
			mPtr.add(m_reconnect_uncon_host);

			m_close_uncon_host=new MenuItem("Close Unconnected Hosts");
			m_close_uncon_host.addActionListener(this);
			mPtr.add(m_close_uncon_host);

			mPtr.addSeparator();

			m_stop_all=new MenuItem("Stop All Hosts");
			m_stop_all.addActionListener(this);
			mPtr.add(m_stop_all);

			m_close_all=new MenuItem("Close All Hosts");
			m_close_all.addActionListener(this);
			mPtr.add(m_close_all);
		}
		else {
			m_reconnect_uncon_host=new MenuItem("Reconnect");
			m_reconnect_uncon_host.addActionListener(this);
			mPtr.add(m_reconnect_uncon_host);

			m_stop_all=new MenuItem("Stop");
			m_stop_all.addActionListener(this);
			mPtr.add(m_stop_all);
		}

		mPtr.addSeparator();

		m_new_window=new MenuItem("New Window");
		m_new_window.addActionListener(this);
		mPtr.add(m_new_window);

		m_close_window=new MenuItem("Close Window");
		m_close_window.addActionListener(this);
		mPtr.add(m_close_window);

		mPtr.addSeparator();

		m_exit=new MenuItem("Exit");
		m_exit.addActionListener(this);
		mPtr.add(m_exit);

		mb.add(mPtr);


		mPtr=new Menu("Config");

		m_graphs=new MenuItem("Select Graphs");
		m_graphs.addActionListener(this);
		mPtr.add(m_graphs);

		mPtr.addSeparator();

		m_timeout=new MenuItem("Interval");
		m_timeout.addActionListener(this);
		mPtr.add(m_timeout);

		mPtr.addSeparator();

		m_stop_beep=new MenuItem("Stop Beep");
		m_stop_beep.addActionListener(this);
		mPtr.add(m_stop_beep);

		m_sound_on=new MenuItem("Sound On");
		m_sound_on.addActionListener(this);
		mPtr.add(m_sound_on);

		m_sound_off=new MenuItem("Sound Off");
		m_sound_off.addActionListener(this);
		// Starts disabled because sound_on starts false; the Sound On and Sound Off handlers swap
		// which item is enabled.
		m_sound_off.setEnabled(false);
		mPtr.add(m_sound_off);

		m_sound_count=new MenuItem("Sound Count");
		m_sound_count.addActionListener(this);
		mPtr.add(m_sound_count);

		m_sound_control=new MenuItem("Sound Control");
		m_sound_control.addActionListener(this);
		mPtr.add(m_sound_control);

		mPtr.addSeparator();

		m_save_config=new MenuItem("Save Config");
		m_save_config.addActionListener(this);
		mPtr.add(m_save_config);

		mPtr.addSeparator();

		m_title=new MenuItem("Set Title");
		m_title.addActionListener(this);
		mPtr.add(m_title);

		mPtr.addSeparator();

		m_ver=new MenuItem("Version Info");
		m_ver.addActionListener(this);
		mPtr.add(m_ver);

		mb.add(mPtr);


		mPtr=new Menu("View");
	
		m_bar_graph=new MenuItem("Bar Graph");
		m_bar_graph.addActionListener(this);
		mPtr.add(m_bar_graph);

		m_line_graph=new MenuItem("Line Graph");
		m_line_graph.addActionListener(this);
		// setBarGraph and setLineGraph swap these two items so that only the mode not in effect
		// can be chosen; the menu starts as if line mode were active.
		m_line_graph.setEnabled(false);
		mPtr.add(m_line_graph);

		mPtr.addSeparator();

		m_clear_graph=new MenuItem("Clear Graph");
		m_clear_graph.addActionListener(this);
		mPtr.add(m_clear_graph);

		mPtr.addSeparator();

		m_clear_msg_mark=new MenuItem("Clear Message Mark");
		m_clear_msg_mark.addActionListener(this);
		mPtr.add(m_clear_msg_mark);

		mb.add(mPtr);


		// m_utility stays null in grid mode, so its actionPerformed branch cannot match there.
		if (hvflag) {
			mPtr=new Menu("Utility");
			m_utility=new MenuItem("Command Panel");
			m_utility.addActionListener(this);
			mPtr.add(m_utility);
			mb.add(mPtr);
		}

		setMenuBar(mb);
	}


	///////////////////////////////////////////////////////////////////


	private JSmultiGraph doInitJSmultiGraph(int idx) {
		// Starts or restarts one host's graph from its host-table entry, using the current graph
		// selection, size and history length, and then connects with the stored host, port, user
		// and password. It returns null after an error when the entry has no graph.
		JSmultiGraph pg=hc.hcv[idx].graph;
		if (pg==null) {
			winError("graph is null: h_idx="+idx);
			return pg;
		}
		else {
			pg.initJSmultiGraph(this,gcwin.ngraph,hc.hcv[idx].hosttitle,gcwin.gcv_idx,gcwin.g_nchar,pac.width,pac.height,pac.history,ncolsflag);
			// Copies the entry's web flag into the shared field, overwriting what the last
			// parseHostString left there.
			web_portflag=hc.hcv[idx].webflag;
			pg.doConnect(hc.hcv[idx].host,hc.hcv[idx].port,hc.hcv[idx].user,hc.hcv[idx].pass);
		}
		return pg;
	}


	///////////////////////////////////////////////////////////////////
	protected void redrawGraph() {
		// Re-applies the current graph selection and size to every existing graph and then
		// re-sizes the window to match.
		boolean changed=false;
		JSmultiGraph pg;
		int i;

		for(i=0; i<hc.nhost; i++) {
			pg=hc.hcv[i].graph;
			if (pg!=null) {
				pg.reinitGraph(gcwin.ngraph,gcwin.gcv_idx,gcwin.g_nchar,pac.width,pac.height,pac.history,ncolsflag);
				changed=true;
			}
		}
	
		if (changed) {
			if (hvflag) resizeHV();
			else if (hc.nhost!=0) {
				// Zeroing sp_w makes checkWindowSize recompute the columns even when the width has
				// not changed, because the graph width may have.
				sp_w=0;
				checkWindowSize();
				pack();
				doLayout();
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	private PopupWin PW_Title() {
		// Dialog for renaming the window. Its buttons are kept in fields because actionPerformed
		// identifies events by comparing the source object.
		Panel p=new Panel(new BorderLayout());
		Panel pp;
		Button b;
	
		pp=new Panel();
		pp.add(new Label("Title:"));
		pp.add(tf_title=new TextField(20));
		p.add("North",pp);
	
		pp=new Panel();
		pp.add(b=new Button("Apply"));
		b.addActionListener(this);
		b_title_apply=b;
	
		pp.add(new Label(" "));
	
		pp.add(b=new Button("Cancel"));
		b.addActionListener(this);
		b_title_cancel=b;
	
		p.add("South",pp);

		PopupWin pw=new PopupWin(this,p,false);
		pw.setResizable(true);
		return pw;
	}

	///////////////////////////////////////////////////////////////////
	private PopupWin PW_Sound_Count() {
		// Dialog that chooses between one beep per alert and beeps repeated for the requested
		// count; Apply stores the choice in soundonce_flag.
		Panel p=new Panel(new BorderLayout());
		Panel pp;
		Button b;
	
		pp=new Panel();

		//Checkbox
		sound_cbg=new CheckboxGroup();
		pp.add(ck_sound_once=new Checkbox("Sound once", sound_cbg, true));
		pp.add(ck_sound_interval=new Checkbox("Sound during interval", sound_cbg, false));
		p.add("North",pp);
	
		pp=new Panel();
		pp.add(b=new Button("Apply"));
		b.addActionListener(this);
		b_sound_count_apply=b;
	
		pp.add(new Label(" "));
	
		pp.add(b=new Button("Cancel"));
		b.addActionListener(this);
		b_sound_count_cancel=b;
	
		p.add("South",pp);

		PopupWin pw=new PopupWin(this,p,false);
		pw.setResizable(true);
		return pw;
	}

	///////////////////////////////////////////////////////////////////
	private PopupWin PW_Note() {
		// Information popup whose label text is set by winNote and cleared when it is closed.
		Panel p=new Panel(new BorderLayout());
		Panel pp;
		Button b;
	
		pp=new Panel();
		p.add("Center",la_note=new Label("",Label.CENTER));
		pp.add(b=new Button("Close"));
		b.addActionListener(this);
		b_note_close=b;
	
		p.add("South",pp);

		PopupWin pw=new PopupWin(this,p,false);
		pw.setResizable(true);
		return pw;
	}

	///////////////////////////////////////////////////////////////////
	private PopupWin PW_Error() {
		Panel p=new Panel(new BorderLayout());
		Panel pp;
		Button b;
		Label l;
	
		p.add("North",l=new Label("ERROR",Label.CENTER));
		l.setBackground(Color.orange);
	
		// Read-only; winErrorTo inserts each new message at the top, so the newest appears first.
		p.add("Center",ta_error=new TextArea(6,60));
		ta_error.setEditable(false);
	
		pp=new Panel();
		pp.add(b=new Button("Close"));
		b.addActionListener(this);
		b_error_close=b;
	
		p.add("South",pp);

		PopupWin pw=new PopupWin(this,p,false);
		pw.setResizable(true);
		return pw;
	}

	//////////////////////////////////////////////////////////////////
	private PopupWin PW_Debug() {
		// Debug popup whose text area is static, so output from any window lands in the same
		// place; its Close button reports to the window that built it.
		Panel p=new Panel(new BorderLayout());
		Panel pp;
		Button b;
		Label l;
	
		p.add("North",l=new Label("Debug Message",Label.CENTER));
		l.setBackground(Color.orange);
	
		p.add("Center",ta_debug=new TextArea(6,60));
		ta_debug.setEditable(false);

		ta_debug.setFont(new Font(textfontname, Font.PLAIN,11)); 
	
		pp=new Panel();
		pp.add(b=new Button("Close"));
		b.addActionListener(this);
		b_debug_close=b;
	
		p.add("South",pp);

		PopupWin pw=new PopupWin(this,p,false);
		pw.setResizable(true);
		return pw;
	}


	///////////////////////////////////////////////////////////////////
	public void showHostMenu(JSmultiGraph pg,MouseEvent e) {
		// Demo clients get only the near-empty menu, and sel_pg is left unchanged for them.
		hm_x=e.getX();
		hm_y=e.getY();
		
		if (pg.cs.democlient) {
			pmx.show(e.getComponent(),hm_x,hm_y);
			return;
		}
	
		sel_pg=pg;
		// A connected host can only open a command window; any other state can only reconnect or
		// take a new connection.
		if (sel_pg.cs_state==JSmultiGraph.STAT_CONNECTED) {
			m_hm_new_connection.setEnabled(false);
			m_hm_reconnect.setEnabled(false);
			m_hm_command.setEnabled(true);
		}
		else {
			m_hm_new_connection.setEnabled(true);
			m_hm_reconnect.setEnabled(true);
			m_hm_command.setEnabled(false);
		}
		// Hiding the connect window stops an entry there from being applied to the graph just
		// selected, because CB_doConnect reconnects sel_pg whenever it is set.
		if (conwin.isShowing()) conwin.setVisible(false);
		pm.show(e.getComponent(),hm_x,hm_y);
	}

	private PopupMenu getHostMenuX() {
		PopupMenu pmX=new PopupMenu("Restart SysMon");
		pmX.add(new MenuItem(" "));

		// AWT requires a popup menu to be added to a component before show() can be called on it.
		add(pmX);
		return  pmX;
	}
	///////////////////////////////////////////////////////////////////


	private PopupMenu getHostMenu() {
		// Builds the host menu; every item reports to this window, which acts on sel_pg.
		PopupMenu pmX=new PopupMenu("Host Menu");
		MenuItem m;

		m=new MenuItem("Reconnect");
		m.addActionListener(this);
		m_hm_reconnect=m;
		pmX.add(m);
	
		m=new MenuItem("New connection");
		m.addActionListener(this);
		m_hm_new_connection=m;
		pmX.add(m);

		pmX.addSeparator();

		m=new MenuItem("Sound On");
		m.addActionListener(this);
		m_hm_sound_on=m;
		pmX.add(m);

		m=new MenuItem("Sound Off");
		m.addActionListener(this);
		m_hm_sound_off=m;
		pmX.add(m);

		pmX.addSeparator();

		m=new MenuItem("Command Window");
		m.addActionListener(this);
		m_hm_command=m;
		pmX.add(m);

		pmX.addSeparator();

		m=new MenuItem("Stop");
		m.addActionListener(this);
		m_hm_stop=m;
		pmX.add(m);

		m=new MenuItem("Close");
		m.addActionListener(this);
		m_hm_close=m;
		pmX.add(m);

		add(pmX);
		return  pmX;
	}

	///////////////////////////////////////////////////////////////////
	private void openCommandWindow(JSmultiGraph pg) {
		// A graph keeps its command window once it has one. A window newly taken from the pool is
		// marked first, and gp is rebound each time so the window talks to this graph.
		if (pg.cmdwin==null) {
			pg.cmdwin=allocCommandWindow();
			pg.cmdwin.first=true;
		}
		pg.cmdwin.gp=pg;
		pg.cmdwin.showUp(pg.wintitle);
	}

	private CommandWin allocCommandWindow() {
		// Takes a window from the free stack when there is one; otherwise it creates a new one and
		// counts it in all_cmd_num.
		if (sv_cmd_num==0) {
			all_cmd_num++;
			return new CommandWin(this);
		}
		return sv_cmd[--sv_cmd_num];
	}

	void freeCommandWindow(CommandWin cw) {
		// Returns a window to the free stack; a null argument is ignored.
		if (cw!=null) {
			sv_cmd[sv_cmd_num++]=cw;
		}
	}

	///////////////////////////////////////////////////////////////////
	void saveConfig() {

		// Saves the settings to the path in ParseArgConf.config, but only while the base directory
		// exists. The note is shown only on success, because writeConfig reports its own errors.
		File f=new File(basedir);
		try {
			if (!f.isDirectory()) {
				winError("no base directory : "+basedir);
				return;
			}
		}
		catch (Exception e) {
			winError(e.toString());
			return;
		}

		String fn=ParseArgConf.config;
		if (writeConfig(fn)) winNote("Saved to " +fn);
	}

	///////////////////////////////////////////////////////////////////
	void getBaseDir() {
		// Does nothing once basedir is set. For example, a home of /home/u with separator "/"
		// gives /home/u/.parm, and with "\" it gives home\parm.
		if (basedir != null) return;

		String home=System.getProperty("user.home");
		f_sep=System.getProperty("file.separator");
		if (f_sep.equalsIgnoreCase("/")) basedir=home+f_sep + "." + jshome;
		else basedir=home+f_sep + jshome;

		File f=new File(basedir);
		try {
			if (!f.isDirectory()) {
				// The result of mkdir is not checked; a failure shows up later when saveConfig
				// finds no directory.
				f.mkdir();
			}
		}
		catch (Exception e) {
			winError(e.toString());

		}

	}

	///////////////////////////////////////////////////////////////////
	boolean writeConfig(String fn) {
		// Writes the settings as keyword lines grouped under "#" headings. It returns false after
		// showing an error if the file cannot be opened or written.
		PrintWriter out;
		try {
			// FileWriter reports a path that cannot be opened as FileNotFoundException, which gets
			// its own message.
			out=new PrintWriter(new FileWriter(fn));
		}
		catch (FileNotFoundException fe) {
			winError("ERROR: file not found");
			return false;
		}
		catch (Exception e) {
			winError("ERROR: "+e.toString());
			return false;
		}

		try {

			out.println("#");
			out.println("# Timeout");
			out.println("#");

			out.println("RETRY " +retryinterval/60);
			out.println("PING " +pinginterval);
			out.println();

			out.println("#");
			out.println("# Graph Size");
			out.println("#");
			// Saved as history x height. For example, a history of 300 and a height of 60 give
			// "SIZE 300x60".
			out.println("SIZE "+pac.history+"x"+pac.height);
			out.println();

			out.println("#");
			out.println("# Line mode");
			out.println("#");
			if (JSmultiGraph.init_line_mode==JSmultiGraph.DRAW_LINE) {
				out.println("MODE LINE");
			}
			else out.println("MODE BAR");
	

		// gnstr_save is a comma list of graph names, so "cpu,mem" becomes the two lines "GRAPH
		// cpu" and "GRAPH mem".
		StringTokenizer st= new StringTokenizer(gcwin.gnstr_save,",",false);
		int ngraph=st.countTokens();
			out.println();
			out.println("#");
			out.println("# Selected Graph");
			out.println("#");

			out.println("COLUMN " +ncolsflag);
			for(int i=0; i<ngraph; i++) {
				out.println("GRAPH " +st.nextToken());
			}

			int ngraph2=sw.maxgraph;
			out.println();
			out.println("#");
			out.println("# Sound Control");
			out.println("#");
			if (sound_on) out.println("SOUND ON");
			else out.println("SOUND OFF");
			if (soundonce_flag) out.println("SOUNDCOUNT ONCE");
			else out.println("SOUNDCOUNT INTERVAL");
			if (JSmultiGraph.init_line_mode==JSmultiGraph.DRAW_LINE) {
				out.println("MODE LINE");
			}
			else out.println("MODE BAR");

			// One line per sound-window entry: SOUNDCK or SOUNDUNCK by its check box, then the
			// graph title, then the stored value divided by gcwin.times for that entry.
			for(int i=0; i<ngraph2; i++) {
				String s;
				if (sw.ckflag[i]) s="SOUNDCK " ;
				else s= "SOUNDUNCK ";
				out.println(s+gcwin.title[i]+" "+sw.vals[i]/gcwin.times[i]);
			}

			// The message-sound entry is written after the per-graph entries, using its own check
			// flag and label.
			if (sw.ckflag_msg) out.println("SOUNDCK " +sw.str_msg);
			else out.println("SOUNDUNCK " +sw.str_msg);

			// Colour lines are written only after colours have changed, and each one only when its
			// string is set.
			if (pac.color_changed) {
				out.println();
				out.println("#");
				out.println("# Color");
				out.println("#");
				if (pac.s_bcolor_top!=null) out.println("bbgcolor1 "+pac.s_bcolor_top);
				if (pac.s_bcolor_middle!=null) out.println("bbgcolor2 "+pac.s_bcolor_middle);
				if (pac.s_bcolor_bottom!=null) out.println("bbgcolor3 "+pac.s_bcolor_bottom);
				if (pac.s_titlecolor!=null) out.println("titlecolor "+pac.s_titlecolor);
				if (pac.s_bgcolor!=null) out.println("bgcolor "+pac.s_bgcolor);
				if (pac.s_bdcolor!=null) out.println("bdcolor "+pac.s_bdcolor);
				if (pac.s_selectcolor!=null) out.println("selectcolor "+pac.s_selectcolor);
				if (pac.s_indicolor!=null) out.println("indicolor "+pac.s_indicolor);
				if (pac.s_stopcolor!=null) out.println("stopcolor "+pac.s_stopcolor);
				if (pac.s_fg1color!=null) out.println("fg1color "+pac.s_fg1color);
				if (pac.s_fg2color!=null) out.println("fg2color "+pac.s_fg2color);
				if (pac.s_fg3color!=null) out.println("fg3color "+pac.s_fg3color);	
			}

			out.close();
			// PrintWriter keeps write errors to itself, so a full disk shows only here.
			if (out.checkError()) {
				winError("ERROR: "+fn+": write error");
				return false;
			}
		}
		catch (Exception e) {
			winError(e.toString());
			return false;
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent evt) {
		// Each branch matches one stored item or button. Fields that were never built, such as the
		// Debug items before showDebug or popup buttons before their dialog, are null and so
		// cannot match.
		Object obj;

		obj=evt.getSource();
		if (obj.equals(m_exit)) {
			// Forcing the count to 1 makes exitMP's decrement reach zero, so the whole process
			// exits whatever other windows are open.
			nwindow=1;
			exitMP();
		}
		else if (obj.equals(m_close_uncon_host)) closeUnconnHost();
		else if (obj.equals(m_reconnect_uncon_host)) reconnectAllHost();
		else if (obj.equals(m_stop_all)) stopAll();
		else if (obj.equals(m_close_all)) closeAll();
		else if (obj.equals(m_sound_control)) {
			sw.showUp(true);
		}
		else if (obj.equals(m_sound_count)) {
			//PopupWin型のnullはnewされていないという意味
			if (pw_sound_count==null) pw_sound_count=PW_Sound_Count();
			// Selects the radio button for the current setting, so a dialog reopened after Cancel
			// shows what is really in effect.
			if (soundonce_flag)ck_sound_once.setState(true);
			else ck_sound_interval.setState(true);
			pw_sound_count.showUp(true,title+": Sound Count");
		}
		else if (obj.equals(m_connect_one)) {		
			if (hvflag) {
				close_on_connect=true;
				// A HostView window holds one host, so a new connect is refused while that host is
				// connected.
				if (hc.nhost > 0 && hc.hcv[0].graph.cs_state==JSmultiGraph.STAT_CONNECTED) {	
					winError("Host is connected.");
					return;
				}
				mainp.removeAll();
				mainp.add(conwin.pan_login);
				conwin.putMSG(null);

				Dimension d2=sp.getSize();
				// For example, a viewport of 250x150 is reset to 400x150 so that the login panel
				// fits.
				if (d2.width <300 || d2.height < 120) sp.setSize(400,150);

				pack();
				doLayout();
	
			}
			else {
				// Clearing sel_pg makes CB_doConnect add a new host instead of reconnecting a
				// selected graph.
				sel_pg=null;
				close_on_connect=false;
				conwin.showUp(true);
			}
		}
		else if (obj.equals(m_connect_hostlist)) {
			hostwin.showUp(true);
		}
		else if (obj.equals(m_new_window)) {		
			// Refused only when the shared pool has no free entry and all maxhost entries are
			// already allocated.
			if (mh.sv_hcv_num == 0 && mh.all_hcv_num >= maxhost) {
				winError("Too many hosts");
				return;
			}
			newWindow();
		}
		else if (obj.equals(m_close_window)) {		
			exitMP();
		}
		else if (obj.equals(m_test)) {
			test();
		}
		else if (obj.equals(m_test_debugging)) {
			debugflag=true;
		}
		else if (obj.equals(m_test_logging)) {
			debuglogflag=true;
		}
		else if (obj.equals(m_test_stackdump)) {
			stackdumpflag=true;
		}
		else if (obj.equals(m_test_off)) {
			debuglogflag=false;
			debugflag=false;
			stackdumpflag=false;
		}
		else if (obj.equals(m_test_checkwindow)) {
			// Zeroing the remembered width forces a column recount right away.
			sp_w=0;
			checkWindowSize();
		}
		else if (obj.equals(m_graphs)) {
			gcwin.showUp(true);
		}
		else if (obj.equals(m_timeout)) {
			timewin.showUp(true);
		}
		else if (obj.equals(m_save_config)) {		
			saveConfig();
		}
		else if (obj.equals(m_title)) {
			if(pw_title==null) pw_title=PW_Title();
			pw_title.showUp(true,title+": Title");
		}
		else if (obj.equals(m_ver)) {
			winNote(version);
		}
		else if (obj.equals(m_bar_graph)) {
			setBarGraph();
		}
		else if (obj.equals(m_line_graph)) {		
			setLineGraph();
		}
		else if (obj.equals(m_clear_graph)) {		
			int nhost=hc.nhost;
			JSmultiGraph pg;
			for(int i=0; i<nhost; i++) {
				pg=hc.hcv[i].graph;
				// Only connected graphs are cleared; graphs that are stopped or retrying are left
				// as they are.
				if (pg!=null && pg.cs_state==JSmultiGraph.STAT_CONNECTED) {
					pg.clearGraph();
				}
			}
		}	
		else if (obj.equals(m_clear_msg_mark)) {		
			int nhost=hc.nhost;
			JSmultiGraph pg;
			for(int i=0; i<nhost; i++) {
				pg=hc.hcv[i].graph;
				if (pg!=null && pg.cs_state==JSmultiGraph.STAT_CONNECTED) {
					pg.setMSG_flag(false);
					pg.repaint();
				}
			}
		}	
		else if (obj.equals(m_utility)) {		
			if (cmdwin_host!=null) {
				// Disabling the item means the command panel is attached into the frame only once.
				m_utility.setEnabled(false);
				cmdwin_host.attachUtility();
				pack();
				doLayout();
			}
		}
		else if (obj.equals(m_hm_reconnect)) {
			// Forced reconnect: the host entry's stored data is reused, so no host string is
			// parsed.
			doReconnectOne(true,sel_pg,null,null,null); //once reconnect(not necessary parsing host)
		}
		else if (obj.equals(m_hm_new_connection)) {
			// sel_pg is kept, so the host entered in the connect window replaces this graph's host
			// through CB_doConnect.
			close_on_connect=true;
			conwin.showUp(true);
		}
		else if (obj.equals(m_hm_sound_on)) {
			if (!sel_pg.soundflag) {
				sel_pg.soundflag=true;
				sel_pg.setSound_flag(sel_pg.soundflag);
			}
		}
		else if (obj.equals(m_hm_sound_off)) {
			if (sel_pg.soundflag) {
				sel_pg.soundflag=false;
				sel_pg.setSound_flag(sel_pg.soundflag);
			}
		}
		else if (obj.equals(m_hm_command)) {
			openCommandWindow(sel_pg);
		}
		else if (obj.equals(m_hm_stop)) {
			stopOne(sel_pg);
		}
		else if (obj.equals(m_hm_close)) {
			closeOne(sel_pg,true);
		}
		else if (obj.equals(b_sound_count_apply)) {
			pw_sound_count.showUp(false,null);
			// The choice is read from the group only on Apply; Cancel leaves soundonce_flag
			// unchanged.
			if (sound_cbg.getSelectedCheckbox().equals(ck_sound_once)) soundonce_flag=true;
			else soundonce_flag=false;
		}
		else if (obj.equals(b_sound_count_cancel)) {
			pw_sound_count.showUp(false,null);
		}
		else if (obj.equals(b_title_apply)) {
			pw_title.showUp(false,null);
			// Entering ".debug!" as the title adds the Debug menu instead of renaming the window.
			if (tf_title.getText().trim().equals(".debug!")) showDebug();
			else {
				title=tf_title.getText().trim();
				setTitle(title);
			}
		}
		else if (obj.equals(b_title_cancel)) {
			pw_title.showUp(false,null);
		}
		else if (obj.equals(b_note_close)) {
			pw_note.showUp(false,null);
			la_note.setText("");
		}
		else if (obj.equals(b_error_close)) {
			pw_error.showUp(false,null);
			ta_error.setText("");
		}
		else if (obj.equals(b_debug_close)) {
			pw_debug.showUp(false,null);
			ta_debug.setText("");
		}
		else if (obj.equals(m_stop_beep)) {
			stopSound();
		}
		else if (obj.equals(m_sound_on)) {
			sound_on=true;
			setSound(sound_on);
			m_sound_on.setEnabled(false);
			m_sound_off.setEnabled(true);
		}
		else if (obj.equals(m_sound_off)) {
			sound_on=false;
			// Pending beeps are cleared before the graphs' sound flags are turned off.
			stopSound();
			setSound(sound_on);
			m_sound_on.setEnabled(true);
			m_sound_off.setEnabled(false);
		}
	}


	///////////////////////////////////////////////////////////////////
	private void newWindow() {
		// The offset position goes through the static win_x and win_y, which the new window's
		// showFrame reads.
		Point p=getLocation();
		win_x=p.x + 30;
		win_y=p.y + 30;
		if (hvflag) new SysMon(new String[]{"-hv"});
		else new SysMon(null);
	}


	///////////////////////////////////////////////////////////////////
	void setBarGraph() {
		// The static value also applies to graphs created later and is what writeConfig saves.
		JSmultiGraph.init_line_mode=JSmultiGraph.DRAW_BAR;
		for (int i=0; i < hc.nhost; i++) {
			if (hc.hcv[i].graph!=null) {
				hc.hcv[i].graph.setLineMode(JSmultiGraph.DRAW_BAR);
			}
		}
		m_line_graph.setEnabled(true);
		m_bar_graph.setEnabled(false);
	}

	///////////////////////////////////////////////////////////////////
	void setLineGraph() {
		JSmultiGraph.init_line_mode=JSmultiGraph.DRAW_LINE;
		for (int i=0; i < hc.nhost; i++) {
			if (hc.hcv[i].graph!=null) {
				hc.hcv[i].graph.setLineMode(JSmultiGraph.DRAW_LINE);
			}
		}
		m_line_graph.setEnabled(false);
		m_bar_graph.setEnabled(true);
	}

	///////////////////////////////////////////////////////////////////
	void setSound(boolean on) {
		// Changes only the graphs whose flag differs, so setSound_flag is called only on a real
		// change.
		JSmultiGraph pg;
		for (int i=0; i < hc.nhost; i++) {
			pg=hc.hcv[i].graph;
			if (pg!=null) {
				if (pg.soundflag!=on) {
					pg.soundflag=on;
					pg.setSound_flag(pg.soundflag);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	void showDebug() {
		MenuItem m;
		Menu mPtr;

		// Builds the Debug menu once per window. Later calls find m_test set and do nothing.
		if (m_test==null) {
			mPtr=new Menu("Debug");
			
			m=new MenuItem("Dump data");
			m.addActionListener(this);
			m_test=m;
			mPtr.add(m);

			m=new MenuItem("Enable debuging");
			m.addActionListener(this);
			m_test_debugging=m;
			mPtr.add(m);

			m=new MenuItem("Enable logging");
			m.addActionListener(this);
			m_test_logging=m;
			mPtr.add(m);

			m=new MenuItem("Enable stackdump");
			m.addActionListener(this);
			m_test_stackdump=m;
			mPtr.add(m);


			m=new MenuItem("Diable debugg and logging");
			m.addActionListener(this);
			m_test_off=m;
			mPtr.add(m);

			mPtr.addSeparator();

			m=new MenuItem("Fix Window");
			m.addActionListener(this);
			m_test_checkwindow=m;
			mPtr.add(m);

			mb.add(mPtr);
			// showFrame re-shows the frame after the menu bar has grown, and in grid mode it also
			// resets the size to 800x300.
			showFrame();

			if (pw_debug==null) {
				pw_debug=PW_Debug();
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	//WindowListener

	public void windowClosing(WindowEvent e) {
		exitMP();
	}

	public void windowOpened(WindowEvent e) {
		// Startup that needs a shown frame: the deferred config parse, the mark images, and the
		// automatic connects.
		if (isstarted==false) {
			isstarted=true;
			pac.doParse();

			if (check_img) {
				check_img=false;
				// Waits for both images to load. An image whose width is 0 or less after loading
				// is set to null.
				MediaTracker mt=new MediaTracker(this);
				try {
					im_sound=Toolkit.getDefaultToolkit().getImage(getClass().getResource("sound.gif"));
					im_msg=Toolkit.getDefaultToolkit().getImage(getClass().getResource("msg.gif"));
					mt.addImage(im_sound,0);
					mt.addImage(im_msg,1);
					mt.waitForID(0);
					mt.waitForID(1);
					if (im_sound.getWidth(this) <= 0) im_sound=null;
					if (im_msg.getWidth(this) <= 0) im_msg=null;
				} catch (Exception me) {
					winError(me.toString());
				}
			}

			if (debugflag) {
				showDebug();
			}

			if (runflag) {
				if (hvflag) {
					//each HostView window takes one host and opens the next window for the rest
					if (defhost!=null) {
						// wincount is 1-based. With three default hosts, window 1 connects
						// defhost[0] and opens window 2, which connects defhost[1] and opens
						// window 3, which connects defhost[2] and stops because 3 > 3 is false.
						if (defhost.length >= wincount) {
							conwin.tf_host.setText(defhost[wincount-1]);
							CB_doConnect(defhost[wincount-1],"x","");
						}
						if (defhost.length > wincount) {
							newWindow();
						}
					}
				}
				else {
					// In grid mode, default hosts given at startup take precedence; only without
					// them is the saved host list connected.
					if (defhost!=null) {
						int len=defhost.length;
						for(int i=0; i<len; i++) {
							CB_doConnect(defhost[i],"x","");
						}
					}
					else if (hostwin.hostlist.getItemCount() > 0) {
						doConnectAll();
					}
					runflag=false;
				}
				checkWindowSize();
			}
		}
	}

	/**
	 * Activation and deactivation follow resizes cheaply, because checkWindowSize acts only when
	 * the width has changed.
	 */
	public void windowActivated(WindowEvent e) {
		checkWindowSize();
	}
	public void windowDeactivated(WindowEvent e) { 
		checkWindowSize();
	}

	public void windowClosed(WindowEvent e) { }
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }

	//////////////////////////////////////////////////////////////////
	void exitMP() {
		// The window is hidden first. The last window saves the connect history and ends the
		// process; any other window closes its own hosts and releases its frame.
		nwindow--;
		setVisible(false);
		if (nwindow<=0) {
			conwin.saveHostHistory();
			System.exit(0);
		}
		else {
			closeAll();
			dispose();
		}
	}

	///////////////////////////////////////////////////////////////////
	private void closeUnconnHost() {
		// Closes every non-demo graph that is not connected. Entries are only marked inactive
		// inside the loop and compacted by hc.rebuild afterwards, so the indices stay valid while
		// the loop runs.
		int hostcount = hc.nhost;
		JSmultiGraph pg;
		for(int i=0; i<hostcount; i++) {
			pg=hc.hcv[i].graph;
			if (pg!=null) {
				if (pg.cs.democlient) continue;
				if (pg.cs_state!=JSmultiGraph.STAT_CONNECTED) {
					pg.closeConnection();
					mainp.remove(pg);
					hc.hcv[i].activeflag=false;
				}
			}
		}

		//rebuild by removed finaly
		hc.rebuild();

		sp.doLayout();
		pack();
		doLayout();
	}
	///////////////////////////////////////////////////////////////////
	private void reconnectAllHost() {
		// Restarts every non-demo graph that is not connected, using its stored host data. The
		// layout is redone only if at least one was restarted.
		JSmultiGraph pg;
		int count=0;
		for(int i=0; i<hc.nhost; i++) {
			pg=hc.hcv[i].graph;
			if (pg!=null) {
				if (pg.cs.democlient) continue;
				if (pg.cs_state != JSmultiGraph.STAT_CONNECTED) {
					doInitJSmultiGraph(i);
					count++;
				}
			}
		}
		if (count>0) {
			sp_w=0;
			checkWindowSize();
			sp.doLayout();
			pack();
			doLayout();
		}
		// In HostView the shared command window is put back into its starting state after the
		// reconnect.
		if (hvflag && cmdwin_host!=null) {
			cmdwin_host.startstate();
		}
	}
	///////////////////////////////////////////////////////////////////
	public void stopOne(JSmultiGraph pg) {
		int st;

		// The state is read before closeConnection changes it, so a pending retry is reported as
		// aborted.
		st=pg.cs_state;

		// Retry is turned off and the stop is marked as user-made before the connection closes.
		// Demo clients close without a message.
		pg.cs.enableretry=false;
		pg.self_stop=true;
		if (pg.cs.democlient) pg.closeConnection(null);
		else pg.closeConnection("Stopped by user");

		if (st==JSmultiGraph.STAT_RETRYWAIT) {
			pg.putMSG2("Abort retry");
		}
		// HostView has one shared command window; in grid mode each graph may have its own.
		if (hvflag) {
			if (cmdwin_host!=null) cmdwin_host.stop();
		}
		else if (pg.cmdwin!=null) pg.cmdwin.stop();
	}
	///////////////////////////////////////////////////////////////////
	private void closeOne(JSmultiGraph pg,boolean rebuild) {
		// Demo clients cannot be closed. Nothing happens unless hc.delHost accepts the graph.
		if (pg.cs.democlient) return;
		if (hc.delHost(pg)) {
			pg.self_stop=true;
			mainp.remove(pg);
			pg.closeConnection();
			// closeAll passes false so that the layout is redone once after the whole batch.
			if (rebuild) {
				sp.doLayout();
				pack();
				doLayout();
			}
		}

	}
	///////////////////////////////////////////////////////////////////
	private void stopAll() {
		JSmultiGraph pg;

		// Stops each graph in turn through stopOne.
		for(int i=0; i<hc.nhost; i++) {
			pg=hc.hcv[i].graph;
			if (pg!=null) stopOne(pg);
		}
	}

	///////////////////////////////////////////////////////////////////
	private void closeAll() {
		JSmultiGraph pg;
		// Going from the last index down means a deletion that shrinks nhost or shifts later
		// entries cannot cause an entry to be skipped.
		for(int i=hc.nhost-1; i>=0; i--) {
			pg=hc.hcv[i].graph;
			if (pg!=null) closeOne(pg,false);
		}
		sp.doLayout();
		pack();
		doLayout();
	}

	///////////////////////////////////////////////////////////////////
	private boolean doReconnectOne(boolean force,JSmultiGraph pg,String ohost,String user,String pass) {
		// With force set, the graph reconnects with its stored data and an already connected graph
		// is left alone. Without force, ohost is parsed and, if it passes the duplicate check,
		// replaces the entry's host, port, user, password, title and web flag.
		if (pg.cs.democlient) return false;
		
		if (!force) {
			if (!parseHostString(ohost)) return false;
		}

		if (gcwin.ngraph==0) {
			winError("There is no graph to display");
			return false;
		}

		pg.closeCmdWin();

		// The graph's entry index in the host table; -1 means the graph is no longer registered.
		int i=hc.findHost(pg);
		if (i==-1) {
			winError("sel_pg not found");
			return false;
		}
		if (!force) {
			int j= -1;
			// Checked when the graph is connected or the host changes. For example, a connected
			// graph given its own host name finds itself as j and is refused, while a disconnected
			// graph given its own name skips the check.
			if ((pg.cs_state==JSmultiGraph.STAT_CONNECTED || !hoststr.equalsIgnoreCase(hc.hcv[i].host)) && (j=hc.findHost(this.hoststr)) != -1) {
				String st0;
				if (!hc.hcv[j].host.equals(hc.hcv[j].hosttitle)) 
					st0=hoststr +": already exists in " +hc.hcv[j].hosttitle;
				else st0=hoststr +": already exists";

				if (connect_from_one) conwin.putMSG(st0);
				else winError(st0);
				return false;
			}

			hc.hcv[i].host=this.hoststr;
			hc.hcv[i].port=portnum;
			hc.hcv[i].user=user;
			hc.hcv[i].pass=pass;
			hc.hcv[i].hosttitle=this.hosttitle;
			hc.hcv[i].webflag=web_portflag;
		}
		else if (pg.cs_state==JSmultiGraph.STAT_CONNECTED) return true;

		// Reached either for a forced reconnect of a graph that is not connected, or after the
		// entry has been rewritten.
		doInitJSmultiGraph(i);
		sp.doLayout();
		pack();
		doLayout();

		return true;
	}


	////////////////////////////////////////////////////////////////////
	private boolean doConnectOne_HV(String ohost,String user,String pass) {
		// HostView connect: registers the one host with addHost_HV, starts its graph, and sets up
		// the shared command window.
		int idx= -1;
		
		if (gcwin.ngraph==0) {
			winError("There is no graph to display");
			return false;
		}
		if (!parseHostString(ohost)) return false;
	
		idx=hc.addHost_HV(hoststr,portnum,user,pass,web_portflag);
		if (idx<0) return false;
		JSmultiGraph npg=doInitJSmultiGraph(idx);
		if (npg.cs.democlient) return false;

		// The command window is created on the first connect and bound to that graph; later
		// connects restart it.
		if (cmdwin_host==null) {
			cmdwin_host=new CommandWin(this);
			cmdwin_host.gp=npg;
			npg.cmdwin=cmdwin_host;
		}
		else cmdwin_host.startstate();

		return true;
	}
	////////////////////////////////////////////////////////////////////
	private boolean doConnectOne(String hoststr,String user,String pass,boolean redisp) {
		// Grid connect of one host string. It returns false after reporting any parse, limit,
		// duplicate or demo problem. redisp is false for batch callers, which redo the layout once
		// themselves.
		int idx= -1;
		JSmultiGraph pg; 
		int i;
		
		if (!parseHostString(hoststr)) return false;
	
		if (hc.nhost>=maxhost) {
			winErrorTo("Too many hosts");
			return false;
		}
		if (gcwin.ngraph==0) {
			winError("There is no graph to display");
			return false;
		}
		
		idx=hc.addHost(this.hoststr, portnum, user, pass, web_portflag);
		if (idx==HostComp.HOST_TOOMANY) return false;

		// The host name is already in the table, so the existing entry is reused instead of a
		// second one being added.
		if (idx==HostComp.HOST_EXIST) {
			i=hc.findHost(this.hoststr);
			if (i==-1) {
				winErrorTo("Unknown state in doConnectOne()");
				return false;
			}
			if (portnum!=hc.hcv[i].port) {
				String hp0,st1;

				// For example, with hostA held on 9811, a request for hostA gives the message
				// "hostA:9811: already exists using other port".
				if (hc.hcv[i].port==def_port) hp0=this.hoststr;
				else hp0=this.hoststr + ":"+hc.hcv[i].port;

				if (!hc.hcv[i].host.equals(hc.hcv[i].hosttitle))
					st1=hp0+": already exists using other port in " +hc.hcv[i].hosttitle;
				else st1=hp0+": already exists using other port";
				if (connect_from_one) conwin.putMSG(st1);
				else winError(st1);
				return false;
			}

			// New credentials are stored even if a later check refuses the connect.
			pg=hc.hcv[i].graph;
			hc.hcv[i].user=user;
			hc.hcv[i].pass=pass;
	
			if (pg.cs_state==JSmultiGraph.STAT_CONNECTED) {
				String st;
				if (!hc.hcv[i].host.equals(hc.hcv[i].hosttitle)) 
					st=this.hoststr + ": already exists in " +hc.hcv[i].hosttitle;
				else st=this.hoststr + ": already exists";

				if (connect_from_one) conwin.putMSG(st);
				else winError(st);
				return false;
			}
			else if (pg.cs.democlient) {
				String p;
				p=hoststr +": has a demo licenase. Restart";
				if (connect_from_one) conwin.putMSG(p);
				else winError(p);

				return false;
			}

			// A stopped or failed entry for the same host and port is reconnected in place.
			return doReconnectOne(true,pg,null,null,null);
		}

		// A new entry gets the title from the parsed string and its graph is added at the end of
		// the grid.
		hc.hcv[idx].hosttitle=this.hosttitle;
		JSmultiGraph pg_sub=doInitJSmultiGraph(idx);
		if (pg_sub==null) {
			winErrorTo("doInitJSmultiGraph() return null");
			return false;
		}

		mainp.add(pg_sub);

		if(redisp) {
			sp_w=0;
			checkWindowSize();
			sp.doLayout();
			pack();
			doLayout();
		}

		return true;
	}

	/**
	 * Connects every host-list entry with empty user and password and redoes the layout once at
	 * the end.
	 */
	private void doConnectAll() {
		if (gcwin.ngraph==0) {
			winError("There is no graph to display");
			return;
		}

		int c=hostwin.hostlist.getItemCount();
		for(int i=0;i<c;i++) {
			doConnectOne(hostwin.hostlist.getItem(i),"","",false);
		}
	
		sp_w=0;
		checkWindowSize();
		sp.doLayout();
		pack();
		doLayout();
		
	}

	///////////////////////////////////////////////////////////////////
	protected int doSelectConnect(String user,String pass) {
		// Connects the selected host-list entries and returns how many were selected. With no
		// selection it returns 0 and the layout is left alone.
		String[] sa=hostwin.hostlist.getSelectedItems();
		if (sa.length==0) return 0;

		for(int i=0;i<sa.length;i++) doConnectOne(sa[i],user,pass,false);
		sp_w=0;
		checkWindowSize();
		sp.doLayout();
		pack();
		doLayout();

		return sa.length;
	}
	//////////////////////////////////////////////////////////////////
	boolean CB_doConnect(String ohost,String user,String pass) {
		// Routes a connect request: reconnect the selected graph, HostView connect, or a new grid
		// host. sel_pg is used for one request only.
		boolean res;
		if (sel_pg!=null) {
			res = doReconnectOne(false,sel_pg,ohost,user,pass);
			sel_pg=null;
		}
		else if (hvflag) {
			res = doConnectOne_HV(ohost,user,pass);
		}
		else {
			res = doConnectOne(ohost,user,pass,true);
		}

		return res;
	}
	///////////////////////////////////////////////////////////////////
	//parses "host[:[w]port][/title]" into hoststr, portnum, web_portflag and hosttitle
	boolean parseHostString(String ohost) {
		// For example, "srv1:w8080/Web" gives hosttitle "[Web]", host "srv1", a web flag and port
		// 8080, while "srv1" gives title "srv1" and port 9810. Any part after a second "/" is
		// ignored.
		String word;
		StringTokenizer st=new StringTokenizer(ohost,"/",false);
		if (st.countTokens() >=2) {
			ohost=st.nextToken().trim();
			hosttitle="["+st.nextToken().trim()+"]";
		}
		else hosttitle=ohost.trim();
		String host=ohost.trim();
		// The delimiters come back as tokens, so "a:80" splits into "a", ":" and "80", and ":80"
		// yields ":" first, which is rejected as no host name.
		st=new StringTokenizer(host,":",true);
		if (!st.hasMoreTokens()) {
			winError("no Host name");
			return false;
		}
		hoststr= st.nextToken().trim();
	
		if (hoststr.equals(":") || hoststr.length()==0) {
			winError("no Host name");
			return false;
		}
		// hosttitle is already set at this point, but these two are reset only once the host name
		// is valid.
		web_portflag=false;
		portnum=def_port;
		if (st.hasMoreTokens()) {
			word="";
			try {
				// "srv1:" has no token after ":", so nextToken throws and the general catch
				// reports it. "srv1:80:90" leaves extra tokens and fails the format check.
				if (!st.nextToken().equals(":")) {
					winError("delimiter error");
					return false;
				}
				word=st.nextToken().trim();
				if (word.charAt(0)=='w' || 'W'==word.charAt(0)) {
					web_portflag=true;
					word=word.substring(1);
				}
				// "srv1:w" leaves an empty string, which parseInt rejects, so the error message
				// reports an empty port.
				portnum=Integer.parseInt(word);
				if (st.hasMoreTokens()) {
					winError("invalid format: hostname[:port]");
					return false;
				}
			} catch (NumberFormatException me) {
				winError("invalid port number: " +word);
				return false;
			} catch (Exception e) {
				winError(e.toString());
				return false;
			}
		}

		return true;
	}


	///////////////////////////////////////////////////////////////////
	//beep thread: parked while idle, unparked by playSound()/playSound_end()
	//(an unpark that comes before the park is kept, so no wake-up is lost)
	public void run()  {
		// Parks until the first playSound or playSound_end, so tk, set right after start(), is in
		// place by then.
		LockSupport.park();

		for(;;) {
			try {
				// a wake-up kept from while it was beeping finds nothing left to sound
				if (beepcount > 0 || heartbeepcount > 0) tk.beep();
				// The end signal beeps every 250 ms. Every 4 beeps (1 s) it also uses up one
				// pending normal beep. When it finishes, the thread parks even if normal beeps
				// remain; a playSound() made meanwhile wakes it again at once.
				if (heartbeepcount > 0) {
					// For example, playSound_end(5) sets 20: one beep up front, then 20 more 250
					// ms apart, about 5 s in all, using up to 5 pending normal beeps along the
					// way.
					int sec=0;
					while(heartbeepcount>0) {
						Thread.sleep(250);
						tk.beep();
						heartbeepcount--;
						sec++;
						if (sec==4) {
							sec=0;
							if (beepcount > 0) beepcount--;
						}
					}
					LockSupport.park();
				}
				else if (beepcount > 0) {
					// With 3 pending: beep, count 2, wait 1 s; beep, count 1; beep, count 0, wait,
					// park. That gives three beeps one second apart.
					beepcount--;
					Thread.sleep(1000);
					if (beepcount<=0) LockSupport.park();
				}
				else LockSupport.park();
			}
			catch (Exception e) {
				winError("ERROR: " +e.toString());
			}
		}
	}


	///////////////////////////////////////////////////////////////////
	public void playSound(int count) {
		// Pending beeps are only raised, never lowered. For example, with 3 pending, playSound(2)
		// leaves 3, while playSound(5) sets 5.
		if (soundonce_flag) count=1;
		if (beepcount<count) {
			beepcount=count;
		}
		LockSupport.unpark(thr_sounder);
	}

	///////////////////////////////////////////////////////////////////
	public void playSound_end(int count) {
		// Requests under 5 s are raised to 5 s, which means 20 quarter-second beeps.
		if (count<5) count=5; //5 * 1sec
		heartbeepcount=count * 4; //5 * 4 * 250ms =5sec
		LockSupport.unpark(thr_sounder);
	}

	///////////////////////////////////////////////////////////////////
	public void stopSound() {
		// The thread notices the zero counts after its current beep or sleep, and then parks.
		beepcount=0;
		// No unpark is needed: a parked thread has nothing left to do, and a running one sees zero
		// after its current step.
		heartbeepcount=0;
	}

	///////////////////////////////////////////////////////////////////
	void winNote(String s) {
		// The note text is replaced, not appended, and the popup is shown only if it is hidden.
		if (pw_note==null) {
			pw_note=PW_Note();
		}
		la_note.setText(s);
		if (!pw_note.isShowing()) {
			pw_note.showUp(true,title+": Note");
		}
	}


	///////////////////////////////////////////////////////////////////
	void winErrorTo(String s) {
		// Newest message first; the popup is shown only if it is not already visible.
		ta_error.insert(s +"\n",0);
		if (!pw_error.isShowing()) {
			pw_error.showUp(true,title+": ERROR");
		}
	}


	///////////////////////////////////////////////////////////////////
	void winError(String s) {
		// With debugging on, errors are also printed to standard output.
		if (debugflag) System.out.println(s);
		winErrorTo(s);
	}


	///////////////////////////////////////////////////////////////////

	private void test() {

		// Debug dump of counters, hosts and selected graphs.
		ta_debug.append("nwindow="+nwindow+"\n");
		// Reachable only from the Debug menu, which showDebug builds together with pw_debug, so
		// ta_debug exists here.
		ta_debug.append("maxhost="+maxhost+"\n");
		ta_debug.append("winid="+winid+"\n");
		ta_debug.append("mh.all_hcv_num="+mh.all_hcv_num+"\n");
		ta_debug.append("mh.sv_hcv_num="+mh.sv_hcv_num+"\n");
		ta_debug.append("all_cmd_num="+all_cmd_num+"\n");
		ta_debug.append("sv_cmd_num(command window allocated)="+sv_cmd_num+"\n");
		ta_debug.append("retryinterval="+retryinterval+"\n");
		ta_debug.append("pinginterval="+pinginterval+"\n");


		if (!hvflag) ta_debug.append("nhost (name in hostlist)="+hostwin.hostlist.getItemCount()+"\n");
		ta_debug.append("hc.nhost(connection)="+hc.nhost+"\n");

		int i;
		for(i=0; i<hc.nhost; i++) {
			JSmultiGraph pg;
			pg=hc.hcv[i].graph;	
			ta_debug.append("hc.hcv["+i+"].graph: " +pg+ " : "+hc.hcv[i].host+":"+hc.hcv[i].port+" ");
			if (pg==null) {
				ta_debug.append("ERROR: error state: null\n");
			}
			else if (pg.cs_state==JSmultiGraph.STAT_CONNECTED) {
				ta_debug.append(" Connected" +"\n");
			}
			else if (pg.cs_state==JSmultiGraph.STAT_TRYING) {
				ta_debug.append(" Trying" +"\n");
			}
			else if (pg.cs_state==JSmultiGraph.STAT_RETRYWAIT) {
				ta_debug.append(" Retrywait" +"\n");
			}
			else if (pg.cs_state==JSmultiGraph.STAT_DISCONNECTED) {
				ta_debug.append(" Disconnected" +"\n");
			}
			else ta_debug.append(" ????" +"\n");
		}


		// Lists every entry ever allocated in the shared pool, including inactive ones kept for
		// reuse.
		for(i=0; i<mh.all_hcv_num; i++) {
			String s;
			if (mh.all_hcv[i].activeflag){
				s="Active";
			}
			else s="No    ";

			JSmultiGraph pg=mh.all_hcv[i].graph;

			ta_debug.append("All: "+s+": mh.all_hcv["+i+"].graph="+pg+": ");
			if (pg.cs_state==JSmultiGraph.STAT_CONNECTED) {
				ta_debug.append(" Connected" +"\n");
			}
			else if (pg.cs_state==JSmultiGraph.STAT_TRYING) {
				ta_debug.append(" Trying" +"\n");
			}
			else if (pg.cs_state==JSmultiGraph.STAT_RETRYWAIT) {
				ta_debug.append(" Retrywait" +"\n");
			}
			else if (pg.cs_state==JSmultiGraph.STAT_DISCONNECTED) {
				ta_debug.append(" Disconnected" +"\n");
			}
			else ta_debug.append(" ????" +"\n");
		}

		ta_debug.append("Graph ("+gcwin.ngraph+"):"+"\n");
		// gcv_idx maps each display position to an index into gcwin.title.
		for(int k=0;k <gcwin.ngraph;k++) ta_debug.append(" "+gcwin.title[gcwin.gcv_idx[k]]+"\n");
		ta_debug.append("----------------------"+"\n");
		pw_debug.showUp(true,title+": Debug");
	}
}
