/*
 * Supplies a read-only WebElement whose only real content is the screen rectangle of a web view
 * region, worked out from a view dump. Every getter calls loadBounds, which fetches a dump if none
 * was given, runs the Android or iOS detection and caches the rectangle in bounds. Android
 * detection tries the dump's web view node, then the browser toolbar shadow, then wide image views
 * or a progress bar. iOS detection starts from the first web view node and moves its top below the
 * URL bar and header. Static helpers also serve callers directly, and interaction methods throw.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.xpath.DumpTarget;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.ProgressReporter;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.springframework.util.CollectionUtils;

public class ChromeWebElement implements WebElement {
	private static final Logger _log = Logger.getLogger(ChromeWebElement.class);

	Device device;
	/**
	 * Dump root searched by every detection step; when null, loadBounds fills it with a fresh dump
	 * from device.
	 */
	ViewNode searchElement;
	/**
	 * Cached detection result; stays null until detection yields a rectangle, so a null result or
	 * a thrown detection is retried on the next getter call.
	 */
	private Rectangle bounds = null;

	/**
	 * Candidate header heights, tried in this order by detectHeaderHeight and findWebViewHeight;
	 * the first that matches wins.
	 */
	public static List<Integer> WEBVIEW_HEIGHTS = Arrays.asList(33, 64, 96, 110);

	/**
	 * These two expressions select window-level static text of height 33 or 64; with
	 * AgentFlags.uftAddon set, dev_height is matched instead of height.
	 */
	public static final String HEIGHT_33_XPATH = AgentFlags.uftAddon
			? "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=33]"
			: "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=33]";
	public static final String HEIGHT_64_XPATH = AgentFlags.uftAddon
			? "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=64]"
			: "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=64]";

	public ChromeWebElement(Device device, ViewNode searchElement) {
		this.device = device;
		this.searchElement = searchElement;
	}

	/**
	 * Landscape means the detected width exceeds the height; false when no rectangle was detected,
	 * while detection exceptions propagate through getSize.
	 */
	public boolean isLandscape() {
		Dimension size = getSize();
		if (size == null) {
			return false;
		}
		return size.width > size.height;
	}

	public ViewNode getSearchElement() {
		return searchElement;
	}

	/**
	 * Builds a web dump and merges it into objectTree over the screen rectangle, after marking
	 * every android.webkit.WebView node in searchElement invisible. Failures are only logged, and
	 * progressReporter is disposed on every path.
	 */
	public static void dumpChromeWebView(AndroidDevice device, DumpTarget objectTree,
			ViewNode searchElement, ProgressReporter progressReporter) {
		ChromeWebElement chromeWebElement = new ChromeWebElement(device, searchElement);
		try {
			WebDumpLoader webDumpLoader = HybridWebElement.createWebDump(device, chromeWebElement, progressReporter);
			if (webDumpLoader != null) {
				try {
					// Failure to hide the native web views is logged and does not stop the merge
					// below.
					ViewNode[] webViewElements = findAndroidWebViews(searchElement);
					if (webViewElements != null) {
						for (ViewNode webViewElement : webViewElements) {
							webViewElement.setVisible(false);
						}
					}
				} catch (Exception e) {
					_log.error("Failed to get webView Elements. ", e);
				}
				objectTree.update(webDumpLoader, device.getScreenRectangle());
			}
		} catch (InternalException e) {
			_log.error("Chrome web dump failure; " + e.getMessage());
		} catch (Exception e) {
			_log.error("Failed to get chrome web dump ", e);
		} finally {
			progressReporter.dispose();
		}
	}

	private void loadBounds() {
		if (bounds != null) {
			return; // already loaded bounds.
		}
		// Without a dump, an ExtendedDevice gets one filtered to nodes carrying class,
		// knownSuperClass, height, onScreen or accessibilityLabel; other devices use getDump
		// without options.
		if (searchElement == null) {
			if (device instanceof ExtendedDevice) {
				DumpOptions dumpOptions = DumpOptions.builder()
						.useFilter(true)
						.codeLoc(CodeLoc.CL0120)
						.filter("//*[@class or @knownSuperClass or @height or @onScreen or @accessibilityLabel]")
						.build();
				searchElement = ((ExtendedDevice) device).getDump(dumpOptions);
			} else {
				searchElement = device.getDump(CodeLoc.CL0126);
			}
		}
		bounds = detectWebViewRect(searchElement, device);
	}

	/**
	 * Any device type other than ANDROID, IOS_APP or IOS yields null, which leaves bounds unset.
	 */
	private static Rectangle detectWebViewRect(ViewNode searchElement, Device device) {
		Rectangle bounds = null;
		if (device.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
			bounds = detectAndroidWebViewRect(searchElement, device);
		} else if (device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP)
				|| device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS)) {
			bounds = detectIosWebViewRect(searchElement, device);
		}
		return bounds;
	}

	/**
	 * Requires device to be an AndroidDeviceController, or the cast fails. Tries the dump's web
	 * view first, then the toolbar-shadow or fallback route, and throws InternalException with
	 * ELEMENT_IDENTIFICATION when both return null.
	 */
	private static Rectangle detectAndroidWebViewRect(ViewNode searchElement, Device device) {
		Rectangle bounds = null;
		java.awt.Dimension screenSize = ((AndroidDeviceController) device).getDisplaySize();
		bounds = detectChromeRectFromDisplay(searchElement, screenSize);
		if (bounds != null) {
			return bounds;
		}
		bounds = detectChromeRect(searchElement, device, screenSize);
		if (bounds == null) {
			throw new InternalException(null, "Failed to identify chrome webView rectangle", "ELEMENT_IDENTIFICATION");
		}
		return bounds;
	}

	private static Rectangle detectChromeRect(ViewNode searchElement, Device device, java.awt.Dimension screenSize) {
		Rectangle bounds = null;
		// From Android 5.0 on, the area starts at the top of the toolbar_shadow node, from x 0,
		// with full screen width and full screen height: a 1080x1920 display with the shadow at y
		// 210 gives (0, 210, 1080, 1920).
		if (((AndroidDeviceController) device).getAndroidVersion() >= 5.0) {
			bounds = findRectByXpath(searchElement, "//*[@resource-id='com.android.chrome:id/toolbar_shadow']", 0);
			if (bounds != null) {
				bounds = new Rectangle(0, bounds.y, screenSize.width, screenSize.height);
			}
		} else {
			bounds = detectFallbackRect(searchElement, device, screenSize);
		}
		return bounds;
	}

	/**
	 * Returns the bounds of the match at nodeIndex, or null when there are fewer than nodeIndex +
	 * 1 matches.
	 */
	private static Rectangle findRectByXpath(ViewNode parent, String xpathExpression, int nodeIndex) {
		ViewNode[] nodes = ElementLocator.getInstance().findElements(xpathExpression, parent, true, false);
		return (nodes != null && nodes.length > nodeIndex) ? nodes[nodeIndex].getBounds() : null;
	}

	/**
	 * Needs searchElement to be an AutomatorNodeElement. Prefers its web view node, else the first
	 * node whose knownSuperClass is android.webkit.WebView. Returns null when neither exists or
	 * when a toolbar node shares the web view's top, which sends the caller on to
	 * detectChromeRect; otherwise (0, web view top, screen width, screen height).
	 */
	private static Rectangle detectChromeRectFromDisplay(ViewNode searchElement, java.awt.Dimension screenSize) {
		Rectangle bounds = null;
		ViewNode webView = ((AutomatorNodeElement) searchElement).getWebViewNode();
		if (webView != null) {
			bounds = webView.getBounds();
		} else {
			bounds = findRectByXpath(searchElement, "//*[@knownSuperClass='android.webkit.WebView']", 0);
		}
		if (bounds == null) {
			return null;
		}
		Rectangle toolbarRectangle = findRectByXpath(searchElement, "xpath=//*[@id='toolbar']", 0);
		if (toolbarRectangle != null && bounds.y == toolbarRectangle.y) {
			return null;
		}
		return new Rectangle(0, bounds.y, screenSize.width, screenSize.height);
	}

	/**
	 * Looks for an ImageView at least 70% as wide as the screen's height or width: on 1080x1920
	 * the limits are 1344 and 756, so width 1080 qualifies. The loop does not stop, so the last
	 * qualifying view decides; image views that exist but none qualifying give null.
	 */
	private static Rectangle detectFallbackRect(ViewNode searchElement, Device device, java.awt.Dimension screenSize) {
		Rectangle bounds = null;
		ViewNode[] imageViews = ElementLocator.getInstance().findElements("//*[@class='android.widget.ImageView']",
				searchElement, true, false);
		if (imageViews != null && imageViews.length > 0) {
			for (ViewNode imageView : imageViews) {
				if (imageView.getBounds().width >= (screenSize.height * 0.7)
						|| imageView.getBounds().width >= (screenSize.width * 0.7)) {
					int imageViewY = imageView.getBounds().y;
					int imageViewX = imageView.getBounds().x;
					// Portrait spans the screen width from the image's top to the screen bottom,
					// so y 150 gives (x, 150, 1080, 1770); landscape keeps the image's width.
					if (device.isLandscape()) {
						bounds = new Rectangle(imageViewX, imageViewY, imageView.getBounds().width,
								screenSize.height - imageViewY);
					} else {
						bounds = new Rectangle(imageViewX, imageViewY, screenSize.width, screenSize.height - imageViewY);
					}
				}
			}
		} else { // when there is no imageView, use the progress bar.
			ViewNode[] progressBars = ElementLocator.getInstance().findElements("//*[@class='android.widget.ProgressBar']",
					searchElement, true, false);
			// The area starts halfway down the first progress bar with integer division: y 100 and
			// height 9 give top 104 and height screenSize.height - 104.
			if (progressBars != null && progressBars.length > 0) {
				if (device.isLandscape()) {
					int top = progressBars[0].getBounds().y + (progressBars[0].getBounds().height / 2);
					bounds = new Rectangle(progressBars[0].getBounds().x, top, progressBars[0].getBounds().width,
							screenSize.height - top);
				} else {
					int top = progressBars[0].getBounds().y + (progressBars[0].getBounds().height / 2);
					bounds = new Rectangle(progressBars[0].getBounds().x, top, screenSize.width, screenSize.height - top);
				}
			}
		}
		return bounds;
	}

	/**
	 * Copies the first web view node's bounds and then moves only the top edge; width and height
	 * stay those of the web view. Throws IllegalStateException when findWebElements returns null
	 * or nothing.
	 */
	private static Rectangle detectIosWebViewRect(ViewNode searchElement, Device device) {
		Rectangle bounds = null;
		ViewNode[] webViewElements = findWebElements(searchElement, device.getDeviceInfo().getSoftwareVersion());
		if (webViewElements != null && webViewElements.length > 0) {
			bounds = new Rectangle(webViewElements[0].getBounds().x, webViewElements[0].getBounds().y,
					webViewElements[0].getBounds().width, webViewElements[0].getBounds().height);

			// try to find url; if cant find - do not change the default rectangle anyway
			String labelAttribute = AgentFlags.uftAddon ? "accessibilitylabel" : "accessibilityLabel";
			String xPathExpression = "//*[@" + labelAttribute + "='URL']";
			ViewNode[] urlNodes = ElementLocator.getInstance().findElements(xPathExpression, searchElement, true, false);
			// Without a URL node the web view's own bounds are returned unchanged.
			if (urlNodes != null && urlNodes.length > 0) {
				Rectangle urlBounds = new Rectangle(urlNodes[0].getBounds().x, urlNodes[0].getBounds().y,
						urlNodes[0].getBounds().width, urlNodes[0].getBounds().height);

				if (urlBounds.y + urlBounds.height > bounds.y) { // URL bar reaches into the web view
					ViewNode searchField = null;
					// Where isScaleSupported(11.0) holds, the URL node with the most URL-labelled
					// nodes below its children is picked and its parent taken as the search field;
					// ties keep the earlier node since the comparison is strict.
					if (((ExtendedDevice) device).isScaleSupported(11.0)) {
						// find the urlNode with the most matching sub-nodes
						int numOfSubNodes = -1;
						xPathExpression = "./*" + xPathExpression;
						for (ViewNode urlNode : urlNodes) {
							ViewNode[] urlSubNodes = ElementLocator.getInstance().findElements(xPathExpression, urlNode,
									true, false);
							if (urlSubNodes != null && urlSubNodes.length > numOfSubNodes) {
								numOfSubNodes = urlSubNodes.length;
								searchField = urlNode.getParent();
							}
						}
					}

					// The area then starts right below the search field: a field at y 44 with
					// height 50 gives top 94.
					if (searchField != null) {
						Rectangle searchFieldBounds = searchField.getBounds();
						bounds.y = searchFieldBounds.y + searchFieldBounds.height;
					} else {
						// Search for a hidden "Back" button
						ViewNode[] backButtons = ElementLocator.getInstance().findElements("//*[@class='UIAWindow']/*[@class='UIAToolbar']/*[@"
										+ labelAttribute + "='Back' and @hidden='true']", searchElement, true, false);
						// The header starts at computeToolbarOffset; a hidden Back button, or the
						// absence of any ReloadButton node, replaces the whole header height with
						// 4.
						int headerHeight = computeToolbarOffset((ExtendedDevice) device);
						boolean detectionFailed = backButtons.length > 0 ? true : false;
						if (!detectionFailed) {
							ViewNode[] reloadButtons = ElementLocator.getInstance().findElements(
									"//*[@" + labelAttribute + "='ReloadButton']", searchElement, true, false);
							detectionFailed = reloadButtons.length >= 1 ? false : true;
						}

						if (!detectionFailed) {
							ViewNode[] webElements = findWebElements(searchElement, device.getDeviceInfo().getSoftwareVersion());
							// Topmost y among all web view nodes, used as the lower bound on y for
							// the 64-high static texts.
							int webViewMinVisibleY = Integer.MAX_VALUE;
							for (ViewNode node : webElements) {
								if (node.getBounds().y < webViewMinVisibleY) {
									webViewMinVisibleY = node.getBounds().y;
								}
							}
							String yAttributeName = AgentFlags.uftAddon ? "dev_y" : "y";
							String heightAttributeName = AgentFlags.uftAddon ? "dev_height" : "height";
							// On OS 7.0, as versionMatches judges it, 64 is added when more than
							// one window-level static text of height 64 lies at or below the web
							// view top.
							if (NumberUtils.versionMatches(device.getDeviceInfo().getOsVersion(), 7.0)) {
								String[] xpaths = { "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @" + yAttributeName + ">="
												+ webViewMinVisibleY + " and @" + heightAttributeName + "=64]" };
								for (String xpath : xpaths) {
									ViewNode[] heightNodes = ElementLocator.getInstance().findElements(xpath, searchElement, true, false);
									if (heightNodes != null && heightNodes.length > 1) {
										headerHeight += 64;
										break;
									}
								}
							} else {
								// Otherwise a height from findWebViewHeight is preferred; failing
								// that, detectHeaderHeight adds its result, which may be 0.
								Optional<Integer> detectedHeight = findWebViewHeight(searchElement);
								if (detectedHeight.isPresent()) {
									headerHeight += detectedHeight.get();
								} else {
									headerHeight += detectHeaderHeight(searchElement);
								}

								// Only when findWebViewHeight found nothing and the device
								// supports scale 10.0 is the height of the first bookmark text
								// node added too.
								if ((!detectedHeight.isPresent()) && (device != null)
										&& (((ExtendedDevice) device).isScaleSupported(10.0))) {
									String bookmarkXpath = "//*[@text='Apple bookmark']";
									ViewNode[] appleNodeList = ElementLocator.getInstance().findElements(bookmarkXpath,
											searchElement, true, false);
									if (appleNodeList != null && appleNodeList.length > 0) {
										headerHeight += appleNodeList[0].getBounds().height;
									}
								}
							}
						} else {
							headerHeight = 4;
						}
						// Example: scale 2 gives offset 22; a URL bar at y 40 with height 30 plus
						// a detected height of 64 gives top 40 + 30 + 86 = 156.
						bounds.y = urlBounds.y + urlBounds.height + headerHeight;
					}
				} else { // landscape web view at y=40 starts from the top
					// Here the URL bar ends at or above the web view top; only a web view wider
					// than tall at exactly y 40 is moved to y 0.
					if (bounds.height < bounds.width) {
						if (bounds.y == 40) {
							bounds.y = 0;
						}
					}
				}
			}
		} else {
			throw new IllegalStateException("Could not detect web view");
		}
		return bounds;
	}

	/**
	 * Returns the first of WEBVIEW_HEIGHTS held by more than one window-level static text, or 0;
	 * one 33-high and two 64-high texts give 64.
	 */
	protected static int detectHeaderHeight(ViewNode searchElement) {
		int headerHeight = 0;
		String format = AgentFlags.uftAddon
				? "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=%d]"
				: "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=%d]";

		for (int height : WEBVIEW_HEIGHTS) {
			String xpath = String.format(format, height);
			ViewNode[] nodesList = ElementLocator.getInstance().findElements(xpath, searchElement, true, false);
			if (nodesList != null && nodesList.length > 1) {
				headerHeight = height;
				break;
			}
		}
		return headerHeight;
	}

	/**
	 * Returns the first of WEBVIEW_HEIGHTS matched by exactly one child of a UIAWebView's
	 * great-grandparent; two or more matches do not count, unlike in detectHeaderHeight.
	 */
	protected static Optional<Integer> findWebViewHeight(ViewNode searchElement) {
		String expr = AgentFlags.uftAddon
				? "//*[@class='UIAWebView']/../../../*[@dev_height='_REPLACE_HEIGHT_']"
				: "//*[@class='UIAWebView']/../../../*[@height='_REPLACE_HEIGHT_']";
		Optional<Integer> height = Optional.empty();

		for (int h : WEBVIEW_HEIGHTS) {
			String xpath = expr.replace("_REPLACE_HEIGHT_", ((Integer) h).toString());
			ViewNode[] nodesList = ElementLocator.getInstance().findElements(xpath, searchElement, true, false);
			if (nodesList != null && nodesList.length == 1) {
				height = Optional.of(h);
				break;
			}
		}
		return height;
	}

	/**
	 * Scales a base of 11 by device.getScale() and truncates: scale 2 gives 22, scale 2.5 gives
	 * 27.
	 */
	private static int computeToolbarOffset(ExtendedDevice device) {
		final int offset;
		final double stdOffset = 11.0;
		offset = (int) (stdOffset * device.getScale());
		return offset;
	}

	/**
	 * Returns null rather than an empty array when no android.webkit.WebView node exists.
	 */
	private static ViewNode[] findAndroidWebViews(ViewNode searchElement) {
		final String xpath = "//*[@class='android.webkit.WebView']";
		ViewNode[] webViews = ElementLocator.getInstance().findElements(xpath, searchElement, true, false);
		if (webViews != null && webViews.length > 0) {
			return webViews;
		}
		return null;
	}

	/**
	 * Chooses the lookup by major iOS version: 5 to 8 take each UIAWebView's parent; 9 and 10 try
	 * non-instrumented web views, then class names; any other major, including 0 when nothing
	 * parses, tries non-instrumented web views, then the WebView label. An exception is logged at
	 * debug level and nodesList is returned as it stood.
	 */
	public static ViewNode[] findWebElements(ViewNode elem, String softwareVersion) {
		ViewNode[] nodesList = null;
		try {
			String xpath = null;
			int[] versionAsArray = NumberUtils.parseVersion(softwareVersion);
			int majorVersion = versionAsArray.length > 0 ? versionAsArray[0] : 0;
			switch (majorVersion) {
			case 5:
			case 6:
			case 7:
			case 8:
				xpath = "//*[@class='UIAWebView']/..";
				break;
			case 9:
			case 10:
				nodesList = collectWebElements(elem);
				if (nodesList == null) {
					xpath = "//*[@class='UIAWebView' or @class='WebView' or @class='UIWebView']";
				}
				break;
			default:
				nodesList = collectWebElements(elem);
				if (nodesList == null) {
					xpath = AgentFlags.uftAddon
							? "//*[@accessibilitylabel='WebView']"
							: "//*[@accessibilityLabel='WebView']";
				}
				break;
			}
			if (xpath != null) {
				nodesList = ElementLocator.getInstance().findElements(xpath, elem, true, false);
			}
		} catch (Exception e) {
			_log.debug(e.getMessage());
		}
		return nodesList;
	}

	/**
	 * A null or empty collection becomes null, which makes findWebElements fall back to an xpath.
	 */
	private static ViewNode[] collectWebElements(ViewNode elem) {
		ViewNode[] nodesList;
		Collection<ViewNode> webViews = WebViewHelper.getNonInstrumentedWebViews(elem);
		nodesList = CollectionUtils.isEmpty(webViews) ? null : webViews.toArray(new ViewNode[webViews.size()]);
		return nodesList;
	}

	/**
	 * Unlike the getters, this catches any detection failure, logs it and returns null.
	 */
	public static Rectangle getChromeRectangle(ViewNode searchElement, Device device) {
		Rectangle webViewBounds = null;
		try {
			webViewBounds = detectWebViewRect(searchElement, device);
		} catch (Exception e) {
			_log.error("Failed to get chrome rectangle", e);
		}
		return webViewBounds;
	}

	// --- WebElement methods ---

	@Override
	public Point getLocation() {
		// Returns null when detection produced no rectangle; detection exceptions propagate.
		loadBounds();
		return bounds == null ? null : new Point(bounds.x, bounds.y);
	}

	@Override
	public Dimension getSize() {
		loadBounds();
		return bounds == null ? null : new Dimension(bounds.width, bounds.height);
	}

	/**
	 * Returns the cached instance itself, so changing it changes what later getters report.
	 */
	public Rectangle getBounds() {
		loadBounds();
		return bounds;
	}

	/**
	 * Passing null makes the next getter run detection again.
	 */
	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	@Override
	public String getAttribute(String name) {
		// Only method:getScale is answered, always with 1.0; any other name yields null.
		if ("method:getScale".equals(name)) {
			return "1.0";
		}
		return null;
	}

	// --- Unsupported methods ---

	@Override
	public void click() {
		// This and every method below except getRect throw RuntimeException with "not supported".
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
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		throw new RuntimeException("not supported");
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// Combines getLocation and getSize, each of which may run detection and may return null.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}
}
