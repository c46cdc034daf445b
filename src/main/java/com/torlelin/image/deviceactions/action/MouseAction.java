/*
 * Base for pointer events recorded at one screen point. It collects data about that point lazily
 * and caches it: native data before and after the action, the resolved web element text, a web
 * dump with the element found in it, and the image region around the point. Each collect method
 * returns its cached value once it is non-null, and a null result is tried again on the next call.
 * The plain getters return only what has already been collected, so they stay null until the
 * matching collect or resolve call has run. Collecting the web element or web dump first collects
 * the pre native data when it is missing.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.WebDumpNode;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebElementNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.deviceactions.analyzer.ElementLocator;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.recorder.TouchTiming;
import com.torlelin.recorder.WebElementResolver;
import com.torlelin.recorder.data.NativeData;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.utils.NoOpProgressMonitor;
import imagestudio.RegionDetector;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public abstract class MouseAction extends AtomicAction implements ActionRecord, PointTarget {

	/**
	 * Passed to press() when a MouseDownAction executes.
	 */
	protected static final boolean PERFORM_SYNCHRONIZED_TOUCHES = false;

	private static final long serialVersionUID = 3283154819051900754L;

	/**
	 * The raw event point. The collect and resolve methods use it directly, not getPoint(), so
	 * subclasses that override getPoint() still look at their own point.
	 */
	protected Point p1;

	// data that is collected for the first time only if relevant.
	protected NativeData preNativedata;
	protected WebDumpLoader preWebDump;
	protected Rectangle imageRectangle;
	protected String preWebElement;
	protected NativeData postNativedata;
	protected String postWebElement;
	protected WebElementNode preWebSearchElement;
	/**
	 * Set to -1 in the constructor and returned as it is by getPreNativeIndex.
	 */
	protected int preNativeIndex;

	MouseAction(Device device, InputEvent event, Point point) {
		super(device, event);

		this.imageRectangle = null;
		this.preNativedata = null;
		this.preWebElement = null;
		this.postNativedata = null;
		this.postWebElement = null;
		this.preWebDump = null;
		this.preWebSearchElement = null;
		this.preNativeIndex = -1;

		this.p1 = point;
	}

	@Override
	public String toString() {
		return super.toString() + "\tEvent coordinates = (" + getPoint().x + "," + getPoint().y + ")\n"
				+ "\tEvent time = " + event.getWhen() + "\n" + "\tEvent ID = " + event.hashCode() + "\n";
	}

	@Override
	public InputEvent getEvent() {
		return event;
	}

	public MouseEvent getMouseEvent() {
		return (MouseEvent) event;
	}

	@Override
	public Point getPoint() {
		return p1;
	}

	public synchronized NativeData collectPreNativeData() {
		if (preNativedata != null) {
			return preNativedata;
		}
		// On WP8, when a search element is already known, the data comes from tapAt with that
		// element. Every other case reads the data with getColorAt at the point.
		if (getDeviceForExecution().getDeviceType() == DeviceType.WP8 && preSearchElement != null) {
			preNativedata = (NativeData) getDeviceForExecution().tapAt(p1, preSearchElement);
		} else {
			preNativedata = (NativeData) getDeviceForExecution().getColorAt(p1);
		}
		// Takes the search element from the collected data only when none is set yet, so an
		// element that is already known is never replaced.
		if ((preSearchElement == null) && (preNativedata != null) && (preNativedata.getSearchElement() != null)) {
			preSearchElement = preNativedata.getSearchElement();
		}
		return preNativedata;
	}

	@Override
	public NativeData getPreNativeData() {
		return preNativedata;
	}

	@Override
	public int getPreNativeIndex() {
		return preNativeIndex;
	}

	public synchronized String collectPreWebElement() {
		if (preWebElement != null) {
			return preWebElement;
		}
		if (preNativedata == null) {
			collectPreNativeData();
		}
		if (preNativedata == null) {
			return null;
		}
		// Resolution uses the pre native data together with the pre search element. If the result
		// is null it is not cached, so the next call resolves again.
		preWebElement = new WebElementResolver(getDeviceForExecution()).resolveWebElement(preNativedata,
				getPreNativeSearchElement());
		return preWebElement;
	}

	@Override
	public String getPreWebElement() {
		return preWebElement;
	}

	/**
	 * Resolves the web element first, in the same way as collectPreWebElement, and returns null
	 * with no dump when none can be resolved.
	 */
	public synchronized WebDumpLoader collectPreWebDump() {
		if (preWebElement == null) {
			if (preNativedata == null) {
				collectPreNativeData();
			}
			if (preNativedata == null) {
				return null;
			}
			// trying to find web element as a minimum is must
			this.preWebElement = new WebElementResolver(getDeviceForExecution()).resolveWebElement(preNativedata,
					getPreNativeSearchElement());
		}

		if (preWebElement == null) {
			return null;
		}

		if (preWebDump != null) {
			return preWebDump;
		}

		try {
			// Takes the first entry that listApps returns as the web dump. If this step throws,
			// the error is logged and preWebDump stays null.
			preWebDump = (WebDumpLoader) getDeviceForExecution().listApps(false, NoOpProgressMonitor.getInstance()).get(0);
			if (preWebDump != null) {
				SimpleDumpNode root = new SimpleDumpNode(null, null);
				// A detached wrapper root lets the locator search the dump's visible elements at
				// the point and keep the topmost one.
				WebElementNode pageViewRoot = new WebElementNode(root, preWebDump, null);

				try {
					preWebSearchElement = (WebElementNode) ElementLocator.findTopElement(
							com.torlelin.image.xpath.ElementLocator.getInstance().findVisibleElementsAt(getPoint(), pageViewRoot, true, false),
							getPoint(), this.getDeviceForExecution());
				} catch (Exception ex) {
					// If the element search fails, the dump stays cached while preWebSearchElement
					// stays unset. Later calls then return the cached dump at the check above and
					// do not search again.
					_log.error("Failed to find web identification", ex);
				}
			}
		} catch (Exception ex) {
			_log.error("Failed to collect web dump", ex);
		}
		return preWebDump;
	}

	@Override
	public WebDumpLoader getPreWebDump() {
		return preWebDump;
	}

	@Override
	public WebElementNode getPreWebSearchElement() {
		return preWebSearchElement;
	}

	public synchronized NativeData collectPostNativeData() {
		if (postNativedata != null) {
			return postNativedata;
		}
		// Unlike the pre data, the post data always comes from getColorAt, with no WP8 branch.
		postNativedata = (NativeData) getDeviceForExecution().getColorAt(p1);
		return postNativedata;
	}

	@Override
	public NativeData getPostNativeData() {
		return postNativedata;
	}

	public synchronized String collectPostWebElement() {
		if (postWebElement != null) {
			return postWebElement;
		}
		if (postNativedata == null) {
			collectPostNativeData();
		}
		if (postNativedata == null) {
			return null;
		}
		// When the device window has no screen listener, null is returned and nothing is cached.
		// The post element is resolved with no search element.
		if (getDeviceForExecution().getDeviceWindow().getScreenListener() == null) {
			return null;
		}
		postWebElement = new WebElementResolver(getDeviceForExecution()).resolveWebElement(postNativedata, null);
		return postWebElement;
	}

	@Override
	public String getPostWebElement() {
		return postWebElement;
	}

	public Rectangle analyzeImageRectangle() {
		// These two checks run before the cache check, so while either one holds, even a rectangle
		// that was already cached is not returned.
		if (AppConfig.isDisabled()) {
			return null;
		}
		if (this.getPreActionScreenShot() == null) {
			return null;
		}
		if (imageRectangle != null) {
			return imageRectangle;
		}
		DeviceType type = getDeviceForExecution().getDeviceType();
		// iOS and iOS app devices use the large TouchTiming profile, and every other device type
		// uses the small one.
		TouchTiming config = ((type == DeviceType.IOS) || ((type == DeviceType.IOS_APP))
				? TouchTiming.largeProfile : TouchTiming.smallProfile);
		// The search box starts minCount/2 above and to the left of the point and is retryCount
		// wide and high. For example, point (200, 300) with minCount 40 and retryCount 80 gives
		// Rectangle(180, 280, 80, 80).
		RegionDetector analyzer = new RegionDetector(getPreActionScreenShot(),
				new Rectangle(getPoint().x - config.minCount / 2, getPoint().y - config.minCount / 2,
						config.retryCount, config.retryCount),
				config.longPressTimeout, config.swipeMinSteps, config.swipeMaxSteps, config.swipeDelay);
		if (analyzer.detect(true)) {
			imageRectangle = analyzer.getRegion();
			return imageRectangle;
		}
		// A failed detection is not cached, so the detector runs again on the next call.
		return null;
	}

	// The same point in the studio's element tree (see loadTarget), for the analyzer and the manual report.
	private ElementInfo locator = null;
	/**
	 * Cached result of resolveWebElement, which is set only by a successful pick.
	 */
	private WebDumpNode webElement = null;

	/**
	 * The element at the point in the element tree, loading the tree first if needed. A null result
	 * is not cached.
	 */
	public synchronized ElementInfo resolveLocator() {
		if (locator == null) {
			loadTarget();
			// The lookup uses the raw point p1 in the target tree that loadTarget filled.
			locator = ElementInfo.fromPoint(target, p1);
		}
		return locator;
	}

	@Override
	public ElementInfo getLocator() {
		return locator;
	}

	@Override
	public String getLocatorText() {
		// Returns the cached pre web element text without collecting it.
		return preWebElement;
	}

	@Override
	public Rectangle getBounds() {
		// Triggers image analysis through getImageRectangle when no rectangle is cached yet.
		return getImageRectangle();
	}

	/**
	 * The web element at the point, picked in the device's first web dump once a web element was
	 * resolved there. A failed pick is logged and retried on the next call.
	 */
	public synchronized WebDumpNode resolveWebElement() {
		// collectPreWebElement runs, and can collect native data, only while no web element is
		// cached. If it yields null, this method returns null with no dump lookup.
		if (webElement != null || collectPreWebElement() == null) {
			return webElement;
		}
		try {
			// Reads the same first listApps entry as collectPreWebDump, but as a WebDump, and
			// picks among the elements under p1.
			WebDump webDump = (WebDump) getDeviceForExecution().listApps(false, NoOpProgressMonitor.getInstance()).get(0);
			if (webDump != null) {
				WebDumpNode rootNode = new WebDumpNode(new DeviceUiNode(null, null), webDump, webDump.root, null);
				UiNode[] nodes = XPathUtils.getElementsAtPoint(p1, rootNode, true, false);
				webElement = (WebDumpNode) ActionAnalyzer.pickElement(nodes, p1, (AbstractDevice) getDeviceForExecution());
			}
		} catch (Exception ex) {
			_log.error("Failed to find web identification", ex);
		}
		return webElement;
	}

	@Override
	public WebDumpNode getWebElement() {
		return webElement;
	}

	@Override
	public Rectangle getImageRectangle() {
		// Unlike the other getters, this runs analyzeImageRectangle, so it can start detection
		// until a region has been cached.
		return analyzeImageRectangle();
	}
}
