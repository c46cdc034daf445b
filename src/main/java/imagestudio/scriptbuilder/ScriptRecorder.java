package imagestudio.scriptbuilder;

import com.torlelin.recorder.RecordingController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The studio's record action: it starts a recording session on a device, and stops it when
 * chosen again or when the recorded device goes away.
 */
public final class ScriptRecorder extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private static final ScriptRecorder instance = new ScriptRecorder();

	/** True while a recording session runs. */
	public boolean recording = false;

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
	 * Ends the running session; nothing happens when none runs.
	 */
	public void stopRecording() {
		if (!recording) {
			return;
		}
		recording = false;
		RecordingController.getInstance().stopRecording();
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
			recording = RecordingController.getInstance().startRecording() != null;
		}
	}
}
