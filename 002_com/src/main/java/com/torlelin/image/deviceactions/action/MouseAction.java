/*
 * Base for pointer actions recorded at a screen point. It lazily resolves and caches the element
 * under the point, a text locator for that element, a web dump with the web element at the point,
 * and image-derived bounds around the point. resolveLocator feeds buildLocatorText, which feeds
 * getWebDump. The plain getters getLocator, getLocatorText and getWebElement only return what
 * those methods have already cached, so they return null until the matching builder has run.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.recorder.TouchTiming;
import com.torlelin.recorder.WebElementLocator;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.device.dump.DumpOptions;

import imagestudio.ElementBoundsFinder;
import imagestudio.ImageStudioApp;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public abstract class MouseAction extends EventAction implements PointTarget {
	/**
	 * This point is used for every element lookup and for replay; it is passed in separately from
	 * the event.
	 */
	protected Point point;
	private Rectangle bounds = null;
	private ElementInfo locator = null;
	private String locatorText = null;
	private WebDump webDump = null;
	private WebDumpNode webElement = null;

	MouseAction(AbstractDevice device, InputEvent point, Point p) {
		super(device, point);
		this.point = p;
	}

	@Override
	public String toString() {
		return super.toString() + "\tEvent coordinates = (" + this.point.x + ","
				+ this.point.y + ")" + "\n" + "\tEvent time = "
				+ this.event.getWhen() + "\n" + "\tEvent ID = "
				+ this.event.hashCode() + "\n";
	}

	@Override
	public final InputEvent getEvent() {
		return this.event;
	}

	public final MouseEvent getMouseEvent() {
		return (MouseEvent) this.event;
	}

	@Override
	public final Point getPoint() {
		return this.point;
	}

	/**
	 * The first non-null result is cached; a null result is retried on the next call. For WP8
	 * devices with a known target, the lookup also receives that target. If no target was set, the
	 * found element becomes the target, which changes what getTarget returns from then on.
	 */
	public final synchronized ElementInfo resolveLocator() {
		if (this.locator != null) {
			return this.locator;
		}
		AbstractDevice device = getDevice();
		if ((device.getDeviceType() == DeviceType.WP8) && (this.target != null)) {
			this.locator = getDevice().findElementAt(this.point, this.target);
		} else {
			this.locator = getDevice().findElementAt(this.point);
		}
		if ((this.target == null) && (this.locator != null)
				&& (this.locator.element != null)) {
			this.target = this.locator.element;
		}
		return this.locator;
	}

	@Override
	public final ElementInfo getLocator() {
		return this.locator;
	}

	/**
	 * Resolves the locator first if needed and returns null when none is found. A found text is
	 * cached; a null text is not.
	 */
	public final synchronized String buildLocatorText() {
		if (this.locatorText != null) {
			return this.locatorText;
		}
		if (this.locator == null) {
			resolveLocator();
		}
		if (this.locator == null) {
			return null;
		}
		this.locatorText = new WebElementLocator(getDevice()).findElementAtPosition(
				this.locator, getTarget());
		return this.locatorText;
	}

	@Override
	public final String getLocatorText() {
		return this.locatorText;
	}

	/**
	 * A locator text is needed before any dump is collected, so this returns null without a dump
	 * when no text can be built.
	 */
	public final synchronized WebDump getWebDump() {
		if (this.locatorText == null) {
			if (this.locator == null) {
				resolveLocator();
			}
			if (this.locator == null) {
				return null;
			}
			this.locatorText = new WebElementLocator(getDevice())
					.findElementAtPosition(this.locator, getTarget());
		}
		if (this.locatorText == null) {
			return null;
		}
		if (this.webDump != null) {
			return this.webDump;
		}
		// Only the first dump from the device is used. An empty list throws inside this try, is
		// logged, and leaves webDump null.
		try {
			this.webDump = ((WebDump) getDevice().getWebDumps(false,
					DumpOptions.getDefaultInstance()).get(0));
			if (this.webDump != null) {
				// The dump root is wrapped under an empty document node so XPathUtils can search
				// from it for elements at the point.
				DeviceUiNode docNode = new DeviceUiNode(null, null);
				WebDumpNode rootNode = new WebDumpNode(docNode, this.webDump,
						this.webDump.root, null);
				// The web element search has its own try, so a failure there still returns the
				// collected dump, with webElement left null.
				try {
					UiNode[] xpathElements = XPathUtils.getElementsAtPoint(this.point,
							rootNode, true, false);
					this.webElement = ((WebDumpNode) ActionAnalyzer.pickElement(
							xpathElements, this.point, getDevice()));
				} catch (Exception e) {
					_log.error("Failed to find web identification", e);
				}
			}
		} catch (Exception e) {
			_log.error("Failed to collect web dump", e);
		}
		return this.webDump;
	}

	@Override
	public final WebDumpNode getWebElement() {
		return this.webElement;
	}

	@Override
	public final Rectangle getBounds() {
		// Returns null whenever image detection is off or no screenshot is loaded. A failed search
		// is not cached, so it runs again on each call.
		if ((ImageStudioApp.isImageDetectionDisabled())
				|| (getImage2() == null)) {
			return null;
		}
		if (this.bounds != null) {
			return this.bounds;
		}
		// iOS devices use their own detection profile
		TouchTiming swipeTiming = TouchTiming.defaultProfile;
		DeviceType deviceType = getDevice().getDeviceType();
		if ((deviceType == DeviceType.IOS)
				|| (deviceType == DeviceType.IOS_APP)) {
			swipeTiming = TouchTiming.largeProfile;
		}
		// The search rectangle starts half of minCount to the left of and above the point, and is
		// retryCount wide and high. With point (100,200) and minCount 40, it starts at (80,180).
		ElementBoundsFinder finder = new ElementBoundsFinder(getImage2(),
				new Rectangle(this.point.x - swipeTiming.minCount / 2, this.point.y
						- swipeTiming.minCount / 2, swipeTiming.retryCount,
						swipeTiming.retryCount), swipeTiming.longPressTimeout,
						swipeTiming.swipeMinSteps, swipeTiming.swipeMaxSteps,
						swipeTiming.swipeDelay);
		if (finder.find(true)) {
			this.bounds = finder.getBounds();
			return this.bounds;
		}
		return null;
	}
}
