/*
 * Runs account scenarios against the one static server that every test of the class shares:
 * creating accounts, logging in and out, changing passwords, deleting accounts and restarting.
 * Each test checks the reply attributes, the account folders on disk, or that a misbehaving client
 * loses its connection. Every test picks its own user names, because accounts made by one test
 * stay on the shared server.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import libs.epixx.util.SecureHash;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/** Accounts, logins and bad clients against the real server process. */
public class AccountTest extends ServerProcess.Shared {

  /**
   * Splits the user id into year-like folders of 4, 2 and 2 digits plus the rest; for
   * 2000010100000000000 this gives 2000/01/01/00000000000 under the server folder.
   */
  private static File userFolder(String userid) {
    return new File(server.folder, userid.substring(0, 4) + "/" + userid.substring(4, 6) + "/"
        + userid.substring(6, 8) + "/" + userid.substring(8));
  }

  /**
   * Name and value pairs for a usercreate request, in the form client.request takes its variables.
   */
  private static String[][] create(String user, String password, String version) {
    return new String[][] {{"username", user}, {"password", password}, {"version", version}};
  }

  @Test
  public void usercreateMakesTheAccountFolder() throws Exception {
    ServerProcess.Client client = server.connect();
    // The password goes out as its SHA-256 hex digest, and the reply carries a 19-digit session
    // id.
    XMLNode reply = client.request("usercreate", create("maker", SecureHash.createHash("pw"), "2.0"), null);
    assertEquals("usercreate", reply.getAttribute("id"));
    assertTrue(reply.getAttribute("sesid").matches("[0-9]{19}"));
    // The account exists only if this login with the plain password returns a user id.
    String userid = client.login("maker", "pw").getAttribute("userid");
    assertTrue(new File(userFolder(userid), "userdata.xml").isFile());
  }

  @Test
  public void usercreateErrorsDropTheClient() throws Exception {
    String hash = SecureHash.createHash("pw");
    // Bad cases, one per client: a space in the name, a password that is not a digest, the name of
    // the admin account that already exists, and version 1.0.
    String[][][] bad = {create("bad name", hash, "2.0"), create("plain", "pw", "2.0"),
        create("admin", hash, "2.0"), create("old", hash, "1.0")};
    for (String[][] vars : bad) {
      ServerProcess.Client client = server.connect();
      // The user name is the assertion message, so a failure shows which case got no error.
      assertNotNull(vars[0][1], client.request("usercreate", vars, null).getAttribute("error"));
      assertTrue(client.awaitDisconnect());
    }
  }

  @Test
  public void loginAndSecondLoginClosesTheOlderSession() throws Exception {
    // The second login for the same account is answered with sesexit, and the first client is
    // expected to be disconnected.
    ServerProcess.Client first = server.login("twice", "pw", true);
    ServerProcess.Client second = server.connect();
    assertEquals("sesexit", second.login("twice", "pw").getAttribute("id"));
    assertTrue(first.awaitDisconnect());
    // The newer session still works after the older one was closed.
    assertEquals("ping", second.request("ping", null, null).getAttribute("id"));
  }

  @Test
  public void wrongPasswordOrUnknownUserDropsTheClient() throws Exception {
    // Creating the account first means the first try fails only on its password.
    server.login("known", "pw", true);
    String[][] tries = {{"known", "wrong"}, {"nobody", "pw"}};
    for (String[] login : tries) {
      ServerProcess.Client client = server.connect();
      assertNotNull(client.login(login[0], login[1]).getAttribute("error"));
      assertTrue(client.awaitDisconnect());
    }
  }

  @Test
  public void pingThenLogout() throws Exception {
    ServerProcess.Client client = server.login("pinger", "pw", true);
    assertEquals("ping", client.request("ping", null, null).getAttribute("id"));
    // Logging out is expected to close the connection, not to send a reply.
    client.send("seslogout", null, null);
    assertTrue(client.awaitDisconnect());
  }

  @Test
  public void changedPasswordLogsInAndTheOldNoLonger() throws Exception {
    ServerProcess.Client client = server.login("changer", "old", true);
    XMLNode reply = client.request("userchangepass", new String[][] {{"password", SecureHash.createHash("new")}}, null);
    assertEquals("changer", reply.getAttribute("username"));
    assertNull(reply.getAttribute("error"));
    client.send("seslogout", null, null);
    // Each login uses a fresh connection, because a failed login drops the client.
    assertNotNull(server.connect().login("changer", "old").getAttribute("error"));
    assertNotNull(server.connect().login("changer", "new").getAttribute("userid"));
  }

  @Test
  public void deletedAccountIsGoneAlsoAfterARestart() throws Exception {
    ServerProcess.Client client = server.hero("leaver", "Leaver");
    client.send("seslogout", null, null);
    client = server.connect();
    String userid = client.login("leaver", "secret").getAttribute("userid");
    // The highscore entry lets the test check after the restart that deleting the account also
    // removed its scores.
    client.send("highscoreadd", new String[][] {{"name", "Leaver"}, {"turns", "1"}, {"score", "5"}}, null);
    client.send("userdelete", null, null);
    assertTrue(client.awaitDisconnect());
    // Deleting the account removes its folder, found by the user id that the login returned.
    assertFalse(userFolder(userid).exists());
    server.stop();
    server.start();
    client = server.connect();
    assertNotNull(client.login("leaver", "secret").getAttribute("error"));
    client = server.login("stayer", "pw", true);
    // The whole highscore list is written back to XML text and searched for the deleted user id.
    assertFalse(new XMLTree(client.request("highscorelist", null, null)).toString().contains(userid));
  }

  @Test
  public void accountsSurviveARestart() throws Exception {
    // Three accounts are created and logged into before the restart, and only logged into after
    // it.
    for (int i = 0; i < 3; i++) server.login("keeper" + i, "pw" + i, true);
    server.stop();
    server.start();
    for (int i = 0; i < 3; i++) server.login("keeper" + i, "pw" + i, false);
    // The admin account can log in with its default password after the restart too.
    server.login("admin", "CHANGE_ME", false);
  }

  @Test
  public void badClientsAreDropped() throws Exception {
    // A ping right after connecting, before any login, is expected to end the connection.
    ServerProcess.Client early = server.connect();
    early.send("ping", null, null);
    assertTrue(early.awaitDisconnect());
    ServerProcess.Client broken = server.connect();
    // An unfinished tag is not well-formed XML, so the server is expected to drop the client.
    broken.socket.send("<msg id=\"ping\"");
    assertTrue(broken.awaitDisconnect());
    // A raw socket sends a zero byte and then 'x'. The test expects end of stream (-1) within the
    // 5-second read timeout; a timeout would throw and fail the test.
    try (java.net.Socket raw = new java.net.Socket("localhost", server.port)) {
      raw.setSoTimeout(5000);
      raw.getOutputStream().write(new byte[] {0, 'x'});
      assertEquals(-1, raw.getInputStream().read());
    }
  }
}
