/*
 * A global key hook that forwards keystrokes while the device window is active and has a device.
 * On press the code is translated, then a hard key is pressed as such, F9 gets its own handler and
 * any other key is sent as keydown. On release the screen listener hears of the key, and non-hard
 * keys are sent as keyup. It always returns false, so normal Swing dispatch goes on.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

class KeyDispatcher implements KeyEventDispatcher {

	final DeviceWindow deviceWindow;

	KeyDispatcher(DeviceWindow window) {
		this.deviceWindow = window;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {

		if (!this.deviceWindow.isActive())
			return false;

		if (deviceWindow.device == null)
			return false;

		int flags = this.deviceWindow.device.getInputController().getModifierFlags(e);

		if (e.getID() == KeyEvent.KEY_PRESSED) {
			int code = e.getKeyCode();
			char ch = e.getKeyChar();

			code = this.deviceWindow.device.getInputController().translateKeyCode(code, ch);

			// The release branch applies the same translation and substitution, so press and
			// release carry the same code.
			if (code == KeyEvent.VK_ALT)
				code = 16842752;

			if (this.deviceWindow.device.getInputController().isHardKey(code)) {
				this.deviceWindow.device.getInputController().pressHardKey(code, flags);
			} else if (code == KeyEvent.VK_F9) {
				this.deviceWindow.device.getInputController().handleF9Key();
			} else {
				this.deviceWindow.device.getInputController().sendKeyEvent("keydown", code, flags);
			}
		}
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			int code = e.getKeyCode();
			char ch = e.getKeyChar();
			code = this.deviceWindow.device.getInputController().translateKeyCode(code, ch);

			if (code == KeyEvent.VK_ALT)
				code = 16842752;

			// Reports the raw AWT code and character, not the translated code, and skips a Shift
			// key on its own.
			if (this.deviceWindow.screenListener != null
					&& e.getKeyCode() != KeyEvent.VK_SHIFT) {
				this.deviceWindow.screenListener.onKeyTyped(e.getKeyCode(),
						new String(new char[] { e.getKeyChar() }));
			}
			// Hard keys were handled by pressHardKey on press, so they get no keyup.
			if (!this.deviceWindow.device.getInputController().isHardKey(code)) {
				this.deviceWindow.device.getInputController().sendKeyEvent("keyup", code, flags);
			}
		}
		return false;
	}
}
