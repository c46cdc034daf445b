/*
 * Calls setText again with the label's fullText on each resize; the other component events are
 * ignored.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class LabelResizeListener implements ComponentListener {
	final TruncatingLabel label;

	LabelResizeListener(TruncatingLabel truncatingLabel) {
		label = truncatingLabel;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		// empty
	}

	@Override
	public void componentResized(ComponentEvent e) {
		label.setText(label.fullText);
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		// empty
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		// empty
	}
}
