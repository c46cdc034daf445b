package imagestudio.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Times a step of work: {@link #start()} marks its beginning, and stop/finish/logElapsed report
 * the step's name, the attributes put on it and the milliseconds since the start to a logger
 * (at debug level). Every report goes through {@link #report(String, Logger)}.
 */
public class ProgressTracker {

	/** The logger that the tracker was made for. */
	public final Logger log;

	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private long startTime = System.currentTimeMillis();

	public ProgressTracker() {
		this(Logger.getLogger(ProgressTracker.class));
	}

	public ProgressTracker(Logger log) {
		this.log = log;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	/** Starts timing and logs what is being started. */
	public void start(String s) {
		start();
		if (log.isDebugEnabled()) {
			log.debug("Start: " + s);
		}
	}

	public void putAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public long getElapsed() {
		return System.currentTimeMillis() - startTime;
	}

	/** Logs the step with its attributes and the time since the start. */
	public void report(String pMsg, Logger pLogger) {
		Logger logger = pLogger != null ? pLogger : log;
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder(pMsg).append(" took ").append(getElapsed()).append(" ms");
			if (!attributes.isEmpty()) {
				sb.append(' ').append(attributes);
			}
			logger.debug(sb.toString());
		}
	}

	public void stop(String pMsg, Logger pLogger) {
		report(pMsg, pLogger);
	}

	public void finish(String pMsg, Logger pLogger) {
		report(pMsg, pLogger);
	}

	public void logElapsed(String pMsg, Logger pLogger) {
		report(pMsg, pLogger);
	}
}
