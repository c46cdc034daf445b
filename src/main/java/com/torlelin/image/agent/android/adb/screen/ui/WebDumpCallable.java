/*
 * Callable that fetches a web dump string for one web element through HybridWebElement. The
 * device, element, tree node and progress helper are all fixed at construction, and the helper is
 * wrapped into a Callback.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.HybridWebElement;

import java.util.concurrent.Callable;

import org.openqa.selenium.WebElement;

class WebDumpCallable implements Callable<String> {

	final com.torlelin.device.AbstractDevice device;
	final WebElement webElement;
	final com.torlelin.image.tree.UiNode node;
	final com.torlelin.utils.ProgressReporter helper;
	final WebDumpLoader owner;

	WebDumpCallable(WebDumpLoader webdumploader, com.torlelin.device.AbstractDevice device, WebElement webelement, com.torlelin.image.tree.UiNode viewnode, com.torlelin.utils.ProgressReporter helper) {
		owner = webdumploader;
		this.device = device;
		webElement = webelement;
		node = viewnode;
		this.helper = helper;
	}

	@Override
	public String call() {
		// The Chrome flag is read when the task runs, not when it is submitted.
		return HybridWebElement.fetchWebDump(device, webElement, device.isChrome(), node, com.torlelin.utils.Callback.of(helper));
	}

}
