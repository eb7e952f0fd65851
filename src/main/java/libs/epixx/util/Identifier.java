package libs.epixx.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates unique ids from the current time.
 */
public class Identifier
{
	private static long lastTime;
	private static int count;

	/**
	 * Returns 19 digits: yyyyMMddHHmmssSSS of now and a two-digit count that keeps ids made in the
	 * same millisecond apart.
	 */
	public static synchronized String createUniqueID()
	{
		long time = System.currentTimeMillis();
		if (time == lastTime) {
			count++;
			// When a millisecond has used up all hundred counts, wait for the next one
			while (count > 99 && (time = System.currentTimeMillis()) == lastTime) {
				Thread.yield();
			}
		}
		if (time != lastTime) {
			lastTime = time;
			count = 0;
		}
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time)) + formatValue(count, 2);
	}

	/**
	 * Returns the value zero-padded to the given number of digits.
	 */
	public static String formatValue(final int value, final int digits)
	{
		StringBuffer buffer = new StringBuffer("" + value);
		while (buffer.length() < digits) {
			buffer.insert(0, '0');
		}
		return buffer.toString();
	}
}
