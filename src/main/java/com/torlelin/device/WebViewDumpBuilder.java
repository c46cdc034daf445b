package com.torlelin.device;

import com.torlelin.image.xpath.DumpTarget;
import com.torlelin.utils.ProgressReporter;

import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 * Adds the web dumps of the native web views of a screen to a dump target, one by one.
 */
public class WebViewDumpBuilder {

	private static final Logger _log = Logger.getLogger(WebViewDumpBuilder.class);

	/**
	 * A web view whose dump fails is logged and skipped, and the others are still dumped. The
	 * progress reporter is disposed at the end in every case.
	 */
	public static void build(Device device, DumpTarget target, List<WebElement> webViews, ProgressReporter progress) {
		try {
			for (WebElement webView : webViews) {
				try {
					target.update(HybridWebElement.createWebDump(device, webView, progress), device.getScreenBounds());
				} catch (Exception e) {
					_log.warn("Failed to create web dump", e);
				}
			}
		} finally {
			progress.dispose();
		}
	}
}
