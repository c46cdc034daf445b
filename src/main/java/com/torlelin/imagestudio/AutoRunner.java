package com.torlelin.imagestudio;

import org.apache.log4j.Logger;

/**
 * Plain stand-in for the studio's automatic run (-auto), which this build does not hold: the
 * studio and its projects are not part of the headless agent, so there is nothing to run and the
 * request is logged.
 */
public class AutoRunner {
	private static final Logger log = Logger.getLogger(AutoRunner.class);

	public static void start() {
		log.warn("-auto: the studio's automatic run is not part of the headless agent; nothing is run");
	}
}
