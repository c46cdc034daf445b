/*
 * Every query goes through queryElements: it strips an "xpath=" prefix, registers the cmd:matches
 * regex function, builds or reuses a DOM document for the dump, evaluates the XPath, maps each
 * node back to its ViewNode and drops ignored ones. Results can be sorted with
 * ElementPositionComparator2. findAtPoint and findElement are built on top of this path. The
 * static containmentCheck flag is shared by all callers and changes how isWithin judges a match.
 */
package com.torlelin.image.xpath;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.DumpUtils;
import com.torlelin.dump.model.DocumentFactory;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.CachedChunk;
import com.torlelin.image.agent.InternalException;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton that runs XPath queries against a UI dump and maps each matched DOM node back to its
 * ViewNode element.
 */
public class ElementFinder {

    private static ElementFinder INSTANCE = new ElementFinder();

    public static ElementFinder getInstance() {
        return INSTANCE;
    }

    private ElementFinder() {
    }

    private static Logger _log = Logger.getLogger(ElementFinder.class);

    /**
     * Hit-tests a point: the query keeps visible nodes whose box contains the point and excludes
     * any node with a visible descendant that also contains it, leaving the innermost nodes. Edges
     * are inclusive: a node at x=0 with width 10 contains x=10.
     */
    public ViewNode[] findAtPoint(Point point, ViewNode uiDump, boolean onlyVisible, boolean orderByAreaSize) {
        // With AgentFlags.uftAddon on, the dev_ prefixed attributes are tested, so the
        // point must be in that same coordinate space.
        String x = AgentFlags.uftAddon ? "dev_x" : "x";
        String y = AgentFlags.uftAddon ? "dev_y" : "y";
        String width = AgentFlags.uftAddon ? "dev_width" : "width";
        String height = AgentFlags.uftAddon ? "dev_height" : "height";
        return findElements("//*[not(@hidden='true' or @parentHidden='true') and @" + x + " <= " + point.x + " and (@" + x + "+@"
                + width + ") >= " + point.x
                + " and @" + y + " <= " + point.y + " and (@" + y + "+@" + height + ") >= " + point.y
                + " and not(./descendant::*[not(@hidden='true' or @parentHidden='true') and @" + x + " <= " + point.x + " and (@"
                + x + "+@" + width + ") >= " + point.x
                + " and @" + y + " <= " + point.y + " and (@" + y + "+@" + height + ") >= " + point.y + "])]", uiDump, onlyVisible,
                orderByAreaSize);
    }

    /**
     * Static, so one setContainmentCheck call changes every later isWithin result.
     */
    private static boolean containmentCheck = true;

    public void setContainmentCheck(boolean options) {
        containmentCheck = options;
    }

    public ViewNode[] findElements(String xpath, ViewNode uiDump, boolean onlyVisible, boolean orderByAreaSize) {
        return queryElements(xpath, uiDump, SearchOptionsFactory
                .createVisible(onlyVisible)
                .setSorted(orderByAreaSize));
    }

    /**
     * With allowItemsOutside, any overlap counts. Otherwise the element must fit entirely, or with
     * containmentCheck off only its integer center must. Search (0,0,100,100) and element
     * (80,80,30,30): full containment fails at 110, but the center (95,95) passes.
     */
    public boolean isWithin(Rectangle searchRect, Rectangle element, boolean allowItemsOutside) {
        Point elementPoint = new Point((int) (element.x + element.width / 2),
                (int) (element.y + element.height / 2));
        boolean elementIsWithin;
        if (allowItemsOutside && searchRect.intersects(element)) {
            elementIsWithin = true;
        } else {
            elementIsWithin = containmentCheck ? searchRect.contains(element) : searchRect.contains(elementPoint);
        }
        return elementIsWithin;
    }

    /**
     * confidently is a zero-based index. With a search rectangle, it counts only the matches that
     * pass isWithin, taken in position order; otherwise it counts all matches. For matches A
     * (outside), B and C (inside) with index 1, the result is C. Returns null when the dump is
     * null or no match has that index.
     */
    public CachedChunk findElement(int confidently, Rectangle searchRect, boolean allowItemsOutside, Rectangle extendedRect, String xpath, ViewNode uiDump) {
        CachedChunk result = null;
        if (uiDump != null) {
            ViewNode[] elements = findElements(xpath, uiDump, false, true);
            int index = 0;
            if (searchRect != null) {
                for (ViewNode element : elements) {
                    // When items may lie outside, the extended rectangle replaces the search
                    // rectangle as the area tested.
                    Rectangle containedRect = allowItemsOutside ? extendedRect : searchRect;
                    Rectangle elementRect = new Rectangle(element.getBounds().x, element.getBounds().y, element.getBounds().width, element.getBounds().height);
                    boolean isWithin = isWithin(containedRect, elementRect, allowItemsOutside);
                    if (isWithin) {
                        if (index == confidently) {
                            ViewNode e = element;
                            result = CachedChunk.builder().location(e.getBounds().x, e.getBounds().y).width(e.getBounds().width)
                                    .height(e.getBounds().height).center(new Point(e.getBounds().x + e.getBounds().width / 2, e.getBounds().y + e.getBounds().height / 2))
                                    .element(e).build();
                            break;
                        }
                        index++;
                    } else {
                        _log.warn("Element identified by xpath: " + xpath + " is found but not wholly visible on screen.");
                    }
                }
                if (result == null) {
                    _log.warn("Element identified by xpath: " + xpath + " is not found.");
                }
                return result;
            } else {
                if (elements.length > confidently) {
                    ViewNode e = elements[confidently];
                    // Precise bounds are used when present; each coordinate is truncated to int
                    // before the center is computed.
                    if (e.hasPreciseBounds()) {
                        result = CachedChunk.builder().location((int) e.getPreciseBounds().getX(), (int) e.getPreciseBounds().getY()).width((int) e.getPreciseBounds().getWidth())
                                .height((int) e.getPreciseBounds().getHeight())
                                .center(new Point((int) e.getPreciseBounds().getX() + (int) e.getPreciseBounds().getWidth() / 2,
                                        (int) e.getPreciseBounds().getY() + (int) e.getPreciseBounds().getHeight() / 2)).element(e).build();
                    } else {
                        result = CachedChunk.builder().location(e.getBounds().x, e.getBounds().y).width(e.getBounds().width)
                                .height(e.getBounds().height).center(new Point(e.getBounds().x + e.getBounds().width / 2, e.getBounds().y + e.getBounds().height / 2)).element(e).build();
                    }
                } else {
                    _log.debug("The index provided by user is higher than the number of matching elements found.(Found = "
                            + elements.length + " matching elements)");
                }
            }
        }
        return result;
    }

    /**
     * Delegates to queryElements with the caller's options, so those options also control bounds
     * and whether a fresh document is built.
     */
    public boolean hasElement(ViewNode uiDump, String xpath, SearchOptions options) {
        ViewNode[] elements = getInstance().queryElements(xpath, uiDump, options);
        return elements != null && elements.length > 0;
    }

    public ViewNode[] queryElements(String query, final ViewNode uiDump, SearchOptions options) {
        // Literal backslash-n pairs become real newlines, and a leading "xpath=" or "xpath:=", in
        // any case, is removed: "XPath=//a" becomes "//a".
        query = query.replace("\\n", "\n").replaceFirst("(?i)^xpath[:]?=", "");
        XPath xpath = XPathFactory.newInstance().newXPath();
        // QName(namespaceURI, localPart) puts "matches" in namespace URI "cmd", and the context
        // below binds prefix "cmd" to that URI, so queries can call cmd:matches(node, regex).
        QName matches = new QName("cmd", "matches");
        xpath.setNamespaceContext(new SingleNamespaceContext("cmd", matches.getNamespaceURI()));
        xpath.setXPathFunctionResolver(new MatchesFunctionResolver2(this, matches));
        NodeList nodeList = null;
        Document doc;
        try {
            // The option bounds are applied to the dump before the document is built or reused.
            DumpUtils.applyBounds(uiDump, options.getBounds());
            if (options.isFreshDocument()) {
                doc = DocumentFactory.createDocument(uiDump, true);
            } else {
                doc = uiDump.getDocument();
            }
        } catch (Exception e) {
            _log.error("Fail to create document", e);
            // Failures while building the document are reported as internal errors; failures while
            // compiling or evaluating the query are reported as user input errors.
            throw new InternalException(e, "Fail to create document", InternalException.INTERNAL_ERROR);
        }
        try {
            nodeList = (NodeList) xpath.compile(query).evaluate(doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            _log.error("Exception while compiling xpath '" + query + "'", e);
            throw new InternalException(e,
                    "Exception while compiling xpath '" + query + "': " + e.getCause().getMessage(),
                    InternalException.USER_INPUT_ERROR);
        }

        List<ViewNode> elements = new ArrayList<ViewNode>();
        for (int nodeIx = 0; nodeIx < nodeList.getLength(); nodeIx++) {
            Node node = nodeList.item(nodeIx);
            // Each node carries its ViewNode under the "experitest" key. Ignored elements are
            // dropped only after evaluation, so they can still satisfy conditions inside the
            // query.
            ViewNode e = (ViewNode) node.getUserData("experitest");
            if (!e.isIgnored()) {
                elements.add(e);
            }
        }
        ViewNode[] elementArray = elements.toArray(new ViewNode[]{});
        // Sorting is top, then left, then smallest area.
        if (options.isSorted()) {
            Arrays.sort(elementArray, new ElementPositionComparator2(this));
        }
        return elementArray;
    }


}
