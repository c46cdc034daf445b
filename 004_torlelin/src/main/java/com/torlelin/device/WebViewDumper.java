package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.dump.model.DumpElement;
import com.torlelin.image.agent.appiphone.IosWebViewDumpTask;
import com.torlelin.image.query.ImageSource;
import com.torlelin.image.query.XPathSearcher;
import com.torlelin.utils.ProgressReporter;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Dispatches a web view dump by device type. Only Android and iOS devices are dispatched; any
 * other type returns without touching the completion listener.
 */
public class WebViewDumper {

	static Logger _log = Logger.getLogger(WebViewDumper.class);

	/**
	 * The image source is rooted at the dump tree before either branch runs, so every dump task
	 * sees the same root.
	 */
	public static void dump(final Device tab, final ImageSource imageSource, final ProgressReporter serverMessage, final CompletionListener completion) {
		final DumpElement body = tab.getDumpRoot();
		imageSource.setRoot(body);
		if (tab instanceof AndroidDevice) {
			startDump(tab, imageSource, serverMessage, completion, body);
		} else if (tab instanceof IosDeviceController) {
			dumpIosWebView(imageSource, body, (IosDeviceController) tab, completion, serverMessage);
		}
	}

	protected static void startDump(final Device tab, final ImageSource imageSource,
			final ProgressReporter serverMessage, final CompletionListener completion, final DumpElement body) {
		// chromeTab needs a browser root with web dump enabled; normalTab needs any non-browser
		// root. A null root matches neither, so completion fires at once and no thread starts.
		boolean chromeTab = body != null && tab.isWebDumpEnabled() && body.isBrowser();
		boolean normalTab = body != null && !body.isBrowser();
		if (!chromeTab && !normalTab) {
			completion.complete();
			serverMessage.dispose();
			return;
		}
		new WebDumpThread(chromeTab, tab, imageSource, body, serverMessage, completion).start();
	}

	private static void dumpIosWebView(ImageSource imageSource, DumpElement body, IosDeviceController tab,
			CompletionListener completion, ProgressReporter serverMessage) {
		// Stays true unless a dump task was started, so the finally block completes exactly once
		// when nothing was dispatched, including after an exception.
		boolean nothingFound = true;
		try {
			if (tab.isWebDumpEnabled()) {
				String key = tab.getWebViewQuery();
				DumpElement[] elements = WebDumpHelper.findElements(body, key);
				if (elements != null && elements.length > 0) {
					for (DumpElement element : elements) {
						element.setVisible(false);
					}
					new IosWebViewDumpTask(imageSource, tab, completion, body, serverMessage).execute();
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

	/**
	 * Returns true when no web view matched, leaving completion to the caller; false when dumps
	 * were handed to the latch.
	 */
	private static boolean findIosWebViews(ImageSource imageSource,
			DumpElement body, IosDeviceController tab, CompletionListener completion,
			ProgressReporter serverMessage) {

		int totalLength = 0;

		DumpElement[] appWebViewResults = null;
		DumpElement[] wkContentViewResults = null;

		String xPath = "//*[@class='UIWebBrowserView']";
		appWebViewResults = XPathSearcher.getInstance().search(xPath, body, true, true);
		xPath = "//*[@class='WKWebView']";
		wkContentViewResults = XPathSearcher.getInstance().search(xPath, body, true, true);

		// WKContentView is searched only as a fallback when no WKWebView matched.
		if (wkContentViewResults.length == 0) {
			xPath = "//*[@class='WKContentView']";
			wkContentViewResults = XPathSearcher.getInstance().search(xPath, body, true, true);
		}

		totalLength = appWebViewResults.length + wkContentViewResults.length;

		if (totalLength == 0) {
			Collection<String> classes = tab.getWebViewClasses();

			// concat classes
			if (classes != null) {
				StringBuilder builder = new StringBuilder("//*[");
				for (String clazz : classes) {
					String subXpath = "@class='" + clazz + "' or";
					builder.append(subXpath);
				}
				String classesXpath = builder.substring(0, builder.lastIndexOf(" or"));
				xPath = classesXpath + "]";
				appWebViewResults = XPathSearcher.getInstance().search(xPath, body, true, true);
			}
		}

		totalLength = appWebViewResults.length + wkContentViewResults.length;

		if (totalLength > 0) {
			// One count per matched element across both arrays; the outer completion fires when
			// the count reaches zero.
			CountDownLatch latch = new CountDownLatch(totalLength);
			final LatchCompletion completionBarrier = new LatchCompletion(latch, completion);
			dumpWebElements(imageSource, body, appWebViewResults, tab, completionBarrier, serverMessage);
			dumpWebElements(imageSource, body, wkContentViewResults, tab, completionBarrier, serverMessage);
			return false;
		} else {
			return true;
		}
	}

	private static void dumpWebElements(ImageSource imageSource,
			DumpElement body, DumpElement[] results, IosDeviceController tab, CompletionListener completion, ProgressReporter serverMessage) {

		int index = 0;
		if (results != null && results.length > 0) {
			for (DumpElement elem : results) {
				// Null entries and browser roots without web dump count down immediately.
				if (elem == null || (body.isBrowser() && !tab.isWebDumpEnabled())) {
					completion.complete();
				} else {
					// The on-screen property name depends on the dump format, and the alternate
					// format skips the on-screen test.
					String onScreen = elem.getPropertyValue(AgentFlags.alternateDumpFormat ? "on_screen" : "onScreen");
					boolean isOnScreen = onScreen != null && onScreen.equals("true");
					if ((isOnScreen || AgentFlags.alternateDumpFormat) && elem.isVisible()) {
						new IosWebViewDumpTask(imageSource, tab, completion, body, index, serverMessage).execute();
					}
				}
				// Counts skipped entries too, so index stays the element's position in results.
				index++;
			}
		}
	}

}
