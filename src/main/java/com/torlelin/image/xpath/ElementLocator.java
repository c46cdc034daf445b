/*
 * Runs XPath queries over a ViewNode tree and filters the hits by on-screen visibility.
 * queryElements is the core: it turns the tree into a DOM Document, evaluates the expression with
 * a cmd:matches regex function available, maps each DOM hit back to its ViewNode and can sort by
 * position. findElements, findElementList and findVisibleElementsAt wrap it, and
 * findElementByIndex picks the n-th hit after visibility filtering. The shared visibilityMode,
 * read from project configuration when the single instance is built and replaceable through the
 * setter, decides what counts as visible.
 */
package com.torlelin.image.xpath;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.DumpElement;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.FoundElement;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.tree.XPathNamespaceContext;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ElementLocator {
	/**
	 * Created eagerly at class initialisation, so the configuration read in the constructor
	 * happens on first use of the class.
	 */
	private static ElementLocator instance = new ElementLocator();
	private static Logger _log = Logger.getLogger(ElementLocator.class);
	/**
	 * LEGACY_MODE stays in effect when the configured level cannot be read or converted.
	 */
	private VisibilityLevel visibilityMode = VisibilityLevel.LEGACY_MODE;

	public static ElementLocator getInstance() {
		return instance;
	}

	private ElementLocator() {
		initVisibilityMode();
	}

	private void initVisibilityMode() {
		try {
			visibilityMode = VisibilityLevel.getLevel(
					ImageStudioConfiguration.getInstance().getProperty(ProjectProperty.ELEMENT_VISIBILITY_LEVEL));
		} catch (Exception e) {
			_log.error("Failed to init visibility mode, will use default mode " + visibilityMode.name(), e);
		}
	}

	/**
	 * Returns the deepest non-hidden elements whose box contains p, passing useLine and sorted on
	 * to findElements.
	 */
	public ViewNode[] findVisibleElementsAt(Point p, ViewNode root, boolean useLine, boolean sorted) {

		String xscreenCoordinate = p.x + "";
		String yscreenCoordinate = p.y + "";

		// The addon flag switches every geometry attribute to its dev_ prefixed name, for example
		// dev_x instead of x.
		String xPromptX = AgentFlags.uftAddon ? "dev_x" : "x";
		String xPromptY = AgentFlags.uftAddon ? "dev_y" : "y";
		String xPromptWidth = AgentFlags.uftAddon ? "dev_width" : "width";
		String xPromptHeight = AgentFlags.uftAddon ? "dev_height" : "height";

		// Edges are inclusive: for p.x = 10, an element with x = 0 and width = 10 matches, since 0
		// <= 10 and 0+10 >= 10. The descendant clause rejects any element with a non-hidden child
		// that also contains p, so only the innermost hits remain.
		String xPath = "//*[not(@hidden='true' or @parentHidden='true') and @" + xPromptX + " <= "
				+ xscreenCoordinate + " and (@" + xPromptX + "+@" + xPromptWidth + ") >= " + xscreenCoordinate
				+ " and @" + xPromptY + " <= " + yscreenCoordinate + " and (@" + xPromptY + "+@" + xPromptHeight
				+ ") >= " + yscreenCoordinate + " and not(./descendant::*[not(@hidden='true' or @parentHidden='true') and @" + xPromptX
				+ " <= " + xscreenCoordinate + " and (@" + xPromptX + "+@" + xPromptWidth + ") >= " + xscreenCoordinate
				+ " and @" + xPromptY + " <= " + yscreenCoordinate + " and (@" + xPromptY + "+@" + xPromptHeight + ") >= "
				+ yscreenCoordinate + "])]";

		return findElements(xPath, root, useLine, sorted);
	}

	public void setVisibilityMode(VisibilityLevel visibilityMode) {
		this.visibilityMode = visibilityMode;
	}

	public VisibilityLevel getVisibilityMode() {
		return visibilityMode;
	}

	public List<ViewNode> findElementList(String xPath, ViewNode node, boolean useLine, boolean sorted) {
		QueryOptions qo = ElementFilters.withVisible(useLine).withSorted(sorted);
		ViewNode[] r = queryElements(xPath, node, qo);
		// Arrays.asList gives a fixed-size view of the array, so add or remove on the result
		// throws UnsupportedOperationException.
		List<ViewNode> result = Arrays.asList(r);
		return result;
	}

	public ViewNode[] findElements(String xPath, ViewNode node, boolean useLine, boolean sorted) {
		QueryOptions qo = ElementFilters.withVisible(useLine).withSorted(sorted);
		return queryElements(xPath, node, qo);
	}

	/**
	 * Overlap with windowRect counts only when useLine is true; otherwise the mode decides.
	 * Example: window (0,0,100,100) and element (80,80,30,30) have center (95,95), so CENTER
	 * accepts the element, while LEGACY_MODE and FULL reject it because it reaches 110.
	 */
	public boolean isVisibleInArea(Rectangle windowRect, Rectangle elementRect, boolean useLine) {
		Point center = new Point(elementRect.x + (elementRect.width / 2), elementRect.y + (elementRect.height / 2));
		boolean intersectionVisibility = useLine && windowRect.intersects(elementRect);
		switch (getVisibilityMode()) {
		case LEGACY_MODE:
			return intersectionVisibility || windowRect.contains(elementRect);
		case CENTER:
			return intersectionVisibility || windowRect.contains(center);
		case FULL:
			return intersectionVisibility || windowRect.contains(elementRect);
		case NONE:
			return true;
		}
		// Reached only for a level that none of the cases above handles; then only overlap, when
		// useLine allows it, makes the element visible.
		return intersectionVisibility;
	}

	/**
	 * elementNum is zero-based over the position-sorted matches. Returns null when root is null,
	 * when there are too few matches, or when no visible match exists at that index.
	 */
	public FoundElement findElementByIndex(int elementNum, Rectangle windowRect, boolean useLine, Rectangle visibleRect,
			String xPath, ViewNode root) {
		FoundElement foundElement = null;

		if (root != null) {
			ViewNode[] elements = findElements(xPath, root, false, true);

			// Without a window, or in NONE mode, no visibility check runs and elementNum indexes
			// the sorted list directly.
			if (windowRect == null || getVisibilityMode().equals(VisibilityLevel.NONE)) {
				if (elements.length > elementNum) {
					ViewNode node = elements[elementNum];
					// Nodes with custom bounds take their geometry from getEmptyBounds, truncated to int.
					if (node.hasCustomBounds()) {
						// The center is built from already truncated values, for example x 10.7
						// and width 5.9 give 10 + 5/2 = 12.
						foundElement = FoundElement.builder().location((int) node.getEmptyBounds().getX(), (int) node.getEmptyBounds().getY())
								.width((int) node.getEmptyBounds().getWidth())
								.height((int) node.getEmptyBounds().getHeight())
								.center(new Point(
										(int) node.getEmptyBounds().getX() + (int) node.getEmptyBounds().getWidth() / 2,
										(int) node.getEmptyBounds().getY()
												+ (int) node.getEmptyBounds().getHeight() / 2))
								.element(node).build();
					} else {
						foundElement = FoundElement.builder().location(node.getBounds().x, node.getBounds().y).width(node.getBounds().width)
								.height(node.getBounds().height)
								.center(new Point(node.getBounds().x + node.getBounds().width / 2,
										node.getBounds().y + node.getBounds().height / 2))
								.element(node).build();

					}
				} else {
					_log.debug("No matching elements were found on screen." + "(Found = " + elements.length
							+ " matching elements)");
				}
			} else {
				// counter counts only the visible matches, so with hits A hidden, B visible and C
				// visible, elementNum 1 selects C.
				int counter = 0;
				for (ViewNode node : elements) {
					// The visibility test always passes true, so any overlap with the chosen
					// rectangle is enough; useLine here only picks visibleRect over windowRect.
					Rectangle elementRect = new Rectangle(node.getBounds().x, node.getBounds().y, node.getBounds().width,
							node.getBounds().height);
					// Enable using line check
					if (isVisibleInArea(useLine ? visibleRect : windowRect, elementRect, true)) {
						if (counter == elementNum) {
							foundElement = FoundElement.builder().location(node.getBounds().x, node.getBounds().y).width(node.getBounds().width)
									.height(node.getBounds().height)
									.center(new Point(node.getBounds().x + node.getBounds().width / 2,
											node.getBounds().y + node.getBounds().height / 2))
									.element(node).build();

							break;
						}
						counter += 1;
					} else {
						_log.warn("Element identified by xpath: " + xPath + " is found but not wholly visible on screen.");
						_log.debug("Element x,y,width,height: " + elementRect.getX() + "," + elementRect.getY() + ","
								+ elementRect.getWidth() + "," + elementRect.getHeight());
						_log.debug("useLine is " + useLine + " and win x,y,width,height: " + windowRect.getX() + ","
								+ windowRect.getY() + "," + windowRect.getWidth() + "," + windowRect.getHeight());
					}
				}
				if (null == foundElement){
					_log.warn("Element identified by xpath: " + xPath + " is not found.");
				}
			}

		}
		return foundElement;
	}

	/**
	 * Checks syntax only, by compiling without a namespace context or function resolver, and
	 * reports failures as an InternalException tagged DEVICE_INTERACTION.
	 */
	public void validateXPath(String xPath) {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xpath = xPathFactory.newXPath();

		try {
			xpath.compile(xPath);
		} catch (XPathExpressionException e) {
			throw new InternalException(e, "XPath Expression syntax error", "DEVICE_INTERACTION");
		}
	}

	public boolean hasMatchingElements(ViewNode root, String xPath, QueryOptions qo) {
		ViewNode[] elements = getInstance().queryElements(xPath, root, qo);
		return elements != null && elements.length > 0;
	}

	public ViewNode[] queryElements(String xPath, ViewNode root, QueryOptions qo) {

		// The two-character sequence backslash-n becomes a real newline, so a user-typed \n inside
		// a literal matches line breaks in text.
		String actualXPath = xPath.replace("\\n", "\n");
		actualXPath = actualXPath.replaceFirst("(?i)^xpath[:]?=", "");

		// Get a XPathFactory and use it to create an XPath object
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xpath = xPathFactory.newXPath();

		// QName takes the namespace URI first, so prefix cmd is bound to the URI cmd and
		// expressions call the function as cmd:matches(node, regex).
		QName matchesName = new QName("cmd", "matches");
		XPathNamespaceContext ctx = new XPathNamespaceContext("cmd", matchesName.getNamespaceURI());
		xpath.setNamespaceContext(ctx);
		xpath.setXPathFunctionResolver(new MatchesFunctionResolver2(this, matchesName));

		// The query is evaluated against the node that findChild returns for this expression,
		// which may differ from root.
		ViewNode queryRoot = root.findChild(actualXPath);
		Document doc = null;
		try {
			// Screen marking with the options' bounds runs before conversion, and any failure here
			// becomes an INTERNAL_ERROR InternalException.
			DumpElement.markOnScreen(queryRoot, qo.getBounds());
			doc = queryRoot.toXml(qo.isFullDocument());
		} catch (Exception e) {
			_log.error("Fail to create document", e);
			throw new InternalException(e, "Fail to create document", "INTERNAL_ERROR");
		}

		NodeList list;
		try {
			// Results are requested as a node set, so an expression that yields a number or string
			// fails here and is reported as USER_INPUT_ERROR.
			list = (NodeList) xpath.compile(actualXPath).evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			_log.error("Exception while compiling xpath '" + actualXPath + "'", e);
			throw new InternalException(e,
					"Exception while compiling xpath '" + actualXPath + "': " + e.getCause().getMessage(),
					"USER_INPUT_ERROR");
		}
		List<ViewNode> tempList = new ArrayList<ViewNode>();
		for (int i = 0; i < list.getLength(); i++) {
			// Each DOM node carries its source ViewNode as user data attached during toXml;
			// ignored nodes are dropped from the result.
			ViewNode node = (ViewNode) list.item(i).getUserData("experitest");
			if (node.isIgnored()) {
				continue;
			}
			tempList.add(node);
		}

		ViewNode[] arr = tempList.toArray(new ViewNode[0]);
		if (qo.isSorted()) {
			// Arrays.sort on objects is stable, so elements that the comparator ranks equal keep
			// document order.
			Arrays.sort(arr, new ElementPositionComparator2(this));
		}
		return arr;
	}
}
