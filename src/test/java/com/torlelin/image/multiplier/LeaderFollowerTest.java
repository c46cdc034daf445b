package com.torlelin.image.multiplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlelin.Headless;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.FakeAdbHost;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.ButtonClickAction;
import com.torlelin.image.deviceactions.action.ButtonDownAction;
import com.torlelin.image.deviceactions.action.ButtonUpAction;
import com.torlelin.image.deviceactions.events.DeviceButton;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.Dialogs;

import imagestudio.ImageStudioApp;
import imagestudio.model.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Actions done on the leader device are repeated on its followers, through the program's action
 * queue, analyzer and multiplier.
 */
public class LeaderFollowerTest {

	static class KeyDevice extends DummyDevice {
		final List<DeviceKey> keys = new CopyOnWriteArrayList<DeviceKey>();
		volatile boolean keysWork = true;

		KeyDevice(String serial) {
			super(serial);
		}

		@Override
		public boolean writeWith(DeviceKey key) {
			keys.add(key);
			return keysWork;
		}

		@Override
		public UiNode getFrame2(boolean recursive) {
			return null;
		}

		@Override
		public Screen getScreen(boolean force) {
			return new Screen() {
				public BufferedImage getImage() {
					return new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
				}

				public int getIndex() {
					return -1;
				}

				public long getTimestamp() {
					return 0;
				}
			};
		}
	}

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String tmpDir;
	private static FakeAdbHost phones;

	@BeforeClass
	public static void startWithAProject() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		AppSettings.getInstance().setProject(Project.openProject(tmp.newFolder("project")));
		// the licence manager the program starts; with no licence here the multiplier runs as unlicensed
		com.torlelin.licenseutil.LicenseManager.getInstance();
		ImageStudioApp.multiDeviceMode = true;
		ImageStudioApp.multiplierEnabled = true;
		phones = new FakeAdbHost(tmp.newFolder("phones"));
		phones.add("lead-4", "OK", new Rectangle(100, 300, 400, 100), "Cancel", new Rectangle(600, 300, 400, 100));
		phones.add("follow-4", "Cancel", new Rectangle(100, 300, 400, 100), "OK", new Rectangle(100, 800, 400, 100));
		phones.add("follow-5", "OK", new Rectangle(100, 300, 400, 100));
		phones.add("lead-6", "android.widget.CheckedTextView:Wi-Fi", new Rectangle(100, 300, 400, 100));
		phones.add("follow-6", "android.widget.CheckedTextView:Wi-Fi", new Rectangle(100, 800, 400, 100));
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private static void pressHome(KeyDevice device) {
		ArrayList<AtomicAction> click = new ArrayList<AtomicAction>();
		click.add(new ButtonDownAction(device, DeviceKey.Home, new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 1000, 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED)));
		click.add(new ButtonUpAction(device, DeviceKey.Home, new KeyEvent(new JPanel(), KeyEvent.KEY_RELEASED, 1100, 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED)));
		DeviceActionManager.INSTANCE.addNewAction(new ButtonClickAction(click));
	}

	private static boolean started;

	/**
	 * The phones found on the fake host from just behind the start's licence check (refused here),
	 * each window opened as opening the device shows it, the first the leader and the others its
	 * followers.
	 */
	private static AbstractDevice openAsLeader(String leaderSerial, String... followerSerials) throws Exception {
		if (!started) {
			com.torlelin.licenseutil.LicenseManager.getInstance().validate(false);
			Headless.applyAppArgs(new String[] { "-app", "default.android.screenshooter=uiautomator" });
			DeviceBootstrap.init();
			started = true;
		}
		AbstractDevice leader = phones.device(leaderSerial);
		Dialogs.getInstance().openDeviceWindow(leader);
		for (String serial : followerSerials) {
			AbstractDevice follower = phones.device(serial);
			Dialogs.getInstance().openDeviceWindow(follower);
			RollManager.getInstance().setRole(follower, Role.FOLLOWER);
		}
		RollManager.getInstance().setRole(leader, Role.LEADER);
		return leader;
	}

	private static JComponent find(Container c, String tip) {
		for (Component child : c.getComponents()) {
			if (child instanceof DeviceButton && tip.equals(((DeviceButton) child).getToolTipText())) return (JComponent) child;
			JComponent inside = child instanceof Container ? find((Container) child, tip) : null;
			if (inside != null) return inside;
		}
		return null;
	}

	@After
	public void clearRoles() {
		for (AbstractDevice device : new ArrayList<AbstractDevice>(RollManager.getInstance().followers)) {
			RollManager.getInstance().setRole(device, Role.NO_ROLL);
		}
		RollManager.getInstance().setRole(RollManager.getInstance().leader, Role.NO_ROLL);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void aButtonPressedOnTheLeaderIsPressedOnEachFollower() throws Exception {
		final KeyDevice leader = new KeyDevice("lead-1");
		final KeyDevice follower = new KeyDevice("follow-1");
		final KeyDevice failing = new KeyDevice("follow-2");
		failing.keysWork = false;
		RollManager.getInstance().setRole(follower, Role.FOLLOWER);
		RollManager.getInstance().setRole(failing, Role.FOLLOWER);
		RollManager.getInstance().setRole(leader, Role.LEADER);

		pressHome(leader);
		await(() -> follower.syncState == MultiplierEvent.COMMAND_SUCCESS && failing.syncState == MultiplierEvent.COMMAND_FAILURE);
		assertEquals(Arrays.asList(DeviceKey.Home), leader.keys);
		assertEquals(Arrays.asList(DeviceKey.Home), follower.keys);
		assertTrue(follower.getStatusLabel().endsWith("Follower: SYNCED"));
		// a follower whose key fails is retried once, then shown out of sync
		assertEquals(Arrays.asList(DeviceKey.Home, DeviceKey.Home), failing.keys);
		assertTrue(failing.getStatusLabel().endsWith("Follower: OUT OF SYNC"));
	}

	/** A tap on the leader's window (shown by opening the device) clicks the same element on each follower, wherever it stands there. */
	@Test(timeout = 120000)
	public void aTapOnTheLeadersWindowClicksTheSameElementOnEachFollower() throws Exception {
		AbstractDevice leader = openAsLeader("lead-4", "follow-4");
		final ScreenImagePanel screen = (ScreenImagePanel) leader.getDeviceWindow().getDeviceScreen();
		// the window shows the device's frame scaled; the panel's point of the device's 300,350
		await(() -> screen.image != null);
		final int x = (int) Math.ceil(300 * screen.zoom), y = (int) Math.ceil(350 * screen.zoom);
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, now + 100, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		phones.expect("lead-4", "touchUp [\"" + (int) (x / screen.zoom) + "\",\"" + (int) (y / screen.zoom) + "\"]");
		phones.expect("follow-4", "performClick [\"300\",\"850\",\"1\",\"1\",\"0.5\"]");
	}

	/** A long press on a checked text view in the leader's window is a long click on each follower, not a check. */
	@Test(timeout = 120000)
	public void aLongPressOnTheLeadersCheckedTextViewLongClicksItOnEachFollower() throws Exception {
		AbstractDevice leader = openAsLeader("lead-6", "follow-6");
		final ScreenImagePanel screen = (ScreenImagePanel) leader.getDeviceWindow().getDeviceScreen();
		await(() -> screen.image != null);
		final int x = (int) Math.ceil(300 * screen.zoom), y = (int) Math.ceil(350 * screen.zoom);
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, now + 800, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		phones.expect("follow-6", "longClick [\"300\",\"850\",\"700\"]");
	}

	/** Home and Back pressed on the leader's window are pressed on each follower, which stays in sync. */
	@Test(timeout = 120000)
	public void homeAndBackOnTheLeadersWindowArePressedOnEachFollower() throws Exception {
		AbstractDevice leader = openAsLeader("lead-4", "follow-4", "follow-5");
		String[][] keys = { { "Home", "pressHome []" }, { "Back", "method [\"method:pressBack\"]" } };
		for (String[] key : keys) {
			JComponent button = find((Container) leader.getDeviceWindow(), key[0]);
			SwingUtilities.invokeAndWait(() -> {
				long now = System.currentTimeMillis();
				button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, now, 0, 5, 5, 0, false, MouseEvent.NOBUTTON));
				button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
				button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, now + 100, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			});
			for (String serial : new String[] { "lead-4", "follow-4", "follow-5" }) {
				phones.expect(serial, key[1]);
			}
		}
		for (AbstractDevice follower : RollManager.getInstance().followers) {
			await(() -> follower.syncState == MultiplierEvent.COMMAND_SUCCESS || follower.syncState == MultiplierEvent.COMMAND_FAILURE);
			assertTrue(follower.getStatusLabel(), follower.getStatusLabel().endsWith("Follower: SYNCED"));
		}
	}

	@Test
	public void rolesMoveAsTheUserSetsThemAndAnOfflineFollowerDropsOut() throws Exception {
		KeyDevice first = new KeyDevice("lead-2");
		KeyDevice second = new KeyDevice("lead-3");
		KeyDevice follower = new KeyDevice("follow-3");
		RollManager.getInstance().setRole(first, Role.LEADER);
		RollManager.getInstance().setRole(follower, Role.FOLLOWER);
		RollManager.getInstance().setRole(second, Role.LEADER);
		// the old leader follows the new one
		assertSame(second, RollManager.getInstance().leader);
		assertEquals(Role.FOLLOWER, first.role);
		// choosing the leader again keeps it the leader
		RollManager.getInstance().setRole(second, Role.LEADER);
		assertSame(second, RollManager.getInstance().leader);
		assertEquals(Role.LEADER, second.role);

		follower.setState(DeviceStatus.Offline);
		assertEquals(Role.NO_ROLL, follower.role);
		assertFalse(RollManager.getInstance().followers.contains(follower));

		pressHome(second);
		await(() -> first.syncState == MultiplierEvent.COMMAND_SUCCESS);
		assertEquals(Arrays.asList(DeviceKey.Home), first.keys);
		assertTrue(follower.keys.isEmpty());
	}
}
