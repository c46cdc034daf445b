package imagestudio.reporting.events;

import com.torlelin.utils.LogLevel;

import org.apache.log4j.Logger;

/**
 * Reports the studio's events (such as the test executor's waits) to the events log, at the
 * level given; the default level is info.
 */
public enum EventReporter {
	INSTANCE;

	private final Logger log = Logger.getLogger("events");

	public void reportEvent(String event, String param, LogLevel logLevel) {
		String message = event + ": " + param;
		switch (logLevel == null ? LogLevel.Default : logLevel) {
		case Debug:
			log.debug(message);
			break;
		case Error:
			log.error(message);
			break;
		default:
			log.info(message);
			break;
		}
	}
}
