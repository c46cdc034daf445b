/*
 * Talks to a screen-capture process of one device over three pipes. It reads the process pid and a
 * banner with the frame width and height, then keeps requesting frames, stores the newest as a
 * ScreenDraw under frameLock and hands it to listeners through a background notifier. Each
 * listener carries a delay, and the smallest delay, kept in the shared DeviceSession, sets the
 * pause between frame requests. Threads can block in awaitScreen until a frame with a wanted index
 * arrives. setPipes must run before start, lifecycle moves go through DeviceStateManager
 * transitions, and stop runs once, collecting each cleanup step's error and logging them together.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.StepReporter;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.LangUtils;
import com.torlelin.utils.Resources;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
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

/**
 * Communicates with a single minicap process of a device.
 *
 */
class MinicapClient implements DeviceClient {
	static final AppLogger LOG = AppLogger.getLogger(MinicapClient.class);

	/**
	 * Ascending order of listener delays, used to find the new minimum after the listener holding
	 * the current minimum is removed.
	 */
	private static final Comparator<Long> ORDER_BY_VALUE = (o1, o2) -> (int) (o1 - o2);

	/**
	 * isIdle and isReplaced both require idleTimer to have passed this span since the last
	 * listener change or stop, so a client is not discarded right after a change.
	 */
	static final Duration POLL_TIMEOUT = Duration.ofMillis(10);

	private final String host = "localhost";

	final String deviceId;

	/**
	 * Guards latestDraw, screenDraw and the banner size: parseBanner and onFrame write under it,
	 * while waitForScreen and frameDistance read under it.
	 */
	final ReentrantReadWriteLock frameLock = new ReentrantReadWriteLock();
	final ScreenDraw screenDraw = new ScreenDraw();

	/**
	 * Request connection over secondaryPipe, created lazily by getConnection and shared by every
	 * sendRequest; the reference itself is also handed to the connection's constructor.
	 */
	private final AtomicReference<ConfigServerConnection> clientRef = new AtomicReference<>(null);
	/**
	 * Threads currently blocked in waitForScreen; hasWaiters mirrors whether this set is non-empty
	 * and, when true, ends waitForFrame's pause between reads early.
	 */
	private final Set<Thread> waitingThreads = Collections.synchronizedSet(new HashSet<Thread>());

	private final AtomicBoolean hasWaiters = new AtomicBoolean(false);

	final StepReporter reporter;
	final AtomicInteger quality;
	final MinicapConfig timeouts;
	/**
	 * Shared session state used here: service, launchName, launchArgs, listenerDelays, minDelay
	 * and indexOffset.
	 */
	final DeviceSession minicapState;
	/**
	 * Fixed at construction; a rotation change does not alter it but requests a restart through
	 * onRotationChanged.
	 */
	private final Orientation orientation;
	/**
	 * Serializes closeServerSocket so the stop request and the close of minicapConnection happen
	 * as one step.
	 */
	private final Lock restartLock = new ReentrantLock();
	/**
	 * Reset on every listener add or remove and on stop; isIdle and isReplaced measure from the
	 * last reset.
	 */
	private final Stopwatch idleTimer = new Stopwatch();

	private final String createdAt;
	private final boolean ownsMinicap;
	/**
	 * onFrame submits a ScreenshotNotifier only when it flips this from false to true, so at most
	 * one submission happens per flip.
	 */
	final AtomicBoolean notifying = new AtomicBoolean(false);

	private final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Base transition priority: start requests RUNNING at priority + 1, stop and restart use
	 * priority + 2.
	 */
	private final int priority;
	private final ScreenController stateManager;

	private final Set<Throttled> listeners;
	final ReadWriteLock listenerLock;

	private final AtomicReference<Process> process = new AtomicReference<>();

	private ConfigServerConnection minicapConnection;

	/**
	 * Newest frame, null until the first frame arrives; waitForScreen and deliverFrame return it.
	 */
	private ScreenDraw latestDraw = null;

	private int bannerWidth;

	private int bannerHeight;

	/**
	 * Stays -1 when PidRequest leaves its holder unset; passed to the service when the client is
	 * removed.
	 */
	private int pid = -1;

	/**
	 * Wrapped into minicapConnection, which initialize checks and closeServerSocket closes;
	 * requests themselves go over secondaryPipe, and tertiaryPipe is only closed by disposePipes
	 * here.
	 */
	private MinicapConnection primaryPipe;

	private MinicapConnection secondaryPipe;

	private MinicapConnection tertiaryPipe;

	MinicapClient(final String deviceId, final MinicapServiceImpl service, StepReporter reporter,
			final int quality, OrientationPoller stateManager, final MinicapConfig config,
			final boolean ownsMinicap, DeviceSession deviceSession, int priority, String launchName) {

		this.deviceId = deviceId;
		this.reporter = reporter;
		this.quality = new AtomicInteger(quality);
		this.timeouts = config;
		this.stateManager = stateManager;

		this.minicapState = new DeviceSession(service, launchName, deviceSession);

		// A null session counts as AUTO_ROTATE; AUTO_ROTATE is then replaced by the poller's
		// current orientation, so the stored orientation is always a concrete one when the poller
		// returns one.
		Orientation orientation = deviceSession == null ? Orientation.AUTO_ROTATE : deviceSession.getOrientation();
		this.orientation = orientation == Orientation.AUTO_ROTATE ? stateManager.getCurrentOrientation() : orientation;
		this.minicapConnection = null;
		this.ownsMinicap = ownsMinicap;
		this.priority = priority;
		this.listeners = new HashSet<>();
		this.listenerLock = new ReentrantReadWriteLock();
		this.createdAt = TimeFormatter.now();

		// Registration happens in the constructor, so the service tracks the client even if start
		// later fails; putClient is a separate step in start.
		minicapState.service.activeClients.add(this);
	}

	/**
	 * Must be called before start: initialize wraps primaryPipe and getConnection wraps
	 * secondaryPipe.
	 */
	void setPipes(MinicapConnection minicapSocket, MinicapConnection controlSocket,
			MinicapConnection controlSocketForNative) {
		this.primaryPipe = minicapSocket;
		this.secondaryPipe = controlSocket;
		this.tertiaryPipe = controlSocketForNative;
	}

	@Override
	public String toString() {
		return deviceId + "(pid=" + pid + ") Created @ " + createdAt;
	}

	// ==============================> event listening <=============================

	public boolean isRunning() {
		return !stopped.get();
	}

	/**
	 * Returns the first stored frame whose index reaches waitingFor, the newest frame when the
	 * timeout elapses, or null on interrupt; the finally block removes this thread from the
	 * waiters even when waiting throws.
	 */
	public ScreenDraw awaitScreen(final int waitingFor, final Duration timeout) {
		try {
			return waitForScreen(waitingFor, timeout);

		} finally {
			waitingThreads.remove(Thread.currentThread());
			updateWaitingFlag();
		}
	}

	private void updateWaitingFlag() {
		hasWaiters.set(!waitingThreads.isEmpty());
	}

	/**
	 * Each pass checks the stored frame under the read lock, registers a fresh one-shot
	 * ScreenWaiter, reads one frame itself, then blocks on the waiter's queue. Example: waitingFor
	 * 5 with latest index 3 registers a waiter, reads, waits until index 5 or more is offered or
	 * the timeout passes, then loops to recheck.
	 */
	private ScreenDraw waitForScreen(final int waitingFor, final Duration timeout) {
		final Duration startTime = Duration.now();

		while (true) {
			ArrayBlockingQueue<Object> countDownLatch = null;
			ScreenWaiter screenWaiter = null;
			this.frameLock.readLock().lock();
			try {
				// A null timeout means wait without limit; a non-null one is measured from the
				// first pass, not from each pass.
				if (null != timeout && timeout.hasElapsedSince(startTime))
					return this.latestDraw;

				if (null != this.latestDraw && waitingFor <= this.latestDraw.getIndex())
					return this.latestDraw;

				// Adds this thread to waitingThreads; the flag becomes true only if it was false
				// and the thread was newly added.
				this.hasWaiters.compareAndSet(false, waitingThreads.add(Thread.currentThread()));

				countDownLatch = new ArrayBlockingQueue<>(1);
				screenWaiter = new ScreenWaiter(this, waitingFor, countDownLatch);
				// Long.MIN_VALUE marks an internal waiter: addListener skips delay bookkeeping and
				// the immediate frame delivery for it, so it never changes minDelay.
				addListener(screenWaiter, Long.MIN_VALUE);

			} finally {
				this.frameLock.readLock().unlock();
			}

			// read the next frame from minicap

			readFrame();

			// handle waiting for data
			try {
				// The poll result is ignored; the next pass decides whether the frame or the
				// timeout ended the wait.
				if (null == timeout)
					countDownLatch.take();

				else
					countDownLatch.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);

				// Removed after every pass so each pass waits on its own new queue.
				removeListener(screenWaiter);

			} catch (final InterruptedException e) {
				removeListener(screenWaiter);
				// Restores the interrupt flag before returning null, so the caller can still see
				// the interruption.
				Thread.currentThread().interrupt();
				LOG.logWarning(() -> "Interrupted while waiting for screenshot#" + waitingFor + " from device " + deviceId);
				return null;
			}
		}
	}

	private void inheritListeners(final Collection<Throttled> listeners) {
		if (!listeners.isEmpty()) {
			// The whole collection is added under the write lock; an empty collection is skipped
			// and not logged.
			LangUtils.callWithLock(listenerLock.writeLock(), () -> this.listeners.addAll(listeners));
			LOG.logDebug(() -> "The following listeners of device " + deviceId + " have been inherited:\n" + listeners);
		}
	}

	@Override
	public boolean addListener(final ScreenListener listener, final long delay) {
		// Any earlier registration of this listener is dropped first through the same path as
		// removeListener, including its delay bookkeeping.
		removeListenerLocked(listener);

		final Throttled postponedListener = new Throttled(listener, delay);
		final boolean success = LangUtils.callWithLock(listenerLock.writeLock(), () -> listeners.add(postponedListener));

		if (success) {
			LOG.logDebug(() -> "A new screen-listener " + postponedListener + " is added to minicap of #" + deviceId);

			idleTimer.updateTime();

			// For normal listeners, minDelay only drops: delays {200, 50} plus a new 30 give
			// minDelay 30. The listener then gets the current frame right away, and hasWaiters is
			// set so the running frame loop cuts its pause short.
			if (delay != Long.MIN_VALUE) {
				// The listenerDelays monitor covers both the map and minDelay, so they always
				// change together.
				synchronized (minicapState.listenerDelays) {
					minicapState.minDelay.accumulateAndGet(delay, Math::min);
					minicapState.listenerDelays.put(listener, delay);
				}

				// Runs on the caller's thread, asking awaitScreen for any frame from index 0 on,
				// with a zero timeout.
				deliverFrame(postponedListener, 0, () -> System.currentTimeMillis());

				hasWaiters.set(true);
			}

		} else
			logListenerError("re-add", listener);

		return success;
	}

	@Override
	public boolean removeListener(final ScreenListener listener) {
		final boolean success = this.removeListenerLocked(listener);

		if (!success) {
			logListenerError("remove a non-existent", listener);
		}

		return success;
	}

	private boolean removeListenerLocked(final ScreenListener listener) {
		// Lookup key built with delay 0; only the wrapped listener is needed to find the
		// registration.
		final Throttled l2 = new Throttled(listener, 0);
		boolean success;
		this.listenerLock.writeLock().lock();
		try {
			success = this.listeners.remove(l2);

			if (success) {
				if (listeners.isEmpty())
					LOG.logDebug(() -> "remove the last minicap listener for device " + deviceId);

				else
					LOG.logDebug(() -> "remove minicap listener " + listener + ", still " + listeners.size()
							+ " listeners for device " + deviceId);

				idleTimer.updateTime();

				synchronized (minicapState.listenerDelays) {
					final Long listenerDelay = minicapState.listenerDelays.get(listener);
					minicapState.listenerDelays.remove(listener);

					// Only removing the listener that held the minimum forces a recount. Example:
					// delays {30, 50, 200}, removing 30 sets minDelay to 50; removing the last
					// delay sets Integer.MAX_VALUE.
					if (null != listenerDelay && listenerDelay == minicapState.minDelay.get()) { // removed min
						final Optional<Long> min = minicapState.listenerDelays.values().stream().filter(f -> f != null)
								.min(ORDER_BY_VALUE);

						minicapState.minDelay.set(min.isPresent() ? min.get() : Integer.MAX_VALUE);
					}
				}
			}

		} finally {
			this.listenerLock.writeLock().unlock();
		}

		return success;
	}

	// ==============================> lifecycle control <=============================

	final boolean isIdle() {
		// Idle means no listeners at all and no listener change or stop for at least POLL_TIMEOUT.
		return LangUtils.callWithLock(this.listenerLock.readLock(), () -> this.listeners.isEmpty())
				&& idleTimer.hasExpired(MinicapClient.POLL_TIMEOUT);
	}

	final boolean isReplaced() {
		// Replaced means the service maps this device to another client or to none, again only
		// after POLL_TIMEOUT without change.
		return minicapState.service.getClient(deviceId) != this && idleTimer.hasExpired(MinicapClient.POLL_TIMEOUT);
	}

	final boolean isDisposable() {
		return isIdle() || isReplaced();
	}

	private void logListenerError(final String activity, final ScreenListener listener) {
		LOG.logDebug(() -> "An attempt to " + activity + " IMinicapClientListener " + listener + " for device " + deviceId);
	}

	/**
	 * Requests a deferred stop of the client.
	 */
	@Override
	public void scheduleStop() {
		// A client still in SET_UP ends in RETRY_TO_SET_UP so setup can be tried again; any other
		// state ends in ALMOST_STOPPED. The stop itself is deferred with PUT_OFF.
		final DeviceState finalState = DeviceStateManager.getInstance()
				.getState(this) == DeviceState.SET_UP ? DeviceState.RETRY_TO_SET_UP : DeviceState.ALMOST_STOPPED;
		requestStop(StopTiming.PUT_OFF, finalState);
	}

	private boolean requestStop(final StopTiming newOrientation, final DeviceState finalState) {
		final AtomicBoolean success = new AtomicBoolean(false);
		final DeviceStateManager stateManager = DeviceStateManager.getInstance();

		// The StopStepHandler performs the stop and writes its outcome into success; finalState is
		// recorded only when the request is granted as a TRANSIT.
		if (stateManager.requestTransit(DeviceState.TO_STOP, this.priority + 2, this,
				new StopStepHandler(this, newOrientation, success, finalState, stateManager))
				.isKind(TransitKind.TRANSIT)) {
			stateManager.recordState(deviceId, finalState);
		}

		// Reflects only what the handler has set by the time requestTransit returns.
		return success.get();
	}

	private boolean stop(final Runnable postStopAction, final MutableObject<Future<?>> cleaner,
			final StopTiming newOrientation) {
		// Only the first call stops; later calls return false at once. Each step below has its own
		// try block so a failing step does not skip the rest.
		if (!this.stopped.compareAndSet(false, true)) {
			return false;
		}

		final List<Throwable> errors = new LinkedList<>();

		try {
			// the state is left alone when another client has replaced this one
			if (!isReplaced()) {
				// When this device reaches STOPPED, the state machine is advanced for this client.
				DeviceState.STOPPED.addListener(deviceId,
						(state, transitIndex) -> DeviceStateManager.getInstance().transitToNextState(MinicapClient.this));
			}

		} catch (final Throwable e) {
			errors.add(e);
		}

		try {
			isStopReady();
		} catch (final Throwable e) {
			errors.add(e);
		}

		/// Asynchronous tasks

		try {
			// Socket close runs in the background; its Future is passed out through cleaner so
			// awaitStop can join it before pipes are closed.
			final Future<?> future = BackgroundExecutor.getInstance().submit("closeServerSocket for#" + deviceId,
					() -> closeServerSocket());

			if (null != cleaner)
				cleaner.setValue(future);

		} catch (final Throwable e) {
			errors.add(e);
		}

		/// device-related tasks

		try {
			this.idleTimer.updateTime();

			// The service receives the pid and ownership flag; getting back another non-null
			// client is logged as fatal but not thrown.
			final DeviceClient removed = minicapState.service.removeClient(deviceId, this, pid, ownsMinicap);

			if (removed != this && removed != null) {
				LOG.fatal("Removed a minicap client which is not myself!!!");
			}

		} catch (final Throwable e) {
			errors.add(e);
		}

		try {
			applyState(newOrientation);
		} catch (final Throwable e) {
			errors.add(e);
		}

		/// management tasks

		try {
			// Listeners are copied before submitting, so changes after this point do not alter who
			// gets onStop.
			final Collection<Throttled> listeners = getListeners();

			BackgroundExecutor.getInstance().submit("onStop(" + this + ')', () -> listeners.forEach(this::notifyStopped));

		} catch (final Throwable e) {
			errors.add(e);
		}

		try {
			postStopAction.run();

		} catch (final Throwable e) {
			errors.add(e);
		}

		if (errors.isEmpty()) {
			LOG.logDebug(() -> "Minicap client " + this.toString() + " has been successfully terminated");

		} else {
			int i = 0;
			final String msgSuffix = " occurred while stopping minicap client " + this.toString();

			for (final Throwable e : errors) {
				// Each error is logged with its position in the list, starting at 0.
				LOG.warn(e, "An error#", i, msgSuffix);
				i++;
			}
		}

		return true;
	}

	private void notifyStopped(final Throttled listener) {
		try {
			// A failing listener is logged and does not keep the remaining listeners from getting
			// onStop.
			listener.getListener().onStop();
		} catch (final Throwable e) {
			LOG.logError(() -> "onStop(" + deviceId + ") has failed", e);
		}
	}

	private void disposePipes() {
		if (null != primaryPipe)
			primaryPipe.close();

		if (null != secondaryPipe)
			secondaryPipe.close();

		if (null != tertiaryPipe)
			tertiaryPipe.close();
	}

	private void applyState(final StopTiming stopTiming) {
		this.stateManager.rotate(this, stopTiming);
	}

	private boolean isStopReady() {
		return true;
	}

	/**
	 * Runs at most once in effect: after the first run minicapConnection is reset, so later calls
	 * skip the stop request and close.
	 */
	private void closeServerSocket() {
		MinicapServiceImpl.logStage("closeServerSocket 1");
		this.restartLock.lock();
		try {
			if (null != minicapConnection) {
				MinicapServiceImpl.logStage("closeServerSocket 2");

				// The stop request goes over the secondary connection before minicapConnection is
				// closed; its result is not checked.
				sendStopRequest();

				MinicapServiceImpl.logStage("closeServerSocket 3");

				minicapConnection = Resources.closeAndReset(minicapConnection, LOG);

				MinicapServiceImpl.logStage("closeServerSocket 4");
			}

		} finally {
			this.restartLock.unlock();
		}
	}

	private boolean sendStopRequest() {
		return sendRequest(new StopRequest(this), () -> "Send stop request", null);
	}

	private void setProcess(final Process p) {
		this.process.set(p);
	}

	@Override
	public boolean setQuality(final int quality) {
		// Accepted range is 1 to 100; 0 or 101 is rejected without sending any request.
		if (quality <= 0 || quality > 100) {
			LOG.logWarning(() -> "Quality " + quality + " is illegal");
			return false;
		}

		LOG.logDebug(() -> "The quality of device#" + deviceId + " will be changed to " + quality);

		return sendRequest(new SetQualityRequest(this, quality), () -> "Update quality to " + quality, null);
	}

	@Override
	public void onRotationChanged(final int rotation) {
		// Rotation 0 means PORTRAIT, any other value LANDSCAPE. Example: rotation 90 on a running
		// PORTRAIT client requests a restart; the same rotation on a LANDSCAPE client is only
		// logged.
		final Orientation orientation = rotation == 0 ? Orientation.PORTRAIT : Orientation.LANDSCAPE;

		if (orientation != getOrientation() && this.isRunning()) {
			requestRestart(orientation);

		} else {
			LOG.logDebug(() -> "rotationReceived(" + rotation + ") is ignored for device#" + deviceId
					+ " because its orientation is already as desired");
		}
	}

	private void requestRestart(final Orientation orientation) {
		final DeviceStateManager stateManager = DeviceStateManager.getInstance();

		// Scheduled as a future transit; the new orientation travels in RestartMinicapStep because
		// this client's orientation field is final.
		stateManager.requestFutureTransit(DeviceState.TO_RESTART, this.priority + 2, this,
				new RestartMinicapStep(this, orientation, stateManager));
	}

	// =============================================

	private void stopAndClean(final MutableObject<Future<?>> cleaner) {
		// The background close must finish before the pipes close, so the stop request can still
		// be sent over them.
		awaitStop(cleaner);
		disposePipes();
	}

	private void stopAndKill(MutableObject<Future<?>> cleaner) {
		this.stopAndClean(cleaner);
		// Process cleanup is checked only after the pipes are closed.
		killMinicapProcesses();
	}

	private void killMinicapProcesses() {
		final Duration timeout = this.timeouts.getKillTimeout();

		// The kill timeout bounds both the process check and the KillProcessesTask, which receives
		// the check's Future.
		Future checkProcess = minicapState.service.submitProcessCheck(minicapState.launchName, deviceId, timeout);

		BackgroundExecutor.getInstance().submit("Check kill minicap processes on #" + deviceId,
				new KillProcessesTask(this, timeout, checkProcess));
	}

	private void awaitStop(final MutableObject<Future<?>> cleaner) {
		// With no Future set, nothing is joined; a failed or interrupted close is logged, not
		// rethrown.
		if (null != cleaner.getValue()) {
			try {
				cleaner.getValue().get();
			} catch (final InterruptedException | ExecutionException e) {
				LOG.logError(() -> "Something wrong happened to closing connection with a minicap client of device #"
						+ deviceId, e);
			}
		}

		// The process reference is replaced by whatever ProcessDestroyer returns for the current
		// process.
		this.process.getAndUpdate(new ProcessDestroyer(this));
	}

	/**
	 * Returns the orientation of the device.
	 */
	public Orientation getOrientation() {
		LOG.trace("MinicapClient.getOrientation() called");
		return orientation;
	}

	private boolean sendRequest(final MessageExchanger request, final Supplier<String> message,
			final Duration delay) {

		// Up to three attempts, each fetching a connection that may be null; after every failed
		// attempt, the last included, it idles for delay. Example: the banner request with 500 ms
		// can take three tries and 1.5 s of pauses before giving up.
		for (int i = 0; i < 3; i++) {
			final ConfigServerConnection client = getConnection();

			if (client != null) {
				if (client.execute(request, message))
					return true;
			}

			LangUtils.idleFor(delay).with(Waiter::sleepFor).run();
		}

		return false;
	}

	/**
	 * @return <b>true</b> on success.
	 */
	boolean start() {
		// initialize already schedules a stop on failure, so this only reports it.
		if (!this.initialize()) {
			return false;
		}

		// The service maps the device to this client only once the first frame has arrived.
		minicapState.service.putClient(deviceId, this);

		// Once RUNNING is reached, onStarted keeps reading frames on that callback's thread.
		DeviceStateManager.getInstance().requestTransit(DeviceState.RUNNING, priority + 1, this,
				MinicapClient::onStarted);

		return true;
	}

	private boolean initialize() {
		// Stays false unless waitForFrame succeeds, so the finally block schedules a stop on every
		// other exit, exceptions included.
		boolean ready = false;
		try {
			this.minicapConnection = new ConfigServerConnection(primaryPipe, null);

			if (!this.minicapConnection.isRunning()) {
				return false;
			}

			// read the pid of the minicap process
			this.readPid();

			final byte[] banner = this.readBanner();
			// 14 bytes is the least parseBanner can read: the height occupies bytes 10 to 13.
			if (banner == null || banner.length < 14) {
				LOG.logWarning(() -> "Could not read the banner for device " + deviceId);
				return false;
			}

			this.parseBanner(banner);

			// parseBanner's result is not checked; success depends only on a first frame arriving.
			return ready = this.waitForFrame(true);

		} catch (final Throwable e) {
			LOG.logError(() -> "An error occurred while reading minicap's first screenshot", e);
			throw e;

		} finally {
			if (!ready) {
				scheduleStop();
			}
		}
	}

	private boolean waitForFrame(final boolean isInit) {
		// Ends a pause between reads early when a thread starts waiting or the client stops.
		final Supplier<Boolean> initSucceeded = () -> hasWaiters.get() || !isRunning();

		long now = System.currentTimeMillis();
		final long start = now;

		// Each check also advances the state machine, and any state other than SET_UP during init,
		// or RUNNING afterwards, ends the loop.
		while (isInState(isInit)) {
			if (!this.readFrame()) {
				break;
			}

			final long delay;

			if (isInit) {
				// frameDistance(0) is the newest frame index, or 0 when none is stored, so init
				// succeeds only on a frame with a nonzero index.
				if (frameDistance(0) != 0) {
					return true;
				}

				final long tooLong = this.timeouts.getFirstScreenshotTimeout().toMillis();
				if (System.currentTimeMillis() >= start + tooLong) {
					LOG.logWarning(() -> "Minicap of " + deviceId + " has not supplied a first screenshot during "
							+ this.timeouts.getFirstScreenshotTimeout() + ". Aborting...");
					return false;
				}

				// Pause is a tenth of the first-screenshot timeout: with 5000 ms, reads are spaced
				// 500 ms apart, about ten tries.
				delay = tooLong / 10;

			} else {
				// After init, the pause is the smallest listener delay, Integer.MAX_VALUE when no
				// delayed listener exists.
				delay = minicapState.minDelay.get();
			}

			// The returned time becomes the base for the next pause.
			now = Waiter.waitUntilCondition(now, Duration.ofMillis(delay), this.timeouts.getPollInterval(), initSucceeded);

			// Recomputes the flag from waitingThreads so a true set by addListener does not keep
			// shortening every later pause.
			updateWaitingFlag();

			isStopReady();
		}

		return false;
	}

	private boolean isInState(final boolean isInit) {
		return isRunning() && (DeviceStateManager.getInstance().transitToNextState(this).state == (isInit
				? DeviceState.SET_UP
				: DeviceState.RUNNING));
	}

	private void onStarted(final int transitIndex) {
		try {
			final boolean isInit = false;
			// Runs the frame loop until the state leaves RUNNING or a read fails; a stop is
			// scheduled afterwards on every exit.
			this.waitForFrame(isInit);

		} catch (final Throwable e) {
			LOG.logError(() -> "An error occurred while reading minicap's screenshots", e);
			throw e;
		}

		finally {
			scheduleStop();
		}
	}

	void setLaunchArgs(final String launchArgs, List<String> cmdArgs) {

		// launchName is later used by killMinicapProcesses to check for leftover processes.
		minicapState.launchName = launchArgs;
		minicapState.launchArgs = cmdArgs;
	}

	// ==============================> getter <==============================

	private ConfigServerConnection getConnection() {
		for (int attempt = 0; attempt < 3; attempt++) {
			// A non-running connection is only replaced if clientRef is cleared in between;
			// otherwise the same connection is checked again, three times in all, before null is
			// returned.
			synchronized (this.clientRef) {
				if (this.clientRef.get() == null) {
					this.clientRef.set(new ConfigServerConnection(secondaryPipe, this.clientRef));
				}

				if (!this.clientRef.get().isRunning()) {
					continue;
				}

				return this.clientRef.get();
			}
		}

		LOG.error("Failed to connect to ", host, ":", secondaryPipe, " ", 3, " times in row");
		return null;
	}

	private boolean parseBanner(final byte[] banner) {
		try {
			// Width sits at bytes 6 to 9 and height at 10 to 13, both in native byte order.
			final int bannerWidth = ByteBuffer.wrap(banner, 6, 4).order(ByteOrder.nativeOrder()).getInt();
			final int bannerHeight = ByteBuffer.wrap(banner, 10, 4).order(ByteOrder.nativeOrder()).getInt();

			final DrawInstraction resetInstraction = new DrawInstraction();
			resetInstraction.setWidth(bannerWidth);
			resetInstraction.setHeight(bannerHeight);
			// The template screenDraw is marked as a reset with a full-size instruction; onFrame
			// clones it for every frame.
			LangUtils.runWithLock(this.frameLock.writeLock(), () -> {
				this.screenDraw.setWidth(bannerWidth);
				this.screenDraw.setHeight(bannerHeight);
				this.bannerWidth = bannerWidth;
				this.bannerHeight = bannerHeight;
				this.screenDraw.setReset(true);
				this.screenDraw.setQuality(this.quality.get());
				this.screenDraw.setResetInstraction(resetInstraction);

				this.applyOrientation(this.screenDraw);
			});

			return true;

		} catch (final Throwable e) {
			LOG.logWarning(() -> "Could not scan the received banner for the screen parameters of device " + deviceId);
			return false;
		}
	}

	private void onFrame(final Packet packet, final int index) {
		// Each frame starts as a shallow clone of the template, with its own instruction carrying
		// the banner size and the packet bytes.
		final ScreenDraw draw = this.screenDraw.shallowClone();
		final DrawInstraction instraction = new DrawInstraction();
		instraction.setWidth(this.bannerWidth);
		instraction.setHeight(this.bannerHeight);
		instraction.setData(packet.getBuffer());
		draw.setResetInstraction(instraction);
		draw.setIndex(index);

		this.applyOrientation(draw);

		final MutableObject<ScreenDraw> before = new MutableObject<>(null);

		// Only the swap of latestDraw happens under the write lock; reporting and notifying follow
		// outside it.
		LangUtils.runWithLock(frameLock.writeLock(), () -> {
			before.setValue(latestDraw);
			this.latestDraw = draw;
		});

		// The old value is null only for the first frame, so this is logged once.
		if (before.getValue() == null)
			LOG.logDebug(() -> "A first screenshot from this " + this.getClass().getSimpleName() + " of #" + deviceId
					+ " has been accepted");

		if (null != reporter)
			reporter.reportStep("Get Device Image", "Success");

		// A stopped client still stores the frame but notifies no one.
		if (!isRunning()) {
			return;
		}

		if (LangUtils.callWithLock(listenerLock.readLock(), () -> listeners.isEmpty())) {
			return;
		}

		if (notifying.compareAndSet(false, true)) {
			final String name = "Notify about screenshot#" + index + " of " + deviceId;
			BackgroundExecutor.getInstance().submit(name, new ScreenshotNotifier(this, index, name));
		}
	}

	private void deliverFrame(final Throttled postponedListener, final int oldIndex,
			final Supplier<Long> timestampApplier) {

		final Duration forever = Duration.ZERO;
		final ScreenDraw draw = this.awaitScreen(oldIndex, forever);

		if (null != draw) {
			// Locking on the listener keeps deliveries to the same listener from overlapping; the
			// timestamp is taken before onFrame and recorded after it.
			synchronized (postponedListener.getListener()) {
				final long now = timestampApplier.get();
				final int curr = draw.getIndex();
				postponedListener.getListener().onFrame(curr, draw);
				postponedListener.recordTime(now);
			}
		}
	}

	Collection<Throttled> getListeners() {
		// Listeners are copied under the read lock, so callers can iterate without holding it.
		return LangUtils.callWithLock(listenerLock.readLock(),
				() -> Collections.unmodifiableSet(new HashSet<Throttled>(listeners)));
	}

	private void applyOrientation(final ScreenDraw draw) {
		// LANDSCAPE maps to 1, every other orientation to 0.
		draw.setOrientation(this.getOrientation() == Orientation.LANDSCAPE ? 1 : 0);
	}

	private boolean readFrame() {
		// Returns false only when the request failed. A missing packet or empty bytes still return
		// true without storing a frame.
		final Triple<Boolean, Packet, Long> readData = requestFrame();

		final Boolean status = readData.getLeft();
		if (!status)
			return false;

		final Packet packet = readData.getMiddle();
		final byte[] contents = null == packet ? null : packet.getBuffer();

		if (null != contents) {
			LOG.trace("Received ", contents.length, " bytes");

			if (contents.length > 0) {
				final Long timestamp = readData.getRight();
				// The request's timestamp becomes the frame index, truncated to int.
				onFrame(packet, timestamp.intValue());
			}
		}

		return true;
	}

	private static int readInt32(final DataInputStream pipe) {
		try {
			final byte[] data = new byte[4];
			pipe.readFully(data);
			// Checked IOExceptions leave through rethrow, so callers need no throws clause.
			return ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getInt();

		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	private static int readUInt16(final DataInputStream pipe) throws IOException {
		final byte[] b = new byte[2];
		pipe.readFully(b);
		final short s = ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).getShort();
		// Maps the signed short to 0 to 65535: a read of -1 becomes 65535.
		return s < 0 ? 0x10000 + s : s;
	}

	/**
	 * Layout: int32 length; if positive, that many content bytes, one byte n, n bytes of decimal
	 * timestamp text, one entry-count byte, then count pairs of uint16 x and y. Example: n 3 with
	 * text 123 gives timestamp 123. A length of 0 or less yields a null packet and 0.
	 */
	static Pair<Packet, Long> readFrameWithTimestamp(final DataInputStream pipe) {
		try {
			final int contentsLength = readInt32(pipe);
			if (contentsLength > 0) {
				final byte[] contents = new byte[contentsLength];
				pipe.readFully(contents);

				final byte[] b = new byte[pipe.read()];
				pipe.readFully(b);

				final int entryCount = pipe.read();

				final Packet currPacket = new Packet(contents, entryCount);

				for (int totalEntries = entryCount; totalEntries > 0; totalEntries--) {
					final int x = readUInt16(pipe);
					final int y = readUInt16(pipe);
					currPacket.addEntry(x, y);
				}

				// The timestamp text is decoded with the platform charset and parsed as a decimal
				// long.
				return Pair.of(currPacket, Long.parseLong(new String(b)));
			}

			return Pair.of(null, 0L);

		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	final int frameDistance(final int indexOffset) {
		// Newest frame index minus the offset, 0 when no frame is stored: latest 12 with offset 2
		// gives 10.
		return LangUtils.callWithLock(frameLock.readLock(),
				() -> LangUtils.maybe(latestDraw).mapOr((draw) -> draw.getIndex() - indexOffset, 0).get());
	}

	private Triple<Boolean, Packet, Long> requestFrame() {
		final MutableObject<Packet> resultHolder = new MutableObject<>();
		final MutableLong timestamp = new MutableLong(-1);
		// The distance is sent to the process as decimal ASCII text.
		final byte[] frameDistance = String.valueOf(this.frameDistance(minicapState.indexOffset)).getBytes();

		final MessageExchanger jpegReceiver = new JpegRequest(this, frameDistance, resultHolder, timestamp);

		final boolean status = sendRequest(jpegReceiver, () -> "Get next frame from " + deviceId, null);

		// The timestamp stays -1 when the request never sets it.
		return Triple.of(status, resultHolder.getValue(), timestamp.getValue());
	}

	static Pair<Packet, Long> readShortFrame(final DataInputStream pipe) {
		try {
			final byte firstByte = pipe.readByte();
			// The size includes the two header bytes already read, so size 10 means eight more
			// bytes follow.
			final int size = pipe.readUnsignedByte();
			// size is read unsigned, so values from 128 to 255 are accepted as well.
			if (size > 0) {
				final byte[] contents = new byte[size];
				contents[0] = firstByte;
				contents[1] = (byte) size;
				pipe.readFully(contents, 2, size - 2);
				final Packet currPacket = new Packet(contents, 0);

				return Pair.of(currPacket, 0L);
			}

			// Size 0 yields an empty packet, which readFrame accepts without storing a frame.
			return Pair.of(new Packet(null, 0), 0L);

		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	private byte[] readBanner() {
		final MutableObject<byte[]> resultHolder = new MutableObject<>(null);

		final MessageExchanger jpegReceiver = new BannerRequest(this, resultHolder);
		// 500 ms is the pause between the up to three banner attempts.
		final Duration timeout = Duration.ofMillis(500);

		final boolean success = sendRequest(jpegReceiver, () -> "Get banner from " + deviceId, timeout);

		// A failed request gives null, which initialize treats like a too-short banner.
		return success ? resultHolder.getValue() : null;
	}

	private static Pair<Packet, Long> readTimestampOnly(final DataInputStream pipe) {
		// The int32 read is used as the timestamp, paired with an empty packet.
		final long now = readInt32(pipe);
		final Packet resultPacket = new Packet(null, 0);
		return Pair.of(resultPacket, now);
	}

	private void readPid() {
		final MutableInt resultHolder = new MutableInt(-1);
		final MessageExchanger jpegReceiver = new PidRequest(this, resultHolder);
		// 300 ms between attempts; if all fail, pid keeps the holder's -1.
		final Duration timeout = Duration.ofMillis(300);

		this.sendRequest(jpegReceiver, () -> "Get pid of minicap " + deviceId, timeout);

		pid = resultHolder.getValue();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// T is erased, so the cast has no effect and the original throwable, checked or not,
		// propagates; callers write throw rethrow(e) so the method still visibly exits.
		throw (T) thrown;
	}
}
