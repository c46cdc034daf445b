/*
 * Records a device's screen frames into an MP4 file and converts it to Ogg when recording stops.
 * startRecording picks the target file, registers this object in ListenerRegistry as the device's
 * screen-data listener and starts a VideoEncodeThread. handleNewScreenData then wraps each
 * incoming image, with the FrameBuffer's caption state and the frame delay, into a VideoFrame for
 * that thread. stopRecordingWithTimeout marks the recorder stopped, waits on the lock it shares
 * with the encode thread, deregisters the listener and transcodes the result. The stopped and
 * aborted flags are atomic because frames arrive on the listener's thread and the size limit can
 * stop recording from a separate thread.
 */
package com.torlelin.device;

import com.torlelin.imaging.ImageWrapper;
import com.torlelin.image.agent.InternalException;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.ImageStudioSetting;
import com.torlelin.utils.CompletionWaiter;
import com.torlelin.utils.TempFileFactory;
import com.torlelin.utils.Waiter;
import com.torlelin.device.screen.ListenerRegistry;
import com.torlelin.device.screen.ScreenData2;
import com.torlelin.device.screen.ScreenDataListener;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class VideoRecorder implements ScreenDataListener {
	static Logger _log = Logger.getLogger(VideoRecorder.class);

	/**
	 * Both flags start true, so a new recorder counts as stopped and ignores frames until
	 * startRecording clears them.
	 */
	private AtomicBoolean aborted = new AtomicBoolean(true);
	private AtomicBoolean stopped = new AtomicBoolean(true);
	/**
	 * Byte limit, read from settings on every start; the default is 100000000.
	 */
	private Long maxFileSize;
	private File videoFile;
	/**
	 * Weak reference, so the recorder does not keep the Device reachable; startRecording throws if
	 * it has been cleared.
	 */
	private WeakReference<Device> deviceRef;
	private VideoEncodeThread encodeThread;
	/**
	 * Copied into every VideoFrame; startRecording resets it to 1000.
	 */
	private long frameDelay;
	private final FrameBuffer frameBuffer = new FrameBuffer();
	/**
	 * Passed to the encode thread; stopRecordingWithTimeout waits on it while holding its monitor.
	 */
	private final CompletionWaiter encodeLock = new CompletionWaiter();

	public void setDevice(Device device) {
		deviceRef = new WeakReference<>(device);

	}

	public WeakReference<Device> getDeviceRef() {
		return deviceRef;
	}

	public VideoRecorder(Device device) {
		deviceRef = new WeakReference<>(device);
	}

	/**
	 * Synchronized like handleNewScreenData, so a frame's snapshot never sees the new message
	 * without its new time.
	 */
	public synchronized void setMessage(String message) {
		getFrameBuffer().message = message;
		getFrameBuffer().messageTime = System.currentTimeMillis();
	}

	/**
	 * Returns false only on an IOException while preparing the file; calling it while a recording
	 * is running throws instead.
	 */
	public boolean startRecording(File videoFile) {
		if (!isStopped()) {
			throw new IllegalStateException("Video is already being recorded");
		}
		setProperties();
		setFrameDelay(1000);
		// Cleared so a caption from an earlier recording does not appear in the new one.
		frameBuffer.clear();
		Device y = deviceRef.get();
		if (y == null) {
			throw new InternalException(null, "Device is null", InternalException.INTERNAL_ERROR);
		}

		try {
			if (videoFile == null) {
				this.videoFile = TempFileFactory.getInstance().createTempFile("video", ".mp4", null, true);
			} else {
				// A name without the extension gets it appended: "clip" becomes "clip.mp4", and
				// "clip.avi" becomes "clip.avi.mp4".
				if (!videoFile.getName().endsWith(".mp4")) {
					videoFile = new File(videoFile.getAbsolutePath() + ".mp4");
				}
				this.videoFile = videoFile;
				// A false result means the file already exists; it is kept and written over.
				if (!videoFile.createNewFile()) {
					_log.debug("Overriding file: " + videoFile);
				}
			}
			// The flags are cleared before the listener is registered, so the first delivered
			// frame is not dropped.
			setStopped(false);
			aborted.set(false);
			// removeListener rebuilds this same key from the device, so both strings must stay
			// identical.
			ListenerRegistry.INSTANCE.addListener(y, "VideoBuilder of " + y, this);
			boolean captionEnabled = AppSettings.getInstance().isEnabled(ImageStudioSetting.ENABLE_VIDEO_CAPTION);
			encodeThread = new VideoEncodeThread(this, this.videoFile, encodeLock, captionEnabled);
			encodeThread.start();
			return true;
		} catch (IOException e) {
			_log.error("An error occurred while starting recording", e);
			return false;
		}
	}

	public boolean isStopped() {
		return stopped.get();
	}

	private void setStopped(boolean stopped) {
		this.stopped.set(stopped);
	}

	private void setProperties() {
		// A missing value is replaced by the default and written back; a non-numeric value makes
		// parseLong throw NumberFormatException, which startRecording does not catch.
		String videoMaxSize = AppSettings.getInstance().getProperty("VideoBuilder.videoMaxSize");
		if (videoMaxSize == null) {
			maxFileSize = 100000000L;
			AppSettings.getInstance().setProperty("VideoBuilder.videoMaxSize", maxFileSize.toString());
		} else {
			maxFileSize = Long.parseLong(videoMaxSize);
		}
	}

	@Override
	public synchronized void handleNewScreenData(ScreenData2 newData) {
		if (videoFile != null) {
			long length = videoFile.length();
			// The file size is checked before each frame. Once it is exceeded, the recording is
			// aborted and stopped on a separate thread, so frame delivery is not held up.
			if (length > maxFileSize) {
				// compareAndSet lets only the first oversized frame launch a stop thread; later
				// frames just return.
				if (aborted.compareAndSet(false, true)) {
					_log.info("Recording is aborted as the video file size " + length + " has exceeded " + maxFileSize);
					new Thread(this::stopRecording, "VideoRecorder stop").start();
				}
				return;
			}
		}
		// Frames without an image, or arriving after stop or abort, are dropped.
		if ((newData.getImage() != null) && !isStopped() && !isAborted()) {
			FrameBuffer buffer = frameBuffer.snapshot();
			VideoFrame frame = new VideoFrame(new ImageWrapper(newData.getImage()),
					newData.getTimestamp(), buffer, frameDelay);
			// encodeThread stays null until the first successful start.
			if (encodeThread != null) {
				encodeThread.addFrame(frame);
			}
		}
	}

	public synchronized void setFrameDelay(long frameDelay) {
		this.frameDelay = frameDelay;
	}

	public void abort() {
		// Setting aborted first makes frames be dropped at once, while a plain stop keeps
		// accepting them during its two-second wait.
		aborted.set(true);
		stopRecording();
	}

	boolean isAborted() {
		return aborted.get();
	}

	public String stopRecording() {
		return stopRecordingWithTimeout(5000);
	}

	/**
	 * Returns the file path: the Ogg file after a successful conversion, the MP4 file if
	 * conversion fails, or null on timeout or interrupt.
	 */
	public String stopRecordingWithTimeout(long timeout) {
		// A recorder that is already stopped just reports the current path, which is null before
		// the first start.
		if (!isStopped()) {
			if (videoFile != null) {
				// Frames are still accepted during this sleep, because stopped is only set
				// afterwards.
				Waiter.sleep(2000);
				setStopped(true);
				_log.info("Stopping Video Builder");
				synchronized (encodeLock) {
					try {
						encodeLock.waitFor(timeout);
						// If the encode thread has not finished within the timeout, null is
						// returned and no conversion happens.
						if (!encodeThread.isDone()) {
							_log.error("EncodeThread is not done after timeout");
							return null;
						}
					} catch (InterruptedException e) {
						_log.error("An error occurred while waiting for finishing recording", e);
						return null;
					} finally {
						// Runs on every outcome, including timeout and interrupt, so the device
						// stops delivering frames to this recorder.
						ListenerRegistry.INSTANCE.removeListener(deviceRef.get(), "VideoBuilder of " + deviceRef.get());
					}
				}
				// convert to ogg
				try {
					// The Xuggle writer, added as the reader's listener, writes a sibling file
					// with ".ogg" appended: "video1.mp4" becomes "video1.mp4.ogg".
					IMediaReader reader = ToolFactory.makeReader(videoFile.getAbsolutePath());
					reader.addListener(ToolFactory.makeWriter(videoFile.getAbsolutePath() + ".ogg", reader));
					// reading
					while (reader.readPacket() == null) {
					}
					// videoFile switches to the Ogg path only after readPacket reports the end by
					// returning a non-null error.
					videoFile = new File(videoFile.getAbsolutePath() + ".ogg");
				} catch (Exception e) {
					// On failure videoFile still names the MP4 file, and that path is returned.
					_log.error("Failed to convert to ogg");
				}
				return videoFile == null ? null : videoFile.getAbsolutePath();
			}
		}
		return videoFile == null ? null : videoFile.getAbsolutePath();
	}

	/**
	 * Returns the shared instance that setMessage writes into, not a copy.
	 */
	public FrameBuffer getFrameBuffer() {
		return frameBuffer;
	}

}
