/*
 * Search thread that finds an element by the object's native locator through the agent, either
 * counting matches or waiting for one. It writes the count, region or error message into the
 * shared SearchState and notifies the listener before and after.
 */
package com.torlelin.image;

import com.torlelin.image.agent.ElementType2;
import com.torlelin.logging.LoggerFactory;

import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public final class NativeSearchThread extends SearchThread {
	/**
	 * When true, the rectangle is not passed to the agent's wait, so the search is not limited to
	 * it.
	 */
	private boolean waitForAll;

	public NativeSearchThread(final DeviceController x,
			final ImageObject imageObject, final BufferedImage image,
			final Rectangle rec, final int index, final boolean findAll, final SearchState result,
                              final boolean waitForAll, final boolean cancelable,
                              final Rectangle searchArea, final Project project,
                              final com.torlelin.image.agent.ElementFinder agent) {
		super(x, imageObject, image, rec, index, findAll, result, cancelable, searchArea, project, agent);
		this.waitForAll = waitForAll;
	}

	@Override
	public final void run() {
		if (this.listener != null) {
			this.listener.searchStarted(this);
		}
		String nativeLocator = null;
		// A leading "xpath=" (six characters) is stripped, so "xpath=//button" becomes "//button"
		// before the device's method name and "=" are prepended.
		if ((nativeLocator = this.options.getNativeLocator(this.device.getDeviceType())) != null && nativeLocator.startsWith("xpath=")) {
			nativeLocator = nativeLocator.substring(6);
		}
		nativeLocator = this.options.getNativeMethodFor(this.device.getDeviceType()) + "=" +
                ((this.project != null) ? this.project.getLanguageProperties().translate(nativeLocator) : nativeLocator);
		if (this.findAll) {
			try {
                int result = this.agent.getElementCountInt("NATIVE", nativeLocator, this.rec);
				// In count mode the number of matches is stored in regionIndex.
				this.state.regionIndex = result;
				this.state.regionFound = true;
			}
			catch (NullPointerException e) {
				this.state.errorMessage = "Instrumentation off";
			}
			catch (Throwable th) { this.state.errorMessage = th.getMessage(); }
		}
		else {
			try {
				// The "pos" entry of the returned map holds the found region.
				final SearchRegion nativeRegion = (SearchRegion) this.agent.waitForElement("NATIVE", nativeLocator,
                        this.index, 10, this.waitForAll ? null : this.rec,
                        ElementType2.NATIVE, false, null, false, this.waitForAll, this.searchArea).get("pos");
				this.state.regionResult = nativeRegion;
				this.state.regionFound = true;
			}
			catch (NullPointerException e) {
				this.state.errorMessage = "Instrumentation off";
			}
			catch (Throwable th2) {
				this.state.errorMessage = th2.getMessage();
			}
		}
		if (this.state.errorMessage != null) {
			LoggerFactory.getLogger(getClass()).debug(
					"Native finish with error: " + this.state.errorMessage);
		} else {
			LoggerFactory.getLogger(getClass()).debug(
					"Native finish");
		}
		// The listener is notified only after the state has been written.
		if (this.listener != null) {
			this.listener.searchFinished(this, this.state);
		}
	}
}
