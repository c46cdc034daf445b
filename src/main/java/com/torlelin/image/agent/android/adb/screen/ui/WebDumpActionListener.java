/*
 * Runs the shared web element action against the panel's device, using the web view element of the
 * selected node when that node is a web dump node.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.WebDumpNode;
import com.torlelin.image.tree.UiNode;

import imagestudio.actions.WebElementAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openqa.selenium.WebElement;

/**
 * Perform action on the extracted web element
 * 
 */
final class WebDumpActionListener implements ActionListener {
	
	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	WebDumpActionListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// This stays null when there is no handler, no selection or a node of another type; the
		// action still runs with the null element.
		WebElement hybridWebElement = null;
		if (panel.extractionHandler != null) {
			UiNode lastSelectedNode = panel.extractionHandler.getSelected();
			if (lastSelectedNode != null) {
				if (lastSelectedNode instanceof WebDumpNode) {
					hybridWebElement = ((WebDumpNode) lastSelectedNode).webView.webViewElement;
				}
			}
		}

		// The action is one shared instance, so its device and element fields are set just before
		// each call.
		WebElementAction action = WebElementAction.getInstance();
		action.device = panel.device;
		action.element = hybridWebElement;
		action.performAction(e);
	}
}
