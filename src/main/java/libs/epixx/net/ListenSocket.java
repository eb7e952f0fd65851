package libs.epixx.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import libs.epixx.util.Debugger;

/**
* Socket de envio de listen para ser usada no ServerSocket.
*/

public class ListenSocket extends Socket
{
	private SocketChannel channel;
	private ServerSocket socket;

	private int					bytesSent;
	private byte				sendBuffer [];
	private String				sendString;

	private ByteBuffer recvBuffer;

	/**
	* Construtor - Constroi um socket a partir do socket existente utilizando o tamanho de buffer padrao.
	* @param setChannel Canal do socket
	* @param setSocket ServerSocket a associar ao socket
	*/

	public ListenSocket (SocketChannel setChannel , ServerSocket setSocket)
	{
		this (setChannel , setSocket , 1048576);
	}

	/**
	* Construtor - Constroi um socket a partir do socket existente utilizando o tamanho de buffer especificado.
	* @param setChannel Canal do socket
	* @param setSocket ServerSocket a associar ao socket
	* @param setBufferSize Tamanho do buffer a ser usado
	*/

	public ListenSocket (SocketChannel setChannel , ServerSocket setSocket , int setBufferSize)
	{
		super (setSocket.dispatcher , setSocket.listener);

		protocol = new Protocol (setBufferSize);

		channel = setChannel;
		socket = setSocket;

		status = CONNECTED;

		InetSocketAddress addr = (InetSocketAddress) channel.socket ().getRemoteSocketAddress ();
		host = addr.getAddress ().getHostAddress ();
		port = addr.getPort ();

		bytesSent = 0;
		sendBuffer = null;
		sendString = null;

		recvBuffer = ByteBuffer.allocateDirect (protocol.getBufferSize ());
	}

	public String toString ()
	{
		return "[host=" + host + ", port=" + port + ", status=" + status + "]";
	}

	/**
	 * Processa o envio e o recebimento pendentes do socket.
	 * @return true quando o socket foi fechado
	 */

	public boolean proceed ()
	{
		String packet;
		int received;

		if (status == DISCONNECTING)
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

			String h = host;
			int p = port;

			status = DISCONNECTED;
			data.clear ();
			channel = null;
			host = null;
			port = -1;

			dispatcher.addEvent (new SocketEvent (SocketEvent.DISCONNECTED , this , listener , null , h , p));

			return true;
		}
		else
		if (status == CONNECTED)
		{
			if ((sendString == null) && (data.size () > 0))
			{
				sendString = (String) data.peek ();

				if (sendString != null)
				{
					if (data.remove (sendString) == true)
						sendBuffer = protocol.encode (sendString).getBytes ();
				}
			}

			if (sendBuffer != null)
			{
				try
				{
					int blocksize = BLOCK_SIZE;

					if ((sendBuffer.length - bytesSent) < BLOCK_SIZE)
						blocksize = sendBuffer.length - bytesSent;

					ByteBuffer buffer = ByteBuffer.wrap (sendBuffer , bytesSent , blocksize);

					bytesSent += channel.write (buffer);

					Debugger.println ("Bytes sent = " + bytesSent + ", remaining = " + (sendBuffer.length - bytesSent) , Debugger.FLOOD);

					if (bytesSent == sendBuffer.length)
					{
						dispatcher.addEvent (new SocketEvent (SocketEvent.DATA_SENT , this , listener , sendString , host , port));

						sendString = null;
						sendBuffer = null;
						bytesSent = 0;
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
				recvBuffer.clear ();

				received = channel.read (recvBuffer);
				if (received == -1)
					disconnect ();
				else
				{
					if (received > 0)
					{
						recvBuffer.flip ();

						byte[] readdata = new byte[received];
						recvBuffer.get (readdata , 0 , received);

						Vector messages = protocol.decode (readdata);

						if (messages != null)
						{
							for (int n = 0 ; n < messages.size () ; n++)
							{
								packet = (String) messages.elementAt (n);
								dispatcher.addEvent (new SocketEvent (SocketEvent.DATA_RECEIVED , this , listener , packet , host , port));
							}
						}
					}
				}
			}
			catch (IOException ex)
			{
				dispatcher.addEvent (new SocketEvent (SocketEvent.RECEIVE_FAILED , this , listener , null , host , port));
				disconnect ();
			}
		}

		return false;
	}

	/**
	 * Retorna o canal de envio de dados.
	 * @return Canal de envio de dados
	 */

	public SocketChannel getChannel ()
	{
		return channel;
	}

	/**
	 * Retorna o socket associado.
	 * @return Socket associado
	 */

	public ServerSocket getSocket ()
	{
		return socket;
	}
}
