/*
 * Command whose act always fails with UnSupportedCommandException; parsing and validation do
 * nothing and both description strings are null.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnSupportedCommand extends Command {
    private static Logger _log = LoggerFactory.getLogger(UnSupportedCommand.class);


    @Override
    @SneakyThrows
    public void act() {
        throw new UnSupportedCommandException();
    }

    @Override
    public String getFailureString() {
        return null;
    }

    @Override
    public String getOperationString() {
        return null;
    }

    @Override
    public void parseParamas() {

    }

    @Override
    public void validateParamas() {

    }
}
