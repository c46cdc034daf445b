package com.torlelin.logging.context;

import org.apache.log4j.Level;
import org.apache.log4j.NDC;

/**
 * The log context of a worker thread: attach() names the thread's nested diagnostic context after
 * the logger whose work the thread does, so lines logged from a pooled thread show whose work they
 * belong to. A context made with a level is attached only while the logger is enabled for it.
 */
public class LogContext {
	private final String name;
	private final boolean enabled;

	public LogContext(org.slf4j.Logger logger) {
		this(logger.getName(), true);
	}

	public LogContext(org.apache.log4j.Logger logger, Level level) {
		this(logger.getName(), logger.isEnabledFor(level));
	}

	private LogContext(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	/**
	 * Replaces whatever context an earlier task left on this thread.
	 */
	public void attach() {
		NDC.clear();
		if (enabled) {
			NDC.push(name);
		}
	}
}
