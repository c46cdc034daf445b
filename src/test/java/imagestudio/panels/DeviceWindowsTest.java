package imagestudio.panels;

import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AndroidAppDevice;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.android.adb.screen.ui.AndroidScreenDialog;
import com.torlelin.image.agent.appiphone.AppIPhoneScreenDialog;
import com.torlelin.image.agent.appiphone.IPhoneDevice;
import com.torlelin.image.agent.wp.WPScreenDialog;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import imagestudio.ui.AndroidUiPort;
import imagestudio.ui.WindowsPhoneUiPort;

public class DeviceWindowsTest {

	@BeforeClass
	public static void startAsTheProgramDoes() {
		// no local adb: the Android device is not looked up on an adb server
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
		// the licence check of the start, which refuses here; the windows then show no object spy
		com.torlelin.licenseutil.LicenseManager.getInstance().validate(false);
	}

	/** The windows of the devices of the demo mains open with their icons, through the screen ports where the program has them. */
	@Test
	public void androidWindowsPhoneAndIphoneWindowsOpen() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AndroidAppDevice android = new AndroidAppDevice(new DeviceInfoImpl("Umi", "123176351782", DeviceType.ANDROID));
			new AndroidUiPort(android).start();
			WindowsPhoneDevice phone = new WindowsPhoneDevice(new DeviceInfoImpl("Lumia 930", "223176351782", DeviceType.WP8));
			new WindowsPhoneUiPort(phone).start();
			AppIPhoneScreenDialog iphone = new AppIPhoneScreenDialog(new IPhoneDevice(new DeviceInfoImpl("iPhone 3", "323176351782", DeviceType.IOS)));
			iphone.setVisible(true);

			assertTrue(android.getWindow() instanceof AndroidScreenDialog && android.getWindow().isShowing());
			assertTrue(phone.getWindow() instanceof WPScreenDialog && phone.getWindow().isShowing());
			assertTrue(iphone.isShowing());
			android.getWindow().dispose();
			phone.getWindow().dispose();
			iphone.dispose();
		});
	}
}
