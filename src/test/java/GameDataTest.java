/*
 * Runs player data, hero, crown and highscore scenarios against the shared server, several of them
 * across a stop and start to check what is saved. Replies are compared as XML text made from their
 * child elements. The highscore test writes the scores file straight into the server folder while
 * the server is stopped, so that it starts with a known list of 99 entries.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/** Player data, heroes, crowns and highscores against the real server process. */
public class GameDataTest extends ServerProcess.Shared {

  /**
   * Writes each child of the reply in order, found through getChild and getNext; a reply with
   * children <a/> and <b/> gives "<a/><b/>".
   */
  private static String body(XMLNode reply) {
    StringBuilder body = new StringBuilder();
    // The XMLTree is only a view over the child; the child stays in the reply, so getNext still
    // works.
    for (XMLNode child = reply.getChild(); child != null; child = child.getNext()) body.append(new XMLTree(child));
    return body.toString();
  }

  /**
   * The one variable that datasave and dataload take, naming the kind of data.
   */
  private static String[][] type(String type) {
    return new String[][] {{"type", type}};
  }

  @Test
  public void datasaveAndDataloadOfEachType() throws Exception {
    ServerProcess.Client client = server.login("saver", "pw", true);
    // A new account's data of any type loads as an empty element of that type.
    assertEquals("<keyconfig/>", body(client.request("dataload", type("keyconfig"), null)));
    assertEquals("datasave", client.request("datasave", type("keyconfig"), "<keyconfig up=\"w\"/>").getAttribute("id"));
    assertEquals("<keyconfig up=\"w\"/>", body(client.request("dataload", type("keyconfig"), null)));
    String all = "<singletons a=\"1\"/><achievements b=\"2\"/><highscores c=\"3\"/><keyconfig d=\"4\"/><statistics e=\"5\"/>";
    // The type undefined saves all five types from one body, and a load of an unknown type replies
    // with type undefined and all of them in order.
    assertEquals("datasave", client.request("datasave", type("undefined"), all).getAttribute("id"));
    XMLNode reply = client.request("dataload", type("everything"), null);
    assertEquals("undefined", reply.getAttribute("type"));
    assertEquals(all, body(reply));
    assertEquals("<statistics e=\"5\"/>", body(client.request("dataload", type("statistics"), null)));
    // An undefined save that lacks the other types is expected to drop the client.
    client.send("datasave", type("undefined"), "<singletons/>");
    assertTrue(client.awaitDisconnect());
  }

  @Test
  public void oneHeroAnAccountAndUniqueNames() throws Exception {
    ServerProcess.Client client = server.hero("owner", "Unique");
    // One hero per account: a second herocreate on the same account is refused.
    assertNotNull(client.request("herocreate", null, "<hero name=\"Other\"/>").getAttribute("error"));
    client = server.login("rival", "pw", true);
    // Hero names are unique across accounts, and a hero without a name is refused.
    assertNotNull(client.request("herocreate", null, "<hero name=\"Unique\"/>").getAttribute("error"));
    assertNotNull(client.request("herocreate", null, "<hero/>").getAttribute("error"));
    // The entity in the body is decoded by the XML parser, so the name Tom & Jerry is accepted.
    assertEquals("herocreate", client.request("herocreate", null, "<hero name=\"Tom &amp; Jerry\"/>").getAttribute("id"));
  }

  @Test
  public void heroIsSavedLoadedAndDeleted() throws Exception {
    ServerProcess.Client client = server.hero("player", "Player");
    // With ignoreack no reply comes back, so the ping checks that the server is still answering.
    client.send("herosave", new String[][] {{"ignoreack", "true"}}, "<hero name=\"Player\" level=\"2\"/>");
    assertEquals("ping", client.request("ping", null, null).getAttribute("id"));
    assertEquals("herosave", client.request("herosave", null, "<hero name=\"Player\" level=\"3\"/>").getAttribute("id"));
    XMLNode hero = client.request("heroload", null, null).getChild();
    assertEquals("3", hero.getAttribute("level"));
    // A loaded hero carries a king attribute.
    assertNotNull(hero.getAttribute("king"));
    assertEquals("herodelete", client.request("herodelete", null, null).getAttribute("id"));
    // After herodelete the hero loads as an empty element.
    assertEquals("<hero/>", body(client.request("heroload", null, null)));
    client = server.hero("cheater", "Cheater");
    // The cheater variable drops the client, and its hero is deleted too.
    client.send("herodelete", new String[][] {{"cheater", "true"}}, null);
    assertTrue(client.awaitDisconnect());
    assertEquals("<hero/>", body(server.login("cheater", "secret", false).request("heroload", null, null)));
  }

  @Test
  public void crownedHeroIsAnnouncedAndEverythingSurvivesARestart() throws Exception {
    ServerProcess.Client king = server.hero("kingdom", "Arthur");
    ServerProcess.Client queen = server.hero("queendom", "Maud");
    king.send("herocrown", null, null);
    // The town crier announcement of the new king reaches both heroes.
    for (ServerProcess.Client client : new ServerProcess.Client[] {king, queen}) {
      XMLNode crier = client.receive();
      assertEquals("Town crier", crier.getAttribute("source"));
      assertTrue(crier.getAttribute("message"), crier.getAttribute("message").endsWith(" is dead. Long live King Arthur!"));
    }
    // The female variable crowns a queen.
    queen.send("herocrown", new String[][] {{"female", "true"}}, null);
    assertEquals("King Arthur is dead. Long live Queen Maud!", king.receive().getAttribute("message"));
    king.request("herosave", null, "<hero name=\"Arthur\" gold=\"7\"/>");
    king.request("datasave", type("statistics"), "<statistics kills=\"9\"/>");
    king.send("highscoreadd", new String[][] {{"name", "Arthur"}, {"turns", "4"}, {"score", "77"}}, null);
    assertTrue(body(king.request("highscorelist", null, null)).contains("score=\"77\""));
    server.stop();
    server.start();
    king = server.login("kingdom", "secret", false);
    XMLNode hero = king.request("heroload", null, null).getChild();
    assertEquals("7", hero.getAttribute("gold"));
    // After the restart the old king's hero names the queen and has no king attribute.
    assertEquals("Maud", hero.getAttribute("queen"));
    assertNull(hero.getAttribute("king"));
    assertEquals("<statistics kills=\"9\"/>", body(king.request("dataload", type("statistics"), null)));
    assertTrue(body(king.request("highscorelist", null, null)).contains("score=\"77\""));
  }

  @Test
  public void highscoresListBestFirstFewerTurnsFirstAndAtMost99() throws Exception {
    // The server is stopped first, so the file written here is what it reads when it starts.
    server.stop();
    StringBuilder scores = new StringBuilder("<list>");
    // 99 old entries, all with 5 turns: 33 with score 20 and 66 with score 10.
    for (int i = 0; i < 99; i++) scores.append("<highscore userid=\"1\" name=\"Old\" turns=\"5\" score=\"" + (i < 33 ? 20 : 10) + "\" female=\"false\"/>");
    Files.writeString(new File(server.folder, "scores.xml").toPath(), scores + "</list>");
    server.start();
    ServerProcess.Client client = server.hero("scorer", "Scorer");
    // New entries: 20 points in 9 turns, 20 in 3, and 5 in 1.
    String[][][] adds = {{{"turns", "9"}, {"score", "20"}}, {{"turns", "3"}, {"score", "20"}}, {{"turns", "1"}, {"score", "5"}}};
    for (String[][] add : adds) {
      client.send("highscoreadd", new String[][] {{"name", "New"}, add[0], add[1], {"female", "true"}}, null);
    }
    XMLNode list = client.request("highscorelist", null, null).getChild();
    // 102 entries are capped at 99. Score 20 first, with fewer turns first: new 3 turns at 0, old
    // at 1 to 33, new 9 turns at 34. Then old score 10 from 35, which leaves out the score-5 entry
    // and two of the old ones.
    assertEquals(99, list.countChildren());
    // The old entry is written back with its attributes in the order of the file.
    assertEquals("<highscore userid=\"1\" name=\"Old\" turns=\"5\" score=\"20\" female=\"false\"/>", new XMLTree(list.getChild(1)).toString());
    assertEquals("3", list.getChild(0).getAttribute("turns"));
    assertEquals("9", list.getChild(34).getAttribute("turns"));
    assertEquals("New", list.getChild(34).getAttribute("name"));
    assertEquals("Old", list.getChild(35).getAttribute("name"));
    assertEquals("10", list.getChild(98).getAttribute("score"));
  }
}
