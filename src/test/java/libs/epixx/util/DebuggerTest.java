/*
 * Exercises Debugger's static output file, level filter and base path. These settings are shared
 * by every test, so each test restores them (silent level, standard output, no base path) when it
 * ends.
 */
package libs.epixx.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Debugger's levels, output file and base path. */
public class DebuggerTest {
  @Test
  public void levelsFilterWhatReachesTheOutputFile() throws Exception {
    File file = File.createTempFile("debug", ".txt");
    Debugger.setOutputStream(file.getPath());
    try {
      // The second call, with 7, is the level that holds: flood text is dropped, while debug and
      // error text pass, and print adds no newline.
      Debugger.setDebugLevel(Debugger.DEBUG);
      Debugger.setDebugLevel(7);
      Debugger.println("flood", Debugger.FLOOD);
      Debugger.println("debug", Debugger.DEBUG);
      Debugger.print("error", Debugger.ERROR);
      Debugger.println("plain");
      // At ERROR, println(null) writes the word null and the DEBUG stack trace is dropped. At
      // SILENT, even a SILENT message is dropped.
      Debugger.setDebugLevel(Debugger.ERROR);
      Debugger.println(null);
      Debugger.printStackTrace(new Exception("trace"), Debugger.DEBUG);
      Debugger.setDebugLevel(Debugger.SILENT);
      Debugger.println("silent", Debugger.SILENT);
      Debugger.closeOutputStream();
      // Closing the file sends output back to System.out.
      assertSame(System.out, Debugger.getOutputStream());
      assertEquals("debug\nerrorplain\nnull\n", Files.readString(file.toPath()));
    } finally {
      Debugger.setDebugLevel(Debugger.SILENT);
      Debugger.closeOutputStream();
      file.delete();
    }
  }

  @Test
  public void basePathPrefixesRelativePaths() {
    // A base path without a trailing slash gets one when joined, a path that has one is kept as
    // given, and null makes paths pass through unchanged.
    Debugger.setBasePath("data");
    assertEquals("data/img/a.png", Debugger.getFullPath("img/a.png"));
    Debugger.setBasePath("data/");
    assertEquals("data/", Debugger.getBasePath());
    Debugger.setBasePath(null);
    assertEquals("img/a.png", Debugger.getFullPath("img/a.png"));
  }
}
