/*
 * A singleton that creates unique-XPath generators and evaluates XPath expressions against a
 * view-node tree. findElements serializes the tree into a DOM document and registers a cmd:matches
 * regex function. It then evaluates the expression, maps each DOM result back to its view node and
 * can sort the results by screen position. captureText runs a generator and, if the generator
 * recorded an exception, checks again whether its XPath still selects only the given node before
 * reporting a failure.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.DumpElement;
import com.torlelin.device.DumpScreenshotSource;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.deviceactions.analyzer.LegacyAnalyzerOptions;
import com.torlelin.image.tree.XPathNamespaceContext;
import com.torlelin.utils.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XPathService implements DumpScreenshotSource {
	
	private static Logger _log = Logger.getLogger(XPathService.class);
	
	private static XPathService INSTANCE = new XPathService();

	public static XPathService getInstance() {
		return INSTANCE;
	}
	
	private XPathService() {
		
	}

	@Override
	public UniqueXPathGenerator captureDefault(ViewNode element) {
		// A limit of -1 makes the generator fall back to the configured iteration limit.
		return newGenerator(element, -1);
	}
	
	public UniqueXPathGenerator newGenerator(ViewNode element, int limit) {
		return new UniqueXPathGenerator(element, limit);
	}
		
	@Override
	public UniqueXPathGenerator capture(ViewNode element, int limit, boolean legacy) {
		if (legacy) {
			// In legacy mode, LegacyAnalyzerOptions serves as the node source used to clone the
			// tree, and necessity pruning stays enabled.
			LegacyAnalyzerOptions options = new LegacyAnalyzerOptions(true);
			return new UniqueXPathGenerator(element, true, limit, options);
		}
		return newGenerator(element, limit);
	}
	
	@Override
	public /* xpath */ String captureText(ViewNode node, boolean legacy, boolean reportFailure) {
		UniqueXPathGenerator generator = capture(node, -1, legacy);
		// A generation error is tolerated when the resulting XPath still selects exactly this
		// node, and nothing else, in the whole tree.
		if (generator.getException() != null) {
			_log.warn(generator.getException());
			ViewNode[] checkElements = null;
			try {
				ViewNode root = node;
				while (root.getParent() != null) {
					root = root.getParent();
				}
				// Any exception while rechecking leaves checkElements null, and that case is
				// reported as a failure.
				checkElements = findElements(generator.getXPath(), root, false, false);
			} catch (Exception e) {
			}
			if (checkElements == null || checkElements.length != 1 || checkElements[0] != node) {
				// Integer.MAX_VALUE means no count was ever reached, so the message shows it as 0.
				int count = (generator.getBestCount() == Integer.MAX_VALUE) ? 0 : generator.getBestCount();
				String message = "An error occured during xpath generation process:\n" +
						generator.getException().getLocalizedMessage() +
						"\nGeneration process took " + generator.getDuration() / 1000 +
						" sec. and " + generator.getIterations() + " iterations.\n" + count +
						" elements match the found xpath";
				_log.info(message);
				if (reportFailure) {
					Dialogs.reportError(message, "XPath Error");
				}
			}
		}
		return generator.getXPath();
	}

	public ViewNode[] findElements(String xpathText, ViewNode firstChild, QueryOptions options) {
		// Turns literal "\n" sequences into newlines and strips a leading "xpath=" or "xpath:="
		// prefix in any letter case.
		xpathText = xpathText.replace("\\n", "\n").replaceFirst("(?i)^xpath[:]?=", "");
		XPathFactory xPathfactory = XPathFactory.newInstance();
		javax.xml.xpath.XPath xpath = xPathfactory.newXPath();
		// The QName constructor takes the namespace URI first, so both the prefix and the URI are
		// "cmd". This lets expressions call cmd:matches(nodes, regex).
		QName functionMatches = new QName("cmd", "matches");
		xpath.setNamespaceContext(new XPathNamespaceContext("cmd", functionMatches.getNamespaceURI()));
		xpath.setXPathFunctionResolver(new MatchesFunctionResolver(this, functionMatches));			
		Document document = null;
		try {
			// The nodes are marked against the option's bounds before serialization. The document
			// is then built whole or partial, depending on the options.
			DumpElement.markOnScreen(firstChild, options.getBounds());
			document = firstChild.toXml(options.isFullDocument());
			firstChild = null;
		} catch (Exception e) {
			_log.error("Fail to create document", e);
			throw new InternalException(e, "Fail to create document", "INTERNAL_ERROR");
		}
		javax.xml.xpath.XPathExpression expression;
		NodeList nodes;
		try {
			expression = xpath.compile(xpathText);
			nodes = (NodeList) expression.evaluate(document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			_log.error("Exception while compiling xpath '" + xpathText + "'", e);
			throw new InternalException(e, "Exception while compiling xpath '" + xpathText + "': " + e.getCause().getMessage(), "USER_INPUT_ERROR");
		} 
		List<ViewNode> result = new ArrayList<ViewNode>();
		for (int i = 0; i < nodes.getLength(); i++) {
			org.w3c.dom.Node node = nodes.item(i);
			// Each DOM result is expected to carry its view node as user data under this key. The
			// cast depends on that.
			ViewNode element = (ViewNode) node.getUserData("experitest");
			result.add(element);
		}

		ViewNode[] elements = result.toArray(new ViewNode[] {});
		if (options.isSorted()) {
			Arrays.sort(elements, new ElementPositionComparator(this));
		}
		return elements;
	}
	
	public ViewNode[] findElements(String xpathText, ViewNode firstChild, boolean visible, boolean isSort) {
		// Builds the query options from two flags and delegates to the options-based overload.
		QueryOptions options = ElementFilters.withVisible(visible).withSorted(isSort);
		return findElements(xpathText, firstChild, options);
	}
	
}
