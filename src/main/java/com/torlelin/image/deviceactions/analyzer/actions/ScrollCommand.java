/*
 * Locates the view that a scroll acted on, and performs no device action itself. configure takes
 * the outermost scrollable parent, finds it in the device's current UI tree through a generated
 * XPath, and stores under ORIGINAL_CONSUMER the element found 10 px inside that view's top-left
 * corner. performAction always reports success, and getDescription returns null.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.Point;
import java.util.ArrayList;

/**
 * Action for scrolling a view.
 */
public class ScrollCommand extends ScrollToElementAction {

	/**
	 * Configures prerequisites for the action.
	 */
	@Override
	public final void configure() {
		final ArrayList scrollableNodes = (ArrayList) this.parameters.get(ActionDataKey.SCROLLABLE_PARENTS_LIST);
		// The last entry is treated as the outermost scrollable parent; the list must be present
		// and non-empty, or this throws.
		final UiNode topParnet = (UiNode) scrollableNodes.get(scrollableNodes.size() - 1);
		String xPath = XPathUtils.generateXPath(topParnet, false, false);
		final AbstractDevice device = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
		final UiNode frame = device.getFrame2(true);
		UiNode[] possibleMatchingNodes = new UiNode[0];
		try {
			possibleMatchingNodes = XPathUtils.selectElements(xPath, frame, true, true);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		// When the first XPath finds nothing, the other generateXPath variant is tried against the
		// same tree.
		if (possibleMatchingNodes.length == 0) {
			xPath = XPathUtils.generateXPath(topParnet, true, false);
			try {
				possibleMatchingNodes = XPathUtils.selectElements(xPath, frame, true, true);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}

		// With no match in the current tree, the recorded node itself is used for the point
		// lookup.
		UiNode matchingNode = topParnet;
		if (possibleMatchingNodes.length > 0) {
			matchingNode = possibleMatchingNodes[0];
		}

		UiNode topElement = null;
		try {
			// For example, a view at x=0 and y=120 is probed at the point (10, 130).
			final Point p = new Point(matchingNode.getBounds().x + 10, matchingNode.getBounds().y + 10);
			// The first element at that point is kept. If none is found or the lookup throws,
			// ORIGINAL_CONSUMER is set to null.
			topElement = XPathUtils.getElementsAtPoint(p, matchingNode, true, false)[0];
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		this.parameters.put(ActionDataKey.ORIGINAL_CONSUMER, topElement);
	}

	@Override
	protected final boolean performAction() {
		return true;
	}

	@Override
	public final String getDescription() {
		return null;
	}

}
