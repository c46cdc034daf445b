/*
 * A Click variant with a press duration of 700 instead of 100, described as "Long click".
 */
package com.torlelin.image.deviceactions.analyzer.commands;

public class LongClick extends Click {

	@Override
	protected int getPressDuration() {
		return 700;
	}

	@Override
	protected String getActionName() {
		return "Long click";
	}

}
