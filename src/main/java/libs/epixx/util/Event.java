package libs.epixx.util;

/**
 * An event that an EventDispatcher hands to its listener on the dispatcher's thread.
 */
public class Event
{
	protected int id;
	protected Object source;
	protected Object listener;

	/** Class constructor; the last argument is reserved and every caller passes 0 */
	public Event(final int id, final Object source, final Object listener, final int reserved)
	{
		this.id = id;
		this.source = source;
		this.listener = listener;
	}

	// Getters
	public int getID() { return this.id; }
	public Object getSource() { return this.source; }
}
