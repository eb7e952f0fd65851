package libs.epixx.util;

/**
 * Once started, waits the given time and then sends an EXPIRED TimerEvent, with the timer as its
 * source, to the listener through the dispatcher. An interrupt cancels it.
 */
public class Timer extends Thread
{
	private EventDispatcher dispatcher;
	private TimerListener listener;
	private long delay;

	/** Class constructor */
	public Timer(final EventDispatcher dispatcher, final TimerListener listener, final long delay)
	{
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.delay = delay;
	}

	public void run()
	{
		try {
			Thread.sleep(this.delay);
			this.dispatcher.addEvent(new TimerEvent(TimerEvent.EXPIRED, this, this.listener));
		} catch (InterruptedException ex) { }
	}
}
