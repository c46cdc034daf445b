package com.torlelin.imagestudio.apps;

/**
 * How an application was put on a device or started: installed instrumented, installed for
 * debugging as it is, or launched.
 */
public enum AppLaunchType {
	INSTRUMENTED,
	DEBUG,
	LAUNCH
}
