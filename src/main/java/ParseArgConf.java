/*
 * Reads the command-line options and then a configuration file with one keyword per line, and
 * stores the results in a shared SysMon instance and in static color fields of JSmultiGraph.
 * Callers construct it with the SysMon, then call parseCommandLine, then doParse. parseCommandLine
 * records explicit config paths and flags, and ends by asking SysMon for its base directory.
 * doParse fills in any unset paths from that directory and runs parseConfig. It then copies the
 * recognized colors to JSmultiGraph and has the host, sound, graph and timer windows load or
 * adjust their values. The config paths are static, so they outlive any one instance.
 */
import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.StringTokenizer;

class ParseArgConf{
	/**
	 * Default config file name, looked up under the base directory; -hv switches it to
	 * "hostview.cfg". It is used only when -c gave no explicit path.
	 */
	static String s_config = "sysmon.cfg";
	static String s_hostlistcfg="hostlist.txt";    // fixed name
	static String s_hostscfg="hosts.txt";    // fixed name
	SysMon sysMon;
	int    width = 7;
	/**
	 * The defaults for height and history are overwritten together by a SIZE line; width is
	 * overwritten by BARWIDTH.
	 */
	int    height = 50;
	int    history = 60;
	int    interval = 0;
	String graphfont = "DialogInput";
	/**
	 * Only 10 and 11 are accepted; parseConfig resets any other FONTSIZE value to 11.
	 */
	int    fontsize = 11;
	/**
	 * Stays true until -c supplies a path; while true, a missing config file is passed over
	 * without an error.
	 */
	boolean defconfig=true;
	boolean defhconfig=true;

	/**
	 * Null until -c or -h sets them; doParse fills any that are still null with basedir, a
	 * separator and the fixed file name.
	 */
	static String config;
	static String hostlistcfg;
	static String hostscfg;
	/**
	 * Set by parseColor whenever a color keyword names a known color; doParse copies colors to
	 * JSmultiGraph only when it is true.
	 */
	boolean color_changed;

	/**
	 * A null value means the config named no known color for that slot, so the JSmultiGraph
	 * default is kept.
	 */
	Color bcolor_top=null;
	Color bcolor_middle=null;
	Color bcolor_bottom=null;
	Color titlecolor=null;
	Color bgcolor=null;
	Color bdcolor=null;
	Color selectcolor=null;
	Color indicolor=null;
	Color stopcolor=null;
	Color fg1color=null;
	Color fg2color=null;
	Color fg3color=null;

	/**
	 * These keep the raw token from the config line even when parseColor did not recognize it.
	 */
	String s_bcolor_top=null;
	String s_bcolor_middle=null;
	String s_bcolor_bottom=null;
	String s_titlecolor=null;
	String s_bgcolor=null;
	String s_bdcolor=null;
	String s_selectcolor=null;
	String s_indicolor=null;
	String s_stopcolor=null;
	String s_fg1color=null;
	String s_fg2color=null;
	String s_fg3color=null;

	/**
	 * colstr and col are parallel arrays: the name at index i selects col[i]. For example,
	 * "Orange" matches index 8 and gives Color.orange. Both arrays must keep the same order and
	 * length.
	 */
	static String[] colstr = { "black", "blue", "cyan", "darkGray", "gray", 
		"green", "lightGray", "magenta", "orange", "pink", "red", 
		"white", "yellow" };

	static Color[] col = { Color.black, Color.blue, Color.cyan, Color.darkGray,
	Color.gray, Color.green, Color.lightGray, Color.magenta, 
	Color.orange, Color.pink,  Color.red, Color.white, Color.yellow };

	String usage =
"\nDOT NOT use the following options. These are only for testing\n\n"+
"Usage:SysMon [-hv][-H host][-c config][-h config][-m maxhost][-M][-R][-D][-L][-S][-P]\n"+
"\t-M       allow multiple connection\n"+
"\t-H host  initial host for HostView\n"+
"\t-R       run with config\n"+
"\t-L       logging for debugging\n"+
"\t-D       debugging info\n"+
"\t-S       print stackdump\n"+
"\t-P       print properties\n";

	public ParseArgConf(SysMon a){
		sysMon = a;	
	}

	/**
	 * Each option is handled in a single pass over the arguments. When -c, -h or -m is the last
	 * argument, its missing value is silently ignored. An unknown option, a non-numeric -m value
	 * or any other exception prints a message and exits with status 1.
	 */
	public void parseCommandLine(String arg[]){
		int argc = arg.length;
		for(int i=0;i<argc;i++){
			try{
			if(arg[i].equals("-?")){
				System.out.println(usage);
				System.exit(0);
			} else if(arg[i].equals("-hv")){
				s_config = "hostview.cfg";
				sysMon.hvflag = true;
			} else if(arg[i].equals("-c")){
				if(i < argc-1)	{
					config = arg[++i];
					defconfig=false;
				}
			} else if(arg[i].equals("-M")){
				sysMon.enabledupflag = false;
			} else if(arg[i].equals("-S")){
				sysMon.stackdumpflag = true;
			} else if(arg[i].equals("-D")){	
				sysMon.debugflag = true;
			} else if(arg[i].equals("-L")){
				sysMon.debuglogflag = true;
			} else if(arg[i].equals("-H")){
				// The value is split on commas and each part is trimmed, so "a, b,c" gives defhost
				// {"a","b","c"}; giving a host also sets runflag.
				if(++i < argc){
					StringTokenizer str=new StringTokenizer(arg[i], ",", false);
					int ntok=str.countTokens();
					sysMon.defhost=new String[ntok];
					for(int j=0;j<ntok;j++){
						sysMon.defhost[j]=str.nextToken().trim();	
					}
					sysMon.runflag = true;
				}
			} else if(arg[i].equals("-R")){
				sysMon.runflag = true;	
			} else if(arg[i].equals("-h")){
				if(i < argc-1){
					hostlistcfg = arg[++i];
					defhconfig=false;
				}
			} else if(arg[i].equals("-m")){
				if(i < argc-1){
					// Values are capped at 512, so "-m 1000" becomes 512; there is no lower bound.
					SysMon.maxhost = Integer.parseInt(arg[++i]);
					if(SysMon.maxhost > 512) SysMon.maxhost = 512;
				}
			} else if(arg[i].equalsIgnoreCase("-P")){
				(System.getProperties()).list(System.out);
			} else {
				System.out.println("parseArg(): Unknown option: " + arg[i]);
				System.exit(1);
			} 
			}catch(NumberFormatException num){
				System.out.println("ParseArg(): number format error " + arg[i]);
				System.exit(1);
			} catch(Exception e) {
				System.out.println("ParseArg(): " + e.toString() + ": "+ arg[i]);
				System.exit(1);
			}
		}
		// doParse builds its default paths from sysMon.basedir, so this method must run before
		// doParse.
		sysMon.getBaseDir();
	}
	/**
	 * Needs sysMon.basedir, which parseCommandLine sets through getBaseDir, to build the default
	 * paths.
	 */
	public void doParse(){
		if(config == null){
			config=sysMon.basedir+sysMon.f_sep+s_config;
		}
		if(hostlistcfg == null){
			hostlistcfg=sysMon.basedir+sysMon.f_sep+s_hostlistcfg;
		}
		if(hostscfg == null){
			hostscfg=sysMon.basedir+sysMon.f_sep+s_hostscfg;
		}

		// Host view forces 7 columns before the config is read, so a COLUMN line in the config can
		// still override it.
		if(sysMon.hvflag){
			// host view
			sysMon.ncolsflag=7;
			sysMon.gcwin.chcol.select(sysMon.ncolsflag);
		}
		parseConfig(config);
		// Only non-null slots overwrite JSmultiGraph. lettercolor and charbgcolor are copied
		// afterwards, so they follow the new bdcolor and bgcolor, or keep the existing ones if
		// those were not set.
		if(color_changed){
			if(bcolor_top != null)	JSmultiGraph.bcolor_top = bcolor_top;
			if(bcolor_middle != null) JSmultiGraph.bcolor_middle = bcolor_middle;
			if(bcolor_bottom != null) JSmultiGraph.bcolor_bottom = bcolor_bottom;
			if(titlecolor != null) JSmultiGraph.titlecolor = titlecolor;
			if(bgcolor != null) JSmultiGraph.bgcolor = bgcolor;
			if(bdcolor != null)	JSmultiGraph.bdcolor = bdcolor;
			if(selectcolor != null) JSmultiGraph.selectcolor = selectcolor;
			if(indicolor != null) JSmultiGraph.indicolor = indicolor;
			if(stopcolor != null) JSmultiGraph.stopcolor = stopcolor;
			if(fg1color != null) JSmultiGraph.fg1color = fg1color;
			if(fg2color != null) JSmultiGraph.fg2color = fg2color;
			if(fg3color != null) JSmultiGraph.fg3color = fg3color;
			JSmultiGraph.lettercolor = JSmultiGraph.bdcolor;
			JSmultiGraph.charbgcolor = JSmultiGraph.bgcolor;
		}

		// The host list is read only outside host view; the host history is read in both modes.
		if(!sysMon.hvflag)
			sysMon.hostwin.readHostList(hostlistcfg, defhconfig);
		sysMon.conwin.readHostHistory(hostscfg);
		// These steps run after parseConfig, so they see the values set by config lines, such as
		// the retry and ping intervals passed to timewin.
		sysMon.sw.adjustValByTimes();
		sysMon.gcwin.checkDefaultGraph();
		sysMon.timewin.setValue(SysMon.retryinterval, SysMon.pinginterval);
	}

	/**
	 * The first whitespace-separated token of each line is the keyword, matched without regard to
	 * case. A missing file is reported only when -c named it. EXIT and any unknown keyword stop
	 * reading. Any exception, such as a non-numeric value, is reported and ends parsing, so the
	 * lines after it are ignored.
	 */
	private void parseConfig(String confbuf) {
		StringTokenizer str;
		String s, t, keyword, valmsg;
		int lineNo=0, ntok, num;
		int i;
		BufferedReader reader=null;
		
		try{
			try{
				reader = new BufferedReader(new FileReader(confbuf));
			}catch(FileNotFoundException e){
				if(!defconfig){
					sysMon.winError(confbuf+": file not found");
				}
				return;
			}catch(Exception e){
				sysMon.winError(confbuf+": "+e.toString());
				return;
			}

			while( (s=reader.readLine()) != null){
				lineNo++;
				str = new StringTokenizer(s);
				if((ntok=str.countTokens()) == 0) continue;
				keyword = str.nextToken().trim();

				// A line is a comment only when its first token starts with '#'; leading
				// whitespace does not matter.
				if(keyword.charAt(0)  == '#') continue;
				else if(keyword.equalsIgnoreCase("EXIT")) break;
				else if(keyword.equalsIgnoreCase("PING")){
					// Each checkColumn call here requires exactly two tokens: "PING 30" passes,
					// while "PING 30 x" is reported and skipped.
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					SysMon.pinginterval = Integer.parseInt(str.nextToken());
				} else if(keyword.equalsIgnoreCase("RETRY")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					// RETRY is given in minutes and stored multiplied by 60, so "RETRY 5" stores
					// 300.
					SysMon.retryinterval = Integer.parseInt(str.nextToken())*60;
				} else if(keyword.equalsIgnoreCase("PORT")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					SysMon.def_port = Integer.parseInt(str.nextToken());
				} else if(keyword.equalsIgnoreCase("BARWIDTH")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
						width = Integer.parseInt(str.nextToken());
				} else if(keyword.equalsIgnoreCase("MODE")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					t = str.nextToken();
					if(t.equalsIgnoreCase("LINE")){
						sysMon.setLineGraph();
					} else if(t.equalsIgnoreCase("BAR")){
						sysMon.setBarGraph();
					} else {
						sysMon.winError("format error: "+s);
					}
				} else if(keyword.equalsIgnoreCase("FONT")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					graphfont = str.nextToken();
				} else if(keyword.equalsIgnoreCase("FONTSIZE")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					fontsize = Integer.parseInt(str.nextToken());
					if(fontsize != 10 && fontsize != 11){
						fontsize = 11;
						sysMon.winError(confbuf+" Line="+lineNo+
							": FONTSIZE should be one of 10 and 11" );
					}	
				} else if(keyword.equalsIgnoreCase("COLUMN")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					t = str.nextToken();
						try{	
							sysMon.ncolsflag=Integer.parseInt(t);
							// Values above 13 fall back to 0. Negative values are not checked here
							// and go straight to select.
							if(sysMon.ncolsflag > 13) sysMon.ncolsflag=0;
							sysMon.gcwin.chcol.select(sysMon.ncolsflag);
						} catch(NumberFormatException e) {
							sysMon.winError(confbuf+" Line="+lineNo+
								": COLUMN should be number: "+t);
						}
				} else if(keyword.equalsIgnoreCase("SIZE")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					t = str.nextToken();
					// The token must equal one of the size choice's items exactly, with case
					// counted. "60x50" would set history 60 and height 50. If the loop finishes
					// with i equal to num, nothing matched.
					num = sysMon.gcwin.chsize.getItemCount();
					for(i=0;i<num;i++){
						if(t.equals(sysMon.gcwin.chsize.getItem(i))){
							sysMon.nsizeflag = i;
							sysMon.gcwin.chsize.select(i);
							// size item is "<history>x<height>"
							str=new StringTokenizer(t, "x", false);
							history = Integer.parseInt(str.nextToken());
							height  = Integer.parseInt(str.nextToken());
							break;
						}
					}
					if(i==num){
						sysMon.winError("wrong type of SIZE: "+t+": ignore");
					}
				} else if(keyword.equalsIgnoreCase("GRAPH")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					t = str.nextToken();
					if(!sysMon.gcwin.addGraphStr(t))
						sysMon.winError(confbuf+" Line="+lineNo+": unknown graph name");
				} else if(keyword.equalsIgnoreCase("SOUND")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					t = str.nextToken();
					if(t.equalsIgnoreCase("ON")){
						sysMon.sound_on=true;
						sysMon.m_sound_on.setEnabled(false);
						sysMon.m_sound_off.setEnabled(true);
					} else if(t.equalsIgnoreCase("OFF")){
						sysMon.sound_on=false;
						sysMon.m_sound_on.setEnabled(true);
						sysMon.m_sound_off.setEnabled(false);
					} else {
						sysMon.winError(confbuf+" Line="+lineNo+": unknown flag: "+s);
					}
				} else if(keyword.equalsIgnoreCase("SOUNDCOUNT")){
					if(!checkColumn(confbuf, lineNo, s, 2, ntok)) continue;
					t = str.nextToken();
					if(t.equalsIgnoreCase("ONCE")){
						SysMon.soundonce_flag=true;	
					} else if(t.equalsIgnoreCase("INTERVAL")){
						SysMon.soundonce_flag=false;	
					} else {
						sysMon.winError(confbuf+" Line="+lineNo+": unknown flag: "+s);
					}
				} else if(keyword.equalsIgnoreCase("SOUNDCK")){
						// keyword is reused for the second token. If that token equals sw.str_msg,
						// it is stored with value "0" and no column check is made. Otherwise the
						// line needs exactly three tokens: keyword, name and value.
						if(ntok >= 2){
							keyword=str.nextToken();
							if(keyword.equalsIgnoreCase(sysMon.sw.str_msg)){
								sysMon.sw.setInitValue(true, keyword, "0");
								continue;
							}
						}
						if(!checkColumn(confbuf, lineNo, s, 3, ntok)) continue;
						valmsg = str.nextToken();
						sysMon.sw.setInitValue(true, keyword, valmsg);
				} else if(keyword.equalsIgnoreCase("SOUNDUNCK")){
						if(ntok >= 2){
							keyword=str.nextToken();
							if(keyword.equalsIgnoreCase(sysMon.sw.str_msg)){
								sysMon.sw.setInitValue(false, keyword, "0");
								continue;
							}
						}
						if(!checkColumn(confbuf, lineNo, s, 3, ntok)) continue;
						valmsg = str.nextToken();
						sysMon.sw.setInitValue(false, keyword, valmsg);
				} else if(keyword.equalsIgnoreCase("bbgcolor1")){
					// The color keywords make no column check. Extra tokens are ignored, and a
					// missing value throws NoSuchElementException, which the outer handler reports
					// before it stops parsing.
					s_bcolor_top = str.nextToken();
					bcolor_top=parseColor(s_bcolor_top);
				} else if(keyword.equalsIgnoreCase("bbgcolor2")){
					s_bcolor_middle=str.nextToken();
					bcolor_middle=parseColor(s_bcolor_middle);
				} else if(keyword.equalsIgnoreCase("bbgcolor3")){
					s_bcolor_bottom = str.nextToken();
					bcolor_bottom=parseColor(s_bcolor_bottom);
				} else if(keyword.equalsIgnoreCase("titlecolor")){
					s_titlecolor = str.nextToken();
					titlecolor=parseColor(s_titlecolor);
				} else if(keyword.equalsIgnoreCase("bgcolor")){
					s_bgcolor = str.nextToken();
					bgcolor=parseColor(s_bgcolor);
				} else if(keyword.equalsIgnoreCase("bdcolor")){
					s_bdcolor = str.nextToken();
					bdcolor=parseColor(s_bdcolor);
				} else if(keyword.equalsIgnoreCase("selectcolor")){
					s_selectcolor = str.nextToken();
					selectcolor=parseColor(s_selectcolor);
				} else if(keyword.equalsIgnoreCase("indicolor")){
					s_indicolor = str.nextToken();
					indicolor=parseColor(s_indicolor);
				} else if(keyword.equalsIgnoreCase("stopcolor")){
					s_stopcolor = str.nextToken();
					stopcolor=parseColor(s_stopcolor);
				} else if(keyword.equalsIgnoreCase("fg1color")){
					s_fg1color = str.nextToken();
					fg1color=parseColor(s_fg1color);
				} else if(keyword.equalsIgnoreCase("fg2color")){
					s_fg2color = str.nextToken();
					fg2color=parseColor(s_fg2color);
				} else if(keyword.equalsIgnoreCase("fg3color")){
					s_fg3color = str.nextToken();
					fg3color=parseColor(s_fg3color);
				} else {
					// An unrecognized keyword aborts the rest of the file rather than skipping
					// just this line.
					sysMon.winError(confbuf+": Unknown keyword : "+keyword);
					break;
				}
			}

			reader.close();
		} catch (Exception e) {
			sysMon.winError(confbuf+": "+e.toString());
			// The reader is closed on the error path too, and any failure while closing is
			// swallowed.
			try{ if(reader != null) reader.close(); }catch(Exception ce){}
		}
	}

	/**
	 * n is the expected token count and i the actual count; a mismatch is reported with the file
	 * name and line number, and returns false so the caller skips the line.
	 */
	private boolean checkColumn(String confbuf, int line, String str, int n, int i){
		if( n != i){
			sysMon.winError(confbuf+" Line="+line+
			  ": mismatch the number of columns : "+str);
			return false;
		}
		return true;
	}

	/**
	 * Searches colstr in order, without regard to case, and returns the color at the matching
	 * index. It returns null for an unknown name without reporting it. color_changed is only ever
	 * set to true here, never cleared.
	 */
	private Color parseColor(String s){
		int num = colstr.length;
		for(int i=0;i<num;i++){
			if(s.equalsIgnoreCase(colstr[i])) {
				color_changed=true;
				return col[i];
			}	
		}
		return null;
	}
}
