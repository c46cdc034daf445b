/*
 * Positions a web view element in native coordinates. create returns an IosWebViewElement when the
 * device's iOS model is iPhone10_3 or iPhone10_6, and this class otherwise. Here the position is
 * the top-left of the element's bounds, and the web coordinates passed in are not used.
 */
package com.torlelin.device;

import com.torlelin.device.ios.IosDeviceModel;

import java.awt.Rectangle;

import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class NativeWebViewElement extends NativeCoordinateSystem {

	public static NativeCoordinateSystem create(Device device, WebElement webElement) {
		return isIphone10Device(device) ? new IosWebViewElement(device, webElement) : new NativeWebViewElement(device, webElement);
	}

	NativeWebViewElement(Device device, WebElement webViewEleent) {
		super(device, webViewEleent);
	}

	@Override
	public Point computePosition(WebCoordinates webCoordinates) {
		// The element must be a ChromeWebElement, or the cast throws ClassCastException.
		Rectangle bounds = ((ChromeWebElement) webViewElement).getBounds();
		return new Point(bounds.x, bounds.y);
	}

	private static boolean isIphone10Device(Device device) {
		DeviceInfoImpl deviceInfo = device.getDeviceInfo();
		IosDeviceModel iosModel = deviceInfo.getIosModel();
		return iosModel == IosDeviceModel.iPhone10_3 || iosModel == IosDeviceModel.iPhone10_6;
	}
}
