/*
 * Click held for 700 ms instead of 100, described as "Long click".
 */
package com.torlelin.image.deviceactions.analyzer.actions;

public class LongClickCommand extends ClickCommand {

	@Override
	protected final int getHoldTime() {
		return 700;
	}

	@Override
	protected final String getActionName() {
		return "Long click";
	}
}
