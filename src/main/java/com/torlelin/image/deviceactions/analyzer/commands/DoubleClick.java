/*
 * A Click variant that sends two clicks and is described as "Double click".
 */
package com.torlelin.image.deviceactions.analyzer.commands;

public class DoubleClick extends Click {

	@Override
	protected int getClickCount() {
		return 2;
	}

	@Override
	protected String getActionName() {
		return "Double click";
	}
}
