/*
 * Keeps one minicap client per device id and drives its creation through a shared per-device state
 * machine. startClient resolves a cached DeviceWrapper, then createClient enqueues a SetUpTask.
 * That task's handlers call back into setUpClient, which builds a client or queues a retry.
 * Clients live in a map behind a LockedHolder, activeClients is pruned by a watchdog scheduled in
 * the constructor, and pendingKills carries process ids from removeClient to PsKillTask. shutdown
 * clears the running flag, which turns new set-ups into retries, then stops every client through
 * run on a background thread.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.logging.Logger;
import com.torlelin.logging.checks.Ensure;
import com.torlelin.utils.Attempt;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.LockedHolder;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ThrowingFunction;
import com.torlelin.utils.TriFunction;
import com.torlelin.utils.Values;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.utils.concurrent.TimeLimit;

import java.lang.ref.Reference;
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
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import static com.torlelin.device.android.minicap.ClientState.ALMOST_STOPPED;
import static com.torlelin.device.android.minicap.ClientState.FAILED_TO_CREATE;
import static com.torlelin.device.android.minicap.ClientState.RESTART_CREATING;
import static com.torlelin.device.android.minicap.ClientState.RETRY_TO_SET_UP;
import static com.torlelin.device.android.minicap.ClientState.RUNNING;
import static com.torlelin.device.android.minicap.ClientState.SET_UP;
import static com.torlelin.device.android.minicap.ClientState.START_CREATING;
import static com.torlelin.device.android.minicap.ClientState.STOPPED;
import static com.torlelin.device.android.minicap.ClientState.TERMINATED;
import static com.torlelin.device.android.minicap.ClientState.TO_RESTART;
import static com.torlelin.device.android.minicap.ClientState.TO_STOP;
import static com.torlelin.device.android.minicap.ClientState.UNKNOWN_DEVICE;

class MinicapRegistry implements ClientManager, Runnable {

    static final Logger LOG = Logger.getLogger(MinicapRegistry.class);
    static final ProcessRunner commandRunner = ProcessRunner.getInstance();
    /**
     * Copies the map's values into an array, so callers such as run can iterate after the read
     * lock is released.
     */
    private static final Function<Map<String, MinicapClient>, Object[]> clientValues = m -> m.values().toArray();

    /**
     * The map behind lockedClients; removeClient touches it directly, and only while holding the
     * write lock.
     */
    private final Map<String, MinicapClient> clients = new HashMap<>();
    private final LockedHolder<Map<String, MinicapClient>> lockedClients = new LockedHolder<>(clients);
    /**
     * Maps a device id to a soft reference to its wrapper, so a wrapper nobody else holds can be
     * reclaimed; ClientFactory then builds a new one on the next lookup.
     */
    private final LockedHolder<Map<String, Reference<DeviceWrapper>>> lockedRefs;
    private final TriFunction<Map<String, Reference<DeviceWrapper>>, String, ShellExecutor, DeviceWrapper> refFactory;
    /**
     * Synchronized so the watchdog can scan it while other threads add and remove clients.
     */
    final Set<MinicapClient> activeClients = Collections.synchronizedSet(new HashSet<>());
    /**
     * Maps a device id to pairs of a process id and a not-responding flag; removeClient records
     * them, PsKillTask consumes them, and newClient clears a device's entries after a successful
     * build.
     */
    final MapWithCollection<String, Pair<Integer, Boolean>> pendingKills = MapWithCollection.newListBased(HashSet::new);
    /**
     * Cleared only by shutdown; setUpClient and RetryHandler check it before creating or retrying.
     */
    final AtomicBoolean running = new AtomicBoolean(true);
    final StateMachine stateMachine = StateMachine.create();

    MinicapRegistry() {
        lockedRefs = new LockedHolder<>(new HashMap<>());
        refFactory = new ClientFactory(this);
        final InactiveClientReaper reaper = new InactiveClientReaper(this);
        // WATCHDOG_INTERVAL serves as both initial delay and period, so the first scan happens one
        // interval after construction.
        BackgroundExecutor.getInstance().scheduleWithFixedDelay("MinicapClient watchdog", reaper,
                MinicapClient.WATCHDOG_INTERVAL.toMillis(), MinicapClient.WATCHDOG_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void shutdown() {
        // Set before anything is stopped, so set-ups arriving meanwhile become retries instead of
        // new clients.
        running.set(false);
        final String s = getClass().getSimpleName() + ".perish() ";
        LOG.debug(() -> s + "has started");
        // Runs this object's run on a background thread and waits at most 20 seconds; a timeout is
        // only logged, and the stopping may still finish later.
        final Future<?> future = BackgroundExecutor.getInstance().submit("Minicap perish", this);
        long timeout = 20;
        try {
            future.get(timeout, TimeUnit.SECONDS);
            LOG.debug(() -> s + "has finished");
        } catch (InterruptedException ie) {
            LOG.error(() -> s + " has been interrupeted", ie);
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ee) {
            LOG.error(() -> s + " has ended up with an error", ee);
        } catch (TimeoutException te) {
            LOG.error(() -> s + " has not finished in " + timeout + "sec", te);
        }
    }

    @Override
    public void run() {
        // Snapshot taken under the read lock; the clients are then stopped without holding it.
        final Object[] clients = lockedClients.read(clientValues);
        if (clients == null || clients.length <= 0)
            return;
        for (final Object client : clients) {
            try {
                // Each client is stopped with TERMINATED in its own try block, so one failure does
                // not keep the rest running.
                MinicapClient.stopClient((MinicapClient) client, TERMINATED);
            } catch (Throwable t) {
                LOG.error(() -> "An error occurred while stopping client", t);
            }
        }
    }

    @Override
    public Client acquire(final String deviceId, ShellExecutor deviceWrapper) {
        // Resolving the wrapper first caches it in lockedRefs, where getDevice can find it later.
        getRef(deviceId, deviceWrapper);
        return getClient(deviceId);
    }

    public Client getClient(final String deviceId) {
        // The release in the finally block runs after stateOf whether the lookup returns normally
        // or a check fails.
        final ClientState state = stateMachine.stateOf(deviceId);
        try {
            final Client client = lockedClients.apply(Map::get, deviceId);
            // The checks report a mismatch between map and state: no client while RUNNING, or a
            // client while the device is in a state where none should exist, such as STOPPED or
            // FAILED_TO_CREATE.
            if (client == null) {
                Ensure.check(state != RUNNING, () -> "Registry contains no minicap client for device #" + deviceId + ", while it is in state RUNNING", LOG);
            } else {
                Ensure.check(!Values.isOneOf(state, STOPPED, SET_UP, RETRY_TO_SET_UP, START_CREATING, UNKNOWN_DEVICE,
                        RESTART_CREATING, ALMOST_STOPPED, FAILED_TO_CREATE, TERMINATED),
                        () -> "Registry contains a minicap client for device #" + deviceId + ", while it is in state " + state, LOG);
            }
            return client;
        } finally {
            stateMachine.release(deviceId);
        }
    }

    @Override
    public Client startClient(final String deviceId, final StepReporter options,
                              final DeviceSettings settings, IDevice device, ShellExecutor deviceWrapper) {
        return createClient(deviceId, options, settings, device, getRef(deviceId, deviceWrapper), null);
    }

    private Client createClient(final String deviceId, final StepReporter options, final DeviceSettings settings,
                                final IDevice device, ShellExecutor deviceWrapper, RestartInfo restart) {
        // A fresh start also passes ALMOST_STOPPED; a restart passes only the first three states.
        if (restart == null) {
            stateMachine.restrict(deviceId, TO_STOP, TO_RESTART, RESTART_CREATING, ALMOST_STOPPED);
        } else {
            stateMachine.restrict(deviceId, TO_STOP, TO_RESTART, RESTART_CREATING);
        }
        // An existing client is returned as is, so a second start for the same device creates
        // nothing.
        final Client client = getClient(deviceId);
        if (client != null) {
            return client;
        }
        final long start = System.currentTimeMillis();
        // With timeouts() of 30 s and start at T, deadline is T + 30000 ms; RetryHandler gives up
        // once a further retry interval would not end before it.
        final long deadline = start + settings.timeouts().toMillis();
        final ClientState state = restart == null ? START_CREATING : RESTART_CREATING;
        // A null restart selects START_CREATING, any other RESTART_CREATING; the task carries the
        // deadline and the restart info.
        final StateResult result = stateMachine.enqueueWithTask(state,
                -2, deviceId, new SetUpTask(this, deviceId, options, settings, device, restart, deviceWrapper, deadline));
        if (result.outcome == StateOutcome.OK) {
            return getClient(deviceId);
        }
        // After a non-OK outcome, a client is returned only if the state machine reports RUNNING
        // after this call; any other state yields null.
        final ClientState newState = stateMachine.transitionIfIn(deviceId, FAILED_TO_CREATE, RUNNING);
        return newState == RUNNING ? getClient(deviceId) : null;
    }

    void setUpClient(final String deviceId, final StepReporter options, final DeviceSettings settings,
                     final IDevice device, final RestartInfo restart, int attempts, ShellExecutor deviceWrapper) {
        // After shutdown has cleared the flag, a set-up becomes a retry with the attempt count
        // raised by one, so 2 becomes 3.
        if (running.get()) {
            newClient(deviceId, options, settings, device, restart, attempts, deviceWrapper);
        } else {
            stateMachine.enqueue(RETRY_TO_SET_UP, ++attempts, deviceId);
        }
    }

    void putClient(String deviceId, MinicapClient newClient) {
        lockedClients.apply(Map::put, deviceId, newClient);
    }

    Client removeClient(String deviceId, Client oldClient, Integer pendingVar, boolean processNotResponding) {
        try {
            lockedClients.writeLock();
            // A positive pendingVar is kept as a process to kill later; zero or a negative value
            // records nothing.
            if (pendingVar > 0) {
                pendingKills.add(deviceId, Pair.of(pendingVar, processNotResponding));
            }
            final Client client = clients.get(deviceId);
            // only remove the entry if it still belongs to the given client
            if (client == oldClient) {
                return clients.remove(deviceId);
            }
            // Returns the removed client, or whichever client now holds the slot, or null.
            return client;
        } finally {
            lockedClients.writeUnlock();
        }
    }

    Future<AtomicReference<Object>> submitPsGrep(final String grepName, final String deviceId, final TimeLimit timeout, ShellExecutor device) {
        return BackgroundExecutor.getInstance().submit("ps | grep minicap of #" + deviceId,
                new PsKillTask(this, deviceId, device, grepName, timeout));
    }

    Exception killProcess(final String pid, final String deviceId, final TimeLimit killTimeout,
                          final String grepName, final ShellExecutor deviceWrapper) {
        Exception exception = null;
        // StringUtils.trim returns null for null input, so serr is null whenever the shell call
        // yields null.
        String serr = runShell(deviceWrapper, "sh", "-f", "/data/local/tmp/minicap-devel/kill-9.sh", pid);
        // fall back to adb when the helper script produced no output
        if (serr == null) {
            final ProcessBuilder kb = new ProcessBuilder(commandRunner.getAdbPath(), "-s",
                    deviceId, "shell", "kill", "-9", pid);
            exception = commandRunner.runProcess(kb, killTimeout);
        }
        // exception stays null when the helper script produced output or adb returned no
        // exception; PsKillTask treats a null result as a successful kill.
        if (exception == null) {
            LOG.info(() -> "Previously running " + grepName + " process#" + pid + " has been killed on on device " + deviceId);
        } else {
            LOG.error(() -> "Failed to kill process#" + pid + " on device " + deviceId, exception);
        }
        return exception;
    }

    static String runShell(ShellExecutor executor, String... commands) {
        Attempt<String> result = Attempt.of(executor)
                .apply((ThrowingFunction<ShellExecutor, String, Throwable>) shell -> shell.execute(commands));
        return StringUtils.trim(result.get());
    }

    private MinicapClient newClient(final String deviceId, final StepReporter options,
                                    final DeviceSettings settings, final IDevice device,
                                    final RestartInfo restart, int attempts, ShellExecutor deviceWrapper) {
        try {
            final MinicapClient client = new ClientBuilder(deviceId, this, options, settings)
                    .build(restart, pendingKills, device, attempts, deviceWrapper);
            if(client != null) {
                pendingKills.removeAll(deviceId);
                return client;
            }
        } catch (NullPointerException e) {
            LOG.error(() -> "Null pointer exception while setting up a minicap client for device#" + deviceId, e);
        }
        stateMachine.enqueue(RETRY_TO_SET_UP, ++attempts, deviceId);
        return null;
    }

    private DeviceWrapper getRef(String deviceId, ShellExecutor device) {
        return lockedRefs.apply(refFactory, deviceId, device);
    }

    final ShellExecutor getDevice(String deviceId, ShellExecutor fallback) {
        // Returns the cached wrapper for the id, or fallback when the lookup and dereference yield
        // null.
        return Values.firstNonNull(Attempt.of(lockedRefs.apply(Map::get, deviceId))
                .apply((Function<Reference<DeviceWrapper>, DeviceWrapper>) Reference::get).get(), fallback);
    }

    private static String scaleSize(String size, double ratio) {
        // Parses, scales and rounds half up: "1081" with ratio 0.5 gives 540.5, rounded to "541";
        // a non-numeric size throws NumberFormatException.
        return String.valueOf(Math.round(Integer.valueOf(size) * ratio));
    }

    static void logStage(final String msg) {
        LOG.trace(() -> "Stage: " + msg);
    }

}
