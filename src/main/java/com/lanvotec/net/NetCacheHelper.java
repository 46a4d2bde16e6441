/*
 * Keeps the latest answer body for each request key, together with the time it was stored, in one
 * static map shared by every thread. put replaces any earlier entry for a key, and get filters
 * entries by age.
 */
package com.lanvotec.net;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Last good answer of each cache-enabled request, kept in memory and keyed by URL and params. A
 * request that fails to reach the server is answered from here (see KTNetRequest.isFromCache).
 */
public class NetCacheHelper {

	private static class Entry {
		final byte[] data;
		final long time;

		Entry(byte[] data, long time) {
			this.data = data;
			this.time = time;
		}
	}

	/**
	 * A ConcurrentHashMap lets network threads store answers while another thread reads or clears
	 * them, without outside locking.
	 */
	private static final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

	static void put(String key, byte[] data) {
		// The time is wall-clock milliseconds, so minTime must come from the same clock. For
		// example, minTime = now - 60000 accepts only answers stored within the last minute.
		entries.put(key, new Entry(data, System.currentTimeMillis()));
	}

	/**
	 * Returns the stored answer when it was stored at or after minTime, otherwise null.
	 */
	static byte[] get(String key, long minTime) {
		Entry entry = entries.get(key);
		return (entry != null && entry.time >= minTime) ? entry.data : null;
	}

	/**
	 * Drops every stored answer of the given URL, whatever its params.
	 */
	public static void clearCache(String url) {
		Iterator<String> keys = entries.keySet().iterator();
		while (keys.hasNext()) {
			// Keys are matched by string prefix, so any key that begins with url is dropped,
			// including keys of a longer URL that starts the same way.
			if (keys.next().startsWith(url)) {
				// Removing through the key view's iterator is supported by the concurrent map and
				// does not throw while other threads change it.
				keys.remove();
			}
		}
	}

}
