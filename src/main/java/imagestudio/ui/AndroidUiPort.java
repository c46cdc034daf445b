package imagestudio.ui;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.image.agent.android.adb.screen.ui.AndroidScreenDialog;

/**
 * The screen of an Android device: its AndroidScreenDialog.
 */
public class AndroidUiPort extends WindowUiPort {

	public AndroidUiPort(AndroidDeviceController device) {
		super(device);
	}

	@Override
	protected imagestudio.panels.DeviceWindow createWindow() {
		return new AndroidScreenDialog(device);
	}
}
