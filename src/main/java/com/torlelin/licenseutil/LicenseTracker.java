package com.torlelin.licenseutil;

/**
 * Tracks the use of the licence by clients: every step that a client runs updates it, so the
 * time of the last licensed step and the number of steps are known.
 */
public final class LicenseTracker {
	private static final LicenseTracker instance = new LicenseTracker();

	private long lastUse = 0;
	private long steps = 0;

	private LicenseTracker() {
	}

	public static LicenseTracker getInstance() {
		return instance;
	}

	/** A client ran a step under the licence now. */
	public synchronized void update() {
		lastUse = System.currentTimeMillis();
		steps++;
	}

	/** When a client last ran a step (ms since the epoch), 0 when none did. */
	public synchronized long getLastUse() {
		return lastUse;
	}

	public synchronized long getSteps() {
		return steps;
	}
}
