package com.torlelin.image.agent.qtpaddin;

import java.util.Map;

/**
 * Gives code outside this package the add-in's controller and its response maps.
 */
public class QtpAddinControllerHelper {

	private QtpAddinControllerHelper() {
	}

	public static QtpAddinController getInstance() {
		return QtpAddinController.getInstance();
	}

	public static Map<String, Object> buildSimpleResponseMap(String key, Object value) {
		return QtpAddinController.buildSimpleResponseMap(key, value);
	}
}
