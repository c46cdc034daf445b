package com.torlelin.image.agent.qtpaddin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.NullDevice;
import com.torlelin.image.agent.qtpaddin.appDescription.Element;
import com.torlelin.image.agent.qtpaddin.xmlgen.EnvironmentBuilder;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class TestObjectDescriptionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private final QtpAddinController addin = QtpAddinController.getInstance();

	/** The add-in sends a test object description; the agent answers an id, and builds the description back from that id. */
	@Test
	public void descriptionFromTheAddinIsFoundAndBuiltBack() throws Exception {
		Map<String, ?> found = addin.ITestable_FindObjectId("<Element type=\"MDriver\"><Element type=\"mdevice\" name=\"agent-test\">"
				+ "<Property name=\"Serial Number\" value=\"agent-test-1\"/></Element></Element>");
		assertEquals(found.toString(), "true", found.get("status"));
		String id = (String) found.get(found.get("retKey"));

		Map<String, ?> parent = addin.ITestable_GetParent(id);
		assertEquals(MDriver.getInstance().getObjectID().stringify(), parent.get(parent.get("retKey")));

		Map<String, ?> built = addin.ITestable_BuildDescription(id);
		Element driver = TestableFactory.unmarshal((String) built.get(built.get("retKey")));
		assertEquals("MDriver", driver.getType());
		Element device = driver.getElement();
		assertEquals("MDevice", device.getType());
		assertEquals("agent-test-1", device.getName());
		assertEquals("serial_number=agent-test-1", device.getProperty().get(0).getName() + "=" + device.getProperty().get(0).getValue());
	}

	/** The add-in's environment file names its native and web test-object classes (the web ones as the in-page library defines them). */
	@Test
	public void environmentFileNamesTheNativeAndWebClasses() throws Exception {
		File env = tmp.newFile("env.xml");
		EnvironmentBuilder.main(new String[] { env.getPath() });
		String xml = new String(Files.readAllBytes(env.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<ClassInfo Name=\"MButton\" BaseClassInfoName=\"MObject\""));
		assertTrue(xml, xml.contains("<ClassInfo Name=\"MWebEdit\" BaseClassInfoName=\"MWebElement\""));
	}

	/** A type the add-in does not know is the user's error, reported with the supported classes. */
	@Test
	public void unknownTypeIsRefusedWithTheSupportedClasses() {
		Map<String, ?> reply = addin.ITestable_FindObjectId("<Element type=\"MGauge\"/>");
		assertEquals("false", reply.get("status"));
		String message = (String) reply.get("errorMessage");
		assertTrue(message, message.contains("Unknown type: MGauge") && message.contains("MDevice"));
	}

	private static DeviceUiNode node(DeviceUiNode parent, String... attributes) {
		DeviceUiNode node = new DeviceUiNode(parent, "agent-test");
		for (int i = 0; i < attributes.length; i += 2) {
			node.properties.put(attributes[i], new NodeAttribute(attributes[i], attributes[i + 1], false));
		}
		if (parent != null) {
			parent.addChild(node);
		}
		return node;
	}

	/** Each element spied on a dump (names as the add-in's object repository has them) keeps its own id and description. */
	@Test
	public void elementsSpiedOnOneDumpKeepTheirOwnIds() {
		DeviceUiNode root = node(null, "class", "android.widget.FrameLayout");
		DeviceUiNode button = node(root, "identifier", "okButton", "text", "OK", "class", "android.widget.Button");
		DeviceUiNode label = node(root, "text", "Title", "class", "android.widget.TextView");
		NullDevice device = new NullDevice("agent-test-1");

		String buttonId = TestableFactory.standardTreeFromDump(button, device).getObjectID().stringify();
		String labelId = TestableFactory.standardTreeFromDump(label, device).getObjectID().stringify();

		assertEquals("okButton", addin.ITestable_GetDisplayName(buttonId).get("name"));
		assertEquals("Title", addin.ITestable_GetDisplayName(labelId).get("name"));
	}

	/** A device command from the add-in first selects the device, and without a licence it stops there. */
	@Test
	public void deviceCommandStopsAtTheLicence() {
		String deviceId = MDevice.forNameAndSerial("agent-test", null).getObjectID().stringify();
		Map<String, ?> reply = addin.ITestable_Run(deviceId, "Open", new Object[0]);
		assertEquals("false", reply.get("status"));
		String message = (String) reply.get("errorMessage");
		assertTrue(message, message.contains("Device could not be set") && message.endsWith("No license manager has been started"));
	}
}
