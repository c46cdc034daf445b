/*
 * Adds web content to the element tree that ScreenshotTask built, on its own thread. In a Chrome
 * session with a disabled screen node, it builds one web dump from the whole screen, marks the
 * screen's web-view nodes invisible and attaches the dump. Otherwise it asks the device for
 * WEBVIEW elements and attaches one dump per element. Each dump shows a wait dialog that is
 * disposed afterward. The screen dialog is then repainted so new nodes appear.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.ChromeElement;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.chrome.ChromeTabController;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;

import imagestudio.WaitDialog;

import java.util.List;

import org.openqa.selenium.WebElement;

final class WebDumpThread extends Thread {
	private UiNode screen;
	private ElementTree result;
	private ScreenshotTask task;

	WebDumpThread(ScreenshotTask computeTask, UiNode screenNode, ElementTree elementTree) {
		this.task = computeTask;
		this.screen = screenNode;
		this.result = elementTree;
	}

	@Override
	public final void run() {
		// ScreenshotTask starts this thread only when the screen is enabled or the device is
		// Chrome. A Chrome device with a disabled screen takes the full-page path here; every
		// other case scans web views.
		if (((AndroidDeviceController) task.parent.dialog.device).isChrome() && screen.isDisabled()) {
			AndroidDeviceController androidDevice = (AndroidDeviceController) task.parent.dialog.device;
			ChromeTabController cl = androidDevice.getChromeDriver();

			ChromeElement chromeElement = new ChromeElement(task.parent.dialog.device, screen);
			WaitDialog progressDialog = new WaitDialog(task.parent.dialog);
			try {
				WebDump webdump = HybridWebElement.createWebDump(task.parent.dialog.device, chromeElement, true, progressDialog);
				// A null dump leaves the tree unchanged.
				if (webdump != null) {
					//hide the web views of the screen
					try {
						// Errors while hiding the web views are swallowed, so the dump is still
						// attached.
						UiNode[] webviews = ChromeElement.findWebViews(screen);
						for(UiNode webview : webviews) {
							webview.setVisible(false);
						}
					} catch (Exception e) {
						// ignored
					}
					
					result.attach(webdump, task.parent.dialog.device.getScreenBounds());
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				progressDialog.dispose();

			}
			// Repaints even when the dump failed or was null.
			task.parent.dialog.repaint();
		} else {
			//Get a list of webviews on the screen
			List<WebElement> webviews = ((AndroidDeviceController) task.parent.dialog.device).getWebElements("class", "WEBVIEW");
			if (webviews != null && webviews.size() > 0) {
				// Scripts are initialised once, before any per-element dump.
				HybridWebElement.initScripts();
				for (WebElement element : webviews) {
					WaitDialog progressDialog = new WaitDialog(task.parent.dialog);
					try {
						// A failure on one web view is printed and the loop moves to the next; the
						// repaint runs after each successful attach.
						WebDump webdump = HybridWebElement.createWebDump(task.parent.dialog.device, element, false, progressDialog);
						result.attach(webdump, task.parent.dialog.device.getScreenBounds());
						task.parent.dialog.repaint();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						progressDialog.dispose();
					}
				}
			}
		}
	}
}
