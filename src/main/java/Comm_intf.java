// for CommSpec
public interface Comm_intf {
	public void commTryConnect();
	public void commConOK();
	public void commConFail( String s);
	public void commLoginOK();
	public void commLoginFail( String s);
	public void commConComplete(int datalen);
	public void commDataInterval(int interval);
	/**
	 * Returning false ends the reader; the frame's len payload bytes are in the buffer passed to
	 * CommSpec.
	 */
	public boolean commProcessData(byte command, int len);
	public void commDemoTerm( String s);
	public void commClose( String s);
	public void commRetryConnect( int interval);
	/**
	 * Seconds to wait before reconnecting; 0 or less disables retry.
	 */
	public int getRetryInterval();
	public void commLookupHost();
}
