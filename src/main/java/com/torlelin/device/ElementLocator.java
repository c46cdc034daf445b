package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.NativeLocator;
import com.torlelin.image.agent.appiphone.uinative.RectMatcher;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;

import java.util.List;

/**
 * Represents a locator to a specific element.
 */
public final class ElementLocator {
    // The controller that should be used to locate the element
    private IosDeviceController owner;

    // The native element finder of the controller
    private final NativeLocator nativeFinder;

    // The class name of the element in the view
    private final String className;

    // The index of the element in the view
    private final int index;

    /**
     * Constructs an element locator from a node descriptor in the reference UI tree.
     *
     * @param owner The controller used to locate the element.
     * @param def A node descriptor in the reference UI tree.
     */
    public ElementLocator(final IosDeviceController owner, UiNode def) {
        this.owner = owner;

        // Use the native context to locate the element
        nativeFinder = IosDeviceController.createLocator(this.owner);

        // Get the class of the element to locate
        NodeAttribute currAttr;

        // The node needs a "class" attribute; reading value from a missing one fails.
        currAttr = (NodeAttribute) def.getAttributes().get("class");

        String adjustedClass;

        adjustedClass = IosDeviceController.toQuery("class", currAttr.value);

        // Fetch all elements of this class in the view; the index identifies
        // the matching element later on
        List<RectMatcher> matches;

        matches = this.nativeFinder.findAllElements(adjustedClass);

        // The first match whose rectangle equals the node's device location wins; matches without
        // a rectangle are skipped. The stored index is the match's own, not the loop position.
        for (RectMatcher match : matches) {
            // Compare the on-device coordinates of the match to the ones in
            // the specified def node
            if (match.rec != null && match.rec.equals(def.getDeviceLocation())) {
                this.className = adjustedClass;
                this.index = match.matchIndex;
                return;
            }
        }

        // No element matched the node's location
        throw new InternalException(null, "Could not find element: " + def, InternalException.ELEMENT_IDENTIFICATION);
    }

    /**
     * Read live from the device by class name and index, so the result reflects whatever element
     * holds that position now.
     */
    public String getAttribute(String attr) {
        return this.nativeFinder.executeCommand(this.className, this.index, attr);
    }
}
