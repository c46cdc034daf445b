/*
 * Holds a web page dump parsed from JSON and flattened into a list of its interesting elements,
 * with the scale and origin that place them on the device screen. The constructor parses the dump
 * and runs collectChildren, which fills elements and shifts iframe contents into page coordinates.
 * It then derives scale from the root width and the text view width.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.ChromeElement;
import com.torlelin.device.DeviceType;
import com.torlelin.logging.LoggerFactory;

import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class WebDump {
	private static Logger _log = LoggerFactory.getLogger(WebDump.class);
	public WebElement webViewElement;
	public WebDumpElement root = new WebDumpElement();
	public List<WebDumpElement> elements = new LinkedList<WebDumpElement>();
	private int screenWidth = -1;
	public double scale = 1.0;
	public double baseScale = 1.0; // In case scale changes according to the internal scale 
	public int originX = -1;
	public int originY = -1;
	private int offsetLeft = 0;
	private int offsetTop = 0;

	public WebDump(String dump, int originX, int originY, int textViewX, int textViewY, DeviceType deviceType, WebElement webViewElement) {
		this.root = WebDumpElement.deserialize(dump);
		this.screenWidth = (int)this.root.w;
		this.offsetLeft = (int)this.root.x;
		this.offsetTop = (int)this.root.y;
		collectChildren(this.root.getChildren(), null);
		this.originX = originX;
		this.originY = originY;

		if (webViewElement instanceof ChromeElement) {
			if(deviceType.equals(DeviceType.IOS) || (deviceType.equals(DeviceType.IOS_APP))) {
				Rectangle info = ((ChromeElement)webViewElement).getBounds();
				this.originX = info.x;
				this.originY = info.y;
			}
		}
		
		// Floating-point division: a root width of 1080 over a textViewX of 360 gives a scale of
		// 3.0.
		scale = (double)this.screenWidth / textViewX;
		this.webViewElement = webViewElement;
		baseScale = scale;
		
		// For iOS without a ChromeElement, the root's positive offsets, divided by scale, are
		// added to the origin. With offsetTop 60 and scale 3.0, originY grows by 20.
		if (!(webViewElement instanceof ChromeElement) && (deviceType.equals(DeviceType.IOS) || (deviceType.equals(DeviceType.IOS_APP)))) {
			if (this.offsetTop > 0) {
				this.originY = (int) (originY + (this.offsetTop / scale));
			}
			if (this.offsetLeft > 0) {
				this.originX = (int) (originX + (this.offsetLeft / scale));
			}
		}
	}

	public WebDump(String dump, int originX, int originY, int textViewX, int textViewY, DeviceType deviceType, WebElement element, double devicePixelRatio) {
		this(dump, originX, originY, textViewX, textViewY, deviceType, element);
		
		// Overrides the width-based scale (a ratio of 2 gives 0.5), but the iOS origin shift above
		// has already used the width-based value.
		scale = 1.0 / devicePixelRatio;
		baseScale = 1.0 / devicePixelRatio;
	}

	private void collectChildren(final WebDumpElement[] children,
			WebDumpElement iFrame) {
		for (WebDumpElement webDumpElement : children) {
			// A stub marker of zero or more skips the element and its whole subtree.
			if (webDumpElement.__s4un__ >= 0) {
				continue;
			}
			
			if (iFrame != null) {
				// Offsets build up through nested iframes, since an inner iframe's x was shifted
				// before its children use it. An iframe at x 100 with scrollLeft 20 moves a child
				// at x 30 to 110.
				webDumpElement.x = webDumpElement.x + iFrame.x - iFrame.scrollLeft;
				webDumpElement.y = webDumpElement.y + iFrame.y - iFrame.scrollTop;
			}
			
			if (webDumpElement.isInteresting()) {
				elements.add(webDumpElement);
			}
			try {
				if (webDumpElement.nN.equalsIgnoreCase("iframe")) {
					collectChildren(webDumpElement.getChildren(), webDumpElement);
				} else {
					collectChildren(webDumpElement.getChildren(), iFrame);
				}
			} catch (Exception e) {
				_log.error("Null-reference while processing an iframe element", e);
			}
		}
	}
}
