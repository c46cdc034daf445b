package com.torlelin.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A base class that provides optionally tagged logging to STLogger.
 */
public abstract class LoggerBase {
	/**
	 * Global filters rebuilt by the updater thread; they hold (LogCategory, level) pairs and are
	 * replaced whole, not edited in place.
	 */
	protected static Set<Object>
			enabledClasses = new HashSet<>(),
			disabledClasses = new HashSet<>(),
			enabledPackages = new HashSet<>(),
			disabledPackages = new HashSet<>(),
			enabledTags = new HashSet<>(),
			disabledTags = new HashSet<>();

	/**
	 * Config version: time in millis of the last detected change, -1 until the first one. Loggers
	 * compare it with their own lastVersion.
	 */
	protected static AtomicLong lastConfigUpdate = new AtomicLong(-1L);

	/**
	 * Sorted by log4j level value, ALL lowest, so tailMap gives a level and everything above it.
	 */
	static SortedMap<Integer, String> levelNames;

	static {
		levelNames = new TreeMap<>();

		levelNames.put(Level.ALL_INT, "all");
		levelNames.put(Level.TRACE_INT, "trace");
		levelNames.put(Level.DEBUG_INT, "debug");
		levelNames.put(Level.INFO_INT, "info");
		levelNames.put(Level.WARN_INT, "warn");
		levelNames.put(Level.ERROR_INT, "error");
		levelNames.put(Level.FATAL_INT, "fatal");

		// Started once when this class loads; daemon so it never keeps the JVM alive.
		Thread statusUpdater = new LoggingConfigUpdater("STLogger updater");
		statusUpdater.setDaemon(true);
		statusUpdater.setPriority(Thread.MIN_PRIORITY);
		statusUpdater.start();
	}

	/**
	 * Also used by LoggingConfigUpdater through its static import.
	 */
	static Logger logger = Logger.getLogger(LoggerBase.class);

	/**
	 * Gets the logger instance for the given class.
	 *
	 * @param clazz - A Class instance for which a logger should be constructed
	 * @return A logger for the given class
	 */
	public static LoggerBase forClass(Class<?> clazz) {
		return new ClassLogger(clazz);
	}

	private static <O, T extends O> boolean containsAny(Set<O> set1, Set<T> set2) {
		// An empty set on either side can never match, so the copy is skipped.
		if (set1.isEmpty() || set2.isEmpty()) return false;
		Set<O> intersection = new HashSet<>(set1);
		intersection.retainAll(set2);
		return !intersection.isEmpty();
	}

	/**
	 * A disable beats an enable; no match at all leaves the decision to the caller.
	 */
	static <O, T extends O> LoggingState resolveState(Set<O> enabled, Set<O> disabled, Set<T> values) {
		if (containsAny(disabled, values)) {
			return LoggingState.LOGGING_FORBIDDEN;
		} else if (containsAny(enabled, values)) {
			return LoggingState.LOGGING_ENABLED;
		} else {
			return LoggingState.LOGGING_DONT_KNOW;
		}
	}

	/**
	 * Gets a collection of pairs of logging level and tags, comprising the specified tag and all logging levels
	 * that are at least as high as the specified logging level.
	 *
	 * @param tag   - A tag value for which the logging level is to be resolved.
	 * @param level - A log level constant taken from Level class.
	 * @return A collection of (tag, level) pairs.
	 */
	static Collection<Pair<LogCategory, Integer>> levelPairsFrom(String tag, int level) {
		// Example: WARN gives pairs for warn, error and fatal, each with the tag.
		return pairsForLevels(levelNames.tailMap(level), tag);
	}

	static Collection<Pair<LogCategory, Integer>> pairsForLevels(Map<Integer, String> levelMap, String tag) {
		List<Pair<LogCategory, Integer>> pairs = new ArrayList<>(levelMap.size());

		for (int level : levelMap.keySet()) {
			pairs.add(pairOf(tag, level));
		}

		return pairs;
	}

	static Pair<LogCategory, Integer> pairOf(String tag, Integer level) {
		return Pair.of(new LogCategory(tag), level);
	}

	/**
	 * Mixes this logger with another tag value.
	 *
	 * @param tag - a string representation of a tag value to attach to the result.
	 * @return A logger instance that also uses the provided tag.
	 */
	public abstract LoggerBase withTag(String tag);

	/**
	 * Mixes this logger with another tag value.
	 *
	 * @param tagValue - an object whose string representation serves as a tag
	 * @return A logger instance that also uses the provided tag value.
	 */
	public abstract LoggerBase withTagValue(Object tagValue);

	/**
	 * Decides whether the given level is enabled under the current configuration.
	 */
	protected abstract boolean isLevelEnabled(int level);

	/**
	 * Target for messages that pass the filters.
	 */
	protected abstract Logger getLog4jLogger();

	/**
	 * Until the updater stamps its first change, both versions are -1 and every level reads as
	 * disabled.
	 */
	private long lastVersion = -1L;
	private Set<Integer> enabledLevels = new TreeSet<>();

	/**
	 * These filters run first; the log4j logger's own level settings still apply afterwards.
	 */
	public void error(Object message) {
		if (this.isLevelEnabledCached(Level.ERROR_INT)) {
			this.getLog4jLogger().error(message);
		}
	}

	public void error(Object message, Throwable t) {
		if (this.isLevelEnabledCached(Level.ERROR_INT)) {
			this.getLog4jLogger().error(message, t);
		}
	}

	public void warn(Object message) {
		if (this.isLevelEnabledCached(Level.WARN_INT)) {
			this.getLog4jLogger().warn(message);
		}
	}

	public void warn(Object message, Throwable t) {
		if (this.isLevelEnabledCached(Level.WARN_INT)) {
			this.getLog4jLogger().warn(message, t);
		}
	}

	public void info(Object message) {
		if (this.isLevelEnabledCached(Level.INFO_INT)) {
			this.getLog4jLogger().info(message);
		}
	}

	public void info(Object message, Throwable t) {
		if (this.isLevelEnabledCached(Level.INFO_INT)) {
			this.getLog4jLogger().info(message, t);
		}
	}

	public void debug(Object message) {
		if (this.isLevelEnabledCached(Level.DEBUG_INT)) {
			this.getLog4jLogger().debug(message);
		}
	}

	public void debug(Object message, Throwable t) {
		if (this.isLevelEnabledCached(Level.DEBUG_INT)) {
			this.getLog4jLogger().debug(message, t);
		}
	}

	public void trace(Object message) {
		if (this.isLevelEnabledCached(Level.TRACE_INT)) {
			this.getLog4jLogger().trace(message);
		}
	}

	public void trace(Object message, Throwable t) {
		if (this.isLevelEnabledCached(Level.TRACE_INT)) {
			this.getLog4jLogger().trace(message, t);
		}
	}

	/**
	 * Verdicts are cached per level and recomputed under this logger's lock once the global
	 * version moves past lastVersion.
	 */
	private boolean isLevelEnabledCached(int level) {
		if (lastVersion < lastConfigUpdate.get()) {
			// Possible update in progress, check against the current version
			synchronized (this) {
				long configVersion = lastConfigUpdate.get();
				if (lastVersion < configVersion) {
					// Recompute the verdict for every level and cache them for later calls.
					for (int each : levelNames.keySet()) {
						boolean newVerdict = isLevelEnabled(each);
						if (newVerdict) {
							enabledLevels.add(each);
						} else {
							enabledLevels.remove(each);
						}
					}

					this.lastVersion = configVersion;
					return enabledLevels.contains(level);
				}
			}
		}
		return enabledLevels.contains(level);
	}
}
