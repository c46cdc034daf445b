package com.torlelin.utils;

import com.torlelin.logging.AppLogger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

/**
 * Small helpers for nulls, text, collections, locks and closing.
 */
public final class Funcs {
	private Funcs() {
	}

	/**
	 * Closes the resource, logging a failure instead of throwing it; returns null so that the
	 * caller can clear its reference in the same line.
	 */
	public static <T extends Closeable> T closeQuietly(T closeable, AppLogger log) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				log.warn("Could not close " + closeable, e);
			}
		}
		return null;
	}

	public static <T> T defaultIfNull(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	public static String defaultIfEmpty(String value, String defaultValue) {
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/**
	 * The value, or the supplier's value when it is null.
	 */
	public static <T> T getOrSupply(T value, Supplier<? extends T> supplier) {
		return value != null ? value : supplier.get();
	}

	/**
	 * The map's value for the key, first putting the supplier's value there when it has none.
	 */
	public static <K, V> V getOrCompute(Map<K, V> map, K key, Supplier<? extends V> supplier) {
		V value = map.get(key);
		if (value == null) {
			value = supplier.get();
			map.put(key, value);
		}
		return value;
	}

	/**
	 * The number in the text, or the default when there is none or it is not a number.
	 */
	public static int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * "true" or "false" in any case; the default for anything else.
	 */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		String text = value.trim();
		if ("true".equalsIgnoreCase(text)) {
			return true;
		}
		if ("false".equalsIgnoreCase(text)) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * The text padded with spaces on the right to the width; longer text is kept whole.
	 */
	public static String leftAlign(String text, int width) {
		String value = String.valueOf(text);
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < width) {
			sb.append(' ');
		}
		return sb.toString();
	}

	public static boolean startsWithIgnoreCase(String value, String prefix) {
		return value != null && prefix != null && value.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean startsWithAny(String value, String[] prefixes) {
		if (value == null || prefixes == null) {
			return false;
		}
		for (String prefix : prefixes) {
			if (prefix != null && value.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the value holds any of the parts, with or without regard to case.
	 */
	public static boolean containsAny(String value, boolean ignoreCase, String... parts) {
		if (value == null || parts == null) {
			return false;
		}
		String text = ignoreCase ? value.toLowerCase() : value;
		for (String part : parts) {
			if (part != null && text.contains(ignoreCase ? part.toLowerCase() : part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the value is the very same object as one of the candidates.
	 */
	@SafeVarargs
	public static <T> boolean containsSame(T value, T... candidates) {
		for (T candidate : candidates) {
			if (candidate == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The only element of the collection; null when it is empty or holds more than one.
	 */
	public static <T> T getSingle(Collection<T> values) {
		return values != null && values.size() == 1 ? values.iterator().next() : null;
	}

	public static void runLocked(Lock lock, Runnable task) {
		lock.lock();
		try {
			task.run();
		} finally {
			lock.unlock();
		}
	}

	public static <T> T runLocked(Lock lock, Supplier<T> task) {
		lock.lock();
		try {
			return task.get();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The frames of the calling code from depth from (0 is the caller of this method) up to, not
	 * including, depth to.
	 */
	public static List<StackTraceElement> getCallerLocation(int from, int to) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is this method, so the caller is at 1.
		int start = Math.min(stack.length, from + 1);
		int end = Math.min(stack.length, Math.max(start, to + 1));
		return start >= end ? Collections.emptyList() : new ArrayList<>(Arrays.asList(stack).subList(start, end));
	}
}
