/*
 * Carries one socket event: a numeric id saying what happened, plus an optional text payload and
 * the remote host and port it concerns, while the id, source and listener go to the Event base
 * class. toString turns the id into its name through a table indexed by id.
 */
package libs.epixx.net;

import libs.epixx.util.Event;

public class SocketEvent extends Event
{
	/**
	 * Ids run from 0 to 12 without gaps because toString uses each id as an index into its name
	 * table, so a new id needs a name at the same position.
	 */
	public static final int UNKNOWN_EVENT = 0;
	public static final int INVALID_PORT = 1;
	public static final int UNKNOWN_HOST = 2;
	public static final int CONNECT_FAILED = 3;
	public static final int LISTEN_FAILED = 4;
	public static final int ACCEPT_FAILED = 5;
	public static final int SEND_FAILED = 6;
	public static final int RECEIVE_FAILED = 7;
	public static final int CONNECTED = 8;
	public static final int DISCONNECTED = 9;
	public static final int DATA_SENT = 10;
	public static final int DATA_RECEIVED = 11;
	public static final int INVALID_PACKET = 12;

	private String data;
	private String host;
	private int port;

	/** Class constructor */
	public SocketEvent(final int id, final Object source, final SocketListener listener, final String data, final String host, final int port)
	{
		super(id, source, listener, 0);
		this.data = data;
		this.host = host;
		this.port = port;
	}

	/** Class methods */
	public String toString()
	{
		final String[] events = {
		"UNKNOWN_EVENT",
		"INVALID_PORT",
		"UNKNOWN_HOST",
		"CONNECT_FAILED",
		"LISTEN_FAILED",
		"ACCEPT_FAILED",
		"SEND_FAILED",
		"RECEIVE_FAILED",
		"CONNECTED",
		"DISCONNECTED",
		"DATA_SENT",
		"DATA_RECEIVED",
		"INVALID_PACKET"
		};

		if (source == null) {
			return "SocketEvent (id="+events[this.id]+", data=["+this.data+"], source=[localhost:null])";
		} else if (this.host == null) {
			// A null host with a source shows as localhost, e.g. a server bound to port 8080
			// prints "localhost:8080".
			return "SocketEvent (id="+events[this.id]+", data=["+this.data+"], source=[localhost:"+this.port+"])";
		} else {
			return "SocketEvent (id="+events[this.id]+", data=["+this.data+"], source=["+this.host+":"+this.port+"])";
		}
	}

	// Getters
	public String getData() { return this.data; } // Getting data transported by this event
	public String getHost() { return this.host; }
	public int getPort() { return this.port; }
}
