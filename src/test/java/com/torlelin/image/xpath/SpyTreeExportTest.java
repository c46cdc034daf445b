package com.torlelin.image.xpath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.Headless;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.FakeAdbHost;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.licenseutil.LicenseManager;

/**
 * The spy's element tree over a phone's dump, from just behind the licence check: with
 * "dump.selected.element" set, the element the user selects is written to element.xml with its
 * unique XPath.
 */
public class SpyTreeExportTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 120000)
	public void aSelectedButtonIsExportedWithAnXPathThatFindsItAlone() throws Exception {
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		FakeAdbHost phones = new FakeAdbHost(tmp.getRoot());
		phones.add("spy-tree-1", "OK", new Rectangle(100, 300, 400, 100), "Cancel", new Rectangle(100, 500, 400, 100));
		String[] args = { "-app", "default.android.screenshooter=uiautomator" };
		Headless.parseArgs(args);
		Headless.applyAppArgs(args);
		LicenseManager.getInstance().validate(false);
		DeviceBootstrap.init();
		AbstractDevice phone = phones.device("spy-tree-1");
		ViewNode screen = phone.getDump(DumpCodeLocs.getDefault());

		ImageStudioConfiguration.getInstance().setProperty("dump.selected.element", "true");
		File exported = new File(ImageStudioConfiguration.getDataDir(), "element.xml");
		exported.delete();
		NodeTree spy = new NodeTree(screen);
		spy.selectAt(300, 550, 1);
		assertTrue(exported + " was not written", exported.exists());
		String xpath = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exported).getDocumentElement().getAttribute("xpath");
		assertArrayEquals(xpath, new ViewNode[] { spy.getSelected() },
				XPathService.getInstance().findElements(xpath.substring("xpath=".length()), screen, false, false));
	}
}
