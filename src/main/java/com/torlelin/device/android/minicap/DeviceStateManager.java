/*
 * Tracks a lifecycle state and a revision number for each device ID, and accepts changes to them
 * only through a table of valid transitions. Callers request either an immediate transit, whose
 * revision must exceed the recorded one, or a future transit. A future transit is committed at
 * once if valid, or otherwise queued until a later state makes it valid. Every commit records the
 * new state, wakes threads blocked in awaitState on that state, and runs the request's callback or
 * the state's registered listener on the background executor. The state and queue maps are used
 * only under this instance's monitor; the waiter map also has its own lock.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.DeviceState.*;
import static com.torlelin.device.android.minicap.MinicapServiceImpl.log;
import static com.torlelin.device.android.minicap.TransitResult.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

import com.torlelin.utils.LazyValue;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.scheduling.BackgroundExecutor;

class DeviceStateManager {

	/**
	 * Single shared manager, created on the first getInstance call.
	 */
	private static final LazyValue<DeviceStateManager> instance = LazyValue.of(DeviceStateManager::new);

	/**
	 * Entry reported for a device with nothing recorded: UNKNOWN_DEVICE at revision -1, so any
	 * first request with revision 0 or more passes the belated-request check.
	 */
	private static final Pair<DeviceState, Integer> defaultStateEntry = Pair.of(DeviceState.UNKNOWN_DEVICE, -1);
	/**
	 * From-state to target-state pairs that may be committed immediately; applyTransit rejects
	 * every other pair as ILLEGAL.
	 */
	private final MapWithCollection<DeviceState, DeviceState> validTransitions;
	/**
	 * Targets that requestFutureTransit accepts from a state; pairs also present in
	 * validTransitions commit at once, and the rest are queued until a state is reached from which
	 * they are valid.
	 */
	private final MapWithCollection<DeviceState, DeviceState> allowedTransitions;
	private final MapWithCollection<DeviceState, DeviceState> stayedTransitions;
	/**
	 * Current state and the revision at which it was committed; a device absent here reads as
	 * defaultStateEntry.
	 */
	private final Map<String/*deviceId*/, Pair<DeviceState, Integer/*revNum*/>> stateByDevice;
	/**
	 * FIFO of deferred future transits per device; only the head is ever tried, and it leaves the
	 * queue only when committed.
	 */
	private final Map<String/*deviceId*/, Queue<QueuedTransit>> pendingTransits;
	/**
	 * Waiting threads' queues, keyed by device and awaited state; one waiter's queue is registered
	 * under every state it awaits.
	 */
	private final MapWithCollection<Pair<String, DeviceState>, BlockingQueue<DeviceState>> waitingQueues;

	public static DeviceStateManager getInstance() {
		return instance.get();
	}

	private DeviceStateManager() {
		validTransitions = MapWithCollection.newSetBased(HashSet::new);
		allowedTransitions = MapWithCollection.newSetBased(HashSet::new);
		stayedTransitions = MapWithCollection.newSetBased(HashSet::new);
		stateByDevice = new HashMap<>();
		pendingTransits = new HashMap<>();
		waitingQueues = MapWithCollection.newSetBased(HashSet::new);

		validTransitions.add(UNKNOWN_DEVICE, START_CREATING);
		validTransitions.add(STOPPED, START_CREATING);
		validTransitions.add(ALMOST_STOPPED, RESTART_CREATING);
		validTransitions.add(STOPPED, RESTART_CREATING);
		validTransitions.add(START_CREATING, SET_UP);
		validTransitions.add(RESTART_CREATING, SET_UP);
		validTransitions.add(RETRY_TO_SET_UP, SET_UP);
		validTransitions.add(RETRY_TO_SET_UP, FAILED_TO_CREATE);
		validTransitions.add(FAILED_TO_CREATE, UNKNOWN_DEVICE);
		validTransitions.add(SET_UP, RUNNING);
		validTransitions.add(SET_UP, TO_STOP);
		validTransitions.add(SET_UP, RETRY_TO_SET_UP);
		validTransitions.add(RUNNING, TO_STOP);
		validTransitions.add(RUNNING, TO_RESTART);
		validTransitions.add(TO_RESTART, ALMOST_STOPPED);
		validTransitions.add(TO_STOP, ALMOST_STOPPED);
		validTransitions.add(ALMOST_STOPPED, STOPPED);
		validTransitions.add(TO_STOP, RETRY_TO_SET_UP);
		validTransitions.add(TO_STOP, TERMINATED);

		allowedTransitions.add(RUNNING, TO_RESTART);
		allowedTransitions.add(SET_UP, TO_RESTART);
		allowedTransitions.add(UNKNOWN_DEVICE, START_CREATING);
		allowedTransitions.add(RETRY_TO_SET_UP, START_CREATING);
		allowedTransitions.add(SET_UP, START_CREATING);
		allowedTransitions.add(TO_RESTART, START_CREATING);
		allowedTransitions.add(TO_STOP, START_CREATING);
		allowedTransitions.add(STOPPED, START_CREATING);
		allowedTransitions.add(RETRY_TO_SET_UP, RESTART_CREATING);
		allowedTransitions.add(SET_UP, RESTART_CREATING);
		allowedTransitions.add(TO_RESTART, RESTART_CREATING);
		allowedTransitions.add(TO_STOP, RESTART_CREATING);
		allowedTransitions.add(STOPPED, RESTART_CREATING);
		allowedTransitions.add(ALMOST_STOPPED, RESTART_CREATING);

		//rejected transitions that are not logged as illegal
		stayedTransitions.add(TO_STOP, TO_STOP);
		stayedTransitions.add(STOPPED, TO_STOP);
		stayedTransitions.add(ALMOST_STOPPED, TO_STOP);
		stayedTransitions.add(RETRY_TO_SET_UP, RETRY_TO_SET_UP);
		stayedTransitions.add(UNKNOWN_DEVICE, TO_STOP);
		stayedTransitions.add(UNKNOWN_DEVICE, RETRY_TO_SET_UP);
	}

	public synchronized DeviceState getState(MinicapClient client) {
		return getStateEntry(client.deviceId).getLeft();
	}

	/**
	 * Blocks until the device is in one of the given states and returns that state, or returns
	 * INTERRUPTED if the thread is interrupted while waiting. With no states given nothing is
	 * registered, so only an interrupt ends the wait.
	 */
	public DeviceState awaitState(String deviceId, DeviceState... swDeviceStates) {
		DeviceState currState;
		BlockingQueue<DeviceState> queue = new LinkedBlockingQueue<>();
		// The current state is checked and the queue registered under the same monitor that every
		// commit holds, so no commit can fall between the check and the registration and go
		// unseen.
		synchronized (this) {
			currState = getStateEntry(deviceId).getLeft();
			for (DeviceState swDeviceState : swDeviceStates) {
				// Already in a wanted state: return without registering anything.
				if (currState == swDeviceState) return swDeviceState;
			}
			synchronized (waitingQueues) {
				for (DeviceState deviceState : swDeviceStates) {
					Pair<String, DeviceState> pair = Pair.of(deviceId, deviceState);
					waitingQueues.add(pair, queue);
				}
			}
		}
		try {
			// recordState puts the committed state into this queue; the first state to arrive is
			// returned, even if other awaited states are committed afterwards.
			return queue.take();
		} catch (InterruptedException e) {
			return INTERRUPTED;
		} finally {
			// recordState drops only the pair that fired, so here the queue is removed from every
			// pair it was registered under. This runs outside the manager monitor, hence the
			// separate lock; locks are always taken as manager first, then waitingQueues.
			synchronized (waitingQueues) {
				for (DeviceState deviceState : swDeviceStates) {
					waitingQueues.remove(Pair.of(deviceId, deviceState), queue);
				}
			}
		}
	}

	/**
	 * Immediate transits: the caller's revision must exceed the recorded one and also becomes the
	 * committed revision, e.g. recorded rev 3 and request rev 5 commits at rev 5. This overload
	 * wraps a ClientProcessor into a callback bound to the client.
	 */
	public synchronized TransitResult requestTransit(DeviceState deviceState, int revNum, MinicapClient client, ClientProcessor postman) {
		return applyTransit(deviceState, revNum, revNum, client.deviceId, (__revNum) -> postman.process(client, __revNum));
	}
	public synchronized TransitResult requestTransit(final DeviceState deviceState, final int revNum, final MinicapClient client, TransitCallback callback) {
		return applyTransit(deviceState, revNum, revNum, client.deviceId, callback);
	}
	/**
	 * Without a callback, the commit runs the listener registered for this device on the target
	 * state, if there is one.
	 */
	public synchronized TransitResult requestTransit(final DeviceState deviceState, final int revNum, String deviceId) {
		return applyTransit(deviceState, revNum, revNum, deviceId, null);
	}
	public synchronized TransitResult requestTransit(final DeviceState deviceState, final int revNum, MinicapClient client) {
		return applyTransit(deviceState, revNum, revNum, client.deviceId, null);
	}

	/*
	Pushes a queued transit request, if one is pending
	 */
	public synchronized TransitResult transitToNextState(MinicapClient client) {
		Pair<DeviceState, Integer> stateEntry = getStateEntry(client.deviceId);
		DeviceState currentState = stateEntry.getLeft();
		// Tries the queue head at the next revision; e.g. a recorded rev 4 commits the head at rev
		// 5.
		TransitResult result = resolveQueuedTransit(client.deviceId, currentState, stateEntry.getRight() + 1);
		// An empty queue and a head not yet valid from the current state are both reported as
		// STAYED with the current state.
		return result.isKind(TransitResult.TRANSIT) ? result : STAYED.createResult(currentState);
	}

	public synchronized TransitResult requestFutureTransit(DeviceState futureState, int revNum, MinicapClient client, TransitCallback callback) {
		return requestFutureTransit(futureState, revNum, client.deviceId, callback);
	}
	/**
	 * Shares the requestTransit name but goes through requestFutureTransit, so an allowed target
	 * that is not yet valid is queued instead of rejected.
	 */
	public synchronized TransitResult requestTransit(DeviceState futureState, int revNum, String deviceId, TransitCallback callback) {
		return requestFutureTransit(futureState, revNum, deviceId, callback);
	}
	/**
	 * Unlike applyTransit, a pair that is valid now commits at the recorded revision plus one, not
	 * at revNum; revNum only filters out belated requests.
	 */
	private TransitResult requestFutureTransit(DeviceState futureState, int revNum, String deviceId, TransitCallback callback) {
		Pair<DeviceState, Integer> stateEntry = getStateEntry(deviceId);
		DeviceState currentState = stateEntry.getLeft();
		// a revNum of -2 skips the revision check
		if (revNum != -2 && stateEntry.getRight() >= revNum) {
			// A revision not newer than the recorded one marks the request as stale.
			log.debug(() -> "Ignore belated future state-change request " + currentState + " -> " + futureState + " for #" + deviceId + " (current revNum=" + stateEntry.getRight() + " >= " + revNum);
			return ILLEGAL.createResult(currentState);
		}
		if(allowedTransitions.containsValue(currentState, futureState)) {
			// E.g. from STOPPED, START_CREATING is both allowed and valid and commits at once;
			// from SET_UP it is allowed but not valid, so it waits in the queue until a state such
			// as STOPPED lets it commit.
			if(validTransitions.containsValue(currentState, futureState)) {
				return commitTransit(deviceId, futureState, stateEntry.getRight() + 1, callback, currentState);
			} else {
				Queue<QueuedTransit> queue = pendingTransits.get(deviceId);
				TransitResult result = TransitResult.TRANSIT.createResult(futureState);
				if(queue == null) pendingTransits.put(deviceId, queue = new LinkedList<>());
				else if(!queue.isEmpty() && futureState == queue.element().targetState) {
					// Only the head is compared; if it already targets this state, the request is
					// not queued a second time.
					return result;
				}
				// The TRANSIT result names the queued target, so callers get the same result kind
				// whether the request was queued or committed.
				queue.add(new QueuedTransit(futureState, callback));
				return result;
			}
		} else {
			log.debug(() -> "Illegal future transit attempt for #" + deviceId + " : " + currentState +" -> " + futureState);
			return ILLEGAL.createResult(currentState);
		}
	}

	/**
	 * revNum is checked against the recorded revision, and commitRevNum is what a commit of
	 * targetState records; every caller passes the same value for both.
	 */
	private TransitResult applyTransit(final DeviceState targetState, final int revNum, final int commitRevNum, final String deviceId, final TransitCallback callback) {
		Pair<DeviceState, Integer> stateEntry = getStateEntry(deviceId);
		DeviceState fromState = stateEntry.getLeft();
		if(!validTransitions.containsValue(fromState, targetState)) {
			// Pairs in stayedTransitions are expected rejections and return ILLEGAL without a log
			// entry.
			if(!stayedTransitions.containsValue(fromState, targetState)) log.debug(() -> "Illegal transit attempt for #" + deviceId + " : " + fromState +" -> " + targetState);
			return TransitResult.ILLEGAL.createResult(fromState);
		} else {
			int currRevNum = stateEntry.getRight();
			// A revision equal to or below the recorded one marks a request overtaken by a newer
			// commit; e.g. recorded rev 6 rejects a request that carries rev 6.
			if (currRevNum >= revNum) {
				log.debug(() -> "Ignore belated state change " + fromState + " -> " + targetState + " for #" + deviceId + " (current revNum=" + currRevNum + " >= " + revNum);
				return ILLEGAL.createResult(fromState);
			}
		}
		// A queued transit takes precedence. If its target is valid from the current state, it
		// commits at the recorded revision plus one and the caller's own target is dropped; the
		// result then names the queued state. E.g. STOPPED at rev 7 with RESTART_CREATING queued:
		// a START_CREATING request with rev 9 commits RESTART_CREATING at rev 8. If the head is
		// not valid, the queue is left as it is and the caller's target commits.
		TransitResult earlierTransitRequest = resolveQueuedTransit(deviceId, fromState, stateEntry.getRight() + 1);
		return earlierTransitRequest.isKind(TRANSIT) ? earlierTransitRequest :
				commitTransit(deviceId, targetState, commitRevNum, callback, fromState);
	}

	private TransitResult commitTransit(String deviceId, DeviceState targetState, int commitRevNum, TransitCallback callback, DeviceState fromState) {
		// Recording first makes the new state visible to getState, and wakes awaitState waiters,
		// before any callback starts.
		recordState(deviceId, targetState, commitRevNum);
		Runnable process = null;
		// An explicit callback replaces the state's registered listener; with neither, nothing
		// runs.
		if(callback == null) {
			StateListener listener = targetState.getListener(deviceId);
			if (listener != null) process = () -> listener.process(deviceId, commitRevNum);
		} else {
			process = () -> callback.run(commitRevNum);
		}
		// Runs on the background executor, so callbacks execute outside this monitor; any call
		// they make back into the manager waits until the current call returns.
		if(process != null) BackgroundExecutor.getInstance().submit(deviceId + '[' + targetState + "]#" + commitRevNum, process);
		log.debug(() -> "Minicap-state change of #" + deviceId + " : " + fromState + " -> " + targetState + " //rev#" + commitRevNum);
		return TransitResult.TRANSIT.createResult(targetState);
	}

	/**
	 * Returns NO_REQUEST if nothing is queued, ILLEGAL if the head is not valid from currState,
	 * and otherwise removes the head and returns its commit result.
	 */
	private TransitResult resolveQueuedTransit(String deviceId, DeviceState currState, int revNum) {
		Queue<QueuedTransit> queuedTransits = pendingTransits.get(deviceId);
		if(queuedTransits == null || queuedTransits.isEmpty()) return TransitResult.NO_REQUEST.createResult(currState); //no queued transit request in queue
		QueuedTransit queuedTransit = queuedTransits.element();
		if(validTransitions.containsValue(currState, queuedTransit.targetState)) {
			queuedTransits.remove();
			return commitTransit(deviceId, queuedTransit.targetState, revNum, queuedTransit.callback, currState);
		} else return ILLEGAL.createResult(currState); //even the queued state is illegal
	}

	private void recordState(String deviceId, DeviceState state, int revNum) {
		stateByDevice.put(deviceId, Pair.of(state, revNum));
		Pair<String, DeviceState> pair = Pair.of(deviceId, state);
		synchronized (waitingQueues) {
			// Hands the state to every waiter registered on exactly this device and state, then
			// drops that registration.
			waitingQueues.forEachValue(pair, queue -> queue.add(state));
			waitingQueues.removeAll(pair);
		}
	}

	/**
	 * Unknown devices read as UNKNOWN_DEVICE at revision -1 without being added to the map.
	 */
	private Pair<DeviceState, Integer> getStateEntry(String deviceId) {
		return stateByDevice.getOrDefault(deviceId, defaultStateEntry);
	}

}
