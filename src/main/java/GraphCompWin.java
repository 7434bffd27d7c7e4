/*
 * Dialog for choosing which of the 49 graph kinds the SysMon window shows, in what order, and at
 * what column count and graph size. Each graph kind is an index given by the T_ constants, and
 * graphs are named in comma-separated strings matched case-insensitively against title. The
 * checkboxes and preset buttons edit a pending copy of the selection (ngraph_tmp, gcv_idx_tmp,
 * gnstr). Apply copies that pending copy to ngraph and gcv_idx and asks SysMon to redraw, while
 * Cancel or closing the window rebuilds it from gnstr_save. After construction, checkDefaultGraph
 * must run once to load the first selection before the dialog is shown.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

/**
 * The owner passed to Dialog is the SysMon window, and the dialog listens to its own buttons,
 * checkboxes and window events.
 */
class GraphCompWin extends Dialog
          implements ActionListener, ItemListener, WindowListener {

  static final int MAXSEL = 13;

  /**
   * Graph-kind indices into the per-kind arrays and into cks; each value from 0 to T_NUM - 1
   * belongs to exactly one constant.
   */
  static final int T_CPU = 0;
  static final int T_PROC = 1;

  static final int T_RUNT = 2;
  static final int T_BLOCKT = 3;
  static final int T_SWAPT = 4;
  static final int T_FORK = 5;
  static final int T_PMEM = 6;
  static final int T_FREE = 7;
  static final int T_VMEM = 8;
  static final int T_SWAP = 9;
  static final int T_PSR = 10;
  static final int T_ANONPGIO = 11;
  static final int T_FD = 12;
  static final int T_SEMA = 13;
  static final int T_MSG = 14;
  static final int T_LOCK = 15;
  static final int T_CS = 16;
  static final int T_INTR = 17;
  static final int T_SYSCALL = 18;
  static final int T_SYS_RW = 19;
  static final int T_NAMEi = 20;
  static final int T_THR_CRT = 21;
  static final int T_SWAPDEV = 22;

  static final int T_DISK_OPS = 23;
  static final int T_DISK_KB = 24;
  static final int T_DISK_SVCT = 25;
  static final int T_NL_PKT = 26;
  static final int T_NR_PKT = 27;
  static final int T_NR_KB = 28;
  static final int T_NR_ERR = 29;
  static final int T_TMPFS = 30;
  static final int T_FS_TOP = 31;

  static final int T_TCP_CUREST = 32;
  static final int T_TCP_OPEN = 33;
  static final int T_TCP_SEG = 34;
  static final int T_TCP_RETRANS = 35;
  static final int T_TCP_DROP = 36;
  static final int T_TCP_RESET = 37;
  static final int T_UDP_DGRAM = 38;
  static final int T_UDP_NOPORT = 39;
  static final int T_UDP_OVF = 40;
  static final int T_UDP_CKSUM = 41;
  static final int T_IP_Reasmf = 42;

  // process graphs
  static final int T_PS_NLWP = 43;
  static final int T_PS_HPSTK = 44;
  static final int T_PS_TOP_WCPU = 45;
  static final int T_PS_TOP_HS = 46;
  static final int T_PS_TOP_RSS = 47;
  static final int T_PS_TOP_SZ = 48;

  /**
   * Count of graph kinds, one past the highest index.
   */
  static final int T_NUM = 49;

  // display order of the graph checkboxes
  static final int locg[] = {
	      T_CPU,
	      T_PMEM,
	      T_VMEM,
	      T_FREE,
	      T_SWAP,
	      T_PSR,
	      T_ANONPGIO,
	      T_PROC,

	      T_PS_NLWP,
	      T_PS_HPSTK,
	      T_PS_TOP_WCPU,
	      T_PS_TOP_HS,
	      T_PS_TOP_RSS,
	      T_PS_TOP_SZ,

	      T_DISK_OPS,
	      T_DISK_KB,
	      T_DISK_SVCT,
	      T_NL_PKT,
	      T_NR_PKT,
	      T_NR_KB,
	      T_NR_ERR,

	      T_SYSCALL,
	      T_SYS_RW,

	      T_FORK,
	      T_THR_CRT,
	      T_MSG,
	      T_SEMA,
	      T_NAMEi,
	      T_INTR,
	      T_CS,
	      T_LOCK,
	      T_FD,
	      T_SWAPDEV,
	      T_TMPFS,
	      T_FS_TOP,
	      T_RUNT,
	      T_TCP_CUREST,
	      T_TCP_OPEN,
	      T_TCP_SEG,
	      T_TCP_RETRANS,
	      T_TCP_DROP,
	      T_TCP_RESET,
	      T_BLOCKT,
	      T_SWAPT,
	      T_UDP_DGRAM,
	      T_UDP_NOPORT,
	      T_UDP_OVF,
	      T_UDP_CKSUM,
	      T_IP_Reasmf,
  };

  /**
   * Length of the per-kind arrays and of cks, taken from T_NUM; loops over graph kinds run up to
   * this bound.
   */
  static int maxgraph = T_NUM;

  // initial system monitor list
  private static String gnstr_init_sysmon =
      "CPU%,PMEM%,VMEM%,FILE_SYSTEM%,PROCESS,TOP_WCPU%,TOP_HS,FORK,SYSCALL";

  /**
   * Per-kind settings indexed by the T_ constants and filled by setupGraphComp; title is both the
   * checkbox label and the name matched in graph strings, and unit is null where setupGraphComp
   * passes none.
   */
  String title[] = new String[maxgraph];
  int ngr[] = new int[maxgraph];
  int nchar[] = new int[maxgraph];
  int initmax[] = new int[maxgraph];
  int times[] = new int[maxgraph];
  boolean sd_flag[] = new boolean[maxgraph];
  boolean delta[] = new boolean[maxgraph];
  String unit[] = new String[maxgraph];

  // graph number
  int ngraph;

  // graph number, now setup
  private int ngraph_tmp;
  /**
   * Snapshot of ngraph taken by showUp when the dialog opens; gcv_idx_save holds the matching
   * indices.
   */
  private int ngraph_save;

  // checkbox
  private Checkbox cks[];

  // graph index
  int gcv_idx[] = new int[maxgraph];
  /**
   * Pending order; its first ngraph_tmp entries hold distinct kind indices in the order they were
   * picked.
   */
  int gcv_idx_tmp[] = new int[maxgraph];
  int gcv_idx_save[] = new int[maxgraph];

  // saved parsed graph order
  String gnstr_save;

  // graph order as String
  private static String gnstr_all;
  /**
   * Pending selection as comma-separated titles, kept in step with gcv_idx_tmp;
   * addGraphStr(String) can seed it before checkDefaultGraph runs.
   */
  private String gnstr;

  /**
   * Largest nchar over all kinds, computed at the end of setupGraphComp.
   */
  int g_nchar;

  // graph command panel
  Choice chcol;
  /**
   * Each size choice is written as history x height; Apply splits the chosen text at the x and
   * stores the index in sysMon.nsizeflag so that Cancel can reselect it.
   */
  Choice chsize;
  private Label savemsg;
  private Color lc_ok;
  private Color lc_error;
  /**
   * True while an error text is shown, so that putMSG(null) resets the label only when it needs
   * to.
   */
  private boolean flag_msg;
  private TextArea ta_graph;
  private Panel pan_graph;

  // buttons
  private Button b_graph_apply;
  private Button b_graph_cancel;
  private Button b_graph_selectall;
  private Button b_graph_selectnormal;
  private Button b_graph_clearall;

  private SysMon sysMon;

  boolean reuse_data;

  /**
   * Order matters here: setupGraphComp must fill title before the checkboxes take their labels
   * from it, and gnstr_all needs those titles before makeWindow lays the checkboxes out. No
   * selection is loaded here; checkDefaultGraph does that.
   */
  public GraphCompWin(SysMon sysmon) {
    super(sysmon);
    StringBuffer sb = new StringBuffer(256);

    sysMon = sysmon;

    cks = new Checkbox[maxgraph];
    setupGraphComp();
    for (int i = 0; i < GraphCompWin.maxgraph; i++) {
      cks[i] = new Checkbox(title[i]);
    }

    // all graph titles in display order
    for (int i = 0; i < T_NUM; i++) {
      // Because locg lists each kind once, gnstr_all names every graph in checkbox display order,
      // which is the order Select All produces.
      sb.append(title[locg[i]]);
      if (i + 1 != T_NUM) {
        sb.append(",");
      }
    }

    gnstr_all = sb.toString();

    makeWindow();
  }

  /**
   * Stores one row of the settings table at index i; a later call for the same index overwrites
   * the earlier one.
   */
  private void initGraphComp(int i, int _ngr, int _initmax, int _nchar,
			     int _times, boolean _sd_flag,
			     boolean _delta, String _title,
			     String _unit) {
    title[i] = _title;
    ngr[i] = _ngr;
    initmax[i] = _initmax;
    nchar[i] = _nchar;
    times[i] = _times;
    sd_flag[i] = _sd_flag;
    delta[i] = _delta;
    unit[i] = _unit;
  }

  /**
   * Makes one call for each T_ index. The PMEM and VMEM rows switch title and ngr on
   * JSmultiGraph.PMEM2_VMEM3_flag, so with the flag set their names are PMEM2% and VMEM3%.
   */
  void setupGraphComp() {
    initGraphComp(T_CPU,        2,100,3,  1, true,  false, "CPU%", null);
    initGraphComp(T_PROC,       1,100,6,  1, true,  false, "PROCESS", null);

    initGraphComp(T_RUNT,       1, 10,6, 10, true,  false, "RunT", null);
    initGraphComp(T_BLOCKT,     1, 10,6, 10, true,  false, "BlockT", null);
    initGraphComp(T_SWAPT,      1, 10,6, 10, true,  false, "SwapoutT", null);
    initGraphComp(T_FORK,       1, 10,6, 10, true,  false, "FORK", null);

    if (JSmultiGraph.PMEM2_VMEM3_flag) {
      initGraphComp(T_PMEM,       2,100,4, 10, true,  false, "PMEM2%", null);
    } else {
      initGraphComp(T_PMEM,       1,100,4, 10, true,  false, "PMEM%", null);
    }

    initGraphComp(T_FREE,       1,100,8,  1, true,  false, "FREE", "MB");

    if (JSmultiGraph.PMEM2_VMEM3_flag) {
      initGraphComp(T_VMEM,       3,100,8, 10, true,  false, "VMEM3%", null);
    } else {
      initGraphComp(T_VMEM,       2,100,8, 10, true,  false, "VMEM%", null);
    }

    initGraphComp(T_SWAP,       1,100,8,  1, true,  false, "SWAP", "MB");
    initGraphComp(T_PSR,        1, 10,8,  1,  true,  true, "PSR", null);
    initGraphComp(T_ANONPGIO,   2, 10,8,  1, true,   true, "APGIO", "KB");

    initGraphComp(T_FD,         1,500,8,  1, true,  false, "FD", null);
    initGraphComp(T_SEMA,       1, 10,8, 10, true,  false, "SEMA", null);
    initGraphComp(T_MSG,        1, 10,8, 10, true,  false, "MSG", null);
    initGraphComp(T_LOCK,       2, 50,8,  1, true,  false, "LOCK", null);

    initGraphComp(T_CS,         1,500,8,  1, true,  false, "CS", null);
    initGraphComp(T_INTR,       1,500,8,  1, true,  false, "INTR", null);
    initGraphComp(T_SYSCALL,    1,500,8,  1, true,  false, "SYSCALL", null);
    initGraphComp(T_SYS_RW,     2,500,8,  1, true,  false, "SYS_RW", null);

    initGraphComp(T_NAMEi,      1, 10,8,  1, true,  false, "NAMEi", null);
    initGraphComp(T_THR_CRT,    1, 10,8, 10, true,   false, "THR_CRT", null);
    initGraphComp(T_SWAPDEV,    1, 10,8, 10, true,   false, "SWAPdev", "MB");

    initGraphComp(T_DISK_OPS,   2,100,8,  1, true,  false, "DISK_OPS", null);
    initGraphComp(T_DISK_KB,    2,100,8,  1, true,  false, "DISK_KB", null);
    initGraphComp(T_DISK_SVCT,  2, 10,8, 10, true,  false, "DISK_SVCT", "ms");
    initGraphComp(T_NL_PKT,     2,100,8,  1, true,  false, "NET_LO_PKT", null);
    initGraphComp(T_NR_PKT,     2,100,8,  1, true,  false, "NET_RE_PKT", null);
    initGraphComp(T_NR_KB,      2,100,8,  1, true,  false, "NET_RE_KB", null);
    initGraphComp(T_NR_ERR,     1, 10,8,  1, true,   true, "NET_RE_ERR", null);

    initGraphComp(T_TMPFS,      1,100,8,   1,true,  false, "TmpFS", "MB");

    initGraphComp(T_FS_TOP,     0,100,0,  1,false,  false, "FILE_SYSTEM%", null);

    initGraphComp(T_TCP_CUREST, 1,100,8,  1, true,  false, "TCP_CurEst", null);
    initGraphComp(T_TCP_OPEN,   2, 10,8, 10, true,  false, "TCP_Open", null);
    initGraphComp(T_TCP_SEG,    2,100,8,  1, true,  false, "TCP_Seg", null);
    initGraphComp(T_TCP_RETRANS,1, 10,8,  1, true,  true,  "TCP_Retrans", null);
    initGraphComp(T_TCP_DROP,   3, 10,8,  1, true,  true,  "TCP_Drop", null);
    initGraphComp(T_TCP_RESET,  3, 10,8,  1, true,  true,  "TCP_Reset", null);
    initGraphComp(T_UDP_DGRAM,  2,100,8,  1, true,  false, "UDP_Dgram", null);
    initGraphComp(T_UDP_NOPORT, 1, 10,8,  1, true,  true,  "UDP_NoPort", null);
    initGraphComp(T_UDP_OVF,    1, 10,8,  1, true,  true,  "UDP_Ovflow", null);
    initGraphComp(T_UDP_CKSUM,  1, 10,8,  1, true,  true,  "UDP_Cksum", null);
    initGraphComp(T_IP_Reasmf,  1, 10,8,  1, true,  true,  "IP_ReasmF", null);

    // process graphs
    initGraphComp(T_PS_NLWP, 1, 100,8,  1, true,  false, "NLWP", null);
    initGraphComp(T_PS_HPSTK, 1, 100,8,  1, true,  false, "HPSTK", "MB");
    initGraphComp(T_PS_TOP_WCPU, 2, 100,8, 10, true,  false, "TOP_WCPU%", null);
    initGraphComp(T_PS_TOP_HS, 2, 100,8, 1, true,  false, "TOP_HS", "MB");
    initGraphComp(T_PS_TOP_RSS, 2, 100,8, 1, true,  false, "TOP_RSS", "MB");
    initGraphComp(T_PS_TOP_SZ, 2, 100,8, 1, true,  false, "TOP_SZ", "MB");

    // g_nchar starts at 0 and only grows; with the values 3, 6, 4, 8 and 0 used above it ends at
    // 8.
    for (int i = 0; i < maxgraph; i++) {
      if (nchar[i] > g_nchar) {
	  g_nchar = nchar[i];
      }
    }
  }

  /**
   * Loads the first selection and commits it as Apply would, but without redrawing. Names already
   * in gnstr win; otherwise every graph is loaded when SysMon.hvflag is set, and the short default
   * list when it is not. Because addGraphs rebuilds gnstr from the titles, seeded names come out
   * in canonical case with duplicates dropped, e.g. cpu%,CPU%,fork becomes CPU%,FORK.
   */
  void checkDefaultGraph() {
    // default order
    if (gnstr != null) {
      addGraphs(gnstr);
    } else {
      if (SysMon.hvflag) {
        addGraphs(gnstr_all);
      } else {
        addGraphs(gnstr_init_sysmon);
      }
    }
    // gnstr_save becomes the string that Cancel restores later.
    gnstr_save = new String(gnstr);

    // The whole array is copied, but only the first ngraph entries are meaningful.
    for (int i = 0; i < maxgraph; i++) {
      gcv_idx[i] = gcv_idx_tmp[i];
    }
    ngraph = ngraph_tmp;
  }

  /**
   * Clears any leftover message and opens the dialog 30 pixels right of and below the SysMon
   * window; a false flag just hides it.
   */
  void showUp(boolean flag) {
    if (flag) {
      setTitle(sysMon.title + ": Select Graphs");

      // save
      ngraph_save = ngraph;
      // Only the first ngraph entries are copied, so the rest of gcv_idx_save keeps older values.
      for (int i = 0; i < ngraph; i++) {
        gcv_idx_save[i] = gcv_idx[i];
      }

      putMSG(null);
      Point pt = sysMon.getLocation();
      setLocation(pt.x + 30, pt.y + 30);
      setVisible(true);
    } else {
      setVisible(false);
    }
  }

  /**
   * Rebuilds the pending selection from a comma-separated list of titles and checks each matched
   * checkbox. Checkboxes the list does not name are left as they are, so callers that need an
   * exact match clear them first. An unknown name is reported through sysMon.winError and stops
   * parsing, keeping the names read before it; e.g. CPU%,BAD,FORK gives just CPU%.
   */
  private void addGraphs(String str) {

    // Resetting the count makes the first match replace gnstr instead of appending to it.
    ngraph_tmp = 0;

    StringTokenizer st = new StringTokenizer(str, ",", false);
    while (st.hasMoreTokens()) {
      String tk = st.nextToken();
      int i;
      for (i = 0; i < maxgraph; i++) {
        if (tk.equalsIgnoreCase(title[i])) {
          // Checkbox.setState fires no ItemEvent, so the pending order is updated here directly
          // rather than through itemStateChanged.
          cks[i].setState(true);
	  addGraphStr(i);
          break;
        }
      }

      // i reaches maxgraph only when no title matched.
      if (i == maxgraph) {
	// not found
	sysMon.winError("Wrong graph name: " + tk);
	break;
      }
    }

    ta_graph.setText(gnstr);
  }

  // appends a known graph name to the graph order string
  boolean addGraphStr(String str) {
    // Matching ignores case, but str is stored in the caller's spelling. gcv_idx_tmp and
    // ngraph_tmp are left alone, so the name only takes effect once addGraphs parses gnstr, as
    // checkDefaultGraph does. An unknown name returns false and leaves gnstr unchanged.
    for (int i = 0; i < maxgraph; i++) {
      if (str.equalsIgnoreCase(title[i])) {
	if (gnstr == null) {
	  gnstr = str;
	} else {
	  gnstr += "," + str;
	}
	return true;
      }
    }
    return false;
  }

  /**
   * Appends kind n to the pending order and to gnstr unless it is already among the first
   * ngraph_tmp entries, so each kind appears at most once; e.g. with CPU%,FORK pending, adding
   * SWAP gives CPU%,FORK,SWAP.
   */
  private void addGraphStr(int n) {
    for (int i = 0; i < ngraph_tmp; i++) {
      if (gcv_idx_tmp[i] == n) {
	// already exist
	return;
      }
    }

    // An empty pending list starts gnstr afresh, discarding any text left over from before the
    // count was reset.
    if (ngraph_tmp == 0) {
      gnstr = title[n];
    } else {
      gnstr += ",";
      gnstr += title[n];
    }

    gcv_idx_tmp[ngraph_tmp++] = n;
  }

  /**
   * Removes kind n by shifting the later entries left, then rebuilds gnstr from the remaining
   * titles so it never keeps a stray comma. E.g. removing FORK from CPU%,FORK,SWAP gives
   * CPU%,SWAP, and removing the only entry leaves an empty string. An absent n changes nothing.
   */
  private void delGraphStr(int n) {
    int i;
    for (i = 0; i < ngraph_tmp; i++) {
      if (gcv_idx_tmp[i] == n) {
        // found;
        for (int j = i + 1; j < ngraph_tmp; j++) {
          gcv_idx_tmp[j - 1] = gcv_idx_tmp[j];
        }
        ngraph_tmp--;

        // rewrite gnstr
        gnstr = "";
        for (int j = 0; j < ngraph_tmp; j++) {
          gnstr += title[gcv_idx_tmp[j]];
          if (j < ngraph_tmp - 1) {
            gnstr += ",";
          }
        }
      }
    }
  }

  // Build GUI
  private void makeWindow() {
    Panel pan;

    //// Graph Select

    Panel sgr = new Panel(new BorderLayout());

    // Seven checkboxes per row, with as many rows as needed, placed in locg order, so the 49 kinds
    // fill seven rows.
    pan_graph = new Panel(new GridLayout(0,7));
    for (int i = 0; i < maxgraph; i++) {
      int n = locg[i];
      pan_graph.add(cks[n]);
      // Every checkbox reports to itemStateChanged, which finds the kind from the label text.
      cks[n].addItemListener(this);
    }

    sgr.add("North", pan_graph);
    sgr.add("South", new Label(" "));

    // Column
    Panel pc = new Panel(new GridLayout(0,1));
    // Item k is the text of k, so Cancel can reselect the column count saved in sysMon.ncolsflag
    // by its index.
    chcol = new Choice();
    chcol.add("0");
    chcol.add("1");
    chcol.add("2");
    chcol.add("3");
    chcol.add("4");
    chcol.add("5");
    chcol.add("6");
    chcol.add("7");
    chcol.add("8");
    chcol.add("9");
    chcol.add("10");
    chcol.add("11");
    chcol.add("12");
    chcol.add("13");
    pc.add(new Label("Column"));
    pc.add(chcol);

    // Size
    Panel pm = new Panel(new GridLayout(0,1));
    // Widths run from 60 to 900 in steps of 60, first at height 50 (indices 0 to 14) and then at
    // height 100 (indices 15 to 29); e.g. index 19 is 300x100.
    chsize = new Choice();
    chsize.add("60x50");
    chsize.add("120x50");
    chsize.add("180x50");
    chsize.add("240x50");
    chsize.add("300x50");
    chsize.add("360x50");
    chsize.add("420x50");
    chsize.add("480x50");
    chsize.add("540x50");
    chsize.add("600x50");
    chsize.add("660x50");
    chsize.add("720x50");
    chsize.add("780x50");
    chsize.add("840x50");
    chsize.add("900x50");

    chsize.add("60x100");
    chsize.add("120x100");
    chsize.add("180x100");
    chsize.add("240x100");
    chsize.add("300x100");
    chsize.add("360x100");
    chsize.add("420x100");
    chsize.add("480x100");
    chsize.add("540x100");
    chsize.add("600x100");
    chsize.add("660x100");
    chsize.add("720x100");
    chsize.add("780x100");
    chsize.add("840x100");
    chsize.add("900x100");

    pm.add(new Label("Size"));
    pm.add(chsize);

    // commands
    Panel pm0 = new Panel(new GridLayout(0,1));
    pm0.add(b_graph_clearall = new Button("Clear All"));
    b_graph_clearall.addActionListener(this);
    pm0.add(b_graph_selectnormal = new Button("Select Simple"));
    b_graph_selectnormal.addActionListener(this);
    pm0.add(b_graph_selectall = new Button("Select All"));
    b_graph_selectall.addActionListener(this);

    // Read-only view of the pending gnstr, refreshed after each change to the selection.
    ta_graph = new TextArea("", 6, 30, TextArea.SCROLLBARS_NONE);
    ta_graph.setEditable(false);

    pan = new Panel();
    pan.add(pc);
    pan.add(pm);
    pan.add(new Label(" "));
    pan.add(pm0);

    Panel sl0 = new Panel(new BorderLayout());
    sl0.add("West", pan);

    Panel sl1 = new Panel(new BorderLayout());
    sl1.add("West", sl0);
    sl1.add("Center", ta_graph);

    Panel sl2 = new Panel(new BorderLayout());
    sl2.add("Center", new Label("Selected Graph:", Label.CENTER));

    Panel s2 = new Panel(new BorderLayout());
    s2.add("North", sl2);
    s2.add("Center", sl1);

    // commands
    pan = new Panel();
    pan.add(b_graph_apply = new Button(" Apply "));
    b_graph_apply.addActionListener(this);
    pan.add(new Label(" "));
    pan.add(b_graph_cancel = new Button(" Cancel "));
    b_graph_cancel.addActionListener(this);

    Panel s3 = new Panel(new BorderLayout());
    s3.add("North", pan);
    s3.add("South", savemsg = new Label());
      // The label's starting background is kept so that putMSG can switch back to it after showing
      // an error in orange.
      lc_ok = savemsg.getBackground();
      lc_error = Color.orange;

    // All

    Panel s1 = new Panel(new BorderLayout());
    s1.add("North", sgr);
    s1.add("South", s2);

    Panel a = new Panel(new BorderLayout());
    a.add("North", s1);
    a.add("South", s3);

    addWindowListener(this);

    Panel e = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 10));
    e.add(a);

    add("Center", e);
    pack();
  }

  /**
   * Shows msg on an orange background and marks a message as present. A null msg restores the
   * starting colour, but only while a message is up, so repeated clears do nothing.
   */
  private void putMSG(String msg) {
    if (msg == null) {
      if (!flag_msg) {
        return;
      }
      flag_msg = false;
      savemsg.setBackground(lc_ok);
      msg = " "; // must
    } else {
      flag_msg = true;
      savemsg.setBackground(lc_error);
    }
    savemsg.setText(msg);
  }

  /**
   * Handles all five buttons, and every press first clears the message line.
   */
  public void actionPerformed(ActionEvent e) {
      Object obj = e.getSource();

      putMSG(null);

      if (obj.equals(b_graph_apply)) {
          // Apply refuses an empty pending list and leaves the dialog open with a message.
          if (ngraph_tmp == 0) {
            putMSG("no selected graph");
          } else {
            setVisible(false);

            // The size text splits into width and height, e.g. 240x100 gives history 240 and
            // height 100.
            StringTokenizer st = new StringTokenizer(chsize.getSelectedItem(),
						     "x", false);
            sysMon.pac.history = Integer.parseInt(st.nextToken());
            sysMon.pac.height = Integer.parseInt(st.nextToken());
            sysMon.nsizeflag = chsize.getSelectedIndex();

            // column
            sysMon.ncolsflag = Integer.parseInt(chcol.getSelectedItem());

            // reorder
            //   for redrawing in sequence
            //   [String] ngraph gcv_idx gnstr
            gnstr_save = new String(gnstr);
            // Copying before redrawGraph means both the redraw and any later Cancel see the new
            // order, since doCancel restores from gnstr_save.
            for (int i = 0; i < maxgraph; i++) {
                gcv_idx[i] = gcv_idx_tmp[i];
            }
            ngraph = ngraph_tmp;

            // build sysMon panel
            sysMon.redrawGraph();
          }
      } else if (obj.equals(b_graph_cancel)) {
	  // Cancel hides the dialog first, then rebuilds the pending state from the last applied
	  // settings.
	  setVisible(false);
          doCancel();
      } else if (obj.equals(b_graph_selectall)) {
          // gnstr_all names every kind, so no clearing is needed, and the order becomes the
          // checkbox display order.
          addGraphs(gnstr_all);
      } else if (obj.equals(b_graph_selectnormal)) {
          // The checkboxes are cleared first because addGraphs only sets the ones it names.
          for (int i = 0; i < maxgraph; i++) {
              cks[i].setState(false);
          }
          addGraphs(gnstr_init_sysmon);
      } else if (obj.equals(b_graph_clearall)) {
          for (int i = 0; i < maxgraph; i++) {
              cks[i].setState(false);
          }
          // Only the pending state is emptied; the applied selection and gnstr_save stay as they
          // are until Apply or Cancel.
          gnstr = "";
          ngraph_tmp = 0;
          ta_graph.setText(gnstr);
      }
  }

  /**
   * Resets the dialog to the applied settings. It turns all checkboxes off, reselects the size and
   * column choices from the indices stored in sysMon, then re-parses gnstr_save, which also
   * rebuilds gcv_idx_tmp and ngraph_tmp in the applied order.
   */
  private void doCancel() {
    // restore
    for (int i = 0; i < maxgraph; i++) {
      cks[i].setState(false);
    }
    chsize.select(sysMon.nsizeflag);
    chcol.select(sysMon.ncolsflag);
    addGraphs(gnstr_save);
  }

  /**
   * A user click adds the kind to the end of the pending order or removes it. The kind is found by
   * matching the event's item, which for an AWT Checkbox is its label, against title.
   */
  public void itemStateChanged(ItemEvent e) {
    int i;
    String item = (String)e.getItem();
    int itemstate = e.getStateChange();

    putMSG(null);

    for (i = 0; i < maxgraph; i++) {
      if (item.equalsIgnoreCase(title[i])) {
	if (itemstate == ItemEvent.SELECTED) {
	  addGraphStr(i);
	} else {
	  delGraphStr(i);
	}
	ta_graph.setText(gnstr);
      }
    }
  }

  // ------------------------------------------------------------
  public void windowOpened(WindowEvent e) {
  }

  /**
   * Closing the window counts as Cancel, so pending edits are discarded.
   */
  public void windowClosing(WindowEvent e) {
    setVisible(false);
    doCancel();
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }
}
