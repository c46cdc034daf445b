package com.torlelin.image.agent.appium.element;

import com.torlelin.image.agent.appium.backend.context.Context2;

/**
 * An element that an Appium session found on the device. Its id is the element's XPath on the
 * device, and the context (native, instrumented or web) it was found in gives the zone that the
 * agent's element commands take.
 */
public class AppElement {

	private final String id;
	private final Context2 context;

	public AppElement(String id, Context2 context) {
		this.id = id;
		this.context = context;
	}

	public String getId() {
		return id;
	}

	public Context2 getContext() {
		return context;
	}

	/** The element's XPath, as a parent for finding child elements. */
	public String getXpath() {
		return id;
	}

	/** The element as the agent's commands name it: "xpath=" and its XPath. */
	public String getSeetestXpath() {
		return "xpath=" + id;
	}

	public String getLocator() {
		return getSeetestXpath();
	}

	/** How the element is located: by XPath. */
	public String getLocatorType() {
		return "xpath";
	}

	public String getLocatorValue() {
		return id;
	}

	/** The zone the agent's commands search the element in: the context's name. */
	public String getSeetestZone() {
		return context.getSeetestName();
	}

	@Override
	public String toString() {
		return context.getSeetestName() + ":" + id;
	}
}
