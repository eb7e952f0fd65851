/*
 * Event that a Timer queues for its listener once its delay has run out.
 */
package libs.epixx.util;

public class TimerEvent extends Event
{
	public static final int EXPIRED = 2;

	/** Class constructor */
	public TimerEvent(final int id, final Timer source, final TimerListener listener)
	{
		super(id, source, listener, 0);
	}
}
