/*
 * Handles arrow toolbar buttons by reporting the second code to the key handler and sending the
 * first through pressArrowKey; a code that is not an arrow key reaches only the key handler.
 */
package com.torlelin.image.agent.mirror;

import java.awt.event.ActionEvent;

public final class KeyRepeatListener extends KeyPressListener {
	public KeyRepeatListener(DeviceWindow window, int key, int androidKey) {
		super(window, key, androidKey);
	}

    @Override
	public final void actionPerformed(ActionEvent e) {
		if (window.session == null) {
			return;
		}

		if (window.getKeyHandler() != null) {
			window.getKeyHandler().dispatchKey(androidKey, null);
		}

		BlackBerryDevice2 connection = window.session.getConnection();
		if (connection.isArrowKey(key)) {
			connection.pressArrowKey(key, 0);
		}
	}
}
