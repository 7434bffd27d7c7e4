import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * The PopupLWin class.
 * It is a Dialog pop-up that has a title and hides itself when the
 * X in the dialog box is clicked.
 *<pre>
 *
 showUp(show, title) -- show window with new title

 *</pre>
 */
class PopupLWin extends Dialog implements WindowListener {

   Frame owner;
   boolean resizing = true;

   /**
    * Creates new PopupLWin from owning Frame and Panel
    */
   public PopupLWin(Frame frame, Panel panel, boolean background) {
      super(frame);
      owner = frame;
      addWindowListener(this);
      add("Center", panel);
      // The panel must be added before sizing, since pack measures the current contents.
      doSizing();
   }

   /**
    * Creates new PopupLWin from owning Frame, Panel and title
    */
   public PopupLWin(Frame frame, Panel panel, boolean background, String title) {
      super(frame);
      owner = frame;
      addWindowListener(this);
      add("Center", panel);
      if (title != null) {
         setTitle(title);
         resizing = false; /* keep the initial size on later showUp calls */
      }
      doSizing();
   }

   public void set_title(String title) {
      setTitle(title);
   }

   /**
    * Shows or hides the window. On transition to showing state it sets the
    * title, places the window next to its owner and resizes it if allowed.
    */
   public void showUp(boolean show, String title)
   {
      // Title, placement and sizing apply only when going from hidden to showing; a call while
      // already visible ignores the title and leaves position and size unchanged.
      if (show && !isShowing()) { /* going up */
         if (title != null)
            setTitle(title);
         Point where = owner.getLocation();
         // The window's top-left goes 30 px right of and below the owner's top-left.
         setLocation(where.x + 30, where.y + 30);
         if (resizing) {
            doSizing();
         }
      }
      setVisible(show);
   }

   /**
    * Sizes window, ensures it will at least be 200 px wide
    */
   private void doSizing() {
      pack();
      Dimension curSize = getSize();
      // Only the width is clamped. A packed 150x80 window becomes 200x80, and a 320x80 one stays
      // as it is.
      setSize((curSize.width < 200) ? 200 : curSize.width, curSize.height);
   }

   @Override
   public void windowActivated(WindowEvent event) {
   }
   @Override
   public void windowClosed(WindowEvent event) {
   }
   @Override
   public void windowClosing(WindowEvent event) {
      // Hides rather than disposes, so the same dialog and its panel can be shown again through
      // showUp.
      setVisible(false);
   }
   @Override
   public void windowDeactivated(WindowEvent event) {
   }
   @Override
   public void windowIconified(WindowEvent event) {
   }
   @Override
   public void windowDeiconified(WindowEvent event) {
   }
   @Override
   public void windowOpened(WindowEvent event) {
   }
}
