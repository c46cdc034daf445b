package imagestudio.ui;

import com.torlelin.device.IosDeviceController;
import com.torlelin.image.agent.appiphone.IPhoneScreenPanel;

/**
 * The screen of an iOS device: its IPhoneScreenPanel.
 */
public class IosUiPort extends WindowUiPort {

	public IosUiPort(IosDeviceController device) {
		super(device);
	}

	@Override
	protected imagestudio.panels.DeviceWindow createWindow() {
		return new IPhoneScreenPanel(device);
	}
}
