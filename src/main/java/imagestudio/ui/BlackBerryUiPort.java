package imagestudio.ui;

import com.torlelin.image.agent.blackberry.DeviceWindow;
import com.torlelin.image.agent.mirror.BlackBerryDevice;

/**
 * The screen of a BlackBerry device: its blackberry DeviceWindow.
 */
public class BlackBerryUiPort extends WindowUiPort {

	public BlackBerryUiPort(BlackBerryDevice device) {
		super(device);
	}

	@Override
	protected imagestudio.panels.DeviceWindow createWindow() {
		return new DeviceWindow(device);
	}
}
