/*
 * Dispatches web view dumping for the device's current UI dump after storing that dump on the
 * target. Android devices get a WebDumpThread; iOS controllers are searched for web view nodes,
 * and a WebViewDumpTask runs for the native view set or for each matching on-screen visible node.
 * Other device types are left untouched.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.appiphone.WebViewDumpTask;
import com.torlelin.image.xpath.DumpTarget;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.ProgressReporter;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public class WebViewProcessor {

	static Logger _log = Logger.getLogger(WebViewProcessor.class);
	public static void processDevice(Device device, final DumpTarget sameTarget,
                                     final ProgressReporter resource, Completable completion) {
		ViewNode screenCapture = device.getDump();
		sameTarget.setDump(screenCapture);
		if (device instanceof AndroidDevice) {
			final DumpTarget target = sameTarget;
			// A browser dump needs native web support to count as Chrome; a browser dump without
			// it, or a null dump, makes both flags false and only disposes the reporter.
			boolean isChrome = screenCapture != null && device.supportsNativeWeb() && screenCapture.isBrowserDump();
			boolean isOther = screenCapture != null && !screenCapture.isBrowserDump();
			if (!isChrome && !isOther) {
				resource.dispose();
			} else {
				new WebDumpThread(isChrome, device, target, screenCapture, resource, completion).start();
			}
		} else if (device instanceof IosDeviceController) {
			searchIosWebViews(sameTarget, screenCapture, (IosDeviceController) device, completion, resource);
		}
	}

	/**
	 * Native web devices get one task for the nodes found by the device filter, and those nodes
	 * are then marked invisible. Errors in that step are logged and the XPath search still runs.
	 * Devices without native web are searched for UIWebBrowserView and WKWebView, then
	 * WKContentView.
	 */
	private static void searchIosWebViews(final DumpTarget sameTarget, ViewNode screenCapture, IosDeviceController device,
                                          final Completable completion, ProgressReporter resource) {
		// support for native web elements
		try {
			if (device.supportsNativeWeb()) {
				ViewNode[] nws = NativeElement.findWebViews(screenCapture, device.getWebElementFilter());
				if (nws != null && nws.length > 0) {
					new WebViewDumpTask(sameTarget, device, new DelegatingCompletion(completion), screenCapture,
							resource).execute();
					for (ViewNode nw : nws) {
						nw.setVisible(false);
					}
				}
			}
		} catch (Exception ex) {
		    _log.warn("Could search for ios web view", ex);
        }

		ViewNode[] webResults = null;
		ViewNode[] wkResults = null;
		if (!device.supportsNativeWeb()) {
			webResults = ElementLocator.getInstance().findElements("//*[@class='UIWebBrowserView']", screenCapture, true, true);
			wkResults = ElementLocator.getInstance().findElements("//*[@class='WKWebView']", screenCapture, true, true);
			if (wkResults.length == 0) {
				wkResults = ElementLocator.getInstance().findElements("//*[@class='WKContentView']", screenCapture, true, true);
			}
			if (webResults.length == 0 && wkResults.length == 0) {
				Collection<String> webClassNames = device.getWebViewClassNames();
				if (webClassNames != null) {
					String xpath = "//*[";
					for (String className : webClassNames) {
						xpath += "@class='" + className + "' or";
					}

					int orIndex = xpath.lastIndexOf(" or");
					xpath = xpath.substring(0, orIndex);
					xpath += "]";

					webResults = ElementLocator.getInstance().findElements(xpath, screenCapture, true, true);
				}
			}

			// Web and WK results are dispatched separately, so each list's indices start at 0.
			dispatchWebViewJobs(sameTarget, screenCapture, webResults, device, completion, resource);

            Arrays.stream(wkResults)
                    .map(b -> b.getBounds())
                    .forEach(r -> _log.info("MultiWK: WKWebView web location is " + r));
			dispatchWebViewJobs(sameTarget, screenCapture, wkResults, device, completion, resource);

		}
	}

	/**
	 * Starts a WebViewDumpTask per non-null visible node, only when the dump is not a browser dump
	 * or the device supports native web. Without uftAddon the node needs onScreen equal to true;
	 * with it the on_screen check is skipped.
	 */
	private static void dispatchWebViewJobs(final DumpTarget sameTarget,
                                            ViewNode screenCapture,
                                            ViewNode[] webResults, IosDeviceController device,
                                            final Completable completion,
                                            final ProgressReporter resource) {
		int webViewCount = 0;
		if (webResults != null && webResults.length > 0) {
			for (ViewNode e : webResults) {
				if (e != null) {
					if (!screenCapture.isBrowserDump() || device.supportsNativeWeb()) {
						String onScreen = e.getPropertyValue(AgentFlags.uftAddon ? "on_screen" : "onScreen");
						boolean isOnScreen = onScreen != null && onScreen.equals("true");
						if (isOnScreen || AgentFlags.uftAddon) {
							if (e.isVisible()) {
								new WebViewDumpTask(sameTarget, device, completion, screenCapture, webViewCount, resource)
										.execute();
							}
						}
					}
				}
				// the index counts every entry of the result array
				webViewCount++;
			}
		}
	}
}
