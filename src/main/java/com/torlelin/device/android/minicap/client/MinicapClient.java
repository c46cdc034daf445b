/*
 * Runs one client session against a device's minicap server and turns the frames it sends into
 * ScreenDraw objects for waiting threads and registered listeners. start() opens the screen socket
 * on the banner connector, reads the pid and banner, waits for a first frame, then hands
 * readScreenshots to the state machine as the RUNNING callback. Every exchange goes through
 * runRequest, which sends a Request2 over the frame connector's ConfigConnection. Each received
 * frame replaces lastDraw under frameLock's write lock, and listeners are then notified on a
 * background task. Stopping moves through the state machine; stopClient and then stopWithFuture
 * close the sockets, destroy the process and start a kill check.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.Orientation;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.ScreenDrawListener;
import com.torlelin.device.android.minicap.TimeFormatter;
import com.torlelin.device.android.minicap.displaysize.BaseOrientationPoller;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.CloseUtils;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.GuardedValue;
import com.torlelin.utils.ListUtils;
import com.torlelin.utils.StartController;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.base.Joiner;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * A private implementation of {@link IMinicapClient} which handles the communication to
 * the minicap server
 */
class MinicapClient implements com.torlelin.device.android.minicap.MinicapClient {

    static final AppLogger _log = AppLogger.getLogger(MinicapClient.class);

    /**
     * Byte offsets of the screen width and height in the banner; each is an INT_SIZE (4-byte)
     * integer in native byte order.
     */
    private static final int WIDTH_OFFSET = 6;
    private static final int HEIGHT_OFFSET = 10;
    private static final int INT_SIZE = Integer.SIZE / Byte.SIZE;
    /**
     * Orders revisions by the sign of their difference cast to int; used to find the smallest
     * revision still registered.
     */
    private static final Comparator<Long> TIMESTAMP_ORDER = (o1, o2) -> (int) (o1 - o2);

    /**
     * Always false; used throughout wherever a literal false is needed, including as the expected
     * value of compareAndSet calls.
     */
    private static final boolean FLAG = false;
    /**
     * Ten seconds: the keep-alive period checked by the disposal predicates; the constructor adds
     * six of these to keepAlive.
     */
    static final Duration WAIT_PERIOD = Duration.sec(10);
    private final String LOCAL_HOST = "localhost";
    final String deviceId;
    /**
     * A lock which guard the lastDraw and blankDraw from concurrent operations
     * which can results in a corrupted data
     * */
    final ReentrantReadWriteLock frameLock = new ReentrantReadWriteLock();
    /**
     * A draw used when no real screenshot has been read and received yet from the minicap
     * server
     * */
    final ScreenDraw blankDraw = new ScreenDraw();
    //to obtain the channel of the communication to the server
    private final AtomicReference<ConfigConnection> socketRef = new AtomicReference<>(null);
    // Threads waiting for a screenshot
    private final Set<Thread> //
            waitingThreads = Collections.synchronizedSet(new HashSet<>());
    /**
     * True while getScreenDraw has threads waiting; the frame loop's wait condition reads it, and
     * addListener also sets it after a revisioned listener is added.
     */
    private final AtomicBoolean hasWaiters = new AtomicBoolean(false);
    final StepReporter device;
    /**
     * JPEG quality this client was created with; copied into the blank draw when the banner is
     * parsed.
     */
    final AtomicInteger quality;
    final IMinicapClientCustomization customization;
    /**
     * Context shared with the manager and with earlier clients of the device: owner, serial,
     * session revisions, latestRevision and indexOffset.
     */
    final DeviceContext state;
    /**
     * Fixed for the client's lifetime; a different orientation needs a restart through
     * restartWithOrientation.
     */
    private final Orientation orientation;
    private final Lock closeLock = new ReentrantLock();
    /**
     * Keep-alive clock; touch() refreshes it whenever listeners are added, removed or inherited.
     */
    private final StopScheduler keepAlive = new StopScheduler();
    private final String createdAt;
    private final boolean killOnClose;
    /**
     * Set while a ListenerNotifier task is pending, so notifyListeners starts at most one at a
     * time.
     */
    final AtomicBoolean notifying = new AtomicBoolean(false);
    /**
     * Set once by stopClient; isRunning() returns its negation.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final int index;
    private final BaseOrientationPoller factory;
    /**
     * All registered {@link ScreenDrawListener}
     * */
    final Set<RefreshTracker> listeners;
    /**
     * Guards the same set as listeners; writes through it are done under its write lock.
     */
    final GuardedValue<Set<RefreshTracker>> listenerSet;
    private final AtomicReference<Process> process = new AtomicReference<>();
    /**
     * Opened by inheritListeners; handleFrame asks it to start on every frame.
     */
    private final StartController startGate = new StartController(FLAG);
    /**
     * A initialized socket that communicates the minicap of Android
     * native server
     * */
    private ConfigConnection screenSocket;
    /**
     * Latest screenshot received from the minicap server
     * */
    private ScreenDraw lastDraw = null;
    /**
     * Process id of minicap for an Android device
     * */
    private int pid = -1;
    /**
     * Connector used to open {@link #screenSocket}
     * */
    private SocketConnector bannerServer;
    /**
     * Connector of the socket through which the requests are sent to minicap
     * */
    private SocketConnector frameServer;
    SocketConnector orientationServer;
    // Time of the last notification of the listeners
    private long lastNotifyTime = 0;

    /**
     * Registers the new client with the owner's active clients at once, before any socket is
     * opened; setServers must be called before start().
     */
    MinicapClient(String deviceId,
                  MinicapClientManager manager,
                  StepReporter stepReporter,
                  int quality,
                  BaseOrientationPoller factory,
                  IMinicapClientCustomization customization,
                  boolean killOnClose,
                  DeviceContext prev,
                  int clientIndex,
                  String serial) {
        this.deviceId = deviceId;
        device = stepReporter;
        this.quality = new AtomicInteger(quality);
        this.customization = customization;
        this.factory = factory;
        state = new DeviceContext(manager, serial, prev);
        // without a previous client the initial orientation is taken from the poller
        Orientation orientation = prev == null ? Orientation.AUTO_ROTATE : prev.getRotationMode();
        // An AUTO_ROTATE mode inherited from the previous context is resolved through the poller
        // as well, so this.orientation is never AUTO_ROTATE unless the poller returns it.
        this.orientation = orientation == Orientation.AUTO_ROTATE ? factory.getInitialOrientation()
                : orientation;
        this.screenSocket = null;
        this.killOnClose = killOnClose;
        this.index = clientIndex;
        listeners = new CopyOnWriteArraySet<>();
        listenerSet = new GuardedValue<>(listeners);
        createdAt = TimeFormatter.now();
        state.owner.activeClients.add(this);
        // Advances keepAlive's last-update time by six wait periods, that is 60 seconds in
        // nanoseconds.
        keepAlive.lastUpdate.addAndGet(WAIT_PERIOD.times(6).toNanos());
    }

    /**
     * Banner connector feeds the screen socket in initialize, frame connector feeds
     * getReadySocket, and all three are closed by closeStreams.
     */
    void setServers(SocketConnector banner, SocketConnector frame, SocketConnector connector) {
        this.bannerServer = banner;
        this.frameServer = frame;
        this.orientationServer = connector;
    }

    @Override
    public String toString() {
        return deviceId + '#' + index + "(pid=" + pid + "),Created@" + createdAt;
    }

    @Override
    public boolean isRunning() {
        return !stopped.get();
    }

    /**
     * Returns the latest draw once its index reaches refresh or maxWaitPeriod runs out; a null
     * period waits without limit, and interruption gives null.
     */
    @Override
    public ScreenDraw getScreenDraw(final int refresh, final Duration maxWaitPeriod) {
        try {
            return awaitScreenDraw(refresh, maxWaitPeriod);
        } finally {
            waitingThreads.remove(Thread.currentThread()); // we have finished waiting
            // Recomputes hasWaiters from the set so that it drops to false once the last waiting
            // thread leaves.
            updateListenerFlag();
        }
    }

    private void updateListenerFlag() {
        hasWaiters.set(!waitingThreads.isEmpty());
    }

    /**
     * Loops because a wake-up does not guarantee that the wanted frame arrived; each round checks
     * again under the read lock, registers a one-shot waiter, pulls a frame itself and then
     * blocks.
     */
    private ScreenDraw awaitScreenDraw(final int refresh, final Duration maxWaitPeriod) {
        Duration waitPeriod = Duration.now();
        while (true) {
            frameLock.readLock().lock();
            ArrayBlockingQueue<Object> loweredFlag;
            NewScreenWaiter thisListener;
            try {
                // waitPeriod is the moment captured at entry, so the limit is measured from the
                // call's start. With refresh 5 and a lastDraw of index 7, the draw is returned at
                // once.
                if ((maxWaitPeriod != null && maxWaitPeriod.hasAlreadyPassed(waitPeriod)) || (lastDraw != null && refresh <= lastDraw.getIndex())) {
                    return lastDraw;
                }
                // Adds the thread to waitingThreads; if hasWaiters was false it becomes the result
                // of that add.
                hasWaiters.compareAndSet(FLAG, waitingThreads.add(Thread.currentThread()));
                loweredFlag = new ArrayBlockingQueue<>(1);
                thisListener = new NewScreenWaiter(this, refresh, loweredFlag);
                // Long.MIN_VALUE makes addListener skip the revision bookkeeping and the immediate
                // notification.
                addListener(thisListener, Long.MIN_VALUE);
            } finally {
                frameLock.readLock().unlock();
            }
            // Reads a frame on the caller's thread, which may already satisfy this waiter before
            // it blocks; the boolean result is not used here.
            readNextFrame();
            try {
                if (maxWaitPeriod == null) {
                    loweredFlag.take();
                } else {
                    // A timeout simply ends the wait; the next loop round then returns lastDraw
                    // because the period has passed.
                    loweredFlag.poll(maxWaitPeriod.ms(), TimeUnit.MILLISECONDS);
                }
                // The waiter is dropped after each round, so every round registers a fresh one
                // with a new queue.
                removeListener(thisListener);
            } catch (InterruptedException e) {
                removeListener(thisListener);
                Thread.currentThread().interrupt();
                _log.warnLazy(() -> "Interrupted while waiting for screenshot#" + refresh + " from device " + deviceId);
                return null;
            }
        }
    }

    /**
     * Copies the previous context's trackers only when that context exists and has some; either
     * way the start gate is opened afterwards.
     */
    void inheritListeners(DeviceContext old) {
        if (!ConcurrencyUtils.plain(old).map(ctx -> ctx.trackers).mapOr((Function<Collection, Boolean>) Collection::isEmpty, Boolean.TRUE).get()) {
            listenerSet.writeWith(Collection::addAll, old.trackers);
            touch();
            _log.debugLazy(() -> "The following minicap listeners have been inherited by " + toString() + " :\n" + old.trackers);
        }
        startGate.allowToStart();
    }

    void touch() {
        keepAlive.updateTime();
    }

    /**
     * Any existing registration of the same listener is removed first, so re-adding replaces its
     * revision. A real revision lowers latestRevision to the minimum, e.g. 1000 and a new 250 give
     * 250, and the new listener gets the current draw at once.
     */
    @Override
    public boolean addListener(ScreenDrawListener listener, long revision) {
        unregisterListener(listener, null);
        RefreshTracker tracker = new RefreshTracker(listener, revision, customization);
        boolean added;
        if (added = listenerSet.writeWith(Collection::add, tracker)) {
            _log.debugLazy(() -> "A new screen-listener " + tracker + " for device " + deviceId + " is added to minicap " + toString());
            touch();
            if (revision != Long.MIN_VALUE) {
                synchronized (state.sessionTimes) {
                    state.latestRevision.accumulateAndGet(revision, Math::min);
                    state.sessionTimes.put(listener, revision);
                }
                // knownLastFrame 0 with a zero wait returns whatever draw exists without blocking;
                // nothing is sent when no frame has arrived yet.
                notifyListener(tracker, 0, System.currentTimeMillis(), true);
                // Wake people up, so they'd know the listener was added!
                hasWaiters.set(true);
            }
        } else {
            logListenerAttempt("re-add", listener);
        }
        return added;
    }

    @Override
    public boolean removeListener(ScreenDrawListener listener) {
        return removeListenerOf(listener, null);
    }

    private boolean removeListenerOf(ScreenDrawListener listener, RefreshTracker tracker) {
        boolean removed = unregisterListener(listener, tracker);
        if (!removed) {
            logListenerAttempt("remove a non-existent", listener);
        }
        return removed;
    }

    /**
     * Without a tracker, a probe tracker with revision 0 is built, and removal matches it by
     * RefreshTracker equality. When the removed revision was the minimum, latestRevision is
     * recomputed: with revisions 200 and 500 and latest 200, removing 200 leaves 500; removing the
     * last one falls back to customization.getScreenMaxWait().
     */
    private boolean unregisterListener(ScreenDrawListener listener, RefreshTracker tracker) {
        RefreshTracker removedTracker = tracker == null
                ? new RefreshTracker(listener, 0, customization) : tracker;

        listenerSet.writeLock();
        try {
            boolean removed;
            if (removed = listeners.remove(removedTracker)) {
                if (listeners.isEmpty()) {
                    _log.debugLazy(() -> "remove the last minicap listener " + removedTracker + " from " + toString());
                } else {
                    _log.debugLazy(() -> "remove minicap listener " + listener + ", left " + listeners.size() + " listeners of " + toString() + " :\n" + listeners);
                }
                touch();
                synchronized (state.sessionTimes) {
                    Long removedRevision = state.sessionTimes.get(listener);
                    state.sessionTimes.remove(listener);
                    // Both operands are unboxed, so this compares numeric values, not Long
                    // identities.
                    if (removedRevision != null && //
                            removedRevision == state.latestRevision.get()) {
                        Optional<Long> minimum = state.sessionTimes.values()
                                .stream() //
                                .filter(Objects::nonNull) //
                                .min(TIMESTAMP_ORDER);
                        state.latestRevision.set(minimum.orElseGet(customization::getScreenMaxWait));
                    }
                }
            }
            return removed;
        } finally {
            listenerSet.writeUnlock();
        }
    }

    /**
     * Prunes inactive trackers first, so this check can remove listeners as a side effect.
     */
    private boolean hasNoListeners() {
        removeInactiveListeners();
        return listeners.isEmpty();
    }

    private void removeInactiveListeners() {
        ListUtils.collectToList(listeners.stream().filter(x -> !x.isActive()))
                .forEach(t -> removeListenerOf(t.getSession(), t));
    }

    private boolean isKeepAliveExpired() {
        return keepAlive.hasElapsed(WAIT_PERIOD);
    }

    /**
     * Disposable only after the keep-alive period has expired and no active listener remains.
     */
    boolean canBeDisposed() {
        return isKeepAliveExpired() && hasNoListeners();
    }

    private boolean isReplaced() {
        return state.owner.getRegisteredClient(deviceId) != this;
    }

    boolean isReplacedAndExpired() {
        return isReplaced() && isKeepAliveExpired();
    }

    /**
     * Idle or replaced clients qualify only once the keep-alive period has also expired.
     */
    boolean isIdleOrReplaced() {
        return (hasNoListeners() || isReplaced()) && isKeepAliveExpired();
    }

    private void logListenerAttempt(String msg, ScreenDrawListener iMinicapClientListener) {
        _log.debugLazy(() -> "An attempt to " + msg + " IMinicapClientListener " + iMinicapClientListener + " to minicap " + toString());
    }

    /**
     * A client still in SET_UP goes to RETRY_TO_SET_UP, any other to ALMOST_STOPPED.
     */
    @Override
    public void requestStop() {
        DeviceState2 nextState = getStateMachine().getState(this) == DeviceState2.SET_UP ?
                DeviceState2.RETRY_TO_SET_UP : DeviceState2.ALMOST_STOPPED;
        transitTo(nextState);
    }

    /**
     * Passes through TO_STOP with priority index + 2; the result is whatever StateProcessor leaves
     * in toRemove, which starts false.
     */
    boolean transitTo(DeviceState2 ultimateState) {
        AtomicBoolean toRemove = new AtomicBoolean(FLAG);
        MinicapStateMachine machine = getStateMachine();
        if (machine
                .transitWithProcessor(DeviceState2.TO_STOP,
                        index + 2,
                        this,
                        new StateProcessor(this, toRemove, ultimateState, machine))
                .hasOutcome(TransitResult.TRANSITED)) {
            // Blocks until the device reaches the target state, and only when this call actually
            // performed the transition.
            machine.awaitAnyState(deviceId, ultimateState);
        }
        return toRemove.get();
    }

    /**
     * Runs only once: later calls return false. Each step has its own try so that a failing step
     * does not skip the rest, and all collected errors are logged with their position.
     */
    boolean stopClient(Runnable afterStopTask, MutableObject<Future<?>> closing) {
        if (!stopped.compareAndSet(FLAG, true)) {
            return FLAG;
        }
        List<Exception> ex = new LinkedList<>();
        try {
            // Unless this client is both replaced and expired, reaching STOPPED later makes the
            // machine try to advance this client again.
            if (!isReplacedAndExpired()) {
                DeviceState2.STOPPED.setDefaultProcessor(deviceId, (state, t) ->
                        getStateMachine().tryAdvance(this));
            }
        } catch (Exception e) {
            ex.add(e);
        }
        try {
            returnTrue();
        } catch (Exception e) {
            ex.add(e);
        }
        try {
            // Socket closing runs on a background task; its future is handed out through closing
            // so stopWithFuture can wait for it.
            Future<?> f =
                    BackgroundExecutor.getInstance().submitNamedTask("closeServerSocket for#" + deviceId, this::closeServerSocket);
            if (closing != null) {
                closing.setValue(f);
            }
        } catch (Exception e) {
            ex.add(e);
        }
        try {
            // The owner is given the pid and killOnClose; a returned client other than this one is
            // logged as fatal.
            com.torlelin.device.android.minicap.MinicapClient removed = state.owner.removeClient(deviceId, this, pid, killOnClose);
            if (removed != this && removed != null) {
                _log.fatal("Removed a minicap client which is not myself!!!");
            }
        } catch (Exception e) {
            ex.add(e);
        }
        try {
            unregisterFromDevice();
        } catch (Exception e) {
            ex.add(e);
        }
        try {
            afterStopTask.run();
        } catch (Exception e) {
            ex.add(e);
        }
        if (ex.isEmpty()) {
            _log.debugLazy(() ->
                    "Minicap client " + toString() +
                            " has been successfully terminated");
        } else {
            int i = 0;
            String suffix = " occurred while stopping minicap client " + toString();
            for (Exception e : ex) {
                int finalI = i;
                _log.warn(e, "An error#", finalI, suffix);
                i++;
            }
        }
        return true;
    }

    private void onListenerStop(RefreshTracker tracker) {
        try {
            tracker.getSession().onDrawingStarted();
        } catch (Exception e) {
            _log.errorLazy(() -> "onStop(" + deviceId + ") has failed", e);
        }
    }

    /**
     * Closes the three connectors quietly; screenSocket is closed separately by closeServerSocket.
     */
    private void closeStreams() {
        CloseUtils.closeQuietly(bannerServer, _log);
        CloseUtils.closeQuietly(frameServer, _log);
        CloseUtils.closeQuietly(orientationServer, _log);
    }

    private void unregisterFromDevice() {
        factory.removeListener(this);
    }

    private boolean returnTrue() {
        return true;
    }

    /**
     * closeLock keeps concurrent calls from closing the screen socket twice; the stop request is
     * sent before the socket is closed.
     */
    private void closeServerSocket() {
        MinicapClientManager.logStage("closeServerSocket 1");
        closeLock.lock();
        try {
            if (screenSocket != null) {
                MinicapClientManager.logStage("closeServerSocket 2");
                // The stop request goes through runRequest, so it uses the frame connector's
                // socket, not screenSocket.
                sendStopRequest();
                MinicapClientManager.logStage("closeServerSocket 3");
                screenSocket = CloseUtils.closeQuietly(screenSocket, _log);
                MinicapClientManager.logStage("closeServerSocket 4");
            }
        } finally {
            closeLock.unlock();
        }
    }

    private boolean sendStopRequest() {
        return runRequest(new StopRequest(this), () -> "Send stop request", null);
    }

    void setProcess(Process process) {
        this.process.set(process);
    }

    /**
     * Sends a QualityRequest for a value from 1 to 100 inclusive; anything else is logged and
     * false is returned without contacting the server.
     */
    @Override
    public boolean isRotationSupported(int newQuality) {
        if (newQuality > 0 && newQuality <= 100) {
            _log.debugLazy(() -> "The quality of device#" + deviceId + " will be changed to " + newQuality);
            return runRequest(
                    new QualityRequest(this, newQuality),
                    () -> "Update quality to " + newQuality,
                    null);
        }
        _log.warnLazy(() -> "Quality " + newQuality + " is illegal");
        return FLAG;
    }

    /**
     * Scales up to 0.001 are rejected; larger ones are sent as their decimal text, e.g. 0.5 as
     * "0.5".
     */
    @Override
    public boolean applyScale(final double scale) {
        if (scale <= 0.001) {
            _log.warnLazy(() -> "Scale " + scale + " is illegal");
            return FLAG;
        }
        final byte[] scaleString = String.valueOf(scale).getBytes();
        _log.debugLazy(() -> "The scale of device#" + deviceId + " will be changed to " + new String(scaleString));
        return runRequest(new ScaleRequest(this, scaleString, scale), () -> "Set scale to " + scale, null);
    }

    /**
     * Active listeners are counted before stopping only so the log can report them.
     */
    @Override
    public void onFinished() {
        boolean hadActiveListeners = !hasNoListeners();
        requestStop();
        if (hadActiveListeners) {
            _log.debugLazy(() -> "Minicap client has stopped because UiAutomator to which it was listening is closing. " +
                    "However, it has had  are active minicap listeners: " +
                    Joiner.on(", ").join(listeners));
        }
    }

    /**
     * Progress 0 means portrait and any other value landscape; a restart is requested only when
     * that differs from the current orientation and the client is running.
     */
    @Override
    public void onProgress(int progress) {
        Orientation newOrientation = progress == 0 ? Orientation.PORTRAIT : //
                Orientation.LANDSCAPE;
        if (newOrientation != getScreenInfo() && isRunning()) {
            restartWithOrientation(newOrientation);
        } else {
            _log.debugLazy(() -> "rotationReceived(" + progress + ") " +
                    "is ignored for device#" + deviceId + " because its orientation is already as desired");
        }
    }

    /**
     * Queues a TO_RESTART transition with priority index + 2; RestartTask carries the new
     * orientation.
     */
    void restartWithOrientation(Orientation newOrientation) {
        MinicapStateMachine machine = getStateMachine();
        machine.requestTransit(DeviceState2.TO_RESTART,
                this.index + 2,
                this,
                new RestartTask(this, newOrientation, machine));
    }

    /**
     * A snapshot, so callers can iterate while the set changes.
     */
    final Collection<RefreshTracker> getListenersCopy() {
        return new ArrayList<>(listeners);
    }

    private void finishStop(MutableObject<Future<?>> closing) {
        awaitStopFuture(closing);
        closeStreams();
    }

    /**
     * Listener callbacks run on a background task, so this method does not wait for them. Closing
     * then waits for the socket task, destroys the process, closes the connectors and starts the
     * kill check.
     */
    void stopWithFuture(MutableObject<Future<?>> closing) {
        try {
            BackgroundExecutor.getInstance().submitNamedTask("onStop(" + this + ')',
                    () -> getListenersCopy().forEach(this::onListenerStop));
        } catch (Exception e) {
            _log.errorLazy(() -> "Failed to invoke onStop() on the minicap-listeners of device #" + deviceId, e);
        }
        finishStop(closing);
        checkKillProcesses();
    }

    /**
     * The kill task and its watchdog both use the ADB execution wait period from the
     * customization.
     */
    private void checkKillProcesses() {
        Duration checkPeriod = customization.getAdbExecutionWaitPeriod();
        Future<AtomicReference<Object>> killTask = ProcessKiller.startKillTask(state.serial, deviceId, checkPeriod, state.commandExecutor, state.owner.clientCounts);
        BackgroundExecutor.getInstance().submitNamedTask("Check kill minicap processes on #" + deviceId,
                new KillWatchdog(this, checkPeriod, killTask));
    }

    /**
     * Errors from the close future are logged and do not stop the process from being destroyed.
     */
    private void awaitStopFuture(MutableObject<Future<?>> closing) {
        // Wait for current connection
        try {
            if (closing.getValue() != null) {
                closing.getValue().get(); // wait if connection available
            }
        } catch (InterruptedException | ExecutionException e) {
            _log.errorLazy(() -> "Something wrong happened to closing connection with a minicap client of device #" + deviceId, e);
        }
        // ProcessDestroyer decides what stays in the reference after the process is handled.
        process.getAndUpdate(new ProcessDestroyer(this));
    }

    @Override
    public Orientation getScreenInfo() {
        _log.trace("MinicapClient.getOrientation() called");
        return orientation;
    }

    /**
     * Up to three attempts, each getting a ready socket first; a socket that cannot execute counts
     * as a failed attempt. readBanner pauses 500 ms and readPid 300 ms between failures; the other
     * callers pass null.
     */
    private boolean runRequest(
            Request2 request,
            Supplier<String> requestName,
            Duration waitOnFailure) {
        for (int attempt = 0; attempt < 3; attempt++) {
            ConfigConnection socket = getReadySocket();
            if (socket != null && socket.execute(request, requestName)) {
                return true;
            }
            ConcurrencyUtils.plain(waitOnFailure).toRunnable(Waiter::sleepFor).run();
        }
        return false;
    }

    /**
     * Starts the client once the first screenshot has been obtained
     * */
    boolean start() {
        // On failure initialize has already requested a stop, so nothing more is done here.
        if (!initialize()) {
            return FLAG;
        }
        // The client becomes the registered one for its device only after a first frame arrived.
        state.owner.putClient(deviceId, this);
        // Priority index + 1; the state machine then runs readScreenshots, which reads frames
        // until the state changes.
        getStateMachine().transitWithCallback(DeviceState2.RUNNING, this.index + 1, this, this::readScreenshots);
        return true;
    }

    /**
     * success stays false on any early return or exception, so the finally block requests a stop
     * on every failed path, and an exception is still rethrown.
     */
    private boolean initialize() {
        boolean success = FLAG;
        try {
            // The screen socket comes from the banner connector and stays open until
            // closeServerSocket.
            screenSocket = new ConfigConnection(this.bannerServer, null);
            if (!screenSocket.isRunning()) {
                screenSocket.close();
                return FLAG;
            }
            readPid();
            byte[] banner = readBanner();
            // 14 bytes are the minimum to hold the height, which ends at HEIGHT_OFFSET + INT_SIZE
            // = 14.
            if (banner == null || banner.length < 14) {
                _log.warnLazy(() -> "Could not read the banner for device " + deviceId);
                return FLAG;
            }
            parseBanner(banner);
            success = readFirstFrames(true);
            return success;
        } catch (Exception e) {
            _log.errorLazy(() -> "An error occurred while reading minicap's first screenshot", e);
            IOUtils.closeQuietly(screenSocket);
            throw e;
        } finally {
            if (!success) {
                requestStop();
            }
        }
    }

    /**
     * Reads frames while the client is in the expected state; with {@code waitUntilFirstFrame}
     * returns true as soon as a first frame has arrived
     */
    private boolean readFirstFrames(boolean waitUntilFirstFrame) {
        // Ends a wait early when a thread is blocked in getScreenDraw or the client has stopped.
        final Supplier<Boolean> disturb = () -> hasWaiters.get() || !isRunning();
        long lastTimeMoment = System.currentTimeMillis();
        long firstTimeMoment = lastTimeMoment;
        // The state is re-checked on every round, and a failed frame read ends the loop.
        while (isInExpectedState(waitUntilFirstFrame) && readNextFrame()) {
            long waitPeriodMs;
            if (waitUntilFirstFrame) {
                // Offset 0 gives the latest frame index; any non-zero index counts as a first
                // frame.
                if (getFrameIndexDiff(0) != 0) {
                    return true;
                }
                long toWaitMs = customization.getTimeoutOfAnAttemptToTakeFirstScreenshot().ms();
                if (System.currentTimeMillis() >=
                        firstTimeMoment + toWaitMs) {
                    _log.warnLazy(() -> "Minicap of " + deviceId + " has not supplied a first screenshot " +
                            "during " + customization.getTimeoutOfAnAttemptToTakeFirstScreenshot()
                            + ". " + "Aborting...");
                    return FLAG;
                }
                // Reads about ten times within the timeout: a 5000 ms timeout gives 500 ms between
                // reads.
                waitPeriodMs = toWaitMs / 10L;
            } else {
                // In the running phase the smallest listener revision is the pause between reads
                // in milliseconds.
                waitPeriodMs = state.latestRevision.get();
            }
            // Returns the moment the next wait is measured from.
            lastTimeMoment = Waiter.waitUntilCondition(lastTimeMoment,
                    Duration.ms(waitPeriodMs),
                    customization.getInterruptConditionProbationInterval(),
                    disturb);
            updateListenerFlag();
            returnTrue();
        }
        return FLAG;
    }

    /**
     * Before setup the client must sit in SET_UP; after it, in RUNNING. tryAdvance may move the
     * state on each check.
     */
    private boolean isInExpectedState(boolean beforeSetUp) {
        return isRunning() && getStateMachine().tryAdvance(this).resultState
                == (beforeSetUp ? DeviceState2.SET_UP : DeviceState2.RUNNING);
    }

    /**
     * Whether the loop ends normally or throws, a stop is requested afterwards.
     */
    private void readScreenshots(int finished) {
        try {
            readFirstFrames(FLAG);
        } catch (Exception e) {
            _log.errorLazy(() -> "An error occurred while reading minicap's screenshots", e);
            throw e;
        } finally {
            requestStop();
        }
    }

    /**
     * Set the serial and commandArgs of the device context
     * */
    void setPlatformInfo(String serial, List<String> commands) {
        this.state.serial = serial;
        this.state.commandArgs = commands;
    }

    /**
     * @return a {@link ConfigConnection} that communicate with the minicap server in order to obtain the screen,
     * three tries up to obtain the correct channel
     * */
    private ConfigConnection getReadySocket() {
        int attempt = 0;
        while (attempt < 3) {
            synchronized (socketRef) {
                if (socketRef.get() == null) {
                    //get the connection with a socket channel to the server
                    socketRef.set(new ConfigConnection(frameServer, socketRef));
                }
                // A connection that is not running counts as a failed attempt; the loop gives up
                // after three and returns null.
                if (!socketRef.get().isRunning()) {
                    ++attempt;
                } else {
                    //we successfully obtain the channel
                    return socketRef.get();
                }
            }
        }
        _log.error("Failed to connect to ", LOCAL_HOST, ":", frameServer, " ", attempt, " times in row");
        return null;
    }

    /**
     * Reads the screen width and height from the banner and resets the blank draw with them
     *
     * @param limitedBanner the banner received from minicap
     * @return True when the operation succeeded, false otherwise
     */
    private boolean parseBanner(byte[] limitedBanner) {
        // Reads two 4-byte integers in native order. With banner bytes 6 to 9 holding 1080 and 10
        // to 13 holding 1920, the blank draw becomes 1080x1920 with reset set and a reset
        // instruction of the same size; any read error returns false.
        try {
            int width = ByteBuffer
                    .wrap(limitedBanner, WIDTH_OFFSET, INT_SIZE)
                    .order(ByteOrder.nativeOrder()).getInt();
            int height = ByteBuffer
                    .wrap(limitedBanner, HEIGHT_OFFSET, INT_SIZE)
                    .order(ByteOrder.nativeOrder()).getInt();
            _log.debugLazy(() -> "Dimensions of #" + deviceId + " = " + width + 'x' + height);
            DrawInstraction instraction = new DrawInstraction();
            instraction.setWidth(width);
            instraction.setHeight(height);
            // The write lock keeps readers of blankDraw from seeing a half-updated size.
            Funcs.runLocked(frameLock.writeLock(), () -> {
                this.blankDraw.setWidth(width);
                this.blankDraw.setHeight(height);
                this.blankDraw.setReset(true);
                this.blankDraw.setQuality(this.quality.get());
                this.blankDraw.setResetInstraction(instraction);
                applyOrientationTo(this.blankDraw);
            });
            return true;
        } catch (Exception e) {
            _log.warnLazy(() -> "Could not scan the received banner for the screen parameters of device " + deviceId);
            return false;
        }
    }

    /**
     * Handle the received frame
     *
     * @param draw : The frame data received from the minicap server
     */
    private void handleFrame(ImageBuffer draw, int displayedFrameIndex) {
        // Works on a copy so the published lastDraw is never changed while others read it.
        ScreenDraw newDraw = copyLastDraw();
        newDraw.setIndex(displayedFrameIndex); // Set before  parsing frame into it
        applyOrientationTo(newDraw);
        MutableObject<ScreenDraw> previousLast = new MutableObject<>(null);
        // The image data is applied after the index and orientation, into the copy.
        draw.applyTo(newDraw);
        Funcs.runLocked(frameLock.writeLock(), () -> {
            previousLast.setValue(this.lastDraw);
            this.lastDraw = newDraw;
        });
        // Only the first frame of this client has no predecessor, so the step is reported once.
        if (previousLast.getValue() == null) {
            _log.debugLazy(() -> "A first screenshot from this " +
                    getClass().getSimpleName() +
                    " of #" +
                    deviceId +
                    " has been accepted");
            if (device != null)
                device.reportStep("Get Device Image", "Success");
        }
        if (startGate.startIfAllowed()) {

        }
        // Notification uses the frame index passed in, not a value read back from lastDraw.
        notifyListeners(displayedFrameIndex);
    }

    /**
     * Notifies the listeners about the screenshot in the background, unless a notification is already running
     * */
    private void notifyListeners(int index) {
        // Checking listeners also prunes inactive ones; with none left nothing is submitted.
        if (!isRunning() || hasNoListeners()) {
            return;
        }
        // A frame arriving while a notification is pending does not start another task.
        if (notifying.compareAndSet(FLAG, true)) {
            lastNotifyTime = System.currentTimeMillis();
            String action = "Notifying about screenshot#" + index +
                    " of " + deviceId;
            _log.trace(action);
            BackgroundExecutor.getInstance().submitNamedTask(action, new ListenerNotifier(this, index));
        }
    }

    /**
     * Returns a shallow copy of the latest draw, or of the blank draw when none has been received yet
     */
    final ScreenDraw copyLastDraw() {
        frameLock.readLock().lock();
        try {
            if (lastDraw == null) {
                return blankDraw.shallowClone();
            }
            // The draw itself is also locked while it is copied.
            synchronized (lastDraw) {
                return lastDraw.shallowClone();
            }
        } finally {
            frameLock.readLock().unlock();
        }
    }

    /**
     * Passes the latest draw to the listener of the given tracker
     * */
    final void notifyListener(
            RefreshTracker tracker,
            int knownLastFrame,
            long lastTime,
            boolean frameArrivedLately) {
        // A zero wait returns the latest draw at once, or null when none exists; a null draw
        // notifies nothing.
        ScreenDraw draw = getScreenDraw(knownLastFrame, Duration.ZERO);
        if (draw != null) {
            tracker.getSession().onFrame(draw.getIndex(), draw);
            tracker.recordNotification(lastTime, frameArrivedLately);
        }
    }

    /**
     * Apply this object orientation to a given draw
     */
    private void applyOrientationTo(ScreenDraw draw) {
        // Landscape is written as 1 and every other orientation as 0.
        draw.setOrientation(getScreenInfo() == Orientation.LANDSCAPE ? 1 : 0);
    }

    /**
     * Requests the next frame from minicap and handles it
     */
    private boolean readNextFrame() {
        // The left value is the request's success; the middle holds the image buffer and the right
        // its index.
        Triple<Boolean, ImageBuffer, Long> resp = fetchFrame();
        if (!resp.getLeft()) {
            return FLAG;
        }
        // A null buffer means the response carried no image; an empty one is ignored.
        byte[] draw = resp.getMiddle() == null ? null : resp.getMiddle().getBuffer();
        long nowMs = System.currentTimeMillis();
        if (draw != null) {
            _log.trace("Received ", draw.length, " bytes");
            if (draw.length > 0) {
                handleFrame(resp.getMiddle(), resp.getRight().intValue());
            }
        } else if (nowMs - lastNotifyTime > customization.getScreenMaxWait()) {
            _log.infoLazy(() -> "After " + (nowMs - lastNotifyTime) +
                    "ms is going to inform listeners about to update");
            notifyListeners(0);
        }
        return true;
    }

    /**
     * Reads a 4-byte integer in native byte order
     */
    @SneakyThrows
    static int readNativeInt(DataInputStream reader) {
        // @SneakyThrows rethrows IOException unchecked; a stream that ends early fails readFully.
        byte[] data = new byte[INT_SIZE];
        reader.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getInt();
    }

    /**
     * Return the value as unsigned int
     * @param input
     * */
    private static int readUnsignedShort(DataInputStream input) throws IOException {
        byte[] data = new byte[Short.SIZE / Byte.SIZE];
        input.readFully(data);
        short value = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getShort();
        // Maps the signed short to 0..65535: -1 becomes 65535.
        return value < 0 ? 65536 + value : value;
    }

    /**
     * Index of the latest draw minus {@code offset}, or 0 when there is no draw yet
     * */
    final int getFrameIndexDiff(int offset) {
        frameLock.readLock().lock();
        try {
            // With a latest index 42 and offset 40 this returns 2.
            return lastDraw == null ? 0 : lastDraw.getIndex() - offset;
        } finally {
            frameLock.readLock().unlock();
        }
    }

    private Triple<Boolean, ImageBuffer, Long> fetchFrame() {
        MutableObject<ImageBuffer> drawData = new MutableObject<>();
        MutableLong timeMsMut = new MutableLong(-1L);
        // The index difference is sent as decimal text: 2 becomes the bytes of "2".
        byte[] diffBytes = String.valueOf(
                getFrameIndexDiff(this.state.indexOffset)).getBytes();
        boolean success = runRequest(new JpegRequest(
                        this,
                        diffBytes,
                        drawData,
                        timeMsMut),
                () -> "Get next frame from " + deviceId,
                null);
        // Buffer and time stay null and -1 when the request did not fill them.
        return Triple.of(success, drawData.getValue(), timeMsMut.getValue());
    }

    /**
     * Reads a frame whose length is given by its second byte; a non-positive length gives an empty buffer
     */
    @SneakyThrows
    private static Pair<ImageBuffer, Long> readFrame(
            DataInputStream reader) {
        // The second byte is the total length, header bytes included: 10 gives a 10-byte array, 2
        // stored and 8 more read.
        byte firstByte = reader.readByte();
        byte secondByte = reader.readByte();
        // A zero or negative length byte gives a buffer with null data, which readNextFrame treats
        // as no image.
        if (secondByte > 0) {
            final byte[] drawData = new byte[secondByte];
            drawData[0] = firstByte;
            drawData[1] = secondByte;
            //read the rest after the first two bytes
            reader.readFully(drawData, 2, secondByte - 2);
            return Pair.of(new ImageBuffer(drawData, 0), 0L);
        }
        return Pair.of(new ImageBuffer(null,0), 0L);
    }

    /**
     * Reads minicap's banner, or returns null when the request failed
     * */
    private byte[] readBanner() {
        MutableObject<byte[]> banner = new MutableObject<>(null);
        boolean success = runRequest(new BannerRequest(this, banner), () -> "Get banner from " + deviceId, Duration.ms(500));
        return success ? banner.getValue() : null;
    }

    /**
     * Reads the banner of a data response: its length as a native int, then that many bytes. The
     * length is also returned as the index.
     */
    @SneakyThrows
    static Pair<ImageBuffer, Long> readAndParseBanner(DataInputStream reader) {
        // The declared length is read first; a negative one gives an empty array, but the negative
        // value is still returned.
        final int length = readNativeInt(reader);
        final byte[] banner = new byte[Math.max(length, 0)];
        reader.readFully(banner);
        return Pair.of(new ImageBuffer(banner, 0), (long) length);
    }

    /**
     * Read frame  with timestamp
     */
    static Pair<ImageBuffer, Long> readTimedFrame(DataInputStream reader) {
        // Only the time value is read; the returned buffer has null data.
        long timeMs = readNativeInt(reader);
        return Pair.of(new ImageBuffer(null,0), timeMs);
    }

    /**
     * Read minicap's process id
     */
    private void readPid() {
        MutableInt pid = new MutableInt(-1);
        runRequest(new PidRequest(this, pid), () -> "Get pid of minicap " + deviceId, Duration.ms(300));
        // Stays -1 when the request never set a pid; the value appears in toString and goes to
        // removeClient.
        this.pid = pid.getValue();
    }

    private void monitorOrientation() {
        // One request through runRequest with no pause between attempts.
        runRequest(new OrientationListenerRequest(this), () -> "Monitor orientation on " + deviceId, null);
    }

    private MinicapStateMachine getStateMachine() {
        // The singleton has this client's customization set on every call before it is returned.
        return MinicapStateMachine.getInstance().setCustomization(customization);
    }
}
