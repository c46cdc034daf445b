/*
 * Runs one screen-streaming session over a socket. The constructor sends a protocol message, then
 * starts a ControlThread and a SessionImageReader, both of which are given this object. The reader
 * takes incoming draws, rebuilds frames, rotates them through applyRotation and queues them for
 * getNextImage. Control messages are written to the socket as one JSON line each.
 * screenshotEnabled and currentDraw are shared with the reader thread, which drops draws while
 * screenshots are off.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.ScreenFeedback;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.image.ImageUtils;
import com.google.gson.Gson;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class ScreenSession {

	AtomicReference<String> currentApp = new AtomicReference<String>(null);
	AtomicReference<String> restrictActivity = new AtomicReference<String>(null);
	AtomicReference<String> currentActivity = new AtomicReference<String>(null);
	/**
	 * Starts true, so a first setScreenshotEnabled(true) sends nothing; read by the reader thread
	 * when it enqueues draws.
	 */
	Boolean screenshotEnabled = true;

	static Logger _log = Logger.getLogger(ScreenSession.class	);
	SessionImageReader imageReader;
	ControlThread controlThread;
	Socket socket = null;
	OutputStream out = null;
	/**
	 * Rotation in degrees applied to every decoded frame; zero leaves frames untouched.
	 */
	private int angle = 0;
	DeviceInfoImpl deviceInfo;
	/**
	 * Most recent draw taken by the reader thread, which writes this field.
	 */
	ScreenDraw currentDraw;

	public OrientationNotifier screenState = new OrientationNotifier();

	StepReporter listener;

	public String getCurrentActivity() {
		return currentActivity.get();
	}

	DeviceMonitor config;
	
	public ScreenSession(Socket socket, int angle, DeviceInfoImpl deviceInfo,StepReporter listener, DeviceMonitor config) throws IOException {

		this.socket = socket;
		this.angle = angle;
		this.deviceInfo = deviceInfo;
		this.config = config;
		this.listener = listener;

		// The output stream must exist before the first sendMessage, and the protocol message goes
		// out before either thread starts.
		out = socket.getOutputStream();
		controlThread = new ControlThread(this);
		imageReader = new SessionImageReader(this);
		sendMessage("protocol", "slices");
		start();
	}
	
	public String getRestrictActivity(){
		return restrictActivity.get();
	}

	private void start() {
		controlThread.start();
		imageReader.start();

	}

	public void stop() {
		controlThread.requestStop();
		// The reader checks its flag between 50 ms polls, so it stops shortly afterwards, not at
		// once.
		imageReader.requestStop();
	}

	public String getCurrentApp() {
		return currentApp.get();
	}

	public BufferedImage getNextImage() throws InterruptedException {
		// Blocks until the reader queues a frame; returns null if the reader is stopped first.
		return imageReader.takeImage();
	}

	public boolean awaitReady(long timeout) {
		// False when the timeout, in milliseconds, passes before the reader handles its first
		// screenshot-bearing draw.
		return imageReader.waitUntilRunning(timeout);
	}

	public void setScreenMode(ScreenRunMode mode) {
		sendMessage("screen_mode", mode.name());
	}

	@SneakyThrows
	private void sendMessage(String type, String value) {
		Gson gson = new Gson();
		ScreenFeedback feedback = new ScreenFeedback();
		feedback.setType(type);
		feedback.setValue(value);
		String feedbackJson = gson.toJson(feedback);
		// Each message is newline-terminated JSON encoded with the platform default charset;
		// @SneakyThrows lets a write failure escape as an unchecked IOException.
		out.write((feedbackJson + "\n").getBytes());
		out.flush();
	}

	public synchronized void setScreenshotEnabled(boolean f) throws IOException {
		// Sends only on a change, so repeated calls with the same value write nothing;
		// synchronized keeps the check and the update together.
		if ((screenshotEnabled == null) || (screenshotEnabled != f)) {
			sendMessage("take_screenShot", Boolean.toString(f));
			screenshotEnabled = f;
		}
	}
	
	private BufferedImage rotate(BufferedImage in, double angle) {

		if (in == null)
			return null;

		int w = in.getWidth();
		int h = in.getHeight();
		// Rotates about the centre inside a canvas sized to hold the whole rotated image.
		double rad = Math.toRadians(angle);
		double sin = Math.abs(Math.sin(rad));
		double cos = Math.abs(Math.cos(rad));
		// Example: 800x480 at 90 degrees gives sin 1 and cos 0, so the canvas is 480x800, the
		// translate is (-160, 160) and the turn is about (400, 240).
		int nw = (int) Math.round(w * cos + h * sin);
		int nh = (int) Math.round(h * cos + w * sin);
		BufferedImage retimg = new BufferedImage(nw, nh, in.getType());
		Graphics2D g2d = retimg.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.translate((nw - w) / 2.0, (nh - h) / 2.0);
		g2d.rotate(rad, w / 2.0, h / 2.0);
		g2d.drawImage(in, null, 0, 0);
		g2d.dispose();
		return retimg;
	}

	BufferedImage applyRotation(BufferedImage image) {
		if (image != null) {
			if (angle != 0) {
				image = rotate(image, angle);
			}
		}
		return image;
	}

	public static BufferedImage decodeDraw(ScreenDraw draw) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(draw
				.getResetInstraction().getData()));

		// Scales by the draw's rate when it is not 1, e.g. rate 2 turns 360x640 into 720x1280.
		if (draw.getRate() != 1) {
			image = ImageUtils.resize(image, draw.getRate() * image.getWidth(),
					draw.getRate() * image.getHeight());
		}
		return image;

	}


}
