/*
 * Talks to an instrumentation server on an Android device over a socket, sending one JSON command
 * per line and reading one JSON reply line. Each operation reconnects through the subclass's init
 * when needed, builds a Command and sends it through sendCommandWithTimeout. That method holds
 * commandLock for the write and a bounded wait while a pooled ResponseLineReader reads the reply.
 * A late reply has its read cancelled, and a failed status becomes an InternalException. The
 * connected flag is set by subclasses once connected and cleared on I/O errors, exit and close; it
 * drives reconnection.
 */
package com.torlelin.device.android.instrumentation;

import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.InstrumentationApi;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.context.LogContext;
import com.torlelin.utils.StringHolder;
import com.torlelin.utils.Waiter;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InstrumentationConnection implements InstrumentationApi {

    public static final String NATIVE_TARGET = "native";
    protected static Logger _log = LoggerFactory.getLogger(InstrumentationConnection.class);
    protected Socket socket = null;
    protected BufferedReader reader = null;
    protected BufferedWriter writer = null;
    /**
     * Created lazily on the first command and reused; reader tasks and cancellers both run on it.
     */
    private ExecutorService executor = null;
    /**
     * Serialises commands so one caller's write and wait for its reply cannot interleave with
     * another's; the lock is non-fair.
     */
    private Lock commandLock = new ReentrantLock(false);

    /**
     * Base wait for a reply; sendCommand adds 300 to it.
     */
    protected int timeout;
    /**
     * False until a subclass finishes init; ensureConnected re-runs init whenever it is false.
     */
    protected AtomicBoolean connected = new AtomicBoolean(false);
    protected PortForwarder forwarder = null;
    /**
     * Guards opening and closing; the subclass's init and close both take it, so the two never
     * overlap.
     */
    protected Object connectionLock = new Object();

    /**
     * Reconnects lazily with launch false, so a resumed connection does not start the app again.
     * Only an IOException is logged here; other init failures propagate to the caller.
     */
    protected void ensureConnected() {
        if (!connected.get()) {
            try {
                // an IOException may be thrown without being declared
                if (false) {
                    throw (IOException) null;
                }
                init(false);
            } catch (IOException e) {
                _log.error("Could not to resume instrumentation connection", e);
            }
        }
    }

    /**
     * Asks for the view hierarchy, adding the extended parameter when requested. A failed status
     * is treated as no instrumented views and yields null, as does a missing reply.
     */
    @Override
    public String dump(boolean extended) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("dump");
        if (extended) {
            command.setParameters(new String[]{"extended"});
        }
        try {
            Result result = sendCommand(command);
            return result != null ? result.getMessage() : null;
        } catch (InternalException ie) {
            _log.warn("No instrumented views found");
            return null;
        }
    }

    /**
     * Never throws. The reply message comes back with the error flag false, and any exception,
     * including a failed status, comes back as its message with the flag true.
     */
    @Override
    public OperationResult findElement(String className, int x, int y, int w, int h, String operation, String... parameters) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("operation");
        command.setOperation(operation);
        command.setClassName(className);
        command.setX(x);
        command.setY(y);
        command.setW(w);
        command.setH(h);
        command.setParameters(parameters);
        try {
            String result = sendCommand(command).getMessage();
            return new OperationResult(result, false);
        } catch (Exception e) {
            return new OperationResult(e.getMessage(), true);
        }
    }

    /**
     * Waits timeout plus 300, so a timeout of 5000 gives 5300. An IOException escaping writeLine
     * marks the connection down so the next call reconnects, and it is rethrown as an
     * InternalException.
     */
    private Result sendCommand(Command command) {
        try {
            // writeLine rethrows an IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            return this.sendCommandWithTimeout(command, this.timeout + 300);
        } catch (IOException e) {
            this.markDisconnected();
            throw new InternalException(e, "Unable to read write ", "OPERATION_FAILURE");
        }
    }

    /**
     * Only one caller at a time gets past commandLock. The reply is read on a pool thread so the
     * wait can be bounded, and if the wait ends with the reader still blocked, a canceller is
     * submitted. Parsing happens after the lock is released. A reply with a false status throws
     * InternalException carrying the server's message and cause type.
     */
    protected Result sendCommandWithTimeout(Command command, int wait) {
        if (command == null) {
            throw new InternalException(null, "Cannot send null command", "INTERNAL_ERROR");
        }
        String json = new Gson().toJson(command);
        final StringHolder holder = new StringHolder();
        _log.debug("write json: " + json);
        commandLock.lock();
        try {
            writeLine(json);
            if (executor == null) {
                executor = Executors.newCachedThreadPool();
            }
            final Waiter waitHandle = new Waiter();
            final AtomicBoolean running = new AtomicBoolean(true);
            Future<?> newFuture = executor.submit(new ResponseLineReader(this, holder, running, waitHandle));
            try {
                waitHandle.waitFor(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                _log.error("instrumentation read/write exception", e);
            }
            // The reader clears this flag when it finishes, so true here means no reply arrived
            // within the wait.
            if (running.get()) {
                executor.submit(new ResponseReadCanceller(this, newFuture));
            }
        } finally {
            commandLock.unlock();
        }
        // A null parse result is returned as is; callers such as dump and invoke map it to null.
        Result result = new Gson().fromJson(holder.toString(), Result.class);
        if (result != null && !result.isStatus()) {
            throw new InternalException(null, result.getMessage(), result.getCauseType());
        }
        return result;
    }

    protected String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * Appends the line terminator the server reads by and flushes at once, so the command is out
     * before the reply wait starts. An IOException escapes unchecked through sneakyThrow.
     */
    protected void writeLine(String json) {
        try {
            writer.write(json + "\n");
            writer.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only clears the flag; the socket stays open until the next init or close calls
     * closeConnection.
     */
    protected void markDisconnected() {
        connected.set(false);
    }

    /**
     * Asks the server to exit and marks the connection down on success; any failure is swallowed.
     * It does not reconnect first.
     */
    public void sendExit() {
        Command command = new Command();
        command.setCommand("exit");
        try {
            sendCommand(command);
            connected.set(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes both the instance monitor and connectionLock, the same pair the subclass's init takes,
     * so a close cannot run in the middle of a connect.
     */
    @Override
    public synchronized void close() {
        synchronized (connectionLock) {
            closeConnection();
            connected.set(false);
        }
    }


    /**
     * Closes each resource quietly, so nulls and already closed streams are ignored, then removes
     * the port forward. Init calls this first to drop any earlier session.
     */
    protected void closeConnection() {
        _log.warn("Closing previous instrumentation connections..");
        IOUtils.closeQuietly(socket);
        IOUtils.closeQuietly(reader);
        IOUtils.closeQuietly(writer);
        stopForwarding();
    }

    /**
     * Any failure, including having no forward to remove, is only traced.
     */
    private void stopForwarding() {
        try {
            forwarder.removeForward(NATIVE_TARGET);
        } catch (Exception e) {
            _log.trace("cannot close instrumentation forwarding", e);
        }
    }

    /**
     * Sends makevisable with the command index fixed at 0. The caller's index travels as the
     * second parameter, so index 2 gives parameters [value, "2"].
     */
    @Override
    public Result execute(String locatorValue, String makeVisibleValue, int index) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("makevisable");
        command.setElementLocator(locatorValue);
        command.setIndex(0);
        command.setParameters(new String[]{makeVisibleValue, Integer.toString(index)});
        return sendCommand(command);
    }

    /**
     * Sends parameter1 as the command index and parameter2 as the only parameter. A null reply
     * becomes an InternalException here; a false status has already thrown inside
     * sendCommandWithTimeout.
     */
    @Override
    public String callReflection(String locatorValue, int parameter1, String parameter2) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("callreflection");
        command.setElementLocator(locatorValue);
        command.setIndex(parameter1);
        command.setParameters(new String[]{parameter2});
        Result result = sendCommand(command);
        if (result == null || !result.isStatus()) {
            throw new InternalException(null, "Element reflection fail", "OPERATION_FAILURE");
        } else {
            return result.getMessage();
        }
    }

    /**
     * Sends with a fixed wait of 1000 instead of the configured timeout, and swallows any send
     * failure, returning -1.0 when no successful reply came. Only the first two dot-separated
     * parts are kept, so "3.7.12" gives 3.7. A null message gives 0.0. A message without a dot
     * fails on the second index, is logged, and also gives 0.0.
     */
    @Override
    public double getInstrumentationVersion() {
        ensureConnected();
        Command command = new Command();
        command.setCommand("getinstrumentationversion");

        Result result = null;
        try {
            result = sendCommandWithTimeout(command, 1000);
        } catch (Exception e) {
            _log.warn("Can not get Instrumentation Version from the device", e);
        }

        if ((result != null) && (result.isStatus())) {
            double version = 0.0;
            try {
                String msg = result.getMessage();
                String[] fullVersionStr;
                if (msg != null) {
                    fullVersionStr = msg.trim().split("\\.");
                    version = Double.valueOf(new StringBuilder().append(fullVersionStr[0]).append(".").append(fullVersionStr[1]).toString()).doubleValue();
                }
                _log.debug("Instrumentation version = " + version);
            } catch (Exception e) {
                _log.warn("Unable to parse instrumentation version " + result.getMessage().trim());
            }

            return version;
        }
        _log.warn("Failed to get the instrumentation version ");
        return -1.0D;
    }


    /**
     * Reads the named attribute of the element at index, sending the locator as type=value, such
     * as id=login; returns null when there is no reply.
     */
    @Override
    public String invoke(String locatorType, String locatorValue, int index, String attributeName) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("attribute");
        command.setElementLocator(locatorType + "=" + locatorValue);
        command.setParameters(new String[]{attributeName});
        command.setIndex(index);
        Result result = sendCommand(command);
        return (result != null) ? result.getMessage() : null;
    }

    /**
     * Sends nativeclick and, like the other commands, blocks until the reply arrives or the wait
     * ends. The reply is discarded, though a false status still throws.
     */
    @Override
    public void executeAsync(String locatorType, String locatorValue, int index) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("nativeclick");
        command.setElementLocator(locatorType + "=" + locatorValue);
        command.setIndex(index);
        sendCommand(command);
    }

    /**
     * Sends keys as the single parameter of sendkeys for the located element.
     */
    @Override
    public void executeWithReflection(String locatorType, String locatorValue, int index, String keys) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("sendkeys");
        command.setElementLocator(locatorType + "=" + locatorValue);
        command.setParameters(new String[]{keys});
        command.setIndex(index);
        sendCommand(command);
    }

    /**
     * The only parameter is landscape or portrait.
     */
    @Override
    public void setOrientation(boolean landscape) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("apporientation");
        command.setParameters(new String[]{landscape ? "landscape" : "portrait"});
        sendCommand(command);
    }

    /**
     * The locator class=android.view.View is replaced by a null locator before sending.
     */
    @Override
    public Result callFunction(String locatorType, String locatorValue) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("identifyelements");
        command.setElementLocator(locatorType + "=" + locatorValue);
        if (("class".equals(locatorType)) && ("android.view.View".equals(locatorValue))) {
            command.setElementLocator(null);
        }

        Result result = sendCommand(command);
        return result;
    }

    @Override
    public Result executeQuery(String locatorType, String locatorValue, int index) {
        ensureConnected();
        Command command = new Command();
        command.setCommand("identifyelement");
        command.setElementLocator(locatorType + "=" + locatorValue);
        command.setIndex(index);
        Result result = sendCommand(command);
        return result;
    }

    /**
     * Unlike the other commands, it does not call ensureConnected first, so it relies on a
     * connection already being open.
     */
    @Override
    public void setSecurityMode(String mode) {
        Command command = new Command();
        command.setCommand("securityMode");
        command.setParameters(new String[]{mode});
        sendCommand(command);
    }

    /**
     * Casts to the erased type parameter so a checked exception is thrown without being declared.
     * The RuntimeException return type only lets callers write throw sneakyThrow(e); the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Reads exactly one reply line into the holder, and an IOException marks the connection down.
     * Either way the finally block clears running and wakes the sender, so a quick reply ends the
     * wait early.
     */
    static class ResponseLineReader implements Runnable {
        final StringHolder holder;
        final AtomicBoolean running;
        final Waiter waitHandle;
        final InstrumentationConnection connection;

        ResponseLineReader(InstrumentationConnection connection,
                StringHolder holder, AtomicBoolean running, Waiter waitHandle) {
            this.connection = connection;
            this.holder = holder;
            this.running = running;
            this.waitHandle = waitHandle;
        }

        @Override
        public void run() {
            LogContext logContext = new LogContext(InstrumentationConnection._log);
            logContext.attach();
            try {
                String str = this.connection.readLine();
                this.holder.set(str);
            } catch (IOException e) {
                InstrumentationConnection._log
                        .warn("instrumentation reader exception - " + e.getMessage());
                this.connection.markDisconnected();
            } finally {
                try {
                    this.running.set(false);
                    this.waitHandle.resume();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Cancels a response read that outlived its command's wait, interrupting the blocked reader, so
     * the late line is not taken as the response of the next command.
     */
    static class ResponseReadCanceller implements Runnable {
        final InstrumentationConnection connection;
        final Future<?> future;

        ResponseReadCanceller(InstrumentationConnection connection, Future<?> future) {
            this.connection = connection;
            this.future = future;
        }

        @Override
        public void run() {
            // Passing true interrupts the reader thread if it is still running.
            this.future.cancel(true);
        }
    }
}
