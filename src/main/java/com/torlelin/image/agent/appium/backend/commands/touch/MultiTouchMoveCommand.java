package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

/**
 * Moves the finger of the index to the element or point.
 */
class MultiTouchMoveCommand extends BaseTapCommand {

	@Override
	protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
		ci.multiTouchMove(appName, id, 0, index);
	}

	@Override
	protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
		ci.multiTouchMoveCoordinate(x, y, index);
	}
}
