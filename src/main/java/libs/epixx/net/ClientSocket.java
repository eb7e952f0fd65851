/*
 * Runs a non-blocking TCP client on its own worker thread. connect opens a SocketChannel and
 * starts the thread. The thread polls until the connection completes, then loops: it sends queued
 * strings block by block and reads whatever bytes have arrived, decoding them into messages
 * through Protocol. Every outcome reaches the listener as a SocketEvent queued on the dispatcher.
 * The status field inherited from Socket drives the loops: each loop runs only while status holds
 * its state, so any change of status ends it and leads to teardown.
 */
package libs.epixx.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import libs.epixx.util.Debugger;
import libs.epixx.util.EventDispatcher;

/**
* Cliente de conexao de rede gerenciada por Threads.
*/

public class ClientSocket extends Socket implements Runnable
{
	/**
	 * Exists only from a successful connect until teardown in run.
	 */
	private SocketChannel channel;
	private Thread thread;

	/**
	* Construtor - Constroi um socket utilizando o tamanho de buffer padrao.
	* @param setDispatcher Dispatcher de eventos do Socket
	* @param setListener Listener de eventos do Socket
	*/

	public ClientSocket (EventDispatcher setDispatcher , SocketListener setListener)
	{
		// Uses a default buffer size of 1048576 bytes (1 MiB).
		this (setDispatcher , setListener , 1048576);
	}

	/**
	* Construtor - Constroi um socket utilizando o tamanho de buffer especificado.
	* @param setDispatcher Dispatcher de eventos do Socket
	* @param setListener Listener de eventos do Socket
	* @param setBufferSize Tamanho do buffer a ser usado
	*/

	public ClientSocket (EventDispatcher setDispatcher , SocketListener setListener , int setBufferSize)
	{
		super (setDispatcher , setListener);

		// The same size later sizes the receive buffer that run allocates.
		protocol = new Protocol (setBufferSize);
		thread = null;
	}

	public String toString ()
	{
		return "[host=" + host + ", port=" + port + ", status=" + status + "]";
	}

	/**
	 * Metodo asserto a implementacao de Runnable.
	 */

	public void run ()
	{
		String packet;
		int received;

		int sent;
		byte bytes[];
		String string;

		ByteBuffer buffer;

		// sent, bytes and string hold the one outgoing message in progress across loop passes.
		sent = 0;
		bytes = null;
		string = null;

		// One direct buffer is allocated per connection and reused for every read.
		buffer = ByteBuffer.allocateDirect (protocol.getBufferSize ());

		Debugger.println ("ClientSocket thread started." , Debugger.DEBUG);

		while (status == CONNECTING)
		{
			try
			{
				try
				{
					// A non-blocking connect completes only when finishConnect returns true; until
					// then it is polled once per sleep.
					if (channel.finishConnect () == true)
					{
						status = CONNECTED;
						dispatcher.addEvent (new SocketEvent (SocketEvent.CONNECTED , this , listener , null , host , port));
					}
				}
				catch (IOException ex)
				{
					dispatcher.addEvent (new SocketEvent (SocketEvent.CONNECT_FAILED , this , listener , null , host , port));
					disconnect ();
				}

				Thread.sleep (protocol.getSleepTime ());
			}
			catch (InterruptedException ex)
			{
				disconnect ();
			}
		}

		while (status == CONNECTED)
		{
			try
			{
				// Sleep multiplier: an idle pass keeps 5, and any dequeue, write or read sets it
				// to 1; with a sleep time of 10 ms, an idle pass waits 50 ms and a busy one 10 ms.
				int mult = 5;

				// A new string is taken from the queue only when no message is in progress, and it
				// is encoded only if this call removed it.
				if ((string == null) && (data.size () > 0))
				{
					string = (String) data.peek ();
					if (string != null)
					{
						if (data.remove (string) == true)
							bytes = protocol.encode (string).getBytes ();
					}

					mult = 1;
				}

				if (bytes != null)
				{
					try
					{
						int blocksize = BLOCK_SIZE;

						// At most BLOCK_SIZE bytes are offered per pass; if BLOCK_SIZE were 512, a
						// 1000-byte message would go as 512 and then 488.
						if ((bytes.length - sent) < BLOCK_SIZE)
							blocksize = bytes.length - sent;

						ByteBuffer sendBuffer = ByteBuffer.wrap (bytes , sent , blocksize);

						// A non-blocking write may accept fewer bytes than offered, so sent
						// advances by the count actually written and the rest is retried next
						// pass.
						sent += channel.write (sendBuffer);

						Debugger.println ("Bytes sent = " + sent + ", remaining = " + (bytes.length - sent) , Debugger.FLOOD);

						mult = 1;

						if (sent == bytes.length)
						{
							// DATA_SENT carries the original string only after its last byte is
							// written; the send state is then reset for the next message.
							dispatcher.addEvent (new SocketEvent (SocketEvent.DATA_SENT , this , listener , string , host , port));

							string = null;
							bytes = null;
							sent = 0;
						}
					}
					catch (IOException ex)
					{
						dispatcher.addEvent (new SocketEvent (SocketEvent.SEND_FAILED , this , listener , null , host , port));
						disconnect ();
					}
				}

				try
				{
					buffer.clear ();

					received = channel.read (buffer);
					// A result of -1 means the peer closed the stream; 0 means nothing has arrived
					// yet.
					if (received == -1)
						disconnect ();
					else
					{
						if (received > 0)
						{
							buffer.flip ();

							byte[] readdata = new byte[received];
							buffer.get (readdata , 0 , received);

							// Decoding can yield several complete messages or null; each message
							// becomes one DATA_RECEIVED event, in order.
							Vector messages = protocol.decode (readdata);

							if (messages != null)
							{
								for (int n = 0 ; n < messages.size () ; n++)
								{
									// Packet received, decode data and process

									packet = (String) messages.elementAt (n);
									dispatcher.addEvent (new SocketEvent (SocketEvent.DATA_RECEIVED , this , listener , packet , host , port));
								}
							}

							mult = 1;
						}
					}
				}
				catch (IOException ex)
				{
					dispatcher.addEvent (new SocketEvent (SocketEvent.RECEIVE_FAILED , this , listener , null , host , port));
					disconnect ();
				}

				Thread.sleep (protocol.getSleepTime () * mult);
			}
			catch (InterruptedException ex)
			{
				disconnect ();
			}
		}

		if (status != DISCONNECTED)
		{
			try
			{
				if (channel != null)
					channel.close ();

				channel = null;
			}
			catch (IOException ex)
			{
				channel = null;
			}

			// Host and port are saved before being cleared so the DISCONNECTED event still names
			// the endpoint; queued unsent strings are discarded.
			String h = host;
			int p = port;

			status = DISCONNECTED;
			data.clear ();
			thread = null;
			channel = null;
			host = null;
			port = -1;

			dispatcher.addEvent (new SocketEvent (SocketEvent.DISCONNECTED , this , listener , null , h , p));
		}

		Debugger.println ("ClientSocket thread stopped." , Debugger.DEBUG);
	}

	/**
	 * Conecta o socket. O resultado eh propagado por meio de eventos enviados ao listener do Socket.
	 * @param setHost Nome do host a ser conectado
	 * @param setPort Numero da porta a ser conectado
	 */

	public void connect (String setHost , int setPort)
	{
		// Calls made while not DISCONNECTED are ignored.
		if (status == DISCONNECTED)
		{
			if (setHost == null)
			{
				dispatcher.addEvent (new SocketEvent (SocketEvent.UNKNOWN_HOST , this , listener , null , setHost , setPort));
				return;
			}

			if ((setPort < 0) || (setPort > 65535))
			{
				dispatcher.addEvent (new SocketEvent (SocketEvent.INVALID_PORT , this , listener , null , setHost , setPort));
				return;
			}

			try
			{
				channel = SocketChannel.open ();
				// Non-blocking, so connect returns at once and the worker thread finishes the
				// handshake.
				channel.configureBlocking (false);
				channel.setOption (StandardSocketOptions.SO_KEEPALIVE , true);
				channel.setOption (StandardSocketOptions.TCP_NODELAY , true);

				channel.connect (new InetSocketAddress (setHost , setPort));

				// State is set before the thread starts so run first sees CONNECTING.
				host = setHost;
				port = setPort;
				status = CONNECTING;

				thread = new Thread (this);
				thread.start ();
			}
			catch (Exception e)
			{
				// If any setup step throws, the channel is closed, status stays DISCONNECTED and
				// CONNECT_FAILED is reported.
				try
				{
					if (channel != null)
						channel.close ();
				}
				catch (IOException ex)
				{
				}

				channel = null;

				dispatcher.addEvent (new SocketEvent (SocketEvent.CONNECT_FAILED , this , listener , null , setHost , setPort));
			}
		}
	}
}
