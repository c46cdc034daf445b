package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

/**
 * Puts the finger down and keeps it there; a later release step lifts it.
 */
class TouchPressCommand extends BaseTapCommand {

	@Override
	protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
		ci.touchDown(appName, id, 0);
	}

	@Override
	protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
		ci.touchDownCoordinate(x, y);
	}
}
