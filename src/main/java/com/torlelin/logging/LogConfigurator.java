package com.torlelin.logging;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * The logger factory of the stand-alone tools (see {@link AppLogger#configure(Class)}): log4j
 * reads its configuration from the class path as usual, and when that gives no appender at all
 * the messages go to the console, so a tool run from the command line always shows its log.
 */
public class LogConfigurator extends DefaultLoggerFactory {

	public LogConfigurator() {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}
}
