package com.torlelin.image.agent.android.adb.screen.ui;

import static org.junit.Assert.assertEquals;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.Headless;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.FakeAdbHost;
import com.torlelin.image.ImageObject;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.Dialogs;

import imagestudio.model.AppSettings;

/** Objects extracted in the Android window's spy take their locators on each platform from the element's properties. */
public class ElementExtractionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void anAndroidElementsContentDescriptionIsItsNativeAndIosLocator() throws Exception {
		// the program looks for adb with Windows tools, missing here; the user closes the error boxes that it shows
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) SwingUtilities.invokeLater(((JDialog) e.getSource())::dispose);
		}, AWTEvent.WINDOW_EVENT_MASK);
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		AppSettings.getInstance().setProject(Project.openProject(tmp.newFolder("project")));
		FakeAdbHost phones = new FakeAdbHost(tmp.newFolder("phones"));
		com.torlelin.licenseutil.LicenseManager.getInstance().validate(false);
		Headless.applyAppArgs(new String[] { "-app", "default.android.screenshooter=uiautomator" });
		DeviceBootstrap.init();
		DeviceRegistry.getInstance();
		phones.add("spy-1", "android.widget.ImageButton::Send", new Rectangle(100, 300, 400, 100));
		AbstractDevice android = phones.device("spy-1");
		Dialogs.getInstance().openDeviceWindow(android);
		ScreenImagePanel panel = ((AndroidScreenDialog) android.getWindow()).getScreenPanel();
		for (int i = 0; i < 200 && panel.image == null; i++) Thread.sleep(50);

		// as the spy's ScreenshotTask and PropertiesDialog.extractSelectedObjects do
		ElementTree tree = new ElementTree(android.getFrame2(false));
		panel.extractionHandler = tree;
		panel.setExtractionMode(true);
		ImageObject send = panel.extractObjects(XPathUtils.selectElements("//*[@contentDescription='Send']", tree.getRoot(), true, true)).get(0);
		assertEquals("contentDescription", send.getNativeMethod());
		assertEquals("accessibilityLabel", send.getIosMethod());
	}
}
