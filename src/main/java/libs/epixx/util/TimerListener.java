package libs.epixx.util;

public interface TimerListener
{
	/**
	 * This is called on the thread of the EventDispatcher that the timer was given.
	 */
	public void handleTimerEvent(TimerEvent event);
}
