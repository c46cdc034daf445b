package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.Screen;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** The agent's text search reads the words on the device's screen with Debian's Tesseract and its English data. */
public class ScreenTextSearchTest {
	private static volatile BufferedImage shown;

	/** A device whose screen shows the image the test draws. */
	static class ScreenDevice extends DummyDevice {
		ScreenDevice(String serial) {
			super(serial);
		}

		@Override
		public Rectangle getScreenRectangle() {
			return new Rectangle(0, 0, shown.getWidth(), shown.getHeight());
		}

		@Override
		public Screen getScreen(boolean refresh) {
			BufferedImage image = shown;
			return new Screen() {
				public BufferedImage getImage() {
					return image;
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

	@BeforeClass
	public static void registerTheDevice() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
		System.setProperty("ocr.data.dir", "/usr/share/tesseract-ocr/5/tessdata");
		// the licence manager the program starts; with no licence here the agent runs as unlicensed
		com.torlelin.licenseutil.LicenseManager.getInstance();
		ScreenDevice device = new ScreenDevice("ocr-phone");
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
	}

	/** A white screen with the words drawn big and black, and a rule that is no text; words[i] goes to places[i]. */
	private static BufferedImage screen(String[] words, Point[] places, Rectangle[] drawn) {
		BufferedImage image = new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 480, 800);
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		for (int i = 0; i < words.length; i++) {
			g.drawString(words[i], places[i].x, places[i].y);
			drawn[i] = g.getFontMetrics().getStringBounds(words[i], g).getBounds();
			drawn[i].translate(places[i].x, places[i].y);
		}
		g.fillRect(20, 700, 440, 4);
		g.dispose();
		return image;
	}

	@Test
	public void eachWordOnTheScreenIsFoundInItsPlaceAndAScreenWithoutTextHasNone() {
		String[] words = { "Login", "Settings" };
		Rectangle[] drawn = new Rectangle[2];
		shown = screen(words, new Point[] { new Point(60, 150), new Point(220, 560) }, drawn);
		Controller session = new Controller("clientID:agent-test:1");
		session.setDeviceName("ocr-phone");
		for (int i = 0; i < words.length; i++) {
			// the "TEXT" zone asks for the text search (ElementWaiter.identifyOcr)
			Map<String, Object> response = session.waitForElement("TEXT", words[i], 0, 0);
			assertEquals(response.toString(), true, response.get("found"));
			String[] at = ((String) response.get("position")).split(",");
			Rectangle found = new Rectangle(Integer.parseInt(at[0]), Integer.parseInt(at[1]),
					(Integer) response.get("width"), (Integer) response.get("height"));
			Rectangle around = new Rectangle(drawn[i]);
			around.grow(4, 4);
			assertTrue(words[i] + " drawn at " + drawn[i] + ", found at " + found, around.contains(found)
					&& found.width > drawn[i].width * 3 / 4);
		}
		shown = screen(new String[0], new Point[0], new Rectangle[0]);
		assertEquals(false, session.waitForElement("TEXT", "Login", 0, 0).get("found"));
	}
}
