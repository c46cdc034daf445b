/*
 * Creates, holds and shuts down one minicap client per device ID. getClient asks
 * DeviceStateManager for a creating state, passing a set-up task as the callback, then blocks
 * until the device reaches RUNNING or FAILED_TO_CREATE. startClient launches through createClient
 * and MinicapLauncher, or requests FAILED_TO_CREATE once perish has run. The client map is guarded
 * by a read-write lock, a reaper runs on a fixed delay, and perish stops every client in the
 * background.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.DeviceState.FAILED_TO_CREATE;
import static com.torlelin.device.android.minicap.DeviceState.RESTART_CREATING;
import static com.torlelin.device.android.minicap.DeviceState.RETRY_TO_SET_UP;
import static com.torlelin.device.android.minicap.DeviceState.RUNNING;
import static com.torlelin.device.android.minicap.DeviceState.START_CREATING;
import static java.lang.System.currentTimeMillis;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.IoUtils;
import com.torlelin.utils.LockUtils;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.tuple.Pair;

class MinicapServiceImpl implements MinicapService, Runnable {

	/**
	 * Shared with other classes of this package, which import it statically.
	 */
	static final AppLogger log = AppLogger.getLogger(MinicapServiceImpl.class);
	static final ProcessRunner adb = ProcessRunner.getInstance();

	/**
	 * One registered client per device ID; read and written only under clientsLock.
	 */
	private final Map<String/*device ID*/, MinicapClient> clients;
	private final ReentrantReadWriteLock clientsLock;
	final Set<MinicapClient> activeClients;
	/**
	 * Per device, pairs of a requested next revision and a delete-connection-files flag;
	 * removeClient adds them, MinicapLauncher receives them, and createClient clears them once it
	 * gets a client.
	 */
	final MapWithCollection<String, Pair<Integer, Boolean>> pendingStarts;
	/**
	 * Cleared by perish; after that, startClient requests a creation failure instead of launching.
	 */
	final AtomicBoolean running;

	MinicapServiceImpl() {
		clients = new HashMap<>();
		clientsLock = new ReentrantReadWriteLock();
		activeClients = Collections.synchronizedSet(new HashSet<>());
		pendingStarts = MapWithCollection.newListBased(HashSet::new);
		running = new AtomicBoolean(true);

		// The reaper first runs after one POLL_TIMEOUT and then again after every further
		// POLL_TIMEOUT.
		InactiveClientReaper reaper = new InactiveClientReaper(this);
		BackgroundExecutor.getInstance().scheduleWithFixedDelay("MinicapClient watchdog", reaper, MinicapClient.POLL_TIMEOUT.toMillis(), MinicapClient.POLL_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized void perish() {
		// Cleared before stopping, so no new client is launched while shutdown runs.
		running.set(false);
		String prefix = getClass().getSimpleName() + ".perish() ";
		log.debug(() -> prefix + "has started");
		// perish waits at most 20 seconds; a timeout, failure or interrupt is logged and perish
		// returns anyway, restoring the interrupt flag after an interrupt.
		Future<?> future = BackgroundExecutor.getInstance().submit("Minicap perish", this);
		long timeout = 20;
		try {
			future.get(timeout, TimeUnit.SECONDS);
			log.debug(() -> prefix + "has finished");
		} catch (InterruptedException e) {
			log.error(() -> prefix + " has been interrupeted", e);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			log.error(() -> prefix + " has ended up with an error", e);
		} catch (TimeoutException e) {
			log.error(() -> prefix + " has not finished in " + timeout + "sec", e);
		}
	}

	@Override
	public void run() {
		Object[] clientsArr;
		// Copies the clients under the read lock and stops them after releasing it, so no lock is
		// held while any stop runs.
		clientsLock.readLock().lock();
		try {
			clientsArr = clients.values().toArray();
		} finally {
			clientsLock.readLock().unlock();
		}
		if(clientsArr == null || clientsArr.length <= 0) return;
		// A stop that throws is logged, and the loop moves on to the next client.
		for (Object clientObj : clientsArr) {
			try {
				MinicapClient client = (MinicapClient) clientObj;
				client.stopStreaming(StopTiming.NOW_SYNCHRONEOUSLY, DeviceState.TERMINATED);
			} catch (Throwable t) {
				log.error(() -> "An error occurred while stopping client", t);
			}
		}
	}

	@Override
	public DeviceClient getClient(String deviceId) {
		return LockUtils.withLock(clientsLock.readLock(), () -> clients.get(deviceId));
	}
	@Override
	public DeviceClient getClient(String deviceId, StepReporter deviceOptions, MinicapConfig config, IDevice iDevice) {
		return getClient(deviceId, deviceOptions, config, iDevice, null);
	}
	final DeviceClient getClient(String deviceId, StepReporter deviceOptions, MinicapConfig config, IDevice iDevice, DeviceSession deviceSession) { //like the above, with the session of a client to restart
		// An existing client is returned without any state change.
		DeviceClient existingClient = getClient(deviceId);
		if(existingClient != null) return existingClient;
		DeviceStateManager stateManager = DeviceStateManager.getInstance();
		// Absolute creation deadline in epoch milliseconds, handed to the set-up task.
		long timeout = currentTimeMillis() + config.getCreationTimeout().toMillis();
		// Revision -2 skips the belated-request check, and this overload queues the creating state
		// when it is allowed but not yet valid, e.g. while the device is SET_UP. A session selects
		// RESTART_CREATING; without one, START_CREATING is used.
		TransitResult result = stateManager.requestTransit(deviceSession == null ? START_CREATING : RESTART_CREATING, -2, deviceId, new ClientSetUpTask(this, deviceId, deviceOptions, config, iDevice, deviceSession, stateManager, timeout));
		// If the request is refused, whatever client is registered now is returned, which may be
		// null.
		if(result.kind == TransitResult.ILLEGAL) {
			return getClient(deviceId);
		}
		// Blocks until creation ends; an interrupt yields INTERRUPTED, which returns null just
		// like a failure.
		DeviceState setUpResult = stateManager.awaitState(deviceId, FAILED_TO_CREATE, RUNNING);
		return setUpResult == DeviceState.RUNNING ? getClient(deviceId) : null;
	}

	final void startClient(String deviceId, StepReporter deviceOptions, MinicapConfig config, IDevice iDevice, DeviceSession deviceSession, int revNum) {
		if(running.get()) {
			createClient(deviceId, deviceOptions, config, iDevice, deviceSession, revNum);
		} else {
			// ++revNum puts the failure one revision above the one passed in, e.g. 4 becomes 5, so
			// it passes the belated check if that revision is still the recorded one.
			DeviceStateManager.getInstance().requestTransit(FAILED_TO_CREATE, ++revNum, deviceId);
		}
	}

	void putClient(String deviceId, MinicapClient client) {
		try {
			clientsLock.writeLock().lock();
			clients.put(deviceId, client);
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	DeviceClient removeClient(String deviceId, DeviceClient expectedCurrentClient, Integer nextRevNum, boolean deleteConnectionFiles) {
		try {
			clientsLock.writeLock().lock();
			// A positive revision records a pending start for the device.
			if(nextRevNum > 0) pendingStarts.add(deviceId, Pair.of(nextRevNum, deleteConnectionFiles));
			DeviceClient actualClient = clients.get(deviceId);
			// Removes the entry only when the mapped client is the expected instance; otherwise
			// the map is unchanged and the currently mapped client, possibly null, is returned.
			return actualClient == expectedCurrentClient ? clients.remove(deviceId) : actualClient;
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	Future<AtomicReference<Object>> submitProcessCheck(String minicapProcessId, String deviceId, Duration timeout) {
		// The check runs in the background; the caller reads its result from the returned future.
		return BackgroundExecutor.getInstance().submit("ps | grep minicap of #" + deviceId, new MinicapKiller(this, deviceId, minicapProcessId, timeout));
	}

	Exception killProcess(String processId, String deviceId, Duration timeout, String processName) {
		// Runs adb -s <device> shell kill -9 <pid>, bounded by the timeout; a failure comes back
		// as the returned exception, and null means success.
		ProcessBuilder builder = new ProcessBuilder(adb.getAdbPath(), "-s", deviceId, "shell", "kill", "-9", processId);
		Exception potentialException = adb.runProcess(builder, timeout);
		if(potentialException == null)
			log.info(() -> "Previously running " + processName + " process#" + processId + " has been killed on on device " + deviceId);
		else
			log.error(() -> "Failed to kill process#" + processId + " on device " + deviceId, potentialException);
		return potentialException;
	}

	private MinicapClient createClient(String deviceId, StepReporter deviceOptions, MinicapConfig config, IDevice iDevice, DeviceSession deviceSession, int nextRevNum) {
		// MinicapLauncher may store a reader here; the finally block closes it however launching
		// ends.
		AtomicReference<BufferedReader> reference = new AtomicReference<>(null);
		try {
			MinicapLauncher launcher = new MinicapLauncher(deviceId, this, deviceOptions, config);
			MinicapClient newClient = launcher.launch(reference, deviceSession, pendingStarts, iDevice, nextRevNum);
			if(newClient != null) {
				// Success clears the device's pending starts.
				pendingStarts.removeAll(deviceId);
				return newClient;
			}
		} catch (NullPointerException e) {
			log.error(() -> "Null pointer exception while setting up a minicap client for device#" + deviceId, e);
		} finally {
			IoUtils.closeQuietly(reference.get(), log);
		}
		// A null client or a NullPointerException leads to a RETRY_TO_SET_UP request one revision
		// above nextRevNum; other exceptions propagate without making this request.
		DeviceStateManager.getInstance().requestTransit(RETRY_TO_SET_UP, ++nextRevNum, deviceId);
		return null;
	}

	private static String scaleValue(String originalVal, double scale) {
		// Rounds the scaled integer, e.g. "1080" at scale 0.5 gives "540".
		return String.valueOf(Math.round(Integer.valueOf(originalVal) * scale));
	}

	static void logStage(String stageName) {
		log.debug(() -> "Stage: " + stageName);
	}
}
