/*
 * Dialog that collects host, user and password, passes them to sysMon.CB_doConnect, and shows
 * status text in a line whose background turns orange on errors. The "+" button fills a popup menu
 * from LoginHistory, and choosing an entry fills the host and user fields. sv_host and sv_user are
 * static, so the last values entered are shared by all instances and are what addLoginHistory
 * records. In hvflag mode the input panel is built without a Close button and is not added to the
 * dialog.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

class ConnectWin extends Dialog implements ActionListener , WindowListener 
{
	LoginHistory loginhistory ;
	/**
	 * Set on each Connect click, trimmed, before the connect attempt; addLoginHistory stores these
	 * values.
	 */
	static String sv_host = "" ;
	static String sv_user = "" ;
	SysMon sysMon ;

	Label savemsg ;
	/**
	 * Background of the label as created, used to restore the normal look after an error.
	 */
	Color lc_ok ;
    	Color lc_error ;

	Panel pan_login ;
	PopupMenu pm ;

	TextField tf_host  ;
	TextField tf_user  ;
	TextField tf_pass  ;

	Button b_login_connect  ;
	Button b_login_clear  ;
	Button b_login_close  ;
	Button b_plus ;



	public ConnectWin( SysMon parent_frame ) 
	{
		super(parent_frame ) ;
		sysMon = parent_frame ;
		makeWindow();
		loginhistory = new LoginHistory() ;
	}

  public void showUp(boolean vis){
	if (vis){
		setTitle(sysMon.title +": Connect");
		putMSG(null);  
		Point pos = sysMon.getLocation();
		this.setLocation(pos.x+30,pos.y+30);
	}
	this.setVisible( vis );
  }

  private void makeWindow(){
	pm = new PopupMenu();
	// The popup is attached to the SysMon frame and shown below the "+" button.
	sysMon.add(pm) ;
	Panel pan_input = new Panel() ;
	Panel pan_sub = new Panel(new GridLayout(3,0)) ;
	Panel pan_tmp = new Panel(new FlowLayout(FlowLayout.RIGHT));

	pan_tmp.add(b_plus = new Button("+"));
	b_plus.addActionListener(this);
	pan_tmp.add(new Label("  Host: " , Label.RIGHT));
	pan_sub.add(pan_tmp);

	pan_sub.add(tf_host = new TextField(28)); 
	pan_sub.add(new Label("Login: " , Label.RIGHT));
	pan_sub.add(tf_user = new TextField(28)); 
	pan_sub.add(new Label("Password: " , Label.RIGHT));
	pan_sub.add(tf_pass = new TextField(28)); 
	tf_pass.setEchoChar('*');
	pan_input.add(pan_sub) ;

	// Two rows when there is no Close button, three otherwise.
	int arg = (SysMon.hvflag ? 2 : 3 );
	Panel pan_sub2 = new Panel(new GridLayout(arg,0)) ;

	pan_sub2.add(b_login_connect =
		new Button(" Connect "));
	b_login_connect.setPreferredSize(new Dimension(100,40));
	b_login_connect.addActionListener(this);
	pan_sub2.add(b_login_clear = 
		new Button(" Clear "));
	b_login_clear.addActionListener(this);
	if (!SysMon.hvflag){
		pan_sub2.add(b_login_close =
		new Button(" Close "));
		b_login_close.addActionListener(this);
	}

	pan_input.add(pan_sub2) ;
	
	pan_login = new Panel(new BorderLayout()) ;
	pan_login.add("North", pan_input);
	savemsg = new Label();
    	lc_ok = savemsg.getBackground();
    	lc_error = Color.orange ;
	pan_login.add("South", savemsg);

	if (!SysMon.hvflag)
		add("Center", pan_login );

	this.addWindowListener(this);
	this.pack();
   }

  /**
   * A null message clears the line to a blank with the normal background; any other text is shown
   * on orange.
   */
  void putMSG(String msg){
	if (msg == null){
		savemsg.setBackground(lc_ok);
		msg = " ";
	}
	else 
		savemsg.setBackground(lc_error);
	savemsg.setText(msg);
  }
  void putMSG_S(String msg){
	savemsg.setBackground(lc_ok);
	savemsg.setText(msg);
  }

  void addLoginHistory(){
	loginhistory.addHistory(sv_host, sv_user);
  }
  void saveHostHistory(){
	String rc = loginhistory.writeHostConfig();
	if (rc != null)
		sysMon.winError(rc);
  }
  /**
   * The file name, pm and this are passed to LoginHistory before reading; a non-null return is an
   * error text shown by sysMon.winError.
   */
  void readHostHistory(String fname){
	loginhistory.setParam(fname,0,pm,this); 
	String rc =  loginhistory.readHostConfig(); 
	if (rc != null)
		sysMon.winError(rc);
  }

	public void actionPerformed(ActionEvent evt){
		Object source = evt.getSource() ;
		// Each action first clears any earlier message.
		putMSG(null);

		if (source.equals(b_login_connect)){
			sv_host = tf_host.getText().trim();
			sv_user = tf_user.getText().trim();
			// Only the host is required; the user may be empty, and the password is passed
			// untrimmed.
			if (sv_host.equals("")){
				putMSG("ERROR: no host name");
				return ;
			}

			sysMon.connect_from_one =true ;

			boolean rc = sysMon.CB_doConnect(sv_host,sv_user,tf_pass.getText());
			
			// The dialog hides only when the connect succeeded and sysMon.close_on_connect is set.
			if (rc == true && sysMon.close_on_connect){
				this.setVisible(false);
			}


		}else
		if (source.equals(b_login_clear)){
			tf_host.setText("");
			tf_user.setText("");
			tf_pass.setText("");

		}else
		if (source.equals(b_login_close)){
			this.setVisible(false);
			tf_pass.setText("");  
		}else
		if (source.equals(b_plus)){
			loginhistory.putHostsToPopUpMenu();
			pm.show(b_plus, 0, 10);

		}else
		if (source instanceof MenuItem){
			// history entry: "host [user]"
			StringTokenizer tokens = new StringTokenizer(evt.getActionCommand());
			tf_host.setText(tokens.nextToken());
			// countTokens counts what is left after the host, so "alpha bob" fills user "bob",
			// while an entry with more tokens leaves the user field unchanged.
			if (tokens.countTokens()==1)
				tf_user.setText(tokens.nextToken());
		}
	}

	public void windowClosing(WindowEvent ev){
		// Closing the window also clears the password field, as the Close button does.
		this.setVisible(false);
		tf_pass.setText("");
	}
    public void windowOpened(WindowEvent ev){}
    public void windowActivated(WindowEvent ev){}
    public void windowDeactivated(WindowEvent ev){}
    public void windowClosed(WindowEvent ev){}
    public void windowIconified(WindowEvent ev){}
    public void windowDeiconified(WindowEvent ev){}
}
