package com.torlelin.image.agent.bb.uinative;

import com.google.gson.Gson;

/**
 * A command to the BlackBerry agent, sent as JSON: the operation ("locator", "click",
 * "setvalue", "script"), how the element is located (method "class", "text" or "partial_text",
 * with value and index) and the new value the operation sets.
 */
public class BBLocatorCommand {

	public String operation;
	public String method;
	public String value;
	public int index;
	public String newValue;

	/** The command as the JSON the agent reads. */
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
