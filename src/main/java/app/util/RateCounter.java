package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts hits per key until clear() is called.
 */
public class RateCounter {
	private Map<String, Integer> counts = new HashMap<>();

	/** Adds delta to the count of key and returns the new count. */
	public synchronized int increase(String key, int delta) {
		// A missing key counts from 0; delta may be negative.
		int count = counts.getOrDefault(key, 0) + delta;
		counts.put(key, count);
		return count;
	}

	public synchronized void clear() {
		counts.clear();
	}
}
