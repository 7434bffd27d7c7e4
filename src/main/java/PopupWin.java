/*
 * A dialog that wraps a given panel, is placed 30 pixels right of and below its parent frame each
 * time it appears anew, and hides instead of closing when its close box is used.
 */
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class PopupWin extends Dialog implements WindowListener {
Frame	parent;

	
	public PopupWin(Frame frame, Panel panel, boolean modal) {
		super(frame, modal);
		this.parent = frame;
		this.addWindowListener(this);
		this.add("Center",  panel);
		this.pack();
	}

	public void showUp(boolean bool, String title) {
		if (bool) {
			this.setTitle(title);
			// The title is set on every call, but position and size are reset only when the dialog
			// is not already on screen, with width raised to at least 200 pixels.
			if (! this.isShowing() ) {
				this.pack();		
				Point pp = parent.getLocation();
				this.setLocation(pp.x+30, pp.y+30);
				Dimension size = this.getSize();
				if(size.width < 200)
					this.setSize(200, size.height);
				else
					this.setSize(size.width, size.height);
			}
		}
		this.setVisible(bool);
	}	

	public void windowClosing(WindowEvent e) {
		// Hiding keeps the dialog and its panel, so showUp can display them again.
		this.setVisible(false);
	}

	public void windowActivated(WindowEvent e) { }
	public void windowClosed(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e){ }
	public void windowIconified(WindowEvent e){ }
	public void windowDeiconified(WindowEvent e){ }
	public void windowOpened(WindowEvent e){ }


}
