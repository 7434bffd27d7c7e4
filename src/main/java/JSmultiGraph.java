/*
 * Draws a window of live system-monitor graphs into an offscreen image and fills it from a text
 * protocol received through a CommSpec connection. Construction sizes the per-graph arrays and
 * creates the connection. initJSmultiGraph or reinitGraph stage a layout in the t_ fields, and
 * initGraph copies them in and builds a new image, with gcm for the whole window and gc for the
 * graph area. A 'D' payload is parsed by procData into ginval, checked against alarm thresholds by
 * checkVal, then drawn by setValues, which also appends each sample to a per-graph ring buffer
 * used to replay history after rescaling or a mode change. setValues is synchronized, so data,
 * clear, mode and relayout requests draw one at a time, and paint only copies the finished image
 * to the screen.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

public class JSmultiGraph extends Canvas implements MouseListener, Comm_intf {
    String ginval_tm;                   // time
    /**
     * Rows are indexed by graph-type index, not display slot, so procData fills every type and
     * setValues picks the shown ones through gcv_idx; each row holds up to MAX_NGR series.
     */
    int ginval[][];                       // data
    String ginval_fs_name[] = new String[3];   // File System Name
    int ginval_fs_pcent[] = {-1, -1, -1};      // File System percentage, -1 until the first sample

    /**
     * Set by procData from the second data token, on for any nonzero value; setValues draws the
     * message mark when it is set.
     */
    boolean msgflag;		        // MSG flag

    /**
     * Whether the message mark is currently drawn; reset when the graph area is cleared, so the
     * mark is drawn again.
     */
    boolean cur_msgflag;                // current MSG flag

    boolean soundflag;		        // Sound flag

    /**
     * When false, procData reduces PMEM to one value and turns VMEM into per-mille ratios; when
     * true, both are read as ordinary series and their size strings appear in the title.
     */
    static boolean PMEM2_VMEM3_flag = false;


    /**
     * Pixel padding added to each cell's width and height; also subtracted in the FSNLEN formula.
     */
    static final int ENDGAP = 5;
    /**
     * Cleared by doConnect; commClose plays the end sound only while it is false.
     */
    boolean self_stop;

    /* line mode parameter */
    static final int DRAW_LINE = 1;
    static final int DRAW_BAR = 2;
    /**
     * Static default, copied into line_mode by each instance and again by initJSmultiGraph.
     */
    static int init_line_mode = DRAW_LINE;

    /* unit definition for get adjust max */
    static final int max[] = {
	10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
    };

    /**
     * States held in cs_state. setLineMode acts only in STAT_CONNECTED, and a relayout redraws the
     * stop mark in STAT_DISCONNECTED or STAT_RETRYWAIT.
     */
    static final int STAT_DISCONNECTED = 0;      
    static final int STAT_CONNECTED = 1;
    static final int STAT_TRYING = 2;
    static final int STAT_RETRYWAIT = 3;

    static final int PINGTIMEOUT = -100;         

    /**
     * Requests accepted by setValues; drawing changes go through it so the synchronized method
     * serializes them.
     */
    static final int ACTION_DATA = 1;            
    static final int ACTION_CLEAR = 2;
    static final int ACTION_MODE = 3;
    static final int ACTION_REINITGRAPH = 4;

    /**
     * Most series one graph can carry; sizes the second dimension of ginval, savedata and sv_vv.
     */
    static final int MAX_NGR = 3;

    /**
     * Pixel width of "B" in the chosen font, measured by initGraph while still zero; static, so
     * every instance shares the first measurement.
     */
    static int CHARWD;
    /**
     * Must be 10 or 11, as superInit checks.
     */
    static int CHARHT;
    /**
     * Base character count for file-system names, picked from CHARWD so that narrower fonts allow
     * more characters.
     */
    static int FSNLEN_BASE;
    /**
     * Longest file-system name setFSValues prints; derived in initGraph from FSNLEN_BASE and the
     * history width.
     */
    static int FSNLEN;
    /**
     * Offset from the top of a text box to the baseline, CHARHT - 1; used by drawLetter.
     */
    static int drawyloc;
    /**
     * Static although assigned through this, so the latest assigned font name is used by every
     * instance.
     */
    static String fontname;

    /**
     * Set to 3 by initGraph in hv mode; being static, the change holds for all instances.
     */
    static int border_width = 5;   // boundary for main key pad
    static int title_height = 22;   // title height of main key pad

    /**
     * Horizontal gap between cells and at both outer edges.
     */
    static int grhgap = 3;
    /**
     * Vertical gap between rows of cells.
     */
    static int grvgap = 5;
    static int vtgap = grvgap + 21;  // vertical top gap  for  1st graph
    /**
     * Space below the plot within one cell.
     */
    static int vbgap = 5;
    /**
     * Height of the status line above the cells: 18 when timeon, else 0, set in initGraph.
     */
    static int timegap;

    static Color  bcolor_top    = new Color(193,216,210);  // border:  top
    static Color  bcolor_middle = new Color(118,169,156);  // border: middle
    static Color  bcolor_bottom = new Color( 60, 86, 75);  // border: bottom

    static Color  titlecolor    = Color.white;
    static Color  bgcolor       = Color.white;
    /**
     * drawLetter fills text boxes with this before drawing, so new text fully hides old text.
     */
    static Color  charbgcolor   = bgcolor;
    static Color  bdcolor       = Color.black;		// border color
    static Color  selectcolor   = Color.red;                  // select color
    static Color  lettercolor   = Color.black;
    static Color  indicolor     = Color.lightGray;		// shade color
    static Color  stopcolor     = Color.pink;      // stop color
    static Color  fg1color      = Color.blue;            // first color
    static Color  fg2color      = Color.red;             // second color
    static Color  fg3color      = Color.green;           // third color

    int cs_state;              // STAT_ of CommSpec

    // icon image co-ordinate & size
    int icon_x, icon_y;
    /**
     * Square over the title-bar icon, set by drawGraphBorder; a click inside it opens the host
     * menu.
     */
    int icon_w, icon_h;
    /**
     * Positions of the message mark, sound mark and time text on the status line, set by
     * drawGraphContent only when timeon; they stay zero otherwise.
     */
    int msg_x, msg_y;
    int sound_x, sound_y;
    int time_x, time_y;
    
    /**
     * Drawn in the title bar by drawGraphBorder; also prefixes debug output.
     */
    String wintitle;
    /**
     * Host name received by procInit and shown after the interval on the status line.
     */
    String hostname = "?";
    /**
     * Memory sizes currently shown in the PMEM and VMEM titles; null after initGraph until a size
     * arrives.
     */
    String pmemsize;
    String vmemsize;
    /**
     * Latest size strings parsed from data; compared with pmemsize and vmemsize to decide when a
     * title needs redrawing.
     */
    String pmem;
    String vmem;
    /**
     * Last texts given to putMSG and putMSG2, redrawn after a relayout and cleared once a
     * connection completes.
     */
    String sv_msg;
    String sv_msg2;


    /**
     * Whether the status line with time, interval and host is drawn; only superInit sets it, and
     * only to true.
     */
    boolean timeon;

    int line_mode = init_line_mode;



    /**
     * Pixel width of the current-value bar right of each plot; zero leaves the bar out.
     */
    int width; 
    /**
     * Pixel height of each plot; value-to-pixel scaling divides it by the current maximum.
     */
    int height;
    /**
     * Size of the whole image, including the border and, outside hv mode, the title bar.
     */
    int Gm_width; 
    int Gm_height;
    /**
     * Size of the graph area that gc covers.
     */
    int G_width; 
    int G_height;
    /**
     * Size of one cell, including axis labels and padding.
     */
    int G_onewidth; 
    int G_oneheight;
    /**
     * Plot width: history plus width, or width alone without history.
     */
    int W_width;
    int stx, sty;  // graph-relative base point for sub-graph
    int stxv_g[], styv_g[];    // stx varieble for sub-graph
    /**
     * Samples kept per series and, at one pixel per sample, the width of the scrolling plot; zero
     * turns history off.
     */
    int history;
    /**
     * Interval reported through commDataInterval; labels the time axis and sets the socket
     * timeout.
     */
    int displayinterval;
    /**
     * Interval given to the constructor and CommSpec; shown on the status line while
     * displayinterval is still zero.
     */
    int interval;
    /**
     * Copy of SysMon.pinginterval; commProcessData compares the two to notice changes.
     */
    int pinginterval;

    /**
     * Width, in characters, of the axis-label column; sets stx.
     */
    int g_nchar;

    int maxgraph;    // # of max graphs
    /**
     * Number of graphs shown, at most maxgraph.
     */
    int ngraph;

    /**
     * Maps display slot to graph-type index.
     */
    int gcv_idx[];
    /**
     * Slot is highlighted because its value reached the alarm threshold; kept in step with the red
     * frame by checkVal.
     */
    boolean selected[];
    /**
     * Maps graph-type index to display slot, or -1 when that type is not shown; the inverse of
     * gcv_idx.
     */
    int grloc[];
    /**
     * Characters reserved for the value and axis labels of each slot.
     */
    int nchar[];
    /**
     * Divisor from raw values to displayed units; 10 means one decimal place, which drawValues and
     * getAdjust_max treat specially.
     */
    int times[];
    /**
     * Pixels per raw unit, height / g_curmax; e.g. height 100 with maximum 500 gives 0.2.
     */
    float dotscale[];
    /**
     * Set once a value has pushed the scale above g_initmax; while set, saveValue may shrink the
     * scale back.
     */
    boolean f_maxhit[];
    String title[];
    String unit[];
    /**
     * Series per slot; zero means no plot, which redrawDots draws as file-system bars instead.
     */
    int ngr[];
    /**
     * Same values as gcv_idx once initGraph has run; used where the graph type decides labels and
     * titles.
     */
    int gridx[];    // index
    /**
     * Starting and current y-axis maximum in raw units; the current one never drops below the
     * starting one.
     */
    int g_initmax[];
    int g_curmax[];
    /**
     * Whether the slot keeps history in savedata; false for every slot when history is zero.
     */
    boolean sd_flag[];

    /**
     * Ring buffer of raw samples, [slot][series][position]; each row is history long and allocated
     * by initGraph only for slots that keep history.
     */
    int savedata[][][];
    /**
     * sd_num counts stored samples up to history; sd_idx is where the next sample goes and is
     * shared by all slots.
     */
    int sd_num, sd_idx;
    /**
     * True when the next line-mode point has no predecessor on screen, so drawValues draws a dot
     * instead of a segment.
     */
    boolean sv_first[];

    /**
     * Last drawn pixel height per slot and series, the start of the next line segment.
     */
    int sv_vv[][];
    /**
     * Top-left of each slot's current-value text, set by drawGraphContent; zero until then, which
     * drawValues takes as no label.
     */
    int val_x[];
    int val_y[];

    /**
     * Cells per row; initGraph limits it to ngraph and treats zero as one row.
     */
    int ncols;

    /**
     * Staged layout written by initJSmultiGraph and reinitGraph and copied into the live fields by
     * initGraph.
     */
    int t_ncols;
    int t_ngraph;
    int  t_width, t_height, t_history;
    int  t_gcv_idx[], t_g_nchar;


    SysMon sysMon;

    /**
     * Offscreen image holding the whole window; paint only copies it.
     */
    Image imbuf;
    /**
     * Draws on the whole image, including border and title bar.
     */
    Graphics gcm;
    /**
     * Created from gcm with its origin at the graph area, so cell coordinates start at that area's
     * top-left.
     */
    Graphics gc;

    CommSpec cs;       	// Communication Control
    CommandWin cmdwin;  // Command Window

    String host;
    /**
     * Receive buffer shared with CommSpec; payload lengths passed to the callbacks index into it.
     */
    byte databuf[];

    private static final int DATA_LEN      = 10000 + 10; 
    /**
     * Greeting given to CommSpec; conMagic_web replaces it when SysMon.web_portflag is set and
     * wraps it in an HTTP GET request.
     */
    private static final String conMagic   = "@SYSMON[V10]";
    private static final String reqDataKey = "ReqData.....";
    private static final String conMagic_web = "GET /EXEC.@SYSMON[V10] HTTP/1.0\r\n\r\n";
    private byte command;
    /**
     * Set during procData when the message flag or a threshold asks for the alert sound.
     */
    boolean sound_check;

    /**
     * Only forwards to superInit; nothing can be drawn before initJSmultiGraph, since gc and the
     * image do not exist yet.
     */
    public JSmultiGraph(int maxgraph,
		 String fontname, int charheight,
		 boolean timeon, int inputinterval) {

	superInit(fontname, charheight, maxgraph, timeon, inputinterval);
    }

    /**
     * Checks the font size, allocates every per-slot array with maxgraph entries and creates the
     * connection object.
     */
    private void superInit(String fontname, int charheight,
		    int maxgraph, boolean timeon, int inputinterval) {
	int i;

	this.fontname = fontname;
	CHARHT = charheight;
	this.interval = inputinterval;

	// drawyloc puts the baseline one pixel above the bottom of a CHARHT-tall box.
	if (CHARHT == 11) {
	    CHARHT = 11;
	    drawyloc = 11 - 1;
	} else if (CHARHT == 10) {
	    CHARHT = 10;
	    drawyloc = 10 - 1;
	} else {
	    grError("fontsize should be 10 or 11");
	}

	addMouseListener(this);

	// The field starts false, so only a true argument needs storing.
	if (timeon != false) {
	    this.timeon = timeon;
	}

	this.maxgraph = maxgraph;

	gcv_idx = new int[maxgraph];

	t_gcv_idx = new int[maxgraph];

	title = new String[maxgraph];

	unit = new String[maxgraph];

	ngr = new int[maxgraph];

	gridx = new int[maxgraph];

	g_initmax = new int[maxgraph];

	g_curmax = new int[maxgraph];

	nchar = new int[maxgraph];

	times = new int[maxgraph];

	dotscale = new float[maxgraph];
	
	f_maxhit = new boolean[maxgraph];

	sd_flag = new boolean[maxgraph];
	selected = new boolean[maxgraph];

	// Series rows stay null until initGraph knows which slots keep history.
	savedata = new int[maxgraph][][];
	for(i=0;i<maxgraph;i++) {
	    int j;

	    savedata[i] = new int[MAX_NGR][];
	    for (j = 0; j < MAX_NGR; j++) {
		savedata[i][j] = null;
	    }
	}

	sv_first = new boolean[maxgraph];

	grloc = new int[maxgraph];

	val_x = new int[maxgraph];
	val_y = new int[maxgraph];

	ginval = new int[maxgraph][MAX_NGR];

	sv_vv = new int[maxgraph][MAX_NGR];

	stxv_g = new int[maxgraph];
	styv_g = new int[maxgraph];

	// Creates CommSpec now, so doConnect can be called once the layout exists.
	initControl(interval);
    }

    /**
     * First-time setup: stages the layout, resets the connection state and builds the image
     * directly rather than through setValues.
     */
    public void initJSmultiGraph (SysMon sysMon,
		  int ngraph, String wintitle,
		  int t_gcv_idx[], int g_nchar,
		  int width, int height,
		  int history, int ncols
		  ) {
 
	int i;

	this.sysMon = sysMon;

	this.wintitle = wintitle;

	t_ncols = ncols;
	t_ngraph = ngraph;

	// Only the first ngraph entries are staged; the rest keep earlier values.
	for (i = 0; i < ngraph; i++) {
	    this.t_gcv_idx[i] = t_gcv_idx[i];
	}

	t_width = width;
	t_height = height;
	t_history = history;
	t_g_nchar = g_nchar;

	cs_state = STAT_DISCONNECTED;

	displayinterval = 0;
	soundflag = sysMon.sound_on;

	line_mode = init_line_mode;

	initGraph();
	repaint();
    }

    /**
     * Stages a new layout and applies it through setValues, so it cannot interleave with drawing
     * of incoming data.
     */
    public void reinitGraph(int ngraph,
		 int t_gcv_idx[], int g_nchar,
		 int width, int height,
		 int history, int ncols
		 ) {
	int i;

	t_ncols = ncols;
	t_ngraph = ngraph;

	for (i = 0; i < ngraph; i++) {
	    this.t_gcv_idx[i] = t_gcv_idx[i];
	}

	t_width = width;
	t_height = height;
	t_history = history;
	t_g_nchar = g_nchar;

	setValues(ACTION_REINITGRAPH);
    }

    /**
     * Copies the staged layout into the live fields, resets history and scales, computes the cell
     * grid and allocates an image of the new size. It only draws the frame and clears the graph
     * area; callers draw the content.
     */
    public void initGraph(){
	int i;

	// Per-slot arrays were sized by maxgraph in superInit.
	if (t_ngraph > maxgraph) {
	    grError("too many subgraphs");
	    return;
	}

	// Titles show units again until the next PMEM or VMEM size arrives.
	pmemsize = null;
	vmemsize = null;

	/*  CHARWD */
	if (CHARWD == 0) {
	    imbuf = sysMon.createImage(20, 20);
	    if (imbuf == null) {
		grError("imbuf is null");
		return;
	    }
	    gc = imbuf.getGraphics();
	    if (gc == null) {
		grError("gc is null");
		return;
	    }
	    gc.setFont(new Font(fontname, Font.PLAIN, CHARHT));
	    CHARWD = gc.getFontMetrics().stringWidth("B");
	    if (CHARWD == 6) {
		FSNLEN_BASE = 14;
	    } else if (CHARWD == 7) {
		FSNLEN_BASE = 12;
	    } else if (CHARWD == 8) {
		FSNLEN_BASE = 10;
	    } else if (CHARWD == 9) {
		FSNLEN_BASE = 9;
	    } else {
		FSNLEN_BASE = 8;
	    }

	    // Graphics.finalize disposes the scratch context; gc is assigned again below.
	    gc.finalize();
	    gc = null;
	}


	this.ncols = t_ncols;
	this.ngraph = t_ngraph;
	this.width = t_width;
	this.height = t_height;
	this.history = t_history;
	this.g_nchar = t_g_nchar;

	// All maxgraph entries are copied, although only the first ngraph are used.
	for (i = 0; i < maxgraph; i++) {
	    this.gcv_idx[i] = t_gcv_idx[i];
	}

	// e.g. ncols 5 with 3 graphs gives 3; ncols 0 also gives 3, one row.
	if (ncols > ngraph) {
	    ncols = ngraph;
	} else if (ncols == 0) {
	    ncols = ngraph;
	}

	// Wider history leaves more room: CHARWD 7 and history 100 give 12 + (100 - 65) / 7 = 17
	// characters.
	FSNLEN = FSNLEN_BASE + (history - 60 - ENDGAP)/CHARWD;

	// History is not carried across a relayout, since rows may have a new length.
	sd_idx = 0;
	sd_num = 0;

	// Types absent from this layout stay -1, so checkVal ignores them.
	for (i = 0; i < maxgraph; i++) {
	    grloc[i] = -1;
	}

	for (i = 0; i < ngraph; i++) {
	    int gi;

	    gi = gcv_idx[i];

	    selected[i] = false;

	    gridx[i] = gi;

	    grloc[gi] = i;

	    title[i] = sysMon.gcwin.title[gi];

	    unit[i] = sysMon.gcwin.unit[gi];

	    ngr[i] = sysMon.gcwin.ngr[gi];

	    nchar[i] = sysMon.gcwin.nchar[gi];

	    if (history == 0) {
		// no course graph
		sd_flag[i] = false;
	    } else {
		sd_flag[i] = sysMon.gcwin.sd_flag[gi];
		// One row per series, so with ngr 2 the third row keeps whatever it held.
		if (sd_flag[i]) {
		    savedata[i][0] = new int[history];
		    if (ngr[i] >= 2) {
			savedata[i][1] = new int[history];
		    }
		    if (ngr[i] == MAX_NGR) {
			savedata[i][2] = new int[history];
		    }
		}
	    }

	    // times must be set before getAdjust_max, which starts its rounding one step higher when
	    // it is 10.
	    times[i] = sysMon.gcwin.times[gi];

	    // getAdjust_max never returns less than g_initmax[i], so the scale of the graph that held
	    // this slot before is cleared first.
	    g_initmax[i] = 0;
	    g_initmax[i] = getAdjust_max(i, sysMon.gcwin.initmax[gi]*times[i]);

	    g_curmax[i] = g_initmax[i];

	    // e.g. height 100 and maximum 200 give 0.5 pixel per unit.
	    dotscale[i] = height / (float)g_curmax[i];
	    f_maxhit[i] = false;

	    // The first sample after a relayout starts a new line rather than joining an old one.
	    sv_first[i] = true;
	}

	// The plot starts 8 pixels plus the label column from the cell's left edge; e.g. CHARWD 7 and
	// g_nchar 5 give 43.
	stx = 8 + CHARWD * g_nchar;
	sty = vtgap;
	if (timeon != false) {
	    timegap = 18;
	} else {
	    timegap = 0;
	}

	if (history != 0) {
	    W_width = width + history;
	} else {
	    W_width = width;
	}

	// One cell: top gap for title and value, plot, bottom gap and padding.
	G_oneheight = vtgap + height + vbgap + ENDGAP;
	G_onewidth = stx + W_width + ENDGAP;
	// Room for the mm:ss labels drawOneGraph adds under plots wider than 60.
	if (history > 60) {
	    G_oneheight += 14;
	}

	// Rounds up: 5 graphs in 2 columns need 3 rows.
	int nrows = (ngraph + ncols - 1) / ncols;
	// hv mode uses a thinner border and no title bar; only the outer size differs, the graph area
	// is computed the same way.
	if (SysMon.hvflag) {
	    border_width = 3;
	    G_width = G_onewidth * ncols +
		grhgap * (ncols + 1);
	    G_height = G_oneheight * nrows +
		grvgap * nrows  - 2 + timegap;
	    Gm_width = G_width + (border_width * 2);
	    Gm_height = G_height + (border_width * 2);
	} else {
	    G_width = G_onewidth * ncols +
		grhgap * (ncols + 1);
	    G_height = G_oneheight * nrows +
		grvgap * nrows  - 2 + timegap;
	    Gm_width = G_width + (border_width * 2);
	    Gm_height = G_height + (border_width * 2) + title_height;
	}

	// Drops the previous image and contexts before allocating one of the new size.
	freeImage();

	if ((imbuf = sysMon.createImage(Gm_width, Gm_height)) == null) {
	    grError("imbuf is null");
	    return;
	}

	gcm = imbuf.getGraphics();
	if (gcm == null) {
	    grError("gc is null");
	    return;
	}
	// Setting the font on gcm first lets gc, created from it, inherit the font.
	gcm.setFont(new Font(fontname, Font.PLAIN, CHARHT));

	// the graph area sits below the title bar, except in hv mode
       if (SysMon.hvflag) {
           gc = gcm.create(border_width, border_width,
                G_width, G_height);
       } else {
   	    gc = gcm.create(border_width, border_width + title_height,
   	 	    G_width, G_height);
       }

	if (gc == null) {
	    grError("gc is null");
	    return;
	}

	// Needs gc, so it runs only after the child context exists.
	drawGraphBorder();

	setSize(Gm_width, Gm_height);
    }

    public void setTime(String str) {
	// An 8-character box is cleared first so a shorter time leaves no leftover characters.
	drawLetter(time_x,  time_y, 8, 0, str);
    }

    /**
     * Second status line, 20 pixels above the bottom of the graph area; the text is kept for
     * redrawing after a relayout.
     */
    public void putMSG2(String str) {

	// These locals shadow the msg_x and msg_y fields used for the message mark.
	int msg_x = 4;
	int msg_y = G_height - 20;

	if (SysMon.debugflag) System.out.println(wintitle + ": " + str);

	gc.setColor(indicolor);
	gc.fillRect(0, msg_y - 10, G_width, 17);

	gc.setColor(lettercolor);
	gc.drawString(str, msg_x, msg_y + 2);
	sv_msg2 = str;
	repaint();
    }

    /**
     * Bottom status line; the cross drawn by stop ends above it, so the text stays readable over a
     * stopped graph.
     */
    public void putMSG(String str) {
	int msg_x = 4;
	int msg_y = G_height - 3;

	if (SysMon.debugflag) System.out.println(wintitle + ": " + str);

	gc.setColor(indicolor);
	gc.fillRect(0, msg_y - 10, G_width, 13);

	gc.setColor(lettercolor);
	gc.drawString(str, msg_x, msg_y);
	sv_msg = str;
	repaint();

	// Debug aid: prints where the message came from.
	if (SysMon.stackdumpflag) {
	    System.out.println(str);
	    Thread.currentThread().dumpStack();
	}
    }

    /**
     * Graphics.finalize disposes each context and Image.flush releases the image's resources
     * before the references are dropped.
     */
    public void freeImage() {
	if (gcm != null) {
	    gcm.finalize();
	    gcm = null;
	}
	if (gc != null) {
	    gc.finalize();
	    gc = null;
	}
	if (imbuf != null) {
	    imbuf.flush();
	    imbuf = null;
	}
    }

    /**
     * Ignored unless connected; an unchanged mode causes no redraw.
     */
    public void setLineMode(int new_line_mode) {

	if (cs_state != STAT_CONNECTED) return;

	if (line_mode == new_line_mode) return;

	line_mode = new_line_mode;

	setValues(ACTION_MODE);
    }

    public void clearGraph() {
	setValues(ACTION_CLEAR);
    }

    /**
     * Runs inside setValues. With sd_num at 0 redrawDots draws nothing, so the plots restart empty
     * at their initial scales.
     */
    public void clearGraph_impl() {
	int i;

	sd_num = 0;
	sd_idx = 0;

	cur_msgflag = false;

	for (i = 0; i < ngraph; i++) {

	    g_curmax[i] = g_initmax[i];
	    dotscale[i] = height / (float)g_curmax[i];
	    f_maxhit[i] = false;

	    sv_first[i] = true;
	    selected[i] = false;
	}
	drawGraphBorder();
	drawGraphContent();
	repaint();
    }

    /**
     * Without SysMon.im_msg a red box around "M" is drawn instead; clearing covers the 14 by 15
     * area either mark uses.
     */
    public void setMSG_flag (boolean flag) {
	if (flag) {
	    if (SysMon.im_msg == null) {
		gc.setColor(Color.red);
		gc.drawRect(msg_x - 2, msg_y - 2,
			CHARWD + 4, 12 + 2);
		drawLetter(msg_x, msg_y, 0, 0, "M");
	    } else {
		gc.drawImage(SysMon.im_msg,
			     msg_x - 2, msg_y - 2, this);
	    }
	} else {
	    gc.setColor(bgcolor);
	    gc.fillRect(msg_x - 2, msg_y - 2, 14, 12 + 3);
	}
	cur_msgflag = flag;
    }

    /**
     * Draws nothing unless connected, but always repaints.
     */
    public void setSound_flag (boolean flag) {
	if (cs_state == STAT_CONNECTED) {
	    if (flag) {
		if (SysMon.im_sound == null) {
		    drawLetter(sound_x, sound_y, 0, 0, "S");
		    gc.drawRect(sound_x - 2, sound_y - 2,
			    CHARWD + 4, 12 + 2);
		} else {
		    gc.drawImage(SysMon.im_sound,
		      sound_x - 2, sound_y - 2, this);
		}
	    } else {
		gc.setColor(bgcolor);
		gc.fillRect(sound_x - 2, sound_y - 2,
			    14, 12 + 3);
	    }
	}
	repaint();
    }

    /**
     * Synchronized, so data, clear, mode and relayout requests draw one at a time; every branch
     * ends in repaint.
     */
    public synchronized void setValues (int action) {
	int i;

	if (action == ACTION_CLEAR) {
	    clearGraph_impl();
	    return;
	}

	// Frames are redrawn empty and the history is replayed in the new mode, including the
	// current-value bar.
	if (action == ACTION_MODE) {
	    for (i = 0; i < ngraph; i++) {
		drawOneGraph(i, false);
		redrawDots(i, true);
	    }
	    repaint();
	    return;
	}

	if (action == ACTION_REINITGRAPH) {
	    // Read before initGraph, which resets sd_num to 0.
	    int oldsd_num = sd_num;

	    initGraph();

	    // Content is drawn only if the graph had data or is live; otherwise the area stays blank.
	    if ((oldsd_num != 0) || (cs_state == STAT_CONNECTED)) {
		drawGraphContent();
	    }

	    // The new image has no cross, so a stopped connection is marked again.
	    if ((cs_state == STAT_DISCONNECTED) ||
	      (cs_state == STAT_RETRYWAIT)) {
		stop();
	    }

	    if (sv_msg != null) {
		putMSG(sv_msg);
	    }

	    if (sv_msg2 != null) {
		putMSG2(sv_msg2);
	    }

	    repaint();
	    return;
	}

	// action == ACTION_DATA

	if (timeon != false) {
	    setTime(ginval_tm);
	}

	for (i = 0; i < ngraph; i++) {
	    int gi = gcv_idx[i];

	    // File-system graphs draw from the separate name and percentage fields instead of ginval.
	    if (gi == GraphCompWin.T_FS_TOP) {  // file system graph
		setFSValues (i,
		   ginval_fs_name[0],
		   ginval_fs_pcent[0],
		   ginval_fs_name[1],
		   ginval_fs_pcent[1],
		   ginval_fs_name[2],
		   ginval_fs_pcent[2]
		);
	    } else {

		// A changed size redraws that slot's title with the new size.
		if (PMEM2_VMEM3_flag) {
		    if (gridx[i] == GraphCompWin.T_PMEM && !pmem.equals(pmemsize)) {
			pmemsize = pmem;
			drawOneBorder(i, selected[i]);
		    }
		    if (gridx[i] == GraphCompWin.T_VMEM && !vmem.equals(vmemsize)) {
			vmemsize = vmem;
			drawOneBorder(i, selected[i]);
		    }
		}

		// Saving comes first because it may rescale, and drawValues then uses the new dotscale.
		if (sd_flag[i] != false) {
		    saveValue(i, ginval[gcv_idx[i]]);
		}
		drawValues(i, ginval[gcv_idx[i]]);
	    }
	}

	// The mark is drawn when the flag turns on; a false flag does not erase it here.
	if (msgflag != false && cur_msgflag != msgflag) {
	    setMSG_flag(msgflag);
	}

	// All slots wrote at the same sd_idx; e.g. with history 100 index 99 wraps to 0. sd_num stops
	// at history, so a full ring holds history samples.
	sd_idx ++;
	if (sd_idx >= history) sd_idx = 0;

	if (sd_num < history) sd_num++;
 
	repaint();
    }

    /**
     * Stores the sample at sd_idx and rescales on the last series only. A value above the current
     * maximum raises it, e.g. 130 over 100 gives 200. Once raised, any value other than the
     * maximum rescans history and may shrink the scale, never below g_initmax, clearing f_maxhit
     * on reaching it.
     */
    private void saveValue(int idx, int vals[]) {
	int i;
	int v;
	int ngri;
	int newmax = 0;

	ngri = ngr[idx];
	for (i = 0; i < ngri; i++) {
	    savedata[idx][i][sd_idx] = vals[i];
	}

	v = vals[ngri - 1];

	if (v > g_curmax[idx]) {
	    f_maxhit[idx] = true;
	    newmax = v;
	    setSoftMax(idx, newmax);
	} else if ((v != g_curmax[idx]) && (f_maxhit[idx] != false)) {
	    newmax = getMaxValue(idx);
	    newmax = getAdjust_max(idx, newmax);
	    // Redrawing happens only when the rounded maximum actually changes.
	    if (newmax != g_curmax[idx]) {
		if (newmax <= g_initmax[idx]) {
		    f_maxhit[idx] = false;
		    setSoftMax(idx, g_initmax[idx]);
		} else {
		    setSoftMax(idx, newmax);
		}
	    }
	}
    }

    /**
     * Largest value of the last series over stored history, including the sample just written at
     * sd_idx and not yet counted in sd_num. Before the ring is full it reads indices 0 to sd_num,
     * e.g. 0, 1, 2 for sd_num 2; once full it reads all history entries starting at sd_idx.
     */
    private int getMaxValue(int idx) {
	int maxv = 0;
	int i;
	int j;
	int k;
	int cnt;

	i = ngr[idx] - 1;
	if (sd_num < history) {
	    j = 0;
	    cnt = sd_num + 1;
	} else {
	    j = sd_idx;
	    cnt = sd_num;
	}
	for (k = 0; k < cnt; k++) {
	    int v = savedata[idx][i][j];

	    if (v > maxv) {
		maxv = v;
	    }
	    j++;
	    if (j >= history) j = 0;
	}
	return(maxv);
    }

    /**
     * Rounds the maximum, rescales and redraws the slot's frame with all saved dots at the new
     * scale.
     */
    private void setSoftMax(int idx, int newmax) {
	newmax = getAdjust_max(idx, newmax);
	g_curmax[idx] = newmax;
	dotscale[idx] = height / (float)g_curmax[idx];
	drawOneGraph(idx, true);
	return;
    }


    /**
     * Draws up to three file-system rows 23 pixels apart: the percentage right-aligned in a
     * 4-character box, a 50-pixel bar and the name under it. A negative percentage leaves its row
     * blank.
     */
    public void setFSValues(int idx,
	String fs0,
	int pcent0,
	String fs1,
	int pcent1,
	String fs2,
	int pcent2
	) {
	// Locals shadow the fields with this slot's plot origin.
	int stx = this.stx + stxv_g[idx];
	int sty = this.sty + styv_g[idx];
	int i;
	int x;
	int y;
	int hpcd2;

	String fsnstr;
	String pcentstr;

	// Clears the cell below its 12-pixel title strip.
	gc.setColor(bgcolor);
	gc.fillRect(stxv_g[idx] + 1,
		    styv_g[idx] + 13,
		    G_onewidth - 2,
		    G_oneheight - 2 - 12);

	int nchar = 4;

	x = stx - 20;
	y = sty - 8;

	for (i = 0; i < 3; i++) {

	    if (i == 0) {
		fsnstr = fs0;
		hpcd2 = pcent0;
	    } else if (i == 1) {
		fsnstr = fs1;
		hpcd2 = pcent1;
	    } else {
		fsnstr = fs2;
		hpcd2 = pcent2;
	    }

	    // a negative percentage marks an unused slot
	    if (hpcd2 >= 0) {
		pcentstr = Integer.toString(hpcd2) + "%";

		// Right-aligns: "7%" in a 4-character box starts 2 character widths in.
		drawLetter(x - nchar * CHARWD, y - 2, nchar,
			   nchar - pcentstr.length(), pcentstr);

		String fsn = fsnstr;
		if (fsn.length() > FSNLEN) {
		    fsn = fsn.substring(0, FSNLEN);
		}

		gc.drawString(fsn, x + 4, y - 4 + 10 + 12);

		gc.setColor(indicolor);
		gc.drawRect(x + 4, y, 50, 6);

		// 90% or more draws in the second color.
		if (hpcd2 >= 90) {
		    gc.setColor(fg2color);
		} else {
		    gc.setColor(fg1color);

		}
		// Clamps the fill to its 50-pixel frame: width (p + 1) / 2 gives 0 for 0%, 25 for 50% and
		// 50 for 100%.
		if (hpcd2 > 100) hpcd2 = 100;

		gc.fillRect(x + 4, y + 1,
			((hpcd2 + 1) / 2), 5);
	    }
	    y += 23;
	}
    }

    /**
     * Draws one sample for a slot: the value text, the current-value bar and, with history,
     * scrolls the plot left one pixel and adds the new column at its right edge.
     */
    public void drawValues(int idx, int vals[]) {

	int stx = this.stx + stxv_g[idx];
	int sty = this.sty + styv_g[idx];
	int i;
	int ngri;
	int vv;
	int newvv[] = new int[MAX_NGR];
	float dotscale;
	String str;

	ngri = ngr[idx];
	if (gc == null) return;
	if (ngri == 0) return;

	// A first value of -1 blanks the cell below its title and draws nothing else.
	if (vals[0] == -1) {
	    /* blank screen */
	    gc.setColor(bgcolor);
	    gc.fillRect(stxv_g[idx] + 1,
			styv_g[idx] + 14,
			G_onewidth - 2,
			G_oneheight - 2 - 13);
	    return;
	}

	// The current-value bar sits to the right of the history plot.
	int cur_x = stx + 1;
	if (history > 0) cur_x = cur_x + history;

	// The TOP graphs label their first series, and VMEM labels its second. All others label the
	// last series.
	if (gridx[idx] == GraphCompWin.T_PS_TOP_WCPU) {
	    vv = vals[0];
	} else if (gridx[idx] == GraphCompWin.T_PS_TOP_HS) {
	    vv = vals[0];
	} else if (gridx[idx] == GraphCompWin.T_PS_TOP_RSS) {
	    vv = vals[0];
	} else if (gridx[idx] == GraphCompWin.T_PS_TOP_SZ) {
	    vv = vals[0];
	} else if (gridx[idx] == GraphCompWin.T_VMEM) {
	    vv = vals[1];
	} else {
	    vv = vals[ngri - 1];
	}

	// times 10 prints one decimal, e.g. 1234 becomes "123.4"; text longer than nchar loses its
	// last two characters.
	if (times[idx] == 10) {
	    str = Float.toString((float)vv / times[idx]);
	    int length;

	    if ((length = str.length()) > nchar[idx]) {
		str = str.substring(0, length - 2);
	    }
	} else {
	    str = Integer.toString(vv);
	}

	// Zero until drawGraphContent has placed the label.
	if (val_x[idx] != 0) {
	    drawLetter(val_x[idx], val_y[idx], nchar[idx], 0, str);
	}

	dotscale = this.dotscale[idx];
	for (i = 0; i < ngri; i++) {
	    // Rounded to the nearest pixel, e.g. 255 at 0.1 gives 26.
	    newvv[i] = (int)((vals[i])*dotscale + 0.5F);
	}

	// The bar stacks bands from the bottom: series 0 up to newvv[0], series 1 from there to
	// newvv[1], series 2 on to newvv[2], so series values are drawn as running totals.
	if (width != 0) {
	    gc.setColor(indicolor);
	    gc.drawLine(cur_x, sty,
			cur_x + width - 2, sty);
	    gc.setColor(bgcolor);
	    gc.fillRect(cur_x , sty + 1,
			width - 2, height - 1);

	    // With three series nothing is filled unless vals[2] is positive; with two or more,
	    // vals[1] likewise gates both lower fills.
	    if ((ngri < MAX_NGR) || (vals[2] > 0)) {
		int widthi = width - 2;
		if (ngri >= MAX_NGR) {
		    gc.setColor(fg3color);
		    gc.fillRect(cur_x,
			   sty + height - newvv[2],
			   widthi,
			   newvv[2] - newvv[1]);
		}
		if ((ngri < 2) || (vals[1] > 0)) {
		    if (ngri >= 2) {
			gc.setColor(fg2color);
			gc.fillRect(cur_x,
			   sty + height - newvv[1],
			   widthi,
			   newvv[1] - newvv[0]);
		    }
		    if (vals[0] > 0) {
			gc.setColor(fg1color);
			gc.fillRect(cur_x,
			   sty + height - newvv[0],
			   widthi,
			   newvv[0]);
		    }
		}
	    }
	}

	if (history > 0) {
	    int loopi;

	    // Shifts the plot left one pixel; the freed right column is cleared next.
	    gc.copyArea(stx + 1, sty,
			history - 1, height + 1, -1, 0);

	    gc.setColor(bgcolor);
	    gc.drawLine(stx + (history - 1), sty,
			stx + (history - 1), sty + height);

	    // Redraws the grid points in the new column at every fifth of the height, the bottom one
	    // in the border color.
	    loopi = height / 5;
	    gc.setColor(indicolor);
	    for (i = 0; i <= 5; i++) {
		int yy = sty + ( loopi * i);

		if (i == 5) {
		    gc.setColor(bdcolor);
		}
		gc.drawLine(stx + (history - 1), yy,
			    stx + (history - 1), yy);
	    }

	    if (line_mode == DRAW_LINE) {
		// First point after a reset is a single dot, having no previous column to join.
		if (sv_first[idx] != false) {
		    sv_first[idx] = false;
		    if (ngri >= 2) {
			if (ngri >= MAX_NGR) {
			    gc.setColor(fg3color);
			    gc.drawLine(stx + (history - 1),
					sty + height - newvv[2],
					stx + (history - 1),
					sty + height - newvv[2]);
			}
			gc.setColor(fg2color);
			gc.drawLine(stx + (history - 1),
				    sty + height - newvv[1],
				    stx + (history - 1),
				    sty + height - newvv[1]);
		    }
		    gc.setColor(fg1color);
		    gc.drawLine(stx + (history - 1),
				sty + height - newvv[0],
				stx + (history - 1),
				sty + height - newvv[0]);
		} else {
		    // Joins the previous column's heights in sv_vv to the new ones.
		    if (ngri >= 2) {
			if (ngri >= MAX_NGR) {
			    gc.setColor(fg3color);
			    gc.drawLine(stx + (history - 2),
					sty + height - sv_vv[idx][2],
					stx + (history - 1),
					sty + height - newvv[2]);
			}
			gc.setColor(fg2color);
			gc.drawLine(stx + (history - 2),
				    sty + height - sv_vv[idx][1],
				    stx + (history - 1),
				    sty + height - newvv[1]);
		    }
		    gc.setColor(fg1color);
		    gc.drawLine(stx + (history - 2),
				sty + height - sv_vv[idx][0],
				stx + (history - 1),
				sty + height - newvv[0]);
		}
	    } else {
		// Bar mode draws the stacked bands as one vertical line per series in the new column.
		if (ngri >= 2) {
		    if (ngri >= MAX_NGR) {
			gc.setColor(fg3color);
			gc.drawLine(stx + (history - 1),
				    sty + height - newvv[1],
				    stx + (history - 1),
				    sty + height - newvv[2]);
		    }
		    gc.setColor(fg2color);
		    gc.drawLine(stx + (history - 1),
				sty + height - newvv[0],
				stx + (history - 1),
				sty + height - newvv[1]);
		}
		gc.setColor(fg1color);
		gc.drawLine(stx + (history - 1),
			    sty + height,
			    stx + (history - 1),
			    sty + height - newvv[0]);
	    }
	    // Kept as the start of the next segment.
	    for (i = 0; i < ngri; i++) {
		sv_vv[idx][i] = newvv[i];
	    }
	}
    }

    public void setSelect(int idx, boolean flag) {
	drawOneBorder(idx, flag);
    }

    /**
     * Draws a two-pixel pink cross over the graph area, ending above the bottom message line; it
     * stays until the area is redrawn.
     */
    public void stop() {
	if (gc==null) return;

	gc.setColor(stopcolor);

	gc.drawLine(1, 1,
		    G_width - 2, G_height - 2 - 14);
	gc.drawLine(1, 2,
		    G_width - 2 - 1, G_height - 2 - 13);
	gc.drawLine(G_width - 1, 1,
		    1, G_height - 1 - 14);
	gc.drawLine(G_width - 1, 2,
		    1, G_height - 1 - 13);
	repaint();
    }


    /**
     * Clears the graph area, draws the status line, then places each cell in rows of ncols and
     * draws its title, frame and empty plot. Saved history is not replayed here.
     */
    public void drawGraphContent() {

	int i;

	gc.setColor(bgcolor);
	gc.fillRect(0, 0, G_width, G_height);
	// the blank image holds no message mark, so the next sample with the flag draws it again
	cur_msgflag = false;

	if (timeon != false) {
	    int dinterval = displayinterval;
	    // Before the server reports its interval, the configured one is shown.
	    if (dinterval == 0) dinterval = interval;

	    msg_x = 6;

	    sound_x = msg_x + 15;

	    time_x = sound_x + 15;
	    // Marks and time share one row, 4 pixels from the top when timegap is 18.
	    time_y = timegap - 14;

	    sound_y = msg_y = time_y;

	    // The interval follows the 8-character time, and the host name follows that.
	    drawLetter(time_x + (CHARWD * 9), time_y, 0,
		       0, "[" + dinterval + "]");
	    drawLetter(time_x + (CHARWD * 14) + +3, time_y, 0,
		       0, "- " + hostname);
	}

	if (soundflag != false) {
	    if (SysMon.im_sound == null) {
		drawLetter(sound_x, sound_y, 0, 0, "S");
		gc.drawRect(sound_x - 2, sound_y - 2,
			CHARWD + 4, 12 + 2);
	    } else {
		gc.drawImage(SysMon.im_sound,
		  sound_x - 2, sound_y - 2, this);
	    }
	}

	int ix = 0;
	int iy = 0;
	int ly = timegap;
	// iy is the column and ix counts cells in the row; both reset when the row fills and ly moves
	// down a cell plus grvgap. e.g. ncols 2 puts cells in columns 0, 1, then 0 of the next row.
	for(i=0;i<ngraph;i++) {
	    stxv_g[i] = G_onewidth * i + grhgap * (i + 1);
	    if (ncols == 0) {
		// single row
		stxv_g[i] = G_onewidth * i + grhgap * (i + 1);
		styv_g[i] = timegap;
	    } else {
		stxv_g[i] = G_onewidth * iy + grhgap * (iy + 1);
		styv_g[i] = ly;
		iy++;
		ix++;
		if (ix == ncols) {
		    ix = 0;
		    iy = 0;
		    ly += G_oneheight + grvgap;
		}
	    }

	    gc.setColor(bdcolor); 
	    drawOneBorder(i, false);
	    
	    // The value text sits 13 pixels above the plot top, below the title strip.
	    val_y[i] = sty + styv_g[i] - 13;
	    val_x[i] = stx + stxv_g[i] + 6;

	    drawOneGraph(i, false);
	}
    }

    /*
     *  Draw one Key pad border
     */
    void drawOneBorder(int idx, boolean flag) {

	// Clears the title strip so a shorter title leaves nothing behind.
	gc.setColor(bgcolor); 
	gc.fillRect(stxv_g[idx], styv_g[idx], 
		G_onewidth - 1, 12);

	// Selected slots get a doubled red frame; otherwise the outer ring is erased and a single
	// black frame drawn. Frames start 5 pixels below the cell top, so the title sits on the top
	// edge.
	if (flag != false) {

	    gc.setColor(selectcolor); 
	    gc.drawRect(stxv_g[idx], styv_g[idx] + 5,
		    G_onewidth - 1, G_oneheight - 1 - 5);
	    gc.drawRect(stxv_g[idx] - 1, styv_g[idx] + 5 - 1,
		    G_onewidth - 1 + 2, G_oneheight - 1 - 5 + 2);

	    gc.setColor(bdcolor); 
	} else {
	    gc.setColor(bgcolor); 
	    gc.drawRect(stxv_g[idx] - 1, styv_g[idx] + 5 - 1,
		    G_onewidth - 1 + 2, G_oneheight - 1 - 5 + 2);
	    gc.setColor(bdcolor); 
	    gc.drawRect(stxv_g[idx], styv_g[idx] + 5,
		    G_onewidth - 1, G_oneheight - 1 - 5);
	}

	// Delta graphs pad the title with spaces after "[" and draw a triangle in that gap.
	if (sysMon.gcwin.delta[gridx[idx]] == true) {
	    String str;
	    if (unit[idx] != null) {
		str = "[  " + title[idx] + " " + "(" + unit[idx] + ")]";
	    } else {
		str = "[  " + title[idx] + "]";
	    }

	    drawLetter(stxv_g[idx] + 8, styv_g[idx],
		       str.length(), 0, str);

	    drawDelta(stxv_g[idx] + 8  + CHARWD, styv_g[idx] + CHARHT);
	} else {
	    String str;
	    // Memory titles show the current size once known, in place of the unit.
	    if (gridx[idx] == GraphCompWin.T_PMEM && pmemsize != null) {
		str = "[" + title[idx] + " " + pmemsize + "]";
	    } else if (gridx[idx] == GraphCompWin.T_VMEM && vmemsize != null) {
		str = "[" + title[idx] + " " + vmemsize + "]";
	    } else if (unit[idx] != null) {
		str = "[" + title[idx] + " " + "(" + unit[idx] + ")]";
	    } else {
		str = "[" + title[idx] + "]";
	    }

	    drawLetter(stxv_g[idx] + 8, styv_g[idx],
		       str.length(), 0, str);
	}
    }

    /*
     *  Draw Graph border
     */
    void drawGraphBorder() {
	// Draws the window frame and title bar on gcm, then clears the graph area through gc, so gc
	// must already exist.
	int landx, landy;
	int sttx = 0;

	// in hv mode only the outer frame is drawn
	if (SysMon.hvflag) {
	    gcm.setColor(bgcolor);
        gcm.fillRect(0, 0, Gm_width - 1, Gm_height - 1);
        gcm.setColor(bdcolor);
        gcm.drawRect(0, 0, Gm_width - 1, Gm_height - 1);

        return;
	}
          

	// The title bar fills the full width inside the border.
	gcm.setColor(bcolor_middle);
	gcm.fillRect(border_width, border_width,
		     Gm_width - border_width * 2, title_height);

	// The icon square is also mouseClicked's hit area.
	icon_w = title_height;
	icon_h = title_height;
	icon_x = border_width;
	icon_y = border_width;

	if (wintitle != null) {
	    int stty = (border_width + (title_height - CHARHT)) / 2 + 1;
	    sttx = icon_x + icon_w + 5;
	    gcm.setColor(titlecolor);
	    gcm.drawString(wintitle, sttx, stty + 11);
	}

	landx = icon_x + 5;
	landy = icon_y + (title_height / 2) - 2;
	// Small raised mark inside the icon square.
	makeBorderLine(landx, landy, 12, 4, false, 
		bcolor_top, bcolor_middle, bcolor_bottom);

	// Beveled frame around the whole image.
	makeBorderLine(0, 0, Gm_width, Gm_height, true,
		       bcolor_top, bcolor_middle, bcolor_bottom);

	// Light top-left and dark bottom-right edges make the title bar look raised.
	gcm.setColor(bcolor_top);
	gcm.drawLine(border_width, border_width,
		Gm_width - border_width, border_width);
	gcm.drawLine(border_width, border_width + 1,
		border_width, border_width + title_height - 2);

	gcm.setColor(bcolor_bottom);
	gcm.drawLine(Gm_width - border_width - 1, border_width + 1,
		Gm_width - border_width - 1, border_width + title_height - 1);
	gcm.drawLine(border_width + 1, border_width + title_height - 1,
		Gm_width - border_width - 2, border_width + title_height - 1);

	// A light and a dark line separate the icon from the title.
	gcm.setColor(bcolor_top);
	gcm.drawLine(sttx - 5, border_width + 1,
		sttx - 5, border_width + title_height - 1);
	gcm.setColor(bcolor_bottom);
	gcm.drawLine(sttx - 6, border_width + 1,
		sttx - 6, border_width + title_height - 1);
	gc.setColor(bgcolor);
	gc.fillRect(0, 0, G_width, G_height);
    }

    /**
     * Light color on top and left and dark on bottom and right give a raised edge; dbl_flag
     * doubles these, adds two middle-color rectangles and an inset groove in reversed colors.
     * dbl_flag is passed true only for the full frame at 0, 0.
     */
    void makeBorderLine(int x, int y, int w, int h, boolean dbl_flag,
	       Color top_color, Color middle_color, Color bottom_color) {

	gcm.setColor(top_color);

	gcm.drawLine(x, y,
		     x + w - 1, y);
	gcm.drawLine(x, y,
		     x, y + h - 1);

	if (dbl_flag != false) {
	    gcm.drawLine(x, y + 1,
			 x + w - 1, y + 1);
	    gcm.drawLine(x + 1, y,
			 x + 1, y + h - 1);
	}

	if (dbl_flag != false) {
	    int ixx = 2;
	    gcm.setColor(middle_color);
	    gcm.drawRect(x + ixx, y + ixx,
			 x + w - 2 * ixx  - 1, y + h - 2 * ixx - 1);
	    ixx += 1;
	    gcm.drawRect(x + ixx, y + ixx,
			 x + w - 2 * ixx  - 1, y + h - 2 * ixx - 1);
	}

	gcm.setColor(bottom_color);
	gcm.drawLine(x + w - 1, y + 1,
		     x + w - 1, y + h - 1);
	gcm.drawLine(x + 1, y + h - 1,
		     x + w - 1, y + h - 1);

	if (dbl_flag != false) {
	    gcm.drawLine(x + w - 2, y + 2,
			 x + w - 2, y + h - 1);
	    gcm.drawLine(x + 2, y + h - 2,
			 x + w - 1, y + h - 2);
	}

	if (dbl_flag != false) {

	    int x1 = w - 4 - 1;
	    int y1 = h - 4 - 1;

	    gcm.setColor(top_color);
	    gcm.drawLine(x1, 4,
			 x1, h - 4 - 1);
	    gcm.drawLine(4, y1,
			 w - 4 - 1, y1);

	    gcm.setColor(bottom_color);
	    gcm.drawLine(x + 4, y + 4,
			 x + 4, y + h - 1 - 4);
	    gcm.drawLine(x + 4, y + 4,
			 x + w - 1 - 4, y + 4);
	}
    }

    /*
     *  Draw one Graph
     */
    private void drawOneGraph(int idx, boolean redraw_flag) {
	// Redraws one slot's empty plot: clears it, prints the axis labels, draws axes, ticks, time
	// labels, grid lines and the current-value frame, and with redraw_flag replays saved history.
	int i;
	int gmax;
	int ngri;
	int sec;
	int min;
	int pos;
	int stx = this.stx + stxv_g[idx];
	int sty = this.sty  + styv_g[idx];
	// A tenth of the plot height, by integer division, e.g. 95 gives 9.
	int tick = height / 10;	// yoko shihyou
	String secs;
	String mins;

	ngri = ngr[idx];
	if (ngri == 0) return;

	gc.setColor(bgcolor);
	gc.fillRect(stx, sty, history + width, height + 1);

	gmax = g_curmax[idx];

	putGMaxValue(idx, gmax);


	// yoko shihyou
	gc.setColor(bdcolor);

	// The left and bottom axes are drawn only when there is a history plot.
	if (history == 0) {
	} else {
	    gc.drawLine(stx - 1, sty,
			stx - 1, sty + height);
	    gc.drawLine(stx - 1, sty + height,
			stx + W_width - width, sty + height);
	}

	// tate shihyou
	for(i=0;i<11;i++) {
	    // Eleven ticks: long at even positions, short at odd ones only when height is at least
	    // 100.
	    if (i%2==0) {
		gc.drawLine(stx - 5, sty + tick * i,
			stx - 1, sty + tick * i);
	    } else {
		if (height >= 100)
		    gc.drawLine(stx - 3, sty + tick * i,
			    stx - 1, sty + tick * i);
	    }
	}


	// tate key
	if (history > 0) {

	    // Wide plots get grey minor ticks every 10 pixels and, every 60 pixels leftwards from the
	    // right edge, a major tick labeled as mm:ss with displayinterval times its step count;
	    // e.g. displayinterval 5 and history 200 label 0 at 200, 00:05 at 140, 00:10 at 80 and
	    // 00:15 at 20.
	    if (history > 60) {

		gc.setColor(indicolor);
		i = 0;
		do {
		    if (i > 0) {
			gc.drawLine(stx - 1 + i, sty + height + 1,
				stx - 1 + i, sty + height + 4);
		    }
		    i += 10;
		} while (i <= history);

		gc.setColor(bdcolor);
		i = 0;
		pos = history;
		do {
		    int gap = displayinterval * i;
		    i++;

		    gc.drawLine(stx - 1 + pos, sty + height + 1,
			    stx - 1 + pos, sty + height + 5);

		    min = gap / 60;
		    sec = gap % 60;
		    mins = Integer.toString(min);
		    secs = Integer.toString(sec);
		    if (min < 10) mins = "0" + mins;
		    if (sec < 10) secs = "0" + secs;
		    if (gap == 0) {
			drawLetter(stx - 1 + pos - 3, sty + height + 1 + 7, 
				    0, 0, "0");
		    } else {
			drawLetter(stx - 1 + pos - 16, sty + height + 1 + 7,
				    0, 0, mins + ":" + secs);
		    }
		    pos = history - i * 60;		   
		} while (pos >= 0);
	    } else {

		// Narrower plots get only the 10-pixel ticks.
		i = 0;
		do {
		    gc.drawLine(stx - 1 + i, sty + height + 1,
			    stx - 1 + i, sty + height + 4);
		    i += 10;
		} while (i <= history);
	    }
	}

	gc.setColor(indicolor);
	// Grey grid lines at every second tick, five in all, across the history plot.
	for(i=0;i<10;i++) {
	    if (i%2==0)
		gc.drawLine(stx, sty + tick * i,
			stx + W_width - width, sty + tick * i);
	}

	// Frame of the current-value bar.
	if (history == 0) {
	    gc.drawRect(stx, sty, width - 1, height);
	} else {
	    gc.drawRect(stx + history, sty, width - 1, height);
	}

	if (redraw_flag != false)
	    redrawDots(idx, false);
    }

    /**
     * Skips the default background clear; paint covers the canvas with the image.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	// Nothing to show before initGraph has built the image.
	if (imbuf == null) return;

	g.drawImage(imbuf, 0, 0, this);
    }

    /**
     * Writes six y-axis labels from the maximum down to 0 in display units, right-aligned left of
     * the axis; e.g. maximum 1250 with times 10 gives 125, 100, 75, 50, 25, 0.
     */
    private void putGMaxValue(int idx, int gmax) {

	int stx = this.stx + stxv_g[idx];
	int sty = this.sty + styv_g[idx];
	int i;
	int adth, adtw;
	String str;
	int gmax2;

	gmax2 = gmax / times[idx];

	adth = height / 5;
	adtw = gmax2 / 5;

	for (i = 0; i <= 5; i++) {
	    str = Integer.toString(gmax2 - (adtw * i));
	    drawLetter(stx - 6 - 1 - nchar[idx] * CHARWD,
		       sty - 5 + adth * i,
		       nchar[idx], nchar[idx] - str.length (), str);
	}
	return;
    }

    /**
     * Draws a small upward-pointing triangle, rows 7, 7, 5, 5, 3, 3 and 1 pixels wide, ending a
     * few pixels above y.
     */
    private void drawDelta(int x, int y) {
	y--;
	gc.drawLine(x + 1, y - 2, x + 7, y - 2);
	gc.drawLine(x + 1, y - 3, x + 7, y - 3);
	gc.drawLine(x + 2, y - 4, x + 6, y - 4);
	gc.drawLine(x + 2, y - 5, x + 6, y - 5);
	gc.drawLine(x + 3, y - 6, x + 5, y - 6);
	gc.drawLine(x + 3, y - 7, x + 5, y - 7);
	gc.drawLine(x + 4, y - 8, x + 4, y - 8);
    }


    /**
     * Clears a box nchar characters wide and CHARHT tall at (x, y) when nchar is not zero, then
     * draws str shifted right by space characters; y is the box top, not the baseline. A negative
     * space, as when text is longer than its box, draws from x.
     */
    private void drawLetter(int x, int y, int nchar,
			    int space, String str) {
	int width;
	width = nchar * CHARWD;

	int topx = 0;
	if( space >= 0 ) topx = space * CHARWD;

	if (width != 0) {
	    gc.setColor(charbgcolor);
	    gc.fillRect(x, y, width, CHARHT);
	}
	gc.setColor(lettercolor);
	gc.drawString(str,
		      x + topx, y + drawyloc);
    }

    /**
     * Replays saved history for one slot at the current scale and line mode, newest sample at the
     * plot's right edge; with flag set it also refills the current-value bar. File-system slots
     * are redrawn from their last percentages instead.
     */
    void redrawDots(int idx, boolean flag) {

	int stx = this.stx + stxv_g[idx];
	int sty = this.sty + styv_g[idx];

	int ngri;
	int i, j;
	int cynt = history;
	int cyntlast;
	int selfdata[] = new int[cynt];
	int cur_sd_idx;
	float dotscale;


	ngri = ngr[idx];
	if (ngri == 0) {
	    setFSValues(idx,
	       ginval_fs_name[0],
	       ginval_fs_pcent[0],
	       ginval_fs_name[1],
	       ginval_fs_pcent[1],
	       ginval_fs_name[2],
	       ginval_fs_pcent[2]
	       );
	    return;
	}

	// No samples yet; zero history also keeps sd_num at 0.
	if (sd_num == 0) return;

	dotscale = this.dotscale[idx];

	// Series run from last to first, so series 0 is drawn on top.
	for (i = ngri - 1; i >= 0; i--) {
	    cynt = 0;
	    // Reads newest first, backwards from sd_idx - 1 with wrap; e.g. history 4, sd_idx 1 and
	    // sd_num 3 read 0, 3, 2.
	    cur_sd_idx = sd_idx - 1;
	    if (cur_sd_idx < 0) {
		cur_sd_idx = history - 1;
	    }
	    for (j = 0; j < sd_num; j++) {
		selfdata[cynt++] =
		    (int)(savedata[idx][i][cur_sd_idx --] * dotscale + 0.5F);
		if (cur_sd_idx < 0) {
		    cur_sd_idx = history -1;
		}
	    }
	    // The newest height becomes the start of the next line segment.
	    sv_vv[idx][i] = selfdata[0];

	    if (i == 2) {
		gc.setColor(fg3color);
	    } else if (i == 1) {
		gc.setColor(fg2color);
	    } else {
		gc.setColor(fg1color);
	    }
	    if (line_mode == DRAW_LINE) {
		cyntlast = sd_num - 1;
		// Each segment joins sample j + 1, one column left, to sample j.
		for (j = 0; j < cyntlast; j++) {
		    gc.drawLine(stx + (history - j - 1) - 1,
			sty + height - selfdata[j + 1],
			stx + (history - j - 1), sty + height - selfdata[j]);
		}
	    } else {
		for(j=0;j<sd_num;j++) {
		    gc.drawLine(stx + (history - j - 1), sty + height,
			stx + (history - j - 1), sty + height - selfdata[j]);
		}
	    }
	    // The bar is filled once per series; series 0 comes last, so its fill ends on top.
	    if (flag != false && (this.history > 0)) {
		int widthi = width - 2;
		int hist0_x = stx + history + 1;
		int currentval = selfdata[0];
		gc.fillRect(hist0_x, sty + height - currentval, widthi, currentval);
	    }
	}
	return;
    }

    /**
     * Rounds a raw maximum up to a scale step. Values up to g_initmax return it; otherwise the
     * first power of ten at or above the value sets the step one power below, e.g. 130 becomes
     * 200. From 1000 up, the quarter, half and three-quarter points past a power are steps too,
     * e.g. 1100 becomes 1250. With times 10 the search starts at 1000, so 50 becomes 100 rather
     * than 50. Values beyond the table come back unchanged.
     */
    private int getAdjust_max(int idx, int max) {
	int i;
	int maxtmp;
	int ymax = max;

	if (max <= g_initmax[idx]) {
	    return g_initmax[idx];
	}

	i = 1;
	if (times[idx] == 10) {
	    i = 2;
	}
	for(;i<9;i++) {
	    maxtmp = max;
	    if (maxtmp <= JSmultiGraph.max[i]) {
		maxtmp = (maxtmp + JSmultiGraph.max[i-1] - 1);
		ymax = maxtmp / JSmultiGraph.max[i-1] * JSmultiGraph.max[i-1];
		break;
	    }

	    if (i >= 2) {
		if (max <= JSmultiGraph.max[i]+JSmultiGraph.max[i]/4) {
		    ymax = JSmultiGraph.max[i] + JSmultiGraph.max[i]/4;
		    break;
		}
		if ( max <= JSmultiGraph.max[i]+JSmultiGraph.max[i]/2) {
		    ymax = JSmultiGraph.max[i] + JSmultiGraph.max[i]/2;
		    break;
		}
		if ( max <= JSmultiGraph.max[i]+JSmultiGraph.max[i]/4*3) {
		    ymax = JSmultiGraph.max[i] + JSmultiGraph.max[i]/4*3;
		    break;
		}
	    }
	}

	return ymax;
    }

    // MouseLisner
    public void mouseClicked(MouseEvent evt) {
	// A click on the title-bar icon opens the host menu; a click anywhere else stops the alert
	// sound.
	int pntx = evt.getX();
	int pnty = evt.getY();

	if (icon_x <= pntx && pntx <= (icon_x + icon_w) &&
	    icon_y <= pnty && pnty <= (icon_y + icon_h)) {
	    sysMon.showHostMenu(this, evt);
	} else {
	    sysMon.stopSound();
	}
    }
    public void mousePressed(MouseEvent evt) {
    }
    public void mouseReleased(MouseEvent evt) {
    }
    public void mouseEntered(MouseEvent evt) {
    }
    public void mouseExited(MouseEvent evt) {
    }

    /**
     * The field is cleared before closing, so a call made while p is closing finds no window.
     */
    void closeCmdWin() {
	if (cmdwin != null) {
	    CommandWin p = cmdwin;
	    cmdwin = null;
	    p.close();
	    sysMon.freeCommandWindow(p);
	}
    }

    /**
     * Closes the command window, then the connection, without a message.
     */
    void closeConnection() {
	closeCmdWin();
	closeConnection(null);
    }


    /**
     * Shows str on the message line when given.
     */
    void closeConnection(String str) {
	if (cs != null)
	    cs.close(null);

	if (str != null)
	    putMSG(str);
    }

    /**
     * The buffer is allocated once and given to CommSpec together with this object, the greeting
     * and the data request key.
     */
    private void initControl(int interval) {
	if (databuf == null) {
	    databuf = new byte[DATA_LEN];
	}

	cs = new CommSpec(this,
		  databuf, DATA_LEN, interval,
		  conMagic, reqDataKey);

    }

    /**
     * Starts a connection with the greeting chosen by SysMon.web_portflag; progress is reported
     * through the comm methods.
     */
    public void doConnect(String host, int port,
		    String loginPrompt, String passPrompt) {
	cs.democlient = false;
	self_stop = false;

	this.host = host;

	if(sysMon.web_portflag) {
            cs.setConMagic(conMagic_web);
	} else {
            cs.setConMagic(conMagic);
	}

	cs.connect(host, port, loginPrompt, passPrompt);

	return;
    }


    /**
     * Moves to STAT_TRYING; in hv mode the connection window shows the progress too.
     */
    public void commLookupHost() {
	String msg = "Looking up DNS...";
	cs_state = STAT_TRYING;
	putMSG(msg);
	if (SysMon.hvflag) {
	    sysMon.conwin.putMSG_S(msg);
	}
    }

    public void commTryConnect() {
	String msg = "Connecting...";
	putMSG(msg);
	if (SysMon.hvflag) {
	    sysMon.conwin.putMSG_S(msg);
	}
    }

    /**
     * Connection failed: mark the graph stopped and report.
     */
    public void commConFail(String msg) {
	cs_state = STAT_DISCONNECTED;
	stop();
	putMSG(msg);
	if (SysMon.hvflag) {
	    sysMon.conwin.putMSG(msg);
	}
    }

    public void commLoginFail(String msg) {
	cs_state = STAT_DISCONNECTED;
	stop();
	putMSG(msg);
	if (SysMon.hvflag) {
	    sysMon.conwin.putMSG(msg);
	}
    }

    /**
     * Also records the login in the connection window's history, in any mode.
     */
    public void commConOK() {
	String msg = "Connected and waiting for ACK";
	putMSG(msg);
	if (SysMon.hvflag) {
	    sysMon.conwin.putMSG_S(msg);
	}
	sysMon.conwin.addLoginHistory();
    }

    public void commLoginOK() {
	if (SysMon.debugflag) System.out.println(wintitle + ": Login OK");
    }

    /**
     * The socket timeout is set to the data interval plus the ping interval.
     */
    public void commDataInterval(int interval) {
	displayinterval = interval;
 	pinginterval = SysMon.pinginterval;
	cs.setSockTimeout(displayinterval + pinginterval);
    }

    /**
     * Clears old messages, moves to STAT_CONNECTED and in hv mode puts this canvas in the main
     * panel. The payload is the host name; procInit draws the first full content, and a failure
     * there closes the connection.
     */
    public void commConComplete(int len) {

	sv_msg = null;
	sv_msg2 = null;

	cs_state = STAT_CONNECTED;

	if (SysMon.hvflag) {
	    sysMon.conwin.tf_pass.setText("");

	    sysMon.mainp.removeAll();
	    sysMon.mainp.add(this);

	    sysMon.setTitle(sysMon.title + ": " + sysMon.hosttitle);
	    sysMon.resizeHV();
	}

	try {
	    procInit(databuf, len);
	} catch (Exception e) {
	    grError("procInit() failed: " + e.toString());
	    closeConnection();
	    e.printStackTrace();
	}
    }

    // demo client
    public void commDemoTerm(String msg) {
	// Demo session ended: marks CommSpec as a demo client, stops the graph and, in hv mode,
	// disables the connection menu items.
	cs.democlient = true;
	cs_state = STAT_DISCONNECTED;
	stop();
	putMSG(msg);
	putMSG2("Restart program");
	if (SysMon.hvflag) {
	    sysMon.m_connect_one.setEnabled(false);
	    sysMon.m_reconnect_uncon_host.setEnabled(false);
	    sysMon.m_stop_all.setEnabled(false);
	    sysMon.m_new_window.setEnabled(false);
	}
    }

    public int getRetryInterval() {
	return SysMon.retryinterval;
    }

    /**
     * Moves to STAT_RETRYWAIT and shows the retry period on the second message line.
     */
    public void commRetryConnect(int second) {
	putMSG2("Reconnecting..., every " + second + " seconds");
	cs_state = STAT_RETRYWAIT;
    }

    /**
     * Always draws the stop mark and ends in STAT_DISCONNECTED. A live connection also stops the
     * command window and plays the end sound unless self_stop; otherwise a message beginning
     * "read:" is shown as "Invalid protocol".
     */
    public void commClose(String msg) {
	stop();

	if (cs_state == STAT_CONNECTED) {
	    if (cmdwin != null) cmdwin.stop();

	    if (msg != null) {
		putMSG(msg);
	    }

	    if ((soundflag != false) && (self_stop == false)) {
		sysMon.playSound_end(displayinterval);
	    }
	} else {
	    if (msg != null) {
		if (msg.startsWith("read:")) {
		    msg = "Invalid protocol";
		}
		putMSG(msg);
		if (SysMon.hvflag) {
		    sysMon.conwin.putMSG(msg);
		}
	    }
	}

	cs_state = STAT_DISCONNECTED;
    }

    /**
     * Handles one received command byte with its payload in databuf[0, len). False comes from
     * failed data parsing or an unknown command, both of which have already closed the connection.
     */
    public boolean commProcessData(byte command, int len) {

	// command-reception
 	if (pinginterval != SysMon.pinginterval) {
 	    pinginterval = SysMon.pinginterval;
 	    cs.setSockTimeout(displayinterval + pinginterval);
 	}

	// 'S' carries nothing to draw.
	if (command == 'S') {
	    ;
	} else if (command == 'D') {
	    if (procData(databuf, len) == false) return false;
	} else if (command == 'P' || command == 'p') {
	    if (cmdwin != null) {
		if (command == 'P')
		    cmdwin.ta_proc.setText(new String(databuf, 0, len));
		else
		    cmdwin.ta_proc.append(new String(databuf, 0, len));
	    }
	} else if (command == '.') {
	    // '.' ends the running command; 'f' passes a flag string.
	    if (cmdwin != null) cmdwin.cmdDone();
	} else if (command == 'f') {
	    if (cmdwin != null)
		cmdwin.setPSflag(new String(databuf, 0, len));
	} else {
	    grError("Unknown command: " + command + ": " +
		    new String(databuf, 0, len));
	    closeConnection();
	    return false;
	}
	return true;
    }

    private void procInit(byte databuf[], int len) {
	// The payload is the remote host name, shown on the status line by drawGraphContent.
	hostname = new String(databuf, 0, len);

	drawGraphContent();
	repaint();
    }

    /**
     * Token order is: time, message flag, then each graph index 0 to maxgraph-1 in turn. T_FS_TOP
     * carries three name/percent pairs. T_PMEM and T_VMEM are preceded by a size string. T_CPU and
     * T_PS_TOP_WCPU carry one trailing token. A missing token throws NoSuchElementException, which
     * is caught below. Leftover tokens are also rejected, and both close the connection.
     */
    private boolean procData(byte databuf[], int len) {
	StringTokenizer st;
	int i = 0;
	int dataint;
	String instr = null;

	// Reset per sample; set again by the message flag or by checkVal.
	sound_check = false;

	String strdat = new String(databuf, 0, len);

	if (SysMon.debuglogflag) {
	    System.out.println(wintitle + ":: " + strdat);
	}

	st = new StringTokenizer(strdat);

	try {
	    ginval_tm = st.nextToken();
	    instr = st.nextToken();
	    // Any nonzero flag turns msgflag on; the sound also needs the message check enabled.
	    dataint = Integer.parseInt(instr);
	    if (dataint == 0)
		msgflag = false;
	    else {
		msgflag = true;
		if (sysMon.sw.ckflag_msg) sound_check = true;
	    }

	    // Every graph type is read, shown or not, so token positions stay fixed.
	    for(i=0;i<maxgraph;i++) {
		if (i == GraphCompWin.T_FS_TOP) {  // file system graph
		    ginval_fs_name[0] = st.nextToken();

		    instr = st.nextToken();
		    dataint = Integer.parseInt(instr);
		    ginval_fs_pcent[0] = dataint;
		    // Only the first file system's percentage is checked against the threshold.
		    checkVal(GraphCompWin.T_FS_TOP, dataint);

		    ginval_fs_name[1] = st.nextToken();

		    instr = st.nextToken();
		    dataint = Integer.parseInt(instr);
		    ginval_fs_pcent[1] = dataint;

		    ginval_fs_name[2] = st.nextToken();

		    instr = st.nextToken();
		    dataint = Integer.parseInt(instr);
		    ginval_fs_pcent[2] = dataint;
		    // File systems skip the generic value and check steps below.
		    continue;
		}
		// The size string comes before the values.
		if (i == GraphCompWin.T_PMEM) {
		    pmem = st.nextToken();
		}
		if (i == GraphCompWin.T_VMEM) {
		    vmem = st.nextToken();
		}

		int ngrI = sysMon.gcwin.ngr[i];

		// With the flag off, the first value token of PMEM is skipped and only the second is kept.
		if (PMEM2_VMEM3_flag == false && i == GraphCompWin.T_PMEM) {
		    st.nextToken();

		    ginval[i][0] = Integer.parseInt(st.nextToken());
		} else if (PMEM2_VMEM3_flag == false && i == GraphCompWin.T_VMEM) {
		    int memused;
		    int memfree;
		    int memfreer;

		    // Used and free become per-mille of the third value, e.g. 512, 256 and 1024 give 500
		    // and 250.
		    memused = Integer.parseInt(st.nextToken());
		    memfree = Integer.parseInt(st.nextToken());
		    memfreer = Integer.parseInt(st.nextToken());

		    ginval[i][0] = (int)(((double)memused / memfreer) * 1000.0);
		    ginval[i][1] = (int)(((double)memfree / memfreer) * 1000.0);
		} else {
		    for (int k = 0; k < ngrI; k++) {
			instr = st.nextToken();
			dataint = Integer.parseInt(instr);
			ginval[i][k] = dataint;
		    }
		}
		if (i == GraphCompWin.T_CPU || i == GraphCompWin.T_PS_TOP_WCPU) {
		    st.nextToken();   // extra token, not used
		}
		// Checks the same series that drawValues labels.
		if (i == GraphCompWin.T_PS_TOP_WCPU || i == GraphCompWin.T_PS_TOP_HS ||
		    i == GraphCompWin.T_PS_TOP_RSS || i == GraphCompWin.T_PS_TOP_SZ) {
		    checkVal(i, ginval[i][0]);
		} else if (i == GraphCompWin.T_VMEM && PMEM2_VMEM3_flag) {
		    checkVal(i, ginval[i][1]);
		} else {
		    checkVal(i, ginval[i][ngrI - 1]);
		}
	    }
	} catch (NumberFormatException e) {
	    grError("Invalid number in procData (i=" + i +
		   "=>" + instr + "): " + strdat);
	    closeConnection();
	    return false;
	} catch (Exception e) {
	    grError(e.toString() + " in procData: " + strdat);
	    closeConnection();
	    return false;
	}

	// Leftover tokens are reported with the first one and close the connection.
	if (st.hasMoreTokens() == true) {
	    grError("Too many data: first extra data(" +
		   st.nextToken() + "): " + strdat);
	    closeConnection();
	    return false;
	}

	/* DATA FILL */
	setValues(ACTION_DATA);

	// Sound plays after drawing, only when sound is on and something asked for it.
	if (soundflag != false && sound_check != false) {
	    sysMon.playSound(displayinterval);
	}

	return true;
    }

    /**
     * Finds the slot of type i and compares the value with its alarm threshold, which must be
     * enabled and positive. Reaching it requests the sound and highlights the slot; falling below
     * removes the highlight. Frames are redrawn only when the state changes, and types not shown
     * are ignored.
     */
    private synchronized void checkVal(int i, int dataint) {
	int xgr = grloc[i];
	if (xgr == -1) return;
	if (sysMon.sw.ckflag[i] != false &&
		sysMon.sw.vals[i] > 0 &&
		dataint >= sysMon.sw.vals[i]) {

	    sound_check = true;
	    if (selected[xgr] == false) {
		selected[xgr] = true;
		setSelect(xgr, true);
	    }
	} else {
	    if (selected[xgr] != false) {
		selected[xgr] = false;
		setSelect(xgr, false);
	    }
	}
    }


    /**
     * Reports to SysMon, marks the graph stopped and shows the text on the message line.
     */
    void grError(String msg) {
	sysMon.winError(msg);
	stop();
	putMSG(msg);
    }
}
