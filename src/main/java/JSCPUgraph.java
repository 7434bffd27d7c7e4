/*
 * Draws a per-CPU bar graph into an off-screen image and copies that image to the canvas when
 * painting. initJSCPUgraph measures the font once, since CHARWD is static and shared, then calls
 * setWH. setWH computes the layout, creates a new image and draws the static frame. setValues then
 * redraws the time text and each bar, and stop() draws a cross over the graph. cpuView must be set
 * by initJSCPUgraph before setWH or changeSize runs, because both use it to create the image; a
 * click stops the view's sound.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class JSCPUgraph	extends Canvas
	implements MouseListener {
	static final int ENDGAP= 6;
	static final int DOTSPACE= 4;
	/**
	 * Pixel width of "B" at the chosen font, measured at the first init and shared by all graphs.
	 */
	static int CHARWD= 0;
	static final int CHARHT= 11;

	static final int hgap= 1;		// X
	static final int vgap= 8;		// Y

//
	int nchar;						// for label
	int g_curmax;
	/**
	 * Pixels per unit, height divided by g_curmax.
	 */
	float dotscale;

//
// Canvas init
//
	int width, height;				// canvas width/height
	int G_width, G_height;			// Graph width/height
	/**
	 * Area of all bars plus the digit rows below them; G_width and G_height add the left label
	 * margin, top header and end gap.
	 */
	int W_width, W_height;			// workwidth
	/**
	 * Top-left corner of the first bar frame.
	 */
	int stx, sty;
	int[] cpunum;
	int ncpu;
	/**
	 * Rows of vertically stacked digits below each bar.
	 */
	int ndigit= 1;

 	int title_x, title_y;
	int time_x, time_y;
	int sound_x, sound_y;
	int host_x, host_y;

	String title= null;
	String host= null;
	static String fontname;

	//
	// for capture event
	//
	CPUView cpuView;
	/**
	 * Off-screen image that gc draws into; paint() copies it out.
	 */
	Image imbuf;
	Graphics gc;

	Color bgcolor, basecolor, charbgcolor;		// bgcolor: for graph background  basecolor: for frame base color
	Color bdcolor= Color.black;
	Color dotcolor= Color.lightGray;
	Color stopcolor= Color.pink;

	Color fgcolor= Color.blue;
	Color fg2color= Color.red;
	Color fg3color= Color.green;

	int displayinterval;

//--------------------------------------------------
//  Constructor
//--------------------------------------------------
	public JSCPUgraph(String font, Color bgcol) {
		fontname= font;
		charbgcolor= bgcol;
		basecolor= bgcol;
		bgcolor= bgcol;

		this.addMouseListener(this);
	}

	public void initJSCPUgraph(CPUView view, String myhost, String title, int ncpu, int ndigit, int nchar, int g_curmax, int wd, int ht, int[] cpunum) {
		cpuView= view;

		if (CHARWD == 0) {
			imbuf= cpuView.createImage(20, 20);
			if (imbuf == null) {
				cpuView.winPopupError("imbuf is null");  return;
			}
			Graphics g= imbuf.getGraphics();
			if (g == null) {
				cpuView.winPopupError("gc is null");  return;
			}
			g.setFont(new Font(fontname, Font.PLAIN, CHARHT));
			CHARWD= g.getFontMetrics().stringWidth("B");
			// Releases the temporary graphics used for measuring.
			g.finalize();
		}
		this.title= title;
		this.host= myhost;
		this.ndigit= ndigit;

		this.g_curmax= g_curmax;
		this.nchar= nchar;
		// Left margin fits nchar label cells, e.g. 3 cells of 6 px gives 33.
		stx= 15 + nchar*CHARWD;	//  5 + 4 + 6

		setWH(wd, ht, cpunum, ncpu);
	}

//
	public void changeSize(int w, int h) {
		setWH(w, h, cpunum, ncpu);
	}
	/**
	 * A null cpunum or a ncpu of 0 keeps the stored values, as changeSize relies on.
	 */
	public synchronized void setWH(int w, int h, int cpunum[], int ncpu) {
		this.width= w;
		this.height= h;
		dotscale= (float) h / g_curmax;

		if (cpunum != null) {
			this.cpunum= cpunum;
		}
		if (ncpu != 0) {
			this.ncpu= ncpu;
		}

		sty= 64;
		// Example: bar width 10, hgap 1 and 4 CPUs give 44 px.
		W_width= (w+hgap)*ncpu;
		W_height= h + vgap + CHARHT*ndigit;

		G_width= stx + W_width + ENDGAP;
		// The canvas is never narrower than 122 px.
		if (G_width < 120 + 2)  G_width= 120 + 2;
		G_height= sty + W_height + ENDGAP;

		if (title != null) {
			int title_wd= 3 + 1 + title.length()*CHARWD + 3;
			if (G_width < title_wd)  G_width= title_wd;
			// Centres the title but never places it right of stx.
			title_x= (G_width - title.length()*CHARWD) / 2;
			if (title_x > stx)  title_x= stx;
			title_y= sty - 20;
		}

		host_x= 10; host_y= 6;
		time_x= 22; time_y= 27;
		sound_x= 6; sound_y= 27;

		this.setSize(G_width, G_height	);
		// The old graphics is released before the image it draws into is replaced.
		if (gc != null) {
			gc.finalize();
			gc= null;
		}

		if (imbuf != null)	imbuf.flush();		// Image.flush
		imbuf= cpuView.createImage(G_width, G_height);

		if (imbuf == null) {
			cpuView.winPopupError("imbuf is null");  return;
		}
		gc= imbuf.getGraphics();
		gc.setFont(new Font(fontname, Font.PLAIN, CHARHT));

		// The new image is blank, so the frame and any sound mark are drawn again.
		drawGraphFrame();
		if (cpuView.soundonflag) {
			setSound_flag(true);
		}
		repaint();
	}

//--------------------------------------------------
//  Set current values
//--------------------------------------------------
	public void setValues(String datetime, int[] uservalue, int[] totalvalue) {
		if (gc == null) return;

		// Redraws the time in an 8-cell cleared box.
		drawLetter(time_x, time_y, 8, 0, datetime);
	//
	// redraw dotted line  *****   redraw one pixel of the right side line   *******************
	//
		gc.setColor(dotcolor);
		gc.drawLine(stx, sty, stx + W_width-1 - 1, sty);

	//
	// clear empty screen within the frame
	//
		gc.setColor(bgcolor);
		int cc;
		// Clears each bar's interior before drawing the new values.
		for (cc= 0; cc < ncpu; cc++) {
			gc.fillRect(stx +1 + (width+hgap)*cc, sty+1, width-2, height-1);
		}

	//
	// draw dots
	//
		int hh, h2;
		for (cc= 0; cc < ncpu; cc++) {
			if (totalvalue[cc] > 0) {
				// Values are rounded to pixels. totalvalue (user plus sys) sets the whole bar and
				// uservalue its lower part. Example: scale 1.0, total 60, user 20 gives a 40-pixel
				// red sys band over 20 blue user pixels. With totalvalue 0 nothing is drawn,
				// whatever uservalue is.
				hh= (int) (totalvalue[cc] * dotscale + 0.5F);
				h2= (int) (uservalue[cc] * dotscale + 0.5F);

				gc.setColor(fg2color);
				// The red band runs from the top of the bar down to the top of the user part.
				gc.fillRect(stx +1 + (width+hgap)*cc, sty + height-hh, width-2, hh-h2);
				if (uservalue[cc] > 0) {
					gc.setColor(fgcolor);
					gc.fillRect(stx +1 + (width+hgap)*cc, sty + height-h2, width-2, h2);
				}
			}
		}

		repaint();
	}


//--------------------------------------------------
//   Stop
//--------------------------------------------------
	public void stop() {
		if (gc == null) return;

	//
	// draw cross
	//
		gc.setColor(stopcolor);
		// Two-pixel-thick diagonals from below the header strip to the opposite corners.
		gc.drawLine(1, 22, G_width-2, G_height-2-2);
		gc.drawLine(1, 23, G_width-3, G_height-2-1);
		gc.drawLine(G_width-2, 22,  1, G_height-1-2);
		gc.drawLine(G_width-2, 23,  1, G_height-1-1);

		gc.setColor(bdcolor);
		repaint();
	}


//--------------------------------------------------
//  Create and initialize window
//--------------------------------------------------
	private void drawGraphFrame() {
		gc.setColor(basecolor);
		gc.fillRect(1, 1, G_width-2, G_height-2);

		gc.setColor(dotcolor);
		// Header strip, 21 px tall, in the dot colour.
		gc.fillRect(1,1, G_width-2, 21);

		gc.setColor(bdcolor);
		gc.drawLine(1, 21, G_width-2, 21);

		// The sys/user legend appears only when the canvas is at least 150 px wide.
		if (G_width >= 120+30) {
			int xx= G_width - 45;
			if (G_width > 155+45) {
				xx= G_width - (47+10+3);
			}
			int yy= time_y+6;

			gc.setColor(bdcolor);
			gc.drawRect(xx, yy, 7, 7);  gc.setColor(fg2color);
			gc.fillRect(xx +1,yy +1, 6, 6);
			drawLetter(xx +10+2, yy -3, 0, 0, "sys");
			yy += 14+0;
			gc.setColor(bdcolor);
			gc.drawRect(xx, yy, 7, 7);  gc.setColor(fgcolor);
			gc.fillRect(xx +1,yy +1, 6, 6);
			drawLetter(xx +10+2, yy -3, 0, 0, "user");
		}

	//
	// aa_Letter
	//
		if (host != null) {
			// The host name is drawn on the header colour, then the normal label background is
			// restored.
			charbgcolor= dotcolor;
			drawLetter(host_x, host_y, host.length(), 0, host);
			charbgcolor= bgcolor;
		}

		if (title != null) {
			drawLetter(title_x, title_y, title.length(), 0, title+" ("+ncpu+")");
		}

		String tt= "[" + displayinterval + "]";
		drawLetter(time_x +CHARWD*9, time_y, tt.length(), 0, tt);

		gc.drawRect(0, 0, G_width-1, G_height-1);

	// aa_Draw Frame
		putGMaxValue(g_curmax);

		// Eleven grid lines at height/10 spacing; odd ones appear only when the bars are at least
		// 100 px tall.
		int ii, unit= height/10;
		for (ii= 0; ii < 10+1; ii++) {
			if ((ii%2) == 0) {
				gc.drawLine(stx-ENDGAP+1, sty+unit*ii, stx-1, sty+unit*ii);
			} else {
				if (height >= 100) {
					gc.drawLine(stx-ENDGAP+1+2, sty+unit*ii, stx-1, sty+unit*ii);
				}
			}
		}
		gc.setColor(dotcolor);
		for (ii= 0; ii < 10+1; ii++) {
			if ((ii%2) == 0) {
				gc.drawLine(stx, sty+unit*ii, stx + W_width-1 - 1, sty+unit*ii);
			} else {
				if (height >= 100) {
					gc.drawLine(stx, sty+unit*ii, stx + W_width-1 - 1, sty+unit*ii);
				}
			}
		}
		for (ii= 0; ii < ncpu; ii++)           {
			gc.drawRect(stx + (width+hgap)*ii, sty, width-1, height);
		}
		gc.setColor(bgcolor);
		for (ii= 0; ii < ncpu; ii++) {
			gc.fillRect(stx +1 + (width+hgap)*ii, sty+1, width-2, height-1);
		}

		//	aa_Letter
		gc.setColor(bdcolor);
		for (ii= 0; ii < ncpu; ii++) {
			// cpunum must have at least ncpu entries.
			String num= Integer.toString(cpunum[ii]);
			drawVLetter( stx+(width+hgap)*ii, sty+height +6, num);
		}
	}
//--------------------------------------------------
//  Override paint method
//--------------------------------------------------
	public void update(Graphics g) {
		// Skips the default clear, since paint() copies the full image anyway.
		paint(g);
	}
	public void paint(Graphics g) {
		if (imbuf == null)  return;
		g.drawImage(imbuf, 0, 0, this);
	}


//--------------------------------------------------
//  Draw CPU utilization level
//--------------------------------------------------
	private void putGMaxValue(int max) {
		int i, u, gap, x, y;

		// Six labels from max down to 0 in steps of max/5, right-aligned in nchar cells, e.g. 100,
		// 80, 60, 40, 20, 0.
		u= max/5;
		gap= height/5;
		x= stx - nchar*CHARWD-7;
		y= sty - 6;
		for (i= 0; i < 5+1; i++) {
			String ss= Integer.toString( max-(u*i));
			drawLetter(x, y+gap*i, nchar, nchar-ss.length(), ss);
		}
	}

//--------------------------------------------------
//  Draw Letters
//--------------------------------------------------
	private void drawLetter(int stx, int sty, int nchar, int sptr, String ss) {
		// Clears a box nchar cells wide and draws the text sptr cells in; a negative sptr, from
		// text longer than the box, is clamped to 0.
		int chrwd= nchar*CHARWD;


		// aa
		if (sptr < 0)  sptr= 0;

		gc.setColor(charbgcolor);
		gc.fillRect(stx, sty, chrwd, CHARHT);
		gc.setColor(bdcolor);
		gc.drawString(ss, stx + sptr*CHARWD, (sty + CHARHT) -1);
	}

	/**
	 * Draws a tick under the bar's centre, then one digit per text row below it.
	 */
	private void drawVLetter(int stx, int sty, String ss) {
		int i, j, height= ss.length();

		gc.setColor(bdcolor);
		i= (width-1)/2;
		gc.drawLine(stx + i, sty-1, stx + i, sty-5);
		i -= 3;
		for (j= 0; j < height; j++) {
			gc.drawString(ss.substring(j,j+1), stx + i, sty + (j+1)*CHARHT);
		}
	}

	//--------------------------------------------------
	//   Capture->C-receive
	//--------------------------------------------------
	public void mouseClicked(MouseEvent e) {
		cpuView.stopSound();
	}
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}

	public void setSound_flag(boolean onf) {
		// When on, uses the view's sound image if present, otherwise a boxed "S"; when off, clears
		// a 14 by 15 area.
		if (onf) {
			if (CPUView.im_sound == null) {
				drawLetter(sound_x, sound_y, 0, 0, "S");
				gc.drawRect(sound_x -2, sound_y -2, CHARWD+4, CHARHT+3);
			} else {
				gc.drawImage(CPUView.im_sound, sound_x -2, sound_y -2, this);
			}
		} else {
			gc.setColor(bgcolor);
			gc.fillRect(sound_x -2, sound_y -2, 14, 15);
		}

		repaint();
	}
}
