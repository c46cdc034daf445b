package com.torlelin.uiautomator.test.monitor;

import com.torlelin.uiautomator.test.recycle.RecycledStringLinkedList;

/**
 * Runs a shell command on the device whose battery is monitored and gives its output lines.
 */
public interface IShellExecutorBattery {

	RecycledStringLinkedList executeAdbCommandInDefaultLocation(Object device, String... command);
}
