/*
 * Runs scripts against one web view of a device. The constructor stores the device, node, index
 * and source, then resolves the web view once. evaluateScript, getDeviceLocation and later calls
 * all reuse that web view. The device itself is looked up again by name each time getDevice is
 * called.
 */
package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.javascript.JavaScriptUtils;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

class WebViewScriptContext implements JavaScriptUtils {
	
	final AbstractDevice owner;
	final ViewNode dumpNode;
	final int index;
	final Object source;
	WebElement webView;
	Map<String, String> scriptContext;

	String deviceName;
	
	WebViewScriptContext(AbstractDevice owner, ViewNode dumpNode, int index, Object source) {
		this.owner = owner;
		this.dumpNode = dumpNode;
		this.index = index;
		this.source = source;
		deviceName = owner.getFullName();
		// Must stay after the field assignments above, because resolveWebView reads owner, index,
		// source and dumpNode.
		webView = resolveWebView();
		scriptContext = new LinkedHashMap<String, String>();
	}

	@Override
	public String evaluateScript(String script, long timeout) {
		// Extended devices also get the dump node with the script; other devices only get the web
		// view and its index.
		if (owner instanceof ExtendedDevice) {
			return ((ExtendedDevice) owner).getWebText(dumpNode, webView, index, script, timeout);
		}
		return owner.getElementText(webView, index, script, timeout);
	}

	/**
	 * A String source is a lookup key passed with the dump node. A WebElement is used as is. Any
	 * other source, null included, falls back to the device's default web view after a warning.
	 */
	private WebElement resolveWebView() {
		if (source instanceof String) {
			return owner.findWebView((String) source, index, "", dumpNode);
		} else if (source instanceof WebElement) {
			return (WebElement) source;
		} else {
			AbstractDevice._log.warn("Running javascript on default web view.");
			return owner.findWebView("", index, "");
		}
	}

	@Override
	public Rectangle getDeviceLocation() {
		// The on-screen bounds are built from the element's current location and size, in the
		// order x, y, width, height.
		Point location = webView.getLocation();
		
        Dimension size = webView.getSize();
		return new Rectangle(location.x, location.y, size.width, size.height);
	}

	@Override
	public Device getDevice() {
		// Uses the name captured in the constructor, so a device created or replaced under that
		// name since then is still found.
		com.torlelin.device.adb.DeviceManager deviceManager = com.torlelin.device.adb.DeviceManager.getInstance();
		Device device = deviceManager.findOrCreateDevice(deviceName);
		return device;
	}

	public Map<String, String> getScriptContext() {
		return scriptContext;
	}
}
