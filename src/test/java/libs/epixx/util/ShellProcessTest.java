/*
 * Runs commands through ShellProcess and reads its events from a queue that the listener fills.
 * The order is STARTED, then the echoed cd and command lines and the output, then STOPPED carrying
 * the exit code.
 */
package libs.epixx.util;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** ShellProcess runs commands in a shell and reports them. */
public class ShellProcessTest {
  private final LinkedBlockingQueue<ProcessEvent> events = new LinkedBlockingQueue<>();

  /**
   * Takes the next event within five seconds, asserts its id and returns its data.
   */
  private String next(int id) throws InterruptedException {
    ProcessEvent event = events.poll(5, TimeUnit.SECONDS);
    assertEquals(event == null ? "nothing" : event.toString(), id, event.getID());
    return event.getData();
  }

  @Test
  public void commandsRunInOrderAndAFailureStopsTheRest() throws Exception {
    ShellProcess shell = new ShellProcess(events::add);
    // A folder name containing a space checks that the cd line quotes the path and that $PWD
    // expands to it.
    java.io.File folder = new java.io.File(java.nio.file.Files.createTempDirectory("shell").toFile(), "two words");
    folder.mkdir();
    String command = "echo $((2+3)) $(basename \"$PWD\")";
    shell.execute(command, folder.getPath());
    next(ProcessEvent.STARTED);
    assertEquals("cd '" + folder.getPath() + "'\n", next(ProcessEvent.LINE_READ));
    assertEquals(command + "\n", next(ProcessEvent.LINE_READ));
    assertEquals("5 two words", next(ProcessEvent.LINE_READ));
    assertEquals("0", next(ProcessEvent.STOPPED));
    assertFalse(shell.isRunning());
    // In a command list, one that exits with 3 stops the rest. The echo never line is not echoed,
    // STOPPED carries 3, and no other event arrives within 300 ms.
    shell.execute(new Vector(java.util.List.of("(exit 3)", "echo never")));
    next(ProcessEvent.STARTED);
    assertEquals("(exit 3)\n", next(ProcessEvent.LINE_READ));
    assertEquals("3", next(ProcessEvent.STOPPED));
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    shell.close();
    folder.delete();
    folder.getParentFile().delete();
  }
}
