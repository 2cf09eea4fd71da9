package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value store shared by request threads and workers. A value added with a time to
 * live reads as absent once that time has passed.
 */
public class MemoryStore {
	private static final Map<String, Object[]> store = new ConcurrentHashMap<>();

	public static void add(String key, Object value) {
		add(key, value, Long.MAX_VALUE);
	}

	public static void add(String key, Object value, long timeToLive) {
		long now = System.currentTimeMillis();
		long expiry = timeToLive > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeToLive;
		store.put(key, new Object[] { value, expiry });
	}

	public static Object get(String key) {
		Object[] entry = store.get(key);
		if (entry == null) {
			return null;
		}
		if ((Long) entry[1] <= System.currentTimeMillis()) {
			store.remove(key, entry);
			return null;
		}
		return entry[0];
	}

	public static void delete(String key) {
		store.remove(key);
	}
}
