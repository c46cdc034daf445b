/*
 * Pooled Thrift RPC client for a MajorTom server on localhost. createService returns proxies whose
 * calls become Invocation messages carrying a sequence number, the interface name, an optional
 * target object id, serialized arguments and, optionally, the caller's stack. Each call borrows a
 * GroundControlClient connection from a blocking queue of idle ones, the pool grows in the
 * background when the queue is empty, and the connection is returned afterwards. Connections that
 * fail a ping after a transport error are dropped. Local hooks can answer methods without a remote
 * call, and a repeating background task closes connections left idle for three minutes.
 */
package com.torlelin.major.tom;

import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.AppLogger;
import com.torlelin.major.tom.rpc.thrift.Invocation;
import com.torlelin.major.tom.rpc.thrift.InvocationResult;
import com.torlelin.major.tom.rpc.thrift.MajorTom;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.reflect.Reflection;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class MTClientSpokesman {
    /**
     * Default hook used by the one-argument constructor.
     */
    private static final IObjectMethodsHook NOT_IMPLEMENTED = new ObjectMethodsNonImplementedHook();
    /**
     * Static switch shared by all instances; on by default, so each invocation carries the
     * caller's stack until appendCallerStacktrace(false) is called.
     */
    private static final AtomicBoolean appendCallerStacktrace = new AtomicBoolean(true);

    final static AppLogger _log = AppLogger.getLogger(MTClientSpokesman.class);

    private final AtomicBoolean alive;

    private final AtomicLong counter;

    /**
     * Sent with every invocation to address one registered object on the server; null when built
     * through the one-argument constructor.
     */
    private final Serializable targetObjectId;

    private final List<IObjectMethodsHook> objectMethodHooks;

    /**
     * Idle connections ready to be borrowed; a connection sits here only while no call is using
     * it.
     */
    private final BlockingQueue<GroundControlClient> mAvailableClients = new LinkedBlockingQueue<>();
    /**
     * Every open connection, idle or busy, so close can also reach the ones currently lent out.
     */
    private final List<GroundControlClient> mAllClients = Collections.synchronizedList(new ArrayList<>());

    private final int mServerPort;

    /**
     * No target object id, no terminate hook, and the default hook.
     */
    public MTClientSpokesman(int serverPort) throws TTransportException {
        this(serverPort, null, false, NOT_IMPLEMENTED);
    }

    public MTClientSpokesman(int serverPort, Serializable targetObjectId, boolean hookTerminate, IObjectMethodsHook toStringHook) throws TTransportException {
        this.alive = new AtomicBoolean(false);
        this.counter = new AtomicLong(0);

        mServerPort = serverPort;

        // The first connection is opened eagerly, so a server that stays unreachable through
        // connectToServer's retries makes construction fail with TTransportException.
        addClient();

        // Marked alive only once the first connection exists.
        alive.compareAndSet(false, true);
        this.targetObjectId = targetObjectId;

        List<IObjectMethodsHook> list = new ArrayList<>();
        // The given hook goes first; handleMethodCall uses the first hook that claims a method, so
        // it wins over the terminate hook for any method both claim.
        list.add(toStringHook);
        if (hookTerminate) {
            list.add(new IObjectMethodsHook() {
                @Override
                public boolean isHooked(Method method) {
                    // A proxied method named terminateGroundControl closes this whole client
                    // instead of reaching the server, and the proxy returns null.
                    return method.getName().contentEquals("terminateGroundControl");
                }

                @Override
                public synchronized Object hook(Method method, Object[] args) {
                    MTClientSpokesman.this.close();
                    return null;
                }
            });
        }
        this.objectMethodHooks = Collections.synchronizedList(list);

        // The monitor holds only a weak reference to this instance, so the repeating schedule does
        // not keep it reachable.
        new GroundControlMonitor(this).startMonitoringAndCloseOldIdleClients(serverPort);

        _log.debug("A ground control listening to localhost:" + serverPort + " has been successfully initialized");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finalize() {
        // Releases the sockets of an instance that is collected without an explicit close.
        if (isAlive()) {
            _log.warn("GroundControl.finalize() is called for an alive object! It should have been closed prior to being gc-ed");
            close();
        }
    }

    /**
     * Closes all the Thrift-clients.
     */
    public void close() {
        // Only the first call closes; afterwards takeAvailableClient returns null, so ping reports
        // false and every invocation fails with TTransportException.
        if (alive.compareAndSet(true, false)) {
            try {
                // Busy connections are closed as well, because mAllClients also holds those
                // currently lent out.
                mAllClients.forEach(GroundControlClient::close);
            } catch (Exception e) {
                _log.error("An error in closing a GroundControlClient -> port#" + mServerPort, e);
            }
        }
    }

    public boolean isAlive() {
        return alive.get();
    }

    /**
     * Creates a proxy service to interact with one of the server's interfaces.
     * The class-loader is taken from the interface.
     *
     * @param interfaceClass the remote interface class, whose methods will be called from the local JVM required.
     * @return The service proxy.
     */
    public <T> T createService(Class<T> interfaceClass) {
        String interfaceClassName = interfaceClass.getName();

        return Reflection.newProxy(interfaceClass,
                (proxy, method, args) -> handleMethodCall(method, args,
                        interfaceClassName));
    }

    /**
     * Reports false without a ping when no connection can be borrowed, and always puts the
     * borrowed connection back.
     */
    boolean ping() throws TException {
        GroundControlClient controlClient = takeAvailableClient();
        if (controlClient == null)
            return false;
        try {
            return controlClient.getClient().ping();
        } finally {
            putBackAvailableClient(controlClient);
        }
    }

    /**
     * Performs a single remote call. This method is blocking.
     * Handling of mid-process transport failure follows this logic:
     * 1. Checking if the current client still answers a ping
     * 1.1 If it does, it is returned to the pool
     * 1.2 Else, it is dropped from the pool
     * In both cases the exception is rethrown.
     */
    private InvocationResult invoke(Invocation invocation) throws TException {
        GroundControlClient controlClient = takeAvailableClient();
        if (controlClient == null)
            throw new TTransportException("No available GroundControlClient -> port#" + mServerPort);
        try {
            InvocationResult result = controlClient.getClient().invoke(invocation);
            return result;
        } catch (TTransportException e) {
            try {
                if (!controlClient.getClient().ping()) {
                    mAllClients.remove(controlClient);
                    controlClient.close();
                    // Clearing the local makes the finally block skip putting the dead connection
                    // back in the queue.
                    controlClient = null;
                }
            } catch (Exception e1) {
                mAllClients.remove(controlClient);
                controlClient.close();
                controlClient = null;
            }
            throw e;
        } finally {
            putBackAvailableClient(controlClient);
        }
    }

    private Object handleMethodCall(Method method, Object[] args, String targetInterface) throws Throwable {
        // Hooks are tried in list order; a claimed method never reaches the server and gets no
        // sequence number.
        Optional<IObjectMethodsHook> hook = objectMethodHooks.stream().
                filter(h -> h.isHooked(method)).
                findFirst();

        if (hook.isPresent()) {
            return hook.get().hook(method, args);
        }

        Invocation invocation = new Invocation();
        InvocationResult invocationResult;
        try {
            // Numbered before logging, so the trace line, the error log and the server all see the
            // same number.
            invocation.setNum(counter.incrementAndGet());

            // For call 7 with arguments 1 and null the trace ends in run(1, null), with nulls
            // written as the word null.
            if (ArrayUtils.isEmpty(args)) {
                _log.traceLazy(() -> "RPC#" + invocation.num + ' ' + targetInterface + '.' + method.getName() + "()");
            } else {
                _log.traceLazy(() -> "RPC#" + invocation.num + ' ' + targetInterface + '.' + method.getName() + '(' +
                        Joiner.on(", ").useForNull("null").join(args) + ')');
            }

            invocation.setMethodName(method.getName());
            invocation.setTargetInterface(targetInterface);
            invocation.setTargetObjectId(targetObjectId);

            // The whole args array is serialized as one object; a failure is rethrown naming the
            // index of the argument at fault.
            if (method.getParameterCount() > 0) {
                try {
                    byte[] params = SerializationUtils.serialize(args);
                    invocation.setSerializedArguments(params);
                } catch (SerializationException e) {
                    throw refineSerializationException(e, args);
                }
            }
            if (appendCallerStacktrace.get()) {
                invocation.appendCallerStack(generateCallerStack());
            }
            invocationResult = invoke(invocation);
        } catch (Exception e) {
            _log.errorLazy(() -> "An exception occurred while trying to invoke " + targetInterface + '.' + methodDescriptionWithoutReturnType(method) + " //#" + invocation
                    .num, e);
            throw e;
        }

        // An InvocationTargetException from the server is unwrapped, so the caller sees the
        // exception the target method threw, with both stacks joined.
        if (invocationResult.isSetSerializedException()) {
            Throwable remoteException = SerializationUtils.deserialize(invocationResult.getSerializedException());
            if (remoteException instanceof InvocationTargetException) {
                remoteException = replaceInvocationTargetException((InvocationTargetException) remoteException);
            }
            throw remoteException;
        }

        try {
            // An unset result, as for void methods, yields null; a result that cannot be
            // deserialized is logged with its return type and rethrown.
            return invocationResult.isSetSerializedResult() ? SerializationUtils.deserialize(invocationResult.getSerializedResult()) : null;
        } catch (Exception e) {
            _log.errorLazy(() -> "An exception occurred while trying to deserialize the return value of " + method.getReturnType().getSimpleName() + ' ' + targetInterface + '.' + methodDescriptionWithoutReturnType(method) + " //#" + invocation.num, e);
            throw e;
        }
    }

    /**
     * Changes the target's stack in place so it reads: the remote frames, one marker frame with
     * class <MajorTom>, then the current thread's frames.
     */
    private static Throwable replaceInvocationTargetException(InvocationTargetException ite) {
        Throwable target = ite.getTargetException();

        List<StackTraceElement> stackTraceElements = new ArrayList<>(Arrays.asList(target.getStackTrace()));
        stackTraceElements.add(new StackTraceElement("<MajorTom>", "................", "................", 0));
        stackTraceElements.addAll(Arrays.asList(Thread.currentThread().getStackTrace()));
        target.setStackTrace(stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]));

        return target;
    }

    /**
     * Finds the first argument that is not Serializable or fails to serialize on its own; if none
     * is found the original exception is returned unchanged.
     */
    private SerializationException refineSerializationException(SerializationException e, Object[] args) {
        // Searching for the offending argument (i.e. passed by value but not serializable)
        int indexOfOffendingArg = -1;
        // Example: for args ("a", new Object()) the string serializes, the Object is not
        // Serializable, so index 1 is reported as Argument #1.
        for (int i = 0; i < args.length && indexOfOffendingArg < 0; i++) {
            if (args[i] instanceof Serializable) {
                // Not serializable?
                try {
                    SerializationUtils.serialize((Serializable) args[i]);
                } catch (SerializationException e2) {
                    indexOfOffendingArg = i;
                }
            } else {
                indexOfOffendingArg = i;
            }
        }

        if (indexOfOffendingArg < 0)
            return e;
        StringBuilder sb = new StringBuilder("(Argument #");
        sb.append(indexOfOffendingArg).append(")  ").append(e.getMessage()).append(" ; Consider to wrap it " +
                "with a subclass of either WeakDataPipeConsumerStub or StringDataPipeConsumerStub");

        return new SerializationException(sb.toString(), Funcs.defaultIfNull(e.getCause(), e));
    }

    /**
     * A method run taking a String and an int is rendered as run(String, int).
     */
    private static String methodDescriptionWithoutReturnType(Method method) {
        return method.getName() + '(' + Joiner.on(", ").join(Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).toArray()) + ')';
    }

    /**
     * Affects every instance in the JVM because the flag is static.
     */
    public static void appendCallerStacktrace(boolean append) {
        appendCallerStacktrace.set(append);
    }

    /**
     * Drops five innermost frames, e.g. a 12-frame stack yields the outer 7; a stack of five
     * frames or fewer is copied whole.
     */
    private static StackTraceElement[] generateCallerStack() {
        // Strip off the innermost stack-frames, which belong to this proxy's own call path
        int stripOffFromLeft = 5;
        StackTraceElement[] currentThreadStacktrace = Thread.currentThread().getStackTrace();
        int offset = currentThreadStacktrace.length <= stripOffFromLeft ? 0 : stripOffFromLeft;
        StackTraceElement[] callerStack = new StackTraceElement[currentThreadStacktrace.length - offset];

        System.arraycopy(currentThreadStacktrace, offset, callerStack, 0, callerStack.length);

        return callerStack;
    }

    private void putBackAvailableClient(GroundControlClient controlClient) {
        // Putting a connection back marks it idle and stamps the time that the old-idle check
        // compares against; null is skipped.
        if (controlClient != null)
            mAvailableClients.add(controlClient.setIdle());
    }

    private GroundControlClient takeAvailableClient() {
        if (!isAlive())
            return null;

        // An empty queue triggers one background attempt to open another connection; the poll
        // below then takes whichever connection is returned or created first.
        if (mAvailableClients.isEmpty()) {
            BackgroundExecutor.getInstance().submitNamedTask("Create a GroundControlClient -> port#" + mServerPort, this::addAdditionalClient);
        }
        try {
            // Waits at most 30 seconds; a timeout returns null, which invoke turns into a
            // TTransportException and ping into false.
            GroundControlClient client = mAvailableClients.poll(30, TimeUnit.SECONDS);
            return client == null ? null : client.setWorking();
        } catch (InterruptedException e) {
            _log.errorLazy(() ->"Failed to receive an available GroundControlClient connected to port " + mServerPort + " during 10s", e);
            close();
            return null;
        }
    }

    /**
     * Runs on the background executor; a connect failure is only logged, and a waiting poll then
     * depends on a busy connection being returned.
     */
    private void addAdditionalClient() {

        try {
            addClient();
            _log.debugLazy(() -> "Has created an additional GroundControlClient connected to port# " + mServerPort);
        } catch (TTransportException e) {
            _log.errorLazy(() -> "Failed to establish an additional connection to MajorTom server running on port + " + mServerPort, e);
        }
    }

    private void addClient() throws TTransportException {
        GroundControlClient client = new GroundControlClient(mServerPort);
        // Added to both collections: mAllClients so close reaches it, the queue so it can be
        // borrowed at once.
        mAllClients.add(client);
        mAvailableClients.add(client);
    }

    /**
     * Called by the monitor with the same three-minute period it is scheduled at.
     */
    void closeOldIdleClient(long oldIdleProbationPeriodMillis) {
        if (!isAlive()) {
            // Once this client is closed, the scheduled run throws instead of scanning the pool.
            throw new InternalException(null, "Just to terminate this re-scheduled task", "INTERNAL_ERROR");
        }

        try {
            // Put-back adds at the tail after stamping the time, so the head tends to be the
            // longest-idle connection; the scan stops at the first one still fresh.
            while (!mAvailableClients.isEmpty()) {
                // If the wait here blocks for too long, the task BackgroundExecutor.getInstance().scheduleNamedRepeating() will be accordingly delayed
                GroundControlClient controlClient = mAvailableClients.take();
                // Example: with a 180000 ms period at time 1000000 the cutoff is 820000, so a
                // connection last touched at 800000 is closed and one touched at 900000 is kept.
                long hasBeenIdleSince = System.currentTimeMillis() - oldIdleProbationPeriodMillis;
                if (controlClient != null) {
                    if (controlClient.hasBeenIdleSince(hasBeenIdleSince)) {
                        mAllClients.remove(controlClient);
                        controlClient.close();
                    } else {
                        mAvailableClients.add(controlClient);    // Put it back
                        break;  // We're done
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new InternalException(e, "Timeout in taking an available GroundControlClient -> port#" + mServerPort, "OPERATION_TIMED_OUT");
        }
    }

    /**
     * One Thrift socket connection with its client, plus the busy flag and last-touch time used
     * for pooling; the touch state is synchronized because the monitor reads it from another
     * thread.
     */
    private static class GroundControlClient {
        private static final int N_ATTEMPTS_TO_CONNECT = 3;
        private static final long SLEEP_TIME_BETWEEN_ATTEMPTS_TO_CONNECT = 500L;

        private final TSocket transport;
        private final MajorTom.Iface client;
        private long mLatestTouchTime;
        private boolean mWorking;

        GroundControlClient(int serverPort) throws TTransportException {
            transport = connectToServer(serverPort);
            TBinaryProtocol protocol = new TBinaryProtocol(transport);
            client = new MajorTom.Client(protocol);
            // Starts idle with a fresh timestamp, so a new connection counts as old-idle only
            // after a full period.
            setIdle();
        }

        /**
         * Tries up to three times, 500 ms apart, and rethrows the third failure; failures on
         * attempts 1 and 2 log two warnings and wait 1 s in total before attempt 3.
         */
        private static TSocket connectToServer(int serverPort) throws TTransportException {
            int numberOfAttemptsLeft = N_ATTEMPTS_TO_CONNECT;
            TSocket pipe = null;
            while (numberOfAttemptsLeft > 0 && pipe == null) {
                try {
                    pipe = new TSocket("localhost", serverPort);
                    pipe.open();
                } catch (TTransportException te) {
                    pipe.close();
                    pipe = null;
                    if (numberOfAttemptsLeft == 1) {
                        throw te;
                    } else {
                        --numberOfAttemptsLeft;
                        _log.warnLazy(() -> "Failed to connect to a MajorTom server's port# " + serverPort + ". An attempt to reconnect will take place in " + SLEEP_TIME_BETWEEN_ATTEMPTS_TO_CONNECT + "ms", te);
                        Waiter.sleep(SLEEP_TIME_BETWEEN_ATTEMPTS_TO_CONNECT);
                    }
                }
            }
            return pipe;
        }

        final void close() {
            if (transport != null)
                transport.close();
        }

        final MajorTom.Iface getClient() {
            return client;
        }

        final GroundControlClient setIdle() {
            return touch(false);
        }

        final GroundControlClient setWorking() {
            return touch(true);
        }

        /**
         * Both setters go through here so the flag and the timestamp always change together.
         */
        private synchronized GroundControlClient touch(boolean working) {
            mWorking = working;
            mLatestTouchTime = System.currentTimeMillis();
            return this;
        }

        final synchronized boolean hasBeenIdleSince(long hasBeenIdleSince) {
            // True only for an idle connection whose last touch is at or before the cutoff.
            return !mWorking && mLatestTouchTime <= hasBeenIdleSince;
        }
    }

    /**
     * Repeating task, first run and period both three minutes, that asks the spokesman to close
     * connections idle for at least that long.
     */
    private static class GroundControlMonitor implements Runnable {
        private static final long OLD_IDLE_PROBATION_PERIOD_MS = 3 * 60 * 1000L;   // 3 minutes

        private final Reference<MTClientSpokesman> ref;

        GroundControlMonitor(MTClientSpokesman groundControlwithPool) {
            this.ref = new WeakReference<>(groundControlwithPool);
        }

        void startMonitoringAndCloseOldIdleClients(int serverPort) {
            BackgroundExecutor.getInstance().scheduleNamedRepeating("Close old idle GroundControlClient -> port#" + serverPort, this, OLD_IDLE_PROBATION_PERIOD_MS, OLD_IDLE_PROBATION_PERIOD_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            ref.get().closeOldIdleClient(OLD_IDLE_PROBATION_PERIOD_MS);
        }
    }
}
