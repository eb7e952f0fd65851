/*
 * Drives ClientSocket against a real server, with a method reference that puts each SocketEvent
 * into a queue as the listener. The socket's events are handed over on the dispatcher's thread,
 * and the test thread reads them in order, waiting at most five seconds for each one. One test
 * follows a connection through connect, send, receive and the server closing it; the other
 * provokes each failure event. Each test ends the dispatcher thread by interrupting it.
 */
import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import libs.epixx.net.ClientSocket;
import libs.epixx.net.SocketEvent;
import libs.epixx.util.EventDispatcher;

/** ClientSocket's events against the real server. */
public class ClientSocketTest {
  private final LinkedBlockingQueue<SocketEvent> events = new LinkedBlockingQueue<>();
  /**
   * JUnit makes a new instance for each test, so each test gets its own dispatcher thread, which
   * starts in the constructor.
   */
  private final EventDispatcher dispatcher = new EventDispatcher();

  private SocketEvent next() throws InterruptedException {
    // Returns null after five seconds, so an event that never comes fails the test at the getID
    // call that follows.
    return events.poll(5, TimeUnit.SECONDS);
  }

  @Test
  public void connectSendReceiveAndDisconnect() throws Exception {
    try (ServerProcess server = new ServerProcess()) {
      server.connect();
      ClientSocket socket = new ClientSocket(dispatcher, events::add);
      socket.connect("localhost", server.port);
      assertEquals(SocketEvent.CONNECTED, next().getID());
      assertTrue(socket.isConnected());
      socket.sendMessage("sesinit");
      SocketEvent sent = next();
      assertEquals(SocketEvent.DATA_SENT, sent.getID());
      // sendMessage wraps the id into an empty msg element, and the DATA_SENT event carries the
      // exact text sent.
      assertEquals("<msg id=\"sesinit\"/>", sent.getData());
      SocketEvent received = next();
      assertEquals(SocketEvent.DATA_RECEIVED, received.getID());
      assertTrue(received.getData(), received.getData().startsWith("<msg id=\"sesinit\" sesid=\""));
      // A ping with no login is expected to make the server close the connection. That arrives as
      // DISCONNECTED, with the socket as source and the server port.
      socket.sendMessage("ping");
      assertEquals(SocketEvent.DATA_SENT, next().getID());
      SocketEvent dropped = next();
      assertEquals(SocketEvent.DISCONNECTED, dropped.getID());
      assertSame(socket, dropped.getSource());
      assertEquals(server.port, dropped.getPort());
    }
    dispatcher.interrupt();
  }

  @Test
  public void badHostPortOrRefusedConnectionAreReported() throws Exception {
    int closed;
    // Binding to port 0 picks a free port, which is closed again so that connecting to it fails.
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      closed = free.getLocalPort();
    }
    ClientSocket socket = new ClientSocket(dispatcher, events::add);
    // A null host and a port above 65535 are each reported by their own event.
    socket.connect(null, 45678);
    assertEquals(SocketEvent.UNKNOWN_HOST, next().getID());
    socket.connect("localhost", 70000);
    assertEquals(SocketEvent.INVALID_PORT, next().getID());
    socket.connect("localhost", closed);
    assertEquals(SocketEvent.CONNECT_FAILED, next().getID());
    // A failed connect is followed by DISCONNECTED.
    assertEquals(SocketEvent.DISCONNECTED, next().getID());
    // Sending on a socket that never connected gives SEND_FAILED.
    socket.send("<msg id=\"late\"/>");
    assertEquals(SocketEvent.SEND_FAILED, next().getID());
    dispatcher.interrupt();
  }
}
