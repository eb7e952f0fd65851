/*
 * Two timers share one dispatcher and one listener, which records each event's id, its source and
 * the thread that handles it. The 100 ms timer must fire first, and the event must be handled on
 * the dispatcher's thread. After the dispatcher is interrupted and has ended, a started timer
 * delivers nothing.
 */
package libs.epixx.util;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The shutdown timer's path: Timer and EventDispatcher, with a short delay. */
public class TimerTest {
  @Test
  public void timerEventReachesItsListenerOnTheDispatcherThreadInOrder() throws Exception {
    LinkedBlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    EventDispatcher dispatcher = new EventDispatcher();
    TimerListener listener = event -> {
      seen.add(event.getID());
      seen.add(event.getSource());
      seen.add(Thread.currentThread());
    };
    Timer slow = new Timer(dispatcher, listener, 300);
    Timer fast = new Timer(dispatcher, listener, 100);
    long start = System.currentTimeMillis();
    slow.start();
    fast.start();
    assertEquals(2, seen.poll(5, TimeUnit.SECONDS));
    assertSame(fast, seen.poll(5, TimeUnit.SECONDS));
    // At least 100 ms pass before the fast timer's event, even though that timer started last.
    assertTrue(System.currentTimeMillis() - start >= 100);
    // The handling thread is the dispatcher itself, so listeners run on that one thread.
    assertSame(dispatcher, seen.poll(5, TimeUnit.SECONDS));
    assertEquals(2, seen.poll(5, TimeUnit.SECONDS));
    assertSame(slow, seen.poll(5, TimeUnit.SECONDS));
    // Drops the slow timer's thread entry before the dispatcher is stopped.
    seen.clear();
    dispatcher.interrupt();
    dispatcher.join(5000);
    assertFalse(dispatcher.isAlive());
    new Timer(dispatcher, listener, 10).start();
    assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
  }
}
