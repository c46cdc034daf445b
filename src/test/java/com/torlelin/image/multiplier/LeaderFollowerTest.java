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
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.ButtonClickAction;
import com.torlelin.image.deviceactions.action.ButtonDownAction;
import com.torlelin.image.deviceactions.action.ButtonUpAction;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.Dialogs;

import imagestudio.ImageStudioApp;
import imagestudio.model.AppSettings;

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
		private final BaseDevice agent = new BaseDevice() {
			@Override
			public boolean pressKey(DeviceKey key) {
				keys.add(key);
				return keysWork;
			}

			@Override
			public boolean releaseKey(DeviceKey key) {
				return keysWork;
			}

			@Override
			public void close() {
			}
		};

		KeyDevice(String serial) {
			super(serial);
		}

		@Override
		public BaseDevice getAgent() {
			return agent;
		}

		@Override
		public boolean writeWith(DeviceKey key) {
			keys.add(key);
			return true;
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
		// the start's licence check (refused here) and devices, then the windows that opening the devices shows
		com.torlelin.licenseutil.LicenseManager.getInstance().validate(false);
		Headless.applyAppArgs(new String[] { "-app", "default.android.screenshooter=uiautomator" });
		DeviceBootstrap.init();
		AbstractDevice leader = phones.device("lead-4");
		AbstractDevice follower = phones.device("follow-4");
		Dialogs.getInstance().openDeviceWindow(leader);
		Dialogs.getInstance().openDeviceWindow(follower);
		RollManager.getInstance().setRole(follower, Role.FOLLOWER);
		RollManager.getInstance().setRole(leader, Role.LEADER);

		final JComponent screen = leader.getDeviceWindow().getDeviceScreen();
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 300, 350, 1, false, MouseEvent.BUTTON1));
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, now + 100, 0, 300, 350, 1, false, MouseEvent.BUTTON1));
		});
		phones.expect("lead-4", "touchUp [\"300\",\"350\"]");
		phones.expect("follow-4", "performClick [\"300\",\"850\",\"1\",\"1\",\"0.5\"]");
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

		follower.setState(DeviceStatus.Offline);
		assertEquals(Role.NO_ROLL, follower.role);
		assertFalse(RollManager.getInstance().followers.contains(follower));

		pressHome(second);
		await(() -> first.syncState == MultiplierEvent.COMMAND_SUCCESS);
		assertEquals(Arrays.asList(DeviceKey.Home), first.keys);
		assertTrue(follower.keys.isEmpty());
	}
}
