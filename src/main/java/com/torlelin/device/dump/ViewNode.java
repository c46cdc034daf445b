package com.torlelin.device.dump;

import com.google.common.collect.BiMap;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.torlelin.image.xpath.NodeSource;

/**
 * A node of a dumped view hierarchy.
 */
public interface ViewNode extends Cloneable
{
    // Initialization

    void init();


    /**
     * Returns a copy of this node.
     *
     * @param nodeSource   Source of the copied node.
     * @param origToClone  Map of original nodes to their clones.
     * @return A new node which is a copy of the current one.
     */
    ViewNode copyTree(NodeSource nodeSource, BiMap<ViewNode,ViewNode> origToClone);


    /**
     * Sets the parent of this node.
     *
     * @param parent Parent of tree to set.
     */
    void setParent(ViewNode parent);


    /**
     * Append this node to a parent node in provided document.
     *
     * @param parentNode parent of this node
     * @param doc document is used to create new element node for this node
     */
    void appendTo(Element parentNode, Document doc);

    /**
     * Setters for the flags and position read back by the matching getters below.
     */
    void setAutomator(boolean value);


    void setBusy(boolean value);


    void setVisible(boolean value);


    void setNextSibling(ViewNode node);


    /**
     * The order value is returned unchanged by getOrder.
     */
    void setOrder(int value);


    void setWeb(boolean b);

    //---------------------------------------------
    // View Node runtime method
    //---------------------------------------------

    /**
     * Resets the view node.
     */
    void reset();


    /**
     * Refresh the view node.
     */
    void refresh();

    /**
     * Returns the value last set through setOrder.
     */
    int getOrder();


    boolean isWeb();


    boolean isIgnored();


    /**
     * Returns true if this view node represents a visible view, false if not.
     *
     * @return True if the current node is visible.
     */
    boolean isVisible();


    boolean isBusy();


    boolean isAutomator();


    boolean isFocused();


    boolean isKeyboardOpen();


    boolean isScrollable();

    //-----------------------------------------------------

    boolean isAncestorOf(ViewNode activeNode);

    //-----------------------------------------------

    /**
     * Determines whether the specified node matches the current node.
     * If exactMatch is false, provide a more "relaxed" match.
     * If exactMatch is true, requires complete equivalence.
     *
     * @param other      The other node to compare.
     * @param exactMatch Indicates whether an exact match is needed in the node's essence or not.
     * @return True if these nodes are matches, false otherwise.
     */
    boolean matches(ViewNode other, boolean exactMatch);


    /**
     * Returns a list of children of this view node.
     *
     * @return A list of children of this view node.
     */
    List<ViewNode> getChildren();


    /**
     * Plain bounds, without clipping. Use getVisibleBounds for the clipped area.
     */
    Rectangle getBounds();

    /**
     * Defaults to false. Implementations override this when getBounds comes from their own bounds
     * rather than the dumped ones.
     */
    default boolean hasCustomBounds()
    {
        return false;
    }

    /**
     * Returns a new zero-size Rectangle at 0,0 on each call, so a caller may change it freely.
     */
    default Rectangle getEmptyBounds()
    {
        return new Rectangle();
    }

    //--------------------------------------------------------------------------------

    /**
     * Returns a value for a named property, or null if not found.
     *
     * @param name Name of property to find.
     * @return A value for a named property, or null if not found.
     */
    String getPropertyValue(String name);


    /**
     * Returns a value for a named property, or null if not found.
     *
     * @param name Name of property to find.
     * @return A value for a named property, or null if not found.
     */
    DumpAttribute getProperty(String name);


    /**
     * Determines whether this node contains a property with the specified name.
     *
     * @param name The name of the property to test.
     * @return True if this node contains a property with the specified name, false otherwise.
     */
    boolean containsProperty(String name);


    /**
     * Determines whether this node directly contains a property with the specified name.
     *
     * @param name The name of the property to test.
     * @return True if this node contains a property with the specified name, false otherwise.
     */
    boolean hasOwnProperty(String name);


    /**
     * Returns all the properties of this node as an Iterable object.
     * If the filter is 'all' then it returns all properties else it returns only the properties which names are in the filter's list.
     *
     * @param nameFilter The names to return.
     * @return All the properties of this node as an Iterable object.
     */
    Iterable<DumpAttribute> getPropertiesMatching(NameFilter nameFilter);


    /**
     * Sets the value of a named property for this element.
     *
     * @param name  property name
     * @param value property value
     */
    void setProperty(String name, DumpAttribute value);


    /**
     * Removes a named property of this node if exists.
     *
     * @param name Name of property to remove.
     */
    void removeProperty(String name);


    /**
     * Returns a property map behind a view node.
     * Use setProperty/removeProperty to change properties.
     *
     * @return A property map behind a view node.
     */
    LinkedHashMap<String, DumpAttribute> getPropertyMap();


    /**
     * Returns the bounds of the current node with clipping taken into account.
     *
     * @return The bounds of the current node with clipping taken into account.
     */
    Rectangle getVisibleBounds();


    /**
     * May return null. Check before use.
     */
    String getSource();


    /**
     * May return null. Check before use.
     */
    String getActivity();


    /**
     * Returns the known super class of the current node.
     *
     * @return The known super class of the current node.
     */
    String getKnownSuperClass();


    /**
     * Returns the parent node of this node, or null if no such node exists.
     *
     * @return The parent node of this node, or null if no such node exists.
     */
    ViewNode getParent();


    /**
     * Return the first child of this view node.
     *
     * @return The first child of this view node, or null if no children.
     */
    ViewNode getFirstChild();


    /**
     * Return the last child of this view node.
     *
     * @return The last child of this view node.
     */
    ViewNode getLastChild();


    /**
     * Converts the current node and (optionally) its descendents to an XML Document instance.
     *
     * @param recursive Indicates whether or not to recurse into the descendants of this node.
     * @return An XML Document containing the converted nodes.
     */
    Document toXml(boolean recursive);


    /**
     * Returns the name of this node.
     *
     * @return The name of this node.
     */
    String getNodeName();


    /**
     * Search for child has id which is equals to id
     *
     * @param id id to match
     * @return View Node ref, null if not found
     */
    ViewNode findChild(String id);

    //-------------------------------------------------------------
    // Modify view Node
    //-------------------------------------------------------------

    void addChild(ViewNode node);
}
