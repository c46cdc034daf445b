/*
 * Finds a recorded web element in a fresh web dump of the device and taps its center.
 * performAction matches the element by a generated XPath, falling back to a second generated form.
 * If the match's center lies beyond the screen size, or the first node found at that center is the
 * element itself, it runs MAKE_VISIBLE, dumps again and reselects. It then clicks the center and
 * stores the element's bounds as ELEMENT_RECTANGLE. prepare also stores a pre-action screen
 * capture when the keyboard was open.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.KeyboardState;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.imagecache.CachedImage;

import java.awt.Point;

public class ClickWebElementAction extends ScrollToElementAction {
	
	@Override
	public final void configure() {}

	@Override
	protected final boolean performAction() {
		AbstractDevice device = (AbstractDevice) parameters.get(ActionDataKey.DEVICE);
		WebDumpNode webElement = (WebDumpNode) parameters.get(ActionDataKey.WEB_ELEMENT);
		// The false/false XPath form is tried first, and the form with true in the first flag is
		// used only when it matches nothing. A selection error is logged and leaves elementToClick
		// null, which ends in the not-found exception below.
		String xPath = XPathUtils.generateXPath(webElement,false,false);
		WebDump webDump = HybridWebElement.createWebDump(device, null, false);
		DeviceUiNode deviceUiParent = new DeviceUiNode(null,null);
		// A new root is built over the fresh dump, so the XPath is matched against the page as it
		// is now rather than as it was recorded.
		WebDumpNode webDumpNodeRoot = new WebDumpNode(deviceUiParent, webDump, webDump.root, null);
		WebDumpNode elementToClick = null;
		
		try {
			UiNode[] result = XPathUtils.selectElements(xPath, webDumpNodeRoot , true, false);
			if (result.length > 0) {
				elementToClick = (WebDumpNode) result[0];
			} else {
				xPath = XPathUtils.generateXPath(webElement,true,false);
				result = XPathUtils.selectElements(xPath, webDumpNodeRoot , true, false);
				if (result.length > 0) {
					elementToClick = (WebDumpNode) result[0];
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
		
		if (elementToClick instanceof WebDumpNode) {
			Point center = getCenter(elementToClick);
			UiNode[] nodes = new UiNode[]{elementToClick};
			try {
				// If the point lookup throws, nodes keeps the one-element array holding the
				// element, so nodes[0] is still defined for the test below.
				nodes = XPathUtils.getElementsAtPoint(center, webDumpNodeRoot, false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the right and bottom edges are checked here: a center beyond the width or
			// height leads to the MAKE_VISIBLE step, as does the point lookup returning the
			// element itself first.
			if(device.getScreenBoundsSize().width < center.x || device.getScreenBoundsSize().height < center.y || nodes[0]==elementToClick){
				elementToClick.executeOperation(device, ElementOperation.MAKE_VISIBLE);
				// MAKE_VISIBLE can move the page, so the dump and root are rebuilt before
				// selecting again with whichever XPath form matched; if nothing matches, the old
				// node and its old bounds are kept.
				webDump = HybridWebElement.createWebDump(device, null, false);
				deviceUiParent = new DeviceUiNode(null,null);
				webDumpNodeRoot = new WebDumpNode(deviceUiParent, webDump, webDump.root, null);
				try {
					WebDumpNode[] result = (WebDumpNode[]) XPathUtils.selectElements(xPath, webDumpNodeRoot , false, true);
					if (result.length > 0) {
						elementToClick = result[0];
					}
				} catch (Exception e) {
					_log.error(e);
				}
			}
		}
		
		if (elementToClick == null) {
			throw new RuntimeException("Web element wasn't found");
		}
		Point center = getCenter(elementToClick);
		// The center is checked again after the optional MAKE_VISIBLE step; a center still beyond
		// the screen fails the action instead of tapping off screen.
		if(device.getScreenBoundsSize().width < center.x || device.getScreenBoundsSize().height < center.y){
			throw new RuntimeException("Element's center isn't on screen");
		} else {
			device.clickElement(null, -1, center.x, center.y, 1, false, 100);
			results.put(ActionStatus.ELEMENT_RECTANGLE, elementToClick.getBounds());
		}
		
		return true;
		
	}

	
	@Override
	public final String getDescription() {
		String displayedIden = (String) parameters.get(ActionDataKey.DISPLAYED_IDENTIFICATION);
		return "Click" + " " + displayedIden + " (Web)";	
	}
	
	@Override
	public final void prepare(AbstractDevice fallbackDevice) {
		super.prepare(fallbackDevice);
		AbstractDevice device = fallbackDevice != null ? fallbackDevice : (AbstractDevice) parameters.get(ActionDataKey.DEVICE);
		KeyboardState previousState = (KeyboardState) parameters.get(ActionDataKey.ACTIVITY);
		// Only when the recorded state had the keyboard open does prepare call stopAll and store a
		// fresh screen capture as PRE_SCREEN.
		if (previousState != null && previousState.keyboardOpen) {
			device.stopAll();
			Snapshot snap = Snapshot.of(device.getScreen(true));
			results.put(ActionStatus.PRE_SCREEN, new CachedImage(snap.image));
		}
	}

}
