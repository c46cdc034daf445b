/*
 * Base for actions that must bring a recorded element on screen before acting. prepare walks the
 * recorded list of scrollable parents: for each, it finds the matching scrollable in the current
 * tree held under CONSUMER and locates the next element in the chain. Unless that element's center
 * already sits inside the visible margins, it asks the device to scroll to it by text, by id with
 * an occurrence index, or by position. After each scroll it waits for the screen to change and
 * rereads the tree. Finally it matches the original node in that tree and stores it as CONSUMER,
 * or throws.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.Snapshot;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class ScrollToElementAction extends DeviceCommand {
	
	public ScrollToElementAction() {
		super();
	}

	/**
	 * Every subclass gets true here, since the method is final.
	 */
	@Override
	protected final boolean shouldCloseKeyboard() {
		return true;
	}

	@Override
	public void prepare(AbstractDevice fallbackDevice) {
		super.prepare(fallbackDevice);
		AbstractDevice device = fallbackDevice != null ? fallbackDevice : (AbstractDevice) parameters.get(ActionDataKey.DEVICE);
		UiNode originalNode = (UiNode) parameters.get(ActionDataKey.ORIGINAL_CONSUMER);

		@SuppressWarnings("unchecked")
		ArrayList<UiNode> parentScrollables = (ArrayList<UiNode>) parameters.get(ActionDataKey.SCROLLABLE_PARENTS_LIST);
		
		String idPropertyName = "";

		// The id property depends on the platform: id on Android and accessibilityLabel on iOS,
		// while other device types keep the empty name.
		switch (device.getDeviceType()) {
		case ANDROID:
			idPropertyName = "id";
			break;
		case IOS:
		case IOS_APP:
			idPropertyName = "accessibilityLabel";
			break;
		default:
		}

		UiNode follower = (UiNode) parameters.get(ActionDataKey.CONSUMER);

		// Without a parent list, no scrolling happens and only the final lookup below runs.
		if (parentScrollables != null) {
			for (int i = 0; i < parentScrollables.size(); i++) {
				UiNode parent = parentScrollables.get(i);
				String parentXPath = XPathUtils.generateXPath(parent, false, false);
				UiNode[] scrollableMatches = XPathUtils.selectElements(parentXPath, follower, true, false);
				if (scrollableMatches.length == 0) {
					_log.debug("scrollable parent not found, skipping scroll to view.");
					continue;
				}
				UiNode followerScrollable = scrollableMatches[0];
				UiNode nodeToScroll;
				// Parent i scrolls to parent i+1 and the last parent scrolls to the original node,
				// so the list is read from outer to inner.
				if (i == parentScrollables.size() - 1) {
					nodeToScroll = originalNode;
				} else {
					nodeToScroll = parentScrollables.get(i + 1);
				}
				boolean isExactNode = false;
				try {
					String viewElementXPath = XPathUtils.generateXPath(nodeToScroll, false, false);
					UiNode[] potentialNodes = XPathUtils.selectElements(viewElementXPath, follower, true, false);
					// isExactNode is set whenever the second XPath form is tried, even if that
					// also matches nothing; it then forces an id or position locator instead of
					// text.
					if (potentialNodes.length == 0) {
						viewElementXPath = XPathUtils.generateXPath(nodeToScroll, true, false);
						potentialNodes = XPathUtils.selectElements(viewElementXPath, follower, true, false);
						isExactNode = true;
					}
					if (potentialNodes.length > 0) {
						nodeToScroll = potentialNodes[0];
					}
					// Visible means the center lies right of x 0, below y 100, left of the screen
					// width and more than 100 above the bottom; e.g. on a 1080x1920 screen, a
					// center at (540,1850) is past 1820 and gets scrolled. Errors in this lookup
					// are ignored, and scrolling goes ahead.
					if (potentialNodes.length > 0 && 0 < getCenter(potentialNodes[0]).x
							&& 100 < getCenter(potentialNodes[0]).y
							&& device.getScreenBoundsSize().width > getCenter(potentialNodes[0]).x
							&& device.getScreenBoundsSize().height - 100 > getCenter(potentialNodes[0]).y) {
						_log.debug("element is visible, skipping scroll to view.");
						continue;
					}
				} catch (Exception e) {}
				String locator = "text=" + findText(nodeToScroll);
				int index = 0;
				// findText returning null produces the literal "text=null", which is why that
				// string selects the id fallback.
				if (locator.equals("text=null") || isExactNode) {
					locator = idPropertyName+"=" + nodeToScroll.getPropertyValue(idPropertyName);
					if (nodeToScroll.getPropertyValue(idPropertyName) == null) {
						// no id: locate the element by its position among all descendants of the scrollable
						int position = 0;
						try {
							UiNode[] descendants = XPathUtils.selectElements("//*", followerScrollable, false, true);
							for (UiNode candidate : descendants) {
								if (candidate.equals(nodeToScroll)) {
									// The position counts descendants in selection order; if the
									// node is never found, locator stays as the id locator with a
									// null value.
									locator = "{" + position + "}";
									break;
								}
								position++;
							}
						} catch (Exception e) {
							_log.error(e);
						}
					} else {
						try {
							UiNode[] matches = XPathUtils.selectElements("//*", followerScrollable, false, true);
							// index counts the same-id descendants that come before nodeToScroll,
							// or all of them when the node is not among them.
							for (int j = 0; j < matches.length && !matches[j].equals(nodeToScroll); j++) {
								if (nodeToScroll.getPropertyValue(idPropertyName).equals(matches[j].getPropertyValue(idPropertyName))) index++;
							}
						} catch (Exception e) {
							_log.error(e);
						}
					}
				}

				// The scrollable is identified to the device only by its class value.
				String locatorParent = "class=" + followerScrollable.getPropertyValue("class");
				try {
					device.scrollToElement(locatorParent, locator, index);
					
					// The base capture is taken after scrollToElement returns, so a scroll already
					// finished by then shows no difference and the loop waits the full 2 seconds.
					Snapshot baseSnapshot = Snapshot.of(device.getScreen(false));
					BufferedImage base = baseSnapshot.image;
					
					// Polls every 20 ms and continues once a fresh capture differs from the one
					// taken before the scroll, or after 2 s when the scroll moved nothing.
					long waitEnd = System.currentTimeMillis() + 2000;
					while(sameImage(Snapshot.of(device.getScreen(true)).image, base) && System.currentTimeMillis() < waitEnd){
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
					}
					
					// The tree is reread so the next parent and the final lookup match the
					// scrolled screen; any failure in this block keeps the previous tree.
					follower = device.getFrame2(true);
				} catch (Exception e) {
					_log.error("Can't list select, continueing anyway", e);
				}
			}
		}

		UiNode[] followerNodes = null;

		try {
			followerNodes = XPathUtils.selectElements(XPathUtils.generateXPath(originalNode, false, false), follower,
					true, false);
		} catch (Exception e) {
			_log.error(e);
		}

		// As in the loop, the second generated XPath form is the fallback when the first finds
		// nothing or throws.
		if (followerNodes == null || followerNodes.length == 0) {
			try {
				followerNodes = XPathUtils.selectElements(XPathUtils.generateXPath(originalNode, true, false), follower,
						true, false);
			} catch (Exception e) {
				_log.error(e);
			}
		}
		
		
		UiNode followerNodeToScroll = null;
		
		if (followerNodes == null || followerNodes.length == 0) {
			followerNodeToScroll = null;
		} else {
			followerNodeToScroll = followerNodes[0];
		}

		// On success, CONSUMER is replaced with the node from the current tree, which subclasses
		// such as SlideAction then read in performAction.
		if (followerNodeToScroll == null) {
			throw new RuntimeException("Can't find native element on follower.");
		} else {
			parameters.put(ActionDataKey.CONSUMER, followerNodeToScroll);
		}
	}

	/**
	 * Compares the images pixel by pixel with getRGB. The same reference counts as equal, while a
	 * null image or a size mismatch counts as different, which ends the wait loop at once.
	 */
	private static boolean sameImage(BufferedImage a, BufferedImage b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
			return false;
		}
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
	
	
}
