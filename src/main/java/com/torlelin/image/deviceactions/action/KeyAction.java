/*
 * Replays recorded keyboard events. Typed characters are sent with typeKey. Pressed keys go
 * through pressKey, except that Enter is typed, Escape on iOS controllers stops the device, and
 * Shift is skipped.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.IosDeviceController;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class KeyAction extends EventAction {
	public KeyAction(AbstractDevice device, InputEvent event) {
		super(device,  event);
		// A missing event becomes KeyType; execute then sends nothing but still returns true.
		if (event == null) {
			this.type = ActionType.KeyType;
			return;
		}
		((KeyEvent) event).getKeyChar();
		// 400 and 401 are KeyEvent.KEY_TYPED and KEY_PRESSED. Any other ID, such as a release,
		// keeps type Unknown, and execute then returns true without sending anything.
		if (event.getID() == 400) {
			this.type = ActionType.KeyType;
		} else if (event.getID() == 401) {
			this.type = ActionType.ActionKey;
			this.repeat = true;
		}
	}

	@Override
	public final boolean execute(AbstractDevice device) {
		try {
			if ((this.type == ActionType.KeyType) && (this.event != null)) {
				device.getAgent().typeKey((KeyEvent) this.event);
			}

			else if (this.type == ActionType.ActionKey) {
				if (((KeyEvent) this.event).getKeyCode() == 10) {
					device.getAgent().typeKey((KeyEvent) this.event);
				} else if ((((KeyEvent) this.event).getKeyCode() == 27)

						&& ((device instanceof IosDeviceController))) {
					device.stopAll();
				} else if (((KeyEvent) this.event).getKeyCode() != 16) {
					device.getAgent().pressKey((KeyEvent) this.event);
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
