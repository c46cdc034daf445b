package com.torlelin.device;

/**
 * The outcome of launching an application on an Android device (AndroidDevice.launch). Nothing
 * reads it yet, so it holds no members.
 */
public class LaunchResult {
}
