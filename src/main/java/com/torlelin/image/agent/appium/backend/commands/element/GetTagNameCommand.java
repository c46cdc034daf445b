package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementAttribute;

/**
 * The element's tag name: its class (XCUIElementType... on iOS, the widget class on Android, the
 * node name on the web).
 */
public class GetTagNameCommand extends ElementPropertyCommand {
	@Override
	protected void doExecute() {
		setResult(getElementProperty(getFirstString("id"), ElementAttribute.CLASS));
	}
}
