/*
 * Device action that starts playing an audio file from a given path. Any failure is logged and
 * shown in an error dialog, and execution then reports false.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.utils.Dialogs;

import java.nio.file.Paths;

public class PlayAudioAction extends BaseDeviceAction{
	private String audioFilePath;
	private String audioFileName;

	public PlayAudioAction(Device device, String file) {
		super(device);
		this.audioFilePath = file;
		// Only the file name is kept for messages. Paths.get throws InvalidPathException for a
		// malformed path, so a bad path fails at construction.
		this.audioFileName = Paths.get(file).getFileName().toString();
		this.setType(ActionType.PlayAudio);
	}

	@Override
	protected boolean internalExecute() {
		try {
			getDeviceForExecution().startAudioPlay(audioFilePath);
			return true;
		} catch (Exception e) {
			_log.warn("Failed to play audio file " + audioFileName + " on the device.", e);
			Dialogs.getInstance().reportError("Failed to play audio file " + audioFileName + " on the device.", "Play Audio");
			return false;
		}
	} 

	@Override
	public String getActionDescription() {
		// The description shows the bare file name, not the full path.
		return "Play Audio: " + " " + audioFileName;
	} 
}
