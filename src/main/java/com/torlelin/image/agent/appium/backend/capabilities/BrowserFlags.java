/*
 * Immutable pair of flags telling whether the browser name matched the Chrome family or Safari.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class BrowserFlags {
	public final boolean isChrome;
	public final boolean isSafari;

	public BrowserFlags(boolean isChrome, boolean isSafari) {
		this.isChrome = isChrome; this.isSafari = isSafari;
	}
}
