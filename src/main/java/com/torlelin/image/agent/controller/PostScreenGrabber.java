package com.torlelin.image.agent.controller;

import com.torlelin.device.mirror.Screen;
import com.torlelin.image.DeviceController;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ScreenshotRenderer;
import com.torlelin.utils.Waiter;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * Saves a post-step screen image for a report step through the owner's image saver,
 * at most once, and lets the caller wait until the minimal accepted time has passed.
 */
class PostScreenGrabber {
	private long minAcceptedTime;
	private DeviceController screenSource;
	private Map<String, Object> logParams;
	private boolean saved;
	private ScreenshotRenderer imageWriter;
	final ReportingLogic owner;
	
	/**
	 * logParams must not be null, as it is read when saving or logging. A null writer is replaced
	 * by a default renderer.
	 */
	PostScreenGrabber(ReportingLogic owner, DeviceController screenSource, Map logParams, ScreenshotRenderer imageWriter) {
		this.owner = owner;
		// For example, a 1500 ms grab delay created at time t gives minAcceptedTime t+1500.
		minAcceptedTime = System.currentTimeMillis() + screenSource.getScreenGrabDelay();
		this.screenSource = screenSource;
		this.logParams = logParams;
		saved = false;
		this.imageWriter = (imageWriter==null? ScreenshotRenderer.create() : imageWriter);
	}
	
	DeviceController getScreenSource() {
		return screenSource;
	}	
	
	// sleep until the min accepted time for this step elapses (capped)
	void waitForMinTime() {
		if (saved) // already saved, no need to wait
			return;
		long mstime = System.currentTimeMillis();
		if (mstime < minAcceptedTime) {
			long waitTime = minAcceptedTime - mstime;
			// Capped at commandTimeoutMs, so 25000 ms remaining sleeps only 10000. Only waits over
			// 2000 ms are logged.
			waitTime = Math.min(waitTime, ControllerLimits.commandTimeoutMs);
			if (waitTime>2000)
				Logger.getLogger(Controller.class).info("PostScreenGrabber is going sleep "+waitTime+"ms");
			Waiter.sleep(waitTime);
		}
	}
	
	/**
	 * A null screen is logged and returns false, leaving saved unset so a later call can still
	 * save. An already-saved grabber returns true without saving again.
	 */
	boolean saveGrabbed(Screen grabscr) {
		if (grabscr == null) {
			String stepOrLine = logParams.containsKey("logLine")? " for step "+logParams.get("logLine"): "";
			ReportingLogic.log.error("Nothing saved"+stepOrLine+" as grabbed == null");
			return false;
		}
		saveImage(grabscr);
		return true;
	}
	
	private void saveImage(Screen grabscr) {
		if (saved)
			return; // already saved
		String stepOrLine = logParams.containsKey("logLine")? " for step "+logParams.get("logLine"): "";
		// Saved asynchronously under key "outFile2" with no reference size, so no screen
		// dimensions are logged.
		File fsaved = owner.imageSaver.save(grabscr, imageWriter, logParams, "outFile2", true, null);
		saved = true;
		String msg = String.format("Post-screen image @%tM:%<tS:%<tL(#%d) saved into file %s%s when minAcceptedTime=%tM:%<tS:%<tL",
				new Date(grabscr.getTimestamp()), grabscr.getIndex(), fsaved.getName(), stepOrLine, minAcceptedTime); 
		ReportingLogic.log.info(msg);	
	}
}
