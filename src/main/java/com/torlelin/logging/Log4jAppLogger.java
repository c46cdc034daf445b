package com.torlelin.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An {@link AppLogger} that writes to a log4j logger.
 */
public class Log4jAppLogger extends AppLogger {
	private final Logger logger;

	public Log4jAppLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean isEnabledFor(Level level) {
		return logger.isEnabledFor(level);
	}

	@Override
	protected void write(Level level, Object message, Throwable t) {
		logger.log(AppLogger.class.getName(), level, message, t);
	}
}
