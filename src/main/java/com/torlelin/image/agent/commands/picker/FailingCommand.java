/*
 * Command that carries an error found while building a picker command and rethrows it when run, so
 * the failure surfaces at execute time rather than at creation.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;

class FailingCommand extends BaseCommand {

    final InternalException exception;
    final PickerCommandFactory factory;

    FailingCommand(PickerCommandFactory factory, CommandStatus status, int timeout, InternalException exception) {
        super(status, timeout);
        this.factory = factory;
        this.exception = exception;
    }

    @Override
    public void execute() {
        throw exception;
    }

}
