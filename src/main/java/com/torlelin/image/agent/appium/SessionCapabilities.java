package com.torlelin.image.agent.appium;

import java.util.Map;

/**
 * The desired capabilities of a new session that choose its device: the access key that locks a
 * device for the client and the query the device must match. Both are null when not sent.
 */
public class SessionCapabilities {

	private final Map<String, Object> capabilities;

	public SessionCapabilities(Map<String, Object> capabilities) {
		this.capabilities = capabilities;
	}

	public String getApiKey() {
		return string("accessKey");
	}

	public String getQuery() {
		return string("deviceQuery");
	}

	private String string(String key) {
		Object value = capabilities.get(key);
		return value == null ? null : value.toString();
	}
}
