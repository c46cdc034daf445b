package com.torlelin.image.agent.qtpaddin;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * A native web view; the web elements below it (MWebProxy) are searched inside it.
 */
@Component
public class MWebView extends MObject {

	public MWebView(Collection<Property> properties, Collection<Property> descriptionProperties, String xPath, ObjectID id, ObjectID.InitSource src) {
		super(properties, descriptionProperties, xPath, id, src);
	}

	/**
	 * The locator ("xpath=...") and the match index of this web view.
	 */
	public Object[] getLocator() {
		Object[] xPathAndIndex = getXPathAndIndex();
		return new Object[] { "xpath=" + xPathAndIndex[0], xPathAndIndex[1] };
	}
}
