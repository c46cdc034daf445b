package imagestudio.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceWindow;
import com.torlelin.device.ScreenHandler;

/**
 * The screen of a device shown in a window of its own. initScreen takes the window the device
 * opened itself, or builds one with createWindow and hands it to the device; start shows it and
 * stop hides it; the port is active while its window is shown.
 */
abstract class WindowUiPort implements ScreenHandler {

	protected final AbstractDevice device;
	private DeviceWindow screen;

	WindowUiPort(AbstractDevice device) {
		this.device = device;
	}

	protected abstract imagestudio.panels.DeviceWindow createWindow();

	@Override
	public void initScreen() {
		if (screen != null) {
			return;
		}
		imagestudio.panels.DeviceWindow window = device.getWindow();
		if (window == null) {
			window = createWindow();
			window.setTitle(device.getDeviceInfo().toString());
			device.setWindow(window);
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
