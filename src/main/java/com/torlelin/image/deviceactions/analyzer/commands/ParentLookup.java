/*
 * Finds the last scrollable parent again in a fresh element dump. It then stores the visible
 * element found near that parent's top-left corner under ORIGINAL_CONSUMER, the key the inherited
 * scroll step reads. Execution itself does nothing and succeeds.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.imagestudio.result.ResultType;

import java.awt.Point;
import java.util.ArrayList;

public class ParentLookup extends ScrollIntoView {

	@Override
	public void configure() {
		@SuppressWarnings("unchecked")
		ArrayList<ViewNode> scrollableParentsList = (ArrayList<ViewNode>) commandParams.get(ActionDataKey.SCROLLABLE_PARENTS_LIST);
		// The list must not be empty; the last entry is the node that gets looked up.
		ViewNode originalConsumer = scrollableParentsList.get(scrollableParentsList.size()-1);
		// look the innermost scrollable parent up again in a fresh dump
		
		String xpath = XPathService.getInstance().captureText(originalConsumer, false, false);
		
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		
		ViewNode rootNode = device.fetchNode(CodeLoc.CL0133, new String[]{xpath});

		ViewNode[] elements = new ViewNode[0];
		
		try {
			// The first search uses the xpath built with the second flag false; if nothing is
			// found, the xpath built with that flag true is tried. Search errors are printed and
			// treated as no match.
			elements = ElementLocator.getInstance().findElements(xpath, rootNode, true, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (elements.length == 0) {
			xpath = XPathService.getInstance().captureText(originalConsumer, true, false);
			try {
				elements = ElementLocator.getInstance().findElements(xpath, rootNode, true, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		// When neither search finds a match, the node from the list is kept.
		if (elements.length > 0) originalConsumer = elements[0];
		ViewNode exactConsumer = null;
		try {
			// Probes 10 pixels right of and below the bounds' top-left corner and takes the first
			// visible element there. If that lookup throws or finds nothing, null is stored.
			Point consumerLocation = new Point(originalConsumer.getBounds().x + 10, originalConsumer.getBounds().y + 10);
			exactConsumer = ElementLocator.getInstance().findVisibleElementsAt(consumerLocation, originalConsumer, true, false)[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		commandParams.put(ActionDataKey.ORIGINAL_CONSUMER, exactConsumer);
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

	@Override
	protected boolean internalExecute() {
		return true;
	}

}
