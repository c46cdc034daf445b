package com.torlelin.image.agent.appium.jsonwp;

import java.util.Map;

/**
 * One JSON wire protocol request as the endpoint runs it: the driver command name and its
 * parameters, from the URL and the JSON body.
 */
class JsonCommand {
	String methodName;
	Map<String, Object> parameters;

	@Override
	public String toString() {
		return methodName + " " + parameters;
	}
}
