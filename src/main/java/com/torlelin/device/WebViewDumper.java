/*
 * Starts web content dumps for a device's current screen and reports the end through a
 * CompletionListener. dump takes the view dump, hands it to the target, and picks a path by device
 * type. The Android path starts a WebDumpThread. The iOS path starts a WebDumpWorker for Chrome,
 * or one per web view found. For several iOS web views, a LatchCompletion makes the caller's
 * listener fire once after every view has been dumped or skipped.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.appiphone.WebDumpWorker;
import com.torlelin.image.xpath.DumpTarget;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.ProgressReporter;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class WebViewDumper {

	static Logger _log = Logger.getLogger(WebViewDumper.class);

	public static void dump(final Device tab, final DumpTarget imageSource, final ProgressReporter serverMessage, final CompletionListener completion) {
		final ViewNode body = tab.getDump(DumpCodeLocs.getDefault());
		imageSource.setDump(body);
		// Devices of any other type start nothing, and the listener is not called.
		if (tab instanceof AndroidDevice) {
			startDump(tab, imageSource, serverMessage, completion, body);
		} else if (tab instanceof IosDeviceController) {
			dumpIosWebView(imageSource, body, (IosDeviceController) tab, completion, serverMessage);
		}
	}

	protected static void startDump(final Device tab, final DumpTarget imageSource,
			final ProgressReporter serverMessage, final CompletionListener completion, final ViewNode body) {
		// Chrome tabs need an automator dump, and other tabs need a non-automator one. With no
		// dump, or any other mix, the listener fires and the message is disposed at once.
		boolean chromeTab = body != null && tab.isChrome() && body.isAutomator();
		boolean normalTab = body != null && !body.isAutomator();
		if (!chromeTab && !normalTab) {
			completion.complete();
			serverMessage.dispose();
			return;
		}
		new WebDumpThread(chromeTab, tab, imageSource, body, serverMessage, completion::complete).start();
	}

	private static void dumpIosWebView(DumpTarget imageSource, ViewNode body, IosDeviceController tab,
			CompletionListener completion, ProgressReporter serverMessage) {
		// Stays true unless a worker was started. The finally block then completes the listener
		// when nothing ran or an exception came before the worker started.
		boolean nothingFound = true;
		try {
			if (tab.isChrome()) {
				String key = tab.getVersion();
				ViewNode[] elements = ChromeWebElement.findWebElements(body, key);
				if (elements != null && elements.length > 0) {
					for (ViewNode element : elements) {
						// Matched Chrome elements are hidden before a single worker dumps the
						// whole tree.
						element.setVisible(false);
					}
					new WebDumpWorker(imageSource, tab, completion::complete, body, serverMessage).execute();
					nothingFound = false;
				}
			} else {
				nothingFound = findIosWebViews(imageSource, body, tab, completion, serverMessage);
			}
		} catch (Exception e) {
			_log.warn("Could search for ios web view", e);
		} finally {
			if (nothingFound) {
				completion.complete();
			}
		}
	}

	private static boolean findIosWebViews(DumpTarget imageSource,
			ViewNode body, IosDeviceController tab, CompletionListener completion,
			ProgressReporter serverMessage) {

		int totalLength = 0;

		ViewNode[] appWebViewResults = null;
		ViewNode[] wkContentViewResults = null;

		String xPath = "//*[@class='UIWebBrowserView']";
		appWebViewResults = ElementLocator.getInstance().findElements(xPath, body, true, true);
		xPath = "//*[@class='WKWebView']";
		wkContentViewResults = ElementLocator.getInstance().findElements(xPath, body, true, true);

		// WKContentView is searched only when no WKWebView matched.
		if (wkContentViewResults.length == 0) {
			xPath = "//*[@class='WKContentView']";
			wkContentViewResults = ElementLocator.getInstance().findElements(xPath, body, true, true);
		}

		totalLength = appWebViewResults.length + wkContentViewResults.length;

		if (totalLength == 0) {
			Collection<String> classes = tab.getWebViewClassNames();

			// concat classes
			if (classes != null) {
				StringBuilder builder = new StringBuilder("//*[");
				for (String clazz : classes) {
					String subXpath = "@class='" + clazz + "' or";
					builder.append(subXpath);
				}
				String classesXpath = builder.substring(0, builder.lastIndexOf(" or"));
				xPath = classesXpath + "]";
				// Hits from the fallback take the place of the empty UIWebBrowserView results.
				appWebViewResults = ElementLocator.getInstance().findElements(xPath, body, true, true);
			}
		}

		totalLength = appWebViewResults.length + wkContentViewResults.length;

		if (totalLength > 0) {
			// The latch holds one count per found element. Each element later counts down once,
			// whether dumped or skipped, so the caller's listener fires after the last one.
			CountDownLatch latch = new CountDownLatch(totalLength);
			final LatchCompletion completionBarrier = new LatchCompletion(latch, completion);
			dumpWebElements(imageSource, body, appWebViewResults, tab, completionBarrier, serverMessage);
			dumpWebElements(imageSource, body, wkContentViewResults, tab, completionBarrier, serverMessage);
			return false;
		} else {
			return true;
		}
	}

	private static void dumpWebElements(DumpTarget imageSource,
			ViewNode body, ViewNode[] results, IosDeviceController tab, CompletionListener completion, ProgressReporter serverMessage) {

		int index = 0;
		if (results != null && results.length > 0) {
			for (ViewNode elem : results) {
				// Null entries, and automator dumps on a non-Chrome tab, count down without
				// dumping.
				if (elem == null || (body.isAutomator() && !tab.isChrome())) {
					completion.complete();
				} else {
					// The property name depends on the add-on flag. With the flag set, the
					// on-screen test is waived, but the element must still be visible.
					String onScreen = elem.getPropertyValue(AgentFlags.uftAddon ? "on_screen" : "onScreen");
					boolean isOnScreen = onScreen != null && onScreen.equals("true");
					if ((isOnScreen || AgentFlags.uftAddon) && elem.isVisible()) {
						new WebDumpWorker(imageSource, tab, completion::complete, body, index, serverMessage).execute();
					} else {
						completion.complete();
					}
				}
				// index is the position in the array, skipped entries included, and it is passed
				// to each worker.
				index++;
			}
		}
	}

}
