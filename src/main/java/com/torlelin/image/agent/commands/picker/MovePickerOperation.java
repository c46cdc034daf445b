/*
 * Turns a picker wheel a number of steps up or down through the DeviceController. create parses
 * text of the form direction:count, rejects bad input with UserInputException, and builds the
 * operation. execute then calls movePickerWheel with a platform-specific value, androidSteps on
 * Android and otherSteps elsewhere, and reports the outcome as a SuccessResult or a FailureResult.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.FailureResult;
import com.torlelin.image.OperationResult;
import com.torlelin.image.SuccessResult;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.UserInputException;
import com.torlelin.image.DeviceController;
import com.torlelin.logging.LoggerFactory2;

import org.apache.log4j.Logger;

public class MovePickerOperation implements PickerOperation {
    private static Logger _log = LoggerFactory2.getLogger(MovePickerOperation.class);

	private final DeviceController uiHandler;
	private final ViewNode element;
	private final String direction;
	private final int steps;
	private final int androidSteps;
	private final int otherSteps;

	public MovePickerOperation(DeviceController uiHandler, ViewNode element, int androidSteps, int otherSteps, String direction, int steps) {
		this.uiHandler = uiHandler;
		this.element = element;
		this.steps = steps;
		this.direction = direction;
		this.androidSteps = androidSteps;
		this.otherSteps = otherSteps;
	}

	@Override
	public OperationResult execute() {
		try {
			if (uiHandler.getDeviceType().equals(DeviceType.ANDROID)) {
				uiHandler.movePickerWheel(element, androidSteps, direction, steps);
			} else {
				uiHandler.movePickerWheel(element, otherSteps, direction, steps);
			}

			return new SuccessResult();
		} catch (OperationFailureException ofe) {
			return new FailureResult(ofe.getMessage());
		}
	}

	@Override
	public String getDescription() {
		return "Picker wheel was moved " + direction + " " + steps + " times.";
	}

	public static PickerOperation create(DeviceController agent, ViewNode currentElement, String value, int androidSteps, int otherSteps) {
		String format = "Expected syntax for value:'direction:numberOfSteps',\n" +
			"where direction is one of up/down. e.g, up:42";
		// "up:42" splits into [up, 42], while "up" or "up:4:2" has the wrong number of parts and
		// is rejected.
		String[] split = value.split(":");
		if (split.length != 2) {
			throw new UserInputException("Incorrect format for moving picker wheel.\n" + format);
		}
		String direction = split[0];
		String steps = split[1];

		// The prefix test runs on the whole value, not on direction alone.
		if(!isDirectionValid(value))
		{
			throw new UserInputException("Incorrect direction for moving picker wheel. Expected up or down.\n" + format);
		}

		int stepCount;
		try {
			// Signs are accepted, so "down:-3" parses to -3 and is not rejected here.
			stepCount = Integer.parseInt(steps);
		} catch (NumberFormatException ne) {
			_log.error("Move picker wheel expects a number of steps. Syntax: 'up:number' or 'down:number'", ne);
			throw new UserInputException("Number of steps for picker movement should be a number.\n" + format);
		}

		return new MovePickerOperation(agent, currentElement, androidSteps, otherSteps, direction, stepCount);

	}

	public static boolean isDirectionValid(String value) {
		return value.startsWith(PickerDirection.UP.prefix) || value.startsWith(PickerDirection.DOWN.prefix);
	}
}
