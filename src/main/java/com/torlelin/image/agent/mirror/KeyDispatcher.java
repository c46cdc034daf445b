/*
 * Forwards keyboard input to the device while its window is active and has a session. Key presses
 * go to the connection as arrow presses, a click for code 120, or keydown events; key releases are
 * reported to the window's key handler, except Shift, and sent as keyup for keys that are not
 * arrows. It always returns false, so normal Swing key handling still runs afterwards.
 */
package com.torlelin.image.agent.mirror;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

final class KeyDispatcher implements KeyEventDispatcher {
	private DeviceWindow window;

	KeyDispatcher(DeviceWindow window) {
		this.window = window;
	}

    @Override
	public final boolean dispatchKeyEvent(KeyEvent genericInput) {
		if (!window.isActive()) {
			return false;
		}

		if (window.session == null) {
			return false;
		}

		// Modifier flags are read once from the event and sent with whichever command follows.
		int mod = window.session.getConnection().getModifierFlags(genericInput);
		if (genericInput.getID() == KeyEvent.KEY_PRESSED) {
			int rawKeyCode = genericInput.getKeyCode();
			char rawKeyChar = genericInput.getKeyChar();
			int keyCode = window.session.getConnection().mapDigitKey(rawKeyCode, rawKeyChar);
			if (keyCode == KeyEvent.VK_ALT) {
				// Alt is sent to the device as code 16842752
				keyCode = 16842752;
			}
			if (window.session.getConnection().isArrowKey(keyCode)) {
				window.session.getConnection().pressArrowKey(keyCode, mod);
			} else if (keyCode == 120) {
	            window.session.getConnection().sendClick();
			} else {
				window.session.getConnection().sendKey( "keydown", keyCode, mod);
			}
		}
		if (genericInput.getID() == KeyEvent.KEY_RELEASED) {
			int rawKeyCode = genericInput.getKeyCode();
			char rawKeyChar = genericInput.getKeyChar();
			int keyCode = window.session.getConnection().mapDigitKey(rawKeyCode, rawKeyChar);
			if (keyCode == KeyEvent.VK_ALT) {
				// Alt is sent to the device as code 16842752
				keyCode = 16842752;
			}
			// The key handler receives the raw AWT code and character, not the mapped code, and
			// only on release.
			if (window.keyHandler != null) {
				if (genericInput.getKeyCode() != KeyEvent.VK_SHIFT) {
					window.keyHandler.dispatchKey(genericInput.getKeyCode(), new String(new char[] { genericInput.getKeyChar() }));
				}
			}
			if (!window.session.getConnection().isArrowKey(keyCode)) {
				window.session.getConnection().sendKey( "keyup", keyCode, mod);
			}
		}
		return false;
	}
}
