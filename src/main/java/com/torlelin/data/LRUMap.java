package com.torlelin.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxEntries entries and drops the least recently used one (by get or
 * put) when a new key would exceed that.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private final int maxEntries;

	public LRUMap(int maxEntries) {
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	/** An LRU map that threads may share. */
	public static <K, V> Map<K, V> createLRUMap(int maxEntries) {
		return Collections.synchronizedMap(new LRUMap<K, V>(maxEntries));
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
