package com.torlelin.recorder;

import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.DeviceController;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.SceneModel;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;

/**
 * Captures the current scene of a device: its screen as scene.png and its element dump as
 * dump.xml, in a scene folder. Without a folder, a new one is made under "scenes" of the open
 * project (of the program's temporary folder when no project is open).
 */
public final class SceneCapture {
	private static final Logger log = Logger.getLogger(SceneCapture.class);

	public static final String IMAGE_FILE = "scene.png";
	public static final String DUMP_FILE = "dump.xml";

	private SceneCapture() {
	}

	/**
	 * Captures the scene of a device, its screen in full quality or as last shown, reporting the
	 * two steps (screen, dump) to progress.
	 *
	 * @throws IOException when the device has no screen image or the files cannot be written
	 */
	public static SceneModel captureProject(Device device, File folder, boolean fullQuality, ProgressReporter progress)
			throws IOException {
		String name = device.getFullName();
		File sceneFolder = folder != null ? folder : newSceneFolder(name);
		sceneFolder.mkdirs();
		progress.setMinMaxBounds(0, 2);
		File imageFile = new File(sceneFolder, IMAGE_FILE);
		ScreenCaptureWriter.write(device, imageFile, fullQuality, progress);
		progress.setProgressStat(1, "screen");
		File dumpFile = writeDump(device, sceneFolder);
		progress.setProgressStat(2, "dump");
		return new SceneModel(name, sceneFolder, imageFile, dumpFile, System.currentTimeMillis());
	}

	/**
	 * Captures the scene of any screen source (a device or the desktop) under the given name.
	 *
	 * @throws IOException when there is no screen image or the files cannot be written
	 */
	public static SceneModel captureScene(DeviceController device, File folder, String name) throws IOException {
		File sceneFolder = folder != null ? folder : newSceneFolder(name);
		sceneFolder.mkdirs();
		Screen screen = device.getScreen(true);
		if (screen == null || screen.getImage() == null) {
			throw new IOException("No screen image of " + name);
		}
		File imageFile = new File(sceneFolder, IMAGE_FILE);
		ImageIO.write(screen.getImage(), "png", imageFile);
		File dumpFile = writeDump(device, sceneFolder);
		return new SceneModel(name, sceneFolder, imageFile, dumpFile, System.currentTimeMillis());
	}

	/** Writes the device's element dump; null when the device gives none. */
	private static File writeDump(DeviceController device, File sceneFolder) {
		try {
			ViewNode dump = device.getDump(DumpOptions.getDefaultInstance());
			if (dump == null) {
				return null;
			}
			File dumpFile = new File(sceneFolder, DUMP_FILE);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(dump.toXml(true)), new StreamResult(dumpFile));
			return dumpFile;
		} catch (Exception e) {
			log.warn("No element dump for the scene in " + sceneFolder, e);
			return null;
		}
	}

	private static File newSceneFolder(String name) {
		File root = DeviceSelection.getInstance().getProject() != null
				? new File(DeviceSelection.getInstance().getProject().getDirectory(), "scenes")
				: new File(TempFileManager.getInstance().getProductDir(), "scenes");
		String safeName = name == null ? "scene" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(root, safeName + "_" + System.currentTimeMillis());
	}
}
