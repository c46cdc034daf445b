/*
 * Runs one device's link to a minicap screen server: start() puts readFrames on a background
 * executor, which opens the frame stream, reads pid and banner, then loops fetching a frame and
 * waiting between frames. Each frame replaces lastFrame under screenLock and, when listeners
 * exist, triggers a background ScreenshotNotifier. Callers either block in waitForScreen for an
 * index or register listeners with waitFor and remove them with supports; the smallest registered
 * delay limit, held in settings.counter, sets the wait between frames. Stopping, through stop,
 * restart or the end of the read loop, goes through stopWith under lock's write lock. Server
 * requests go through sendRequest on the shared banner-stream connection.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.StepReporter;
import com.torlelin.device.ScreenOrientation;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

class MinicapSession implements OrientationSource {

    final static AppLogger LOG = AppLogger.forClass(MinicapSession.class);

    /**
     * Used only by supports, to find the smallest delay limit still registered.
     */
    private static final Comparator<Long> TIME_ORDER = (v1, v2) -> (int) (v1 - v2);
    /**
     * How long the session must go without a listener being added or removed, with none
     * registered, before isIdle reports true.
     */
    final static Duration WAIT_TIMEOUT = Duration.of(10);
    private final String HOST = "localhost";

    /**
     * Guards stopped: isRunning takes the read side and stopWith holds the write side for the
     * whole stop sequence, so isRunning blocks while a stop is in progress.
     */
    final ReadWriteLock lock = new ReentrantReadWriteLock();
    final String deviceId;
    /**
     * Guards lastFrame and screenDraw; handleFrame, parseBanner and QualityRequest write under it,
     * while fetchScreen and countFramesAfter read under it.
     */
    final ReentrantReadWriteLock screenLock = new ReentrantReadWriteLock();
    /**
     * Template frame holding size, quality, reset flag and orientation; handleFrame shallow-clones
     * it for every received frame.
     */
    final ScreenDraw screenDraw = new ScreenDraw();
    /**
     * Shared request connection over the banner stream, created lazily by getConnection and reused
     * by every sendRequest.
     */
    private final AtomicReference<ConfigServerConnection> connection = new AtomicReference<>(null);
    /**
     * Threads currently blocked in fetchScreen; frameReady is recomputed from whether this set is
     * empty.
     */
    private final Set<Thread> waitingThreads = Collections.synchronizedSet(new HashSet<>());
    /**
     * While true, readFrames cuts its wait between frames short so waiting threads and new
     * listeners get a frame sooner.
     */
    private final AtomicBoolean frameReady = new AtomicBoolean(false);
    final StepReporter deviceConfig;
    /**
     * Current quality, also the monitor that PidRequest, QualityRequest and OrientationRequest
     * hold so their exchanges with the server do not interleave.
     */
    final AtomicInteger quality;
    final DisplayConfig displayConfig;
    final DeviceState settings;
    /**
     * Fixed at construction; a new orientation is applied through restart, not by changing this
     * field.
     */
    private final com.torlelin.device.ScreenOrientation orientation;

    private final Lock serverLock = new ReentrantLock();
    /**
     * Touched whenever a listener is added or removed; isIdle measures elapsed time from that last
     * touch.
     */
    private final StopperClock idleTimer = new StopperClock();
    private final String createdAt;
    /**
     * Frame-stream connection opened by readFrames and closed by closeServerSocket under
     * serverLock.
     */
    private ConfigServerConnection socket;
    /**
     * Newest frame; stays null until the first frame arrives, which is how handleFrame detects
     * that first frame.
     */
    private ScreenDraw lastFrame = null;
    /**
     * handleFrame submits a ScreenshotNotifier only when it flips this from false to true, so
     * frames arriving while it is set start no new notifier.
     */
    AtomicBoolean notifying = new AtomicBoolean(false);
    /**
     * Written only while holding lock's write lock and read under its read lock.
     */
    private boolean stopped = false;
    /**
     * Stays -1 until queryPid stores the server's reply; passed to host.detach when stopping.
     */
    private int pid = -1;

    private MinicapConnection minicapStream, bannerStream;
    MinicapConnection orientationStream;

    MinicapSession(String deviceId, MinicapClientManager host, StepReporter deviceConfig, int quality, DeviceController runner, DisplayConfig displayConfig, DeviceState settings) {
        this.deviceId = deviceId;
        this.deviceConfig = deviceConfig;
        this.quality = new AtomicInteger(quality);
        this.displayConfig = displayConfig;
        this.settings = new DeviceState(host, runner, settings);
        final com.torlelin.device.ScreenOrientation rotation;
        // Reads the constructor parameter, not the new field: a null parameter counts as
        // AUTO_ROTATE, which takes the runner's current orientation.
        final com.torlelin.device.ScreenOrientation optimal = settings == null ? ScreenOrientation.AUTO_ROTATE : settings.getRotationMode();
        if (optimal == ScreenOrientation.AUTO_ROTATE) {
            rotation = runner.getOrientation();
        } else {
            rotation = optimal;
        }
        this.orientation = rotation;

        this.socket = null;
        this.createdAt = Long.toString(System.currentTimeMillis());
    }

    /**
     * releaseStreams dereferences all three, and readFrames and getConnection open connections on
     * them, so they are set before start.
     */
    void setStreams(MinicapConnection minicapStream, MinicapConnection bannerStream, MinicapConnection orientationStream) {
        this.minicapStream = minicapStream;
        this.bannerStream = bannerStream;
        this.orientationStream = orientationStream;
    }

    @Override
    public String toString() {
        return deviceId + "(pid=" + pid + ") Created @ " + createdAt;
    }

    public boolean isRunning() {
        return ConcurrencyUtils.runLocked(lock.readLock(), () -> !stopped);
    }

    /**
     * Wait {@code timeout} amount of time for screen index larger than {@code currentScreenIndex}
     * If this amount passed without having more screens, return the last captured screen
     *
     * @param currentScreenIndex the minimum index the expected screen should contain
     * @param timeout            the time to wait before returning latest screen
     * @return the screen index larger than currentScreenIndex, or latest screen if the timeout happened
     */
    public ScreenDraw waitForScreen(int currentScreenIndex, Duration timeout) {
        try {
            return fetchScreen(currentScreenIndex, timeout);
        } finally {
            // Runs however fetchScreen ends, including an immediate return, so a finished caller
            // no longer keeps frameReady set and hurries the read loop.
            waitingThreads.remove(Thread.currentThread());
            updateFrameReady();
        }
    }

    private void updateFrameReady() {
        frameReady.set(!waitingThreads.isEmpty());
    }

    /**
     * Loops until lastFrame reaches currentScreenIndex or the timeout, counted from the first
     * pass, has run out. Each pass registers a fresh FrameWaiter, fetches a frame itself, then
     * blocks on the one-slot queue. Example: lastFrame index 5 and currentScreenIndex 6 registers,
     * fetches, waits; once a frame with index 6 is stored the next pass returns it.
     */
    private ScreenDraw fetchScreen(int currentScreenIndex, Duration timeout) {
        final Duration start = Duration.now();

        while (true) {
            final ScreenDraw screen;
            final ArrayBlockingQueue<Object> queue;
            final FrameWaiter frameWaiter;
            screenLock.readLock().lock();
            try {
                // A null timeout never expires; on expiry the current lastFrame is returned even
                // when it is older than requested or still null.
                final boolean isExpired = timeout != null && timeout.isExpiredAt(start);
                screen = lastFrame;
                if (isExpired || (screen != null && currentScreenIndex <= screen.getIndex())) {
                    return screen;
                }
                // Sets frameReady only if it was false and this thread was newly added to
                // waitingThreads.
                frameReady.compareAndSet(false, waitingThreads.add(Thread.currentThread()));
                queue = new ArrayBlockingQueue<>(1);
                frameWaiter = new FrameWaiter(this, currentScreenIndex, queue);
                // Long.MIN_VALUE registers the waiter without an immediate delivery and without
                // touching the delay limits or counter in waitFor.
                waitFor(frameWaiter, Long.MIN_VALUE);
            } finally {
                screenLock.readLock().unlock();
            }
            // Called after releasing the read lock because handleFrame takes screenLock's write
            // lock, and a read lock cannot be upgraded; the waiting thread fetches the frame
            // itself instead of relying on the read loop's pacing.
            readNextFrame();
            try {
                if (timeout == null) {
                    queue.take();
                } else {
                    // Each pass waits the full timeout again; the expiry check at the top of the
                    // loop is what ends the wait.
                    queue.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
                }
                // Removes the waiter after every pass so the next pass starts with a fresh queue
                // and waiter.
                supports(frameWaiter);
            } catch (InterruptedException e) {
                supports(frameWaiter);
                Thread.currentThread().interrupt();
                LOG.warn(() -> "Interrupted while waiting for screenshot#" + currentScreenIndex + " from device " + deviceId);
                // Restores the interrupt flag and answers null instead of a frame.
                return null;
            }
        }
    }

    @Override
    public boolean waitFor(FrameListener listener, long delayLimit) {
        supports(listener);
        ThrottledKey k = new ThrottledKey(listener, delayLimit);
        boolean added = settings.listeners.add(k);
        if (added) {
            idleTimer.updateTime();
            if (delayLimit != Long.MIN_VALUE) {
                synchronized (settings.timestamps) {
                    // counter keeps the minimum, which readFrames uses as the wait between frames:
                    // with limits 200 and 50 registered it holds 50.
                    settings.counter.accumulateAndGet(delayLimit, Math::min);
                    settings.timestamps.put(listener, delayLimit);
                }

                // laggyCount 0 makes waitForScreen accept any stored frame without waiting;
                // nothing is delivered when it returns null.
                deliverFrame(k, 0, System::currentTimeMillis);
                frameReady.set(true);
            }
        } else {
            logListenerError("re-add");
        }
        return added;
    }

    @Override
    public boolean supports(FrameListener listener) {
        final ThrottledKey k = new ThrottledKey(listener, 0);
        boolean removed;
        synchronized (settings.listeners) {
            removed = settings.listeners.remove(k);
            if (removed) {
                LOG.debug("remove minicap listener, still " + settings.listeners.size() + " listeners for device " + deviceId);
                idleTimer.updateTime();
                synchronized (settings.timestamps) {
                    final Long previousTime = settings.timestamps.get(listener);
                    settings.timestamps.remove(listener);
                    if (previousTime != null && previousTime == settings.counter.get()) {
                        final Optional<Long> min = settings.timestamps.values().stream()
                                .filter(v -> v != null)
                                .min(TIME_ORDER);
                        settings.counter.set(min.isPresent() ? min.get() : Integer.MAX_VALUE);
                    }
                }
            } else {
                logListenerError("remove a non-existent");
            }
        }
        return removed;
    }

    /**
     * True only when no listener is registered and none was added or removed within WAIT_TIMEOUT.
     */
    final boolean isIdle() {
        return settings.listeners.isEmpty() && idleTimer.hasTimedOut(WAIT_TIMEOUT);
    }


    private void logListenerError(String opName) {
        LOG.info(() -> "An attempt to " + opName + " IMinicapClientListener for device " + deviceId);
    }

    @Override
    public void stop() {
        stopClient(StopMode.PUT_OFF);
    }

    /**
     * Returns false when the session was already stopped.
     */
    boolean stopClient(StopMode stopMode) {
        final MutableObject<Future<?>> futureMutableObject = new MutableObject<>(null);
        return stopWith(new StopNotifier(this, futureMutableObject), futureMutableObject, stopMode);
    }

    /**
     * Under lock's write lock: returns false if already stopped, otherwise submits
     * closeServerSocket in the background and exposes its future, detaches from host, lets the
     * runner stop, then runs the callback. Errors are logged, not rethrown, and stopped becomes
     * true in finally either way, so any later call returns false; true comes back from every call
     * that found the session running.
     */
    private boolean stopWith(Runnable subClassCallback, MutableObject<Future<?>> futureMutableObject, StopMode stopMode) {
        boolean logStopped = false;
        try {
            lock.writeLock().lock();
            if (stopped) {
                return false;
            }
            isReady();
            // The close runs on another thread; the callback can wait for it through
            // futureMutableObject, as StopNotifier does with awaitFuture.
            final Future<?> future = BackgroundExecutor.getInstance().submit("closeServerSocket for#" + deviceId, this::closeServerSocket);
            if (futureMutableObject != null) {
                futureMutableObject.setValue(future);
            }
            // host.detach is expected to hand back this session; any other result is logged as
            // fatal but stopping continues.
            if (settings.host.detach(deviceId, pid) != this) {
                LOG.fatal("Removed a minicap client which is not myself!!!");
            }
            applyStopMode(stopMode);
            subClassCallback.run();
            logStopped = true;
        } catch (Throwable e) {
            LOG.info(() -> "An error occurred while stopping minicap client of #" + deviceId, e);
        } finally {
            stopped = true;
            lock.writeLock().unlock();
            if (logStopped) {
                LOG.info(() -> "Minicap client " + toString() + " has been successfully terminated");
            }
        }
        return true;
    }

    /**
     * Called by StopNotifier after the socket-close future has finished.
     */
    final void releaseStreams() {
        minicapStream.closeForwarding();
        bannerStream.closeForwarding();
        orientationStream.closeForwarding();
    }

    private void applyStopMode(StopMode stopMode) {
        settings.runner.stop(this, stopMode);
    }

    private boolean isReady() {
        return true;
    }

    /**
     * Under serverLock, sends a stop request over the request connection and closes the
     * frame-stream socket, storing whatever closeQuietly returns back into socket; nothing happens
     * when socket is null.
     */
    private void closeServerSocket() {
        MinicapClientManager.ignore("closeServerSocket 1");
        serverLock.lock();
        try {
            if (socket != null) {
                MinicapClientManager.ignore("closeServerSocket 2");
                sendStopRequest();
                MinicapClientManager.ignore("closeServerSocket 3");
                socket = Funcs.closeQuietly(socket, LOG);
                MinicapClientManager.ignore("closeServerSocket 4");
            }
        } finally {
            serverLock.unlock();
        }
    }

    private boolean sendStopRequest() {
        return sendRequest(new StopRequest(this), () -> "Send stop request", null);
    }

    @Override
    public boolean isRotation(int quality) {
        if (quality <= 0 || quality > 100) {
            LOG.warn(() -> "Quality " + quality + " is illegal");
            return false;
        }

        LOG.info(() -> "The quality of device#" + deviceId + " will be changed to " + quality);

        return sendRequest(new QualityRequest(this, quality), () -> "Update quality to " + quality, null);
    }

    @Override
    public void onOrientationChanged(int r) {
        // 0 means portrait and any other value landscape; only a change from the current
        // orientation restarts the session.
        final ScreenOrientation recentOrientation = r == 0 ? ScreenOrientation.PORTRAIT : ScreenOrientation.LANDSCAPE;
        if (recentOrientation == getOrientation()) {
            LOG.info(() -> "rotationReceived(" + r + ") is ignored for device#" + deviceId + " because its orientation is already as desired");
            return;
        }
        restart(recentOrientation);
    }

    /**
     * Stops this session with a MinicapRestarter callback for the new orientation; if the session
     * was already stopped only a log line results.
     */
    void restart(ScreenOrientation orientation) {
        MinicapClientManager.ignore("Restart 1");
        final MutableObject<Future<?>> objectMutableObject = new MutableObject<>();
        if (!stopWith(new MinicapRestarter(this, orientation, objectMutableObject), objectMutableObject, StopMode.PUT_OFF)) {
            LOG.info(() -> "Restart of minicap of device#" + deviceId + " did not take place");
        }
    }

    /**
     * Blocks until the background socket close ends; an interrupt or a failure inside that task is
     * only logged.
     */
    void awaitFuture(MutableObject<Future<?>> futureMutableObject) {
        try {
            if (futureMutableObject.getValue() != null) {
                futureMutableObject.getValue().get();
            }
        } catch (InterruptedException | ExecutionException e) {
            LOG.severe(() -> "Something wrong happened to closing connection with a minicap client of device #" + deviceId, e);
        }
    }

    @Override
    public com.torlelin.device.ScreenOrientation getOrientation() {
        LOG.trace("MinicapClient.getOrientation() called");
        return orientation;
    }

    /**
     * Makes up to three attempts; each takes the shared request connection and succeeds only when
     * execute returns true. After each failed attempt, the last included, a wait built from
     * interval runs; callers pass null, 300 or 500.
     */
    private boolean sendRequest(RequestTask requestTask, Supplier<String> command,
                                Duration interval) {
        for (int attempt = 0; attempt < 3; attempt++) {
            ConfigServerConnection localSocket = getConnection();
            if (localSocket != null && localSocket.execute(requestTask, command)) {
                return true;
            }
            ConcurrencyUtils.plain(interval).toRunnable(Waiter::sleepFor).run();
        }
        return false;
    }

    void start() {
        // readFrames runs on the background executor, so setStreams must have been called first.
        BackgroundExecutor.getInstance().submit("Minicap client for " + deviceId, this::readFrames);
    }

    void setServerParams(String binaryName, List<String> arguments) {
        settings.binaryName = binaryName;
        settings.arguments = arguments;
    }

    /**
     * Creates the shared connection lazily under its own monitor so concurrent callers share one
     * instance. This method never replaces a connection that reports not running; after three
     * failed isRunning checks it logs and returns null.
     */
    private ConfigServerConnection getConnection() {
        int tryCount = 0;
        while (tryCount < 3) {
            synchronized (connection) {
                if (connection.get() == null) {
                    connection.set(new ConfigServerConnection(this.bannerStream, connection));
                }
                if (!connection.get().isRunning()) {
                    tryCount++;
                    continue;
                }
                return connection.get();
            }
        }
        LOG.error("Failed to connect to ", HOST, ":", bannerStream, " ", tryCount, " times in row");
        return null;
    }

    /**
     * Opens the frame stream, reads pid and banner, then alternates fetching a frame with waiting,
     * until the session stops or a fetch fails. Any throwable is logged and rethrown, and stop
     * runs in every case, including the early returns.
     */
    private boolean readFrames() {
        try {
            socket = new ConfigServerConnection(this.minicapStream, null);
            if (!socket.isRunning()) return false;

            queryPid();
            byte[] banner = getBanner();
            // parseBanner reads width from bytes 6 to 9 and height from bytes 10 to 13, so 14
            // bytes is the minimum.
            if (banner == null || banner.length < 14) {
                LOG.warn(() -> "Could not read the banner for device " + deviceId);
                return true;
            }
            parseBanner(banner);
            // The wait between frames ends early once a thread waits for a frame or the client stops
            final Supplier<Boolean> condition = () -> frameReady.get() || !isRunning();
            long lastFetched = System.currentTimeMillis();
            boolean valued = false;
            while (isRunning()) {
                if (!readNextFrame()) {
                    break;
                }
                long counter = settings.counter.get();
                // countFramesAfter(0) is lastFrame's index, or 0 with no frame; once a non-zero
                // index is seen, valued stays true.
                if (!valued) {
                    valued = countFramesAfter(0) != 0;
                }
                if (!valued) {
                    // Until then the wait is a tenth of counter, so 200 becomes 20 and the first
                    // frames come faster.
                    counter = counter / 10;
                }
                // The returned time is the base from which the next wait is measured.
                lastFetched = Waiter.waitUntilCondition(lastFetched, Duration.of(counter), displayConfig.getStartTimeout(), condition);
                // Recomputed because waiting threads may have left during the wait.
                updateFrameReady();
                isReady();
            }
        } catch (Throwable t) {
            LOG.severe(() -> "An error occurred while reading minicap's screenshots", t);
            throw t;
        } finally {
            stop();
        }
        return true;
    }

    /**
     * Reads width and height as native-order ints at offsets 6 and 10 and publishes them to the
     * template under the write lock, with the reset flag, current quality and orientation. Any
     * failure is logged and gives false.
     */
    private boolean parseBanner(final byte[] banner) {
        try {
            final int realWidth = ByteBuffer.wrap(banner, 6, 4).order(ByteOrder.nativeOrder()).getInt();
            final int realHeight = ByteBuffer.wrap(banner, 10, 4).order(ByteOrder.nativeOrder()).getInt();
            final DrawInstraction instraction = new DrawInstraction();
            instraction.setWidth(realWidth);
            instraction.setHeight(realHeight);
            ConcurrencyUtils.runLocked(screenLock.writeLock(), () -> {
                screenDraw.setWidth(realWidth);
                screenDraw.setHeight(realHeight);
                screenDraw.setReset(true);
                screenDraw.setQuality(quality.get());
                screenDraw.setResetInstraction(instraction);
                applyOrientation(screenDraw);
            });
            return true;
        } catch (Throwable t) {
            LOG.warn(() -> "Could not scan the received banner for the screen parameters of device " + deviceId);
            return false;
        }
    }

    /**
     * Clones the template, gives the clone a reset instruction carrying the image data and size,
     * sets index and orientation, then swaps it into lastFrame under the write lock. Only the
     * first accepted frame starts orientation monitoring. Listeners are told through a background
     * ScreenshotNotifier, and only while the session runs.
     */
    private void handleFrame(final FrameBuffer frameBuffer, final int index) {
        final ScreenDraw clone = screenDraw.shallowClone();
        final DrawInstraction resetInstruction = new DrawInstraction();
        resetInstruction.setWidth(clone.getWidth());
        resetInstruction.setHeight(clone.getHeight());
        resetInstruction.setData(frameBuffer.getBuffer());
        clone.setResetInstraction(resetInstruction);
        clone.setIndex(index);
        applyOrientation(clone);
        MutableObject<ScreenDraw> laggyScreen = new MutableObject<>(null);
        ConcurrencyUtils.runLocked(screenLock.writeLock(), () -> {
            laggyScreen.setValue(lastFrame);
            lastFrame = clone;
        });
        if (laggyScreen.getValue() == null) {
            LOG.info(() -> "A first screenshot from this " + getClass().getSimpleName()
                    + " of #" + deviceId + " has been accepted");
            monitorOrientation();
        }
        if (deviceConfig != null) {
            deviceConfig.reportStep("Get Device Image", "Success");
        }
        if (settings.listeners.isEmpty() || !isRunning()) {
            return;
        }
        if (notifying.compareAndSet(false, true)) {
            final String name = "Notifying about screenshot#" + index + " of " + deviceId;
            LOG.trace(name);
            BackgroundExecutor.getInstance().submit(name, new ScreenshotNotifier(this, index));
        }
    }

    /**
     * Takes any stored frame with index at least laggyCount without waiting and hands it to the
     * listener. Synchronizing on the listener keeps deliveries to it one at a time; the time
     * recorded as lastTime is read before onFrame runs.
     */
    void deliverFrame(final ThrottledKey k, int laggyCount, Supplier<Long> currentTime) {
        final ScreenDraw locked = waitForScreen(laggyCount, Duration.ZERO);
        if (locked == null) {
            return;
        }

        synchronized (k.getKey()) {
            long ts = currentTime.get();
            k.getKey().onFrame(locked.getIndex(), locked);
            k.setLastTime(ts);
        }
    }

    private void applyOrientation(final ScreenDraw screenDraw) {
        // LANDSCAPE becomes 1 and everything else 0, matching the 0-means-portrait rule in
        // onOrientationChanged.
        int theOrientation = getOrientation() == ScreenOrientation.LANDSCAPE ? 1 : 0;
        screenDraw.setOrientation(theOrientation);
    }

    /**
     * Returns false only when the request fails; a missing or empty buffer still counts as success
     * but stores no frame.
     */
    private boolean readNextFrame() {
        final Triple<Boolean, FrameBuffer, Long> triple = nextFrame();
        if (!triple.getLeft()) {
            return false;
        }
        final FrameBuffer frame = triple.getMiddle();

        final byte[] buffer = frame == null ? null : frame.getBuffer();
        if (buffer != null) {
            LOG.trace("Received ", buffer.length, " bytes");
            if (buffer.length > 0) {
                handleFrame(frame, triple.getRight().intValue());
            }
        }
        return true;
    }

    /**
     * Reads four bytes in native order; an IOException escapes unchecked through rethrow.
     */
    private static int readInt32(DataInputStream in) {
        try {
            byte[] buffer = new byte[4];
            in.readFully(buffer);
            return ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getInt();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static int readUint16(DataInputStream in) throws IOException {
        byte[] buffer = new byte[2];
        in.readFully(buffer);
        final short value = ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getShort();
        // Maps a negative short back into 0 to 65535: -1 becomes 65535.
        return value < 0 ? 0x10000 + value : value;
    }

    /**
     * Layout: a 4-byte size, that many image bytes, one byte giving the timestamp length, the
     * timestamp as decimal text, one byte counting pairs, then that many pairs of unsigned 16-bit
     * values. Example: size 3, three image bytes, length 2, "42", count 1, two values gives a
     * frame with one pair and timestamp 42. A size of 0 or less gives a null frame and timestamp
     * 0.
     */
    static Pair<FrameBuffer, Long> readFrame(DataInputStream stream) {
        try {
            int bufferSize = readInt32(stream);

            if (bufferSize > 0) {
                byte[] imageBuffer = readBytes(stream, bufferSize);

                int ts1 = stream.read();
                byte[] ts = new byte[ts1];
                stream.readFully(ts);

                int frameCount = stream.read();
                FrameBuffer frame = new FrameBuffer(imageBuffer, frameCount);
                while (frameCount > 0) {
                    frame.addFrame(readUint16(stream),
                            readUint16(stream));
                    frameCount--;
                }

                return Pair.of(frame, Long.parseLong(new String(ts)));
            }

            return Pair.of(null, 0L);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Reads the given number of bytes, growing the buffer only as the data arrives
    private static byte[] readBytes(DataInputStream in, int size) throws IOException {
        final byte[] chunk = new byte[8192];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            final int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // End of stream before size bytes ends in EOFException; a size of 0 returns an empty
            // array.
            if (read < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * lastFrame's index minus bestEffort, or 0 with no frame yet; index 12 with bestEffort 2 gives
     * 10.
     */
    final int countFramesAfter(int bestEffort) {
        return ConcurrencyUtils.runLocked(screenLock.readLock(), () -> ConcurrencyUtils.plain(lastFrame).mapOr(sd -> sd.getIndex() - bestEffort, 0).get());
    }

    /**
     * Sends the offset index of the last frame as decimal text, so lastFrame 12 with indexOffset 2
     * sends "10"; JpegRequest fills in the frame and timestamp. The timestamp stays -1 if the
     * request never sets it, and becomes the frame index in handleFrame.
     */
    private Triple<Boolean, FrameBuffer, Long> nextFrame() {
        MutableObject<FrameBuffer> outFrame = new MutableObject<>();
        MutableLong timestamp = new MutableLong(-1);
        byte[] request = String.valueOf(countFramesAfter(settings.indexOffset)).getBytes();
        boolean result = sendRequest(new JpegRequest(this, request, outFrame, timestamp),
                () -> "Get next frame from " + deviceId, null);
        return Triple.of(result, outFrame.getValue(), timestamp.getValue());
    }

    /**
     * Byte 0 is a version and byte 1 the total length including both. Length 24 reads 22 more
     * bytes and returns all 24. The length byte is unsigned, so lengths up to 255 are read.
     */
    static Pair<FrameBuffer, Long> readBannerFrame(final DataInputStream stream) {
        try {
            final byte version = stream.readByte();
            final int length = stream.readUnsignedByte();
            if (length > 0) {
                byte[] buffer = new byte[length];
                buffer[0] = version;
                buffer[1] = (byte) length;
                stream.readFully(buffer, 2, length - 2);
                return Pair.of(new FrameBuffer(buffer, 0), 0L);
            }
            // A length of 0 gives a frame with a null buffer.
            return Pair.of(new FrameBuffer(null, 0), 0L);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns null when every attempt fails, otherwise whatever BannerRequest stored, with
     * Duration.of(500L) between attempts.
     */
    private byte[] getBanner() {
        MutableObject<byte[]> bannerResult = new MutableObject<>(null);
        return sendRequest(new BannerRequest(this, bannerResult),
                () -> "Get banner from " + deviceId, Duration.of(500L)) ? bannerResult.getValue() : null;
    }

    /**
     * Reads one 32-bit native-order value as the timestamp; PidRequest uses this reader to get the
     * pid.
     */
    static Pair<FrameBuffer, Long> readTimestamp(final DataInputStream stream) {
        long timestamp = readInt32(stream);
        return Pair.of(new FrameBuffer(null, 0), timestamp);
    }

    private void queryPid() {
        MutableInt pid = new MutableInt(-1);
        sendRequest(new PidRequest(this, pid), () -> "Get pid of minicap " + deviceId, Duration.of(300L));

        // Stays -1 if no attempt stores a value.
        this.pid = pid.getValue();
    }

    private void monitorOrientation() {
        // OrientationRequest starts an OrientationListener once the server accepts.
        sendRequest(new OrientationRequest(this), () -> "Monitor orientation on " + deviceId, null);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
