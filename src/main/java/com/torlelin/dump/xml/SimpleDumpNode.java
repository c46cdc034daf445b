/*
 * Dump node used outside XPath tracking, named by its "class" property and filtered through a
 * DefaultAttributeFilter that is created on first use. Copies get their own filter, and the static
 * helpers set the web mark across whole subtrees.
 */
package com.torlelin.dump.xml;

import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.RectangleMapper;

public class SimpleDumpNode extends AbstractDumpNode
{
    private AttributeFilter attributes = null;

    public SimpleDumpNode(ViewNode parent, String type) {
        // Nodes built from a plain ViewNode parent use the identity mapper, so their bounds stay
        // unmapped.
        super(parent, type, new IdentityRectangleMapper());
    }

    public SimpleDumpNode(AbstractDumpNode parent, RectangleMapper mapper, String type) {
        super(parent, type, mapper);
    }

    @Override public String getNodeName() {
        DumpAttribute classProperty = getProperty("class");
        return classProperty != null ? classProperty.getValue() : "node";
    }

    /**
     * Clones shallowly, then refreshes the copy, cuts its sibling link and gives it its own filter
     * so the two nodes share no filter state, and resets it; returns null if cloning is refused.
     */
    public SimpleDumpNode copy() {
        SimpleDumpNode result = null;
        try {
            result = (SimpleDumpNode) super.clone();
            result.refresh();
            result.setNextSibling(null);
            result.attributes = getAttributeFilter().duplicate();
            result.reset();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns this node whatever the xpath.
     */
    @Override public ViewNode findChild(String xpath) {
        return this;
    }

    @Override protected AbstractDumpNode createChildNode() {
        return new SimpleDumpNode(this, null);
    }

    @Override public boolean hasOwnProperty(String key) {
        return containsProperty(key);
    }

    /**
     * Synchronized so that concurrent first calls create only one filter.
     */
    @Override protected synchronized AttributeFilter getAttributeFilter() {
        if (this.attributes == null) {
            this.attributes = new DefaultAttributeFilter();
        }
        return this.attributes;
    }

    /**
     * Hands back a fresh copy of this node, not a child.
     */
    @Override public ViewNode getLastChild() {
        return copy();
    }

    /**
     * Sets the filter mark (setWeb) of node and of every node under it.
     */
    public static void markTree(ViewNode node, boolean marked) {
        node.setWeb(marked);
        for (ViewNode child : node.getChildren()) {
            markTree(child, marked);
        }
    }

    /**
     * Marks node unless its "top" property is "true", and its subtree too when withChildren is
     * set.
     */
    public static void markNode(ViewNode node, boolean withChildren) {
        // The constant comes first, so a missing "top" value is treated as not "true".
        if (!"true".equals(node.getPropertyValue("top"))) {
            node.setWeb(true);
        }
        if (withChildren) {
            for (ViewNode child : node.getChildren()) {
                markNode(child, withChildren);
            }
        }
    }
}
