/*
 * Describes a web content area on a device screen as a read-only WebElement. The only real data is
 * a rectangle found by XPath queries over a UiNode snapshot of the screen. The rectangle is
 * computed lazily on the first call to getLocation, getSize, getRect or getBounds, then cached. If
 * no snapshot was passed in, one is fetched from the device. Android screens are matched against a
 * fixed order of landmarks, iOS screens start from the web view's parent, and other device types
 * get no rectangle. The other WebElement operations throw, except getAttribute.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

public class ChromeElement implements WebElement {
	private static final Logger _log = Logger.getLogger(ChromeElement.class);
	
	private AbstractDevice device;
	UiNode image;
	/**
	 * Null until a computation returns a rectangle, so a failed or empty result is computed again
	 * on the next call.
	 */
	private Rectangle bounds = null;
	
	public ChromeElement(AbstractDevice device, UiNode image) {
		this.device = device;
		this.image = image;
	}

	/**
	 * Fills the bounds cache. Any failure is only logged, so callers must be ready for null
	 * bounds.
	 */
	private void ensureBounds() {
		if (this.bounds != null) {
			return;
		}
		if (image == null) {
			// The fetched snapshot is kept in the field, so a later retry reuses it instead of
			// fetching again.
			image = device.getFrame2(false);
		}
		try {
			this.bounds = computeBounds(image, device);
		} catch (Exception e) {
			_log.warn("Exception during init of chrome element", e);
		}
	}
	
	/**
	 * Chooses the search by device type. Android and iOS paths may return null, and an exception
	 * thrown by the iOS path reaches the caller.
	 */
	private static Rectangle computeBounds(UiNode image, AbstractDevice device) {
		if (device.getDeviceInfo().getDeviceType().equals(
				DeviceType.ANDROID)) {
			AbstractDevice adc = device;
			UiNode uiStateDumper = image;
			Rectangle bounds = null;
			Dimension scrSize = adc.getScreenBoundsSize();
			
			UiNode [] elms;
			
			String label = AgentFlags.uftAddon ? "accessibilitylabel" : "contentDescription"; 
			{
				// First landmark is the back button: content starts at its bottom edge. For
				// example, a button at y=50 with height 100 gives y=150 and height
				// screenHeight-150. An x under 25 snaps to 0, and the width is always the full
				// screen width.
				if ((elms = XPathUtils
						.selectElements(
								"//*[@class='android.widget.ImageButton' and @" + label + "='Go back']",
								uiStateDumper, true, false)) != null && elms.length > 0) {
					int y = elms[0].getBounds().y + elms[0].getBounds().height;
					int x = (elms[0].getBounds().x < 25) ? 0 : elms[0].getBounds().x;
					bounds = new Rectangle(x, y, scrSize.width, scrSize
							.height
							- y);
				} else if ((elms = XPathUtils
						.selectElements(
								"//*[@class='android.widget.ProgressBar']",
								uiStateDumper, true, false)) != null && elms.length > 0) {
					// Content starts at the progress bar's vertical midpoint: a bar at y=200 with
					// height 10 gives y=205. In landscape the bar's width is kept, in portrait the
					// full screen width is used.
					if (adc.isLandscape()) {
						int y = elms[0].getBounds().y
								+ elms[0].getBounds().height / 2;
						bounds = new Rectangle(elms[0].getBounds().x, y,
								elms[0].getBounds().width, scrSize.height
										- y);
					} else {
						int y = elms[0].getBounds().y
								+ elms[0].getBounds().height / 2;
						bounds = new Rectangle(elms[0].getBounds().x, y,
								scrSize.width, scrSize.height - y);
					}
				} else {
					// Stays true only if no ImageView is at least 70% of the screen height or
					// width. On a 1080x1920 screen, a width of 800 passes because it is at least
					// 756. Every match overwrites bounds, so the last matching view wins.
					boolean foundChrome = true;
					if ((elms = XPathUtils.selectElements(
							"//*[@class='android.widget.ImageView']",
							uiStateDumper, true, false)) != null
							&& elms.length > 0) {
						for (UiNode imageView : elms) {
							if (imageView.getBounds().width >= scrSize.height * .7 ||
									imageView.getBounds().width >= scrSize.width * .7) {
								foundChrome = false;
								int y = imageView.getBounds().y;
								if (adc.isLandscape()) {
									bounds = new Rectangle(imageView
											.getBounds().x, y, imageView
											.getBounds().width, scrSize.height - y);
								} else {
									bounds = new Rectangle(imageView
											.getBounds().x, y, scrSize.width, scrSize.height - y);
								}
							}
						}
					}
					if (foundChrome) {
						// Last fallback takes the bounds of the WebView's parent unchanged. If
						// nothing matches, the method returns null.
						if ((elms = XPathUtils
								.selectElements(
										"//*[@class='android.webkit.WebView' or @" + label + "='Web View']/..",
										uiStateDumper, true, false)) != null
								&& elms.length > 0) {
							bounds = new Rectangle(elms[0].getBounds().x,
									elms[0].getBounds().y,
									elms[0].getBounds().width,
									elms[0].getBounds().height);
						}
					}
				}
			}
			return bounds;
		} else if (device.getDeviceInfo().getDeviceType().equals(
				DeviceType.IOS_APP)
				|| device.getDeviceInfo().getDeviceType().equals(
						DeviceType.IOS)) {
			return computeIosBounds(image, device);
		}
		return null;
	}
	
	/**
	 * Casts the device to IosDeviceController, so any other device class throws
	 * ClassCastException. The iOS 7 check is a plain prefix test on the version string.
	 */
	private static Rectangle computeIosBounds(UiNode image,
			AbstractDevice device) {
		final boolean ios7 = 
			((IosDeviceController)device).getVersion().startsWith("7.");
		UiNode[] elms;
		// Without a UIAWebView this throws IllegalStateException, which ensureBounds logs and
		// safeComputeBounds prints.
		if ((elms = XPathUtils.selectElements("//*[@class='UIAWebView']/..", image,
				true, false)) != null && elms.length > 0) {
			Rectangle r = new Rectangle(elms[0].getBounds().x,
					elms[0].getBounds().y, elms[0].getBounds().width,
					elms[0].getBounds().height);
			
			String label = AgentFlags.uftAddon ? "accessibilitylabel" : "accessibilityLabel"; 

			UiNode[] node = XPathUtils.selectElements("//*[@" + label + "='URL']",
					image, true, false);
			if (node != null && node.length > 0) {
				Rectangle youtubeBar = new Rectangle(node[0].getBounds().x,
						node[0].getBounds().y, node[0].getBounds().width,
						node[0].getBounds().height);
				// The top edge moves only when the URL element's bottom lies below the web view's
				// top. The new top is that bottom plus the hack offset.
				if (youtubeBar.y + youtubeBar.height > r.y) {
					
					node = XPathUtils
							.selectElements(
									"//*[@class='UIAWindow']/*[@class='UIAToolbar']/*[@" + label + "='Back' and @hidden='true']",
									image, true, false);
					// The base offset is 11 points times the scale factor, for example 22 at scale
					// 2.
					int hack = (int) (11 * ((IosDeviceController) device).getScaleFactor());
					boolean isYoutube = false;
					// isYoutube is set when the toolbar holds a hidden Back button, or when no
					// ReloadButton exists. In that case the offset is a fixed 4.
					if (node.length > 0) {
						isYoutube = true;
					} else if (XPathUtils
							.selectElements("//*[@" + label + "='ReloadButton']",
									image, true, false)
							.length <= 0) {
						isYoutube = true;
					}
					
					if (!isYoutube) {
						node = XPathUtils
								.selectElements(
										"//*[@class='UIAWebView']/*",
										image, true, false);
						// min_y becomes the top of the highest web view child and filters the iOS
						// 7 query. With no children it stays Integer.MAX_VALUE.
						int min_y = Integer.MAX_VALUE;
						for (UiNode child : node) {
							if (child.getBounds().y < min_y) {
								min_y = child.getBounds().y;
							}
						}
						String yProp = AgentFlags.uftAddon ? "abs_y" : "y"; 
						// More than one static text of height 64 adds 64 (on iOS 7, only texts at
						// or below min_y count). Otherwise height 33 is tried before 64. Example:
						// scale 2 with two 33-high texts gives 22+33=55.
						if (ios7) {
							node = XPathUtils
								.selectElements(
										"//*[@class='UIAWindow']/*[@class='UIAStaticText'" +
												" and @" + yProp + ">=" + min_y + " and @height=64]",
										image, true, false);
							if (node != null && node.length > 1) {
								hack += 64;
							}
						} else {
							node = XPathUtils
								.selectElements(
										"//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=33]",
										image, true, false);
							if (node != null && node.length > 1) {
								hack += 33;
							} else {
								node = XPathUtils
									.selectElements(
											"//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=64]",
											image, true, false);
								if (node != null && node.length > 1) {
									hack += 64;
								}
							}
						}
					} else {
						hack = 4; 
					}
					r.y = youtubeBar.y + youtubeBar.height + hack;
				} else if (r.height < r.width && r.y == 40) {
					r.y = 0;
				}
			}
			return r;
		} else {
			throw new IllegalStateException("Could not detect web view");
		}
	}

	/**
	 * Returns null rather than an empty array when the tree has no Android WebView.
	 */
	public static UiNode[] findWebViews(UiNode imageView) {
		UiNode[] nodes;
		if ((nodes = XPathUtils.selectElements(
				"//*[@class='android.webkit.WebView']", imageView, true,
				false)) != null && nodes.length > 0) {
			return nodes;
		}
		return null;
	}

	/**
	 * Same as findWebViews, but for UIAWebView nodes on iOS.
	 */
	public static UiNode[] findUiaWebViews(UiNode imageView) {
		UiNode[] nodes;
		if ((nodes = XPathUtils.selectElements(
				"//*[@class='UIAWebView']", imageView, true,
				false)) != null && nodes.length > 0) {
			return nodes;
		}
		return null;
	}
	
	/**
	 * Computes fresh bounds on every call without touching any cache. It prints the exception and
	 * returns null on failure.
	 */
	public static Rectangle safeComputeBounds(UiNode image,
			AbstractDevice device) {
		try {
			return computeBounds(image, device);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Point getLocation() {
		ensureBounds();
		if (bounds == null) {
			return null;
		}
		return new Point(bounds.x, bounds.y);
	}

	@Override
	public org.openqa.selenium.Dimension getSize() {
		ensureBounds();
		if (bounds == null) {
			return null;
		}
		return new org.openqa.selenium.Dimension(bounds.width, bounds.height);
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		ensureBounds();
		if (bounds == null) {
			return null;
		}
		return new org.openqa.selenium.Rectangle(bounds.x, bounds.y, bounds.height, bounds.width);
	}

	/**
	 * Returns the cached AWT rectangle itself, possibly null, so changes made by a caller alter
	 * the cached value.
	 */
	public final Rectangle getBounds() {
		ensureBounds();
		return this.bounds;
	}

	@Override
	public String getAttribute(String name) {
		// Only the "method:getScale" name has an answer, a fixed "1.0". Every other name gives
		// null.
		if ("method:getScale".equals(name)) {
			return "1.0";
		}
		return null;
	}

	//Currently not supported. 
	@Override
	public void click() {
		throw new RuntimeException("not supported");
	}

	@Override
	public void submit() {
		throw new RuntimeException("not supported");
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		throw new RuntimeException("not supported");
	}

	@Override
	public void clear() {
		throw new RuntimeException("not supported");
	}

	@Override
	public String getTagName() {
		throw new RuntimeException("not supported");
	}

	@Override
	public boolean isSelected() {
		throw new RuntimeException("not supported");
	}

	@Override
	public boolean isEnabled() {
		throw new RuntimeException("not supported");
	}

	@Override
	public String getText() {
		throw new RuntimeException("not supported");
	}

	@Override
	public List<WebElement> findElements(By by) {
		throw new RuntimeException("not supported");
	}

	@Override
	public WebElement findElement(By by) {
		throw new RuntimeException("not supported");
	}

	@Override
	public boolean isDisplayed() {
		throw new RuntimeException("not supported");
	}

	@Override
	public String getCssValue(String propertyName) {
		throw new RuntimeException("not supported");
	}

	@Override
	public <X> X getScreenshotAs(OutputType<X> target) {
		throw new RuntimeException("not supported");
	}
	
}
