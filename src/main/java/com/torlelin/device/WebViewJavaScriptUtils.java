/*
 * Runs JavaScript against one web element on a device. The constructor resolves the element once,
 * and all three interface methods then act on it. The target can be a locator string, a WebElement
 * used as it is, or anything else, which falls back to the default web view with an empty locator.
 */
package com.torlelin.device;

import com.torlelin.image.tree.UiNode;
import com.torlelin.javascript.JavaScriptUtils;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

class WebViewJavaScriptUtils implements JavaScriptUtils {
	private Device device;
	private WebElement element;
	private int index;
	private String deviceName;
	private UiNode webView;
	private Object target;

	WebViewJavaScriptUtils(Device device, UiNode webView, int index, Object target) {
		this.device = device;
		this.webView = webView;
		this.index = index;
		this.target = target;
		// The full name is kept so that getDevice can look the device up again in the registry.
		deviceName = this.device.getFullName();
		if (target instanceof String) {
			element = this.device.findWebElement((String) target, this.index, "");
		} else if (target instanceof WebElement) {
			element = (WebElement) target;
		} else {
			Device._log.warn("Running javascript on default web view.");
			element = this.device.findWebElement("", this.index, "");
		}
	}

	@Override
	public final String evaluateScript(String script, long timeout) {
		// iOS controllers evaluate inside the web view directly. Other devices return the script
		// result as element text, limited by the given timeout.
		if (getDevice() instanceof IosDeviceController) {
			IosDeviceController iosDeviceController = (IosDeviceController) device;
			// For iOS, the web view node and the element are both passed, together with the
			// script.
			return iosDeviceController.evaluateJs(webView, element, script);
		}
		return device.getElementText(element, index, script, timeout);
	}

	@Override
	public final Rectangle getDeviceLocation() {
		Point p = element.getLocation();
		Dimension s = element.getSize();
		return new Rectangle(p.x, p.y, s.width, s.height);
	}

	@Override
	public final Device getDevice() {
		// Each call asks the registry for a device by the stored name rather than returning the
		// field, so the iOS check in evaluateScript tests that registry result.
		Device newDevice = DeviceRegistry.getInstance().createDevice(deviceName);
		return newDevice;
	}

}
