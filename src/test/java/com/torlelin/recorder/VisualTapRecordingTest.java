package com.torlelin.recorder;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.device.DummyDevice;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.NoOpProgressMonitor;

import imagestudio.ImageStudioApp;
import imagestudio.model.AppSettings;
import imagestudio.model.DeviceState;
import imagestudio.model.ProjectManager;
import imagestudio.model.ProjectModel;
import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

public class VisualTapRecordingTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static String tmpDir;

	@BeforeClass
	public static void openAZoneAsTheStudioDoes() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		File dir = tmp.newFolder("project");
		AppSettings.getInstance().setProject(Project.openProject(dir));
		AppSettings.getInstance().addDomain(new ImageDomain(new File(dir, "shop.xml"), "shop", new ArrayList<>(), null));
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
		// the converter writes the screens it keeps beside the working directory
		for (ProjectModel capture : ProjectManager.getInstance().models) {
			capture.originator.delete();
		}
	}

	/** The events that the device window's EventRecorder and ScreenRecorder emit for one tap. */
	private static RecordedEvent event(EventType type, long time, CachedImage screenshot) {
		RecordedEvent event = new RecordedEvent(type);
		event.windowTitle = "Umi";
		event.model = DeviceState.ANDROID;
		event.time = time;
		event.x = 100;
		event.y = 150;
		event.button = "Left";
		event.bounds = new Rectangle(0, 0, 200, 300);
		event.screenshot = screenshot;
		return event;
	}

	@Test
	public void aVisualTapBecomesAStepNamingItsImage() {
		BufferedImage screen = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 200; x++) {
				screen.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		long t = System.currentTimeMillis();
		RecordedEvent[] events = { event(EventType.Scene, t, new CachedImage(screen)), event(EventType.MouseDown, t, null),
				event(EventType.MouseClicked, t + 100, null), event(EventType.MouseUp, t + 100, null), event(EventType.MouseClicked, t + 100, null) };
		// as ScriptRecorder.stopRecording does
		new RecordingConverter(events, DeviceState.ANDROID).generateScript(NoOpProgressMonitor.getInstance());

		ScriptStep tap = ScenarioUpdater.getInstance().scenario.steps.get(ScenarioUpdater.getInstance().scenario.steps.size() - 1);
		String element = tap.arguments.get(1).getValue();
		assertEquals("element", element);
		assertEquals(1, AppSettings.getInstance().currentDomain.getObjectsNamed(element).size());
	}

	@Test
	public void swipesOpeningAHeadlessRecordingBeforeAWebClickAreWritten() {
		BufferedImage screen = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
		long t = System.currentTimeMillis();
		RecordedEvent[] events = new RecordedEvent[4];
		for (int i = 0; i < 3; i++) {
			events[i] = event(EventType.Swipe, t + i * 1000, new CachedImage(screen));
			events[i].swipeStart = new Point(100, 50);
			events[i].swipeEnd = new Point(100, 250);
		}
		// a click on a web element, as EventRecorder records it through the device action
		events[3] = event(EventType.MouseClicked, t + 3000, new CachedImage(screen));
		events[3].viaDeviceAction = true;
		events[3].webDump = "{\"tagName\":\"a\",\"text\":\"Buy\"}";
		ImageStudioApp.headless = true;
		try {
			new RecordingConverter(events, DeviceState.ANDROID).generateScript(NoOpProgressMonitor.getInstance());
		} finally {
			ImageStudioApp.headless = false;
		}

		List<ScriptStep> steps = ScenarioUpdater.getInstance().scenario.steps;
		assertEquals("swipe", steps.get(steps.size() - 2).method);
		assertEquals("Buy", steps.get(steps.size() - 1).arguments.get(1).getValue());
	}

	/**
	 * In device-action recording, a tap released while no device action runs records nothing, and
	 * the next swipe starts where its own drag starts.
	 */
	@Test
	public void aTapWithNoDeviceActionRunningLeavesTheNextSwipeItsOwnStart() {
		DummyDevice device = new DummyDevice("tap-phone") {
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
		};
		ScreenImagePanel panel = new ScreenImagePanel(null, device, DeviceState.ANDROID);
		List<RecordedEvent> recorded = new ArrayList<>();
		EventRecorder recorder = new EventRecorder(new RecordingListener[] { recorded::add }, null, "Umi", false, false,
				DeviceState.ANDROID, device, true, false, panel);
		long t = System.currentTimeMillis();
		int[][] gestures = { { 100, 100, 105, 100 }, { 300, 600, 300, 200 } };
		for (int[] g : gestures) {
			recorder.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, t, 0, g[0], g[1], 1, false, MouseEvent.BUTTON1));
			recorder.mouseDragged(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, t + 50, 0, g[0], g[1], 1, false, MouseEvent.BUTTON1));
			recorder.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, t + 100, 0, g[2], g[3], 1, false, MouseEvent.BUTTON1));
			t += 1000;
		}

		assertEquals(1, recorded.size());
		assertEquals(EventType.Swipe, recorded.get(0).eventType);
		assertEquals(new Point(300, 600), recorded.get(0).swipeStart);
	}
}
