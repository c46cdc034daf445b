package com.torlelin.device.android;

import java.util.ArrayList;
import java.util.List;

/**
 * A UI element that the on-device UiAutomator server matched, read from its JSON reply.
 */
public class UiObject {

	private String className;
	private String text;
	private String resourceId;
	private String contentDescription;

	public String getClassName() {
		return className;
	}

	public String getText() {
		return text;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	/**
	 * An xpath over the dump attributes that the element has, for example
	 * //*[@class='android.widget.Button' and @text='OK'].
	 */
	public String toXpath() {
		List<String> conditions = new ArrayList<>();
		add(conditions, "class", className);
		add(conditions, "text", text);
		add(conditions, "resource-id", resourceId);
		add(conditions, "content-desc", contentDescription);
		return conditions.isEmpty() ? "//*" : "//*[" + String.join(" and ", conditions) + "]";
	}

	private static void add(List<String> conditions, String attribute, String value) {
		if (value != null && !value.isEmpty()) {
			conditions.add("@" + attribute + "=" + (value.contains("'") ? "\"" + value + "\"" : "'" + value + "'"));
		}
	}

	@Override
	public String toString() {
		return toXpath();
	}
}
