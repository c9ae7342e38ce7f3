/*
 * Keeps byte arrays in one static map keyed either by a normalized URL or by a formatted latitude
 * and longitude, so both key kinds share a single 100-entry limit. Each get increments the entry's
 * hit count. A put on a full map first drops every entry read fewer than five times.
 */
package unnamed;

import android.location.Location;

import java.util.HashMap;
import java.util.Iterator;

public class BytesCache {

	private static final int	MAX_SIZE	= 100;
	private static final int	MIN_HITS	= 5;

	private static HashMap<String, CacheEntry>
								cache		= new HashMap<String, CacheEntry>();

	/**
	 * If eviction frees nothing because every entry has at least MIN_HITS hits, the value is
	 * silently not stored.
	 */
	protected static void put(String url, byte[] value) {
		if (cache.size() >= MAX_SIZE) {
			evictUnused();
		}

		if (cache.size() < MAX_SIZE) {
			cache.put(IdidHelper.normalizeUrlQuery(url), new CacheEntry(value));
		}
	}

	protected static void put(Location key, byte[] value) {
		if (cache.size() >= MAX_SIZE) {
			evictUnused();
		}

		if (cache.size() < MAX_SIZE) {
			cache.put(IdidHelper.formatLatLng(key), new CacheEntry(value));
		}
	}

	protected static byte[] get(String url) {
		byte[] result = null;
		CacheEntry entry = cache.get(IdidHelper.normalizeUrlQuery(url));

		if (entry != null) {
			entry.hits++;
			result = entry.data;
		}

		return result;
	}

	protected static byte[] get(Location key) {
		byte[] result = null;

		if (key == null) {
			return result;
		}

		CacheEntry entry = cache.get(IdidHelper.formatLatLng(key));

		if (entry != null) {
			entry.hits++;
			result = entry.data;
		}

		return result;
	}

	protected static void remove(String url) {
		cache.remove(IdidHelper.normalizeUrlQuery(url));
	}

	protected static void remove(Location key) {
		cache.remove(IdidHelper.formatLatLng(key));
	}

	/**
	 * Example: with 100 entries of which 30 have under 5 hits, 70 remain and the new value fits.
	 */
	private static void evictUnused() {
		Iterator<CacheEntry> iterator = cache.values().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().hits < MIN_HITS) {
				iterator.remove();
			}
		}
	}

}
