/*
 * Dialog for per-graph sound alarm limits: each graph gets a checkbox that enables a limit field,
 * and one more checkbox covers new messages. Limits are stored in vals multiplied by the graph's
 * times factor but shown unscaled, so showUp divides and Apply multiplies. setInitValue loads
 * saved settings by graph title, and adjustValByTimes must then scale them once. Apply checks
 * every ticked field before it commits anything, and Reset only clears the controls until Apply
 * commits it.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class SoundWinSM extends Dialog implements ActionListener, WindowListener, ItemListener {
    SysMon sysMon;
    TextField[] tfs;

    /**
     * Limit per graph index, already multiplied by sysMon.gcwin.times; 0 means no limit is set.
     */
    int[] vals;
    /**
     * Set by Reset and cleared on each showUp. Only while it is true does Apply zero the limits of
     * unticked graphs; otherwise they keep their old values.
     */
    boolean resetclicked;

    boolean[] ckflag;
    boolean ckflag_msg;
    Checkbox[] cks;
    Checkbox ck_msg;
    /**
     * Checkbox labels built before the panels; each entry is set to null once its checkbox holds
     * the text.
     */
    String[] str_lim;
    String str_msg = "New_Message";
    String testsound = "Play sound for test";
    String reset = "Reset Values";
    int maxgraph;
    long sv_time;

    public SoundWinSM(SysMon m, int m_graph) {
        super(m);

        maxgraph = m_graph;
        addWindowListener(this);

        tfs = new TextField[maxgraph];
        cks = new Checkbox[maxgraph];
        vals = new int[maxgraph];

        ckflag = new boolean[maxgraph];

        str_lim = new String[maxgraph];
        // Arrays are indexed by graph index and locg maps display position to that index, so each
        // locg entry must lie below maxgraph or these stores fail.
        for (int i = 0; i < maxgraph; i++) {
            int li = GraphCompWin.locg[i];
            str_lim[li] = m.gcwin.title[li] + " >= ";
        }

        Panel p = new Panel(new GridLayout(0, 2));
        setLayout(new BorderLayout());

        sysMon = m;

        Panel pU, pL;
        Button lb;
        // n2 rounds up, so with 5 graphs the left column gets positions 0 to 2 and the right
        // column gets 3 and 4 plus the message checkbox.
        int n2 = (maxgraph + 1) / 2, i;

        pU = new Panel(new GridLayout(0, 2));
        pU.add(new Label("Graph", Label.CENTER));
        pU.add(new Label("Limit", Label.CENTER));
        for (i = 0; i < n2; i++) {
            int li = GraphCompWin.locg[i];
            pU.add(cks[li] = new Checkbox(str_lim[li]));
            pU.add(tfs[li] = new TextField(6));
            cks[li].addItemListener(this);
            str_lim[li] = null;
        }

        pL = new Panel(new GridLayout(0, 2));
        pL.add(new Label("Graph", Label.CENTER));
        pL.add(new Label("Limit", Label.CENTER));
        for (; i < maxgraph; i++) {
            int li = GraphCompWin.locg[i];
            pL.add(cks[li] = new Checkbox(str_lim[li]));
            pL.add(tfs[li] = new TextField(6));
            cks[li].addItemListener(this);
            str_lim[li] = null;
        }

        pL.add(ck_msg = new Checkbox(str_msg));
        ck_msg.addItemListener(this);


        p.add(inPanelB(pU));
        p.add(inPanelB(pL));
        Panel p2 = new Panel(new FlowLayout(FlowLayout.LEFT));
        p2.add(new Label("  "));
        p2.add(lb = new Button("Apply"));
        lb.addActionListener(this);
        p2.add(new Label("  "));
        p2.add(lb = new Button("Cancel"));
        lb.addActionListener(this);
        p2.add(new Label("  "));
        p2.add(lb = new Button(testsound));
        lb.addActionListener(this);
        p2.add(new Label(" "));
        p2.add(lb = new Button(reset));
        lb.addActionListener(this);

        add("North", p);
        add("South", p2);
        pack();
        setResizable(true);

    }

    private Panel inPanelB(Component a) {
        Panel panelB = new Panel();
        panelB.add("Center", a);

        return panelB;
    }

    /**
     * When i is true, every control is reloaded from stored state. A limit of 0 shows an empty
     * field, and any other limit is divided by times with integer division, e.g. 100 with times 4
     * shows 25. Each field is enabled only if its graph is ticked.
     */
    public void showUp(boolean i) {
        if (i) {
            this.setTitle(sysMon.title + ": Sound Control");
            resetclicked = false;

            for (int j = 0; j < maxgraph; j++) {
                String buf;
                int li = GraphCompWin.locg[j];
                if (vals[li] == 0) {
                    tfs[li].setText("");
                } else {
                    buf = Integer.toString(vals[li] / sysMon.gcwin.times[li]);
                    tfs[li].setText(buf);
                }
                cks[li].setState(ckflag[li]);
                tfs[li].setEnabled(ckflag[li]);
            }
            ck_msg.setState(ckflag_msg);

            Point l = sysMon.getLocation();
            setLocation(l.x + 30, l.y + 30);
        }
        setVisible(true);
    }

    /**
     * Converts limits loaded by setInitValue into the scaled form the rest of the class expects.
     * Each call multiplies again, so it must run only once after loading.
     */
    public void adjustValByTimes() {
        for (int i = 0; i < maxgraph; i++) {
            int li = GraphCompWin.locg[i];
            vals[li] = vals[li] * sysMon.gcwin.times[li];
        }
    }

    /**
     * Applies one saved setting. n is matched case-insensitively against graph titles first, then
     * against the message checkbox name, and any other name is reported. A limit that
     * getSoundValue rejects is stored as 0 with its checkbox off. Values stored here are still
     * unscaled.
     */
    public void setInitValue(boolean check, String n, String v) {
        for (int i = 0; i < maxgraph; i++) {
            int li = GraphCompWin.locg[i];
            if (n.equalsIgnoreCase(sysMon.gcwin.title[li])) {
                ckflag[li] = check;
                // With check false getSoundValue skips the positive-value rule, so a saved 0 for
                // an unticked graph is accepted.
                int p = getSoundValue(n, v, check);
                if(p == -1){
                    vals[li] = 0;
                    ckflag[li] = false;
                }else{
                    vals[li] = p;
                }

                return;
            }
        }
        if (n.equalsIgnoreCase(str_msg)) {
            ckflag_msg = check;
        } else {
            sysMon.winError(n + ": unknown name for sound control");
        }
    }

    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        if (cmd.equals("Cancel")) {
            setVisible(false);
        } else if (cmd.equals("Apply")) {
            if (setSoundValues()) {
                setVisible(false);
            }
        } else if (cmd.equals(testsound)) {
            sysMon.playSound(1);
        } else if (cmd.equals(reset)) {
            resetValue();
        }
    }

    /**
     * Only the controls change here; stored limits and flags stay until Apply, which uses
     * resetclicked to zero the unticked graphs.
     */
    private void resetValue() {
        for (int i = 0; i < maxgraph; i++) {
            tfs[i].setText("");
            cks[i].setState(false);
            ck_msg.setState(false);
        }
        resetclicked = true;
    }

    /**
     * Returns true only when every ticked field holds a positive integer. The first loop only
     * validates, so one bad entry leaves all stored limits and flags unchanged and keeps the
     * dialog open. Each bad field reports its own error.
     */
    private boolean setSoundValues() {
        int i, j;
        int err_flg = 0;
        for (j = 0; j < maxgraph; j++) {
            int lj = GraphCompWin.locg[j];
            if (cks[lj].getState() == true) {
                if (getSoundValue(sysMon.gcwin.title[lj], tfs[lj].getText().trim(), true) == -1) {
                    err_flg = 1;
                }
            }
        }
        if (err_flg == 1) {
            return false;
        }

        // Commit pass: e.g. 25 entered with times 4 stores 100.
        for (j = 0; j < maxgraph; j++) {
            int lj = GraphCompWin.locg[j];
            ckflag[lj] = cks[lj].getState();
            if (ckflag[lj]) {
                i = getSoundValue(sysMon.gcwin.title[lj], tfs[lj].getText().trim(), true);
                if (i != -1) {
                    vals[lj] = i * sysMon.gcwin.times[lj];
                } else {
                    err_flg = 1;
                }
            } else {
                if(resetclicked){
                    vals[lj] = 0;
                }
            }
            ckflag[lj] = cks[lj].getState();
        }
        // The message checkbox has no limit field, so only its state is stored.
        ckflag_msg = ck_msg.getState();
        if (err_flg == 1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the parsed integer, or -1 after showing an error naming the graph. When err is true,
     * zero and negative numbers are refused as well.
     */
    private int getSoundValue(String name, String vstr, boolean err) {
        int v;
        try {
            v = Integer.parseInt(vstr);
        } catch (Exception e) {
            sysMon.winError(name+": wrong number");
            return -1;
        }
        if (err && v<= 0) {
            sysMon.winError(name+": value must be greater than zero");
            return -1;
        }
        return v;
    }

    /**
     * Keeps each limit field enabled only while its checkbox is ticked. Events from the message
     * checkbox match no graph and change nothing.
     */
    public void itemStateChanged(ItemEvent ev) {
        Checkbox cb = (Checkbox) ev.getSource();
        for (int i = 0; i < maxgraph; i++) {
            int li = GraphCompWin.locg[i];
            if (cb == cks[li]) {
                if (cks[li].getState()) {
                    tfs[li].setEnabled(true);
                } else {
                    tfs[li].setEnabled(false);
                }
                return;
            }
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Closing only hides the dialog, so it can be shown again with its state intact.
     */
    public void windowClosing(WindowEvent e) {
        setVisible(false);
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

}
