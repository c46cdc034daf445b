package imagestudio.panels;

import com.torlelin.device.AbstractDevice;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * Hands the keys typed on a device window to the device registered with it.
 */
public class DeviceKeyHandler {

	private AbstractDevice device;

	public void register(AbstractDevice device) {
		this.device = device;
	}

	public AbstractDevice getDevice() {
		return device;
	}

	/**
	 * Sends one key to the registered device; without a device nothing is sent.
	 */
	public boolean dispatchKey(int keyCode, String text) {
		if (device == null) {
			return false;
		}
		char keyChar = (text == null || text.isEmpty()) ? KeyEvent.CHAR_UNDEFINED : text.charAt(0);
		KeyEvent event = new KeyEvent(new Component() {
			private static final long serialVersionUID = 1L;
		}, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar);
		return device.sendKey(event);
	}
}
