package imagestudio.ui;

import com.torlelin.device.Device;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.ScreenFactory;
import com.torlelin.device.ScreenHandler;

/**
 * The screen of an iOS simulator; it works as IosUiPort. getFactory gives the factory that the
 * UI port factory uses for simulators.
 */
public class EmulatorUiPort extends IosUiPort {

	private static final ScreenFactory factory = new ScreenFactory() {
		@Override
		public Class<? extends ScreenHandler> getScreenClass() {
			return EmulatorUiPort.class;
		}

		@Override
		public ScreenHandler createScreen(Device device) {
			return new EmulatorUiPort((IosDeviceController) device);
		}
	};

	public EmulatorUiPort(IosDeviceController device) {
		super(device);
	}

	public static ScreenFactory getFactory() {
		return factory;
	}
}
