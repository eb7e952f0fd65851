package libs.epixx.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

import libs.epixx.util.Debugger;
import libs.epixx.util.EventDispatcher;

/**
 * Listens on one port through a non-blocking channel. Its own thread accepts clients, broadcasts
 * queued messages to them and closes everything on disconnect.
 */
public class ServerSocket extends Socket implements Runnable
{
	private ServerSocketChannel channel;
	private LinkedList sockets;
	private volatile boolean accepting;
	private Thread thread;

	/** Constructor */
	public ServerSocket(final EventDispatcher dispatcher, final SocketListener listener)
	{
		this(dispatcher, listener, 1048576); // 1 MB
	}
	public ServerSocket(final EventDispatcher dispatcher, final SocketListener listener, final int msgBufSize)
	{
		super(dispatcher, listener);

		sockets = new LinkedList();
		this.protocol = new Protocol(msgBufSize);
		this.accepting = false;
		this.thread = null;
	}

	/** Class methods **/
	public String toString()
	{
		return "[sockets="+sockets.size()+", accepting="+accepting+"]";
	}

	// Server thread
	public void run()
	{
		Debugger.println("ServerSocket thread started.", Debugger.DEBUG);
		// listen binds before starting this thread, so this loop normally reports CONNECTED on its
		// first pass. An interrupt becomes a disconnect.
		while (this.status == Socket.CONNECTING)
		{
			try {
				if (this.channel.socket().isBound()) {
					this.status = Socket.CONNECTED;
					this.dispatcher.addEvent(new SocketEvent(SocketEvent.CONNECTED, this, this.listener, null, this.host, this.port));
				}

				Thread.sleep(this.protocol.getSleepTime());
			} catch (InterruptedException ex) {
				this.disconnect();
			}
		}

		while (this.status == Socket.CONNECTED)
		{
			try
			{
				boolean proceed = true;
				
				// accepting is one-shot: each accept() call admits at most one client, and a
				// failed accept clears it too.
				if (this.accepting) {
					try
					{
						// Check for incoming client connections
						SocketChannel sock = this.channel.accept();
						if (sock != null) {
							// Configure socket
							sock.configureBlocking(false);
							sock.setOption(StandardSocketOptions.SO_KEEPALIVE, true); 
					        sock.setOption(StandardSocketOptions.TCP_NODELAY, true);

							ListenSocket ls = new ListenSocket(sock, this, this.protocol.getMsgBufSize());
							this.accepting = false;
							sockets.add(ls);
							this.dispatcher.addEvent(new SocketEvent(SocketEvent.CONNECTED, ls, this.listener, null, ls.getHost(), ls.getPort()));

							proceed = false;
						}
					} catch (IOException ex) {
						this.accepting = false;
						this.dispatcher.addEvent(new SocketEvent(SocketEvent.ACCEPT_FAILED, this, this.listener, null, this.host, this.port));
					}
				}

				// Send/receive messages on established connections
				String message = (String) this.data.peek();
				// One message per pass: peek followed by remove takes the head of the queue. If
				// there are no clients, it goes to no one.
				if (message != null) this.data.remove(message); // Remove data after use

				// Example: a sleep time of 50 gives 250 ms between passes without clients and 50
				// ms with clients.
				int sleepModifier = 5; // Sleep longer if there are no connections

				if (this.sockets.size() > 0) {
					Iterator iter = this.sockets.listIterator();
					while (iter.hasNext()) {
						ListenSocket sock = (ListenSocket) iter.next();
						// Broadcast the pending message to every connected socket
						if (message != null && sock.isConnected()) {
							sock.send(message);
						}
						// Removing through the iterator keeps the list walk from throwing
						// ConcurrentModificationException.
						if (sock.proceed() == true) {
							iter.remove();
						}
					}

					// Decrease sleep time
					sleepModifier = 1;
				}

				// Skip sleeping right after a connection has been accepted
				if (proceed) {
					Thread.sleep(this.protocol.getSleepTime()*sleepModifier);
				}
			} catch (InterruptedException ex1) {
				this.disconnect();
			}
		}

		// Server thread has been shutdown
		if (this.status == Socket.DISCONNECTING) {
			// Close incoming socket connections
			if (this.sockets.size() > 0) {
				Iterator iter = this.sockets.listIterator();
				while (iter.hasNext()) {
					ListenSocket sock = (ListenSocket) iter.next();
					sock.disconnect();
					if (sock.proceed() == true) {
						iter.remove();
					}
				}
			}

			try
			{
				if (this.channel != null) this.channel.close();
				this.channel = null;
			} catch (IOException ex2) {
				// The channel is dropped even if closing fails, so the next listen opens a fresh
				// one.
				this.channel = null;
			}

			// Report the port that was in use before resetting it
			int port = this.port;
			this.status = Socket.DISCONNECTED;
			this.thread = null;
			this.port = -1;
			this.dispatcher.addEvent(new SocketEvent(SocketEvent.DISCONNECTED, this, this.listener, null, this.host, port));
		}
		Debugger.println("ServerSocket thread stopped.", Debugger.DEBUG);
	}

	// Start listening for incoming connections
	public void listen(final int port)
	{
		// listen only works from DISCONNECTED. Port 0 passes the range check and binds an
		// ephemeral port, but this.port then stays 0.
		if (this.status != Socket.DISCONNECTED) return;

		if (port < 0 || port > 65535) {
			this.dispatcher.addEvent(new SocketEvent(SocketEvent.INVALID_PORT, this, this.listener, null, this.host, port));
			return;
		}

		try
		{
			// Initialize server socket
			this.channel = ServerSocketChannel.open();
			this.channel.configureBlocking(false);
			this.channel.socket().bind(new InetSocketAddress(port));
			this.port = port;
			this.status = Socket.CONNECTING;

			// Start server thread
			this.thread = new Thread(this);
			this.thread.start();
		} catch (Exception ex) {
			// On failure the channel is closed, the status stays DISCONNECTED and no thread is
			// started.
			try {
				if (this.channel != null) this.channel.close();
			} catch (IOException ex2) { }
			this.channel = null;
			this.dispatcher.addEvent(new SocketEvent(SocketEvent.LISTEN_FAILED, this, this.listener, null, this.host, port));
		}
	}

	// Accept an incoming connection
	public void accept()
	{
		if (this.status != Socket.CONNECTED) return;
		if (!this.accepting) this.accepting = true;
	}

	public boolean isListening() { return (this.status == Socket.CONNECTED) ? true : false; }
	public boolean isAccepting() { return this.accepting; }

	public void disconnect()
	{
		// This only marks the server DISCONNECTING. The server thread then closes the client
		// sockets and the channel and sends DISCONNECTED.
		this.accepting = false;
		// Asking for disconnection will kill all active ListenSockets
		super.disconnect();
	}
}
