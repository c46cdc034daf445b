package imagestudio.ui;

import com.torlelin.device.AndroidDeviceController;

/**
 * The screen of an Android device as the device type registry names it; it works as AndroidUiPort.
 */
public class AndroidScreenHandler extends AndroidUiPort {

	public AndroidScreenHandler(AndroidDeviceController device) {
		super(device);
	}
}
