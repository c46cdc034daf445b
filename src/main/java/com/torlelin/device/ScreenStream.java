/*
 * Owns one screen socket and the two daemon threads that use it. ScreenReaderThread reads frames
 * and writes acknowledgements on out, and ImageReaderThread turns those frames into images rotated
 * by the fixed angle. Both threads start in the constructor, so frames flow as soon as it returns,
 * and stop ends both threads.
 */
package com.torlelin.device;

import com.torlelin.logging.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.android.ScreenFeedback;
import com.torlelin.device.android.ScreenRunMode;
import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class ScreenStream {
	static Logger _log = LoggerFactory.getLogger(ScreenStream.class);
	ScreenReaderThread reader;
	ImageReaderThread imageReader;
	Socket socket = null;
	OutputStream out = null;
	/**
	 * Degrees applied to every frame; 0 skips rotation.
	 */
	int angle = 0;
	DeviceInfoImpl deviceInfo;

	public RotationState rotationState = new RotationState(this);

	public ScreenStream(Socket socket, int angle, DeviceInfoImpl deviceInfo) throws IOException {
		this.socket = socket;
		this.angle = angle;
		this.deviceInfo = deviceInfo;
		this.out = socket.getOutputStream();
		reader = new ScreenReaderThread(this);
		imageReader = new ImageReaderThread(this);
		reader.start();
		imageReader.start();
	}

	/**
	 * Tells the device how often to send screens: one JSON feedback line on the screen socket.
	 */
	public final synchronized void setScreenMode(ScreenRunMode mode) throws IOException {
		ScreenFeedback feedback = new ScreenFeedback();
		feedback.setType("screen_mode");
		feedback.setValue(mode.name());
		// Writes on the same stream that the reader thread uses for its screen_accept lines.
		out.write((new Gson().toJson(feedback) + '\n').getBytes());
		out.flush();
	}

	/** Stops both threads; closing the socket ends a pending read. */
	public final void stop() {
		imageReader.stopped.set(true);
		reader.requestStop();
	}
}
