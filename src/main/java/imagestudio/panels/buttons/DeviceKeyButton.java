package imagestudio.panels.buttons;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.DeviceKey;

import javax.swing.JButton;

/**
 * A device window button that presses one device key (home, back, unlock...) on the device; the
 * press runs off the event thread, so a slow device does not freeze the window.
 */
public class DeviceKeyButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final AbstractDevice device;
	private final DeviceKey key;

	public DeviceKeyButton(AbstractDevice device, DeviceKey key) {
		this.device = device;
		this.key = key;
		addActionListener(e -> new Thread(() -> this.device.writeWith(this.key), "Key " + key).start());
	}

	public DeviceKey getKey() {
		return key;
	}
}
