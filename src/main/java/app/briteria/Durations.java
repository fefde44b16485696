/*
 * Converts the gap between two millisecond timestamps into the target unit, so 5000 ms becomes 5
 * seconds.
 */
package app.briteria;

import java.util.concurrent.TimeUnit;

public final class Durations {

	public static long elapsed(long endedAt, long startedAt, TimeUnit target) {
		return target.convert(endedAt - startedAt, TimeUnit.MILLISECONDS);
	}
}
