/*
 * Maps web-page coordinates inside an iOS native web view to device points and sizes.
 * computePosition and computeDimension first look for a direct WKScrollView child in the element's
 * dump and use its bounds. Otherwise, the position is the element location plus scaled web
 * offsets, and the size comes from getWebViewSize, run on the BackgroundExecutor through
 * WebViewSizeCallable. On iOS 11 and later, a navigation bar offset can be added to positions.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.image.agent.appiphone.uinative.NativeUiElement;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebViewElement extends NativeCoordinateSystem {
	private static Logger _log = Logger.getLogger(WebViewElement.class);
	/**
	 * A node counts as a web view when its class or known superclass is one of these names.
	 */
	private static final Set<String> WEBVIEW_CLASS_NAMES = new HashSet<String>();

	public WebViewElement(Device device, WebElement webViewEleent) {
		super(device, webViewEleent);
	}

	static {
		WEBVIEW_CLASS_NAMES.add("WKWebView");
		WEBVIEW_CLASS_NAMES.add("WKContentView");
		WEBVIEW_CLASS_NAMES.add("WKScrollView");
	}

	@Override
	public Point computePosition(WebCoordinates webCoordinates) {
		Point navbarloc = getNavigationBarOffset();
		ViewNode dump = ((NativeUiElement) webViewElement).getDump();
		// Only direct children are checked and the first WKScrollView wins; its x is used as is,
		// and only the bar's y offset is added.
		for (ViewNode viewNode : dump.getChildren()) {
			if (viewNode.getPropertyValue("class").equals("WKScrollView")) {
				return new Point(viewNode.getBounds().getLocation().x,
						(navbarloc.getY() + viewNode.getBounds().getLocation().y));
			}
		}
		if (!isWebViewNode(dump) && webCoordinates.isScrolled()) {
			((NativeUiElement) webViewElement).clearLocation();
		}
		Point location = webViewElement.getLocation();
		int x = location.x;
		int y = location.y;
		// Web offsets are applied only when the dump is not itself a web view node, and only for
		// coordinates above zero. Example: location (0,64), web y 300, scroll offset 100 and scale
		// 2 give y = 64 + (300 - 100) * 2 = 464, and web x 50 gives x = 100, before the bar offset
		// is added.
		if (!isWebViewNode(dump)) {
			if (webCoordinates.getY() > 0) {
				y = (int) (location.y + (webCoordinates.getY() - webCoordinates.getScrollOffset()) * scale);
			}
			if (webCoordinates.getX() > 0) {
				x = (int) (location.x + webCoordinates.getX() * scale);
			}
		}
		return new Point(x + navbarloc.getX(), y + navbarloc.getY());
	}

	/**
	 * Returns (0,0) below iOS 11. The project-level setting wins; only when it is absent does the
	 * global configuration decide. The offset is the first UINavigationBar's x and its bottom
	 * edge: a bar at (0,20) with height 44 gives (0,64).
	 */
	private Point getNavigationBarOffset() {
		Point offset = new Point(0, 0);
		if (((IosAppDevice)device).isVersionAtLeast(11.0)) {
			String useNavigationBarStr =
					((IosAppDevice)device).getStringProperty(ProjectProperty.IOS_HYBRID_CONSIDER_NAVIGATION_BAR);
			boolean useNavigationBar = Boolean.parseBoolean(useNavigationBarStr);
			if (null == useNavigationBarStr) {
				useNavigationBar =
						ImageStudioConfiguration.getInstance2()
								.getBooleanProperty(ProjectProperty.IOS_HYBRID_CONSIDER_NAVIGATION_BAR);
					}
			if (useNavigationBar) {
				String xpath = "xpath=//*[@class='UINavigationBar']";
				ElementLocator instance = ElementLocator.getInstance();
				ViewNode[] elements =
						instance.findElements(xpath, ((NativeUiElement) webViewElement).getDump()
								.getFirstChild(), true, true);
				if (null != elements && elements.length > 0) {
					offset.move(elements[0].getBounds().x, elements[0].getBounds().y
							+ elements[0].getBounds().height);
				}
				_log.info(ProjectProperty.IOS_HYBRID_CONSIDER_NAVIGATION_BAR.toString()
						+ " considering offset: "
						+ offset);
			}
		}
		return offset;
	}
	private boolean isWebViewNode(ViewNode viewNode) {
		String clazz = viewNode.getPropertyValue("class");
		String knownSuperClass = viewNode.getPropertyValue("knownsuperclass");
		return WEBVIEW_CLASS_NAMES.contains(clazz) || WEBVIEW_CLASS_NAMES.contains(knownSuperClass);
	}

	@Override
	public Dimension computeDimension(WebCoordinates webCoordinates) {
		// Uses the same WKScrollView shortcut as computePosition. Otherwise the size is computed
		// on the BackgroundExecutor and get() blocks until it is done; an interrupt or a failure
		// falls back to the element's own size.
		ViewNode dump = ((NativeUiElement) webViewElement).getDump();
		for (ViewNode viewNode : dump.getChildren()) {
			if (viewNode.getPropertyValue("class").equals("WKScrollView")) {
				return new Dimension(viewNode.getBounds().getSize().width, viewNode.getBounds().getSize().height);
			}
		}
		Dimension dimension = null;
		WebViewSizeCallable widthCallable = new WebViewSizeCallable(this);
    	Future<Dimension> submitNamedCallable = BackgroundExecutor.getInstance().submitNamedCallable("WebViewWidthSubmit", widthCallable);
    	try {
			dimension = submitNamedCallable.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers can still see the interrupt after the
			// fallback size is used.
			Thread.currentThread().interrupt();
			_log.error("WebView size calculation interrupted", e);
			dimension = webViewElement.getSize();
		} catch (ExecutionException e) {
			_log.error("WebView size calculation failed", e);
			dimension = webViewElement.getSize();
		}
		return dimension;
	}

	/**
	 * Walks from the element's dump node up through its parents. It stops at a UIWebView or
	 * WKWebView class, or a UIWebView known superclass, and returns null if there is none. Which
	 * superclass property is read depends on AgentFlags.uftAddon.
	 */
	private static ViewNode findWebViewNode(WebElement webView) {
		ViewNode vn = ((NativeUiElement)webView).getDump();
		if (vn == null) {
			return null;
		}
		// If we found the WebView itself, then return it
		while (true) {
			String clazz = vn.getPropertyValue("class");
			if (clazz != null
					&& (clazz.equals("UIWebView") || clazz.equals("WKWebView"))) {
				return vn;
			}
			String knownSuperClass = vn
					.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
			if (knownSuperClass != null && knownSuperClass.equals("UIWebView")) {
				return vn;
			}
			if (vn.getParent() == null) {
				return null; // parent does not exist
			}
			vn = vn.getParent();
			if (vn == null)
				break; // parent is null
		}
		return null; // web view was not found in parents
	}

	/**
	 * Locators quoting 'UIWebView' or 'webView' mean the element is the web view, so its own size
	 * is used. Otherwise the nearest ancestor web view gives the size: the element's own size in
	 * landscape, the ancestor's bounds in portrait. With no such ancestor, a "parent webView"
	 * locator is searched, and any exception falls back to the element's size. A null locator
	 * throws before the try.
	 */
	final Dimension getWebViewSize(ExtendedDevice extendedDevice, WebElement webViewElement) {
		Dimension retDim;
		String wv_loc = ((NativeUiElement)webViewElement).getLocator();
		boolean need_wv_parent = !wv_loc.contains("'UIWebView'")
				&& !wv_loc.contains("'webView'");
		
		if (need_wv_parent) {
			_log.debug("iOS Native coordinate system - will get width of web view");
			try {
				ViewNode webDump = findWebViewNode(webViewElement);
				if (webDump != null) {
					if (((NativeUiElement)webViewElement).isLandscape()) {
						retDim = webViewElement.getSize();
					} else {
						Rectangle b = webDump.getBounds();
						retDim = new Dimension(b.width, b.height);
					}
				} else {
					// Request the WebView through its parent tree.
					String searchWebView;
					// Example: "xpath=//X timeout:5" becomes "xpath=//X parent webView timeout:5",
					// and a locator without "timeout:" has " parent webView" appended.
					if (wv_loc.contains("timeout:")) {
						searchWebView = wv_loc.replaceAll("timeout:",
								"parent webView timeout:");
					} else {
						searchWebView = wv_loc + " parent webView";
					}
					WebElement wv = extendedDevice.findWebView(searchWebView, 0, null);
					retDim = wv.getSize();
				}
			} catch (Exception e) {
				retDim = webViewElement.getSize();
			}
		} else {
			retDim = webViewElement.getSize();			
		}
		return retDim;
	}

}
