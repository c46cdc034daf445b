/*
 * Fetches the web content of an iOS web view as a web dump on a SwingWorker background thread.
 * Studio mode, built with an ElementTree and panel, attaches the dump to the tree while a progress
 * dialog shows. Target mode, built with a DumpTarget, updates the target under a per-device lock
 * and then runs a completion. doInBackground picks the mode by whether target is set, and done
 * repaints or completes afterwards. Static helpers locate a web view by selector, work out its
 * width and build the dump for other callers.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ChromeElement;
import com.torlelin.device.ChromeWebElement;
import com.torlelin.device.Completable;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.appiphone.uinative.NativeWebElement;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.xpath.DumpTarget;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.Callback;
import com.torlelin.utils.Callbacks;
import com.torlelin.utils.ProgressReporter;

import com.torlelin.config.AgentFlags;
import imagestudio.ProgressDialogHandler;
import imagestudio.panels.DeviceWindow;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebDumpWorker extends SwingWorker<Void, WebDump> {

	private static final Logger _log = Logger.getLogger(WebDumpWorker.class);
	private final ElementTree resultHandler;
	private final IosDeviceController device;
	private final DeviceWindow panel;
	/**
	 * Which match of the web view search is dumped; 0 is the first.
	 */
	private int index = 0;
	private UiNode dumpSource = null;
	/** The target, completion, native dump and progress of a dump started without a studio panel. */
	private DumpTarget target;
	private Completable completion;
	private ViewNode dumpRoot;
	private ProgressReporter progress;
	private static final ConcurrentMap<String, Object> deviceLocks = new ConcurrentHashMap<String, Object>();

	public WebDumpWorker(ElementTree resultHandler, IosDeviceController device, DeviceWindow panel, UiNode dumpSource) {
		super();
		this.resultHandler = resultHandler;
		this.device = device;
		this.panel = panel;
		this.dumpSource = dumpSource;
	}
	
	/**
	 * Same as the studio constructor, but dumps the match at index instead of the first.
	 */
	public WebDumpWorker(ElementTree resultHandler, IPhoneDevice device, AppIPhoneScreenDialog panel, UiNode dumpSource, int index) {
		this(resultHandler, device, panel, dumpSource);
		this.index  = index;
	}

	/**
	 * Adds the web dump to the target instead of a studio panel. completion runs when the worker is
	 * done, whether or not the dump succeeded.
	 */
	public WebDumpWorker(DumpTarget target, IosDeviceController device, Completable completion, ViewNode dumpRoot, ProgressReporter progress) {
		// No tree or panel here: target being set sends doInBackground to loadDumpIntoTarget, and
		// done only runs completion.
		this.resultHandler = null;
		this.device = device;
		this.panel = null;
		this.target = target;
		this.completion = completion;
		this.dumpRoot = dumpRoot;
		this.progress = progress;
	}

	/**
	 * index selects which web view match is dumped.
	 */
	public WebDumpWorker(DumpTarget target, IosDeviceController device, Completable completion, ViewNode dumpRoot, int index, ProgressReporter progress) {
		this(target, device, completion, dumpRoot, progress);
		this.index = index;
	}
	
	public static WebDump fetchDumpBySelector(IosDeviceController device,String uiSelector) {
		WebElement webElement;
		// A selector of digits with an optional minus is an index, so "2" searches with no
		// selector at match 2. Any other selector, null included, is tried at match 0, then at
		// match 1 when nothing is found there.
		if (uiSelector !=null && uiSelector.matches("-?\\d+")) 
			webElement = device.findWebView(null, Integer.parseInt(uiSelector),null);
		else {
			try {
				webElement = device.findWebView(uiSelector, 0,null);
			} catch (ElementNotFoundException ex) {
				webElement = device.findWebView(uiSelector, 1,null);
			}
		}
		
		return buildWebDump(device, null, webElement, Callbacks.getDefault()); 
			
	}
	
	public static WebDump buildWebDump(IosDeviceController device,UiNode dumpSource,WebElement webElement,Callback callback) {
		// Width may come from an enclosing web view (see computeElementWidth), while position and
		// height always come from webElement itself.
		int width = computeElementWidth(device, webElement);
		HybridWebElement.initScripts();
		String fetchWebDump = HybridWebElement.fetchWebDump(device, webElement, device.isChrome(), dumpSource, callback);
		_log.debug(fetchWebDump);
		Point location = webElement.getLocation();
		Dimension size = webElement.getSize();
		return new WebDump(fetchWebDump, location.x, location.y, width, size.height, device.getDeviceType(),webElement);
	}

	public static int computeElementWidth(IosDeviceController device,WebElement webElement) {
		if (device.isChrome()) return webElement.getSize().width;
		NativeWebElement webElementNative = (NativeWebElement)webElement;	
		String identifier = webElementNative.identifier;
		// When the identifier names 'UIWebView' or 'webView' in quotes, the search below is
		// skipped and the element's own width is used.
		boolean noUIWebView 	= !identifier.contains("'UIWebView'") && !identifier.contains("'webView'");
		int width = 0;
		if (noUIWebView) {
			try {

				UiNode parent = null;
				UiNode nativeElementNode = webElementNative.sourceElement;
				if (nativeElementNode!=null){
					// Walks from the source node up through its parents. It stops at the first
					// node whose class, or superclass property (its name chosen by
					// AgentFlags.uftAddon), is UIWebView, or else at the root.
					do {
						String type = nativeElementNode.getPropertyValue("class");
						if (type!=null && type.equals("UIWebView")) {
							parent = nativeElementNode;
							break;
						}
						type = nativeElementNode.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
						if  (type!=null && type.equals("UIWebView")) {
							parent = nativeElementNode;
							break;
						}
						if (nativeElementNode.getParent()==null) {
							break;
						}
					}while ((nativeElementNode = nativeElementNode.getParent())!=null);
					
				}

				if (parent!=null) {
					width = parent.getBounds().width;
					// A rotated element keeps its own width rather than the parent's.
					if (webElementNative.rotated) {
						width = webElement.getSize().getWidth();
					}
					
					return width;
				}
				
				// if we reach here there is no parent available..

				String webWiewIdentifier = null;
				// Example: "a timeout:5" becomes "a parent webView timeout:5", while "a" becomes
				// "a parent webView"; the first match of that search gives the width.
				if (identifier.contains("timeout:")) {
					webWiewIdentifier = identifier.replaceAll("timeout:", "parent webView timeout:");
				} else {
					webWiewIdentifier = identifier + " parent webView";
				}
				
				WebElement webView = device.findWebView(webWiewIdentifier, 0,null);
				
				width = webView.getSize().getWidth();
				return width;
			} catch (Exception e) {
				// going with the current rectangle
			}
		}
		// Reached when the identifier already names a web view, and after any failure in the
		// search above, such as no parent web view being found.
		width = webElement.getSize().width;
		
		return width;
	}


	private Void loadDumpInBackground() {
		// The dialog is tied to panel and passed to the fetch as its callback; finally disposes it
		// on both success and failure.
		ProgressDialogHandler pdh = new ProgressDialogHandler(panel);
		WebDump webDump;
		try {
			WebElement webElement;
			// With Chrome and a disabled tree root, the root itself is wrapped as the element;
			// otherwise the UIWebBrowserView at index is searched.
			if (device.isChrome() && resultHandler.getRoot().isDisabled()) {
				webElement = new ChromeElement(device,resultHandler.getRoot());
			} else {
				webElement = device.findWebView("class=UIWebBrowserView",index,null);
			}
			webDump = buildWebDump(device, dumpSource, webElement, pdh);
		} catch (Exception ex) {
			_log.warn("Could not retrieve web dump", ex);
			// On failure nothing is attached, and the tree keeps its previous content.
			return null;
		} finally {
			pdh.dispose();
		}
		resultHandler.attach(webDump,device.getScreenBounds());
	
		return null;
	}

	
	
	/**
	 * A Chrome web context with a browser dump takes the dump's web view area; otherwise the web
	 * view is searched by class, WKContentView when the dump holds WK web views, then by the
	 * device's other web view classes. Dumps of one device are added one at a time. The progress
	 * reporter is disposed on every path; failures are logged.
	 */
	private Void loadDumpIntoTarget() {
		WebElement webView = null;
		try {
			if (device.isChrome() && dumpRoot.isAutomator()) {
				webView = new ChromeWebElement(device, dumpRoot);
			} else {
				String className = isWKWebView(dumpRoot) ? "class=WKContentView" : "class=UIWebBrowserView";
				try {
					webView = device.findWebView(className, index, null);
				} catch (InternalException ex) {
					// The first other class name that yields a web view is used.
					Collection<String> otherClassNames = device.getWebViewClassNames();
					if (otherClassNames != null) {
						for (String otherClassName : otherClassNames) {
							try {
								webView = device.findWebView("class=" + otherClassName, index, null);
								break;
							} catch (InternalException e) {
								// try the next class name
							}
						}
					}
				}
			}
			// The dump is created and the target updated under one lock, so two workers for the
			// same device do not interleave their updates.
			synchronized (getDeviceLock()) {
				WebDumpLoader dump = HybridWebElement.createWebDump(device, webView, progress);
				target.update(dump, device.getScreenBounds());
			}
		} catch (Exception e) {
			_log.warn("Could not retrieve web dump", e);
		} finally {
			progress.dispose();
		}
		return null;
	}

	/** Whether the dump holds a WKWebView, whose content is in a WKContentView. */
	private static boolean isWKWebView(ViewNode dump) {
		ViewNode[] found = ElementLocator.getInstance().findElements("//*[@class='WKWebView']", dump, true, true);
		return found != null && found.length > 0;
	}

	/** One lock object per device serial number, shared by all its workers. */
	private Object getDeviceLock() {
		String serialNumber = device.getDeviceInfo().getSerialNumber();
		// putIfAbsent stores only the first object for a serial number, so racing workers all get
		// that same object from get.
		deviceLocks.putIfAbsent(serialNumber, new Object());
		return deviceLocks.get(serialNumber);
	}

	@Override
	protected void done() {
		// SwingWorker runs done on the event dispatch thread after the background work ends. panel
		// is null in target mode and completion is null in studio mode.
		if (panel != null) {
			panel.repaint();
		}
		if (completion != null) {
			completion.complete();
		}
	}

	@Override
	protected Void doInBackground() {
		// target is set only by the DumpTarget constructors.
		return target != null ? loadDumpIntoTarget() : loadDumpInBackground();
	}

}
