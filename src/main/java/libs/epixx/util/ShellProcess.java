package libs.epixx.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import libs.epixx.xml.XMLNode;

/**
 * This class provides system independent process handling. This primarily can be
 * used to automate command line execution. It can only run one child process at a time.
 * 
 * <br><br><b>Design Patterns:</b>
 * <dl><dd><i>Facade</i> to interface with Process.
 * </dd></dl>
 */
public class ShellProcess
{
	private Vector commands;
	
	private XMLNode userData;
	
	private StreamReader stdout;
	private StreamReader stderr;
	
	private PrintWriter stdin;
	
	private ProcessListener listener;
	
	private Process process;
	
	private volatile boolean running;
	


	
	/**
	 * Creates a new shell process object. If no error occurs a new shell
	 * will be initialized depending on the platform (Windows=cmd, Unix=bash).
	 *
	 * @param processListener		A ProcessListener implementation to listen
	 *                              for process-related events.
	 */
	public ShellProcess(ProcessListener processListener) {
		this.listener = processListener;
		commands = new Vector();
		
		// One shell lives as long as this object, and commands are later written to its stdin. On
		// failure the listener gets a LINE_READ message rather than STOPPED, and the stream fields
		// may stay null.
		try {
			if (System.getProperty("os.name").indexOf("Windows") != -1) {
				process = Runtime.getRuntime().exec("cmd.exe");
			} else {
				process = Runtime.getRuntime().exec("/bin/bash");
			}
			
			// The readers start at once; output that arrives before execute is dropped because
			// running is still false.
			stdout = new StreamReader(process.getInputStream());
			stderr = new StreamReader(process.getErrorStream());
			
			stdin = new PrintWriter(new BufferedWriter(new OutputStreamWriter(this.process.getOutputStream())), true);
		} catch (Exception ex) {
			processListener.handleProcessEvent(new ProcessEvent(ProcessEvent.LINE_READ, "Unable to initialize shell process.", this));
		}
	}
	
	/**
	 * Returns whether the shell process currently is running.
	 * 
	 * @return <code>true</code> if process is currently running. Otherwise, <code>false</code>.
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Initiates a new process. If another process is currently running, this method will
	 * have no effect. If the command is <code>null</code>, nothing is executed; the path
	 * is optional. The input parameters should be left out in favor of <code>execute(Vector)</code>
	 * for lengthy and structured command lines.
	 * 
	 * @param command				The command to execute as a process.
	 * @param path					The current working directory to execute from.
	 */
	public void execute(String command, String path) {	
		if (command != null) {
			Vector lines = new Vector();
			
			if (path != null) {
				// The path is quoted, so a folder name with spaces stays one argument.
				if (System.getProperty("os.name").indexOf("Windows") != -1) {
					lines.add("cd \"" + path + "\"");
				} else {
					lines.add("cd '" + path.replace("'", "'\\''") + "'");
				}
			}
			
			lines.add(command);
			
			this.execute(lines);
		}
	}
	
	/**
	 * Initiates a new process. If another process is currently running, this method will
	 * have no effect.
	 * 
	 * @param lines					A collection of commands beloning to the same process,
	 *                              executed in order.
	 */
	public void execute(Vector lines) {
		this.execute(lines, null);
	}
	
	/**
	 * Initiates a new process. If another process is currently running, this method will
	 * have no effect.
	 * 
	 * @param lines					A collection of commands beloning to the same process,
	 *                              executed in order.
	 * @param data					The user data object, which can be any generic data object
	 *                              originally associated with the process.
	 */
	public void execute(Vector lines, XMLNode data) {
		// A call made while running, or after the shell failed to start, is ignored entirely,
		// including its user data.
		if (!this.running && this.stdin != null) {
			this.running  = true;
			this.userData = data;
			
			this.listener.handleProcessEvent(new ProcessEvent(ProcessEvent.STARTED, "", this));
			
			// Each command is queued followed by an echo of its exit status, and the seed marker
			// below makes the reader send the first pair. For [A, B] the queue is [A, echo, B,
			// echo]: seed 0 sends A, A's code sends B, and B's code with an empty queue ends with
			// STOPPED. An empty Vector stops at once with code 0.
			for (int i = 0; i < lines.size(); i++) {
				this.commands.add(new String((String)lines.elementAt(i)));
				
				if (System.getProperty("os.name").indexOf("Windows") != -1) {
					this.commands.add("echo SHELL_EXIT_CODE:%errorlevel%");
				} else {
					this.commands.add("echo SHELL_EXIT_CODE:$?");
				}
			}
			
			this.stdin.println("echo SHELL_EXIT_CODE:0");
			this.stdin.flush();
		}
	}
	
	private void handleStreamReadEvent(String line, StreamReader source) {
		if (this.running) {
			if (source == this.stdout) {
				if (line.startsWith("SHELL_EXIT_CODE:")) {
					// 16 is the length of "SHELL_EXIT_CODE:", so the rest parses as the exit code.
					int ec = Integer.parseInt(line.substring(16));
					
					if (this.commands.size() == 0) {
						this.running = false;
					
						this.listener.handleProcessEvent(new ProcessEvent(ProcessEvent.STOPPED, "" + ec, this));
					} else {
						// A non-zero code drops the remaining commands and reports STOPPED with
						// that code.
						if (ec != 0) {
							this.running = false;
							
							this.commands.removeAllElements();
							
							this.listener.handleProcessEvent(new ProcessEvent(ProcessEvent.STOPPED, "" + ec, this));
						} else {
							// Commands leave the queue in pairs, the command and then its echo.
							// The command sent is reported to the listener as LINE_READ with "\n"
							// appended.
							String tmpLine = (String)this.commands.remove(0);
							
							this.stdin.println(tmpLine);
							this.stdin.flush();
							
							this.stdin.println(this.commands.remove(0));
							this.stdin.flush();
							
							this.listener.handleProcessEvent(new ProcessEvent(ProcessEvent.LINE_READ, tmpLine + "\n", this));
						}
					}
				} else {
					this.listener.handleProcessEvent(new ProcessEvent(ProcessEvent.LINE_READ, line, this));
				}
			} else {
				// stderr lines are always forwarded unchanged; exit markers count only on stdout.
				this.listener.handleProcessEvent(new ProcessEvent(ProcessEvent.LINE_READ, line, this));
			}
		}
	}
	
	/**
	 * Terminates a process. First, interrupts the stream readers, then sends an <code>exit</code>
	 * statement to terminate a hopefully running process. Finally the process is waited for to
	 * terminate, within the current thread, and destroyed.
	 */
	public void close() {
		this.running = false;
		
		if (this.stdout != null) this.stdout.close();
		if (this.stderr != null) this.stderr.close();
		
		if (this.stdin != null) {
			this.stdin.println("exit");
			this.stdin.flush();
			
			try {
				this.stdin.close();
				this.stdin = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// waitFor blocks the calling thread until the shell exits, which happens only after any
		// running command ends and the shell reads "exit".
		try {
			if (this.process != null) {
				this.process.waitFor();
				this.process.destroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the user data associated to the current (latest) process.
	 * 
	 * @return The user data associated to the current (latest) process.
	 */
	public XMLNode getUserData() {
		return this.userData;
	}
	
	
	
	private class StreamReader extends Thread
	{
		private BufferedReader in;
		
	
		
		public StreamReader(InputStream input) {
			this.in = new BufferedReader(new InputStreamReader(input));
			
			// The thread starts itself in the constructor.
			this.start();
		}
		
		public void run() {
			Debugger.println("StreamReader thread started.", Debugger.DEBUG);
			
			String tmpLine = null;
			
			try {
				// The loop ends when readLine returns null, once the shell closes its output.
				while ((tmpLine = this.in.readLine()) != null) {
					ShellProcess.this.handleStreamReadEvent(tmpLine, this);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
			try {
				this.in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			Debugger.println("StreamReader thread stopped.", Debugger.DEBUG);
		}
		
		public void close() {
			interrupt();
		}
		
	}
	
}
