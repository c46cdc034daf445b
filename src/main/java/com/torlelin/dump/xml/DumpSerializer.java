package com.torlelin.dump.xml;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.ViewNode;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DumpSerializer {

	static private Logger _log = Logger.getLogger(DumpSerializer.class);

	/**
	 * SneakyThrows lets the checked exception from newDocumentBuilder escape without a throws
	 * clause.
	 */
	@SneakyThrows
	static public Document toDocument(ViewNode node, boolean lowerResult, DocumentBuilderFactory factory) {
		Document doc;
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		doc = docBuilder.newDocument();
		Element rootElement = doc.createElement(node.getNodeName());
		// Each element carries its source ViewNode as user data, so a caller holding the element
		// can get back to the node.
		rootElement.setUserData("experitest", node, null);
		doc.appendChild(rootElement);
		populateXml(node, rootElement, doc, lowerResult);
		return doc;
	}

	/**
	 * Returns null when there is no raw value, and callers then skip the attribute; for web nodes
	 * the value is replaced by its iframe-free form, then lowercased if lowerResult is set.
	 */
	private static String attributeValue(DumpAttribute att, ViewNode node, boolean lowerResult) {
		String value;
		if (att.getValue() == null) {
			return null;
		} else {
			value = att.getValue();
		}
		if (node.isWeb()) {
			value = WebElementNode.getValueWithoutIframe(att, node);
		}
		if (lowerResult) {
			value = value.toLowerCase();
		}
		return value;
	}

	private static void populateXml(ViewNode node, Element xmlParent, Document doc, boolean lowerResult) {
		// Attributes
		// Set X,Y,Width and Height for all node types
		Rectangle bounds = node.getBounds();
		// Bounds (10, 20, 300, 40) give x="10" y="20" width="300" height="40", or dev_x, dev_y,
		// dev_width and dev_height when the flag is set; null bounds give no such attributes.
		if (bounds != null) {
			xmlParent.setAttribute(AgentFlags.uftAddon ? "dev_x" : "x", Integer.toString(bounds.x));
			xmlParent.setAttribute(AgentFlags.uftAddon ? "dev_y" : "y", Integer.toString(bounds.y));
			xmlParent.setAttribute(AgentFlags.uftAddon ? "dev_width" : "width", Integer.toString(bounds.width));
			xmlParent.setAttribute(AgentFlags.uftAddon ? "dev_height" : "height", Integer.toString(bounds.height));
		}

		// XML asks for NameFilter.NONE while populateJson asks for NameFilter.ALL, so the two
		// outputs can list different attributes.
		Iterable<DumpAttribute> attributes = node.getPropertiesMatching(NameFilter.NONE);
		for (DumpAttribute att : attributes) {
			String key = att.getType();
			String value = attributeValue(att, node, lowerResult);
			// A type that is not a legal XML name makes setAttribute throw; that attribute is
			// logged and skipped.
			try {
				if (value != null && att.getType() != null) {
					xmlParent.setAttribute(key, value);
				}
			} catch (Exception ex) {
				_log.error("Unable to set value for " + key + "=" + value, ex);
			}
		}

		// Text must be set before any children are appended, because setTextContent replaces all
		// of the element's child nodes.
		if (node.hasOwnProperty("text")) {
			DumpAttribute textAtt = node.getProperty("text");
			String text = attributeValue(textAtt, node, lowerResult);
			try {
				xmlParent.setTextContent(text);
			} catch (Exception ex) {
				_log.error("Unable to set content for " + text, ex);
			}
		}
		
		List<ViewNode> children = node.getChildren();
		// Children
		if (children.size() > 0) {
			for (ViewNode child : children) {
				// The name comes from the child's html_tag or nodeName property and falls back to
				// its node name; web children are lowercased, so "DIV" becomes "div".
				String childNodeName = WebElementNode.getValueWithoutIframe(child.getProperty(AgentFlags.uftAddon ? "html_tag" : "nodeName"),
						child);
				childNodeName = childNodeName == null ? child.getNodeName() : childNodeName;
				if (child.isWeb()) {
					childNodeName = childNodeName.toLowerCase();
				}
				Element childElement = null;
				try {
					// A name such as "1abc" is rejected, and the child becomes a "node" element
					// but keeps its attributes and subtree.
					childElement = doc.createElement(childNodeName);
				} catch (Exception e) {
					// In case node name is illegal (start with number or has one of
					// ~!@#$%^&*()=+[{]\|;:'",<.>/?)
					// Change the node name
					_log.warn("illegal node name: " + childNodeName + " will use 'node' as node name", e);
					childElement = doc.createElement("node");
				}
				childElement.setUserData("experitest", child, null);
				xmlParent.appendChild(childElement);
				populateXml(child, childElement, doc, lowerResult);
			}
		}
	}

	public static JSONObject toJson(ViewNode node, boolean lowerResult) {
		String nodeName = node.getNodeName();
		JSONObject result = new JSONObject();
		// An attribute of type "nodeName" written later overwrites this entry, because
		// JSONObject.put replaces existing keys.
		result.put("nodeName", nodeName);
		populateJson(node, result, lowerResult);

		return result;
	}

	private static void populateJson(ViewNode node, JSONObject jsonParent, boolean lowerResult) {
		// Attributes
		// Set X,Y,Width and Height for all node types
		Rectangle bounds = node.getBounds();
		if (bounds != null) {
			jsonParent.put(AgentFlags.uftAddon ? "dev_x" : "x", bounds.x);
			jsonParent.put(AgentFlags.uftAddon ? "dev_y" : "y", bounds.y);
			jsonParent.put(AgentFlags.uftAddon ? "dev_width" : "width", bounds.width);
			jsonParent.put(AgentFlags.uftAddon ? "dev_height" : "height", bounds.height);
		}

		Iterable<DumpAttribute> attributes = node.getPropertiesMatching(NameFilter.ALL);
		for (DumpAttribute att : attributes) {
			String key = att.getType();
			String value = attributeValue(att, node, lowerResult);
			try {
				if (value != null && att.getType() != null) {
					jsonParent.put(key, value);
				}
			} catch (Exception ex) {
				_log.error("Unable to set value for " + key + "=" + value, ex);
			}
		}
		// WEB wins over NONINSTRUMENTED when both isWeb and isAutomator hold; neither gives
		// INSTRUMENTED.
		String nodeName = "", nodeType = "INSTRUMENTED";
		if (node.isWeb())
			nodeType = "WEB";
		else if (node.isAutomator())
			nodeType = "NONINSTRUMENTED";
		jsonParent.put("dumpElementType", nodeType);

		List<ViewNode> children = node.getChildren();
		// Children
		if (children.size() > 0) {
			ArrayList<JSONObject> childrenJsonList = new ArrayList();
			for (ViewNode child : children) {
				nodeName = WebElementNode.getValueWithoutIframe(child.getProperty(AgentFlags.uftAddon ? "html_tag" : "nodeName"), child);
				nodeName = nodeName == null ? child.getNodeName() : nodeName;
				if (child.isWeb()) {
					nodeName = nodeName.toLowerCase();
				}
				// The child object is listed before it is filled, and the list holds the same
				// object.
				JSONObject childJson = new JSONObject();
				childJson.put("nodeName", nodeName != null ? nodeName : "node");
				childrenJsonList.add(childJson);
				populateJson(child, childJson, lowerResult);
			}
			// Leaf nodes get no "children" key at all.
			if (childrenJsonList.size() > 0)
				jsonParent.put("children", childrenJsonList);
		}
	}

}
