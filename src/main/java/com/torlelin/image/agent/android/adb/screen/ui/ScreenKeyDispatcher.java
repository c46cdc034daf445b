package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.logging.LoggerFactory;

import imagestudio.ImageStudioApp;

import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;

final class ScreenKeyDispatcher implements KeyEventDispatcher {
	
	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	public ScreenKeyDispatcher(ScreenImagePanel panel) {
		this.panel = panel;
	}

	/**
	 * Always returns false, so every event continues to normal dispatch.
	 */
	@Override
	public final boolean dispatchKeyEvent(final KeyEvent e) {

		if (e.getID() == KeyEvent.KEY_RELEASED) {
			handleKey(e, false);
		} else if (e.getID() == KeyEvent.KEY_PRESSED) {
			// Special action for controlV
			if (panel.hasFocus && e.getKeyCode() == KeyEvent.VK_V && e.isControlDown()) {
				// Ctrl+V sends clipboard text to the device only while the panel has focus.
				// Non-text contents end in a logged warning.
				try {
					Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

					String data = (String) systemClipboard.getData(DataFlavor.stringFlavor);
					panel.device.sendText(data, null, -2, false, 0, 0);
				} catch (Exception e1) {
					LoggerFactory.getLogger(this).warn("Could not paste from clipboard", e1);
				}
			} else {
				handleKey(e, true);
			}
		}
		return false;
	}

	/**
	 * Special action to handle keys according to the license mode
	 * @param e
	 * @param pressed
	 */
	private void handleKey(final KeyEvent e, boolean pressed) {
		if (ImageStudioApp.restrictedMode) { // no element inspection in this mode
			return;
		}

		// Inspect mode is on only while Alt is held during a key press. Any release, or a locked
		// selection, leaves it off.
		boolean oldInspectMode = panel.inspectMode;
		panel.inspectMode = false;
		if (panel.selectionLocked) {
			return;
		}

		// Should we display selected marker rectangle
		panel.inspectMode = e.isAltDown() && pressed;

		// Leaving inspect mode resets the selection marker.
		if (oldInspectMode && !panel.inspectMode) {
			panel.selectionTool.reset();
			panel.repaint();
		}
	}

}
