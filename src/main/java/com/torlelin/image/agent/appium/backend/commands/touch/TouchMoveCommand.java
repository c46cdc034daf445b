package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

/**
 * Moves the finger that is down to the element or point.
 */
class TouchMoveCommand extends BaseTapCommand {

	@Override
	protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
		ci.touchMove(appName, id, 0);
	}

	@Override
	protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
		ci.touchMoveCoordinate(x, y);
	}
}
