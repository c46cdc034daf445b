package com.torlelin.image.agent.appium.backend.commands;

/**
 * Base appium-command interface. Appium-commands extends this and implement the functionality
 */
public interface Command {
    /**
     * BaseCommand's implementation turns exceptions into a failure result instead of throwing.
     */
    CommandResult execute();
}
