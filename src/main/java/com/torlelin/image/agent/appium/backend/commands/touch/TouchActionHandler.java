/*
 * Common contract for handlers that apply one touch action to the controller for a given finger
 * index.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

abstract class TouchActionHandler {
    abstract void performAction(ControllerInterface ci, TouchAction action, CommandFactory commandFactory, int index);
}
