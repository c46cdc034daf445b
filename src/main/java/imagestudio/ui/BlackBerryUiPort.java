package imagestudio.ui;

import com.torlelin.image.agent.mirror.BlackBerryDevice;
import com.torlelin.image.agent.mirror.DeviceWindow;

/**
 * The screen of a BlackBerry device: its mirror DeviceWindow (the device opens it itself when it
 * connects; see BlackBerryDevice.isReady).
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
