/*
 * Loads a web dump for a web element inside the constructor, blocking the caller until the
 * background fetch ends. It prepares the device's image-provider bridge, submits a
 * WebDumpCallable, and waits for the source string. It then deserializes the string into
 * rootElement, passes the root geometry to the bridge, and flattens the interesting descendants
 * into elements, applying iframe offsets.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.HybridWebElement;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WebDumpLoader {

	private static Logger _log = com.torlelin.logging.LoggerFactory.getLogger(WebDumpLoader.class);
	WebDumpElement rootElement = new WebDumpElement();
	List<WebDumpElement> elements = new LinkedList<WebDumpElement>();
	private com.torlelin.device.WebElementMapper bridge;
	com.torlelin.device.DeviceType type = null;
	public String source;

	public WebDumpLoader(com.torlelin.device.AbstractDevice device, WebElement webElement, com.torlelin.image.tree.UiNode viewNode, com.torlelin.utils.ProgressReporter helper) {
		type = device.getDeviceType();
		bridge = device.getImageProvider();
		// The bridge receives the element before the fetch is submitted.
		bridge.setElement(webElement);
		HybridWebElement.initScripts();

		WebDumpCallable callable = new WebDumpCallable(this, device, webElement, viewNode, helper);
		Future<String> future = BackgroundExecutor.getInstance().submitNamedCallable("FetchWebDumpSubmit", callable);
		try {
			// Blocks until the callable finishes. On interruption or failure, source stays null,
			// so rootElement remains the default empty element and elements stays empty.
			source = future.get();
		} catch (InterruptedException | ExecutionException e) {
			_log.warn("Failed to fetch web dump ", e);
		}

		if (source != null) {
			rootElement = WebDumpElement.deserialize(source);
			// The root geometry is truncated to int; for example, an x of 12.8 becomes 12.
			bridge.setDump((int) rootElement.getX(), (int) rootElement.getY(), (int) rootElement.getW(), (int) rootElement.getH(), false, 0, rootElement.getDevicePixelRatio(), rootElement);
			collectElements(rootElement.getChildren(), null);
		}
	}

	private void collectElements(WebDumpElement[] elementchildren, WebDumpElement webdumpparentelement) {
		for (WebDumpElement element : elementchildren) {
			// An element whose stub property is 0 or more is skipped together with its whole
			// subtree.
			if (element.getStubProperty() >= 0)
				continue;
			// coordinates inside an iframe are relative to the frame's scrolled origin
			if (webdumpparentelement != null) {
				// Example: a child at x 10 inside an iframe at x 100 with scrollLeft 30 becomes 10
				// + 100 - 30 = 80. An iframe's own coordinates are adjusted before recursing, so
				// offsets add up through nested frames.
				element.setX(element.getX() + webdumpparentelement.getX() - webdumpparentelement.getScrollLeft());
				element.setY(element.getY() + webdumpparentelement.getY() - webdumpparentelement.getScrollTop());
			}
			if (element.isInteresting()) {
				elements.add(element);
			}
			try {
				// Only an iframe becomes the new offset parent; other elements pass the current
				// frame down, so each element is offset by its nearest enclosing iframe.
				if (element.getnN().equalsIgnoreCase("iframe"))
					collectElements(element.getChildren(), element);
				else
					collectElements(element.getChildren(), webdumpparentelement);
			} catch (Exception e) {
				// An exception while walking a subtree is logged, and the loop continues with the
				// next sibling.
				_log.error("Null-reference while processing an iframe element", e);
			}
		}
	}

	public WebDumpElement getRootElement() {
		return rootElement;
	}

	public List<WebDumpElement> getElements() {
		return elements;
	}

	public WebElement getWebViewElement() {
		return bridge.getWebViewElement();
	}

	public com.torlelin.device.WebElementMapper getBridge() {
		return bridge;
	}

}
