/*
 * Checks the real server process through ServerProcess: start with admin options, session id form,
 * a port already in use, log levels, the client limit and a larger block size. Each test opens its
 * own server in try-with-resources, so the process is stopped and its folder deleted even when an
 * assertion fails. The log file is written by the other process and may lag behind a reply, so
 * log() polls it until the awaited text appears.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import libs.epixx.net.Socket;
import libs.epixx.xml.XMLNode;

/** Start, session ids, options and logs against the real server process. */
public class ServerStartTest {
  /** The text of the one log file the server wrote, once it holds the given text. */
  static String log(ServerProcess server, String awaited) throws Exception {
    // Rereads the first .xml file under logs up to 50 times, 100 ms apart (about five seconds),
    // and stops once it holds the awaited text. If no such file exists yet, get() throws and the
    // test fails instead of waiting. Callers still assert on the text, because it can lack the
    // awaited part when time runs out.
    String text = "";
    for (int i = 0; i < 50 && !text.contains(awaited); i++) {
      Thread.sleep(100);
      try (var files = Files.walk(new File(server.folder, "logs").toPath())) {
        File file = files.filter(path -> path.toString().endsWith(".xml")).findFirst().get().toFile();
        // The path must be logs/year/month/day/ followed by a 19-digit name, the same length as a
        // session id.
        assertTrue(file.getPath(), file.getPath().matches(".*/logs/[0-9]{4}/[0-9]{2}/[0-9]{2}/[0-9]{19}\\.xml"));
        text = Files.readString(file.toPath());
      }
    }
    return text;
  }

  @Test
  public void startsWithTheAdminAndGivesNineteenDigitSessionIds() throws Exception {
    try (ServerProcess server = new ServerProcess("-admin", "chief", "-adminpass", "crown")) {
      String sesid = server.connect().request("sesinit", null, null).getAttribute("sesid");
      assertTrue(sesid, sesid.matches("[0-9]{19}"));
      // The id's first four digits name a folder that the server created in its working directory.
      assertTrue(new File(server.folder, sesid.substring(0, 4)).isDirectory());
      assertNotNull(server.login("chief", "crown", false));
      // Once -admin names another account, the default password is refused both for that name and
      // for the name admin.
      assertNotNull(server.connect().login("chief", "CHANGE_ME").getAttribute("error"));
      assertNotNull(server.connect().login("admin", "CHANGE_ME").getAttribute("error"));
    }
  }

  @Test
  public void portInUseEndsTheProcess() throws Exception {
    try (ServerProcess server = new ServerProcess()) {
      server.connect();
      // The second server asks for the port the first one holds, so it must end by itself within
      // ten seconds.
      try (ServerProcess second = new ServerProcess("-port", "" + server.port)) {
        assertTrue(second.process.waitFor(10, TimeUnit.SECONDS));
      }
    }
  }

  @Test
  public void debugAndFloodAlsoLogMessageBodies() throws Exception {
    // Runs with no option, with -debug and with -flood. Only the last two write message bodies and
    // Message sent lines, so the awaited text depends on the level.
    String[][] levels = {{}, {"-debug"}, {"-flood"}};
    for (String[] level : levels) {
      try (ServerProcess server = new ServerProcess(level)) {
        server.connect().request("sesinit", null, null);
        String log = log(server, level.length > 0 ? "Message sent" : "Message received");
        // Every log begins with a yyyy.MM.dd HH:mm:ss: timestamp.
        assertTrue(log, log.matches("(?s)[0-9]{4}\\.[0-9]{2}\\.[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}: .*"));
        assertEquals(log, level.length > 0, log.contains("<msg id=\"sesinit\"/>"));
        assertEquals(log, level.length > 0, log.contains("Message sent"));
      }
    }
  }

  @Test
  public void maxHoldsFurtherClientsUntilOneLeaves() throws Exception {
    try (ServerProcess server = new ServerProcess("-max", "1")) {
      ServerProcess.Client first = server.connect();
      assertNotNull(first.request("sesinit", null, null));
      ServerProcess.Client second = server.connect();
      second.send("sesinit", null, null);
      // Polls the queue directly for one second: receive() would wait ten seconds, and a null from
      // it could not tell silence from a dropped client.
      assertNull(second.events.poll(1, TimeUnit.SECONDS));
      first.send("seslogout", null, null);
      // After the first client logs out, the held request of the second one gets its reply.
      assertNotNull(second.receive());
    }
  }

  @Test
  public void blockSizeOptionCarriesLargeMessagesWhole() throws Exception {
    // The block size is static on Socket, so it is raised for this test and put back to 1024 in
    // finally, where it cannot reach other tests.
    Socket.setBlockSize(65536);
    try (ServerProcess server = new ServerProcess("-bsize", "8K")) {
      ServerProcess.Client client = server.login("big", "pw", true);
      // 30000 copies of the 7-character x&amp;y make 210000 characters of attribute text, far more
      // than an 8K block. It must load back whole with the entities resolved to x&y.
      String data = "<statistics v=\"" + "x&amp;y".repeat(30000) + "\"/>";
      assertEquals("datasave", client.request("datasave", new String[][] {{"type", "statistics"}}, data).getAttribute("id"));
      XMLNode reply = client.request("dataload", new String[][] {{"type", "statistics"}}, null);
      assertEquals("x&y".repeat(30000), reply.getChild().getAttribute("v"));
    } finally {
      Socket.setBlockSize(1024);
    }
  }
}
