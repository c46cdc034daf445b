package com.torlelin.dump.xml;

import com.torlelin.device.RectangleMapper;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.NodeSource;
import com.google.common.collect.BiMap;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The common part of the nodes of a dump tree: the parent and children, the attributes (handed
 * out through the node's attribute filter), the bounds and the flags that the dump sets.
 */
public abstract class AbstractDumpNode implements ViewNode
{
    private ViewNode parent;
    private ArrayList<ViewNode> children = new ArrayList<ViewNode>();
    protected LinkedHashMap<String, DumpAttribute> properties = new LinkedHashMap<String, DumpAttribute>();
    private final String type;
    private RectangleMapper rectangleMapper;
    private Rectangle bounds;
    private Rectangle visibleBounds;
    private ViewNode nextSibling;
    private boolean automator;
    private boolean busy;
    private boolean visible = true;
    private boolean web;
    private int order;

    protected AbstractDumpNode(ViewNode parent, String type, RectangleMapper rectangleMapper) {
        this.parent = parent;
        this.type = type;
        this.rectangleMapper = rectangleMapper;
    }

    protected abstract AttributeFilter getAttributeFilter();

    /**
     * A new child of the same kind as this node.
     */
    protected abstract AbstractDumpNode createChildNode();

    protected DocumentBuilderFactory createDocumentBuilderFactory() {
        return DocumentBuilderFactory.newInstance();
    }

    public RectangleMapper getRectangleMapper() {
        return rectangleMapper;
    }

    /**
     * The mapper from the device's visible frame to the bounds of the node.
     */
    public RectangleMapper getVisibleMapper() {
        return rectangleMapper;
    }

    /**
     * Subclasses rename a looked-up attribute name to the name their attributes are stored under
     * through one of these three; each passes the name on unchanged by default.
     */
    protected String mapAttributeName(String name) {
        return name;
    }

    protected String resolveAttributeName(String name) {
        return name;
    }

    protected String translateAttributeName(String name) {
        return name;
    }

    private String storedName(String name) {
        return name == null ? null : translateAttributeName(resolveAttributeName(mapAttributeName(name)));
    }

    /**
     * The type the node was made with, such as its id prefix; may be null.
     */
    public String getType() {
        return type;
    }

    @Override
    public void init() {
    }

    /**
     * Sets the node's class.
     */
    protected void init(String clazz) {
        if (clazz != null) {
            setProperty("class", new AttributeBuilder().name("class").value(clazz).build());
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        AbstractDumpNode copy = (AbstractDumpNode) super.clone();
        copy.children = new ArrayList<ViewNode>(children);
        copy.properties = new LinkedHashMap<String, DumpAttribute>(properties);
        copy.bounds = bounds == null ? null : new Rectangle(bounds);
        copy.visibleBounds = visibleBounds == null ? null : new Rectangle(visibleBounds);
        return copy;
    }

    @Override
    @SneakyThrows
    public ViewNode copyTree(NodeSource nodeSource, BiMap<ViewNode, ViewNode> origToClone) {
        AbstractDumpNode copy = (AbstractDumpNode) clone();
        copy.children = new ArrayList<ViewNode>();
        origToClone.put(this, copy);
        for (ViewNode child : children) {
            ViewNode childCopy = child.copyTree(nodeSource, origToClone);
            childCopy.setParent(copy);
            copy.children.add(childCopy);
        }
        return copy;
    }

    @Override
    public void setParent(ViewNode parent) {
        this.parent = parent;
    }

    @Override
    public ViewNode getParent() {
        return parent;
    }

    @Override
    public void appendTo(Element parentNode, Document doc) {
        Element element = doc.createElement(getNodeName());
        for (DumpAttribute attribute : getPropertiesMatching(NameFilter.NONE)) {
            element.setAttribute(attribute.getType(), attribute.getValue());
        }
        element.setUserData("experitest", this, null);
        parentNode.appendChild(element);
        for (ViewNode child : getChildren()) {
            child.appendTo(element, doc);
        }
    }

    /**
     * The inverse of appendTo: the element's attributes become this node's properties, and each
     * child element a child node of the same kind.
     */
    public void readFrom(Element element) {
        org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            org.w3c.dom.Node attribute = attributes.item(i);
            setProperty(attribute.getNodeName(),
                    new AttributeBuilder().name(attribute.getNodeName()).value(attribute.getNodeValue()).build());
        }
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                addChildNode().readFrom((Element) child);
            }
        }
    }

    @Override
    public void setAutomator(boolean value) {
        automator = value;
    }

    @Override
    public void setBusy(boolean value) {
        busy = value;
    }

    @Override
    public void setVisible(boolean value) {
        visible = value;
    }

    @Override
    public void setNextSibling(ViewNode node) {
        nextSibling = node;
    }

    public ViewNode getNextSibling() {
        return nextSibling;
    }

    @Override
    public void setOrder(int value) {
        order = value;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setWeb(boolean b) {
        web = b;
    }

    /**
     * Drops the link to the next sibling; the children stay, so a dump reset before it is written
     * or marked keeps its whole tree.
     */
    @Override
    public void reset() {
        nextSibling = null;
    }

    /**
     * Builds the node from its source again.
     */
    @Override
    public void refresh() {
        init();
    }

    @Override
    public boolean isWeb() {
        return web;
    }

    @Override
    public boolean isIgnored() {
        return "true".equals(getPropertyValue("ignored"));
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public boolean isAutomator() {
        return automator;
    }

    @Override
    public boolean isFocused() {
        return "true".equals(getPropertyValue("focused"));
    }

    @Override
    public boolean isKeyboardOpen() {
        return "true".equals(getPropertyValue("keyboardOpen"));
    }

    @Override
    public boolean isScrollable() {
        return "true".equals(getPropertyValue("scrollable"));
    }

    @Override
    public boolean isAncestorOf(ViewNode activeNode) {
        for (ViewNode node = activeNode == null ? null : activeNode.getParent(); node != null; node = node.getParent()) {
            if (node == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nodes match when they have the same name and, for a relaxed match, the same identifying
     * attributes, for an exact match the same attributes.
     */
    @Override
    public boolean matches(ViewNode other, boolean exactMatch) {
        if (other == null || !getNodeName().equals(other.getNodeName())) {
            return false;
        }
        for (DumpAttribute attribute : properties.values()) {
            if (exactMatch || attribute.isIdentifying()) {
                DumpAttribute otherAttribute = other.getProperty(attribute.getType());
                String value = otherAttribute == null ? null : otherAttribute.getValue();
                if (value == null ? attribute.getValue() != null : !value.equals(attribute.getValue())) {
                    return false;
                }
            }
        }
        return !exactMatch || other.getPropertyMap().size() == properties.size();
    }

    @Override
    public List<ViewNode> getChildren() {
        return children;
    }

    @Override
    public void addChild(ViewNode node) {
        appendChild(node);
    }

    /**
     * Adds the child itself, so that a subclass that gives addChild another meaning still builds
     * its children through this.
     */
    public void appendChild(ViewNode node) {
        if (!children.isEmpty()) {
            children.get(children.size() - 1).setNextSibling(node);
        }
        children.add(node);
        node.setParent(this);
    }

    public boolean hasChild(ViewNode node) {
        return children.contains(node);
    }

    /**
     * A new child of the same kind, added to this node.
     */
    public AbstractDumpNode addChildNode() {
        AbstractDumpNode child = createChildNode();
        addChild(child);
        return child;
    }

    @Override
    public ViewNode getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public ViewNode getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle rect) {
        bounds = rect;
    }

    /**
     * Bounds in the device's coordinates, mapped by the rectangle mapper (kept as they are without
     * one).
     */
    public void setRawBounds(Rectangle rect) {
        bounds = rect == null || rectangleMapper == null ? rect : rectangleMapper.map(rect);
    }

    public void setVisibleBounds(Rectangle rect) {
        visibleBounds = rect;
    }

    /**
     * Whether the node spans a rectangle of its own besides its bounds; none by default.
     */
    public boolean hasSpanRectFlag() {
        return false;
    }

    public Rectangle getSpanRect() {
        return null;
    }

    /**
     * The visible bounds that were set, else the bounds clipped by the visible bounds of the
     * parent.
     */
    @Override
    public Rectangle getVisibleBounds() {
        if (visibleBounds != null) {
            return visibleBounds;
        }
        Rectangle own = getBounds();
        if (own == null) {
            return getEmptyBounds();
        }
        Rectangle parentBounds = parent == null ? null : parent.getBounds();
        if (parentBounds == null) {
            return new Rectangle(own);
        }
        Rectangle clipped = own.intersection(parent.getVisibleBounds());
        return clipped.isEmpty() ? getEmptyBounds() : clipped;
    }

    /**
     * The attribute under the name if the attribute filter hands it out; with a holder given, it
     * receives the attribute.
     */
    protected boolean checkProperty(String key, MutableObject<DumpAttribute> holder, boolean includeMatching) {
        MutableObject<DumpAttribute> unfiltered = new MutableObject<DumpAttribute>(properties.get(storedName(key)));
        boolean accepted = getAttributeFilter().accept(key, unfiltered, includeMatching);
        if (holder != null) {
            holder.setValue(accepted ? unfiltered.getValue() : null);
        }
        return accepted;
    }

    @Override
    public String getPropertyValue(String name) {
        DumpAttribute attribute = getProperty(name);
        return attribute == null ? null : attribute.getValue();
    }

    @Override
    public DumpAttribute getProperty(String name) {
        MutableObject<DumpAttribute> holder = new MutableObject<DumpAttribute>();
        return checkProperty(name, holder, true) ? holder.getValue() : null;
    }

    @Override
    public boolean containsProperty(String name) {
        return properties.containsKey(storedName(name));
    }

    /**
     * The attributes that the filter hands out; those that the name filter names are handed out
     * even when they do not identify the node.
     */
    @Override
    public List<DumpAttribute> getPropertiesMatching(NameFilter nameFilter) {
        List<String> names = nameFilter.isAll() ? null : Arrays.asList(nameFilter.getNames());
        List<DumpAttribute> result = new ArrayList<DumpAttribute>();
        for (Map.Entry<String, DumpAttribute> entry : properties.entrySet()) {
            MutableObject<DumpAttribute> holder = new MutableObject<DumpAttribute>();
            if (checkProperty(entry.getKey(), holder, names == null || names.contains(entry.getKey()))) {
                result.add(holder.getValue());
            }
        }
        return result;
    }

    @Override
    public void setProperty(String name, DumpAttribute value) {
        properties.put(name, value);
    }

    public void addAttribute(String name, DumpAttribute value) {
        setProperty(name, value);
    }

    @Override
    public void removeProperty(String name) {
        properties.remove(name);
    }

    @Override
    public LinkedHashMap<String, DumpAttribute> getPropertyMap() {
        return properties;
    }

    @Override
    public String getSource() {
        return getPropertyValue("source");
    }

    @Override
    public String getActivity() {
        return getPropertyValue("activity");
    }

    public void setActivity(String activity) {
        setProperty("activity", new AttributeBuilder().name("activity").value(activity).build());
    }

    /**
     * Marks a dump that the instrumentation inside the application produced.
     */
    public void setInstrumented(boolean instrumented) {
        setProperty("instrumented", new AttributeBuilder().name("instrumented").value(String.valueOf(instrumented)).build());
    }

    @Override
    public String getKnownSuperClass() {
        return getPropertyValue("knownSuperClass");
    }

    /**
     * The node and its descendants as a document built by this node's builder factory. The XPath
     * queries and the visual dump call it with false and search the whole tree, so the flag leaves
     * out no descendants.
     */
    @Override
    @SneakyThrows
    public Document toXml(boolean recursive) {
        return DumpSerializer.toDocument(this, false, createDocumentBuilderFactory());
    }
}
