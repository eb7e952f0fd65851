import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import libs.epixx.net.ClientSocket;
import libs.epixx.net.SocketEvent;
import libs.epixx.net.SocketListener;
import libs.epixx.util.EventDispatcher;
import libs.epixx.util.SecureHash;
import libs.epixx.xml.XMLNode;
import libs.epixx.xml.XMLTree;

/**
 * The server tests' one helper: starts the real server as a child process in a temporary folder on
 * a free port, as the README does, and connects clients made with the project's ClientSocket.
 */
public class ServerProcess implements AutoCloseable {
  public final File folder;
  public final int port;
  public Process process;
  private final EventDispatcher dispatcher = new EventDispatcher();
  private final List<Client> clients = new ArrayList<>();

  public ServerProcess(String... args) throws Exception {
    folder = Files.createTempDirectory("server").toFile();
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    start(args);
  }

  /** Starts the server in the folder; a second call after stop() restarts it there. */
  public void start(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", new File("target/classes").getAbsolutePath(), "Server", "-port", "" + port));
    command.addAll(Arrays.asList(args));
    process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
  }

  /** Ends the server with SIGTERM and waits for the process to end. */
  public int stop() throws Exception {
    for (Client client : clients) client.socket.disconnect();
    process.destroy();
    return process.waitFor();
  }

  public void close() throws Exception {
    stop();
    dispatcher.interrupt();
    try (var files = Files.walk(folder.toPath())) {
      files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
    }
  }

  /** Connects a client, retrying while the server is still starting. */
  public Client connect() throws Exception {
    for (int i = 0; i < 150; i++) {
      Client client = new Client();
      client.socket.connect("localhost", port);
      Object event = client.events.poll(10, TimeUnit.SECONDS);
      if (event instanceof Integer && (Integer) event == SocketEvent.CONNECTED) {
        clients.add(client);
        return client;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("server did not start");
  }

  /** A client that logged in as user, or made the account first when create is true. */
  public Client login(String user, String password, boolean create) throws Exception {
    Client client = connect();
    if (create) {
      String error = client.request("usercreate", new String[][] {{"username", user},
          {"password", SecureHash.createHash(password)}, {"version", "2.0"}}, null).getAttribute("error");
      if (error != null) throw new AssertionError(error);
    }
    XMLNode reply = client.login(user, password);
    if (reply.getAttribute("userid") == null) throw new AssertionError(new XMLTree(reply).toString());
    return client;
  }

  /** A logged-in client of a new account with a hero of that name. */
  public Client hero(String user, String heroName) throws Exception {
    Client client = login(user, "secret", true);
    XMLNode reply = client.request("herocreate", null, "<hero name=\"" + XMLTree.addEntities(heroName) + "\"/>");
    if (reply.getAttribute("error") != null) throw new AssertionError(reply.getAttribute("error"));
    return client;
  }

  /** Base of the test classes whose tests share one server, started before them and closed after. */
  public abstract static class Shared {
    protected static ServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
      server = new ServerProcess();
    }

    @AfterClass
    public static void closeServer() throws Exception {
      server.close();
    }
  }

  public class Client implements SocketListener {
    public final ClientSocket socket = new ClientSocket(dispatcher, this);
    /** Received messages as parsed roots (as text when they do not parse), and the ids of other socket events as Integers. */
    final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public void handleSocketEvent(SocketEvent event) {
      if (event.getID() == SocketEvent.DATA_RECEIVED) {
        XMLNode root = new XMLTree(event.getData()).getRoot();
        events.add(root != null ? root : event.getData());
      } else if (event.getID() != SocketEvent.DATA_SENT) {
        events.add(event.getID());
      }
    }

    public void send(String id, String[][] vars, String data) {
      socket.sendMessage(id, vars, data);
    }

    /** The next message received, or null when none comes within ten seconds or the client is dropped. */
    public XMLNode receive() throws Exception {
      Object event = events.poll(10, TimeUnit.SECONDS);
      return event instanceof XMLNode ? (XMLNode) event : null;
    }

    public XMLNode request(String id, String[][] vars, String data) throws Exception {
      send(id, vars, data);
      return receive();
    }

    /** True once the server has closed the connection, skipping messages that came before. */
    public boolean awaitDisconnect() throws Exception {
      for (Object event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
        if (event.equals(SocketEvent.DISCONNECTED)) return true;
      }
      return false;
    }

    public XMLNode login(String user, String password) throws Exception {
      String sesid = request("sesinit", null, null).getAttribute("sesid");
      return request("seslogin", new String[][] {{"username", user},
          {"password", SecureHash.createHash(SecureHash.createHash(password), sesid)}, {"version", "2.0"}}, null);
    }
  }
}
