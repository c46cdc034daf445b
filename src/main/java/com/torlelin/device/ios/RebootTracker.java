/*
 * Records when a reboot started and which phase it is in. A new public instance starts in
 * REBOOT_STARTED, stamped with the current time. Only from that state can it move once to
 * TIMEOUT_PASSED_AFTER_REBOOT or REBOOT_ENDED.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebootTracker {

	private static Logger _log = LoggerFactory.getLogger(RebootTracker.class);
	
	
	private long timestamp;
	private RebootState state;
	/**
	 * Shared instance with timestamp 0. Its state cannot change, because both setters act only
	 * from REBOOT_STARTED.
	 */
	public static final RebootTracker neverRebootInstance = new RebootTracker(RebootState.NEVER_REBOOT);
	private static AppConfiguration sharedHandle = null;
	
	public RebootTracker() {
		this(RebootState.REBOOT_STARTED);
	}

	private RebootTracker(RebootState state) {
		if (state == RebootState.NEVER_REBOOT)
			timestamp = 0;
		else
			timestamp = System.currentTimeMillis();
		this.state = state;
	}

	public boolean isRebootStarted() {
		return (state == RebootState.REBOOT_STARTED);
	}

	/**
	 * While the reboot is marked started, this always returns false. Otherwise it compares the
	 * elapsed milliseconds with the timeout. For neverRebootInstance the elapsed time equals the
	 * current epoch millis, so any realistic timeout reports expired.
	 */
	public boolean isRebootTimeoutExpired(long expectedTimeoutMs) {

		if (isRebootStarted())
			return false;
		
		long msecFromStartReboot = System.currentTimeMillis() - timestamp;
		if (msecFromStartReboot < expectedTimeoutMs)
			return false;
		return true;
	}

	public static int getRebootTimeout() {
		return 30;
	}

	void setRebootTimeoutPassed2() {
		// From any other state the call only logs an error and leaves the state unchanged.
		if (isRebootStarted())
			state = RebootState.TIMEOUT_PASSED_AFTER_REBOOT;
		else {
			_log.error("Attempt to call setRebootTimeoutPassed() over an instance which is not in state REBOOT_STARTED");
		}
	}

	void setRebootEnded2() {
		if (isRebootStarted())
			state = RebootState.REBOOT_ENDED;
		else {
			_log.error("Attempt to call setRebootEnded() over an instance which is not in state REBOOT_STARTED");
		}
	}

}
