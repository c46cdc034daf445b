package imagestudio.screen;

import com.torlelin.device.IosDeviceController;

import imagestudio.ui.IosUiPort;

/**
 * The screen of an iOS device as the device type registry names it; it works as IosUiPort.
 */
public class ImageStudioScreen extends IosUiPort {

	public ImageStudioScreen(IosDeviceController device) {
		super(device);
	}
}
