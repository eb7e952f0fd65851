package libs.epixx.net;

import java.util.concurrent.LinkedBlockingQueue;

import libs.epixx.util.EventDispatcher;

/**
 * Status moves DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING and back to DISCONNECTED.
 * Outgoing text waits in data until the owning thread takes it.
 */
public abstract class Socket
{
	// Socket connection status
	public static final int DISCONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int DISCONNECTING = 3;

	// Send/receive buffer size
	public static final int MIN_BLOCK_SIZE = 1024; // 1 KB
	public static final int MAX_BLOCK_SIZE = 1048576; // 1 MB

	// Current send/receive block size
	protected static int BLOCK_SIZE = 1024;

	// Data is locally to transport message (text) only
	protected LinkedBlockingQueue data;
	protected EventDispatcher dispatcher; // Event dispatcher
	protected SocketListener listener; // Socket listener
	protected Object socketHandler; // Socket handler
	protected Protocol protocol; // Protocol handler
	protected volatile int status; // Socket connection status
	protected String host; // Remote host address
	protected int port; // Port number used to communicate

	/** 
	 * Change (current) send/receive block size
	 * NOTE: This class can change global send/receive block size at anytime (even in runtime)
	*/
	public static final int getBlockSize() { return BLOCK_SIZE; }
	/**
	 * BLOCK_SIZE is static, so a change applies to every socket at once. Values outside 1 KB..1 MB
	 * are ignored.
	 */
	public static final void setBlockSize(final int blockSize)
	{
		if (blockSize >= Socket.MIN_BLOCK_SIZE && blockSize <= Socket.MAX_BLOCK_SIZE) {
			BLOCK_SIZE = blockSize;
		}
	}

	/** Constructor */
	public Socket(final EventDispatcher dispatcher, final SocketListener listener)
	{
		this.data = new LinkedBlockingQueue();
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.status = Socket.DISCONNECTED;
		this.host = null;
		this.port = -1;
	}

	/** Class methods */
	// Status checker
	public boolean isConnected() { return (this.status == Socket.CONNECTED) ? true : false; }
	// Getters
	public int getPort() { return this.port; }
	public String getHost() { return this.host; }

	// Queue data for sending, or report a failure if not connected
	public void send(final String data)
	{
		// Only a connected socket queues data. Otherwise a SEND_FAILED event carries a copy of the
		// text back to the listener.
		if (this.status == Socket.CONNECTED) {
			this.data.add(data);
		} else {
			this.dispatcher.addEvent(new SocketEvent(SocketEvent.SEND_FAILED, this, this.listener, new String(data), this.host, this.port));
		}
	}
	// Construct XML message object and send to remote host
	public void sendMessage(final String id)
	{
		this.sendMessage(id, null, null);
	}
	public void sendMessage(final String id, final String[][] vars)
	{
		this.sendMessage(id, vars, null);
	}
	public void sendMessage(final String id, final String[][] vars, final String data)
	{
		// Builds <msg id="..." .../> or <msg ...>data</msg>, and Protocol.decode accepts only text
		// that starts with "<msg ". The id, names and values are inserted as given.
		StringBuffer buffer = new StringBuffer("<msg id=\""+id+"\"");
		if (vars != null) {
			// Each vars row needs at least two entries: [0] is the attribute name and [1] its
			// value.
			for (int i=0; i<vars.length; i++) {
				buffer.append(" "+vars[i][0]+"=\""+vars[i][1]+"\"");
			}
		}
		if (data != null) {
			buffer.append(">"+data+"</msg>");
		} else {
			buffer.append("/>");
		}
		this.send(buffer.toString());
	}

	// Stop network communication and destroy socket instance
	public void disconnect()
	{
		// This only changes the state, and the owning thread watches for DISCONNECTING and does
		// the actual close. Other states are left as they are, so repeated calls change nothing.
		if (this.status == Socket.CONNECTING || this.status == Socket.CONNECTED) {
			this.status = Socket.DISCONNECTING;
		}
	}

	// Get and set socket handler object
	public void setSocketHandler(final Object handler) { this.socketHandler = handler; }
	public Object getSocketHandler() { return this.socketHandler; }
}
