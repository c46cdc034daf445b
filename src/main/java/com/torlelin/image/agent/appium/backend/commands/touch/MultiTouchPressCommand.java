package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

/**
 * Puts the finger of the index down and keeps it there; a later release step lifts it.
 */
class MultiTouchPressCommand extends BaseTapCommand {

	@Override
	protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
		ci.multiTouchDown(appName, id, 0, index);
	}

	@Override
	protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
		ci.multiTouchDownCoordinate(x, y, index);
	}
}
