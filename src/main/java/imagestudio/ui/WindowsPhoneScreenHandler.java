package imagestudio.ui;

import com.torlelin.image.agent.wp.WindowsPhoneDevice;

/**
 * The screen of a Windows Phone device as the device type registry names it; it works as
 * WindowsPhoneUiPort.
 */
public class WindowsPhoneScreenHandler extends WindowsPhoneUiPort {

	public WindowsPhoneScreenHandler(WindowsPhoneDevice device) {
		super(device);
	}
}
