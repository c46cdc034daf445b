package com.torlelin.utils;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Opening a device's window is queued on the Swing event thread; waitForOpen waits until the work
 * queued so far, the window's creation included, is done before the window is shown.
 */
public final class OpenDeviceGuard {

	private static final Logger _log = Logger.getLogger(OpenDeviceGuard.class);

	private OpenDeviceGuard() {
	}

	/**
	 * @return TRUE once the queued work is done; FALSE when the wait was interrupted or the queued
	 *         work failed
	 */
	public static Boolean waitForOpen(String serialNumber) {
		if (SwingUtilities.isEventDispatchThread()) {
			return Boolean.TRUE;
		}
		try {
			SwingUtilities.invokeAndWait(() -> _log.debug("Window of device " + serialNumber + " is ready to open"));
			return Boolean.TRUE;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Boolean.FALSE;
		} catch (InvocationTargetException e) {
			_log.warn("Failed to prepare the window of device " + serialNumber, e.getCause());
			return Boolean.FALSE;
		}
	}
}
