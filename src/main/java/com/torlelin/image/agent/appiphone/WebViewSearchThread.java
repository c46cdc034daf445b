/*
 * Builds the Object Spy element tree on its own thread and starts a WebDumpWorker for each
 * on-screen web view. It reads the app hierarchy from the device, links the tree to the screen
 * panel and checks for Chrome web views. It then looks for UIWebBrowserView nodes, and asks the
 * device directly when the hierarchy has none. Once the progress dialog is disposed, a cancel
 * restores the controls; otherwise the panel enters extraction mode and a PropertiesDialog opens
 * beside the screen dialog.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ChromeElement;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import com.torlelin.config.AgentFlags;
import imagestudio.ProgressDialog;

import java.awt.Point;
import java.util.List;

import org.openqa.selenium.WebElement;

final class WebViewSearchThread extends Thread {
	private ProgressDialog progressDialog;
	final ObjectSpyActionListener parent;

	WebViewSearchThread(ObjectSpyActionListener parent, ProgressDialog progressDialog) {
		this.parent = parent;
		this.progressDialog = progressDialog;
	}

	public final void run() {
		ElementTree elementTree;
		try {
			UiNode appNode = parent.dialog.device.getFrame2(false);
			(elementTree = new ElementTree(appNode)).addListener("panel", parent.dialog.screenPanel);
			try {
				if (parent.dialog.device.isChrome()) {
					UiNode[] webViews = ChromeElement.findUiaWebViews(appNode);
					if (webViews != null && webViews.length > 0) {
						(new WebDumpWorker(elementTree, parent.dialog.device, parent.dialog, appNode)).execute();
						int j = webViews.length;
						for (int i = 0; i < j; i++) {
							// Hiding these nodes means that any of them the XPath pass below
							// returns will fail its isVisible check there.
							webViews[i].setVisible(false);
						}
					}
				}
			} catch (Exception e) {
				// A failure in the Chrome search is only logged, and the generic search below
				// still runs.
				AppIPhoneScreenDialog._log.warn("Could search for ios web view", e);
			}
			UiNode[] webViews = XPathUtils.selectElements("//*[@class='UIWebBrowserView']", appNode, true, true);
			// index counts every selected entry, including null and skipped ones, so each worker
			// receives the view's position in the selection list.
			int index = 0;
			if (webViews != null && webViews.length > 0) {
				UiNode anode[] = webViews;
				int i = webViews.length;
				for (int j = 0; j < i; j++) {
					UiNode webViewNode;
					if ((webViewNode = anode[j]) != null) {
						if (!(appNode.isDisabled() && !parent.dialog.device.isChrome())) {
							boolean flag = false;
							String s = null;
							s = webViewNode.getPropertyValue(AgentFlags.uftAddon ? "on_screen" : "onScreen");
							flag = s != null && s.equals("true");
							// When the UFT add-on flag is set, every visible view qualifies,
							// whatever its on_screen value.
							if (flag || AgentFlags.uftAddon) {
								if (webViewNode.isVisible()) {
									WebDumpWorker worker = new WebDumpWorker(elementTree, parent.dialog.device, parent.dialog, appNode, index);
									worker.execute();
								}
							}
						}
					}
					index++;
				}

			} else {
				// Used when the XPath selection is empty: the device returns matching WebElements,
				// and the onScreen attribute plus isDisplayed decide which ones get a worker.
				List<WebElement> list = parent.dialog.device.findElements("class", "UIWebBrowserView");
				for (Object obj : list) {
					WebElement element;
					if ((element = (WebElement) obj) != null) {
						if ((!appNode.isDisabled() || parent.dialog.device.isChrome())) {
							boolean r = false;
							String s = null;
							s = element.getAttribute("onScreen");
							r = s != null && s.equals("true");
							if (r) {
								if (element.isDisplayed()) {
									WebDumpWorker worker = new WebDumpWorker(elementTree, parent.dialog.device, parent.dialog, appNode, index);
									worker.execute();
								}
							}
						}
					}
					index++;
				}
			}
		} catch (RuntimeException e) {
			// On a runtime failure the spy controls are released before the exception propagates.
			// The finally block disposes the progress dialog in every case.
			parent.restoreControls();
			throw e;
		} finally {
			progressDialog.dispose();
		}
		if (progressDialog.isCancelled()) {
			parent.restoreControls();
			parent.dialog.screenPanel.clearCachedElement();
		} else {
			parent.dialog.screenPanel.extractionHandler = elementTree;
			parent.dialog.screenPanel.setExtractionMode(true);
			parent.dialog.screenPanel.repaint();
			parent.dialog.propertiesDialog = new PropertiesDialog(parent.dialog, elementTree, parent.dialog.device, parent.dialog.screenPanel);
			Point point = parent.dialog.getLocation();
			// Places the properties dialog to the left of the screen dialog. Example: with the
			// screen dialog at x=100 and a preferred width of 300, i is -200, so the dialog moves
			// to x=100 plus the screen dialog's width.
			int i = point.x - parent.dialog.propertiesDialog.getPreferredSize().width;
			if (i < 0) {
				i = point.x + parent.dialog.getWidth();
			}
			int j = point.y;
			parent.dialog.propertiesDialog.setLocation(i, j);
			elementTree.addListener("dailog", parent.dialog.propertiesDialog);
			parent.dialog.propertiesDialog.setVisible(true);
			parent.dialog.propertiesDialog.addWindowListener(new ScreenCloseListener(this));
		}
	}
}
