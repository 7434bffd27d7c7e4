/*
 * Runs a window that logs in to a host, receives CPU figures over a CommSpec link and draws them
 * with a JSCPUgraph. The constructor builds the menus, the communication object and the login
 * panel. doConnect hands the host to CommSpec, which reports progress through the comm* callbacks:
 * commConComplete and later 'I' messages go through procCPUInit and initGraph, and 'D' messages go
 * through procCPUData into the graph. Static fields are shared by every window: window counters,
 * the pool of graph components, the beep thread, the settings directory and the last login
 * entered. Closing a window returns its graph to the pool, and closing the last one saves the host
 * history and ends the program.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.concurrent.locks.LockSupport;

class CPUView extends Frame implements ActionListener, WindowListener, Comm_intf, Runnable {
  /**
   * Builds one window from the command-line arguments; the visible frame keeps the program running
   * after main returns.
   */
  public static void main(String[]args){
	  new CPUView(args);
  }
  // ===============================================================
  static int maxhost = 128;
  /**
   * nwindow counts open windows and exitMP decrements it; wincount only grows and gives each new
   * window its winid.
   */
  static int nwindow;
  static int wincount;
  static String basedir;
  static String f_sep;
  static String jshome = "parm";
  /**
   * Position for the next window, set by newWindow 30 pixels right of and below the current one;
   * 0,0 leaves placement to the system.
   */
  static int win_x;
  static int win_y;
  /**
   * Caps maxhost (from -m) and sizes the per-window CPU arrays and the static graph pool.
   */
  final static int maxcpu = 512;
  final static int STAT_DISCONNECTED = 0;
  final static int STAT_CONNECTED = 1;
  final static int STAT_TRYING = 2;
  final static int STAT_RETRYWAIT = 3;
  /**
   * One host per window from -H; windowOpened connects window n to defhost[n-1].
   */
  static String[] defhost;


  /**
   * Pools graph components across all windows; synchronized because the counters are static. With
   * new_get_flag true it reuses the last saved graph or creates one while fewer than maxhost
   * exist, otherwise it returns null. With false it pushes pg onto the pool and returns null.
   * Example: with maxhost 2, opening two windows and closing one leaves sv_num 1, and the next
   * window reuses that graph.
   */
  synchronized JSCPUgraph mgrJSCPU(JSCPUgraph pg, boolean new_get_flag)
  {
    JSCPUgraph opg = null;
    if(new_get_flag){ // get new one
      if(sv_num>0){
	opg = sv_JSCPU[--sv_num];
      }else{
	// newWindow tests the same condition before constructing a window, so this null is not
	// normally reached from there.
	if(all_num>=maxhost) return null;
	opg = new JSCPUgraph("DialogInput", Color.white);
	all_num++;
      }
    }
    else{// save the one
      // At most maxhost (no more than maxcpu) graphs are ever created, so the push stays within
      // sv_JSCPU as long as each graph is returned only once.
      sv_JSCPU[sv_num++] = pg;
    }
    return opg;
  }

  public CPUView(String args[]){
    setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("ficon_cpuview-32.gif")));
    // winid is fixed here; windows after the first get a "[n]" suffix on their title.
    wincount++;
    nwindow++;
    winid = wincount;

    la_err = new Label();
    la_err_org_color = la_err.getBackground();

    pm = new PopupMenu();
    add(pm);

    loginhistory = new LoginHistory();
    // The settings directory is computed once for all windows; each window then reads the host
    // history file from it.
    if(basedir == null) getBaseDir();
    readHostHistory(basedir+f_sep+hostscfg);

    // A single beep thread serves every window and is started by the first one.
    if(thr_sounder == null){
      thr_sounder = new Thread(this);
      thr_sounder.start();
    }

    // Runs before mgrJSCPU, so a -m limit is already in force when the first graph is taken.
    if(args!=null) parseArg(args);
    if(winid>1) title = title+"["+winid+"]";
    if(tk==null) tk = getToolkit();
    self_stop = false;
    pg = mgrJSCPU(null, true);
    setMenuBar();
    setResizable(true);
    // Creates databuf and the CommSpec before anything can call doConnect.
    initControl();
    loginWindow();

    pack();
    doLayout();
 
    addWindowListener(this);
    if(win_x != 0 || win_y != 0) setLocation(win_x, win_y);
    setVisible(true);
  }

  /**
   * Every menu item is sent to actionPerformed, which identifies it by comparing the source with
   * these fields. Sound Off starts disabled to match soundonflag being false.
   */
  void setMenuBar(){
    MenuBar mb = new MenuBar();
    Menu menu = new Menu("File");
    MenuItem mi;
    m_connect = mi = new MenuItem("Connect");
    mi.addActionListener(this); menu.add(mi);
    m_reconnect = mi = new MenuItem("Reconnect");
    mi.addActionListener(this); menu.add(mi);
    m_stop = mi = new MenuItem("Stop");
    mi.addActionListener(this); menu.add(mi);
    menu.addSeparator();
    m_new_window = mi = new MenuItem("New Window");
    mi.addActionListener(this); menu.add(mi);
    m_close_window = mi = new MenuItem("Close Window");
    mi.addActionListener(this); menu.add(mi);
    menu.addSeparator();
    m_exit = mi = new MenuItem("Exit");
    mi.addActionListener(this); menu.add(mi);
    mb.add(menu);

    menu = new Menu("Config");
    m_size = mi = new MenuItem("Size");
    mi.addActionListener(this); menu.add(mi);
    menu.addSeparator();
    m_stop_beep = mi = new MenuItem("Stop Beep");
    mi.addActionListener(this); menu.add(mi);
    m_sound_on = mi = new MenuItem("Sound On");
    mi.addActionListener(this); menu.add(mi);
    m_sound_off = mi = new MenuItem("Sound Off");
    mi.addActionListener(this); m_sound_off.setEnabled(false); menu.add(mi);
    menu.addSeparator();
    m_title = mi = new MenuItem("Set Title");
    mi.addActionListener(this); menu.add(mi);
    menu.addSeparator();
    m_ver = mi = new MenuItem("Version Info");
    mi.addActionListener(this); menu.add(mi);
    mb.add(menu);
    setMenuBar(mb);
  }

  /**
   * parseHostString fills hoststr, portnum, hosttitle and web_portflag; on a parse error it has
   * already shown the message, so nothing connects.
   */
  private void doConnect(String hstr, String user, String pass) {
    if(! parseHostString(hstr)) return;
    doConnect(hoststr, portnum, user, pass);
  }

  /**
   * Builds the login panel once and reuses it, swapping it in place of the graph. It does nothing
   * while connected, and disables the Connect menu item while the panel is shown.
   */
  private void loginWindow() {

    if(cs_state == STAT_CONNECTED) return;

    if(loginp == null) {
      setTitle(title);
      loginp = new Panel();
      // Three rows, columns as needed: each row holds a label and a field, and the first label
      // cell also carries the "+" button that opens the host history popup.
      Panel p_in = new Panel(); p_in.setLayout(new GridLayout(3,0));
      Panel p = new Panel(); p.setLayout(new FlowLayout(FlowLayout.RIGHT));
      b_plus = new Button("+");
      p.add(b_plus); b_plus.addActionListener(this);
      p.add(new Label("  Host: ", Label.RIGHT));
      p_in.add(p);
      p_in.add(tf_host=new TextField(28));
      p_in.add(new Label("Login: ", Label.RIGHT));
      p_in.add(tf_user=new TextField(28));
      p_in.add(new Label("Password: ", Label.RIGHT));
      p_in.add(tf_pass=new TextField(28)); tf_pass.setEchoChar('*');
      loginp.add(p_in);

      Panel p_btn = new Panel(); p_btn.setLayout(new GridLayout(2,0));

      Button b = new Button(" Connect "); p_btn.add(b); 
        b.setPreferredSize(new Dimension(100, 40));
      b_connect = b;
      b.addActionListener(this);

      b = new Button(" Clear "); p_btn.add(b); b_clear = b;
      b.addActionListener(this);

      loginp.add(p_btn);
    }
    // removeAll also drops the status label, so it is added again right after.
    removeAll();
    add("Center", loginp);
    add("South", la_err);
    winNoteMSG("");
    m_connect.setEnabled(false);
    pack();
    doLayout();
    graphon = false;
  }

  /**
   * The selected width and height are parsed as integers on Apply, so every choice here must be
   * numeric.
   */
  private PopupWin PW_Size() {
    Panel panel = new Panel();

    Panel p = new Panel(); p.setLayout(new GridLayout(2,2));
    ch_w = new Choice();
    ch_w.add("4");
    ch_w.add("5");
    ch_w.add("6");
    ch_w.add("7");
    ch_w.add("8");
    ch_w.add("9");
    ch_w.add("10");
    ch_w.add("12");
    ch_w.add("14");
    ch_w.add("16");

    ch_h = new Choice();
    ch_h.add("50");
    ch_h.add("100");
    ch_h.add("150");
    ch_h.add("200");
    p.add(new Label("Width: ", Label.RIGHT));p.add(ch_w);

    p.add(new Label("Height: ", Label.RIGHT));p.add(ch_h);
    panel.add(p);

    Panel p1 = new Panel();p1.setLayout(new GridLayout(0,1));
    Button b;
    b = new Button(" Apply "); b.addActionListener(this); p1.add(b);b_size_apply = b;
    b = new Button(" Cancel "); b.addActionListener(this); p1.add(b);b_size_close = b;

    panel.add(p1);

    PopupWin pw = new PopupWin(this, panel, false);
    pw.setResizable(true);
    return pw;
  }

  private void enableButton() {

      m_connect.setEnabled(true);
  }

  /**
   * Called from procCPUInit on every init message. It passes ncpu, ndigit, cpulist and the chosen
   * size to the graph, then shows only the graph, with no status label.
   */
  private void initGraph() {

    pg.initJSCPUgraph(this, hosttitle, "CPU%", ncpu, ndigit, 3, 100, g_width, g_height, cpulist);
    removeAll();
    remove(la_err); add("Center", pg);
    pack();
    doLayout();

    graphon = true;
  }

  /**
   * Re-adds la_err at South each time because initGraph removes it; the label gets back its
   * original background.
   */
  void winNoteMSG(String errstr) {
    la_err.setBackground(la_err_org_color);
    la_err.setText(errstr);
    add("South", la_err);
    pack();
    doLayout();
    return;
  }

  /**
   * Same as winNoteMSG, but with an orange background to mark an error.
   */
  void winError(String errstr) {
    la_err.setBackground(Color.orange);
    la_err.setText(errstr);
    add("South", la_err);
    pack();
    doLayout();
    return;
  }

  /**
   * The note popup is created on first use and is shared with the version display.
   */
  void winPopupError(String errstr) {
    if(pw_note == null) pw_note = PW_Note();
    la_note.setText(errstr);
    pw_note.showUp(true, title+": ERROR");
    return;
  }

  /**
   * Sets self_stop first so playSound stays quiet while closing. The last window saves the history
   * and exits the JVM before any per-window cleanup; other windows close their connection, dispose
   * and return the graph to the pool.
   */
  private void exitMP() {
    self_stop = true;
    nwindow--;
    setVisible(false);

    if(nwindow<=0){
      saveHostHistory();
      System.exit(0);
    }

    closeConnection();
    dispose();
    mgrJSCPU(pg, false);
  }

  // ========================================================
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    // Forcing nwindow to 1 makes exitMP's decrement reach 0, so Exit ends the program even with
    // other windows open.
    if(obj.equals(m_exit)) {nwindow=1; exitMP();}
    else if(obj.equals(b_connect)) {
      // Kept in static fields so commConOK can add them to the history once the connection is up.
      sv_host = tf_host.getText().trim();
      sv_user = tf_user.getText().trim();
      doConnect(sv_host, sv_user, tf_pass.getText());
    }
    else if(obj.equals(b_note_close)){ pw_note.setVisible(false); }
    else if(obj.equals(b_clear)) {tf_host.setText(""); tf_user.setText(""); tf_pass.setText(""); winNoteMSG("");}
    else if(obj.equals(m_title)) { if(pw_title == null) pw_title = PW_Title();pw_title.showUp(true, title+": Title");}
    else if(obj.equals(b_title_apply)) {pw_title.showUp(false,null); title=tf_title.getText().trim();setTitle(title);}
    else if(obj.equals(b_title_cancel)) {pw_title.showUp(false,null);}
    else if(obj.equals(m_ver)) {
	    if(pw_note == null) pw_note = PW_Note();
	    la_note.setText(version);
	    pw_note.showUp(true, title+": Note");
    }
    else if(obj.equals(m_connect)) loginWindow();
    else if(obj.equals(m_reconnect)) {
      // Reuses the host, port and credentials saved by the last doConnect; web_portflag still
      // holds the value from the last parsed host string.
      if(cs_state == STAT_CONNECTED || host==null) return;
      doConnect(host, port, user, pass);
    }
    else if(obj.equals(m_stop)) {
      // Re-enables Connect only when the graph is showing; self_stop also keeps playSound from
      // beeping after this stop.
      if(graphon)enableButton(); 
      if(cs_state == STAT_DISCONNECTED) return;
      winNoteMSG("Stopped by user");
      self_stop = true;
      closeConnection();
    }
    else if(obj.equals(m_new_window)){ newWindow(); }
    else if(obj.equals(m_close_window)) exitMP();
    else if(obj.equals(m_size)) { 
      if(pw_size == null) pw_size = PW_Size();
      // Restores the last applied values, so Cancel discards any change made in the popup.
      ch_w.select(ch_w_sel);
      ch_h.select(ch_h_sel);
      pw_size.showUp(true, title+": Size");
    }
    else if(obj.equals(m_stop_beep)) stopSound();
    else if(obj.equals(m_sound_on)) { if(!soundonflag){ soundonflag = true; if(cs_state == STAT_CONNECTED) pg.setSound_flag(soundonflag); m_sound_off.setEnabled(true); m_sound_on.setEnabled(false); }}
    else if(obj.equals(m_sound_off)) { if(soundonflag){ stopSound(); soundonflag = false; if(cs_state == STAT_CONNECTED) pg.setSound_flag(soundonflag); m_sound_off.setEnabled(false); m_sound_on.setEnabled(true); }}
    else if(obj.equals(b_size_apply)) {
	pw_size.showUp(false, null);
        ch_w_sel = ch_w.getSelectedItem();
        ch_h_sel = ch_h.getSelectedItem();
        // Example: selecting "10" and "150" gives g_width 10 and g_height 150. While not
        // connected, the size takes effect on the next initGraph.
        g_width = Integer.parseInt(ch_w_sel);
        g_height = Integer.parseInt(ch_h_sel);
	if(cs_state == STAT_CONNECTED){
          pg.changeSize(g_width, g_height);
          pack(); doLayout();
        }
     }
    else if(obj.equals(b_size_close)) pw_size.showUp(false,null); 
    else if(obj.equals(b_plus)) {
      loginhistory.putHostsToPopUpMenu(); 
      pm.show(b_plus, 0,10);
    }
    else if(obj instanceof MenuItem){
      StringTokenizer st = new StringTokenizer(e.getActionCommand());
      tf_host.setText(st.nextToken());
      if(st.countTokens()==1) tf_user.setText(st.nextToken());
    }

    return;
  }

  private void newWindow(){
    // Mirrors the case where mgrJSCPU would return null.
    if(all_num>=maxhost && sv_num == 0) {winPopupError("Too many hosts"); return;}
    Point p = getLocation();
    win_x = p.x + 30;
    win_y = p.y + 30;
    new CPUView(null);
  }

  public void windowClosing(WindowEvent e) {
    exitMP();
  }

  public void windowOpened(WindowEvent e) {
    // Chains automatic connections. Each window connects to its -H entry with user "x" and an
    // empty password, then opens the next window if entries remain, whose own windowOpened
    // continues the chain. Example: -H a,b,c opens three windows.
    if(defhost != null) {
      if(defhost.length >= wincount) {
        tf_host.setText(defhost[wincount-1]);
        doConnect(defhost[wincount-1], "x", "");
      }
      if(defhost.length > wincount) newWindow();
    }
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  private PopupWin PW_Title() {
    Panel panel = new Panel();
    panel.setLayout(new BorderLayout());

    Panel p = new Panel();p.add(new Label("Title:"));
    p.add(tf_title=new TextField(20));
    panel.add("North", p);

    Panel p1 = new Panel();
    Button b;
    b = new Button("Apply"); p1.add(b);b_title_apply = b;b.addActionListener(this);
    p1.add(new Label(" "));
    b = new Button("Cancel"); p1.add(b);b_title_cancel = b;b.addActionListener(this);
    panel.add("South", p1);

    PopupWin pw = new PopupWin(this, panel, false);
    pw.setResizable(true);
    return pw;
  }

  /**
   * The one centered label here shows both error messages and the version string.
   */
  private PopupWin PW_Note() {
    Panel panel = new Panel();
    panel.setLayout(new BorderLayout());

    Panel p = new Panel();
    panel.add("Center", la_note = new Label("", Label.CENTER));
    Button b;
    p.add(b=new Button("Close"));b_note_close = b;b.addActionListener(this);
    panel.add("South", p);

    PopupWin pw = new PopupWin(this, panel, false);
    pw.setResizable(true);
    return pw;
  }

  /**
   * Handles -D (debug output), -H (comma-separated hosts) and -m (host limit, capped at maxcpu). A
   * flag missing its value is ignored; a non-numeric -m throws NumberFormatException out of the
   * constructor.
   */
  private void parseArg(String[] a) {
    int i=0;

    for(int iloc=0,len=a.length;iloc<len;iloc++){
      if(a[iloc].equals("-D")) debugflag = true;
      else if(a[iloc].equals("-H")){
  	if(iloc<len-1){
	  StringTokenizer st = new StringTokenizer(a[++iloc], ",", false);
	  int n= st.countTokens();
	  defhost = new String[n];
  	  for(i=0;i<n;i++) defhost[i]=st.nextToken().trim();
        }
      }
      else if(a[iloc].equals("-m")){
        if(iloc<len-1){
	   maxhost = Integer.parseInt(a[++iloc]);
	   if(maxhost>maxcpu) maxhost = maxcpu;
        }
      }
    }
  }

  /**
   * Accepts "host[:[w]port][/label]". The text before "/" is the address and the label becomes
   * "[label]"; without "/", the whole string is the title. Example: "srv:w8080/db" gives hoststr
   * srv, web_portflag true, portnum 8080 and hosttitle "[db]". With no port, def_port 9811 is
   * used.
   */
  boolean parseHostString(String hstr){
    StringTokenizer st = new StringTokenizer(hstr, "/", false);
    if(st.countTokens()>=2){
      hstr = st.nextToken().trim();
      hosttitle = "["+st.nextToken().trim()+"]";
    }	
    else hosttitle=hstr;
    hstr = hstr.trim();
    // The ":" delimiters are returned as tokens, so a valid string yields host, ":" and port in
    // that order.
    st = new StringTokenizer(hstr, ":", true);
    if(!st.hasMoreTokens()){winError("no Host name");return false;}
    hoststr = st.nextToken().trim();
    // A string starting with ":", such as ":9811", makes the first token the delimiter, so no host
    // name is present.
    if(hoststr.equals(":") || hoststr.length()==0) { winError("no Host name"); return false;}
    portnum = def_port;
    web_portflag = false;
    if(st.hasMoreTokens()){ 
    String portstr=null;
    try{
      if(! st.nextToken().equals(":")) { winError("delimiter error"); return false;}
      // "srv:" has no token after the colon; the NoSuchElementException ends in the generic catch.
      portstr = st.nextToken().trim();
      if(portstr.charAt(0)=='w' || 'W'==portstr.charAt(0)) {web_portflag = true; portstr = portstr.substring(1);}
      portnum = Integer.parseInt(portstr);
      // Anything after the port, as in "srv:80:1", is rejected.
      if(st.hasMoreTokens()) { winError("invalid format: hostname[:port]"); return false;}
    }
    catch(NumberFormatException e){ winError("invalid port number: "+portstr); return false;}
    catch(Exception e){ winError(e.toString()); return false; }
    }
    return true;
  }
  
  /* -------- host history ----------- */
  static String hostscfg = "hosts.txt";
  LoginHistory loginhistory;
  static Toolkit tk;
  static Image im_sound;
  static Thread thr_sounder;
  boolean hosthistoryChange;

  void saveHostHistory() {
    String em = null;
    // A non-null result from writeHostConfig is an error message.
    if((em=loginhistory.writeHostConfig()) != null) winPopupError(em);
  }
  void readHostHistory(String filename) {
    String em;
    // Passes the file, this window and its popup menu to the history, which fills pm with entries.
    loginhistory.setParam(filename, 0, pm, this);
    if((em=loginhistory.readHostConfig()) != null) winPopupError(em);
  }
  /**
   * Uses ~/.parm where the file separator is "/" and home\parm otherwise. The directory is created
   * if absent; a false return from mkdir is not reported, only exceptions are.
   */
  void getBaseDir() {
    if(basedir != null) return;
    String homedir = System.getProperty("user.home");
    f_sep = System.getProperty("file.separator");
    if(f_sep.equalsIgnoreCase("/")) basedir=homedir+f_sep+"."+jshome;
    else basedir=homedir+f_sep+jshome;
    File dir = new File(basedir);
    try{
      if(!dir.isDirectory()) dir.mkdir();
    }
    catch(Exception e){winError(e.toString());}
  }

  // --- run: in Thread ---
  public void run() {
    // Beeps every 250 ms while heartbeepcount is positive, then parks until playSound unparks the
    // thread. An unpark that comes before the park is kept, so no wake-up is lost.
    for(;;){
      try{
        // heartbeepcount is static, so stopSound in any window stops the beeping.
        if(heartbeepcount>0){tk.beep(); Thread.sleep(250); heartbeepcount--;}
        else LockSupport.park();
      }
      catch(Exception e){winError("ERROR: "+e.toString());}
    }
  }

  static int heartbeepcount;
  Button b_title_apply;
  Button b_title_cancel;
  Button b_connect;
  Button b_clear;
  Button b_size_apply;
  Button b_size_close;
  Button b_note_close;
  Button b_plus;
  Label la_err;
  Color la_err_org_color;
  /**
   * Twenty beeps at 250 ms give about five seconds of sound; a repeated call restarts the count.
   */
  void playSound() {
    if(self_stop || !soundonflag) return;
    heartbeepcount=20;
    LockSupport.unpark(thr_sounder);
  }

  /**
   * The loop sees zero on its next check and parks.
   */
  void stopSound() { heartbeepcount=0; }

  // ===============================================================
  boolean graphon;
  Label la_note;
  Panel loginp;
  TextField tf_host, tf_user, tf_pass, tf_title;

  // =====================================
  int winid;
  /**
   * Hold the first two values per CPU from each data line, indexed like cpulist and reused for
   * every message.
   */
  int[] cpu_u = new int[maxcpu];
  int[] cpu_s = new int[maxcpu];
  static JSCPUgraph[] sv_JSCPU = new JSCPUgraph[maxcpu];
  static int all_num;
  static int sv_num;
  int[] cpulist = new int[maxcpu];
  static String sv_host="";// last connection option
  static String sv_user="";// last connection option
  int cs_state;
  PopupMenu pm;
  PopupWin pw_title;
  PopupWin pw_size;
  PopupWin pw_note;
  JSCPUgraph pg;
  MenuItem m_size, m_title, m_ver, m_connect, m_reconnect, m_stop, m_exit, m_new_window, m_close_window, m_stop_beep, m_sound_on, m_sound_off;
  Choice ch_w, ch_h;
  /**
   * Must match items in ch_w and ch_h; they equal the initial g_width and g_height.
   */
  String ch_w_sel="7";
  String ch_h_sel="100";
  boolean self_stop;
  boolean soundonflag;
  boolean debugflag;
  String hosttitle;
  String host;
  String user;
  String pass;
  int port;
  String hoststr;
  int def_port = 9811;
  boolean web_portflag;
  int portnum;
  int g_width = 7;
  int g_height = 100;
  int ncpu;
  int ndigit;
  /**
   * Added to the display interval to form the socket timeout.
   */
  int pinginterval = 60;
  String title = "CPUView";
  String version = "Version V10.6";

  CommSpec cs;
  /**
   * Shared with CommSpec, which fills it; each callback decodes the first readlen bytes.
   */
  byte databuf[];
  private static final int DATA_LEN = 10010;
  private static final String conMagic = "@CPUVIE[10.0";
  private static final String reqDataKey = "ReqData.....";
  /**
   * Used instead of conMagic when the port was written with a "w" prefix.
   */
  private static final String conMagic_web = "GET /EXEC.@CPUVIE[10.0 HTTP/1.0\r\n\r\n";
  private byte command;

  /**
   * Saves the parameters for Reconnect, chooses the greeting by web_portflag and starts CommSpec,
   * whose progress comes back through the comm* methods.
   */
  public void doConnect(String host, int port, String user, String pass)
  {
    m_connect.setEnabled(false);
    self_stop = false;
    this.host = host;
    this.port = port;
    this.user = user;
    this.pass = pass;

    cs.democlient = false;
    if(web_portflag) cs.setConMagic(conMagic_web);
    else cs.setConMagic(conMagic);

    winNoteMSG("Trying " + host + " ...");
    cs.connect(host, port, user, pass);
  }

  public int getRetryInterval()
  {
    return 0;
  }
  
  public void commLookupHost()
  {
    // The only callback that sets STAT_TRYING.
    cs_state = STAT_TRYING; winNoteMSG("Looking up DNS...");
  }

  public void commTryConnect()
  {
    winNoteMSG("Connecting...");
  }

  public void commRetryConnect(int intsec)
  {
    winNoteMSG("Reconnecting..., every " + intsec + " seconds");
    cs_state = STAT_RETRYWAIT;
  }

  public void commConOK()
  {
    winNoteMSG("Waiting for response");
    // Records the host and user last typed into a login form.
    if(sv_host != null) loginhistory.addHistory(sv_host, sv_user);
  }

  public void commConFail(String em)
  {
    cs_state = STAT_DISCONNECTED;
    winError(em);
    enableButton();
  }

  public void commLoginOK()
  {
  }

  public void commLoginFail(String em)
  {
    cs_state = STAT_DISCONNECTED;
    winError(em);
    enableButton();
  }

  /**
   * Disables the connection and size menus for this window without re-enabling them later, and
   * stops the graph.
   */
  public void commDemoTerm(String em)
  {
    cs.democlient = true;
    cs_state = STAT_DISCONNECTED;
    m_size.setEnabled(false);
    m_connect.setEnabled(false);
    m_stop.setEnabled(false);
    m_reconnect.setEnabled(false);
    m_new_window.setEnabled(false);
    pg.stop();
    winError(em);
  }

  /**
   * Clears the password once logged in; databuf holds the init text.
   */
  public void commConComplete(int readlen)
  {
    cs_state = STAT_CONNECTED;
    tf_pass.setText("");
    setTitle(title+": "+hosttitle);
    procCPUInit(new String(databuf, 0, readlen));
  }

  public void commDataInterval(int intsec)
  {
    // Example: an interval of 5 seconds gives a socket timeout of 65.
    pg.displayinterval = intsec;
    cs.setSockTimeout(pg.displayinterval+pinginterval);
  }

  /**
   * A close while connected beeps and freezes the graph. Before that point, a message starting
   * with "read:", such as "read: EOF", is reported as a protocol mismatch instead.
   */
  public void commClose(String em)
  {
    enableButton();
    if(cs_state == STAT_CONNECTED){
      playSound();
      pg.stop();
    }
    else if(em != null && em.substring(0, 5).equals("read:")){
      winError("Invalid protocol");
      cs_state = STAT_DISCONNECTED;
      return;
    }
    cs_state = STAT_DISCONNECTED;
    if(em!=null)winError(em);
  }

  public boolean commProcessData(byte command, int readlen)
  {
    switch(command){
    // On success 'D' falls through to the break of 'S'; 'S' itself changes nothing.
    case 'D': if(! procCPUData(new String(databuf, 0, readlen))) return false;
    case 'S': break;
    // A new init message rebuilds the graph, for example after the CPU set changes.
    case 'I': procCPUInit(new String(databuf, 0, readlen)); break;
    default:
      winError("Unknown command: "+command+": "+new String(databuf, 0, readlen));
      closeConnection();
      return false;
    }
    return true;
  }

  /**
   * Expects "title nCPU n ndigit id1 ... idn". Example: "srv nCPU 2 1 0 1" gives ncpu 2, ndigit 1
   * and cpulist {0,1}. Any error closes the connection and returns false.
   */
  private boolean procCPUInit(String datastr){
    int i=-1;
    if(debugflag) System.out.println("init: "+datastr); 
    StringTokenizer st = new StringTokenizer(datastr);
    try{
      hosttitle = st.nextToken();
      if(! st.nextToken().equals("nCPU")) {winError("Invailed input: "+datastr); cs.close(null); return false; }
      ncpu = Integer.parseInt(st.nextToken());
      ndigit = Integer.parseInt(st.nextToken());
      // cpulist holds maxcpu entries. A larger ncpu throws and is reported through the generic
      // catch.
      for(i=0; i<ncpu;i++) cpulist[i] = Integer.parseInt(st.nextToken());
      initGraph();
      return true;
    }
    catch(NumberFormatException e){ winError("Invalid number in procCPUInit: loc="+i+": "+datastr); cs.close(null); return false;}
    catch(Exception e) {winError(e.toString()+" in procCPUInit: loc="+i+": "+datastr); cs.close(null); return false;}
  }

  /**
   * Expects a timestamp, then three tokens per CPU, of which the third is skipped. Example: with
   * ncpu 2, "t 10 5 0 20 3 0" gives cpu_u {10,20} and cpu_s {5,3}.
   */
  private boolean procCPUData(String datastr) {
    int i=-1;
    if(debugflag) System.out.println("data: "+datastr);
    StringTokenizer st = new StringTokenizer(datastr);
    String timestamp=st.nextToken();
    try{
      for(i=0; i<ncpu;i++) {cpu_u[i] = Integer.parseInt(st.nextToken()); cpu_s[i] = Integer.parseInt(st.nextToken()); st.nextToken();}
    }
    catch(NumberFormatException e){ winError("Invalid number in procCPUData: loc="+i+": "+datastr); cs.close(null); return false;}
    catch(Exception e){ winError(e.toString()+" in procCPUData: loc="+i+": "+datastr); cs.close(null); return false;}
    // The same arrays are passed on every call, overwritten in place each time.
    pg.setValues(timestamp, cpu_u, cpu_s);
    return true;
  }

  private void initControl()
  {
    if(databuf == null) databuf = new byte[DATA_LEN];
    // Created once per window; CommSpec keeps databuf and the default greeting.
    if(cs == null) cs = new CommSpec(this, databuf, DATA_LEN, 0, conMagic, reqDataKey);
  }

  /**
   * Also stops the graph and marks the window disconnected, so Reconnect and loginWindow accept
   * the next action.
   */
  void closeConnection() {
    if(cs!=null)cs.close(null);
    pg.stop();
    cs_state = STAT_DISCONNECTED;
  }
  // ========================================================
}
