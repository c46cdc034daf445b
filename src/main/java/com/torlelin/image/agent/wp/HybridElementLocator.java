/*
 * Maps a screen point onto a coordinate inside a web browser element on a Windows Phone device.
 * findHybridElement picks the browser element from the list, turns the point into an offset from
 * that element's top-left corner and rejects points outside its bounds. It then divides the offset
 * by a zoom factor that JavaScript reads from the page, and wraps the result in a HybridWebElement
 * tagged "coordinate".
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.wp.element.WpElement;
import com.torlelin.image.tree.UiNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class HybridElementLocator {
	public static Logger log = Logger.getLogger(HybridElementLocator.class);
	public AbstractDevice device = null;

	public Point point = null;
	public boolean hybridMode = false;

	public HybridElementLocator(AbstractDevice device, Point point, UiNode parent, boolean hybridMode) {
		super();
		this.device = device;
		this.point = point;
		this.hybridMode = hybridMode;
	}

	public final HybridWebElement findHybridElement(List<WebElement> list) {
		// Returns null when the list has no web browser or no point is set.
		WebElement webElement = WindowsPhoneDevice.findTrayOrNull(list);
		if (webElement == null) {
			return null;
		}
		if (point == null) {
			return null;
		}
		// The offsets are computed before the bounds check but used only after it; a point (150,
		// 300) with the browser at (0, 100) gives the offset (150, 200).
		double webViewX = point.getX() - webElement.getLocation().x;
		double webViewY = point.getY() - webElement.getLocation().y;
		Rectangle webViewBounds = new Rectangle(webElement.getLocation().x, webElement.getLocation().y, webElement.getSize().width, webElement.getSize().height);
		// Points outside the browser's bounds give null.
		if (!webViewBounds.contains(point.getX(), point.getY())) {
			return null;
		}
		// The device must be a WindowsPhoneDevice and the element a WpElement, or these casts
		// throw ClassCastException.
		WindowsPhoneDevice dev = (WindowsPhoneDevice) device;
		// The script yields 480 divided by the page's clientWidth; with clientWidth 960 the factor
		// is 0.5, so an offset of 100 becomes 200.
		WPGeneralMsg t = WPDeviceManager.getInstance().executeJavaScript(dev, (WpElement) webElement, "result = 480 / document.documentElement.clientWidth;");
		// A script result that is not numeric makes parseDouble throw NumberFormatException.
		double zoomFactor = Double.parseDouble(t.getValue());

		webViewX = webViewX / zoomFactor;
		webViewY = webViewY / zoomFactor;

		// The int casts truncate fractional coordinates toward zero, so 200.9 becomes 200.
		HybridWebElement result = new HybridWebElement(device, "coordinate", webElement, (int) webViewX, (int) webViewY, false);
		return result;
	}

}
