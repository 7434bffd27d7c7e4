/*
 * Receives log messages over TCP and shows them in an AWT window. When the window first opens, the
 * command-line options are applied and a reader thread opens a server socket. That thread starts a
 * pool of worker threads, each accepting one connection at a time, and then becomes the beep
 * thread. Each worker reads a framed message made of a magic byte, an 80-byte header and a body,
 * and passes a one-line summary and a detail text to logMSG. logMSG keeps the detail texts in a
 * fixed-size ring buffer that is mirrored newest-first in the list. All threads run run() on this
 * one object and share its fields, while suspend and resume tie the workers and the beep thread to
 * menu actions such as Clear and Stop beep.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

class LogViewer extends Frame
  implements ActionListener, WindowListener, Runnable  {

/**
 * The first byte of every connection must equal this when checkmagic is nonzero; readByte consumes
 * it and does not store it in the buffer.
 */
final byte MAGIC = 3;
/**
 * Header length including the magic byte: arr[1..79] hold the rest of the header, so a message
 * body always starts at arr[80].
 */
final int HDRSIZE = 80;
/**
 * Offset from which the detail text is cut out of the buffer; header bytes before it are left out
 * of what the message popup shows.
 */
final int HDRSTART = 13;
final int	def_port=9812;

/**
 * Compared with header byte 1; any other value rejects the message.
 */
final int ver = 1;
String	version="LogViewer V10.6";

/**
 * Capacity of both the ring buffer sv_msgtab and the list. -m clamps it to 10..1000, but -S
 * maxnmsg does not, and it must be set before windowOpened allocates the buffer.
 */
int maxnmsg = 300;
/**
 * Per-read socket timeout in milliseconds; -S timeout is given in seconds and multiplied by 1000.
 */
int timeout	= 30000;
/**
 * Number of accept threads, created only the first time the server socket opens.
 */
int nthreads = 5;
/**
 * Largest body read per message; a larger declared length is cut to this and marked "-".
 */
int	bufsize = 16*1024;
/**
 * When zero the header is not parsed, and each connection is logged as raw data of up to bufsize
 * bytes.
 */
int checkmagic = 1;
boolean showmagicerror=false;

int	portnum=def_port;
/**
 * Written back to the sender when header byte 2 is nonzero.
 */
byte[]	ok_msg="OK!.".getBytes();

/**
 * Worker threads, suspended together after an OutOfMemoryError and resumed by Clear.
 */
Thread	[] thrtbl;
/**
 * Rows of ta_last; the option dialog only offers 3, 5, 10, 15, 20 and 25.
 */
int textlines = 3;
boolean	tofrontflag = true;
ServerSocket	sfd = null;
Thread	thr_reader, thr_sounder;

/**
 * Beeps per message: 0 off, 1 once, 10 ten times; the option dialog maps any value above 10 back
 * to "Sound On Continue".
 */
int	sound_mode = 1;
/**
 * Beeps still to play; doBeep sets it, the beep thread decrements it and Stop beep zeroes it.
 */
int	beepcount = 0;
MenuItem		m_exit,m_clear, m_change_port, m_option, m_version;
TextArea		ta_last;
String textfontname = "Monospaced";

PopupLWin	pw_port;
PopupLWin	pw_error;
PopupLWin	pw_msg;
PopupLWin	pw_version;
PopupLWin	pw_option;

Button		b_port_apply, b_port_cancel, b_error_close, b_msg_close;
Button		b_ver_close;
TextArea	ta_error;
TextArea	ta_msg;
TextField	tf_port;

CheckboxGroup	textsize_cbg;
CheckboxGroup	sound_cbg, winraise_cbg, msg_cbg;
Checkbox	ck_s_on_plus10;
Checkbox	ck_s_on_plus;
Checkbox	ck_s_on;
Checkbox	ck_s_off;

Checkbox	ck_s3, ck_s5, ck_s10, ck_s15, ck_s20, ck_s25;

Checkbox	ck_f_yes, ck_f_no;
Checkbox	ck_msg_yes, ck_msg_no;
Button		b_stop_sound,b_option_apply, b_option_cancel, b_sound_test;
String	title = "LogViewer";
/**
 * True until windowOpened has run once, so startup work happens only on the first open.
 */
boolean	starttime=true;
/**
 * Epoch second of the last message that started a beep round.
 */
long	sv_time;
/**
 * Default foreground of ta_last, captured in windowOpened so notes and Clear can undo the red
 * error color.
 */
Color	textcolor;
/**
 * in_service is true once the server socket is open; outofmem_flag stays set from an
 * OutOfMemoryError until Clear.
 */
boolean	in_service, outofmem_flag;

Label la_time, la_sound;
List li_msg;
String	argv[];
Date	tm;
Toolkit	tk;

/**
 * Ring buffer of detail texts. sv_msgtab_idx is the next slot to write and sv_msgtab_cnt counts
 * filled slots up to maxnmsg.
 */
String	sv_msgtab[];
int	sv_msgtab_idx, sv_msgtab_cnt;
Font	f = new Font(textfontname, Font.PLAIN, 11);

public static void main(String s[]) {	
	new LogViewer(s);
    }
/**
 * Only builds and shows the window; the service starts in windowOpened, so options from the
 * arguments apply first.
 */
public LogViewer(String s[]){
Image im;
	im=Toolkit.getDefaultToolkit().getImage(getClass().getResource("ficon_logviewer-32.gif"));
	setIconImage(im);
	argv = s;
	setMenuBar();
	setMainGUI();
	setResizable(true);
	addWindowListener(this);
	setSize(600,300);
	doLayout();
	setVisible(true);
	tk = getToolkit();
	tm = new Date();
	}
void startService(){
	// The title gets a ":port" suffix only when the port differs from the default.
	if	(portnum != def_port)
		setTitle(title+":"+Integer.toString(portnum));
	else
		setTitle(title);
	thr_reader = new Thread(this);
	thr_reader.start();
	}

/**
 * Reached only when doReader returns, which happens only when the server socket cannot be opened,
 * because the loops in doService and doSounder never end. Clearing thr_reader re-enables Change
 * Port.
 */
public void run(){
	doReader();
	thr_reader = thr_sounder = null;
	in_service = false;
	logMSG_error("LogViewer stopped");
	m_change_port.setEnabled(true);
	}

/**
 * The first thread to enter finds sfd null and sets up the service; the workers it starts find sfd
 * set and go straight to doService. After a failed bind sfd stays null, so a later Apply in the
 * port dialog tries again.
 */
public void doReader() {
	if (sfd==null) {
		try {	sfd = new ServerSocket(portnum,128);
			} catch (Exception e) {
			winError("ERROR: port # " + portnum + " : " + e.toString());
			return;
			}
		if (pw_port != null)
			pw_port.showUp(false, null);
		m_change_port.setEnabled(false);
		in_service = true;
		if	(thrtbl==null){
			thrtbl = new Thread [nthreads];
			for(int k=0; k<nthreads; k++){
				thrtbl[k] = new Thread(this);
				thrtbl[k].start();
				}
			}
		logMSG_note("LogViewer is started on port # "+ portnum);
		// The reader never returns from doSounder; from here on it serves only as the beep thread.
		doSounder();
		}
	doService();
	}

private void doService(){
Socket		fd=null;
DataInputStream	in=null;
// Each worker owns its buffer, sized for the header plus the longest body plus 16 bytes.
byte	[] arr = new byte [bufsize+HDRSIZE+16];

	while (true) {
		try { // to protect the case of OutofMemoryError
			try {
				fd = sfd.accept();
				// The timeout applies to each read, so a stalled sender ends readN early instead
				// of blocking this worker.
				fd.setSoTimeout (timeout);
				in = new DataInputStream (fd.getInputStream());
				tm.setTime(System.currentTimeMillis());
				la_time.setText(tm.toString());
				getMessage(in, arr, fd);
				} catch (Exception e){
				winError("ERROR: " + e.toString());
				}
			// One connection carries one message; streams are closed whether or not it was read
			// correctly.
			try {	if (in!=null) {in.close(); in=null;} 
				}catch (Exception e) {}
			try {	if	(fd!=null) {fd.close(); fd=null;} 
				}catch (Exception e) {}
			} catch(OutOfMemoryError e){
			// Warns only once; the flag keeps later errors quiet until Clear resets it.
			if	(!outofmem_flag) {
				String s="Out of Memory; Please clear messages using [Edit->Clear] menu";
				winError(s);
				logMSG_error(s);
				}
			outofmem_flag = true;
			try {	if (in!=null) {in.close(); in=null;} 
				}catch (Exception e1) {}
			try {	if	(fd!=null) {fd.close(); fd=null;} 
				}catch (Exception e1) {}
			// Threads are suspended only while thr_reader is set; otherwise the loop goes on
			// accepting.
			if	(thr_reader==null) continue;
			// the others first, so none is left running and none is suspended again after Clear
			for(int i = 0; i < nthreads; i++)
				if (thrtbl[i] != Thread.currentThread()) thrtbl[i].suspend();
			// Clear resumes every worker, including this one, through logMSG with flag 1, which
			// also clears outofmem_flag.
			Thread.currentThread().suspend();
			}
		}
	}


/**
 * Reads one message and logs it. It returns false when the magic, version or token count is wrong
 * or an exception occurs, and in those cases no reply is sent and the window is not raised.
 */
private boolean getMessage
	(DataInputStream in, byte[] arr, Socket fd) {
int		len, i, n = 0, lnum = 0, mlen = 0;
byte	vr = 0, wflag = 0;
String	remark = "", who = null;
String	stno, date, time;

	try {
		who = fd.getInetAddress().getHostAddress();
		if	(checkmagic != 0) {
			try {
			// readByte throws EOFException when the peer closes without sending anything, which is
			// handled below as zero-length input.
			if	(in.readByte() != MAGIC)  {
				if	(showmagicerror) {
					String errmsg = "ERROR: Invalid input:"
					+ " magic number error from "+who;
					logMSG(errmsg, errmsg, 0);
					}
				return false;
				}
			} catch (EOFException e) {
				if	(showmagicerror) {
					String errmsg = "ERROR: Invalid input (length=0)"
					+ " from "+who;
					logMSG(errmsg, errmsg, 0);
					}
				return false;
				}
			// The header fills arr[1..79]; arr[0] is never written.
			in.readFully(arr, 1, HDRSIZE - 1);
			// A missing '-' in the last header byte is only reported, and the message is still
			// processed.
			if	(arr[HDRSIZE - 1] != '-' && showmagicerror) {
				String errmsg = "ERROR: Invalid input (frame error)"
					+ " from " + who;
				logMSG(errmsg, errmsg, 0);
				}
			vr = arr[1];
			wflag = arr[2];
			if	(ver != vr) {
				String errmsg = "ERROR: Version mismatched:"
					+ " here=" + ver + ", there=" + vr;
				logMSG(errmsg, errmsg, 0);
				return false;
				}
			// Bytes 3 to 79 must split on whitespace into exactly seven tokens: body length, line
			// number, a skipped field, stno, date, time, and a seventh that is never read.
			String hdr = new String(arr, 3, HDRSIZE - 3);
			StringTokenizer t = new StringTokenizer(hdr);
			if	(t.countTokens() != 7) {
				String errmsg = "Invalid input from "+who + ": "+hdr;
				logMSG(errmsg, errmsg, 0);
				return false;
				}
			len = Integer.parseInt (t.nextToken());
			// For example, a declared 20000 with bufsize 16384 reads 16384 bytes and marks the
			// line "-".
			if	(len > bufsize) {
				len = bufsize;
				remark = "-";
				}
			lnum = Integer.parseInt(t.nextToken());
			t.nextToken();
			stno = t.nextToken();
			date = t.nextToken();
			time = t.nextToken();
			i = who.length();
			int idx = HDRSTART + 49;
			arr[idx - 4] = ' ';
			arr[idx - 3] = 'I';
			arr[idx - 2] = 'P';
			arr[idx - 1] = ' ';
			int k;
			for(k=0; k < i; k++)
				arr[idx + k] = (byte)who.charAt(k);
			arr[idx + k] = (byte)' ';
			} else {
			// Raw mode has no header, so wflag stays 0, no reply is sent, and the summary fields
			// read "?".
			len = bufsize;
			stno =  date = time = "?";
			}
		// n can fall short of len on end of stream, a timeout or a read error.
		n = readN(in, arr, HDRSIZE, len);
		// The summary uses the body up to its first newline: "disk full\nmore" gives mlen 9, and a
		// body without a newline gives mlen n.
		for	(i=HDRSIZE; i<n + HDRSIZE; i++)
			if	(arr[i] == '\n') {
				mlen = i - HDRSIZE;
				break;
				}
		if	(i == n + HDRSIZE)
			mlen = n;
		// A short read marks the line "*", replacing any "-" from truncation.
		if	(n != len)
			remark = "*";
		// The summary reads "date time (lnum+remark) stno firstline"; the detail runs from arr[13]
		// to the end of the body.
		if	(checkmagic != 0)
		logMSG(date + " " + time + " ("
			+ (Integer.toString(lnum) + remark)+") "
			+ stno + " " + new String(arr, HDRSIZE, mlen),
			new String(arr, HDRSTART, HDRSIZE - HDRSTART + n), 0);
		else
		logMSG("**** raw data input: " + new String (arr, HDRSIZE, mlen),
			new String (arr, HDRSIZE, n), 0);
		} catch (Exception e) {
		String errmsg = "ERROR: "+e.toString()+" : from "+who;
		logMSG(errmsg, errmsg, 0);
		return false;
		}
	// Closing the output stream also closes the socket, so the later closes in doService have
	// nothing left to do.
	if (wflag != 0) {
		DataOutputStream out=null;
		try {	out=new DataOutputStream (fd.getOutputStream());
			out.write (ok_msg, 0, ok_msg.length);
			} catch (Exception e) { }
		try {	if	(out!=null) {out.close();}
			}catch (Exception e) {}
		}
	if	(tofrontflag) toFront();
	return true;
	}

/**
 * Loops because one read may return fewer bytes than asked. It stops at len bytes, end of stream
 * or any exception such as a socket timeout, and returns the count so far; len 0 returns 0 at
 * once.
 */
private int
readN(DataInputStream in, byte [] buf, int off, int len){
int s, count=0;
	try {
		while (true) {
			s=in.read(buf, off + count, len - count);
			if	(s == -1)
				break;
			count += s;
			if	(count == len)
				break;
			}
		} catch (Exception e) {}
	return	count;
	}


/**
 * Above the list sit the beep-mode label, the last-message time, the Stop beep button, ta_last and
 * a column heading. An action event on a list item shows that item's detail.
 */
void setMainGUI(){
Panel	py1 = new Panel(new BorderLayout());
Panel	py2 = new Panel(new BorderLayout());
Panel	py3 = new Panel(new BorderLayout());
Label	la1, la2;
	
	
	py3.add("West",la_sound = new Label(" [S] "));
	py1.add("West", la1 = new Label(" Time of Last Message:"));
	py3.add("East",b_stop_sound=new Button("Stop beep")); 
	b_stop_sound.addActionListener(this);
	la1.setFont(f);
	py1.add("Center", la_time = new Label());
	py3.add("Center",py1);
	la_time.setFont(f);
	py2.add("North",py3);
	ta_last=new TextArea();
	ta_last.setEditable(false);
	ta_last.setFont(f);
	ta_last.setRows(textlines);
	ta_last.setColumns(80);
	py2.add("Center", ta_last);
	la2 = new Label();
	la2.setFont(f);
	la2.setText(" Date      Time     Line [Host] message");
	py2.add("South", la2);
	add("North", py2);
	li_msg=new List(10);
	li_msg.addActionListener(this);
	li_msg.setFont(f);
	add("Center", li_msg);
	}

/**
 * Each item reports to actionPerformed, which tells them apart by the stored MenuItem fields.
 */
void setMenuBar(){
MenuBar	mb = new MenuBar();
Menu	m = new Menu("File");
MenuItem mi = new MenuItem("Exit");
	mi.addActionListener(this);
	m_exit=mi;
	m.add(mi);
	mb.add(m);
	m=new Menu("Edit");
	mi=new MenuItem("Change Port #");
	mi.addActionListener(this);
	m_change_port = mi;
	m_change_port.setEnabled(true);
	m.add(mi);
	mi=new MenuItem("Clear Messages");
	mi.addActionListener(this);
	m_clear=mi;
	m.add(mi);
	mb.add(m);
	m=new Menu("Option");
	mi=new MenuItem("Option");
	mi.addActionListener(this);
	m_option=mi;
	m.add(mi);
	mi=new MenuItem("Version Info");
	mi.addActionListener(this);
	m_version=mi;
	m.add(mi);
	mb.add(m);
	setMenuBar(mb);
	}


/**
 * The option dialog is built once. actionPerformed sets its checkboxes from the current fields
 * each time it opens and reads them back on Apply.
 */
private PopupLWin PW_Option(){
Panel	py1 = new Panel(new BorderLayout());
Panel	py1_1 = new Panel(new BorderLayout());
Panel	py1_1_1 = new Panel(new GridLayout(1,0));

	sound_cbg = new CheckboxGroup();
	py1_1_1.add (ck_s_on_plus	= new Checkbox("Sound On Continue",
		sound_cbg, false));
	py1_1_1.add (ck_s_on_plus10	= new Checkbox("Sound On Ten times",
		sound_cbg, false));
	py1_1_1.add (ck_s_on	= new Checkbox("Sound On One time",
		sound_cbg, true));
	py1_1_1.add (ck_s_off	= new Checkbox("Sound Off", 
		sound_cbg, false));
	py1_1.add("North", new Label("Type of Sound", Label.CENTER));
	Panel	py_x = new Panel ();
	py_x.add(py1_1_1);
	py1_1.add("Center", py_x);
	b_sound_test	= new Button("Play sound for test");
	b_sound_test.addActionListener(this);
	Panel	py_y = new Panel(new BorderLayout());
	py_y.add("East", b_sound_test);
	py_y.add("South", new Label());
	py1_1.add("South",py_y); 
 
	Panel	py1_2 = new Panel(new BorderLayout());
	Panel	py1_2_1 = new Panel(new GridLayout(1,0));
	textsize_cbg = new CheckboxGroup();
	py1_2_1.add (ck_s3	= new Checkbox("3",
		textsize_cbg, true));
	py1_2_1.add (ck_s5	= new Checkbox("5",
		textsize_cbg, false));
	py1_2_1.add (ck_s10	= new Checkbox("10",
		textsize_cbg, false));
	py1_2_1.add (ck_s15	= new Checkbox("15",
		textsize_cbg, false));
	py1_2_1.add (ck_s20	= new Checkbox("20",
		textsize_cbg, false));
	py1_2_1.add (ck_s25	= new Checkbox("25",
		textsize_cbg, false));
	py_y.add("South", new Label());
	py_x = new Panel ();
	py_x.add (py1_2_1);
	py1_2.add("North", new Label(
		"The number of rows for Textbox of Last Message",
		 Label.CENTER));
	py1_2.add("Center", py_x);
	py1_2.add("South", new Label());

	Panel	py1_3 = new Panel(new BorderLayout());
	Panel	py1_3_1 = new Panel(new GridLayout(1,0));
	winraise_cbg = new CheckboxGroup();
	py1_3_1.add (ck_f_yes	= new Checkbox("Yes",
		winraise_cbg, true));
	py1_3_1.add (ck_f_no	= new Checkbox("No",
		winraise_cbg, false));
	py_x = new Panel ();
	py_x.add (py1_3_1);
	py1_3.add("North", new Label(
	"Raise Window when receiving messages",
	Label.CENTER));
	py1_3.add("Center", py_x);
	py1_3.add("South", new Label());

	Panel	py1_4 = new Panel(new BorderLayout());
	Panel	py1_4_1 = new Panel(new GridLayout(1,0));
	msg_cbg = new CheckboxGroup();
	py1_4_1.add (ck_msg_yes	= new Checkbox("Yes",
		msg_cbg, false));
	py1_4_1.add (ck_msg_no	= new Checkbox("No",
		msg_cbg, true));
	py_x = new Panel ();
	py_x.add (py1_4_1);
	py1_4.add("North", new Label(
	"Display error messages on error of connection magic number",
	Label.CENTER));
	py1_4.add("Center", py_x);
	py1_4.add("South", new Label());

	Panel	py1_5 = new Panel();
	py1_5.add (b_option_apply	= new Button("Apply"));
	b_option_apply.addActionListener(this);
	py1_5.add (b_option_cancel	= new Button("Cancel"));
	b_option_cancel.addActionListener(this);

	Panel	py2 = new Panel (new GridLayout(0, 1));
	py2.add (py1_1);
	py2.add (py1_2);
	py2.add (py1_3);
	py2.add (py1_4);

	py_y = new Panel(new BorderLayout());
	py_y.add ("Center", py2);
	py_y.add ("South", py1_5);
	py1.add("North", py_y);
	PopupLWin pw = new PopupLWin(this,py1,false, title+": Option");
	pw.setResizable(true);
	return pw;  
	}

/**
 * Holds the detail text of a selected list entry; showMSG creates it on first use.
 */
private PopupLWin PW_MSG() {
Panel	py1=new Panel(new BorderLayout());
Panel	py2=new Panel();

	ta_msg=new TextArea();
	ta_msg.setRows(5);
	ta_msg.setColumns(80);
	ta_msg.setEditable(false);
	ta_msg.setFont(new Font(textfontname,Font.PLAIN,11));
	py1.add("Center",ta_msg);
	py2.add(b_msg_close=new Button("Close"));
	b_msg_close.addActionListener(this);
	py1.add("South",py2);
	PopupLWin pw=new PopupLWin(this,py1,false, title+": Message");
	pw.setResizable(true);
	return	pw;  
	}

/**
 * Creates ta_error, which is why logMSG checks ta_error for null before clearing it.
 */
private PopupLWin PW_Error() {
Panel 	py1=new Panel(new BorderLayout());
Panel	py2=new Panel();
Label	la1; 

	py1.add("North",la1=new Label("ERROR",Label.CENTER));
	la1.setBackground(Color.orange);
	py1.add("Center",ta_error=new TextArea());
	ta_error.setEditable(false);
	ta_error.setFont(f);
	ta_error.setRows(4);
	ta_error.setColumns(70);
	py2.add(b_error_close=new Button("Close"));
	b_error_close.addActionListener(this);
	py1.add("South",py2);
	PopupLWin pw=new PopupLWin(this,py1,false, title+": ERROR");
	pw.setResizable(true);
	return	pw;
	}


/**
 * The port typed here is applied by the b_port_apply branch of actionPerformed.
 */
private PopupLWin PW_Set_Port() {
Panel	py1 = new Panel (new BorderLayout());
Panel	py1_1,py1_2;

	py1_1=new Panel();
	py1_1.add (new Label("Port #:"));
	py1_1.add	(tf_port=new TextField(20));
	py1.add	("North", py1_1);

	py1_2 = new Panel();
	py1_2.add (b_port_apply = new Button ("Apply"));
	b_port_apply.addActionListener(this);

	py1_2.add (new Label("                    "));
	py1_2.add (b_port_cancel= new Button ("Cancel"));
	b_port_cancel.addActionListener(this);
	py1.add ("South", py1_2);
	PopupLWin pw = new PopupLWin(this, py1, false, title+": Change Port #");
	pw.setResizable(true);
	return pw;
	}

/**
 * Shows the version string in a dialog closed by b_ver_close.
 */
private PopupLWin PW_Version() {
Panel py1 = new Panel (new BorderLayout());
Panel py1_1;
	py1.add	("North", new Label(version, Label.CENTER));
	py1_1 = new Panel();
	py1_1.add	(b_ver_close = new Button("Close"));
	b_ver_close.addActionListener(this);
	py1.add	("South", py1_1);
	PopupLWin pw = new PopupLWin	(this, py1, false, title +": Version");
	pw.setResizable(true);
	return pw;
	}

/**
 * Suspends itself right away; each resume from doBeep beeps, then keeps beeping one second apart
 * while beepcount stays positive. With beepcount 10 that gives ten beeps. Stop beep zeroes the
 * count, so the check after the sleep suspends without another beep.
 */
void doSounder() {
	thr_sounder = thr_reader;
	thr_sounder.suspend();
	while (true)
		try {
			tk.beep();
			if	(--beepcount>0){
				Thread.sleep (1000);
				if (beepcount <= 0) {
					thr_sounder.suspend ();
					}
				continue;
				}
			thr_sounder.suspend();
			}
		catch (Exception e){
			winError("ERROR: "+e.toString());
			}
	}

/**
 * Runs under logMSG's lock for each stored message. Within one wall-clock second only the first
 * message starts a round, so a burst does not restart the count.
 */
void doBeep() {
long ct;
	if	(sound_mode > 0) {
		ct = System.currentTimeMillis() / 1000;
		if	(sv_time != ct) {
			sv_time = ct;
			beepcount = sound_mode;
			thr_sounder.resume();
			}
		}
	}
/**
 * flg selects the action: 0 stores a message, 1 clears everything, 2 shows the selected entry, and
 * anything else is reported. It is synchronized because workers add messages while the event
 * thread clears or reads them.
 */
private synchronized void logMSG
	(String msg1, String msg2, int flg){
	if	(flg == 0) {
		// When full, the bottom list entry is dropped and the slot about to be overwritten holds
		// the oldest text, so list and buffer stay in step.
		if	(sv_msgtab_cnt >= maxnmsg) {
			li_msg.remove(maxnmsg - 1);
			} else
				sv_msgtab_cnt++;
			ta_last.setText(msg2);
			sv_msgtab[sv_msgtab_idx++] = msg2;
			sv_msgtab_idx %= maxnmsg;
			// The newest entry always goes to list index 0, which displaySelectedMSG relies on.
			li_msg.add(msg1, 0);
			doBeep();
		} else if	(flg == 1) {
			if	(in_service)
				ta_last.setText("");
			la_time.setText("");
			if	(ta_error!=null)
				ta_error.setText("");
			clearLogMSG();
			// Workers suspended after an OutOfMemoryError are resumed only after the stored texts
			// have been released.
			if	(outofmem_flag) {
				ta_last.setForeground(textcolor);
				outofmem_flag = false;
				if	(thr_reader!=null)
					for	(int i = 0; i < nthreads; i++)
						thrtbl[i].resume();
				}
		} else if (flg == 2) {
			displaySelectedMSG();
			} else
				winError("ERROR: unknown type in logMSG;"
					+ " type=" + flg);
			}

/**
 * Maps a list index to a ring slot counting back from the newest. With maxnmsg 300 and
 * sv_msgtab_idx 5, index 0 gives slot 4 and index 10 gives -6, wrapped to 294.
 */
void displaySelectedMSG(){
int	i = li_msg.getSelectedIndex();
	i = sv_msgtab_idx - i - 1;
	if	(i < 0)
		i = maxnmsg + i;
		showMSG(sv_msgtab[i]);
	}
/**
 * Dropping the references lets the stored texts be reclaimed, which Clear needs for out-of-memory
 * recovery.
 */
void clearLogMSG(){
	if	(sv_msgtab_cnt > 0){
		for(int i=0; i<maxnmsg; i++){
			if	(sv_msgtab[i] != null) sv_msgtab[i] = null;
			}
		}
	if	(sv_msgtab_cnt > 0)
		li_msg.removeAll();
	sv_msgtab_cnt = sv_msgtab_idx = 0;
	}

/**
 * Red marks service errors; logMSG_note and Clear restore textcolor.
 */
void logMSG_error(String s){
	ta_last.setText(s);
	ta_last.setForeground(Color.red);
	}
void logMSG_note(String s){
	ta_last.setForeground(textcolor);
	ta_last.setText(s);
	}

/**
 * Creates the error dialog on first use and puts the newest error on top; it is synchronized
 * because workers and the event thread both report.
 */
private synchronized void  winError(String msg){
	if	(pw_error==null) {
		pw_error = PW_Error();
		pw_error.set_title(title+": ERROR");
		}
	ta_error.insert(msg + "\n", 0);
	pw_error.showUp(true, null);
	}
void showMSG(String msg){
	if	(pw_msg == null)
		pw_msg = PW_MSG();
	ta_msg.setText(msg);
	pw_msg.showUp(true, null);
	}

private void exitMP(){
	setVisible(false);
	System.exit(0);
	}

/**
 * Dispatches every button, menu and list action by comparing the event source with the stored
 * components.
 */
public void actionPerformed(ActionEvent evt){
Object	source = evt.getSource();

	if	(source.equals(m_exit)){
		exitMP();
		} else if(source.equals(m_option)){
			if	(pw_option==null){
				pw_option=PW_Option();
				}
			// A textlines value not in this chain leaves the previous checkbox selected.
			if	(textlines == 3)
				ck_s3.setState(true);
			else if	(textlines == 5)
				ck_s5.setState(true);
			else if	(textlines == 10)
				ck_s10.setState(true);
			else if	(textlines == 15)
				ck_s15.setState(true);
			else if	(textlines == 20)
				ck_s20.setState(true);
			else if	(textlines == 25)
				ck_s25.setState(true);

			if	(sound_mode > 10)
				ck_s_on_plus.setState(true);
			else if	(sound_mode == 10)
				ck_s_on_plus10.setState(true);
			else if (sound_mode == 1)
				ck_s_on.setState(true);
			else if (sound_mode == 0)
				ck_s_off.setState(true);
			if	(tofrontflag)
				ck_f_yes.setState (true);
			else
				ck_f_no.setState(true);
			if	(showmagicerror)
				ck_msg_yes.setState (true);
			else
				ck_msg_no.setState(true);
			pw_option.showUp(true, null);
		} else if	(source.equals(b_option_apply)){
			int tmpsize = textlines;
			Checkbox	cb = textsize_cbg.getSelectedCheckbox();
			if	(cb.equals(ck_s3))
				tmpsize = 3;
			else if	(cb.equals(ck_s5))
				tmpsize = 5;
			else if	(cb.equals(ck_s10))
				tmpsize = 10;
			else if	(cb.equals(ck_s15))
				tmpsize = 15;
			else if	(cb.equals(ck_s20))
				tmpsize = 20;
			else if	(cb.equals(ck_s25))
				tmpsize = 25;

			cb=sound_cbg.getSelectedCheckbox();
			if	(cb.equals(ck_s_on_plus)) {
				la_sound.setText(" [S+]");
				// A count this large keeps the beep thread going until Stop beep is pressed.
				sound_mode=1073741823;
			} else if (cb.equals(ck_s_on_plus10)) {
					la_sound.setText(" [S-]");
					sound_mode=10;
			} else if (cb.equals(ck_s_on)) {
					la_sound.setText(" [S]");
					sound_mode=1;
			} else if	(cb.equals(ck_s_off)) {
				la_sound.setText("");
				sound_mode=0;
				}
			// Packs only when the row count changed, since pack resizes the window.
			if	(tmpsize != textlines) {
				textlines = tmpsize;
				ta_last.setRows(textlines);
				pack();
				doLayout();
				}
			if(winraise_cbg.getSelectedCheckbox().equals(ck_f_yes))
				tofrontflag = true;
			else
				tofrontflag = false;
			if	(msg_cbg.getSelectedCheckbox().equals(ck_msg_yes))
				showmagicerror = true;
			else
				showmagicerror = false;
			pw_option.showUp(false, null);
		} else if (source.equals(b_option_cancel)) {
			pw_option.showUp(false, null);
		} else if (source.equals(b_sound_test)){
			tk.beep();
		} else if (source.equals(b_stop_sound)){
			beepcount=0;
		} else if (source.equals(m_change_port)){
			// A set thr_reader means the service is running, so the port can change only after a
			// failed start.
			if	(thr_reader != null) {
				winError("ERROR: LogViewer is active."
					+ " If you want to change port numner, stop first.");
				return;
				}
			if	(pw_port == null)
				pw_port = PW_Set_Port();
			pw_port.showUp(true, null);
		} else if (source.equals(b_port_apply)){
			try {
				String s=tf_port.getText().trim();
				// An empty field is ignored and a non-number is reported. Because sfd is still
				// null, startService binds the new port.
				if	(!s.equals("")) {
					portnum = Integer.parseInt(s);
					startService();
					}
				} catch (Exception e) {
				winError("ERROR: " + e.toString());
				}
		} else if (source.equals(b_port_cancel)){
			pw_port.showUp(false, null);
		} else if (source.equals(m_clear)){
			logMSG(null, null, 1);
		} else if (source.equals(b_error_close)){
			pw_error.showUp(false, null);
			ta_error.setText("");
		} else if (source.equals(b_msg_close)){
			pw_msg.showUp(false, null);
			ta_msg.setText("");
		} else if (source.equals(li_msg)){
			logMSG(null, null, 2);
		} else if (source.equals(m_version)){
			if	(pw_version == null)
				pw_version = PW_Version();
			pw_version.showUp(true, null);
		} else if (source.equals(b_ver_close))
			{pw_version.showUp(false, null);}
	}

public void windowClosing(WindowEvent e) {
		exitMP(); 
	}
/**
 * On the first open only, options are applied before the ring buffer is sized from maxnmsg and
 * before the service starts.
 */
public void windowOpened(WindowEvent e) {
	if  (starttime) {
		if (argv!=null) parseArg(argv);
		starttime = false;
		textcolor = ta_last.getForeground();
		sv_msgtab = new String[maxnmsg];
		startService();
		}
	}
public void  windowActivated(WindowEvent e) {}
public void  windowClosed(WindowEvent e) {}
public void  windowDeactivated(WindowEvent e) {}
public void  windowIconified(WindowEvent e) {}
public void  windowDeiconified(WindowEvent e) {}


/**
 * An option missing its value is reported and parsing goes on. An unknown option is reported and
 * the remaining arguments are ignored.
 */
private void parseArg(String arg[]) {
int	n = arg.length; 
	for	(int i = 0; i < n; i++) {
		if	(arg [i].equals("-p")) { 
			if	(i < n - 1) {
				try {
					portnum = Integer.parseInt (arg[++i]);
					} catch (Exception e) {
				winError("ERROR: -p option: " + e.toString());
						}
				} else
				winError("ERROR: -p option error");
		} else if	(arg[i].equals("-t")) {
			if	(i < n - 1)
				title = arg[++i];
			else
				winError("ERROR: -t option error");
		} else if	(arg[i].equals("-m")) {
			if	(i < n - 1) {
				try {
					maxnmsg = Integer.parseInt (arg[++i]);
					} catch (Exception e) {
						winError("ERROR: -m option: " + e.toString());
					}
				// Clamped to 10..1000: -m 5 gives 10 and -m 5000 gives 1000, and a non-number
				// keeps the previous value.
				if	(maxnmsg < 10)
					maxnmsg = 10;
				if	(maxnmsg > 1000)
					maxnmsg = 1000;
				} else
					winError("ERROR: -m option error");
		} else if	(arg[i].equals("-S")) {
			if	(i < n - 1)
				setOptions(arg[++i]);
			else
			winError("ERROR: -S option error");
		} else {
			winError("ERROR: " + arg[i] + ": unknown option");
			return;
			}
		}
	}

/**
 * Takes comma-separated name=value pairs; "nthreads=8,timeout=60" gives 8 workers and 60000 ms.
 * Unknown names are ignored, and a malformed pair or bad number is reported and skips the pairs
 * after it.
 */
private	void setOptions (String opt) {
StringTokenizer	t, tt;
int	ntok, nnt;
String	tok, v1;
	t	= new StringTokenizer (opt, ",");
	ntok	= t.countTokens();
	for	(int i = 0; i < ntok; i++) {
		tok	= t.nextToken();
		tt	= new StringTokenizer (tok, "=");
		nnt	= tt.countTokens();
		tok	= tt.nextToken();

		// Checked before the pair test, so "?" alone prints the option names and exits.
		if (tok.equals("?")) {
		System.out.println
			("nthreads=n,bufsize=n,timeout=n,checkmagic=n,maxnmsg=n");
		System.exit (0);
			}

	if	(nnt != 2) {
		winError("ERROR: -S option error: " + opt);
		return;
		}
	v1	= tt.nextToken();
	try {
	// Values set here are not range-checked, unlike -m.
	if	(tok.equals ("nthreads"))
		nthreads = Integer.parseInt (v1);
	else if	(tok.equals ("bufsize"))
		bufsize = Integer.parseInt (v1);
	else if	(tok.equals ("timeout"))
		timeout = Integer.parseInt (v1) * 1000;
	else if	(tok.equals ("checkmagic"))
		checkmagic = Integer.parseInt (v1);
	else if	(tok.equals ("maxnmsg"))
		maxnmsg = Integer.parseInt (v1);
	} catch (Exception e) {
		winError("ERROR: -S option error: " + opt + ": "+e.toString()); 
		return;
		}
	}
}
}
