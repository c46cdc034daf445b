/*
 * Adds the chosen dump node to the dialog's layout builder as an element located by its prefixed
 * unique XPath. The label is chosen in this order: the node's text property, then text extracted
 * from the node, then its class name. The node's web flag is passed through unchanged.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddToLayoutListener implements ActionListener {
	final com.torlelin.device.dump.ViewNode element;
	final TreePopupListener panel;

	AddToLayoutListener(TreePopupListener elementmenubuilder, com.torlelin.device.dump.ViewNode viewnode) {
		panel = elementmenubuilder;
		element = viewnode;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Add to Layout", this);
		String xpath = panel.dialog.getPrefix() + com.torlelin.image.xpath.XPathService.getInstance().captureText(element, false, true);
		String text = element.getPropertyValue("text");
		if (text == null)
			text = com.torlelin.image.deviceactions.analyzer.TextExtractor.getInstance().extractText(element);
		// The class name becomes the label only when both the text property and the extractor
		// return null.
		if (text == null) {
			String elementType = element.getPropertyValue("class");
			panel.dialog.layoutBuilder.createElementFromXpath(elementType, xpath, element.isWeb());
		} else {
			panel.dialog.layoutBuilder.createElementFromXpath(text, xpath, element.isWeb());
		}
	}
}
