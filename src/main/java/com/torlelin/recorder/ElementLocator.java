/*
 * Finds an XPath for a UI element by writing the whole tree to a DOM and trying the element's
 * attributes in a fixed priority order. An attribute whose value matches exactly one node gives a
 * relative result with key and value. If it matches several nodes, the search narrows by class,
 * and otherwise the first ambiguous attribute yields an indexed absolute path. Disabled elements
 * get absolute results without key or value. If nothing matches, the method returns null when the
 * element has a class, and throws otherwise.
 */
package com.torlelin.recorder;

import com.torlelin.device.WebDumpNode;
import com.torlelin.image.tree.NodeXmlWriter;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ElementLocator {
	private static Logger _log = Logger.getLogger(ElementLocator.class);
	/**
	 * Priority order: earlier attributes are tried first, and the first unique match wins.
	 */
	private static String[] locatorAttributes = { "placeholder", "hint", "contentDescription", "accessibilityIdentifier", "text", "id", "accessibilityLabel", "class" };
	public static LocatorResult locate(final com.torlelin.image.tree.UiNode element, com.torlelin.image.tree.UiNode root) {	
		Document doc = NodeXmlWriter.toXml((com.torlelin.image.tree.UiNode)root, false);
		String absoluteXPath = null;
		for(String attribute : locatorAttributes) {
			if(element.getAttributes().containsKey(attribute)) {
				String value = WebDumpNode.valueWithoutIframe((com.torlelin.image.tree.NodeAttribute) element.getAttributes().get(attribute), element);
				if(value != null && !value.isEmpty()) {
					LocatorResult result = null;
					final XPath xPath = XPathFactory.newInstance().newXPath();
					String expression = "//*[@" + attribute + "='" + value + "']";
					try {
						NodeList foundNodes = (NodeList) xPath.compile(expression).evaluate((Object)doc
								, XPathConstants.NODESET);
						if(foundNodes.getLength() == 0) {
							_log.error("Xpath wasn't found '" + expression + "'");
						} else if(foundNodes.getLength() == 1) {
							result = new LocatorResult();
							result.xpath = expression;
							if(element.isDisabled()){
								result.absolute = true;
								return result;
							}
							result.absolute = false;
							result.key = attribute;
							result.value = value;
							return result;
						} else {
							// Adding the element's class can make an ambiguous match unique.
							// Compile errors here are swallowed.
							if (!"class".equals(attribute)
									&& element.getPropertyValue("class") != null) {
								String classExpression = "//*[@" + attribute + "='"
										+ value
										+ "' and @class='"
										+ element.getPropertyValue("class")
										+ "']";
								try {
									NodeList classNodes = (NodeList) xPath.compile(classExpression).evaluate((Object) doc
											, XPathConstants.NODESET);
									if (classNodes.getLength() == 1) {
										result = new LocatorResult();
										result.xpath = classExpression;
										if (element.isDisabled()) {
											result.absolute = true;
											return result;
										}
										result.absolute = false;
										result.key = attribute;
										result.value = value;
										return result;
									}
								} catch (Exception ignore) {}
							}
							if(absoluteXPath == null) {
								for(int i = 0; i < foundNodes.getLength(); i++) {
									if(element.equals(foundNodes.item(i).getUserData("experitest"))){
										absoluteXPath = "(" + expression + ")[" + (i + 1) + "]";
										break;
									}
								}
							}
							_log.error("Element could not be identified in the document '" + expression + "'");
						}
					} catch (XPathExpressionException e) {
							// The error is logged and the next attribute is tried.
							_log.error("Exception while compiling xpath '" + expression + "'" , e);
					}
				}
			}
		}
		if(absoluteXPath != null) {
			LocatorResult result = new LocatorResult();
			result.absolute = true;
			result.xpath = absoluteXPath;
			return result;
		}
		// With no match, an element that has a class returns null, and one without a class throws.
		String classValue = element.getPropertyValue("class");
		if (classValue != null && !classValue.isEmpty()) {
			return null;
		}
		_log.error("No class field was found " + element.toString());
		throw new RuntimeException("Element doesn't have a class");
	}

}
