package libs.epixx.net;

import java.util.Vector;

import libs.epixx.xml.XMLTree;

/**
 * Splits entity-encoded XML messages into packets of at most 126 body chars and joins them back
 * together. decode keeps a partial message between calls, so each incoming stream needs its own
 * instance.
 */
public class Protocol
{
	// Message buffer size constants
	private static final int MIN_MSG_BUF_SIZE = 1024; // 1 KB
	/**
	 * 1024*1024*1024 still fits in an int. Constructor values outside 1 KB..1 GB fall back to 1
	 * MB.
	 */
	private static final int MAX_MSG_BUF_SIZE = 1024*1024*1024; // 1 GB

	// Thread sleeping time related constants
	private static final int MIN_SLEEP_TIME = 1;
	private static final int MAX_SLEEP_TIME = 50;

	private int msgBufSize; // Message Buffer Size
	private int bufferSize; // Send/receive buffer size
	private int sleepTime; // Default thread sleeping time (1~50)
	
	/**
	 * A non-null message means a message is in progress. expected counts the body bytes still owed
	 * by the current packet; 0 means the next byte is a header.
	 */
	private StringBuffer message; // Incoming message content 
	private boolean lastPacket; // Last packet indicator
	private int expected; // Expected data size

	/** Class constructors */
	public Protocol()
	{
		this(1048576); // 1 MB
	}
	public Protocol(final int msgBufSize)
	{
		// Check minimum and maximum message buffer size
		if (msgBufSize < Protocol.MIN_MSG_BUF_SIZE || msgBufSize > Protocol.MAX_MSG_BUF_SIZE) {
			this.msgBufSize = 1048576; // 1 MB
		} else {
			this.msgBufSize = msgBufSize;
		}

		this.bufferSize = 8192; // 8 KB
		this.sleepTime = 50;
	}

	/**
	 * Packet format:
	 * <packet>::=<header><body>
	 * <header>::= 127 if this is not the last packet (body is 126 chars),
	 *             otherwise the length of the last body (1~126)
	 * <body>::=up to 126 chars of the entity-encoded XML message
	 * 
	 * XML message examples:
	 * <msg id='xxx'/>
	 */

	/**
	 * Encode XML message into a packet ready to be transmitted
	 * @param message XML message
	 */
	public String encode(final String message)
	{
		if (message == null) return null;

		final StringBuffer res = new StringBuffer();
		final String msg = XMLTree.addEntities(message);

		// Message length
		final int len = msg.length();

		// Total number of packets we need to send
		int parts = len/126 + 1;

		// Size of the last packet
		int size = len % 126;
		// A length that is an exact multiple of 126 has no short tail, so its final header is 126
		// and no extra packet is added. Example: 300 chars gives parts 3, size 48 (headers 127,
		// 127, 48); 252 chars gives parts 2, size 126 (headers 127, 126).
		if (size == 0) {
			size = 126;
			parts--;
		}

		for (int i=0; i<len; i++) {
			if (i%126 == 0) {
				// parts drops before every header, so only the packet that takes it to 0 gets the
				// length header. An empty message produces no packets at all.
				if (--parts > 0) {
					res.append((char) 127);
				} else {
					res.append((char) size);
				}
			}
			res.append(msg.charAt(i));
		}

		return res.toString();
	}

	/**
	 * Decode incoming bytes into complete XML messages.
	 * A partial message is kept between calls until its last packet arrives.
	 * Returns null if no message has been completed.
	 */
	public Vector decode(final byte[] data)
	{
		Vector list = new Vector(); // Decoded messages
		// data must not be null, since its length is read right away.
		int length = data.length; // Length of the incoming message
		int pos = 0;


		// Finish the body of a packet left incomplete by the previous call before reading any new
		// header.
		if (message != null) {
			// Get data for the partial message
			for (int i=0; i<expected && i<length; i++) {
				message.append((char) data[pos++]);
				// Check if we have exceeded the message buffer size here
				if (message.length() > msgBufSize) {
					// Every error clears the partial state and returns at once, and the rest of
					// data is discarded.
					list.add(XMLTree.parseEntities("<msg id=\"invalid\" error=\"1\"/>"));
					lastPacket = false;
					message = null;
					return list;
				}
			}

			// Update the remaining size of the current packet
			if (length < expected) {
				expected -= length;
			} else {
				expected = 0;
			}

			if (lastPacket && expected == 0) {
				String msg = XMLTree.parseEntities(message.toString());
				if (msg != null && msg.startsWith("<msg ")) {
					list.add(msg);
					lastPacket = false;
					message = null;
				} else {
					list.add(XMLTree.parseEntities("<msg id=\"invalid\" error=\"2\"/>"));
					lastPacket = false;
					message = null;
					return list;
				}
			}
		}

		// Load messages until all packet content is completely loaded
		for ( ; pos<length; pos++)
		{
			// Create a new buffer only after the last message content is loaded
			if (message == null) message = new StringBuffer();


			// Headers are signed bytes. 1..126 marks a final packet of that length and 127 a full
			// non-final packet. 0 and the byte values 128..255, which read as negative, are
			// rejected with error 3.
			if (expected == 0) {
				// Start receiving new message
				expected = data[pos]; // Get packet length

				// Header 127 marks a packet that is not the last one
				if (expected == 127) {
					// The body of a non-final packet is 126 chars
					lastPacket = false;
					expected = 126;
				} else {
					if (expected > 0) {
						// If packet size = 0, we have 0 byte message, 0 byte message is INVALID
						lastPacket = true;
					} else {
						// Invalid header, drop the message
						list.add(XMLTree.parseEntities("<msg id=\"invalid\" error=\"3\"/>"));
						lastPacket = false;
						message = null;
						return list;
					}
				}
			} else if (expected == 1 && lastPacket) {

				// This is the last byte of a final packet, so the message is complete and decoding
				// carries on with the next header in the same buffer.
				message.append((char) data[pos]);
				String msg = XMLTree.parseEntities(message.toString());
				if (msg != null && msg.startsWith("<msg ")) {
					list.add(msg);
					lastPacket = false;
					message = null;
					// Decrease expected by 1
					expected--;
					// Continue getting other messages here
				} else {
					list.add(XMLTree.parseEntities("<msg id=\"invalid\" error=\"2\"/>"));
					lastPacket = false;
					message = null;
					return list;
				}

			} else {
				// Get the message content
				message.append((char) data[pos]);
				expected--;
			}

			// Byte array is invalid
			if (message != null && message.length() > msgBufSize) {
				list.add(XMLTree.parseEntities("<msg id=\"invalid\" error=\"1\"/>"));
				lastPacket = false;
				message = null;
				return list; // Exit parsing!
			}
		}

		if (list.size() > 0) {
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Class getters
	 */

	// Get minimum message buffer size
	public int getMinMsgBufSize() { return Protocol.MIN_MSG_BUF_SIZE; }
	// Get maximum message buffer size
	public int getMaxMsgBufSize() { return Protocol.MAX_MSG_BUF_SIZE; }
	// Get message buffer size (in bytes)
	public int getMsgBufSize() { return this.msgBufSize; }
	// Get send/receive buffer size
	public int getBufferSize() { return this.bufferSize; }
	// Get minimum sleep time
	public int getMinSleepTime() { return Protocol.MIN_SLEEP_TIME; }
	// Get maximum sleep time
	public int getMaxSleepTime() { return Protocol.MAX_SLEEP_TIME; }
	// Get default thread sleep time
	public int getSleepTime() { return this.sleepTime; }
	// Set default thread sleep time
	public void setSleepTime(final int sleepTime)
	{
		// Out-of-range values are ignored and the previous sleep time stays.
		if (sleepTime >= Protocol.MIN_SLEEP_TIME && sleepTime <= Protocol.MAX_SLEEP_TIME) this.sleepTime = sleepTime;
	}
}
