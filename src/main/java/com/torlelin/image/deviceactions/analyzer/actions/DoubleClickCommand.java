/*
 * Click on the element's center sent as two clicks, described as "Double click".
 */
package com.torlelin.image.deviceactions.analyzer.actions;

public class DoubleClickCommand extends ClickCommand {

	@Override
	protected final int getClickCount() {
		return 2;
	}

	@Override
	protected final String getActionName() {
		return "Double click";
	}

}
