/*
 * Runs a framed client protocol over a TCP socket using two threads that share this object's
 * fields. connect() starts a reader thread that resolves the host, connects and sends conMagic.
 * The reader then moves constep through 1 (await "@OK"), 2 (login and mode negotiation) and 3
 * (data flow), passing each frame to the Comm_intf callbacks. In active mode setInterval() adds a
 * sender thread that writes reqDataKey every interval seconds. In passive mode the reader asks for
 * more data itself after replynum 'D' frames. close() stops the threads and the socket, and when
 * close() sets a retry interval the reader's loop reconnects.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

//--------------------------------------------------
//   Main Forground Task  <-> Client-Server Comm.
//--------------------------------------------------
public class CommSpec extends Thread {
	/**
	 * Seconds of silence allowed; setInterval divides this by the interval to get tmout_limit.
	 */
	private final	int tmout_second = 60;
	/**
	 * tmout_send counts requests written and tmout_recv counts frames read; doSender closes when
	 * sends lead receives by more than tmout_limit.
	 */
	private			int tmout_send;
	private			int tmout_recv;
	private			int tmout_limit;
	/**
	 * Added to interval to give the receive timeout in seconds.
	 */
	private final	int con_timeout = 60;	// socket timeout
	private			int sv_socktimeout;

	/**
	 * Number of 'D' frames since RESPONSEKEY was last sent in passive mode.
	 */
	private			int replycnt;

	/**
	 * Payload the server must return in a 'C' frame while constep is 1.
	 */
	private static String CON_OK= "@OK";
	/**
	 * Sent in passive mode after every replynum data frames.
	 */
	private static String RESPONSEKEY= "Response....";

	//
	// parent class
	//
	private Comm_intf pt;
	/**
	 * Created on first login and used to convert user and password before sending.
	 */
	private SDT sdt;

	//
	// Threads
	//
	private Thread thrReader;
	private Thread thrSender;

	//
	// Connection
	//
	DataInputStream in= null;
	private DataOutputStream out= null;
	private Socket sfd= null;

	//
	// Communication Data
	//
	private byte command;
	/**
	 * Caller-supplied buffer holding each 6-byte header and then its payload; datalen caps the
	 * payload length.
	 */
	private byte[] databuf;
	private int datalen;
	private int constep;
	/**
	 * Seconds between active requests; a value above 0 selects active mode.
	 */
	private int interval;
	/**
	 * Set by close(); the reader waits this many seconds and then reconnects, and 0 ends the
	 * reader.
	 */
	private int retryinterval;
	/**
	 * Frames per response request in passive mode, taken from the 'R' frame; while above 0,
	 * setInterval is ignored.
	 */
	private int replynum;
	private String reqDataKey;
	private String conMagic;

	//
	// login info and reconnect
	//
	private String host;
	private int port;
	private String user;
	private String pass;
	/**
	 * Makes close() act once per connection attempt; the reader clears it before each attempt, and
	 * sendRequest refuses while it is set.
	 */
	private boolean closing;

	// Flags
	boolean democlient;
	/**
	 * Only the connection opened by connect() may retry; this is cleared before an old connection
	 * is closed so that closing it does not reconnect.
	 */
	boolean enableretry;

	//
	// Constructor
	//
	public CommSpec(Comm_intf pt, byte[] buf, int len, int intervalsec, String conMagic, String reqDataKey) {
		// The buffer is kept by reference and reused for every frame; nothing connects until
		// connect().
		this.pt= pt;
		this.databuf= buf;
		this.datalen= len;
		this.interval= intervalsec;
		this.conMagic= conMagic;
		this.reqDataKey= reqDataKey;
	}
	public void setConMagic(String conMagic) {
		this.conMagic= conMagic;
	}

	/**
	 * Returns at once; all outcomes arrive through the Comm_intf callbacks. replynum is reset so
	 * that setInterval works again for the new connection.
	 */
	public void connect(String host, int port, String user, String pass) {
		if (thrReader != null) {
			enableretry= false;	// request for new connection
			this.close( null);
		}
		replynum= 0;

		this.host= host;
		this.port= port;
		this.user= user;
		this.pass= pass;
		enableretry= true;	// This is original connection

		// Reset so that an early failure in close() does not trigger a retry.
		constep= 0;
		thrReader= new Thread(this);
		thrReader.start();
	}

	//
	// Data interval
	//
	public void setInterval(int intervalsec) {
		if (replynum > 0) {
			return;
		}
		tmout_send= tmout_recv= 0;
		interval= intervalsec;
		// Example: 60/5 gives 12 requests; an interval of 120 gives 0, which is raised to 1.
		// intervalsec must be positive, because 0 throws ArithmeticException here.
		tmout_limit= tmout_second/intervalsec;
		if (tmout_limit <= 0) {
			tmout_limit= 1;
		}

		// Only one sender at a time; close() clears thrSender so the 'I' frame after a reconnect
		// starts a fresh one.
		if (thrSender == null) {
			thrSender= new Thread( this);
			thrSender.start();
		}
	}

	//
	// Socket Timeout for recv
	//
	public void setSockTimeout(int sec) {
		// Applies the timeout in milliseconds to the current socket; failures are ignored.
		try {
			sv_socktimeout= sec;
			if (sfd != null) {
				sfd.setSoTimeout(sec*1000);
			}
		} catch (Exception ee) {}
	}

	//
	// Send Request
	//
	public synchronized boolean sendRequest(String req) {
		// Synchronized with close() so a write never overlaps teardown. The string is encoded with
		// the platform default charset, and a failed write closes the connection.
		byte[] bt= req.getBytes();
		if (closing || (out == null)) {
			return false;
		}
		try {
			out.write( bt, 0, bt.length);
			tmout_send++;
			return true;
		} catch (Exception ee) {
			this.close( "sendRequest error: " + ee.getMessage());
		}
		return false;
	}

	//
	// Login
	//
	// if reply is OK, main loop changes to interval loop.
	//
	public boolean login(String user, String pass) {
		// An empty or null user is reported as a login failure and ends the connection.
		if ((user == null) || user.equals("")) {
			pt.commLoginFail("no login name");
			this.close(null);
			return false;
		}
		if (pass == null) pass= "";
		if (sdt == null) {
			sdt= new SDT();
		}
		String ul= sdt.conv(user);
		String pl= sdt.conv(pass);

		String usr= ul + ":" + pl;
		// Header is "Login" plus the payload length, padded with dots to 12 characters. For
		// example, if the converted strings are ab and cd, it sends "Login5......ab:cd".
		String msg= "Login" + usr.length();
		int hl= msg.length();
		for (int z= hl; z < 12; z++) {
			msg += ".";
		}
		msg += usr;
		sendRequest( msg);
		user= null;
		pass= null;
		return true;
	}

	//--------------------------------------------------
	//   Receive Thread
	//--------------------------------------------------
	public void run() {
		// One run() body serves both threads; the current thread is compared with the two fields
		// to pick a role.
		Thread tt= Thread.currentThread();

	//  Thread control level depends on  (enableretry && constep == 3)
	//
	//    1           thrReader
	//    2           thrReader and   thrSender
	//

	//
	// thrReader
	//
		if (thrReader == tt) {
		// loop for application retry
			for (;;) {
				// Cleared so close() can act again for this attempt.
				closing= false;
				doReader();
				// Stops retrying for a demo client or when the last close() set no retry interval.
				if (democlient || (retryinterval <= 0)) break;

			//  Request for connection
				try {
					pt.commRetryConnect( retryinterval);
					Thread.sleep( retryinterval*1000);
				} catch (Exception ee) {
					this.close( "Thread.sleep: " + ee.getMessage());
					return;
				}
			}	// end of for (;;)

			return;
		}

	//
	// thrSender
	//
		if (thrSender == tt) {
			doSender();
		}
	}

//
//  read
//
	private void doReader() {
		int len;
		String req;

	//
	// connection
	//
		try {
			InetAddress ia;

			pt.commLookupHost();

			ia= InetAddress.getByName( this.host);

			pt.commTryConnect();
			sfd= new Socket( ia, port);
		} catch (UnknownHostException ex) {
			pt.commConFail( "Unknown host");
			return;
		} catch (NoRouteToHostException ex) {
			pt.commConFail( "Connection timed out");
			return;
		} catch (ConnectException ex) {
			pt.commConFail( "Connection refused");
			return;
		} catch (SocketException ex) {
			// Any other SocketException.
			pt.commConFail( "Network is unreachable");
			return;
		} catch (Exception ee) {
			pt.commConFail( ee.toString());
			return;
		}

//
//  Out: just connected (constep= 0)
//
		try {
			in  = new DataInputStream ( sfd.getInputStream());
			out= new DataOutputStream( sfd.getOutputStream());

			pt.commConOK();
			// The first frame sent; the server must answer with a 'C' frame carrying "@OK".
			sendRequest( conMagic);
		} catch (Exception ee) {
			pt.commConFail( ee.toString());
			this.close( null);
			return;
		}

	// ------------------------------------------------------------------------------------------
	//    Main loop in connection mode
	// ------------------------------------------------------------------------------------------
		// An active interval longer than the timeout would time out before each reply.
		this.setSockTimeout( con_timeout + interval);
		constep= 1;

		try {
			// getData returns -1 only after it has already called close().
			while ((len= getData()) != -1) {
				// Counts every frame, control frames included, for the sender's timeout check.
				tmout_recv++;

				if (command == 'E') {
					this.close( new String( databuf, 0, len));
					return;
				} else if (constep == 1) {		// wait Connection OK
					req= new String( databuf, 0, len);
					if ((command != 'C') || !req.equals(CON_OK)) {
						this.close( "Wrong connection magic number");
						return;
					}
					constep= 2;	// Connection is OK
				} else if (constep == 2) {
					if (command == 'L') {	// Login requested
						// Uses the credentials stored by connect().
						if (!this.login(user, pass)) {
							return;
						}
					} else if (command == 'R') {
					// Response style: remote sends data interval and reply count
						StringTokenizer st= new StringTokenizer( new String( databuf, 0, len));

						// Payload is two whitespace-separated integers, e.g. "10 5" reports
						// interval 10 and sets replynum 5. A missing or non-numeric token throws,
						// and the catch below closes.
						pt.commDataInterval( Integer.parseInt(st.nextToken()));
						replynum= Integer.parseInt(st.nextToken());
						replycnt= 0;
						if (interval > 0) {
							this.close( "CommSpec set both active and passive");
							return;
						}
					} else if (command == 'I') {
					// Connection Complete! Response style of remote sends data.
						pt.commConComplete(len);

						if (interval > 0) {		// Active style
							setInterval( interval);
						} else if (replynum == 0) {
							this.close( "CommSpec set neither active nor passive");
							return;
						}
						// From here close() may schedule a retry.
						constep= 3;
					} else if (command == 'e') {
						pt.commLoginFail( new String( databuf, 0, len));
						this.close(null);
						return;
					} else if (command == 'O') {
						pt.commLoginOK();
					} else {
						// Any other command in step 2 ends the connection, naming its byte value
						// and character.
						this.close( "wrong header in step2: " + command + "(" + (char) command + ")");
						return;
					}
				} else if (command == 'E') {
					this.close( new String( databuf, 0, len));
					return;
				} else if (command == 'X') {
		//
		// XVIEW
		//
					pt.commDemoTerm(new String(databuf, 0, len));
					// Leaves the reader after the demo-end callback without calling close() here.
					return;
				} else {

				// Response Mode: send request
					if ((command == 'D') && (replynum > 0)) {
						// Response style
						replycnt++;
						// Example: with replynum 3, every third 'D' frame sends RESPONSEKEY and
						// resets the count.
						if (replycnt >= replynum) {
							replycnt= 0;
							if (!this.sendRequest( RESPONSEKEY)) {
								this.close( "sendRequest failed");
								return;
							}
						}
					}
					// A false return from the callback ends the reader.
					if (!pt.commProcessData(command, len)) return;
				}
			}
		} catch (InterruptedIOException ex) {
			// A socket receive timeout throws SocketTimeoutException, a subclass of
			// InterruptedIOException, so it lands here.
			this.close( "Read timed out");
			return;
		} catch (Exception ee) {
			this.close( ee.toString());
			return;
		}
	}

	private void doSender() {
		// --------------------------------------------------------------------------------
		// Interval Loop: request data periodically (Active style)
		// --------------------------------------------------------------------------------
			for (;;) {
				try {
					// Sleeps first, so the first request goes out one interval after setInterval.
					Thread.sleep( interval*1000);
				} catch (Exception ee) {
					this.close( "Thread.sleep: " + ee.getMessage());
					return;
				}

				if (!this.sendRequest(reqDataKey)) {
					this.close( "sendRequest failed");
					return;
				}

			//
			// recv-Data timeout or server maybe down!
			//
				if (tmout_send > tmout_recv + tmout_limit) {
					// Example: limit 12 with no replies closes when the 13th request has been
					// sent.
					this.close( "Timeout: no response");
					return;
				}
			}
	}

	// ===============================================================
	//
	//    getData
	//
	// ===============================================================
	private int getData() throws Exception {
		// Reads a 6-byte header, command byte, four ASCII digits and ':' as in "D0012:". It then
		// reads that many payload bytes into databuf and returns the count, 0 for an empty
		// payload, or -1 after closing.
		int c, len, got;

		c= len= 0;
		for (;;) {
			// Short reads accumulate until all 6 header bytes are in.
			c= in.read( databuf, len, 6-len);
			if (c == -1) {
				this.close( "Connection closed");
				return -1;
			} else if (c == 0) {
				this.close( "Connection closed");
				return -1;
			}
			len += c;
			if (len == 6) break;
		}
		if ((len != 6) || (databuf[5] != ':')) {
			this.close( "read: Wrong data frame '" + new String( databuf, 0, 6) + "'");
			return -1;
		}
		// Saved now because the payload overwrites the header at the start of databuf.
		command= databuf[0];
		try {
			len= Integer.parseInt( new String( databuf, 1, 4));
		} catch (NumberFormatException ee) {
			this.close( "read: Wrong data frame '" + new String( databuf, 0, 6) + "'");
			return -1;
		}
		// An empty payload returns without reading; databuf still holds the header bytes.
		if (len == 0) return 0;
		// The payload must fit within datalen.
		if (len > datalen) {
			this.close( "thrReader: data length too big: " + len);
			return -1;
		}

	//
	// get data
	//
		got= 0;
		for (;;) {
			c= in.read( databuf, got, len-got);
			if (c == -1) {
				this.close( "Connection closed");
				return -1;
			} else if (c == 0) {
				this.close( "Connection closed");
				return -1;
			}
			got += c;
			if (got == len) return got;
		}
	}

	//--------------------------------------------------
	//  close:  safe close
	//--------------------------------------------------
	public synchronized void close(String ss) {
		// Synchronized with sendRequest; the closing flag makes repeated calls return at once.
		Thread tt= Thread.currentThread();
		Thread xt= null;
		Thread st= null;

		if (closing) return;

		closing= true;

		// Only original socket can do this (enableretry && constep == 3)
		if (enableretry && (constep == 3)) {
		// Only for original socket can be closed here!
			retryinterval= pt.getRetryInterval();
		} else {
			// Any connection that failed before step 3, or one replaced by connect(), gets no
			// retry, so the reader's loop in run() ends.
			retryinterval= 0;
		}

		try {

		//
		// thrReader
		//
			if (thrReader != null) {
				// When retrying, the reader survives if it or the sender made the call, because
				// its loop performs the reconnect; a call from another thread stops it and clears
				// the field.
				if (retryinterval > 0) {
				// Thread is still running if close() was called from the other thread!!
					if (thrReader != tt && thrSender != tt) {
				 		thrReader.stop(); thrReader= null;	// kill and again create.
					}
				} else {			// really does close
					// The calling thread is not stopped yet; it is remembered and stopped only
					// after commClose has been delivered.
					if (tt != thrReader) {
						thrReader.stop();
					} else {
						xt= tt;
					}
					thrReader= null;
				}
			}
		//
		// thrSender
		//
			if (thrSender != null) {
				if (retryinterval > 0) {
		// The reader retries and setInterval creates a new sender after the reconnect, so the old
		// one ends here; one that calls close() itself returns right after it.
					if (thrSender != tt) {
				 		thrSender.stop();	// kill and again create.
					}
					thrSender= null;
				} else {
					if (tt != thrSender) {
						thrSender.stop();
					} else {
						st= tt;
					}
					thrSender= null;
				}
			}

		//
		// Connection
		//
			if (in != null)    {  in.close();     in= null;    }
			if (out != null)   {  out.close();    out= null;   }
			// With out cleared, later sendRequest calls return false.
			if (sfd != null)   {  sfd.close();    sfd= null;   }

		} catch (IOException eee) {
			System.out.println("CommSpec.close(): " + eee.getMessage());
		}

		// Receives null for silent closes such as a login failure or a replaced connection.
		pt.commClose(ss);

		// The caller's own thread is stopped last, so nothing after this line runs in it.
		if (xt != null) {
			xt.stop();
		}
		if (st != null) {
			st.stop();
		}
	}
}
