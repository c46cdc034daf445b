package com.torlelin.image.agent.commands.multitouch.ios;

import com.google.gson.annotations.SerializedName;

/**
 * One step of a finger's {@link TouchPath}: a touch down, move or up at a point, stamped with the
 * path's clock in seconds.
 */
class TouchStep {

	enum TouchType {
		@SerializedName("touch-down") TOUCH_DOWN,
		@SerializedName("touch-move") TOUCH_MOVE,
		@SerializedName("touch-up") TOUCH_UP
	}

	private final TouchType type;
	private final int x;
	private final int y;
	private final double time;

	private TouchStep(TouchType type, int x, int y, double time) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.time = time;
	}

	static TouchStep createTouchDown(int x, int y, double timeInSec) {
		return new TouchStep(TouchType.TOUCH_DOWN, x, y, timeInSec);
	}

	static TouchStep createTouchMove(int x, int y, double timeInSec) {
		return new TouchStep(TouchType.TOUCH_MOVE, x, y, timeInSec);
	}

	static TouchStep createTouchUp(int x, int y, double timeInSec) {
		return new TouchStep(TouchType.TOUCH_UP, x, y, timeInSec);
	}

	TouchType getTouchType() {
		return type;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	@Override
	public String toString() {
		return type + "(" + x + "," + y + ")@" + time + "s";
	}
}
