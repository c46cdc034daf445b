package imagestudio.actions;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.model.CaptureResult;
import com.torlelin.imagestudio.model.SceneModel;
import com.torlelin.imagestudio.model.SceneStore;
import com.torlelin.recorder.SceneCapture;
import com.torlelin.utils.NoOpProgressMonitor;

import imagestudio.StudioInstance;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The studio's capture: the scene of the named device is captured and saved, and shown in the
 * active studio instance unless a REST call asked for it.
 */
public final class CaptureAction {
	private static final Logger log = Logger.getLogger(CaptureAction.class);

	private CaptureAction() {
	}

	/**
	 * @param deviceName the device whose scene is captured
	 * @param folder     the scene's folder, or null for a new one
	 * @param restCall   true when a REST call asked for the capture: the studio does not show it
	 */
	public static CaptureResult capture(String deviceName, File folder, boolean restCall) {
		Device device = DeviceManager.getInstance().findOrCreateDevice(deviceName);
		if (device == null) {
			return CaptureResult.failure("No device named " + deviceName);
		}
		try {
			SceneModel scene = SceneCapture.captureProject(device, folder, true, NoOpProgressMonitor.getInstance());
			SceneStore.save(scene);
			if (!restCall) {
				StudioInstance.getActiveInstance().showScene(scene);
			}
			return CaptureResult.success(scene);
		} catch (Exception e) {
			log.error("Could not capture the scene of " + deviceName, e);
			return CaptureResult.failure(String.valueOf(e.getMessage()));
		}
	}
}
