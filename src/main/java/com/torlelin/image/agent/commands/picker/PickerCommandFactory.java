/*
 * Builds the command for a picker request from a status, an element target, a value and a wheel
 * index. A value that starts with an up or down prefix becomes a move operation, and any other
 * value becomes a set operation. Each operation is wrapped in a PickerWheelCommand that shares
 * this factory's status.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementTarget;

public class PickerCommandFactory {


    ElementTarget target;
    int wheelIndex;
    CommandStatus status;
    String value;

    public PickerCommandFactory(CommandStatus status, ElementTarget target, String value, int wheelIndex) {
        this.status = status;
        this.target = target;
        this.value = value;
        this.wheelIndex = wheelIndex;
    }

    public BaseCommand create() {
        if (MovePickerOperation.isDirectionValid(value)) {
            return createMoveCommand();
        } else {
            return createSetCommand();
        }
    }

    private BaseCommand createSetCommand() {

	    SetPickerOperation operation = new SetPickerOperation(target.getUiHandler(), status.getSearchElement(), status.isAutomator(), target.getElementName(), value, target.getIndex(), wheelIndex);
	    return new PickerWheelCommand(status, target, value, wheelIndex, operation);
    }

    private BaseCommand createMoveCommand() {
        try {
            // Arguments are passed by position, so target.getIndex() fills the androidSteps slot
            // and wheelIndex fills the otherSteps slot.
            PickerOperation operation = MovePickerOperation.create(target.getUiHandler(), status.getSearchElement(), value, target.getIndex(), wheelIndex);
            return new PickerWheelCommand(status, target, value, wheelIndex, operation);
        } catch(InternalException e) {
            status.setErrorMessage(e.getMessage());
            return new FailingCommand(this, status, target.getTimeout(), e);
        }
    }
}
