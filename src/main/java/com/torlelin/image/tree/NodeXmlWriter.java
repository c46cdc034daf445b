/*
 * Turns a UiNode tree into a new DOM document with one element per node. Bounds and non-null
 * attributes become XML attributes, the text attribute also becomes element content, and children
 * become child elements named after their tag attribute. Every element keeps its source node as
 * user data under a fixed key, linking the DOM back to the tree.
 */
package com.torlelin.image.tree;

import com.torlelin.device.WebDumpNode;

import com.torlelin.config.AgentFlags;

import java.awt.Rectangle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NodeXmlWriter
{
	private static Logger _log = Logger.getLogger(NodeXmlWriter.class);

	/**
	 * The root element is always named node. Any failure, checked or not, propagates unchanged
	 * through rethrow.
	 */
	public static Document toXml(UiNode root, boolean convertToLowerCase)
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		Document doc;

		try
		{
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("node");
			rootElement.setUserData("experitest", root, null);
			doc.appendChild(rootElement);

			fillElement(root, rootElement, doc, convertToLowerCase);
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}

		return doc;
	}

	private static String resolveValue(NodeAttribute a, UiNode node, boolean convertToLowerCase)
	{
		if (a.value == null)
		{
			return null;
		}

		String val = a.value;
		if (node.isEncoded())
		{
			val = WebDumpNode.valueWithoutIframe(a, node);
		}

		// Lowercasing applies after decoding encoded values.
		if (convertToLowerCase)
		{
			val = val.toLowerCase();
		}

		return val;
	}

	private static void fillElement(UiNode node, Element parent, Document doc, boolean convertToLowerCase)
	{
		Rectangle bounds = node.getBounds();

		if (bounds != null)
		{
			// With uftAddon set, the bounds names gain a dev_ prefix, e.g. dev_x.
			parent.setAttribute((AgentFlags.uftAddon ? "dev_x" : "x"), Integer.toString(bounds.x));
			parent.setAttribute((AgentFlags.uftAddon ? "dev_y" : "y"), Integer.toString(bounds.y));
			parent.setAttribute((AgentFlags.uftAddon ? "dev_width" : "width"), Integer.toString(bounds.width));
			parent.setAttribute((AgentFlags.uftAddon ? "dev_height" : "height"), Integer.toString(bounds.height));
		}

		for (NodeAttribute a : node.getAttributes().values())
		{
			String val = resolveValue(a, node, convertToLowerCase);
			try
			{
				// Null types or values are skipped. A name the DOM rejects is logged, so the other
				// attributes are still written.
				if ((val != null) && (a.type != null))
				{
					parent.setAttribute(a.type, val);
				}
			}
			catch (Exception e)
			{
				_log.error("Unable to set value for " + a.type + "=" + val, e);
			}
		}

		if (node.getAttributes().containsKey("text"))
		{
			String val = resolveValue(node.getAttributes().get("text"), node, convertToLowerCase);
			try
			{
				// Runs before children are appended, since setTextContent removes any existing
				// child nodes.
				parent.setTextContent(val);
			}
			catch (Exception e)
			{
				_log.error("Unable to set content for " + val, e);
			}
		}

		if (node.getChildren().size() > 0)
		{
			for (UiNode n : node.getChildren())
			{
				String name = WebDumpNode.valueWithoutIframe(n.getAttributes().get((AgentFlags.uftAddon ? "html_tag" : "nodeName")), n);
				Element e;
				try
				{
					// A null tag becomes node. A name that createElement rejects, such as one with
					// a space, also falls back to node.
					if (name == null)
					{
						name = "node";
					}
					e = doc.createElement(name.toLowerCase());
				}
				catch (Exception ee)
				{
					_log.warn("illegal node name: " + name +
						" will use 'node' as node name", ee);
					e = doc.createElement("node");
				}

				e.setUserData("experitest", n, null);
				parent.appendChild(e);

				fillElement(n, e, doc, convertToLowerCase);
			}
		}
	}

	/**
	 * The unchecked cast lets a checked Throwable be thrown without wrapping or declaring it. The
	 * return type exists only so callers can write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
