package imagestudio.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.Headless;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.cloudagent.api.wp.WPScreenClient;
import com.torlelin.cloudagent.api.wp.WPSlicedImage;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceType;
import com.torlelin.device.FakeAdbHost;
import com.torlelin.image.agent.android.adb.screen.ui.AndroidScreenDialog;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.agent.appiphone.AppIPhoneScreenDialog;
import com.torlelin.image.agent.appiphone.IPhoneDevice;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.Dialogs;

import imagestudio.model.AppSettings;
import imagestudio.ui.WindowsPhoneUiPort;

/** The device windows, on the Xvfb display, show the screens that their phones (fakes on loopback) stream. */
@SuppressWarnings("deprecation")
public class DeviceWindowsTest {

	private static final int BLUE = 0x0000ff, YELLOW = 0xffff00;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static FakeAdbHost phones;

	@BeforeClass
	public static void startAsTheProgramDoes() throws Exception {
		// the program looks for adb with Windows tools, missing here; the user closes the error boxes that it shows
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) SwingUtilities.invokeLater(((JDialog) e.getSource())::dispose);
		}, AWTEvent.WINDOW_EVENT_MASK);
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		AppSettings.getInstance().setProject(Project.openProject(tmp.newFolder("project")));
		phones = new FakeAdbHost(tmp.newFolder("phones"));
		phones.add("win-2", "OK", new Rectangle(100, 300, 400, 100));
		// the licence check of the start, which refuses here, then the devices
		com.torlelin.licenseutil.LicenseManager.getInstance().validate(false);
		Headless.applyAppArgs(new String[] { "-app", "default.android.screenshooter=uiautomator" });
		DeviceBootstrap.init();
		DeviceRegistry.getInstance();
	}

	/** A blue screen with a yellow button at (100, 300, 400, 100). */
	private static BufferedImage screen(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.YELLOW);
		g.fillRect(100, 300, 400, 100);
		return image;
	}

	/** The window's panel, once it shows a frame of the given size: the window is laid out to the frame scaled by the panel's zoom. */
	private static ScreenImagePanel shown(DeviceWindow window, int width, int height) throws InterruptedException {
		ScreenImagePanel panel = window.getScreenPanel();
		for (int i = 0; i < 200 && (panel.image == null || panel.getWidth() < 2); i++) Thread.sleep(50);
		Thread.sleep(500);
		assertEquals((int) (width * panel.zoom), panel.getWidth());
		return panel;
	}

	/** The colour that the display shows at the point of the device's screen. */
	private static int colorAt(Robot robot, ScreenImagePanel panel, int x, int y) {
		Point at = panel.getLocationOnScreen();
		return robot.getPixelColor(at.x + (int) (x * panel.zoom), at.y + (int) (y * panel.zoom)).getRGB() & 0xffffff;
	}

	/** The Android window, opened as opening the device does, shows the automator's frame, taps the device where it is clicked and sends it the keys typed on it. */
	@Test(timeout = 120000)
	public void androidWindowShowsTheStreamedScreenAndHandsOnTapsAndKeys() throws Exception {
		phones.setFrame(screen(1080, 1920));
		phones.add("win-1", "OK", new Rectangle(100, 300, 400, 100));
		AbstractDevice android = phones.device("win-1");
		Dialogs.getInstance().openDeviceWindow(android);
		AndroidScreenDialog window = (AndroidScreenDialog) android.getWindow();
		ScreenImagePanel panel = shown(window, 1080, 1920);
		Robot robot = new Robot();
		assertEquals(YELLOW, colorAt(robot, panel, 300, 350));
		assertEquals(BLUE, colorAt(robot, panel, 900, 1700));

		for (int i = 0; i < 100 && !window.isActive(); i++) Thread.sleep(50);
		Point at = panel.getLocationOnScreen();
		Point tap = new Point((int) (300 * panel.zoom), (int) (350 * panel.zoom));
		robot.mouseMove(at.x + tap.x, at.y + tap.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		phones.expect("win-1", "touchUp [\"" + (int) (tap.x / panel.zoom) + "\",\"" + (int) (tap.y / panel.zoom) + "\"]");
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		phones.expect("win-1", "pressKeyNew [\"29\",\"0\",\"1\"]");
	}

	/** A wheel turned one notch down and one back up on the Android window drags the device and then lets it go. */
	@Test(timeout = 120000)
	public void androidWindowReleasesTheDeviceAfterTheWheelTurnsBack() throws Exception {
		AbstractDevice android = phones.device("win-2");
		Dialogs.getInstance().openDeviceWindow(android);
		ScreenImagePanel panel = shown((AndroidScreenDialog) android.getWindow(), 1080, 1920);
		Point at = new Point((int) (300 * panel.zoom), (int) (350 * panel.zoom));
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			for (int rotation : new int[] { 1, -1 }) {
				panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, now, 0, at.x, at.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
			}
		});
		// back up past the start, the drag stands 2 notches of 42 px below the point, and the release one notch further
		phones.expect("win-2", "touchUp [\"" + (int) (at.x / panel.zoom) + "\",\"" + (int) ((at.y + 126) / panel.zoom) + "\"]");
	}

	/** The Windows Phone window shows the screen that the phone's host agent serves; the iPhone window shows the frame that its device hands it. */
	@Test(timeout = 120000)
	public void windowsPhoneAndIphoneWindowsShowTheirPhonesScreens() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(screen(480, 800), "png", png);
		HttpServer agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve(agent, WPDevicesService.class, (p, m, a) -> m.getReturnType() == String.class ? "{\"statusCode\":0}" : null);
		serve(agent, WPScreenClient.WPScreenService.class, (p, m, a) -> new WPSlicedImage(png.toByteArray()));
		agent.start();
		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", "wp-1", DeviceType.WP8);
		info.setHost("127.0.0.1");
		info.setAgentHost("127.0.0.1:" + agent.getAddress().getPort());
		info.setRemote(true);
		WindowsPhoneDevice phone = new WindowsPhoneDevice(info);
		SwingUtilities.invokeAndWait(() -> new WindowsPhoneUiPort(phone).start());
		ScreenImagePanel panel = shown(phone.getWindow(), 480, 800);
		Robot robot = new Robot();
		assertEquals(YELLOW, colorAt(robot, panel, 300, 350));
		assertEquals(BLUE, colorAt(robot, panel, 400, 700));
		agent.stop(0);

		IPhoneDevice iphone = new IPhoneDevice(new DeviceInfoImpl("iPhone 3", "323176351782", DeviceType.IOS));
		AppIPhoneScreenDialog window = new AppIPhoneScreenDialog(iphone);
		SwingUtilities.invokeAndWait(() -> window.setVisible(true));
		// as the device's injector hands its view each frame
		window.updateScreen(new Dimension(750, 1334), screen(750, 1334), false);
		assertTrue(window.isShowing());
		assertEquals(YELLOW, colorAt(robot, shown(window, 750, 1334), 300, 350));
		// its tool bar offers the button that closes the application
		assertTrue(Arrays.stream(window.toolBar.getComponents())
				.anyMatch(c -> c instanceof JButton && "Exit application".equals(((JButton) c).getToolTipText())));
	}

	private static void serve(HttpServer agent, Class<?> service, java.lang.reflect.InvocationHandler answer) {
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setServiceInterface(service);
		exporter.setService(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, answer));
		exporter.afterPropertiesSet();
		agent.createContext("/remoting/" + service.getSimpleName(), exporter);
	}
}
