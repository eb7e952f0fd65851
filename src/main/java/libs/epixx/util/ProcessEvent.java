/*
 * Carries one notification from a ShellProcess: its kind (STARTED, STOPPED or LINE_READ), a text
 * payload (the exit code as text for STOPPED, an output line for LINE_READ) and the process that
 * raised it.
 */
package libs.epixx.util;

public class ProcessEvent
{
	public static final int STARTED = 1;
	public static final int STOPPED = 2;
	public static final int LINE_READ = 3;
	
	private ShellProcess src;
	private String       data;
	private int          id;
	
	
	public ProcessEvent(int id, String data, ShellProcess src) {
		this.id   = id;
		this.data = data;
		this.src  = src;
	}
	
	public String toString() {
		String[] values = new String[3];
		values[0] = "STARTED";
		values[1] = "STOPPED";
		values[2] = "LINE_READ";
		
		// Names the kind through values[id - 1], so only ids 1 to 3 work; any other id indexes
		// outside the array and throws.
		return "ProcessEvent (id=" + values[id - 1] + ", data=[" + data + "], src=[" + src + "])";
	}
	
	public ShellProcess getSource() {
		return src;
	}
	
	public String getData() {
		return data;
	}
	
	public int getID() {
		return id;
	}
	
}
