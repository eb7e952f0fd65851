/*
 * Drives the server's shutdown command through an admin's broadcast and checks what clients
 * receive and how the process ends. admin() logs in with the built-in admin account and creates a
 * hero named Boss before any broadcast is sent.
 */
import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Shutting down the real server process. */
public class ShutdownTest {
  /**
   * Broadcast variables: the message text, here a slash command, and level 1.
   */
  private static String[][] say(String message) {
    return new String[][] {{"message", message}, {"level", "1"}};
  }

  private static ServerProcess.Client admin(ServerProcess server) throws Exception {
    ServerProcess.Client admin = server.login("admin", "CHANGE_ME", false);
    admin.request("herocreate", null, "<hero name=\"Boss\"/>");
    return admin;
  }

  @Test
  public void shutdownAnnouncesOnceAndTerminationDropsTheClients() throws Exception {
    try (ServerProcess server = new ServerProcess()) {
      ServerProcess.Client admin = admin(server);
      ServerProcess.Client player = server.connect();
      admin.send("broadcast", say("/shutdown"), null);
      // The delayed shutdown announces 60 seconds to the player and the admin alike. Any further
      // /shutdown, delayed or immediate, is refused while one is pending.
      assertEquals("Server is shutting down in 60 seconds.", player.receive().getAttribute("message"));
      assertEquals("Server is shutting down in 60 seconds.", admin.receive().getAttribute("message"));
      assertEquals("Server is already shutting down.", admin.request("broadcast", say("/shutdown"), null).getAttribute("error"));
      assertEquals("Server is already shutting down.", admin.request("broadcast", say("/shutdown now"), null).getAttribute("error"));
      // A SIGTERM during the countdown must still drop the connected clients and end the process.
      server.process.destroy();
      assertTrue(player.awaitDisconnect());
      assertTrue(server.process.waitFor(10, TimeUnit.SECONDS));
    }
  }

  @Test
  public void shutdownNowDropsTheClientsClosesTheDatabaseAndExits() throws Exception {
    try (ServerProcess server = new ServerProcess("-debug")) {
      ServerProcess.Client player = server.connect();
      admin(server).send("broadcast", say("/shutdown now"), null);
      assertTrue(player.awaitDisconnect());
      assertTrue(server.process.waitFor(10, TimeUnit.SECONDS));
      // An immediate shutdown exits with status 0, and under -debug the log records the database
      // closing.
      assertEquals(0, server.process.exitValue());
      assertTrue(ServerStartTest.log(server, "Database closed").contains("Database closed"));
    }
  }
}
