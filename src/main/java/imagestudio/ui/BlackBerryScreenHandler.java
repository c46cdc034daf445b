package imagestudio.ui;

import com.torlelin.image.agent.mirror.BlackBerryDevice;

/**
 * The screen of a BlackBerry device as the device type registry names it; it works as
 * BlackBerryUiPort.
 */
public class BlackBerryScreenHandler extends BlackBerryUiPort {

	public BlackBerryScreenHandler(BlackBerryDevice device) {
		super(device);
	}
}
