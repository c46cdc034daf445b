/*
 * Contract for commands: execute returns a result, and getContext exposes parameters, device and
 * timing.
 */
package com.torlelin.image.agent.appium.backend.commands;

public interface Command2 {
    CommandResult execute();

    CommandContext getContext();
}
