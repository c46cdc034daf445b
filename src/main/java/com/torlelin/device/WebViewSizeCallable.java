/*
 * Wraps WebViewElement.getWebViewSize as a raw Callable so computeDimension can run it on the
 * BackgroundExecutor; owner.device must be an ExtendedDevice.
 */
package com.torlelin.device;

import java.util.concurrent.Callable;

import org.openqa.selenium.Dimension;

class WebViewSizeCallable implements Callable {

	final WebViewElement owner;
	
	WebViewSizeCallable(WebViewElement owner) {
		this.owner = owner;
	}
	public Dimension computeSize() {
		return owner.getWebViewSize((ExtendedDevice) owner.device, owner.webViewElement);
	}

	@Override
	public Object call() {
		return computeSize();
	}
}
