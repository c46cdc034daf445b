package com.torlelin.device.instrumentation.ios;

/**
 * What the check of an iOS application file found: YES, it can be instrumented (it is not yet);
 * it already is; no, it is encrypted; no, for a reason the check could not tell.
 */
public enum InstrumentationStatus {
	YES, ALREADY_INSTRUMENTED, NO_ENCRYPTED, NO_UNKNOWN
}
