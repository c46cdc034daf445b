/*
 * Entry points for querying a UI node tree with XPath and for generating an XPath that identifies
 * one node. Every query passes through the five-argument selectElements, which builds a DOM
 * document, evaluates with cmd:matches available and maps results back to UiNode objects.
 * generateXPath wraps UniqueXPathGenerator and reports its errors.
 */
package com.torlelin.image.tree;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.NativeElementNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;

import com.torlelin.config.AgentFlags;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils
{
	private static Logger _log = Logger.getLogger(XPathUtils.class);

	public static UiNode[] getElementsAtPoint(Point point, UiNode root, boolean xTest, boolean leafOnly)
	{
		// The dev_-prefixed attribute names are used when the addon flag is on.
		String xName = AgentFlags.uftAddon ? "dev_x" : "x";
		String yName = AgentFlags.uftAddon ? "dev_y" : "y";
		String xNameWidth = AgentFlags.uftAddon ? "dev_width" : "width";
		String yNameHeight = AgentFlags.uftAddon ? "dev_height" : "height";
		// Selects visible elements whose box contains the point, edges inclusive, and that have no
		// visible descendant also containing it, so only the innermost hits remain. leafOnly
		// reaches selectElements as its sort flag.
		String xpath = "//*[not(@hidden='true' or @parentHidden='true') and @" + xName + " <= " + point.x + " and (@" + xName
				+ "+@" + xNameWidth + ") >= " + point.x + " and @" + yName + " <= " + point.y + " and (@" + yName + "+@"
				+ yNameHeight + ") >= " + point.y
				+ " and not(./descendant::*[not(@hidden='true' or @parentHidden='true') and @" + xName + " <= " + point.x
				+ " and (@" + xName + "+@" + xNameWidth + ") >= " + point.x + " and @" + yName + " <= " + point.y + " and (@"
				+ yName + "+@" + yNameHeight + ") >= " + point.y + "])]";
		return selectElements(xpath, root, xTest, leafOnly);
	}

	public static String generateXPath(UiNode element, boolean extendedErrors, boolean dialogErrors)
	{
		UniqueXPathGenerator xpathGen = null;
		// Both branches enable simplification and pass a timeout of -1, so the no-progress limit
		// comes from configuration or the shared current value.
		if (extendedErrors)
		{
			ElementAnalyzer analyzer = new ElementAnalyzer(true);
			xpathGen = new UniqueXPathGenerator(element, true, -1, analyzer);
		}
		else
		{
			xpathGen = new UniqueXPathGenerator(element, true, -1, null);
		}

		String xpath = xpathGen.xpath;
		_log.warn(xpathGen.error);
		if (xpathGen.error != null)
		{
			// check if the final xpath actually matches the target element, if so
			// ignore the error
			UiNode[] $elements = null;
			try
			{
				UiNode root = element.getNextSibling();
				$elements = XPathUtils.selectElements(xpath, root, false, false);
			}
			catch (Exception ignore)
			{
			}
			if (!($elements != null && $elements.length == 1 && $elements[0] == element))
			{
				// minMatches still at Integer.MAX_VALUE means no count was recorded, and it is
				// shown as 0.
				int count = xpathGen.minMatches == Integer.MAX_VALUE ? 0 : xpathGen.minMatches;
				final String error = "An error occured during xpath generation process:\n" + xpathGen.error.getLocalizedMessage()
						+ "\nGeneration process took " + ((xpathGen.duration) / 1000) + " sec. and " + xpathGen.iterations
						+ " iterations.\n" + count + " elements match the found xpath";
				_log.info(error);
				if (dialogErrors)
				{
					ImageStudioHelpers.reportError(error, "XPath Error");
				}
			}
		}
		// The xpath is returned even when an error was reported.
		return xpathGen.xpath;
	}

	public static UniqueXPathGenerator createGenerator(UiNode node, int timeOut)
	{
		return new UniqueXPathGenerator(node, timeOut);
	}

	public static UiNode[] selectElements(String expr, UiNode root, boolean minimized, boolean sort)
	{
		return selectElements(expr, root, minimized, sort, false);
	}

	/**
	 * Forwards sort and useCache to the full overload with no screen rectangle.
	 */
	public static UiNode[] selectElements(String expr, UiNode root, boolean minimized, boolean sort, boolean useCache)
	{
		return selectElements(expr, root, sort, useCache, null);
	}

	public static UiNode[] selectElements(String xpath, UiNode root, boolean sort, boolean useCache,
			Rectangle newElement)
	{
		// Literal backslash-n sequences become real newlines before compiling.
		xpath = xpath.replace("\\n", "\n");

		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		// QName("cmd", "matches") gives namespace URI cmd and local name matches, and binding the
		// cmd prefix to that URI lets expressions call cmd:matches(nodes, regex).
		QName key = new QName("cmd", "matches");
		xPath.setNamespaceContext(new XPathNamespaceContext("cmd", key.getNamespaceURI()));
		xPath.setXPathFunctionResolver(new MatchesFunctionResolver(key));

		Document document;
		// Document failures become internal errors, while compile or evaluation failures become
		// user-input errors carrying the cause message.
		try
		{
			NativeElementNode.updateOnScreen(root, newElement);
			document = useCache ? NodeXmlWriter.toXml(root, useCache) : root.getDocument();
		}
		catch (Exception e)
		{
			_log.error("Fail to create document", e);
			throw new InternalException(e, "Fail to create document", InternalException.INTERNAL_ERROR);
		}
		NodeList nodes;
		try
		{
			XPathExpression expression = xPath.compile(xpath);
			nodes = (NodeList) expression.evaluate(document, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e)
		{
			_log.error("Exception while compiling xpath '" + xpath + "'", e);
			throw new InternalException(e, "Exception while compiling xpath '" + xpath + "': " + e.getCause().getMessage(),
					InternalException.USER_INPUT_ERROR);
		}
		ArrayList<UiNode> matchingNodes = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			// Each DOM node carries its source UiNode as user data, which is how results map back
			// to the tree.
			matchingNodes.add((UiNode) node.getUserData("experitest"));
		}

		UiNode[] $elements = matchingNodes.toArray(new UiNode[0]);
		if (sort)
		{
			// Sorting uses screen position order.
			Arrays.sort($elements, new ElementPositionComparator());
		}
		return $elements;
	}
}
