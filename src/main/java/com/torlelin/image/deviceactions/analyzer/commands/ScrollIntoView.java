/*
 * Base for element commands that first bring their target on screen, and it always asks for
 * activity sync. Before execution it walks SCROLLABLE_PARENTS_LIST in order and finds each parent
 * in the current dump. If the next node in the chain (the original consumer after the last parent)
 * isn't comfortably visible, it has the device select that node in the parent's list and waits for
 * the screen to change. It then re-dumps, so the next level is searched in the new layout. Finally
 * it finds the original consumer in the latest dump and stores it as CONSUMER, so execution uses
 * fresh bounds.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.deviceactions.analyzer.AbstractCommand;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.image.xpath.XPathService;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public abstract class ScrollIntoView extends AbstractCommand {
	
	@Override
	public void prepareExecution(AbstractDevice adevice) {
		super.prepareExecution(adevice);
		AbstractDevice device = adevice;
		if (device == null) device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);

		ViewNode originalConsumer = (ViewNode) commandParams.get(ActionDataKey.ORIGINAL_CONSUMER);
		
		@SuppressWarnings("unchecked")
		ArrayList<ViewNode> scrollableParentsList = (ArrayList<ViewNode>) commandParams.get(ActionDataKey.SCROLLABLE_PARENTS_LIST);
		// The attribute that names a node without text is id on Android and accessibilityLabel on
		// iOS; other types leave it empty.
		String attribute = "";
		switch (device.getDeviceType()) {
		case ANDROID:
			attribute = "id";
			break;
		case IOS:
		case IOS_APP:
			attribute = "accessibilityLabel";
			break;
		default:
		}

		// scroll each scrollable parent until its next child (finally the original consumer) is on screen
		ViewNode baseConsumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		if (scrollableParentsList != null) {
		ViewNode followingNode = null;
			for (int i = 0; i < scrollableParentsList.size(); i++) {
				ViewNode scrollableParent = scrollableParentsList.get(i);
				String xpath = XPathService.getInstance().captureText(scrollableParent, false, false);
				ViewNode[] parents = ElementLocator.getInstance().findElements(xpath, baseConsumer, true, false);
				// A parent missing from the current dump is skipped, and the walk moves to the
				// next level.
				if (parents.length == 0) {
					_log.debug("scrollable parent not found, skipping scroll to view.");
					continue;
				}
				ViewNode parent = parents[0];
				followingNode = null;
				if (i == scrollableParentsList.size()-1) {
					followingNode = originalConsumer;
				} else {
					followingNode = scrollableParentsList.get(i+1);
				}
				boolean idUsed = false;
				try { 
					xpath = XPathService.getInstance().captureText(followingNode, false, false);
					// Searches with the plain xpath first and falls back to the second form.
					// idUsed records that fallback, so the selector below uses the attribute
					// instead of text.
					ViewNode[] elements = ElementLocator.getInstance().findElements(xpath, baseConsumer, true, false);
					if (elements.length == 0) {
						xpath = XPathService.getInstance().captureText(followingNode, true, false);
						elements = ElementLocator.getInstance().findElements(xpath, baseConsumer, true, false);
						idUsed = true;
					} 
					if (elements.length > 0) followingNode = elements[0];
					if (elements.length > 0) {
						Point center = centerOf(elements[0]);
						// Visible means the centre lies inside the screen with a 100-pixel margin
						// at the top and bottom. On a 1920-high screen, for example, a centre y of
						// 150 is skipped and 1850 is scrolled.
						if (0 < center.x && 100 < center.y 
								&& device.getScreenSize().width > center.x 
								&& (device.getScreenSize().height - 100 > center.y)) {
							_log.debug("element is visible, skipping scroll to view.");
							continue;
						}
					} 
				} catch (Exception e) {}
				
				String elementParam = "text=" + textOf(followingNode);
				int elementIndex = 0;
				// The item is named by its text. Missing text, or the xpath fallback, switches the
				// name to attribute=value. With no value either, it becomes "{n}", where n is the
				// node's position among the parent's descendants.
				if (elementParam.equals("text=null") || idUsed) {
					elementParam = attribute + "=" + followingNode.getPropertyValue(attribute);
					if (followingNode.getPropertyValue(attribute) == null) {
						try {
							ViewNode[] followerElements = ElementLocator.getInstance().findElements("//*", parent, false, true);
							int index = 0;
							for (ViewNode followerElement : followerElements) {
								if (followerElement.equals(followingNode)) {
									elementParam = "{" + index + "}";
									break;
								}
								index++;
							}
						} catch (Exception e) {
							_log.error(e);
						}
					} else {
						try {
							ViewNode[] followerElements = ElementLocator.getInstance().findElements("//*", parent, false, true);
							// elementIndex counts the earlier descendants that share the same
							// attribute value; for example, the third item with id "row" gets 2.
							for (ViewNode followerElement : followerElements) {
								if (followerElement.equals(followingNode)) break;
								if (followingNode.getPropertyValue(attribute).equals(followerElement.getPropertyValue(attribute))) elementIndex++;
							}
						} catch (Exception e) {
							_log.error(e);
						}
					}
				}
				try {
					
					// The list is addressed only by the parent's class name.
					device.selectListItem("class=" + parent.getPropertyValue("class"), elementParam, elementIndex);
					
					// Waits until the screen differs from the capture taken before scrolling,
					// polling every 20 ms, or 2 s when the scroll moved nothing. It then re-dumps,
					// so the next level is searched in the new layout.
					BufferedImage image = device.getScreen(false).getImage();
					long waitEnd = System.currentTimeMillis() + 2000;
					while (sameImage(device.getScreen(true).getImage(), image) && System.currentTimeMillis() < waitEnd) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
					}
					baseConsumer = device.fetchNode(CodeLoc.CL0132, new String[]{});
				} catch (Exception e) {
					_log.error("Can't list select, continueing anyway", e);
				}
				
			}
		}
		ViewNode[] elements = null;
		try {
		elements = ElementLocator.getInstance().findElements(XPathService.getInstance().captureText(originalConsumer, false, false), baseConsumer, true, false);
		} catch (Exception e) {_log.error(e);}
		if (elements == null || elements.length == 0) {
			try {
			elements = ElementLocator.getInstance().findElements(XPathService.getInstance().captureText(originalConsumer, true, false), baseConsumer, true, false);
			} catch (Exception e) {_log.error(e);}
		}
		// Only this final failure throws; scroll errors before it were logged or ignored.
		originalConsumer = elements != null && elements.length != 0 ? elements[0] : null;
		if (originalConsumer != null) {
			commandParams.put(ActionDataKey.CONSUMER, originalConsumer);
		} else {
			throw new RuntimeException("Can't find native element on follower.");
		}
	}

	private static boolean sameImage(BufferedImage a, BufferedImage b) {
		// Compares pixel by pixel. The same object, including two nulls, counts as equal, while
		// one null image or different sizes count as different.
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

	@Override
	protected boolean requiresActivitySync() {
		return true;
	}

}
