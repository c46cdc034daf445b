package com.torlelin.imagestudio.apps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Keeps count of how often each application is installed and launched, by platform (or device
 * model) and kind of use, and logs each use.
 */
public final class AppUsageTracker {
	private static final Logger log = Logger.getLogger(AppUsageTracker.class);

	private static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

	private AppUsageTracker() {
	}

	/**
	 * Records one use of the application. The source tells where the use came from (1: an
	 * install, 2: a launch).
	 */
	public static void track(String packageName, String platform, AppLaunchType type, int source) {
		String key = packageName + "|" + platform + "|" + type;
		int count = counts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
		log.info("Application " + packageName + " used on " + platform + " as " + type + " (source " + source + "), " + count + " time(s)");
	}
}
