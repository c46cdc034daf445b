package com.torlelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;

import imagestudio.model.DomainRepository;

public class ImageSearchOnScreenTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final Rectangle WINDOW = new Rectangle(0, 0, 120, 80);
	private static final BufferedImage screen = noise(120, 80, 1);
	private static String tmpDir;
	private static DomainRepository zones;

	@BeforeClass
	public static void openAProjectAsTheAgentDoes() throws Exception {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		// templates captured in the studio, kept as PNG files beside the zone file
		File dir = tmp.newFolder("project");
		BufferedImage ok = noise(10, 8, 2), wide = noise(20, 10, 4), glyph = glyph(Color.WHITE, Color.BLACK);
		ImageIO.write(ok, "png", new File(dir, "ok.png"));
		ImageIO.write(wide, "png", new File(dir, "wide.png"));
		ImageIO.write(glyph, "png", new File(dir, "l.png"));
		// a plain blue square and a period, one black pixel on white
		ImageIO.write(plain(3, 3, Color.BLUE), "png", new File(dir, "dot.png"));
		BufferedImage period = plain(3, 3, Color.WHITE);
		period.setRGB(1, 1, 0);
		ImageIO.write(period, "png", new File(dir, "period.png"));
		Files.write(new File(dir, "login.xml").toPath(), ("<domain name='login'>"
			+ "<obj version='1' text='okButton'><images enable='true'><image file='ok.png' scanner='Strict'/></images></obj>"
			+ "<obj version='1' text='okLike'><images enable='true'><image file='ok.png' scanner='Similarity' similarity='90'/></images></obj>"
			+ "<obj version='1' text='wide'><images enable='true'><image file='wide.png' scanner='Size Tolerance' min='20' jump='10'/></images></obj>"
			+ "<obj version='1' text='L'><images enable='true'><image file='l.png' scanner='font'/></images></obj>"
			+ "<obj version='1' text='dot'><images enable='true'><image file='dot.png' scanner='Advance Similarity' similarity='90'/></images></obj>"
			+ "<obj version='1' text='period'><images enable='true'><image file='period.png' scanner='font' mainColor='000000'/></images></obj>"
			+ "</domain>").getBytes(StandardCharsets.UTF_8));
		// the device screen shows ok as captured and a shade lighter, wide at 4/5 of its size
		// and the glyph red on blue
		Graphics g = screen.getGraphics();
		g.drawImage(ok, 70, 30, null);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 10; x++) {
				screen.setRGB(20 + x, 50 + y, ok.getRGB(x, y) + 0x040404);
			}
		}
		g.drawImage(ImageUtils.scale(wide, 0.8), 90, 60, null);
		g.drawImage(glyph(Color.BLUE, Color.RED), 40, 5, null);
		// as Controller.setNewZoneController does
		zones = DomainRepository.load(Project.openProject(dir), false);
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	@Test
	public void clickOnAnImageElementFindsItsOccurrencesOnTheScreen() {
		// ElementWaiter.identifyElement: the zone controller finds the index-th occurrence
		ImageSearcher searcher = new ImageSearcher(zones);
		SearchRegion found = searcher.find("okButton", "login", 0, WINDOW, screen);
		assertEquals(new Rectangle(70, 30, 10, 8), new Rectangle(found.location.x, found.location.y, found.width, found.height));
		assertEquals(new Point(75, 34), found.data.position);
		// the strict scanner takes no lighter copy; the similarity scanner takes both, in screen order
		assertNull(searcher.find("okButton", "login", 1, WINDOW, screen));
		assertEquals(new Point(70, 30), searcher.find("okLike", "login", 0, WINDOW, screen).location);
		assertEquals(new Point(20, 50), searcher.find("okLike", "login", 1, WINDOW, screen).location);
		assertNull(searcher.find("okLike", "login", 2, WINDOW, screen));
		assertNull(searcher.find("okButton", "login", 0, WINDOW, noise(120, 80, 3)));
		// a zone that the project does not hold finds nothing
		assertNull(searcher.find("okButton", "signup", 0, WINDOW, screen));
	}

	@Test
	public void sizeToleranceAndFontScannersFindAChangedTemplate() {
		ImageSearcher searcher = new ImageSearcher(zones);
		SearchRegion found = searcher.find("wide", "login", 0, WINDOW, screen);
		assertEquals(new Rectangle(90, 60, 16, 8), new Rectangle(found.location.x, found.location.y, found.width, found.height));
		assertEquals(new Point(40, 5), searcher.find("L", "login", 0, WINDOW, screen).location);
	}

	@Test
	public void recordedTapIsMatchedToTheModelUnderIt() {
		// RecordingConverter.findMatchingImage searches one model around the tapped point
		ImageDomain login = zones.getZone("login");
		ImageEntry model = login.getObjectsNamed("okButton").get(0).getImages().get(0);
		assertEquals(new Point(70, 30), login.findObject(model, screen, 0, new Rectangle(62, 22, 20, 16)).location);
	}

	@Test
	public void advanceSimilarityAndFontScannersFindASmallTemplateWhereItStands() {
		BufferedImage page = plain(120, 80, Color.WHITE);
		page.getGraphics().drawImage(plain(3, 3, Color.BLUE), 30, 40, null);
		page.setRGB(50, 20, 0);
		ImageSearcher searcher = new ImageSearcher(zones);
		// a square shifted by a pixel differs in a third of its pixels, too many at similarity 90
		assertEquals(new Point(30, 40), searcher.find("dot", "login", 0, WINDOW, page).location);
		assertEquals(new Point(49, 19), searcher.find("period", "login", 0, WINDOW, page).location);
	}

	private static BufferedImage plain(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}

	private static BufferedImage glyph(Color background, Color ink) {
		BufferedImage image = new BufferedImage(6, 7, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 6, 7);
		g.setColor(ink);
		g.fillRect(1, 1, 1, 5);
		g.fillRect(1, 5, 4, 1);
		return image;
	}

	private static BufferedImage noise(int width, int height, long seed) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(seed);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, (20 + random.nextInt(200)) << 16 | (20 + random.nextInt(200)) << 8 | (20 + random.nextInt(200)));
			}
		}
		return image;
	}
}
