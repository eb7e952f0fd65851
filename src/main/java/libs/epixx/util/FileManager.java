package libs.epixx.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The <code>FileManager</code> class provides effective and platform independent file 
 * management utilities.
 */
public class FileManager {
	
	/**
	 * This 64 KiB chunk size is shared by copyFile, downloadFile and extractZip.
	 */
	private static final int BUFFER_SIZE = 65536;
	
	/**
	 * Filesize of current download, optionally providing a 
	 * status indicator over large volumes.
	 */
	public static long bytesDownloaded = 0;
	
	/**
	 * Filesize of a zip archive being extracted, optionally
	 * providing a status indicator over large volumes.
	 */
	public static long bytesExtracted = 0;

	
	
	/**
	 * Reads a text file and returns the contents in a String.  The file 
	 * is considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to read.
	 * 
	 * @return	The text contents of the specified file (including newline 
	 * characters), or <code>null</code> if an error occured or
	 * if file didn't exist.
	 * 
	 * @see FileManager#readFile(String)
	 * @see FileManager#readFileFromURL(String)
	 * @see Debugger#getBasePath()
	 */
	public static String readFile(String filename) {
		return FileManager.readFile(filename, false);
	}
	
	/**
	 * Reads a text file and returns the contents in a String.  If 
	 * full position is not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to read.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	The text contents of the specified file (including newline 
	 * characters), or <code>null</code> if an error occured or
	 * if file didn't exist.
	 * 
	 * @see FileManager#readFile(String)
	 * @see FileManager#readFileFromURL(String)
	 * @see FileManager#readBinaryFile(String)
	 * @see Debugger#getBasePath()
	 */
	public static String readFile(String filename, boolean fullPosition) {
		StringBuffer fileBuffer = new StringBuffer();
		
		try {
			BufferedReader in = null;
			
			// A full path bypasses both the base path and the packed fallback. When packed and the
			// file is absent under the base path, it is read as a class-path resource rooted at
			// "/". A missing resource makes the reader constructor throw, which ends in null.
			// Files are decoded with the platform default charset.
			if (fullPosition) {
				in = new BufferedReader(new FileReader(new File(filename)));	
			} else if (Debugger.isPacked() && !fileExists(filename)) {
				in = new BufferedReader(new InputStreamReader(FileManager.class.getResourceAsStream("/" + filename)));
			} else {
				in = new BufferedReader(new FileReader(new File(Debugger.getFullPath(filename))));
			}
			
            String buffer = null;
			// readLine drops terminators, so every line gets the platform separator, including an
			// unterminated last one. "a\r\nb" read on Unix comes back as "a\nb\n". An empty file
			// gives "", not null.
			while ((buffer = in.readLine()) != null) {
				fileBuffer.append(buffer).append(System.getProperty("line.separator"));
			}
			
			in.close();
		} catch (Exception ex) {
			return null;
		}
		
		return fileBuffer.toString();
	}
	
	/**
	 * Retrieves the contents of a binary file and returns it.  The file is 
	 * considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to be read.
	 * 
	 * @return	The binary contents of the specified file, or <code>null</code> 
	 * if an error occured or if the file didn't exist.
	 * 
	 * @see FileManager#readBinaryFile(String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static byte[] readBinaryFile(String filename) {
		return FileManager.readBinaryFile(filename, false);
	}
	
	/**
	 * Retrieves the contents of a binary file and returns it. 
	 * If full position is not specified the file is considered 
	 * to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to be read.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	The binary contents of the specified file, or <code>null</code> 
	 * if an error occured or if the file didn't exist.
	 * 
	 * @see FileManager#readBinaryFile(String)
	 * @see Debugger#getBasePath()
	 */
	public static byte[] readBinaryFile(String filename, boolean fullPosition) {
		try {
			DataInputStream in = null;
			
			// This uses the same resource fallback as readFile. The resource is copied one byte at
			// a time because its length is not known in advance; a missing resource throws and
			// returns null.
			if (!fullPosition && Debugger.isPacked() && !fileExists(filename)) {
				InputStream input = FileManager.class.getResourceAsStream("/" + filename);
				
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				
				int buffer = input.read();
				
				while (buffer >= 0) {
					output.write(buffer);
					buffer = input.read();
				}
				
				byte[] bytes = output.toByteArray();
                input.close();
                output.close();
				return bytes;
			} else {
				File inputFile = null;
				
				if (fullPosition) {
					inputFile = new File(filename);	
				} else {
					inputFile = new File(Debugger.getFullPath(filename));
				}
				
				// length() is 0 for a missing file, so an empty buffer is allocated and the
				// FileInputStream constructor then throws, giving null.
				int fileSize = (int)inputFile.length();
				
				if (fileSize <= Integer.MAX_VALUE) {
					byte[] buffer = new byte[fileSize];
					in = new DataInputStream(new FileInputStream(inputFile));
					
					int offset = 0;
					
					// read may return fewer bytes than asked, so this loops until the buffer is
					// full. If the file shrinks meanwhile, the loop stops at end of stream and the
					// tail of the buffer stays zero.
					while (offset < buffer.length) {
						int readc = in.read(buffer, offset, buffer.length - offset);
						
						if (readc < 0) {
							break;
						}
						
						offset += readc;
					}
					
					in.close();
					return buffer;
				} else {
					return null;
				}
			}
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Writes a text file to disk.  The file 
	 * is considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename	Filename to write.
	 * @param contents	File contents to write.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#writeFile(String, String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean writeFile(String filename, String contents) {
		return FileManager.writeFile(filename, contents, false);
	}
	
	/**
	 * Writes a text file to disk.  If 
	 * full position is not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to write.
	 * @param contents		File contents to write.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#writeFile(String, String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean writeFile(String filename, String contents, boolean fullPosition) {
		try {
			BufferedWriter out = null;
			
			// FileWriter truncates an existing file and writes in the platform default charset.
			// Null contents throw and give false.
			if (fullPosition) {
				out = new BufferedWriter(new FileWriter(new File(filename)));	
			} else {
				out = new BufferedWriter(new FileWriter(new File(Debugger.getFullPath(filename))));
			}
			
			out.write(contents);
			out.close();
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Writes a binary file to disk.  The file is 
	 * considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename	Filename to write.
	 * @param contents	File contents to write.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#writeBinaryFile(String, byte[], boolean)
	 * @see Debugger#getBasePath()
     */
	public static boolean writeBinaryFile(String filename, byte[] contents) {
		return FileManager.writeBinaryFile(filename, contents, false);
	}
	
	/**
	 * Writes a binary file to disk. If 
	 * full position is not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to write.
	 * @param contents		File contents to write.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#writeBinaryFile(String, byte[])
	 * @see Debugger#getBasePath()
	 */
	public static boolean writeBinaryFile(String filename, byte[] contents, boolean fullPosition) {
		try {
			DataOutputStream out = null;
			
			// Without the append flag an existing file is truncated. Null contents throw and give
			// false.
			if (fullPosition) {
				out = new DataOutputStream(new FileOutputStream(new File(filename)));	
			} else {
				out = new DataOutputStream(new FileOutputStream(new File(Debugger.getFullPath(filename))));
			}
			
			out.write(contents, 0, contents.length);
			out.close();
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Append file section to potentially existing file.  The 
	 * file is considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename	Filename to be read.
	 * @param contents	File contents to append.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#appendFile(String, String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean appendFile(String filename, String contents) {
		return FileManager.appendFile(filename, contents, false);
	}
	
	/**
	 * Append file section to potentially existing file.  If full position is 
	 * not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to be read.
	 * @param contents		File contents to append.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#appendFile(String, String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean appendFile(String filename, String contents, boolean fullPosition) {
		try {
			BufferedWriter out = null;
			
			// The true flag appends, creating the file if it does not exist.
			if (fullPosition) {
				out = new BufferedWriter(new FileWriter(new File(filename), true));	
			} else {
				out = new BufferedWriter(new FileWriter(new File(Debugger.getFullPath(filename)), true));
			}
			
			out.write(contents);
			out.close();
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Append binary file section to potentially existing file.  The 
	 * file is considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename	Filename to be read.
	 * @param contents	File contents to append.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#appendBinaryFile(String, byte[], boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean appendBinaryFile(String filename, byte[] contents) {
		return FileManager.appendBinaryFile(filename, contents, false);
	}
	
	/**
	 * Append binary file section to potentially existing file.  If full position is 
	 * not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to be read.
	 * @param contents		File contents to append.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#appendBinaryFile(String, byte[])
	 * @see Debugger#getBasePath()
	 */
	public static boolean appendBinaryFile(String filename, byte[] contents, boolean fullPosition) {
		try {
			DataOutputStream out = null;
			
			if (fullPosition) {
				out = new DataOutputStream(new FileOutputStream(new File(filename), true));
			} else {
				out = new DataOutputStream(new FileOutputStream(new File(Debugger.getFullPath(filename)), true));
			}
			
			out.write(contents, 0, contents.length);
			out.close();
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Delete the specified file.  The 
	 * file is considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param filename	Filename to be read.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#deleteFile(String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean deleteFile(String filename) {
		return FileManager.deleteFile(filename, false);
	}
	
	/**
	 * Delete the specified file.  If full position is 
	 * not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename		Filename to be read.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#deleteFile(String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean deleteFile(String filename, boolean fullPosition) {
		// delete returns false for a missing file and for a non-empty directory.
		if (fullPosition) {
			return new File(filename).delete();
		} else {
			return new File(Debugger.getFullPath(filename)).delete();
		}
	}
	
	/**
	 * Change the filename of a file to something new. The 
	 * file is considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param oldName	Old filename.
	 * @param newName	New filename.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#renameFile(String, String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean renameFile(String oldName, String newName) {
		return FileManager.renameFile(oldName, newName, false);
	}
	
	/**
	 * Change the filename of a file to something new. If full position is 
	 * not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param oldName		Old filename.
	 * @param newName		New filename.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#renameFile(String, String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean renameFile(String oldName, String newName, boolean fullPosition) {
		// In relative mode both names are resolved against the base path. renameTo is
		// platform-dependent and may fail when the target exists or lies on another file system.
		if (fullPosition) {
			return new File(oldName).renameTo(new File(newName));
		} else {
			return new File(Debugger.getFullPath(oldName)).renameTo(new File(Debugger.getFullPath(newName)));
		}
	}
	
	/**
	 * Copies a file from one location to another. The file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename			Filename to copy.
	 * @param outputFilename	Location and filename to write.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#copyFile(String, String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean copyFile(String filename, String outputFilename) {
		return FileManager.copyFile(filename, outputFilename, false);
	}
	
	/**
	 * Copies a file from one location to another. If full position is 
	 * not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param filename			Filename to copy.
	 * @param outputFilename	Location and filename to write.
	 * @param fullPosition		Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#copyFile(String, String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean copyFile(String filename, String outputFilename, boolean fullPosition) {
		InputStream in = null;
		OutputStream out = null;
		
		try {
			// The input is opened before the output, so a missing source fails before the target
			// is created or truncated. Both paths follow the same fullPosition choice.
			if (fullPosition) {
				in = new FileInputStream(new File(filename));
				out = new FileOutputStream(new File(outputFilename));
			} else {
				in = new FileInputStream(new File(Debugger.getFullPath(filename)));
				out = new FileOutputStream(new File(Debugger.getFullPath(outputFilename)));
			}
			
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			
			// Copy the contents of the file to the output stream
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			
			in.close();
			out.close();
			
			return true;
		} catch (Exception ex) {
			// Streams left open by a failure are closed here.
			try { if (in != null) in.close(); } catch (IOException ex2) { }
			try { if (out != null) out.close(); } catch (IOException ex2) { }
			return false;
		}
	}
	
	/**
	 * Find out whether a certain file exists.  The 
	 * file is considered to be placed relative to debugger.getBasePath().  
	 * If error occurs or file doesn't exist, <code>false</code> is returned 
	 * regardless.
	 * 
	 * @param filename		The file to check.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#fileExists(String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean fileExists(String filename) {
		return FileManager.fileExists(filename, false);
	}
	
	/**
	 * Find out whether a certain file exists.  If full position is 
	 * not specified the file is considered to be 
	 * placed relative to debugger.getBasePath().  
	 * If error occurs or file doesn't exist, <code>false</code> is returned 
	 * regardless.
	 * 
	 * @param filename		The file to check.
	 * @param fullPosition	Specify whether filename specifies a full file path.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occured.
	 * 
	 * @see FileManager#fileExists(String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean fileExists(String filename, boolean fullPosition) {
		// Directories count as existing too. readFile and readBinaryFile use the relative form to
		// decide on the class-path fallback.
		if (fullPosition) {
			return new File(filename).exists();
		} else {
			return new File(Debugger.getFullPath(filename)).exists();
		}
	}
	
	/**
	 * Returns a list of all files in a certain directory, relative to 
	 * debugger.getBasePath().  Only files are returned 
	 * - no directories.  
	 * 
	 * @param	path	The file to check.
	 * 
	 * @return	Vector containing String objects, representing the filenames found, or <code>null</code> 
	 * if an error occurred.
	 * 
	 * @see FileManager#listAllFiles(String)
	 * @see FileManager#listDirectories(String)
	 * @see Debugger#getBasePath()
	 */
	public static Vector listFiles(String path) {
		File thisFile = new File(Debugger.getFullPath(path));
		
		// This returns null when the path is missing or not a directory; an empty directory gives
		// an empty Vector.
		if (thisFile != null && thisFile.isDirectory()) {
			File[] subFiles = thisFile.listFiles();
			
			if (subFiles != null) {
				Vector fileList = new Vector();
				
				for (int i = 0; i < subFiles.length; i++) {
					if (!subFiles[i].isDirectory()) {
						fileList.add(new String(subFiles[i].getName()));
					}
				}
				
				// Sort the list before returning it
				Collections.sort(fileList);

				// The names are in String natural order, which is case-sensitive: "B.txt" comes
				// before "a.txt".
				return fileList;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a list of all files in a certain directory, relative to 
	 * debugger.getBasePath().  Lists all files, even those 
	 * in subfolders.  
	 * 
	 * @param	path	The file to check.
	 * 
	 * @return	Vector containing String objects, representing the filenames found, or <code>null</code> 
	 * if an error occurred.
	 * 
	 * @see FileManager#listFiles(String)
	 * @see FileManager#listDirectories(String)
	 * @see Debugger#getBasePath()
	 */
	public static Vector listAllFiles(String path) {
		// Traversal is breadth-first without recursion. dirs grows while the loop runs, so
		// subdirectories appended below are visited later in the same loop.
		Vector dirs = listDirectories(path);
		Vector files = listFiles(path);
		
		// If either top-level listing fails, the whole result is null.
		if (dirs != null && files != null) {
			String     d;
			String     d2;
			Vector     files2;
			Vector     dirs2;
			for (int i = 0; i < dirs.size(); i++) {
				d  = (String)dirs.elementAt(i);
				d2 = path + "/" + d;
				
				files2 = FileManager.listFiles(d2);
				dirs2  = FileManager.listDirectories(d2);
				
				if (files2 != null) {
					for (int j = 0; j < files2.size(); j++) {
						// Names stay relative to path. For path "res" holding a/x.txt and
						// a/b/y.txt, the result is the top-level files, then "a/x.txt", then
						// "a/b/y.txt". Each directory's own files are sorted, but the combined
						// list is not.
						files.add(new String(d + "/" + files2.elementAt(j)));
					}
				}
				
				if (dirs2 != null) {
					for (int j = 0; j < dirs2.size(); j++) {
						dirs.add(new String(d + "/" + dirs2.elementAt(j)));
					}
				}
			}
			
			return files;
		}
		
		return null;
	}
	
	/**
	 * Returns a list of all directories in a certain directory, relative 
	 * to debugger.getBasePath().  Lists only the first level.
	 * 
	 * @param	path	The directory to check.
	 * 
	 * @return	Vector containing String objects, representing the directories found, or <code>null</code> 
	 * if an error occurred.
	 * 
	 * @see FileManager#listAllFiles(String)
	 * @see FileManager#listFiles(String)
	 * @see Debugger#getBasePath()
	 */
	public static Vector listDirectories(String path) {
		File thisFile = new File(Debugger.getFullPath(path));
		
		if (thisFile != null && thisFile.isDirectory()) {
			File[] subFiles = thisFile.listFiles();
			
			if (subFiles != null) {
				Vector dirList = new Vector();
				
				for (int i = 0; i < subFiles.length; i++) {
					if (subFiles[i].isDirectory() && subFiles[i].getName().compareTo(".") != 0 && subFiles[i].getName().compareTo("..") != 0) {
						dirList.add(new String(subFiles[i].getName()));
					}
				}
				
				// Unlike listFiles, this result is not sorted; the order is whatever
				// File.listFiles returns.
				return dirList;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the raw size of an individual file. The 
	 * file is considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param	path	The file whose size should be returned.
	 * 
	 * @return	The size of an individual file, or 0 if unsuccessful.
	 * 
	 * @see FileManager#getCombinedSize(String, Vector)
	 * @see Debugger#getBasePath()
	 */
	public static long getFileSize(String path) {
		File thisFile = new File(Debugger.getFullPath(path));
		
		// A missing file gives 0.
		if (thisFile.exists()) {
			return thisFile.length();
		}
		
		return 0;
	}
	
	/**
	 * Returns the absolute path of a file. The file is 
	 * considered to be placed relative to debugger.getBasePath().
	 * 
	 * @param	path	The file whose absolute path should be retrieved.
	 * 
	 * @return	The absolute path to the specified file, or <code>null</code> if it doesn't exist.
	 * 
	 * @see FileManager#getCombinedSize(String, Vector)
	 * @see Debugger#getBasePath()
	 */
	public static String getAbsolutePath(String path) {
		File thisFile = new File(Debugger.getFullPath(path));
		
		// A missing file is signalled by null, not by an exception.
		if (thisFile.exists()) {
			return thisFile.getAbsolutePath();
		}
		
		return null;
	}
	
	
	/**
	 * Computes the combined size in bytes of the listed files in a certain directory, 
	 * relative to debugger.getBasePath(). Assumes path to be a folder.
	 * 
	 * @param	path		The directory to check.
	 * @param	filenames	The names of the files within the directory.
	 * 
	 * @return	The combined size of the listed files within the specified folder, or
	 * 0 in case of errors.
	 * 
	 * @see FileManager#getAbsolutePath(String)
	 * @see FileManager#listFiles(String)
	 * @see Debugger#getBasePath()
	 */
	public static long getCombinedSize(String path, Vector filenames) {
		path = Debugger.getFullPath(path);
		
		if (path != null && filenames != null) {
			File thisFile = null;
			long fileSize = 0;
			
			for (int i = 0; i < filenames.size(); i++) {
				// Each name is joined to the resolved directory with "/", and elements must be
				// Strings. A missing file adds 0 because length() returns 0; files of 100 and 250
				// bytes give 350.
				thisFile = new File(path + "/" + ((String)filenames.elementAt(i)));
				
				if (thisFile != null) {
					fileSize += thisFile.length();
				}
			}
			
			return fileSize;
		}
		
		return 0;
	}
	
	/**
	 * Creates a directory with a specified name, including all necessary parent directories.
	 * Only missing directories get created. The directory name is considered to be placed 
	 * relative to debugger.getBasePath().
	 * 
	 * @param	path	The directory to create.
	 * 
	 * @return	<code>true</code> if and only if all these directories are successfully created; 
	 * <code>false</code> otherwise.
	 * 
	 * @see File#mkdirs()
	 * @see FileManager#deleteDirectory(String)
	 * @see FileManager#deleteDirectory(String, boolean)
	 * @see Debugger#getBasePath()
	 */
	public static boolean createDirectory(String path) {
		File thisDir = new File(Debugger.getFullPath(path));
		// mkdirs also returns false when the directory already exists, so false does not always
		// mean failure.
		return thisDir.mkdirs();
	}
	
	/**
	 * Deletes a directory with a specified name, i.e. all contained files. This forces
	 * removal of the whole directory structure. The directory name is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param	path	The directory to process.
	 * 
	 * @return	<code>true</code> if and only if this directory, and all its files and subdirectories, 
	 * are successfully removed; <code>false</code> otherwise.
	 * 
	 * @see File#delete()
	 * @see FileManager#deleteDirectory(String, boolean)
	 * @see FileManager#createDirectory(String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean deleteDirectory(String path) {
		return deleteDirectory(path, true); 
	}
	
	/**
	 * Deletes a directory with a specified name, i.e. all contained files. This forces
	 * removal of the whole directory structure. The directory name is considered to be 
	 * placed relative to debugger.getBasePath().
	 * 
	 * @param	path		The directory to process.
	 * @param	deleteDir	If <code>true</code>, this directory will also get deleted
	 * 
	 * @return	<code>true</code> if and only if this directory, and all its files and subdirectories, 
	 * are successfully removed; <code>false</code> otherwise.
	 * 
	 * @see File#delete()
	 * @see FileManager#deleteDirectory(String)
	 * @see FileManager#createDirectory(String)
	 * @see Debugger#getBasePath()
	 */
	public static boolean deleteDirectory(String path, boolean deleteDir) {
		File thisDir = new File(Debugger.getFullPath(path));
		
		if (thisDir != null) {
			// listFiles returns null for a missing path or a plain file, which yields false.
			// Deletion stops at the first entry that cannot be removed and leaves the rest in
			// place.
			File[] subFiles = thisDir.listFiles();
			
			if (subFiles != null) {
			
				for (int i = 0; i < subFiles.length; i++) {
					if (subFiles[i].isDirectory()) {
						if (!deleteDirectory(path + "/" + subFiles[i].getName() + "/", false)) {
							return false;
						}
						
						if (!subFiles[i].delete()) {
							return false;
						}
					} else if (!subFiles[i].delete()) {
						return false;
					}
				}
			} else {
				return false;
			}
			
			// With deleteDir false the contents are removed but the directory itself is kept.
			if ((deleteDir && thisDir.delete()) || !deleteDir) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Download a text file from URL into a String.
	 * 
	 * @param urlAddress		URL to check. Assumes to be a valid HTTP address.
	 * 
	 * @return	A String containing the text contents of the specified file, or  
	 * <code>null</code> if an error occured or if file didn't exist.
	 * 
	 * @see FileManager#readFile(String)
	 * @see FileManager#readFileFromURL(String)
	 */
	public static String readFileFromURL(String urlAddress) {
		if (urlAddress != null) {
			try {
				// The stream is decoded with the platform default charset.
				BufferedReader in 		= new BufferedReader(new InputStreamReader((new URL(urlAddress)).openStream()));
				StringBuffer   buffer 	= new StringBuffer();
				String         line		= null;
				
				while ((line = in.readLine()) != null) {
					// Lines are joined with no separator, unlike readFile, so "a\nb" comes back as
					// "ab". Errors and a null address give null.
					buffer.append(line);
				}
				
				in.close();
				return buffer.toString();
			} catch (Exception ex) { }
		}
		
		return null;
	}
	
	/**
	 * Downloads a file from URL to a specified location.  
	 * According to the input parameters, downloads may be resumed.
	 *  
	 * @param	urlAddress		URL to check. Assumes to be a valid HTTP/FTP address.
	 * @param	outputFilename	Location and filename to write.
	 * @param	resumePrevious	If <code>true</code>, download is resumed from an 
	 * 							eventually interrupted session.
	 * 
	 * @return	<code>true</code> on success, or <code>false</code> if an error occurred.
	 * 
	 * @see FileManager#readFile(String)
	 * @see FileManager#readFileFromURL(String)
	 */
	public static boolean downloadFile(String urlAddress, String outputFilename, boolean resumePrevious) {
		// The counter is static and shared, and every call resets it. When resuming it starts at
		// the existing file size, so it reports the total bytes on disk.
		bytesDownloaded = 0;
		
		// URLs with this prefix are first resolved to a direct link. If that fails, the address
		// becomes null and the call returns false.
		if (urlAddress != null && urlAddress.startsWith("http://rapidshare.com")) {
			urlAddress = getRapidshareURL(urlAddress);
		}
		
		if (urlAddress != null && outputFilename != null) {
			InputStream in = null;
			BufferedOutputStream out = null;
			
			try {
				if (resumePrevious) {
					// Measured on the same path that is appended to below.
					bytesDownloaded = new File(outputFilename).length();
				}
				
				URL            url        = new URL(urlAddress);
				URLConnection  connection = url.openConnection();
				
				if (bytesDownloaded > 0) {
					// This must be set before getContentType, which opens the connection. A
					// 1000-byte partial file sends "bytes=1000-".
					connection.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-");
				}
				
				String contentType 	= connection.getContentType();
				int    contentLength = connection.getContentLength();
				
				// Text bodies, such as an error page, and unknown lengths are refused before
				// anything is written. getContentLength also reports -1 for bodies over
				// Integer.MAX_VALUE bytes, and a null content type throws and gives false.
				if (contentType.startsWith("text/") || contentLength == -1) {
					return false;
				}
				
				// Only an HTTP answer of 206 (Partial Content) holds the rest of the file. Any other
				// answer holds the whole file, which then replaces the part on disk.
				if (bytesDownloaded > 0 && !(connection instanceof HttpURLConnection
						&& ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
					bytesDownloaded = 0;
				}
				
				byte[] buffer  	= new byte[BUFFER_SIZE];
				in              = new BufferedInputStream(connection.getInputStream());
				int i           = 0;
				
				// The file is appended to only when the rest of it is sent; otherwise it is
				// truncated. It is opened after the checks, so a refused download never touches it.
				out = new BufferedOutputStream(new FileOutputStream(new File(outputFilename), bytesDownloaded > 0));
				
				while ((i = in.read(buffer, 0, BUFFER_SIZE)) >= 0) {
					out.write(buffer, 0, i);
					bytesDownloaded += i;
				}
				
				in.close();
				out.close();
				
				return true;
			} catch (Exception ex) {
                // Failures are printed to System.err directly, not through Debugger.
                ex.printStackTrace();
				try { if (in != null) in.close(); } catch (IOException ex2) { }
				try { if (out != null) out.close(); } catch (IOException ex2) { }
				return false;
			}
		}
		
		return false;
	}
	
	private static String getRapidshareURL(String urlAddress) {
		if (urlAddress != null) {
			Debugger.println("FileManager.getRapidshareURL: " + urlAddress, Debugger.DEBUG);
			String pageContents = readFileFromURL(urlAddress);
			
			if (pageContents != null) {
				// The marker location=" is 10 characters long, hence the +10 below, which starts
				// the substring just after the opening quote.
				int startIndex = pageContents.indexOf("location=\"");
				
				if (startIndex >= 0) {
					int endIndex = pageContents.indexOf("\";", startIndex);
					
					if (endIndex >= 0) {
						String temp       = pageContents.substring(startIndex + 10, endIndex);
						Debugger.println("FileManager.getRapidshareURL: " + temp, Debugger.DEBUG);
						
						if (temp != null) {
							String[] tempList = temp.split("\\|");
							
							// The value must split on "|" into exactly seven fields; fields 1 to 3
							// go into the direct link. Any other shape returns null.
							if (tempList != null && tempList.length == 7) {
								String newURL = "http://rs" + tempList[1] + ".rapidshare.com/cgi-bin/rsapi.cgi?sub=download&fileid=" + tempList[2] + "&filename=" + tempList[3] + "&directstart=1";
								Debugger.println("FileManager.getRapidshareURL: " + newURL, Debugger.DEBUG);
								return newURL;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Extract zip archive from file to specified location (full path).
	 * 
	 * @param	zipFilename		Location and name of zipped filed.
	 * @param	path			The directory in which to extract to.
	 * 
	 * @return	<code>true</code> on success, <code>false</code> if an error occurred.
	 * 
	 * @see FileManager#writeFile(String, String)
	 * @see FileManager#readFileFromURL(String)
	 */
	public static boolean extractZip(String zipFilename, String path) {
		bytesExtracted = 0;
		
		if (zipFilename == null || path == null) {
			return false;
		}
		
		if (!fileExists(path)) {
			createDirectory(path);
		}
		
		// This is checked again because createDirectory returns false both on failure and when the
		// directory already exists.
		if (!fileExists(path)) {
			return false;
		}
		
		ZipInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			byte[] buffer  	= new byte[BUFFER_SIZE];
			
			// zipFilename is opened as given, not resolved against the base path.
			in = new ZipInputStream(new FileInputStream(zipFilename));
			ZipEntry zipEntry = in.getNextEntry();
			
			while (zipEntry != null) {
				String filename = zipEntry.getName();
				
				// An entry that resolves outside path, such as "../x", aborts the whole extraction
				// with false; entries written before it stay on disk.
				if (filename == null || !isInsideDirectory(new File(path), new File(path + "/" + filename))) {
					in.close();
					return false;
				}
				
				String folder = path + "/";
				
				// Entry "a/b/c.txt" gives folder path + "/a/b". A name without a slash, or whose
				// only slash is the first character, uses path itself.
				if (filename != null && filename.lastIndexOf("/") > 0) {
					folder = folder + filename.substring(0, filename.lastIndexOf("/"));
				}
				
				if (!fileExists(folder)) {
					createDirectory(folder);
				}
				
				// Directory entries end with "/" and are only created, never written.
				if (!filename.endsWith("/")) {
					int i          = 0;
					
					out = new BufferedOutputStream(new FileOutputStream(path + "/" + filename));
					
					// On a ZipInputStream, read returns -1 at the end of the current entry, so
					// this copies exactly one entry. bytesExtracted counts uncompressed bytes.
					while ((i = in.read(buffer, 0, BUFFER_SIZE)) >= 0) {
						out.write(buffer, 0, i);
						bytesExtracted += i;
					}
					
					out.close();
				}
				
				zipEntry = in.getNextEntry();
			}
			
			in.close();
			
			return true;
		} catch (Exception ex) {
			try { if (in != null) in.close(); } catch (IOException ex2) { }
			try { if (out != null) out.close(); } catch (IOException ex2) { }
			return false;
		}
	}
	
	private static boolean isInsideDirectory(File directory, File target) throws IOException {
		String base = directory.getCanonicalPath();
		String resolved = target.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links. The separator suffix keeps "/out" from
		// matching "/output/x", and the base itself is accepted.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return resolved.equals(base) || resolved.startsWith(prefix);
	}

}
