/*
 * Turns recorded input actions into device input. Taps, drags, typed text, touch steps and key
 * releases go to the UiAutomatorDriver held in agent, while long presses and single key characters
 * go through the parent's deviceConfig.sendText. Text starting with "{landscape}" or "{portrait}"
 * only flips the parent's injecting flag, which drag later passes on inverted. Driver failures are
 * mostly logged and turned into a false or ignored result, but touch rethrows them, and
 * injectText's typing and longPressElement do not catch them.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.android.monkeyrunner.a;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.recorder.SpecialKey;

import java.awt.event.KeyEvent;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class DeviceInputInjector extends com.torlelin.image.agent.android.adb.screen.injector.AbstractScreenInjector {
	private static Logger _log = Logger.getLogger(DeviceInputInjector.class);
	private UiAutomatorDriver agent;

	public DeviceInputInjector(AndroidDeviceController device, IDevice idevice, SocketFactory2 socket, UiAutomatorDriver driver) throws IOException {
		super(device, idevice, socket);
		this.agent = driver;
	}

	@Override
	public final void touch(int x, int y, a touchType) {
		// Only a DOWN_AND_UP or UP type produces a click at (x, y), so a press is acted on when it
		// ends; any other value, including a lone down, is logged and dropped.
		if (touchType == a.DOWN_AND_UP || touchType == a.UP) {
			try {
				this.agent.click(x, y);
			} catch (Exception e) {
				DeviceInputInjector._log.error("Failed to click", e);
				throw e;
			}
		} else {
			DeviceInputInjector._log.error("Touch down ignored");
		}
	}

	@Override
	public final void drag(int start_x, int start_y, int end_x, int end_y, int duration, long millisecondsDuration) {
		try {
			// The second-to-last argument is true unless injectText last saw a "{landscape}"
			// prefix. Errors are logged and swallowed, so a failed swipe looks the same to the
			// caller as a successful one.
			this.agent.swipeWithSteps(start_x, start_y, end_x, end_y, duration, millisecondsDuration,!super.isInjecting(),super.captureThread.getPreferredSize());
		} catch (Exception e) {
			DeviceInputInjector._log.error("Error in swipe", e);
		}
	}

	@Override
	public final void injectText(String text, int x, int y, boolean is_pass) {
		// Prefixes are matched case-insensitively, so "{Landscape}" also switches mode, and
		// anything after a matched prefix is not typed.
		String lower = text.toLowerCase();
		if (lower.startsWith("{landscape}")) {
			super.setInjecting(true);
		} else if (lower.startsWith("{portrait}")) {
			super.setInjecting(false);
		} else if (lower.startsWith(SpecialKey.WEB_BACK.keyText.toLowerCase())) {
			try {
				// Looks for an element with id back_button using a 2000 ms timeout; a missing
				// element or any lookup error leaves the back action undone without notice.
				WebElement element = super.deviceConfig.findElementWithTimeout("id", "back_button", 0, 2000L, null, false, null);
				if (element != null) {
					element.click();
				}
			} catch (Exception e) {
				// ignored
			}
		} else {
			this.agent.typeText(text, is_pass);
		}
	}

	@Override
	public final boolean touchDown(int x, int y) {
		boolean result;
		try {
			// Driver errors become false instead of propagating, as in touchUp and touchMove.
			result = this.agent.touchDown(x, y);
		} catch (Exception e) {
			DeviceInputInjector._log.error("Failed to touch down", e);
			result = false;
		}
		return result;
	}

	@Override
	public final boolean touchUp(int x, int y) {
		boolean result;
		try {
			result = this.agent.touchUp(x, y);
		} catch (Exception e) {
			DeviceInputInjector._log.error("Failed to touch up", e);
			result = false;
		}
		return result;
	}

	@Override
	public final boolean touchMove(int x, int y) {
		boolean result;
		try {
			result = this.agent.touchMove(x, y);
		} catch (Exception e) {
			DeviceInputInjector._log.error("Failed to touch drag", e);
			result = false;
		}
		return result;
	}

	@Override
	public final boolean tapElement(HardwareKey hardwareKey) {
		return true;
	}

	@Override
	public final boolean longPressElement(HardwareKey hardwareKey) {
		// Sends the key's command string as text; errors are not caught, and the result is true
		// whenever the call returns.
		this.deviceConfig.sendText(hardwareKey.command, null, -1, false, 0, 0);
		return true;
	}

	@Override
	public final boolean sendKey(KeyEvent actionKey) {
		try {
			// Only the typed character is sent, so a key with no character still goes out as the
			// single CHAR_UNDEFINED char.
			final char[] temp = { actionKey.getKeyChar() };
			deviceConfig.sendText(new String(temp), null, -1, false, 0, 0);
		} catch (final Exception e) {
			_log.error("Failed to send KeyType event: ", e);
			return false;
		}
		return true;
	}

	@Override
	public final boolean releaseKey(KeyEvent actionKey) {
		try {
			// Enter, Escape, Home and F2 become brace tokens typed with the password flag set; Alt
			// and every other key send nothing and report true.
			if (actionKey.getKeyCode() == KeyEvent.VK_ALT) {
				return true;
			} else if (actionKey.getKeyCode() == KeyEvent.VK_ENTER) {
				this.agent.typeText("{enter}", true);
			} else if (actionKey.getKeyCode() == KeyEvent.VK_ESCAPE) {
				this.agent.typeText("{esc}", true);
			} else if (actionKey.getKeyCode() == KeyEvent.VK_HOME) {
				this.agent.typeText("{home}", true);
			} else if (actionKey.getKeyCode() == KeyEvent.VK_F2) {
				this.agent.typeText("{f2}", true);
			}			
		} catch (final Exception e) {
			_log.error("Failed to send ActionKeyType event: ", e);
			return false;
		}
		return true;
	}

}
