/*
 * Runs chat and admin commands against the shared server. One admin, logged in once for the whole
 * class with the hero Boss, issues slash commands as broadcasts; the server answers each command
 * with an error reply or a broadcast whose message text the test compares. Before each test the
 * admin reads everything still queued for it, so replies to earlier broadcasts are not mistaken
 * for new ones. Heroes log in through server.hero with a user name and a hero name, which is the
 * name other clients see as the message source.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import libs.epixx.xml.XMLNode;

/** Chat and admin commands against the real server process. */
public class ChatAdminTest extends ServerProcess.Shared {
  /**
   * Shared by every test. Its queue of incoming messages must be drained before each test, which
   * forgetEarlierBroadcasts does.
   */
  private static ServerProcess.Client admin;

  @BeforeClass
  public static void loginAdmin() throws Exception {
    admin = server.login("admin", "CHANGE_ME", false);
    // The admin needs a hero: its broadcasts carry the hero name Boss as their source.
    admin.request("herocreate", null, "<hero name=\"Boss\"/>");
  }

  /** Reads what is still on its way to the admin: the server answers its ping after all of that. */
  @Before
  public void forgetEarlierBroadcasts() throws Exception {
    admin.send("ping", null, null);
    // Each pass discards one message; the loop ends with the admin's own ping reply.
    while (!"ping".equals(admin.receive().getAttribute("id"))) {
    }
  }

  /**
   * Level 1 is sent with every chat line here; a broadcast without a level drops the client.
   */
  private static String[][] say(String message) {
    return new String[][] {{"message", message}, {"level", "1"}};
  }

  /** What the admin gets back for a command: the error reply or the broadcast's message. */
  private static String command(String text) throws Exception {
    // The text is escaped with addEntities before sending, so characters such as '&' in hero names
    // reach the server intact.
    XMLNode reply = admin.request("broadcast", say(libs.epixx.xml.XMLTree.addEntities(text)), null);
    return reply.getAttribute("error") != null ? reply.getAttribute("error") : reply.getAttribute("message");
  }

  @Test
  public void chatReachesEveryClientAsTyped() throws Exception {
    // The hero name contains '&', which has to pass through chat and /whois without change.
    ServerProcess.Client alice = server.hero("alice", "Tom&Jerry");
    ServerProcess.Client bob = server.hero("bob", "Bob");
    String typed = "Fish & chips <3 for Jos\u00e9";
    // Sent escaped: "Fish &amp; chips &lt;3 for Jos&#233;". Every client, the sender and the admin
    // included, must read the text as it was typed.
    alice.send("broadcast", new String[][] {{"message", libs.epixx.xml.XMLTree.addEntities(typed)}, {"level", "1"}, {"title", "Cook"}}, null);
    for (ServerProcess.Client client : new ServerProcess.Client[] {alice, bob, admin}) {
      XMLNode message = client.receive();
      assertEquals(typed, message.getAttribute("message"));
      assertEquals("Tom&Jerry", message.getAttribute("source"));
      assertEquals("false", message.getAttribute("admin"));
      assertEquals("Cook", message.getAttribute("title"));
    }
    String whois = command("/whois Tom&Jerry");
    // A /whois by hero name answers with the user name and a 19-digit user id in brackets.
    assertTrue(whois, whois.matches("Tom&Jerry = alice \\[[0-9]{19}\\]"));
    // "Tom&Jerry = alice [" is 19 characters long, so characters 19 to 38 are the 19-digit id.
    String userid = whois.substring(19, 38);
    // /whois also accepts the user id and then puts the hero name in brackets.
    assertEquals(userid + " = alice [Tom&Jerry]", command("/whois " + userid));
    admin.send("broadcast", say("Hello"), null);
    XMLNode message = bob.receive();
    assertEquals("true", message.getAttribute("admin"));
    assertEquals("Boss", message.getAttribute("source"));
    // A broadcast without a title arrives with no title attribute.
    assertNull(message.getAttribute("title"));
    // The level is missing here, and the server is expected to drop bob.
    bob.send("broadcast", new String[][] {{"message", "no level"}}, null);
    assertTrue(bob.awaitDisconnect());
  }

  @Test
  public void slashTextFromOthersIsPlainChat() throws Exception {
    ServerProcess.Client carl = server.hero("carl", "Carl");
    // Only the admin's slash text is a command; carl's comes back as an ordinary chat message.
    assertEquals("/shutdown now", carl.request("broadcast", say("/shutdown now"), null).getAttribute("message"));
  }

  @Test
  public void mutedUserIsAnsweredAndNobodyElseHearsIt() throws Exception {
    ServerProcess.Client mute = server.hero("mute", "Mime");
    ServerProcess.Client other = server.hero("other", "Other");
    // With nobody muted, /mutes answers with the bare "/mutes:".
    assertEquals("/mutes:", command("/mutes"));
    assertEquals("Mime is hit by a kiss of muting.", command("/mute Mime"));
    assertEquals("/mutes: Mime", command("/mutes"));
    mute.send("broadcast", say("hear me"), null);
    // Skips any broadcasts that arrive before the error that answers the muted user.
    XMLNode reply = mute.receive();
    while (reply.getAttribute("error") == null) reply = mute.receive();
    // The ping reply has no message attribute, so the loop reads everything other received before
    // it and checks that none of it is the muted text.
    other.send("ping", null, null);
    for (XMLNode message = other.receive(); message.getAttribute("message") != null; message = other.receive()) {
      assertNotEquals("hear me", message.getAttribute("message"));
    }
    assertEquals("Mime is no longer muted.", command("/unmute Mime"));
    mute.send("broadcast", say("hear me"), null);
    // After unmuting, the same text reaches the admin.
    assertEquals("hear me", admin.receive().getAttribute("message"));
  }

  @Test
  public void whoisResetKillAndKick() throws Exception {
    ServerProcess.Client dora = server.hero("dora", "Dora");
    // Logging out first lets /whois, /reset and /kick act on a user who has no session.
    dora.send("seslogout", null, null);
    assertTrue(dora.awaitDisconnect());
    String whois = command("/whois Dora");
    assertTrue(whois, whois.matches("Dora = dora \\[[0-9]{19}\\]"));
    // "Dora = dora [" is 13 characters long, so the id is characters 13 to 32.
    String userid = whois.substring(13, 32);
    assertEquals(userid + " = dora [Dora]", command("/whois " + userid));
    // After the reset the test logs in with the user name as the password.
    assertEquals("/reset dora completed succesfully.", command("/reset dora"));
    dora = server.login("dora", "dora", false);
    dora.send("seslogout", null, null);
    assertTrue(dora.awaitDisconnect());
    // Kicking a user with no session fails with its own message.
    assertEquals("/kick Dora fails due to a missing session.", command("/kick Dora"));
    ServerProcess.Client ed = server.hero("ed", "Ed");
    assertEquals("Ed is hit by a boot of kicking.", command("/kick Ed"));
    assertTrue(ed.awaitDisconnect());
    // Killing a logged-out hero works, and afterwards /whois finds no user data.
    assertEquals("Dora is struck by a bolt of lightning.", command("/kill Dora"));
    assertTrue(command("/whois Boss").startsWith("Boss = admin ["));
    assertEquals("/whois Dora fails due to missing user data.", command("/whois Dora"));
    // Unknown names and ids, a name with a space, and the admin's own hero Boss for every command
    // except /whois all fail with the same message.
    String[] nobody = {"/whois Nobody", "/whois 2000010100000000000", "/reset nobody", "/kill Boss", "/kick Boss",
        "/ban Boss", "/mute Boss", "/unmute Boss", "/kill Nobody", "/ban Nobody", "/whois two words"};
    for (String text : nobody) assertEquals(text + " fails due to missing user data.", command(text));
    // An unknown command is reported instead of being sent out as chat.
    assertEquals("/dance is not recognized by the server.", command("/dance"));
  }

  @Test
  public void banDeletesTheAccountAndPassesTheThrone() throws Exception {
    ServerProcess.Client king = server.hero("ruler", "Ruler");
    // The crown announcement reaches the admin, and reading it here leaves the next receive free
    // for the ban broadcast.
    king.send("herocrown", null, null);
    admin.receive();
    // Banning the crowned hero passes the crown on, and that is what the command's own reply
    // reports.
    assertEquals("King Ruler is dead. Long live King Mercen!", command("/ban Ruler"));
    assertEquals("Ruler is hit by a club of banning.", admin.receive().getAttribute("message"));
    assertTrue(king.awaitDisconnect());
    // A ban deletes the account, so logging in again fails.
    assertNotNull(server.connect().login("ruler", "secret").getAttribute("error"));
    server.hero("rogue", "Rogue").send("seslogout", null, null);
    String userid = server.connect().login("rogue", "secret").getAttribute("userid");
    // A ban by user id of a logged-out user names no hero in the broadcast.
    assertEquals("An unknown rogue is hit by a club of banning.", command("/ban " + userid));
    assertNotNull(server.connect().login("rogue", "secret").getAttribute("error"));
  }
}
