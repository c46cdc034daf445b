package imagestudio;

import com.torlelin.imagestudio.model.SceneModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * The studio's open instance: the scenes it has shown, the one it shows now and the layout it
 * shows it in.
 */
public final class StudioInstance {
	private static final Logger log = Logger.getLogger(StudioInstance.class);

	private static final StudioInstance active = new StudioInstance();

	private final List<SceneModel> scenes = new ArrayList<>();
	private SceneModel currentScene = null;
	private String layout = null;

	private StudioInstance() {
	}

	public static StudioInstance getActiveInstance() {
		return active;
	}

	/** Shows the scene, which is kept among the instance's scenes. */
	public synchronized void showScene(SceneModel scene) {
		scenes.add(scene);
		currentScene = scene;
	}

	/** The scene shown now, null before any. */
	public synchronized SceneModel getCurrentScene() {
		return currentScene;
	}

	public synchronized String getLayout() {
		return layout;
	}

	/**
	 * Shows, in the given layout, the latest scene whose element dump has the given SHA-1 hash
	 * (hex). False when no scene of the instance has that dump.
	 */
	public synchronized boolean updateForDisplayingEridump(String sourceHash, String layout) {
		for (int i = scenes.size() - 1; i >= 0; i--) {
			File dump = scenes.get(i).getDumpFile();
			if (dump != null && dump.isFile() && sourceHash != null) {
				try {
					if (sourceHash.equalsIgnoreCase(DigestUtils.sha1Hex(Files.readAllBytes(dump.toPath())))) {
						currentScene = scenes.get(i);
						this.layout = layout;
						return true;
					}
				} catch (IOException e) {
					log.warn("Could not read the dump " + dump, e);
				}
			}
		}
		return false;
	}
}
