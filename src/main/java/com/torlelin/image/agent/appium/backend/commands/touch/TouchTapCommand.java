package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

/**
 * A full tap: down, 200 ms wait, up.
 */
class TouchTapCommand extends BaseTapCommand {

	private static final int TAP_DURATION = 200;

	@Override
	protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
		ci.touchDown(appName, id, 0);
		ci.sleep(TAP_DURATION);
		ci.touchUp();
	}

	@Override
	protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
		ci.touchDownCoordinate(x, y);
		ci.sleep(TAP_DURATION);
		ci.touchUp();
	}
}
