/*
 * Creates a StopWatch only when the requested level passes the logger's effective level. When no
 * watch is created, logElapsed does nothing, so a disabled level costs almost nothing.
 */
package com.torlelin.logging.timing;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <code>TimedLogger</code> thin wrapper over <code>org.apache.commons.lang.time.StopWatch</code>
 * that logs the elapsed time when the given level is enabled.
 */
public final class TimedLogger {
	private Logger log;
	private Level level;

	public StopWatch watch;

	public TimedLogger(Logger log, Level level) {
		// The watch is created unstarted; callers start it through the public field before calling
		// logElapsed.
		watch = null;
		Level logLevel;
		// For example, WARN requested against an effective INFO level gets a watch, while DEBUG
		// against INFO does not.
		if (((logLevel = log.getEffectiveLevel()) != null) && level.isGreaterOrEqual(logLevel)) {
			watch = new StopWatch();
			this.log = log;
			this.level = level;
		}
	}

	public final TimedLogger logElapsed(String text) {
		if (watch != null)
			watch.stop();
		if (watch != null && text != null) {
			// Replaces each "%d" with the elapsed milliseconds, so "took %d ms" becomes "took 42
			// ms"; text without "%d" is logged as it is.
			text = text.replace("%d", Long.toString((watch == null) ? 0 : watch.getTime()));
			log.log(level, text);
		}
		return this;
	}

}
