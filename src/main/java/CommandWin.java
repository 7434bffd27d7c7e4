/*
 * Builds a row of command buttons, a sort list, an Auto checkbox and a read-only output area, and
 * turns clicks into 12-character request strings sent through gp.cs. Two flags track work on the
 * other side: process_incmd is set when a request goes out and cleared by cmdDone or a cancel, and
 * psinfo_auto marks Auto mode, in which the command buttons stay disabled after each answer. gp is
 * never assigned in this class, and while it is null or not connected, clicks and Auto toggles do
 * nothing. With sysMon.hvflag the panel is put into the SysMon frame by attachUtility and
 * detachUtility; otherwise it lives in this dialog and is shown by showUp and hidden by close.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Font;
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

/**
 * Utility dialog with the command buttons, the process sort list, the Auto checkbox and the output
 * area. When sysMon.hvflag is set, the same panel is shown in the south of the SysMon frame instead
 * of in this dialog.
 */
class CommandWin extends Dialog implements ActionListener,
		ItemListener , WindowListener 
{
	SysMon sysMon ;

	/**
	 * Holds the connection state and the cs channel that all requests use; a null value makes
	 * every request path skip.
	 */
	JSmultiGraph gp ;
	Button b_x   ;
	Button b_df  ;
	Button b_message  ;
	Button b_psinfo  ;
	Button b_vminfo ;
	Button b_psinfo_D ;

	String s_df=  "df -k" ;
	String s_message = "tail messages";
	String s_vminfo = "vminfo.sh" ;
	String s_psinfo_delta = "psinfo-D.sh" ;
	String s_psinfo = "psinfo";

	/**
	 * True while Auto mode is on; only then do sort changes and setPSflag act, and cmdDone leaves
	 * the buttons disabled.
	 */
	boolean psinfo_auto ;
	/**
	 * True from sending a request until cmdDone or stopInprocess; stopInprocess sends a cancel
	 * only if this or psinfo_auto is set.
	 */
	boolean process_incmd ;
	Choice ch_cmd ;
	Choice ch_sort ;
	Checkbox ck_auto ;
	TextArea ta_proc ;

	/**
	 * Last sort index sent or reported, so setPSflag can skip selecting the entry that is already
	 * shown.
	 */
	int ck_n ;

	Panel pa_util ;
	/**
	 * The title is set only on the first showUp, so later calls with another host name keep the
	 * first title.
	 */
	boolean first = true;
	/**
	 * Tracks whether the dialog is shown in dialog mode; close does nothing while it is false.
	 */
	boolean winup ;
	public boolean attached ;

	/**
	 * In hvflag mode the panel is only built, and attachUtility later puts it into the frame;
	 * otherwise it fills this dialog, which is packed at once.
	 */
	public CommandWin( SysMon parent )
	{
		super(parent ) ;
		sysMon = parent ;
		this.addWindowListener(this);
		if (sysMon.hvflag){
			pa_util = createUtilWin();
		}else{
			add("Center", pa_util = createUtilWin());
			pack();
		}
	}

  public void attachUtility(){
	sysMon.add("South", pa_util);
	// Resets both flags and the checkbox each time the panel is shown in the frame.
	startstate();
	attached =true ;
  }

  public void detachUtility(){
	sysMon.remove(pa_util);
	// Packing again lets the frame shrink once the panel is gone.
	sysMon.pack();
	sysMon.doLayout();
	sysMon.m_utility.setEnabled(true);
	attached =false ;
  }
	
	public void startstate(){
		process_incmd = false ;
		psinfo_auto = false ;
		enableSelUtilButton(true);
           	ck_auto.setState(false);
	}

	public void cmdDone(){
		// In Auto mode the buttons stay disabled; the checkbox is still enabled, so it is the way
		// out of Auto.
		if (!psinfo_auto)
			enableSelUtilButton(true);
		process_incmd = false ;
	}
  /**
   * An unparsable number becomes 0. Example: in Auto mode with ck_n 1, num "3" selects index 3,
   * "HP+STK"; a second "3" changes nothing.
   */
  public void setPSflag(String num){
		if (psinfo_auto){
			int a = 0 ;
			try{
				a = Integer.parseInt(num);
				}
			catch(Exception ex){}

			if (a==ck_n)
				return ;

			ck_n = a ;
			ch_sort.select(ck_n);
		}
	}

	public void stop(){
		disableSelUtilButton(true);
	}
  /**
   * The cancel is sent only if a command or auto mode was running and the graph is connected.
   */
  public void stopInprocess(){
		// The flags and the checkbox are reset before the connection check, so local state is
		// cleared even when no cancel can be sent.
		if ((psinfo_auto || process_incmd)){
			psinfo_auto = false ;
			process_incmd = false ;
        		ck_auto.setState(false);
			if ((gp != null) &&
			    (gp.cs_state == JSmultiGraph.STAT_CONNECTED )){
				gp.cs.sendRequest( "ReqCancel..." ) ;
			}
		}
	}

  public void close(){
	// In frame mode the panel is removed from the frame; in dialog mode the output is also cleared
	// and gp is told the window closed.
	if (sysMon.hvflag){
		this.setVisible(false);
		stopInprocess();
		enableSelUtilButton(true);
		detachUtility();
	}else{
		if (winup){
			winup = false ;
			this.setVisible(false);
			stopInprocess();
			enableSelUtilButton(true);
			ta_proc.setText("");
			gp.closeCmdWin() ;
		}
	}
  }

  public void showUp(String hostname){
	// In frame mode the panel is shown through attachUtility instead, so nothing happens here.
	if (sysMon.hvflag) return ;
	winup = true ;
	if (first){
		this.setTitle(sysMon.title+": "+hostname);
		first = false ;
	}
	Point pos = sysMon.getLocation();
	this.setLocation(pos.x+30,pos.y+30);
	this.setVisible( true );
  }


	/**
	 * The sort list index is sent as part of the request, so entries must keep their order: 0 to 9
	 * are single processes, 11 to 17 Proc, 19 to 25 User, and 10 and 18 are separators that
	 * getPsinfo skips.
	 */
	private Panel createUtilWin(){

		Panel pan_base = new Panel() ;
		pan_base.setLayout(new BorderLayout());

		Panel pan_tmp0 = new Panel(new BorderLayout());
		Panel pan_tmp1 = new Panel(new BorderLayout());
		Panel pan_tmp2 ;
		Panel pan_tmp3 ;

		pan_tmp2 = new Panel() ;

		pan_tmp2.add(b_df= new Button(s_df));
		b_df.addActionListener(this);

		pan_tmp2.add(b_message= new Button(s_message));
		b_message.addActionListener(this);

		pan_tmp2.add(b_vminfo= new Button(s_vminfo));
		b_vminfo.addActionListener(this);

		pan_tmp2.add(b_psinfo_D= new Button(s_psinfo_delta));
		b_psinfo_D.addActionListener(this);

		pan_tmp2.add(	new Label("    "));
		ch_sort = new Choice();
		ch_sort.addItem("CPU% TOP5_HS");
		ch_sort.addItem("CPU%");
		ch_sort.addItem("MEM%");
		ch_sort.addItem("HP+STK");
		ch_sort.addItem("RSS");
		ch_sort.addItem("SIZE");
		ch_sort.addItem("ELAPSED");
		ch_sort.addItem("NLWP");
		ch_sort.addItem("TIME");
		ch_sort.addItem("CHILDTIME");
		// Index 10; getPsinfo tests for this index.
		ch_sort.addItem("-----------");
		ch_sort.addItem("Proc: CPU%");
		ch_sort.addItem("Proc: NPROC");
		ch_sort.addItem("Proc: NLWP");
		ch_sort.addItem("Proc: HP+STK");
		ch_sort.addItem("Proc: ELAPSED");
		ch_sort.addItem("Proc: TIME");
		ch_sort.addItem("Proc: CHILDTIME");
		// Index 18; getPsinfo tests for this index.
		ch_sort.addItem("-----------");
		ch_sort.addItem("User: CPU%");
		ch_sort.addItem("User: NPROC");
		ch_sort.addItem("User: NLWP");
		ch_sort.addItem("User: HP+STK");
		ch_sort.addItem("User: ELAPSED");
		ch_sort.addItem("User: TIME");
		ch_sort.addItem("User: CHILDTIME");
		ch_sort.select(0);
		ch_sort.addItemListener(this);

		pan_tmp2.add(new Label("Sort:",Label.RIGHT));
		pan_tmp2.add(ch_sort);

		pan_tmp2.add(b_psinfo= new Button(s_psinfo));
		pan_tmp2.add(ck_auto = new Checkbox("Auto"));
                ck_auto.addItemListener(this);
		b_psinfo.addActionListener(this);

		pan_tmp1.add("Center", pan_tmp2);

		pan_tmp3 = new Panel() ;
		pan_tmp3.add(b_x = new Button("X"));
		b_x.addActionListener(this);
		pan_tmp1.add("East" , pan_tmp3);

		pan_tmp0.add("Center", pan_tmp1);

		pan_base.add("North", pan_tmp0);
		pan_base.add("Center", ta_proc=new TextArea(14,60));
		ta_proc.setEditable(false);
		ta_proc.setFont(new Font(SysMon.textfontname, Font.PLAIN, 11));

		return pan_base ;
	}

	
	public void actionPerformed(ActionEvent evt){
		Object source = evt.getSource();

		// Each request needs gp and a connected state. Otherwise the click is ignored and the buttons
		// stay enabled.
		if (source.equals(b_psinfo)){
			if ((gp != null) && 
			    (gp.cs_state == JSmultiGraph.STAT_CONNECTED )){
				disableSelUtilButton(true);
				getPsinfo(false);
				// a separator row sends nothing, so no answer comes to enable the buttons again
				if (!process_incmd) enableSelUtilButton(true);
			}
		}else
		if (source.equals(b_df)){
			if ((gp != null) && 
			    (gp.cs_state == JSmultiGraph.STAT_CONNECTED )){
				disableSelUtilButton(true);
				process_incmd = true ;
				gp.cs.sendRequest( "ReqDf......." ) ;
			}

		}else
		if (source.equals(b_message)){
			if ((gp != null) && 
			    (gp.cs_state == JSmultiGraph.STAT_CONNECTED )){
				// A pending message mark on the graph is cleared before the messages are fetched.
				if (gp.cur_msgflag == true){
					gp.setMSG_flag(false);
					gp.cur_msgflag = false ;
					gp.repaint();
				}
				disableSelUtilButton(true);
				process_incmd = true ;
				gp.cs.sendRequest( "ReqMsg......" ) ;
			}


		}else
		if (source.equals(b_vminfo)){
			if ((gp != null) && 
			    (gp.cs_state == JSmultiGraph.STAT_CONNECTED )){
				disableSelUtilButton(true);
				process_incmd = true ;
				gp.cs.sendRequest( "Reqvminfo..." ) ;
			}

		}else
		if (source.equals(b_psinfo_D)){
			if ((gp != null) && 
			    (gp.cs_state == JSmultiGraph.STAT_CONNECTED )){
				disableSelUtilButton(true);
				process_incmd = true ;
				gp.cs.sendRequest( "Reqpsinfo_D." ) ;
			}

		}else
		if (source.equals(b_x)){
			close();

		}
	}
	/**
	 * The request is "ReqProf" plus the index in Auto mode, else "ReqProc" plus the index, padded
	 * to 12. Example: index 3 gives "ReqProc3....", index 22 in Auto gives "ReqProf22...". Callers
	 * check that gp is connected before calling this.
	 */
	public void getPsinfo(boolean auto){
		String str ;
		int n = ch_sort.getSelectedIndex();

		if ((n==10)||(n==18)){
			// separator entries of the sort list
			return ;
		}

		if (auto)
			str = "ReqProf"+n ;
		else
			str = "ReqProc"+n ;

		// requests are padded with dots to 12 characters
		int len = str.length();
		for(int i=len ; i<12 ; i++)
			str = str + "." ;

		process_incmd = true ;
		gp.cs.sendRequest(str) ;
		// Recording the index keeps setPSflag from selecting it again when the answer reports it.
		ck_n = n;
	}

	/**
	 * The flag decides whether the Auto checkbox is changed too; Auto mode passes false so the
	 * checkbox stays usable.
	 */
	public void  enableSelUtilButton(boolean auto_mode){
		 b_psinfo.setEnabled(true);
		 b_df.setEnabled(true);
		 b_message.setEnabled(true);
		 b_vminfo.setEnabled(true);
		 b_psinfo_D.setEnabled(true);
                 if (auto_mode) ck_auto.setEnabled(true);
	}
	public void  disableSelUtilButton(boolean auto_mode){
		 b_psinfo.setEnabled(false);
		 b_df.setEnabled(false);
		 b_message.setEnabled(false);
		 b_vminfo.setEnabled(false);
		 b_psinfo_D.setEnabled(false);
                 if (auto_mode) ck_auto.setEnabled(false);
	}
	public void itemStateChanged(ItemEvent e) {
		  String label = e.getItem().toString() ;
		  Object src = e.getSource() ;

		// The checkbox item is its label "Auto", and no sort entry has that label.
		if (label.equals("Auto")){
			if ((gp == null) || 
			    (gp.cs_state != JSmultiGraph.STAT_CONNECTED ))
				return ;

	           		// Turning Auto on sends one sorted request first and then the enable request;
	           		// turning it off re-enables all buttons.
	           		if (ck_auto.getState()){
					psinfo_auto = true ;
					getPsinfo(true);
					disableSelUtilButton(false);
					gp.cs.sendRequest( "ReqPAutoEn.." ) ;
				}else{
					psinfo_auto = false ;
					enableSelUtilButton(true);
					gp.cs.sendRequest("ReqPAutoDis.") ;
				}

		}else{
			if (src == ch_sort){
				// Outside Auto mode a new sort choice sends nothing; the psinfo button reads the
				// selection when it is clicked.
				if (psinfo_auto){
					getPsinfo(true);
				}
			}
		}
	}

	public void windowClosing(WindowEvent ev){
		close() ;
	}
	public void windowActivated(WindowEvent ev){}
	public void windowClosed(WindowEvent ev){}
	public void windowDeactivated(WindowEvent ev){}
	public void windowIconified(WindowEvent ev){}
	public void windowDeiconified(WindowEvent ev){}
	public void windowOpened(WindowEvent ev){}
}
