package com.torlelin.imagestudio;

import com.torlelin.config.AgentFlags;

import org.apache.log4j.Logger;

/**
 * Plain stand-in for the launcher of the desktop studio, which this build does not hold: the
 * program runs as the headless agent, so starting the studio only records that no studio window
 * is opened.
 */
public class StudioLauncher {
	private static final Logger log = Logger.getLogger(StudioLauncher.class);

	public StudioLauncher prepare() {
		return this;
	}

	public void startStudio() {
		log.info(AgentFlags.pname + " runs without the studio window (headless agent)");
	}
}
