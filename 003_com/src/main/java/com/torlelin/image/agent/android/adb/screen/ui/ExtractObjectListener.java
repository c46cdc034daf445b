package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Extracts an object from the dialog's current scene; each click builds a new extractor, so
 * nothing carries over between extractions.
 */
class ExtractObjectListener implements ActionListener {
	final ElementMenuBuilder panel;

	ExtractObjectListener(ElementMenuBuilder elementmenubuilder) {
		panel = elementmenubuilder;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("propertiesDialog.extractObject", this);
		com.torlelin.image.ObjectExtractor extractor = new com.torlelin.image.ObjectExtractor(new com.torlelin.image.SceneObjectSource(panel.propertiesDialog.sceneInjector));
		extractor.extract();
	}
}
