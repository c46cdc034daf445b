package com.torlelin.device.appstate;

/**
 * How an application on a device was launched; an application descriptor carries it along (none of
 * its callers reads it yet).
 */
public class AppLaunchInfo {
}
