package imagestudio.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageObject;
import com.torlelin.image.matcher.SimilarityMatcher;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Platform;
import com.torlelin.imagestudio.model.Project;

public class ProjectSaveLoadTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		// the program's settings live in its data folder, here a temporary one
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	@Test
	public void objectStoredInTheStudioIsFoundByTheAgentAfterReopening() throws Exception {
		File dir = tmp.newFolder("new");
		Project project = Project.openProject(dir);
		AppSettings.getInstance().setProject(project);
		ImageDomain zone = DomainRepository.load(project, true).getDomain("default");
		AppSettings.getInstance().addDomain(zone);

		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, Color.RED.getRGB());
		ImageEntry entry = new ImageEntry();
		entry.setImage(image);
		entry.setListener(SimilarityMatcher.getInstance());
		entry.similarity = 90;
		ImageObject object = new ImageObject(entry);
		object.setName("okButton", true, true);
		object.setTextEnabled(true);
		object.setText("OK");
		entry.save();
		ObjectRepository.getInstance().saveObject("default", object);
		AppSettings.getInstance().saveDomain(zone);
		project.setLastZone("default");
		project.saveProject();

		// the agent opens the folder anew, as Controller.setNewZoneController does
		ImageDomain read = DomainRepository.load(Project.openProject(dir), false).getCurrentZone();
		ImageObject back = read.getObjectsNamed("okButton").get(0);
		assertTrue(back.isTextEnabled() && "OK".equals(back.getText()));
		ImageEntry backEntry = back.getImages().get(0);
		assertSame(SimilarityMatcher.getInstance(), backEntry.listener);
		assertEquals(90, backEntry.similarity);
		assertEquals(Color.RED.getRGB(), backEntry.imageWrapper.getImage().getRGB(1, 1));
	}

	@Test
	public void oldFormatZoneIsReadWithItsIncludeAndRewrittenWithABackup() throws Exception {
		File dir = tmp.newFolder("old");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "old.png"));
		write(new File(dir, "common.xml"), "<domain name='common'><obj version='1' text='back'><images enable='false'/></obj></domain>");
		write(new File(dir, "login.xml"), "<domain name='login' synchOffsetX='1' synchOffsetY='2' width='30' height='40'>"
			+ "<include file='common.xml'/><obj text='legacy' file='old.png' scanner='Similarity' similarity='80'/>"
			// an object of an unknown version is reported and left out; an image that cannot be read
			// is dropped while the object's images are off
			+ "<obj version='7' text='future'/>"
			+ "<obj version='1' text='noImage'><images enable='false'><image file='missing.png'/></images></obj></domain>");
		// other XML files of the folder are no zones
		write(new File(dir, "notes.xml"), "<scenario/>");
		write(new File(dir, "broken.xml"), "<domain");
		Project project = Project.openProject(dir);
		AppSettings.getInstance().setProject(project);
		DomainRepository studio = DomainRepository.load(project, true);
		assertArrayEquals(new String[] {"common", "default", "login"}, studio.getZoneNames());

		ImageDomain login = studio.getDomain("login");
		assertSame(studio.getDomain("common"), login.getChildren().get(0));
		login.setChanged(true);
		AppSettings.getInstance().saveDomain(login);
		assertTrue(new File(dir, "login.xml.bkp").exists());
		// a second save keeps the backup of the old format
		login.setChanged(true);
		AppSettings.getInstance().saveDomain(login);
		assertTrue(new String(Files.readAllBytes(new File(dir, "login.xml.bkp").toPath()), StandardCharsets.UTF_8).contains("file='old.png'"));

		ImageDomain read = DomainRepository.load(Project.openProject(dir), false).getDomain("login");
		assertArrayEquals(new String[] {"back", "legacy", "noImage"}, read.getObjectNames());
		assertEquals(new Rectangle(1, 2, 30, 40), read.getSyncRect());
		ImageEntry legacy = read.getObjectsNamed("legacy").get(0).getImages().get(0);
		assertEquals(80, legacy.similarity);
		assertEquals(3, legacy.getWidth());
		assertEquals(0, read.getObjectsNamed("noImage").get(0).getImageCount());
	}

	@Test
	public void zoneWhoseIncludeCannotBeReadKeepsItsOwnObjects() throws Exception {
		File dir = tmp.newFolder("include");
		write(new File(dir, "cart.xml"), "<domain name='cart'><include file='gone.xml'/><obj version='1' text='pay'><images enable='false'/></obj></domain>");
		assertArrayEquals(new String[] {"pay"}, DomainRepository.load(Project.openProject(dir), false).getDomain("cart").getObjectNames());
	}

	@Test
	public void nativeLocatorIsTheAskedPlatformsOwn() throws Exception {
		File dir = tmp.newFolder("native");
		write(new File(dir, "login.xml"), "<domain name='login'><obj version='1' text='user'><images enable='false'/>"
			+ "<native enable='true' method='id' id='user'/></obj></domain>");
		ImageObject androidOnly = DomainRepository.load(Project.openProject(dir), false).getDomain("login").getObjectsNamed("user").get(0);
		assertEquals("id=user", androidOnly.getNativeLocator(DeviceType.ANDROID));
		assertNull(androidOnly.getNativeLocator(DeviceType.IOS));
		// as ElementCapture leaves an object captured on an iOS device
		ImageObject iosOnly = new ImageObject();
		iosOnly.setIosMethod("text");
		iosOnly.setIosText("Login");
		assertEquals("text=Login", iosOnly.getNativeLocator(DeviceType.IOS));
	}

	@Test
	public void imageOfAnObjectNamedLikeATemporaryFileIsKept() throws Exception {
		Project project = Project.openProject(tmp.newFolder("tmpNamed"));
		AppSettings.getInstance().setProject(project);
		AppSettings.getInstance().addDomain(DomainRepository.load(project, true).getDomain("default"));
		ImageEntry entry = new ImageEntry();
		entry.setImage(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB));
		new ImageObject(entry).setName("tmpButton", true, true);
		entry.save();
		assertTrue(entry.getFile().exists());
	}

	@Test
	public void projectSettingsAndARenamedZoneAreReadBack() throws Exception {
		File dir = tmp.newFolder("settings");
		Project project = new Project("agent-test", dir, 3);
		project.setDescription("checkout");
		project.setPlatform(Platform.ANDROID);
		project.setMobile(true);
		project.setLastZone("signin");
		project.saveProject();
		AppSettings.getInstance().setProject(project);
		ImageDomain zone = DomainRepository.load(project, true).getDomain("default");
		zone.setName("signin", true, true);
		zone.save();
		assertFalse(new File(dir, "default.xml").exists());

		Project reopened = Project.openProject(dir);
		assertEquals(project, reopened);
		assertEquals("checkout", reopened.getDescription());
		assertEquals(3, reopened.getVersion());
		assertTrue(reopened.isMobileMode());
		assertEquals("signin", DomainRepository.load(reopened, false).getCurrentZone().getName());
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
