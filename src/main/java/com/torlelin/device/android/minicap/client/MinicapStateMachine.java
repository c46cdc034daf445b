/*
 * Drives each device through the DeviceState2 lifecycle, with a revision number that must rise on
 * every committed change. Three tables rule the moves: allowed pairs commit at once, queued pairs
 * may be parked as pending requests, and no-op pairs are refused without a trace log. Each transit
 * path takes the write lock and looks up the device's state, history and revision. When the move
 * is accepted it ends in commitTransit, which stores the new triple, wakes threads waiting in
 * awaitAnyState, and submits the callback or default handler. Pending requests are tried before a
 * direct transit, and also by tryAdvance.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ReadWriteGuard;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import static com.torlelin.device.android.minicap.client.DeviceState2.*;
import static com.torlelin.device.android.minicap.client.TransitResult.*;

/**
 * Tracks the minicap state of each device, guarding all reads and transitions with a read/write lock.
 * A committed transition spawns a background task when a callback or a default processor exists for
 * the new state.
 */
class MinicapStateMachine {
    /**
     * Passed as the revision to requestTransit to skip the staleness check.
     */
    static final int NO_REVISION_CHECK = -2;
    private static final com.torlelin.utils.LazyValue<MinicapStateMachine> initializer = com.torlelin.utils.LazyValue.of(MinicapStateMachine::new);
    /**
     * Returned for devices with no entry. Its revision of -1 lets the first transit commit with
     * revision 0 or higher.
     */
    private static final Triple<DeviceState2, List<Object>, Integer> UNKNOWN_DEVICE_INFO = Triple.of(UNKNOWN_DEVICE,
                                                                                                     null,
                                                                                                     -1);
    /**
     * Prefix line that separates one transition's stack frames from the older history, and marks
     * where trimming may cut.
     */
    private static final String STACK_MARKER = "       ^ ";
    /**
     * Frame count used when capturing a caller's stack for history and log messages.
     */
    private static final int STACK_WINDOW = 6;
    /**
     * Moves that commit at once when the revision check passes.
     */
    private final MapWithCollection<DeviceState2, DeviceState2> allowedTransits = MapWithCollection.newSetBased(HashSet::new);
    /**
     * Moves that a request may ask for; those not also in the allowed table are queued until
     * drained.
     */
    private final MapWithCollection<DeviceState2, DeviceState2> queuedTransits = MapWithCollection.newSetBased(HashSet::new);
    /**
     * Moves refused like illegal ones, but without the trace log entry.
     */
    private final MapWithCollection<DeviceState2, DeviceState2> noOpTransits = MapWithCollection.newSetBased(HashSet::new);
    /**
     * Per device: the current state, call history and committed revision. Written only under the
     * write lock, through commitTransit.
     */
    private final Map<String, Triple<DeviceState2, List<Object>, Integer>> deviceInfos = new HashMap<>();
    /**
     * FIFO of pending requests per device; only the head is ever considered for draining.
     */
    private final Map<String, Queue<PendingRequest>> pendingRequests = new HashMap<>();
    /**
     * Queues of waiting threads, keyed by device and awaited state. It is guarded by its own
     * monitor because awaitStates registers under the read lock, which many threads can hold at
     * once.
     */
    private final MapWithCollection<Pair<String, DeviceState2>, BlockingQueue<DeviceState2>> waitersByKey = MapWithCollection.newSetBased(HashSet::new);
    private final ReadWriteGuard stateLock = new ReadWriteGuard();
    private final AtomicReference<IMinicapClientCustomization> customizationRef = new AtomicReference<>();

    /**
     * Populates the three tables. A pair present in both the allowed and queued tables, such as
     * STOPPED to START_CREATING, commits at once when requested.
     */
    private MinicapStateMachine() {
        allowedTransits.add(UNKNOWN_DEVICE, START_CREATING);

        allowedTransits.add(STOPPED, START_CREATING);
        allowedTransits.add(ALMOST_STOPPED, RESTART_CREATING);
        allowedTransits.add(STOPPED, RESTART_CREATING);
        allowedTransits.add(START_CREATING, SET_UP);
        allowedTransits.add(RESTART_CREATING, SET_UP);
        allowedTransits.add(RETRY_TO_SET_UP, SET_UP);
        allowedTransits.add(RETRY_TO_SET_UP, FAILED_TO_CREATE);
        allowedTransits.add(FAILED_TO_CREATE, UNKNOWN_DEVICE);
        allowedTransits.add(SET_UP, RUNNING);
        allowedTransits.add(SET_UP, TO_STOP);
        allowedTransits.add(SET_UP, RETRY_TO_SET_UP);
        allowedTransits.add(RUNNING, TO_STOP);
        allowedTransits.add(RUNNING, TO_RESTART);
        allowedTransits.add(TO_RESTART, ALMOST_STOPPED);
        allowedTransits.add(TO_STOP, ALMOST_STOPPED);
        allowedTransits.add(ALMOST_STOPPED, STOPPED);
        allowedTransits.add(TO_STOP, RETRY_TO_SET_UP);
        allowedTransits.add(TO_STOP, TERMINATED);

        queuedTransits.add(RUNNING, TO_RESTART);
        queuedTransits.add(SET_UP, TO_RESTART);
        queuedTransits.add(UNKNOWN_DEVICE, START_CREATING);
        queuedTransits.add(RETRY_TO_SET_UP, START_CREATING);
        queuedTransits.add(SET_UP, START_CREATING);
        queuedTransits.add(TO_RESTART, START_CREATING);
        queuedTransits.add(TO_STOP, START_CREATING);
        queuedTransits.add(STOPPED, START_CREATING);
        queuedTransits.add(RETRY_TO_SET_UP, RESTART_CREATING);
        queuedTransits.add(SET_UP, RESTART_CREATING);
        queuedTransits.add(TO_RESTART, RESTART_CREATING);
        queuedTransits.add(TO_STOP, RESTART_CREATING);
        queuedTransits.add(STOPPED, RESTART_CREATING);
        queuedTransits.add(ALMOST_STOPPED, RESTART_CREATING);

        noOpTransits.add(TO_STOP, TO_STOP);
        noOpTransits.add(STOPPED, TO_STOP);
        noOpTransits.add(ALMOST_STOPPED, TO_STOP);
        noOpTransits.add(RETRY_TO_SET_UP, RETRY_TO_SET_UP);
        noOpTransits.add(UNKNOWN_DEVICE, TO_STOP);
        noOpTransits.add(UNKNOWN_DEVICE, RETRY_TO_SET_UP);
    }

    public static MinicapStateMachine getInstance() {
        return initializer.get();
    }

    public DeviceState2 getState(MinicapClient client) {
        return stateLock.readWith(this::getDeviceInfo, client.deviceId).getLeft();
    }

    /**
     * Leaves the read lock held, so every call must be paired with unlockState. That method
     * ignores the id because one lock covers all devices.
     */
    @SuppressWarnings("WeakerAccess")
    DeviceState2 lockAndGetState(String deviceId) {
        stateLock.readLock();
        return getDeviceInfo(deviceId).getLeft();
    }

    @SuppressWarnings("WeakerAccess")
    void unlockState(String deviceId) {
        stateLock.readUnlock();
    }

    public DeviceState2 awaitAnyState(String deviceId, DeviceState2... foreignState) {
        return awaitStates(deviceId, setFromArray(foreignState));
    }

    /**
     * The state check and the queue registration happen in one read-lock hold, while transitions
     * need the write lock, so a state committed in between cannot be missed. Example: waiting for
     * RUNNING while in SET_UP registers the queue under (id, RUNNING); the commit to RUNNING adds
     * RUNNING to the queue, and take returns it.
     */
    private DeviceState2 awaitStates(String deviceId, Iterable<DeviceState2> terminalStates) {
        BlockingQueue<DeviceState2> queue;
        DeviceState2 currentState = lockAndGetState(deviceId);
        try {
            for (DeviceState2 state : terminalStates) {
                if (currentState == state) {
                    return state;
                }
            }

            queue = new LinkedBlockingQueue<>();
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (waitersByKey) {
                for (DeviceState2 terminalstate : terminalStates) {
                    waitersByKey.add(Pair.of(deviceId, terminalstate), queue);
                }
            }
        } finally {
            unlockState(deviceId);
        }
        try {
            return queue.take();
        } catch (InterruptedException e) {
            // An interrupt while blocked is reported as the INTERRUPTED state rather than thrown.
            return INTERRUPTED;
        } finally {
            // Removes the queue from every key it was added under, including keys whose state
            // never arrived.
            unregisterWaiter(deviceId, terminalStates, queue);
        }
    }

    private void unregisterWaiter(String deviceId,
                                  Iterable<DeviceState2> states,
                                  BlockingQueue<DeviceState2> queue) {
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (waitersByKey) {
            for (DeviceState2 state : states) {
                waitersByKey.remove(Pair.of(deviceId, state), queue);
            }
        }
    }

    @SuppressWarnings("unused")
    DeviceState2 awaitOtherStates(String deviceId, DeviceState2... missingState) {
        // Waits for any state except the given ones. setFromArray yields a fresh mutable set, so
        // removing from it affects nothing else.
        Set<DeviceState2> otherThan = setFromArray(DeviceState2.values());
        otherThan.removeAll(setFromArray(missingState));
        return awaitStates(deviceId, otherThan);
    }

    /**
     * Every public transit variant reduces to transitIfRevCurrent. Passing revNum twice means the
     * move needs the stored revision to be below revNum, and then records revNum itself.
     */
    public TransitResult transitWithProcessor(DeviceState2 dest,
                                              int revNum,
                                              MinicapClient mcc,
                                              DeviceStateHandler processor) {
        return transitIfRevCurrent(dest,
                                   revNum,
                                   revNum,
                                   mcc.deviceId,
                                   rn -> processor.process(mcc, rn));
    }

    public TransitResult transitWithCallback(DeviceState2 dest,
                                             int revNum,
                                             MinicapClient mcc,
                                             RevisionCallback callback) {
        return transitIfRevCurrent(dest, revNum, revNum, mcc.deviceId, callback);
    }

    public TransitResult transitOnIdWithProcessor(DeviceState2 dest,
                                                  int revNum,
                                                  String deviceId,
                                                  DeviceIdStateHandler processor) {
        return transitIfRevCurrent(dest, revNum, revNum, deviceId, rn -> processor.process(deviceId,
                                                                                           rn));
    }

    public TransitResult transitOnIdWithCallback(DeviceState2 dest,
                                                 int revNum,
                                                 String deviceId,
                                                 RevisionCallback callback) {
        return transitIfRevCurrent(dest, revNum, revNum, deviceId, callback);
    }

    /**
     * Here the revision that gates the move and the revision stored on commit can differ.
     */
    public TransitResult transitOnIdWithRev(DeviceState2 dest,
                                            int revNum,
                                            int actualRevision,
                                            String deviceId) {
        return transitIfRevCurrent(dest, revNum, actualRevision, deviceId, null);
    }

    public TransitResult transitOnId(DeviceState2 dest, int revNum, String deviceId) {
        return transitIfRevCurrent(dest, revNum, revNum, deviceId, null);
    }

    public TransitResult transitOnDevice(DeviceState2 dest, int revNum, MinicapClient mcc) {
        return transitIfRevCurrent(dest, revNum, revNum, mcc.deviceId, null);
    }

    public TransitResult transitOnDeviceWithRev(DeviceState2 dest,
                                                int revNum,
                                                int actualRevision,
                                                MinicapClient mcc) {
        return transitIfRevCurrent(dest, revNum, actualRevision, mcc.deviceId, null);
    }

    /**
     * Commits the head pending request if it is allowed from the current state, using the stored
     * revision plus one; otherwise it reports STAYED with the unchanged state. Example: a
     * TO_RESTART queued while in SET_UP is committed by this call once the device is RUNNING.
     */
    @SuppressWarnings("UnusedReturnValue")
    public TransitResult tryAdvance(MinicapClient mcc) {
        DeviceState2 state;
        TransitResult result;
        stateLock.writeLock();
        try {
            Triple<DeviceState2, List<Object>, Integer> stateInfo = getDeviceInfo(mcc.deviceId);
            state = stateInfo.getLeft();
            result = drainNextRequest(mcc.deviceId, state, stateInfo.getRight() + 1);
            if (result.hasOutcome(TRANSITED)) {
                return result;
            }
        } finally {
            stateLock.writeUnlock();
        }

        return STAYED_OUTCOME.withState(state);
    }

    /**
     * Register a request to move to the given {@code dest}ination state, and run the specified {@code callback}
     * once the subject device is on this state. The move happens at once when it is allowed from the current
     * state, otherwise the request is queued.
     *
     * @param dest           A state to move to
     * @param actualRevision The request is ignored unless the current revision is below it
     *                       ({@link #NO_REVISION_CHECK} skips this check)
     * @param mcc            The client managing the device for which you want to register the request
     * @param callback       Callback to process the state after switching to it
     * @return Instantaneous result of the request
     */
    public TransitResult requestTransit(DeviceState2 dest,
                                        int actualRevision,
                                        MinicapClient mcc,
                                        RevisionCallback callback) {
        return queueOrReject(dest, actualRevision, mcc.deviceId, callback);
    }

    @SuppressWarnings("WeakerAccess")
    TransitResult requestTransitOnId(DeviceState2 dest,
                                     int actualRevision,
                                     String deviceId,
                                     RevisionCallback callback) {
        return queueOrReject(dest, actualRevision, deviceId, callback);
    }

    /**
     * Returns TRANSITED with the destination both when the move commits now and when it is only
     * queued, so the outcome does not show whether the move has happened yet. An immediate commit
     * records the stored revision plus one, not actualRevision.
     */
    private TransitResult queueOrReject(DeviceState2 dest,
                                        int actualRevision,
                                        String deviceId,
                                        RevisionCallback callback) {
        stateLock.writeLock();
        try {
            Triple<DeviceState2, List<Object>, Integer> triple = getDeviceInfo(deviceId);
            DeviceState2 currentState = triple.getLeft();
            // A request is stale once the stored revision has reached actualRevision. For example,
            // a stored 3 with actualRevision 3 is ignored, while 4 passes.
            if (actualRevision != NO_REVISION_CHECK && triple.getRight() >= actualRevision) {
                MinicapClientManager._log.trace(() -> "Ignore belated future state-change request " + currentState + " -> " + dest + " for #" + deviceId + " (current revNum=" + triple.getRight() + " >= " + actualRevision + ')' + historySuffix(
                        STACK_WINDOW + 1,
                        deviceId));
                return ILLEGAL_OUTCOME.withState(currentState);
            }
            if (!queuedTransits.containsValue(currentState, dest)) {
                MinicapClientManager._log.debug(() -> "Illegal future transit attempt for #" + deviceId + " : " + currentState + " -> " + dest + historySuffix(
                        STACK_WINDOW + 1,
                        deviceId));
                return ILLEGAL_OUTCOME.withState(currentState);
            }
            // Example: from STOPPED, START_CREATING is both queued-legal and allowed, so it
            // commits here; from TO_STOP it is only queued.
            if (allowedTransits.containsValue(currentState, dest)) {
                return commitTransit(deviceId,
                                     dest,
                                     triple.getRight() + 1,
                                     callback,
                                     currentState,
                                     null);
            }
            Queue<PendingRequest> requests = pendingRequests.get(deviceId);
            TransitResult toReturn = TRANSITED.withState(dest);
            if (requests == null) {
                requests = new LinkedList<>();
                pendingRequests.put(deviceId, requests);
            } else if (!requests.isEmpty()) {
                // Only the head is compared, so a duplicate of a later entry is still appended.
                if (dest == requests.element().targetState) {
                    return toReturn;
                }
            }
            // The caller's frames are captured now, so the history written on a later drain points
            // at the requester rather than the draining thread.
            List<StackTraceElement> stackTrace = captureStackTrace(4);
            requests.add(new PendingRequest(dest, callback, stackTrace));
            return toReturn;
        } finally {
            stateLock.writeUnlock();
        }
    }

    /**
     * A move must be allowed and the stored revision below expectedRev. The head pending request
     * is then tried first at the stored revision plus one, and dest is committed at actualRevision
     * only if that request does not commit. Example: on an unknown device (revision -1),
     * START_CREATING with revision 0 commits; a following SET_UP with revision 0 is then ignored
     * as belated, while revision 1 passes.
     */
    private TransitResult transitIfRevCurrent(DeviceState2 dest,
                                              int expectedRev,
                                              int actualRevision,
                                              String deviceId,
                                              RevisionCallback callback) {
        stateLock.writeLock();
        try {
            DeviceState2 prevState;
            int currentRev;
            Triple<DeviceState2, List<Object>, Integer> triple = getDeviceInfo(deviceId);
            prevState = triple.getLeft();
            if (allowedTransits.containsValue(prevState, dest)) {
                currentRev = triple.getRight();
                if (currentRev >= expectedRev) {
                    MinicapClientManager._log.debug(() -> "Ignore belated state change " + prevState + " -> " + dest + " for #" + deviceId + " (current revNum=" + currentRev + " >= " + expectedRev + ')' + historySuffix(
                            STACK_WINDOW + 1,
                            deviceId));
                    return ILLEGAL_OUTCOME.withState(prevState);
                }
                // A committed pending request wins, and the requested dest is dropped for this
                // call.
                TransitResult result = drainNextRequest(deviceId, prevState, currentRev + 1);
                if (result.hasOutcome(TRANSITED)) {
                    return result;
                }
            } else if (!noOpTransits.containsValue(prevState, dest)) {
                MinicapClientManager._log.trace(() -> "Illegal transit attempt for #" + deviceId + " : " + prevState + " -> " + dest + historySuffix(
                        STACK_WINDOW + 1,
                        deviceId));
                return ILLEGAL_OUTCOME.withState(prevState);
            } else {
                return ILLEGAL_OUTCOME.withState(prevState);
            }

            return commitTransit(deviceId, dest, actualRevision, callback, prevState, null);
        } finally {
            stateLock.writeUnlock();
        }
    }

    /**
     * Runs under the write lock held by its callers. An explicit callback takes precedence over
     * the state's default handler for this device. The chosen task runs on the background executor
     * with the committed revision, so by the time it runs the state may have moved on.
     */
    private TransitResult commitTransit(String deviceId, DeviceState2 dest, int actualRevNum,
                                        RevisionCallback callback,
                                        DeviceState2 prev,
                                        List<StackTraceElement> stackTrace) {
        List<Object> history = recordHistory(deviceId, dest, actualRevNum, stackTrace);

        Runnable stateProcessingTask;
        if (callback == null) {
            DeviceIdStateHandler processor = dest.getDefaultProcessor(deviceId);
            if (processor != null) {
                stateProcessingTask = () -> processor.process(deviceId, actualRevNum);
            } else stateProcessingTask = null;
        } else {
            stateProcessingTask = () -> callback.run(actualRevNum);
        }

        if (stateProcessingTask != null) {
            // The task name is the device id, the state in brackets and the revision, for example
            // serial[RUNNING]#4.
            BackgroundExecutor.getInstance()
                              .submitNamedTask(deviceId + '[' + dest + "]#" + actualRevNum,
                                               stateProcessingTask);
        }

        MinicapClientManager._log.debug(() -> "Minicap-state change of #" + deviceId + " : " + prev + " -> " + dest + " //rev#" + actualRevNum);
        traceTransit(() -> formatHistory(history));
        return TRANSITED.withState(dest);
    }

    @SuppressWarnings("UnusedReturnValue")
    MinicapStateMachine setCustomization(IMinicapClientCustomization customizations) {
        customizationRef.set(customizations);
        return this;
    }

    /**
     * Transition histories are logged at debug level when the customization asks for FSM tracing,
     * and at trace level otherwise.
     */
    private void traceTransit(Supplier<String> messageGetter) {
        IMinicapClientCustomization customizations = customizationRef.get();
        if (customizations != null && customizations.toTraceFsmTransitions()) {
            MinicapClientManager._log.debug(messageGetter);
        } else {
            MinicapClientManager._log.trace(messageGetter);
        }
    }

    private static String formatHistory(List<Object> history) {
        return "; Call history:\n" + Joiner.on(System.getProperty("line.separator")).join(history);
    }

    /**
     * Builds a history with a freshly captured stack for a log message, without storing it.
     */
    private String historySuffix(int keepLines, String deviceId) {
        return formatHistory(buildHistory(deviceId, (List<StackTraceElement>) null, keepLines));
    }

    /**
     * Returns NO_REQUEST when the queue is absent or empty. Returns ILLEGAL when the head cannot
     * move from prev; the head then stays queued, and the entries behind it wait too. Otherwise
     * the head is removed and committed at newRev.
     */
    private TransitResult drainNextRequest(String deviceId, DeviceState2 prev, int newRev) {
        Queue<PendingRequest> requests = pendingRequests.get(deviceId);
        if (CollectionUtils.isEmpty(requests)) {
            return NO_REQUEST_OUTCOME.withState(prev);
        }
        PendingRequest request = requests.element();
        if (allowedTransits.containsValue(prev, request.targetState)) {
            requests.remove();
            return commitTransit(deviceId,
                                 request.targetState,
                                 newRev,
                                 request.callback,
                                 prev,
                                 request.stackTrace);
        } else return ILLEGAL_OUTCOME.withState(prev);
    }

    /**
     * The new triple is stored and waiters are notified in one step. Each waiting queue for this
     * device and state receives the state once, and the key is then cleared, so a registration
     * wakes at most once.
     */
    private List<Object> recordHistory(String deviceId,
                                       DeviceState2 dest,
                                       int actualRevNum,
                                       List<StackTraceElement> stackTrace) {
        List<Object> history = buildHistory(deviceId, stackTrace, STACK_WINDOW - 1);

        deviceInfos.put(deviceId, Triple.of(dest, history, actualRevNum));
        Pair<String, DeviceState2> key = Pair.of(deviceId, dest);
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (waitersByKey) {
            waitersByKey.forEachValue(key, q -> q.add(dest));
            waitersByKey.removeAll(key);
        }
        return history;
    }

    /**
     * The result is newest first: the stack frames, then a marker, then the kept older history.
     * Once the older history passes 20 entries, it is cut after the last marker at or before index
     * 20. With markers at 7 and 14 in a 25-entry history, entries 15 to 24 remain. With no such
     * marker the search ends at -1, and everything is kept.
     */
    private List<Object> buildHistory(String deviceId,
                                      List<StackTraceElement> stackTrace,
                                      int keepLines) {
        final int fullHistorySize = 20;
        List<Object> stateHistory = new ArrayList<>(32);
        List<Object> previousHistory = ConcurrencyUtils.plain(deviceInfos.get(deviceId))
                                                       .mapOr(Triple::getMiddle, stateHistory)
                                                       .get();
        if (previousHistory.size() > fullHistorySize) {
            // keep only the part of the older history that starts at a marker line
            int summaryStartPos = fullHistorySize;
            while (summaryStartPos >= 0 && !previousHistory.get(summaryStartPos).toString().startsWith(
                    STACK_MARKER)) {
                --summaryStartPos;
            }
            for (int i = summaryStartPos + 1; i < previousHistory.size(); ++i) {
                stateHistory.add(previousHistory.get(i));
            }
        } else {
            stateHistory.addAll(previousHistory);
        }

        // A stack captured at request time is reused; otherwise one is captured now.
        stackTrace = Funcs.getOrSupply(stackTrace, () -> captureStackTrace(keepLines));
        if (!stateHistory.isEmpty()) {
            stateHistory.add(0, STACK_MARKER);
        }
        stateHistory.addAll(0, stackTrace);
        return stateHistory;
    }

    /**
     * Keeps the first unbroken run of frames outside this class: leading frames of this class are
     * skipped, and collection stops at the next frame of this class. The class-name check is a
     * substring match, so lambdas and nested classes of this class also count as inside it.
     */
    private static List<StackTraceElement> captureStackTrace(int keepLines) {
        final List<StackTraceElement> allElements = Funcs.getCallerLocation(keepLines,
                                                                            keepLines + STACK_WINDOW);
        List<StackTraceElement> elements = new ArrayList<>();
        boolean added = false;
        for (StackTraceElement element : allElements) {
            if (!element.getClassName().contains(MinicapStateMachine.class.getName())) {
                elements.add(element);
                added = true;
            } else if (added) {
                break;
            }
        }
        return elements;
    }

    private Triple<DeviceState2, List<Object>, Integer> getDeviceInfo(String deviceId) {
        return deviceInfos.getOrDefault(deviceId, UNKNOWN_DEVICE_INFO);
    }
}
