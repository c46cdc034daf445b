package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;

import imagestudio.model.DeviceState;

/**
 * The recorder of a device window while a web page (a URL) is recorded: a left click records the
 * web element that the executed device action located, rather than looking the element up again.
 * As a MouseHandler it records a gesture while its device action runs, when DeviceActionRecorder
 * hands it the action's events.
 */
public class WebEventRecorder extends MouseHandler {

	public WebEventRecorder(RecordingListener[] listeners, ScreenRecorder session, String title, boolean asciiOnly,
			boolean ignoreTab, DeviceState model, AbstractDevice device, boolean dragMode, boolean elementMode,
			ScreenImagePanel deviceView) {
		super(listeners, session, title, asciiOnly, ignoreTab, model, device, dragMode, elementMode, deviceView);
		// the feed registers itself with the device action manager once loaded
		DeviceActionRecorder.getInstance();
	}
}
