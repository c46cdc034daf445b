/*
 * Records a device's screen into a WebM file while overlaying the latest device log line on each
 * frame. The constructor subscribes the recorder to EventBus2, so matching DeviceLog events keep
 * updating a shared message snapshot. startRecording picks the output file, resets the two state
 * flags, registers for screen data and starts a VideoEncodeThread. Each frame passed to
 * handleNewScreenData is paired with a copy of the current message and queued to that thread. stop
 * or abort marks the recorder stopped and waits on a lock shared with the encode thread before
 * returning the file path.
 */
package com.torlelin.device;

import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.Recorder;
import com.torlelin.image.agent.device.DeviceLog;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.EventBus2;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.SignalWaiter;
import com.torlelin.utils.Waiter;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class VideoRecorder implements ConnectionListener, Recorder {

    public static final String WEBM_EXTENSION = ".webm";

    static Logger _log = Logger.getLogger(VideoRecorder.class);
    /**
     * Holds the latest log line and when it was set; each queued frame gets its own copy, so later
     * log lines do not change the captions of frames already queued.
     */
    private final ElementSnapshot messageStore;
    /**
     * Shared with the encode thread; stopWithTimeout waits on it for up to the timeout before
     * checking whether encoding is done.
     */
    private final SignalWaiter encodeLock;
    /**
     * Weak, so the recorder does not keep the device alive; each use must handle get() returning
     * null.
     */
    private WeakReference<Device> deviceRef;
    /**
     * Starts true and is cleared only by startRecording, so frames that arrive before any start
     * are dropped; compareAndSet on it in handleNewScreenData lets only one stop thread be spawned
     * per recording.
     */
    private AtomicBoolean abortFlag = new AtomicBoolean(true);
    /**
     * Starts true so the first startRecording passes its isStopped guard.
     */
    private AtomicBoolean stoppedFlag = new AtomicBoolean(true);
    /**
     * Size limit in bytes, filled by setProperties on each startRecording.
     */
    private Long maxVideoSize;
    private File videoFile;
    private VideoEncodeThread encodeThread;
    private long frameInterval;

    public void setDevice(Device device) {
        deviceRef = new WeakReference<>(device);
    }

    public WeakReference<Device> getDeviceRef() {
        return deviceRef;
    }

    /**
     * Registration happens here rather than in startRecording, so log lines reach the message
     * store even while no recording runs.
     */
    public VideoRecorder(Device device){
        this.messageStore = new ElementSnapshot();
        this.encodeLock = new SignalWaiter();
        deviceRef = new WeakReference<>(device);
        EventBus2.register(this);
    }

    /**
     * Synchronized on this, like handleNewScreenData, so a frame never copies a message paired
     * with the previous startTime.
     */
    public synchronized void setMessage(String message){
        getMessageStore().message = message;
        getMessageStore().startTime = System.currentTimeMillis();
    }

    @Subscribe
    public void onNewLoglineEvent(DeviceLog logEvent) {
        //filter - to incoming events from device
        Device value = deviceRef.get();
        // Ignores events once the device has been collected or when the event's device id differs
        // from this device's serial number, e.g. serial "A" and event id "B".
        if(value == null || !value.getDeviceInfo().getSerialNumber().equals(logEvent.getDeviceId()))
            return;

        setMessage(logEvent.getLogLine());
    }

    @Override
    public boolean startRecording(File srcFile) {
        // A stopped recorder can be started again, since stopWithTimeout sets the stopped flag
        // back to true.
        if (!isStopped()) {
            throw new IllegalStateException("Video is already being recorded");
        }
        setProperties();
        setFrameInterval(1000);
        // Clears the previous recording's caption so the new video does not open with a stale
        // message.
        messageStore.clear();

        Device device = deviceRef.get();
        if(device == null)
            throw new InternalException(null, "Device is null", "INTERNAL_ERROR");

        try {
            if (srcFile == null) {
                // With no file given, TempFileManager supplies a temporary file with a .webm
                // suffix.
                videoFile = TempFileManager.getInstance().getOrCreateTempFile("video", ".webm", null, true);
            } else {
                // Appends the extension rather than replacing one, e.g. "clip.mp4" becomes
                // "clip.mp4.webm", while "clip.webm" is kept as is.
                if(!srcFile.getName().endsWith(WEBM_EXTENSION)){
                    srcFile = new File(srcFile.getAbsolutePath() + WEBM_EXTENSION);
                }
                videoFile = srcFile;
                // createNewFile returns false when the file exists; the existing file is reused
                // and only a debug line is logged.
                if(!videoFile.createNewFile()){
                    _log.debug("Overriding file: " + videoFile);
                }
            }
            // Flags are cleared only after the file is ready, so an IOException leaves the
            // recorder stopped and aborted and startRecording returns false.
            setStopped(false);
            abortFlag.set(false);

            // stopWithTimeout removes the listener by rebuilding this same key from the device's
            // string form.
            DeviceEventBus.INSTANCE.addListener(device, "VideoBuilder of " + device, this);

            boolean captionEnabled = ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.ENABLE_VIDEO_CAPTION);
            encodeThread = new VideoEncodeThread( this, videoFile, encodeLock, captionEnabled);
            encodeThread.start();
            return true;
        } catch (IOException e) {
            _log.error("An error occurred while starting recording", e);
        }
        return false;
    }

    public boolean isStopped() {
        return stoppedFlag.get();
    }

    private void setStopped(boolean stopped) {
        this.stoppedFlag.set(stopped);
    }


    /**
     * When the property is absent, the default of 100000000 bytes is written back to the
     * configuration so later runs read it; a non-numeric value makes Long.parseLong throw out of
     * startRecording.
     */
    private void setProperties() {
        String property = ImageStudioConfiguration.getInstance2().getProperty3("VideoBuilder.videoMaxSize");
        if (property == null) {
            maxVideoSize = 100000000L;
            ImageStudioConfiguration.getInstance2().setProperty("VideoBuilder.videoMaxSize", maxVideoSize.toString());
        } else {
            maxVideoSize = Long.parseLong(property);
        }
    }

    @Override
    public synchronized void handleNewScreenData(DeviceScreen data) {
        if (videoFile != null) {
            long videoSize = videoFile.length();
            // The size check runs before the stopped check. Once the size is exceeded, the
            // recording is aborted and stopped on a separate thread, so frame delivery is not held up.
            if (videoSize > maxVideoSize) {
                if (abortFlag.compareAndSet(false, true)) {
                    _log.info("Recording is aborted as the video file size " + videoSize + " has exceeded " + maxVideoSize);
                    new Thread(this::stop, "VideoRecorder stop").start();
                }
                return;
            }
        }
        // Frames with no image, or arriving after stop or abort, are dropped.
        if (data.getImage() == null || isStopped() || isAborted()) {
            return;
        }
        ElementSnapshot write = messageStore.copy();
        CachedElementImage frame = new CachedElementImage(new CachedImage(data.getImage()),data.getTimestamp(), write, frameInterval);
        if (encodeThread != null) {
            encodeThread.enqueue(frame);
        }
    }

    public synchronized void setFrameInterval(long interval) {
        this.frameInterval = interval;
    }

    /**
     * Setting the flag first makes handleNewScreenData drop frames at once, before stop begins its
     * two-second pause.
     */
    public void abort() {
        abortFlag.set(true);
        stop();
    }

    boolean isAborted() {
        return abortFlag.get();
    }

    @Override
    public String stop() {
        return stopWithTimeout(5000L);
    }

    public String stopWithTimeout(long timeout) {
        // When already stopped, returns the last file's path, or null if no recording was ever
        // started.
        if (isStopped()) {
            return videoFile == null ? null : videoFile.getAbsolutePath();
        }

        if (videoFile == null) {
            return null;
        }

        // Frames arriving during this two-second pause are still queued, because the stopped flag
        // is set only afterwards.
        Waiter.sleep(2000L);
        setStopped(true);
        _log.info("Stopping Video Builder");

        synchronized (encodeLock) {
            try {
                encodeLock.waitFor(timeout);
                // On timeout, returns null instead of the path even though the file exists.
                if(!encodeThread.isDone()){
                    _log.error("EncodeThread is not done after timeout");
                    return null;
                }
            } catch (InterruptedException e) {
                _log.error("An error occurred while waiting for finishing recording", e);
                return null;
            }
            finally {
                // Runs on every outcome, including timeout and interruption, so the screen
                // listener is always removed once stopping has started.
                DeviceEventBus.INSTANCE.removeListener(deviceRef.get(), "VideoBuilder of " + deviceRef.get());
            }
        }

        return videoFile == null ? null : videoFile.getAbsolutePath();
    }

    public ElementSnapshot getMessageStore() {
        return messageStore;
    }
}
