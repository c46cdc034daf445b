package imagestudio.scriptbuilder;

import com.torlelin.imagestudio.model.Originator;
import com.torlelin.recorder.RecordedEvent;
import com.torlelin.recorder.RecordingController;
import com.torlelin.recorder.RecordingConverter;
import com.torlelin.utils.NoOpProgressMonitor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import imagestudio.model.DeviceState;

/**
 * The studio's record action: it starts a recording session on a device, and stops it when
 * chosen again or when the recorded device goes away.
 */
public final class ScriptRecorder extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private static final ScriptRecorder instance = new ScriptRecorder();

	/** True while a recording session runs. */
	public boolean recording = false;

	/** The kind of device the running session records. */
	private Originator origin;

	private ScriptRecorder() {
		super("Record");
	}

	public static ScriptRecorder getInstance() {
		return instance;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * The action's tooltip, which tells what choosing it will do.
	 */
	public void setShortDescription(String text) {
		putValue(Action.SHORT_DESCRIPTION, text);
	}

	/**
	 * Ends the running session and turns what it recorded into steps of the current scenario;
	 * nothing happens when none runs.
	 */
	public void stopRecording() {
		if (!recording) {
			return;
		}
		recording = false;
		RecordedEvent[] events = RecordingController.getInstance().stopRecording();
		new RecordingConverter(events, toDeviceState(origin)).generateScript(NoOpProgressMonitor.getInstance());
	}

	private static DeviceState toDeviceState(Originator origin) {
		switch (origin) {
		case ANDROID:
			return DeviceState.ANDROID;
		case IPHONE:
			return DeviceState.IOS;
		case WINDOWS_PHONE:
			return DeviceState.WINDOWS_PHONE;
		case BLACKBERRY:
			return DeviceState.BLACKBERRY;
		default:
			return DeviceState.DESKTOP;
		}
	}

	/**
	 * Stops a running session, or else starts one; a start that is cancelled or fails leaves the
	 * action idle.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (recording) {
			stopRecording();
		} else {
			origin = RecordingController.getInstance().startRecording();
			recording = origin != null;
		}
	}
}
