package libs.epixx.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The <code>Debugger</code> class provides globally accessible debugging features.
 */
public class Debugger
{
	/** 
	 * This constant specifies that no messages are printed or logged.
	 */
	public static final int SILENT = 0;
	
	/**
	 * This constant specifies that all messages are printed or logged (excessive output).
	 */
	public static final int FLOOD = 1;
	
	/**
	 * This constant specifies that only debugging messages are printed or logged (reasonable output).
	 */
	public static final int DEBUG = 2;
	
	/**
	 * This constant specifies that only error messages are printed or logged (minimal output).
	 */
	public static final int ERROR = 3;
	
	/**
	 * Represents the lowest possible debug level.
	 */
	public static final int FIRST = SILENT;
	
	/**
	 * Represents the highest possible debug level.
	 */
	public static final int LAST = ERROR;
	
	/**
	 * The current debugging level, which is used to filter out concurrent undesired output and must
	 * be one of <code>SILENT</code>,
	 * <code>FLOOD</code>,
	 * <code>DEBUG</code> or
	 * <code>ERROR</code>.
	 */
	private static int debugLevel = Debugger.SILENT;
	
	/**
	 * Specifies whether execution takes place from a packed file.
	 */
	private static boolean packed = false;
	
	/**
	 * Specifies a directory to consider as the base when opening files. If this is set to "null", all
	 * file access will remain as original and rely on the presence of the current working directory.
	 */
	private static String basePath = null;
	
	/**
	 * The output stream on which debugging and logging output is disposed. Initially, this is the
	 * standard console output stream, but may be changed at any time to output to a file.
	 */
	private static PrintStream out = System.out;
	
	
	/**
	 * Prints an object's string representation on the defined output stream, applying default
	 * debugger filters. This method should be used convenience, or when certainty about level
	 * specificness is not required. To actually write to the output stream, a filter level
	 * of <code>ERROR</code> is required.
	 * 
	 * @param	object	The object to print.
	 * 
	 * @see		Debugger#println(Object)
	 * @see		Debugger#SILENT
	 * @see		Debugger#FLOOD
	 * @see		Debugger#DEBUG
	 * @see		Debugger#ERROR
	 */
	public static void print(Object object) {
		// This filters as a request of level ERROR, so it passes at FLOOD, DEBUG and ERROR and only
		// SILENT drops the message.
		Debugger.print(object, ERROR);
	}
	
	/**
	 * Prints an object's string representation on the defined output stream, applying the specified
	 * filter. The filtering level only applies if set higher than <code>SILENT</code>, and this
	 * lower than or equal to the requested filter level.
	 * 
	 * @param	object			The object to print.
	 * @param	requestedLevel	The requested filter level. If global debug level is eligible, print
	 * 							is executed. 
	 * 
	 * @see		Debugger#println(Object, int)
	 * @see		Debugger#SILENT
	 * @see		Debugger#FLOOD
	 * @see		Debugger#DEBUG
	 * @see		Debugger#ERROR
	 */
	public static void print(Object object, int requestedLevel) {
		// A request passes when the global level is active and not above the requested level. At
		// DEBUG (2), DEBUG and ERROR requests print and FLOOD (1) requests are dropped; at FLOOD
		// everything prints. SILENT blocks every request, even one made with requestedLevel
		// SILENT.
		if (debugLevel > SILENT && debugLevel <= requestedLevel) {
			if (object != null) {
				out.print(object.toString());
			} else {
				out.print("null");
			}
		}
	}
	
	/**
	 * Prints an object's string representation on the defined output stream, applying default
	 * debugger filters. This method should be used convenience, or when certainty about level
	 * specificness is not required. To actually write to the output stream, a filter level
	 * of <code>ERROR</code> is required.
	 * 
	 * @param	object	The object to print.
	 * 
	 * @see		Debugger#print(Object)
	 * @see		Debugger#SILENT
	 * @see		Debugger#FLOOD
	 * @see		Debugger#DEBUG
	 * @see		Debugger#ERROR
	 */
	public static void println(Object object) {
		// This uses the same ERROR request filter as print(Object) and adds a line separator.
		Debugger.println(object, ERROR);
	}
	
	/**
	 * Prints an object's string representation on the defined output stream, applying the specified
	 * filter. The filtering only applies if set higher than <code>SILENT</code>, and this lower than
	 * or equal to the requested filter level.
	 * 
	 * @param	object			The object to print.
	 * @param	requestedLevel	The requested filter level. If global debug level is eligible, print
	 * 							is executed.
	 * 
	 * @see		Debugger#print(Object, int)
	 * @see		Debugger#SILENT
	 * @see		Debugger#FLOOD
	 * @see		Debugger#DEBUG
	 * @see		Debugger#ERROR
	 */
	public static void println(Object object, int requestedLevel) {
		// This uses the same filter as print(Object, int); at level ERROR, for example, only ERROR
		// requests print.
		if (debugLevel > SILENT && debugLevel <= requestedLevel) {
			if (object != null) {
				out.println(object.toString());
			} else {
				out.println("null");
			}
		}
	}
	
	/**
	 * Prints the specified exception's stack trace on the defined output stream, applying default
	 * debugger filters. To actually write to the output stream, a filter level of <code>ERROR</code>
	 * is required. In case of failure, this method does nothing.
	 * 
	 * @param	exception	A reference to the exception whose stack trace must be printed.
	 * 
	 * @see		Debugger#printStackTrace(Exception, int)
	 */
	public static void printStackTrace(Exception exception) {
		// A null exception throws inside the try and is swallowed, so nothing is printed.
		try {
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter));
			// This goes through println(Object), so the trace shows at every level but SILENT.
			Debugger.println(stringWriter.toString());
		} catch (Exception ex) { }
	}
	
	/**
	 * Prints the specified exception's stack trace on the defined output stream, applying the specified
	 * filter. In case of failure, this method does nothing.
	 * 
	 * @param	exception		A reference to the exception whose stack trace must be printed.
	 * @param	requestedLevel	The requested filter level. If global debug level is eligible, print
	 * 							is executed.
	 * 
	 * @see		Debugger#printStackTrace(Exception)
	 */
	public static void printStackTrace(Exception exception, int requestedLevel) {
		try {
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter));
			// This uses print rather than println because the captured trace already ends with a
			// line separator; printStackTrace writes each line with println.
			Debugger.print(stringWriter.toString(), requestedLevel);
		} catch (Exception ex) { }
	}
	
	/**
	 * Returns the current globally defined debug filtering level, which could be any of <code>SILENT</code>,
	 * <code>FLOOD</code>, <code>DEBUG</code> or <code>ERROR</code>.
	 * 
	 * @return	The current debugging level.
	 * 
	 * @see		Debugger#setDebugLevel(int)
	 */
	public static int getDebugLevel() {
		return debugLevel;
	}
	
	/**
	 * Returns whether current execution takes place from a packed file, which makes certain tasks to
	 * execute differently.
	 * 
	 * @return	<code>true</code> if current execution takes place from a packed file. Otherwise, <code>false</code>.
	 * 
	 * @see		Debugger#setPacked(boolean)
	 */
	public static boolean isPacked() {
		return packed;
	}
	
	/**
	 * Returns the base path which must be reflected when performing I/O over a file, or an empty
	 * string if no base path has been set.
	 * 
	 * @return	The location which must be reflected when performing I/O over a file.
	 * 
	 * @see		Debugger#setBasePath(String)
	 */
	public static String getBasePath() {
		// Null and an empty base both yield "", so callers cannot tell whether a base was set.
		return basePath != null ? basePath : "";
	}
	
	/**
	 * Returns the concatenated path (base + relative), which must be appropriate when performing I/O
	 * over a file. If <code>basePath</code> is <code>null</code>, this method returns the input parameter.
	 * 
	 * @param relativePath			A relative path to the file which should be opened.
	 * 
	 * @return	The absolute path to the specified file, which can be directly opened.
	 * 
	 * @see		Debugger#setBasePath(String)
	 */
	public static String getFullPath(String relativePath) {
		// With base "data/" and "img/a.png" this yields "data/img/a.png"; with no base the
		// relative path comes back unchanged. A null relativePath is concatenated as the text
		// "null".
		return getBasePath() + relativePath;
	}
	
	/**
	 * Returns the current output stream used to dispose logged/debugged data, which is initially the
	 * standard console output stream, and may have been changed to a file.
	 * 
	 * @return	The current output stream.
	 * 
	 * @see		Debugger#setOutputStream(String)
	 */
	public static PrintStream getOutputStream() {
		return out;
	}

	/**
	 * Sets the filter level on debugged/logged output. Valid debugging levels are
	 * <code>SILENT</code>,
	 * <code>FLOOD</code>,
	 * <code>DEBUG</code> and
	 * <code>ERROR</code>. Specifying a value outside this range has no effect.
	 * 
	 * @param newLevel				One of the previously described levels. Useful for filtering out
	 * 								concurrent undesired output.
	 * 
	 * @see Debugger#SILENT
	 * @see Debugger#FLOOD
	 * @see Debugger#DEBUG
	 * @see Debugger#ERROR
	 */
	public static void setDebugLevel(int newLevel) {
		// Out-of-range values are ignored silently and the previous level stays.
		if (newLevel >= Debugger.FIRST && newLevel <= Debugger.LAST) {
			Debugger.debugLevel = newLevel;
		}
	}
	
	/**
	 * Sets whether execution takes place from a packed file, which makes certain tasks to execute
	 * differently.
	 * 
	 * @param	newPacked	<code>true</code> if execution takes place from a packed file. Otherwise,
	 * 						<code>false</code>.
	 * 
	 * @see		Debugger#isPacked()
	 */
	public static void setPacked(boolean newPacked) {
		Debugger.packed = newPacked;
	}
	
	/**
	 * Sets a directory, representing a base path to perform file operations over. All paths assigned
	 * to a file will be parsed by the FileManager class to append this base path. If this parameter is
	 * either <code>null</code> or the supplied String is empty, file access remains as original and
	 * the Virtual Machine relies on the presence of the current working directory. The final "/" is
	 * added by default.
	 * 
	 * @param newPath				The new base path, which must be reflected when performing I/O over
	 * 								a file. Specifying <code>null</code> performs file access as original.
	 * 
	 * @see Debugger#getBasePath()
	 */
	public static void setBasePath(String newPath) {
		// The separator is added only when missing: "data" becomes "data/", "data/" is kept, and
		// null or "" are stored as given. Only "/" is checked, so a path ending in a backslash
		// still gets "/" appended.
		if (newPath != null && newPath.length() > 0 && !newPath.endsWith("/")) {
			Debugger.basePath = newPath + "/";
		} else {
			Debugger.basePath = newPath;
		}
	}
	
	/**
	 * Defines a new output stream on which debugging and logging output is disposed. If parsed argument
	 * is <code>null</code> or the specified location cannot be written to, output restores to the
	 * standard console output stream.
	 * 
	 * @param outputFilename		The desired output stream on which debugging/logging information is printed. If
	 * 								<code>null</code>, standard console output is restored.
	 * 
	 * @see Debugger#getOutputStream()
	 */
	public static void setOutputStream(String outputFilename) {
		// The previous stream is closed and out reset to System.out first, so if the file cannot
		// be opened, output falls back to the console rather than to a closed stream.
		Debugger.closeOutputStream();
		
		if (outputFilename != null) {
			try {
				// PrintStream(String) truncates an existing file; if opening fails, the exception
				// is swallowed and output stays on the console.
				Debugger.out = new PrintStream(outputFilename);
			} catch (Exception ex) { }
		}
	}
	
	/**
	 * This method parses the command line arguments supplied in the parameter array, and fixes
	 * certain system-dependent issues. Current implementation considers the following fixes:
	 * 	-trace		enables tracing of Java2D graphics.
	 * 	-opengl		sets OpenGL-acceleration to true, and disables xrender.
	 * 	-xrender	sets xrender-acceleration to true, and disables OpenGL.
	 * 
	 * @param arguments				Original command line arguments.
	 */
	public static void checkArguments(String[] arguments) {
		if (arguments != null) {
			for (int i = 0; i < arguments.length; i++) {
				// Arguments match exactly and case-sensitively; unknown ones are ignored and a
				// null element throws. The properties are JVM-wide, and when both -opengl and
				// -xrender are given, the later one wins.
				if (arguments[i].compareTo("-trace") == 0) {
					// Trace output for Java2D components
					System.setProperty("sun.java2d.trace", "count,out:trace.txt");
				} else if (arguments[i].compareTo("-opengl") == 0) {
					System.setProperty("sun.java2d.opengl", "true");
					System.setProperty("sun.java2d.xrender", "false");
				} else if (arguments[i].compareTo("-xrender") == 0) {
					System.setProperty("sun.java2d.opengl", "false");
					System.setProperty("sun.java2d.xrender", "true");
				}
			}
		}
	}
	
	/**
	 * Closes the current output stream (if not the standard output stream, which must be kept active)
	 * and resets the output stream to system output.
	 */
	public static void closeOutputStream() {
		PrintStream outputStream = Debugger.out;
		// The field is switched back before closing, so prints made after this point never target
		// the closed stream.
		Debugger.out = System.out;
		
		// System.out is never closed, since closing it would silence the console for the whole
		// JVM.
		if (outputStream != null && outputStream != System.out) {
			outputStream.close();
		}
	}
	
}
