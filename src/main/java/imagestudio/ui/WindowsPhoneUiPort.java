package imagestudio.ui;

import com.torlelin.device.DeviceWindow;
import com.torlelin.device.ScreenHandler;
import com.torlelin.image.agent.wp.WPScreenDialog;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;

/**
 * The screen of a Windows Phone device: its WPScreenDialog. initScreen builds the window once (or
 * takes the one the device opened itself), start shows it and stop hides it; the port is active
 * while its window is shown.
 */
public class WindowsPhoneUiPort implements ScreenHandler {

	protected final WindowsPhoneDevice device;
	private DeviceWindow screen;

	public WindowsPhoneUiPort(WindowsPhoneDevice device) {
		this.device = device;
	}

	@Override
	public void initScreen() {
		if (screen != null) {
			return;
		}
		imagestudio.panels.DeviceWindow window = device.getWindow();
		if (window == null) {
			WPScreenDialog dialog = new WPScreenDialog(device);
			dialog.setTitle(device.getDeviceInfo().toString());
			device.setWindow(dialog);
			dialog.initScreen(device);
			window = dialog;
		}
		screen = window;
	}

	@Override
	public void start() {
		initScreen();
		screen.setVisible(true);
	}

	@Override
	public void stop() {
		if (screen != null) {
			screen.setVisible(false);
		}
	}

	@Override
	public DeviceWindow getScreen() {
		return screen;
	}

	@Override
	public void setScreen(DeviceWindow screen) {
		this.screen = screen;
	}

	@Override
	public boolean isActive() {
		return screen != null && screen.isVisible();
	}
}
