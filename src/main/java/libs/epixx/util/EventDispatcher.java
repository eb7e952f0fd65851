package libs.epixx.util;

import java.util.concurrent.LinkedBlockingQueue;

import libs.epixx.net.SocketEvent;
import libs.epixx.net.SocketListener;

/**
 * One thread that hands queued events, one at a time and in the order they were added, to their
 * listeners. The thread starts itself in the constructor; interrupt() ends it.
 */
public class EventDispatcher extends Thread
{
	private LinkedBlockingQueue events;

	/** Class constructor */
	public EventDispatcher()
	{
		this.events = new LinkedBlockingQueue();
		this.start();
	}

	// Queue an event for the dispatcher thread
	public void addEvent(final Event event)
	{
		this.events.add(event);
	}

	public void run()
	{
		Debugger.println("EventDispatcher thread started.", Debugger.DEBUG);
		try {
			while (!this.isInterrupted()) {
				Event event = (Event) this.events.take();
				if (event instanceof SocketEvent) {
					((SocketListener) event.listener).handleSocketEvent((SocketEvent) event);
				} else if (event instanceof TimerEvent) {
					((TimerListener) event.listener).handleTimerEvent((TimerEvent) event);
				}
			}
		} catch (InterruptedException ex) { }
		Debugger.println("EventDispatcher thread stopped.", Debugger.DEBUG);
	}
}
