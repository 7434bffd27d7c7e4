/*
 * Dialog for choosing the retry and timeout intervals from fixed lists; the choice is written
 * straight into the static SysMon.retryinterval and SysMon.pinginterval. Retry choices are in
 * minutes but stored in seconds, while timeout choices are in seconds. setValue snaps any stored
 * value down to a list entry. The remembered selection indexes let Cancel restore the controls to
 * the last applied or shown state.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class TimeWin extends Dialog implements ActionListener, WindowListener {
    SysMon sysMon;
    Choice chretry, chtimeout;
    /**
     * Indexes of the last applied or loaded selections; Cancel reselects these.
     */
    int chr_sel, cht_sel;
    Button b_config_apply, b_config_cancel;

    /* For setting tables of time intervals. These arrays */
    /* must be consistent with the choice items in makeWindow(). */
    static final int[] tab_r = {0, 1, 2, 3, 5, 10};
    static final int minpinginterval = 15;
    /**
     * Its first entry is also the floor that setValue clamps the timeout to.
     */
    static final int[] tab_t = {minpinginterval, 30, 60, 120, 180, 300};

    public TimeWin(SysMon m) {
        super(m);
        sysMon = m;
        makeWindow();
    }

    /**
     * Scanning from the largest entry down picks the largest table value not above the input. A vr
     * of 250 seconds fails 600 and 300 and matches 180, giving index 3; a vt of 100 matches 60.
     * Clamping vr to 0 and vt to 15 means the smallest entry always matches. The snapped values
     * are written back to SysMon as well.
     */
    public void setValue(int vr, int vt) {
        if (vr < 0) vr = 0;

        for (int i = tab_r.length - 1; i >= 0; i--) {
            if (vr >= tab_r[i] * 60) {
                SysMon.retryinterval = tab_r[i] * 60;
                chr_sel = i;
                break;
            }
        }

        if (vt < minpinginterval) vt = minpinginterval;

        for (int i = tab_t.length - 1; i >= 0; i--) {
            if (vt >= tab_t[i]) {

                SysMon.pinginterval = tab_t[i];
                cht_sel = i;
                break;
            }
        }
        chretry.select(chr_sel);
        chtimeout.select(cht_sel);
    }

    /**
     * Loading from SysMon on each open makes the choices show the current intervals.
     */
    public void showUp(boolean i) {
        if (i) {
            setTitle(sysMon.title + ": Interval");
            Point l = sysMon.getLocation();
            setLocation(l.x + 30, l.y + 30);
            setValue(SysMon.retryinterval, SysMon.pinginterval);
        }
        this.setVisible(i);
    }

    private void makeWindow() {
        Panel p, p1, p2;
        Panel configPanel = new Panel(new BorderLayout());
        Button b1, b2;

        chretry = new Choice();
        chretry.add("None");
        chretry.add("1");
        chretry.add("2");
        chretry.add("3");
        chretry.add("5");
        chretry.add("10");

        chtimeout = new Choice();
        chtimeout.add("15");
        chtimeout.add("30");
        chtimeout.add("60");
        chtimeout.add("120");
        chtimeout.add("180");
        chtimeout.add("300");

        p = new Panel(new GridLayout(2, 2));
        p.add(new Label("Retry Interval (minute) : ", Label.RIGHT));
        p.add(chretry);
        p.add(new Label("Timeout Interval (second) : ", Label.RIGHT));
        p.add(chtimeout);
        configPanel.add("North", p);

        p1 = new Panel();
        p1.add(b1 = new Button(" Apply "));
        b1.addActionListener(this);
        b_config_apply = b1;
        p1.add(b2 = new Button(" Cancel "));
        b2.addActionListener(this);
        b_config_cancel = b2;
        configPanel.add("South", p1);
        p2 = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        p2.add(configPanel);

        this.add("North", p2);
        addWindowListener(this);
        pack();
    }

    /**
     * Apply reads the selected indexes and converts retry minutes to seconds, so 5 becomes 300.
     * Cancel drops any change by reselecting the saved indexes.
     */
    public void actionPerformed(ActionEvent evt) {
        Object b = evt.getSource();
        if (b.equals(b_config_apply)) {
            this.setVisible(false);
            chr_sel = chretry.getSelectedIndex();
            SysMon.retryinterval = tab_r[chr_sel] * 60;
            cht_sel = chtimeout.getSelectedIndex();
            SysMon.pinginterval = tab_t[cht_sel];
        } else if (b.equals(b_config_cancel)) {
            this.setVisible(false);
            chretry.select(chr_sel);
            chtimeout.select(cht_sel);
        }
    }

    public void windowClosing(WindowEvent e) {
        setVisible(false);
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }
}
