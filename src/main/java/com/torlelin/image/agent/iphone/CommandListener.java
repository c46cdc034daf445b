package com.torlelin.image.agent.iphone;

/**
 * Told of each command that a device window's button sends to the device, with its index (-1 when
 * it has none) and its text, e.g. "{POWER}".
 */
public interface CommandListener {

	void commandSent(int index, String command);
}
