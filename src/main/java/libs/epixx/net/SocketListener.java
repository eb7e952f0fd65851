package libs.epixx.net;

public interface SocketListener
{
	/**
	 * This is called on the thread of the EventDispatcher that the socket was given.
	 */
	public void handleSocketEvent(SocketEvent event);
}
