/*
 * Holds a command name; only this class can construct it.
 */
package com.torlelin.image.agent.appium.backend.commands;

class CommandHolder {
	final CommandName commandType;

    private CommandHolder(CommandName commandType) {
        this.commandType = commandType;
    }
}
