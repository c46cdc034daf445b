package com.torlelin.device.control;

/**
 * The channel through which an Android device is controlled (AndroidDevice.getControlChannel).
 * Nothing calls it yet, so it declares no members.
 */
public interface ControlChannel {
}
