/*
 * Opens one socket to a device at construction and exchanges newline-delimited JSON over it: a
 * Command goes out as a single line and one reply line comes back, parsed into a Result.
 * sendCommand holds a lock from the write until the reply has arrived or the wait has expired,
 * reading the reply on a pooled worker thread. The public helpers each fill in a command word, an
 * element locator (usually "key=value"), an index and parameters, then delegate to sendCommand.
 * findElements turns each object in a reply into a WebElement that sends later actions back
 * through this controller using the original locator and its position in the reply. The reader
 * field is package-private because the nested ReplyLineReader reads from it directly.
 */
package com.torlelin.device.android;

import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.timing.TimedLogger;
import com.torlelin.utils.ResultBuffer;
import com.torlelin.utils.SignalWaiter;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class AndroidDeviceControl {
    /**
     * Package-private so the nested ReplyLineReader can log through the same logger.
     */
    static Logger _log = Logger.getLogger(AndroidDeviceControl.class);

    private InetSocketAddress deviceAddress;
    private SocketFactory socketFactory;

    private Socket socket = null;
    /**
     * Package-private so ReplyLineReader can read reply lines from it; sendCommand may close it
     * when a reply does not arrive within the wait.
     */
    BufferedReader reader = null;
    private BufferedWriter writer = null;
    /**
     * Created on the first sendCommand, inside the lock, so only one pool is ever made;
     * reply-reading and reader-closing tasks both run on it.
     */
    private ExecutorService executor = null;

    /**
     * Held for the whole write-then-wait cycle, so a second command cannot be written before the
     * current reply has been read or the wait has given up.
     */
    private Lock lock = new ReentrantLock(false);
    /**
     * Construct android device controller
     *
     * @param deviceAddress The address of the device (port and ip).
     * @param factory       Socket factory used to create the socket; may be null.
     */
    @SneakyThrows
    public AndroidDeviceControl(InetSocketAddress deviceAddress,
                                SocketFactory factory, int timeout) {
        // The connection is made here, not lazily; @SneakyThrows lets an IOException from
        // connecting or from opening the streams leave the constructor without being declared.
        this.deviceAddress = deviceAddress;
        socketFactory = factory;
        this.timeout = timeout;
        InetAddress address = this.deviceAddress.getAddress();
        _log.info("init socket to the address " + address);
        // connect to the device from the socket created by socket factory
        if (socketFactory != null) {
            socket = socketFactory.createSocket(address, deviceAddress.getPort());
        } else {
            socket = new Socket(address, deviceAddress.getPort());
        }
        // open reader / writer (UTF-8)
        reader =
                new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        "UTF-8"));
        writer =
                new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream(), "UTF-8"));
    }

    /**
     * Added to 150 to form the value passed to SignalWaiter.waitFor in sendCommand; for example, a
     * timeout of 2000 gives a wait of 2150.
     */
    private final int timeout;

    /**
     * Never throws: any exception from sendCommand, including the InternalException raised when
     * the reply status is false, becomes an OperationResult with the error flag set to true and
     * the exception message.
     */
    public final OperationResult runOperation(String className, int x, int y, int w, int h, String operation, String... params) {
        Command command = new Command();
        command.setCommand("operation");
        command.setOperation(operation);
        command.setClassName(className);
        command.setX(x);
        command.setY(y);
        command.setW(w);
        command.setH(h);
        command.setParameters(params);

        Result result;
        try {
            result = sendCommand(command);
            String message = result.getMessage();
            // A successful reply carries its message with the error flag false.
            OperationResult operationResult = new OperationResult(message, false);
            return operationResult;
        } catch (Exception e) {
            OperationResult operationResult = new OperationResult(e.getMessage(), true);
            return operationResult;
        }
    }

    /**
     * Serializes the command, writes it as one line and reads exactly one reply line, matching
     * request and reply purely by order. A false status in the reply becomes an InternalException
     * carrying the device's message and cause type. An IOException from writing or flushing is
     * rethrown as InternalException with OPERATION_FAILURE; other runtime exceptions pass through
     * unchanged.
     */
    public Result sendCommand(Command command) {
        // Gson's default output is compact, single-line JSON, so the newline appended on write can
        // act as the message delimiter.
        String jsonString = new Gson().toJson(command);
        String s;
        Result result;
        ResultBuffer buffer = new ResultBuffer();
        try {
            _log.debug("write json: " + jsonString);
            // The lock is taken before writing so that the write and the wait for its reply cannot
            // interleave with another caller's write.
            lock.lock();
            try {
                writer.write(jsonString + "\n");
                writer.flush();
                if (executor == null)
                    executor = Executors.newCachedThreadPool();
                final SignalWaiter signalWaiter = new SignalWaiter();
                // Remains true until the worker has stored a reply line; if it is still true after
                // the wait, the reply is treated as not having arrived.
                final AtomicBoolean canWait = new AtomicBoolean(true);
                Future future = executor.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            // Blocks until the reply line arrives, then stores it and signals
                            // the waiter.
                            String line = reader.readLine();
                            // At end of stream readLine returns null and trim throws; canWait is
                            // still true at that point, so the catch below rethrows.
                            buffer.set(line.trim());
                            canWait.set(false);
                            signalWaiter.signal();
                            return true;
                        } catch (Exception e) {
                            // The exception is kept only inside the Future, which this method
                            // never queries, so the caller sees only a buffer with no reply in it.
                            if (canWait.get()) {
                                _log.info("Wait");
                                signalWaiter.reset();
                                throw e;
                            }
                        }
                        return null;
                    }
                });
                try {
                    // Returns when the worker signals or the wait expires; on interrupt, the
                    // thread's interrupt flag is restored and the method carries on to the canWait
                    // check.
                    signalWaiter.waitFor(150 + this.timeout);
                } catch (InterruptedException e) {
                    _log.error("instrumentation read/write exception", e);
                    Thread.currentThread().interrupt();
                }
                // No reply arrived in time, so another task closes the reader unless the read task
                // was cancelled. Closing the reader unblocks the pending readLine, and every later
                // readLine on the same reader throws IOException.
                if (canWait.get()) {
                    executor.submit(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            if (!future.isCancelled()) {
                                try {
                                    reader.close();
                                } catch (IOException ex) {
                                    _log.info("Cannot close the reader");
                                }
                            }
                            return true;
                        }
                    });
                }
            } finally {
                lock.unlock();
            }
            // Parsing happens after the lock is released; the buffer holds the trimmed reply line
            // only when the worker finished before the wait ended.
            _log.debug("read result: " + buffer.toString());
            Gson gson = new Gson();
            s = buffer.toString();
            result = gson.fromJson(s, Result.class);
            // A device-side failure reply becomes an exception here, so callers that receive a
            // Result have already passed the status check.
            if (!result.isStatus()) {
                throw new InternalException(null, result.getMessage(), result.getCauseType());
            }
        } catch (IOException e) {
            throw new InternalException(e, "Unable to read write ",
                    InternalException.OPERATION_FAILURE);
        }
        return result;
    }

    /**
     * Tries to close the connection with the device...
     */
    public final void close() {
        // Closing a Socket also closes its input and output streams; the executor is not touched.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            // ignored
        }

    }

    /**
     * Unlike the other helpers, key is used as the whole locator rather than joined with a value;
     * the single param becomes the only parameter.
     */
    public final String callReflection(String key, int index, String param) {

        Command command = new Command();
        command.setCommand("callreflection");
        command.setElementLocator(key);
        command.setIndex(index);
        command.setParameters(new String[]{param});

        Result result = sendCommand(command);
        if (!result.isStatus()) {
            throw new InternalException(null, "Element reflection fail",
                    InternalException.OPERATION_FAILURE);
        }
        return result.getMessage();
    }

    /**
     * The locator is built as key plus "=" plus value, for example "id" and "ok" give "id=ok";
     * index picks which matching element the device uses.
     */
    public final String getAttribute(String key, String value, int index, String attributeName) {

        Command command = new Command();
        command.setCommand("attribute");
        command.setElementLocator(key + "=" + value);
        command.setParameters(new String[]{attributeName});
        command.setIndex(index);

        Result result = sendCommand(command);
        return result.getMessage();
    }

    /**
     * Sends a "nativeclick" command for the element at index among those matching the locator; the
     * reply's content is not used.
     */
    public final void nativeClick(String key, String value, int index) {
        Command command = new Command();
        command.setCommand("nativeclick");
        command.setElementLocator(key + "=" + value);
        command.setIndex(index);

        sendCommand(command);
    }

    /**
     * The text is sent as the only parameter of a "sendkeys" command.
     */
    public final void sendKeys(String key, String value, int index, String text) {

        Command command = new Command();
        command.setCommand("sendkeys");
        command.setElementLocator(key + "=" + value);
        command.setParameters(new String[]{text});
        command.setIndex(index);

        sendCommand(command);
    }

    public final void setOrientation(boolean landScape) {
        Command command = new Command();
        command.setCommand("apporientation");
        // Sends "landscape" when the flag is true and "portrait" otherwise.
        command.setParameters(new String[]{landScape ? "landscape" : "portrait"});

        sendCommand(command);
    }

    public final List<WebElement> findElements(String key, String value) {

        Command command = new Command();
        command.setCommand("identifyelements");
        command.setElementLocator(key + "=" + value);
        // This one class/value pair sends no locator at all; Gson omits null fields by default, so
        // the command carries no elementLocator.
        if ("class".equals(key) && "android.view.View".equals(value)) {
            command.setElementLocator(null);
        }

        Result result = sendCommand(command);
        ArrayList<WebElement> list = new ArrayList<>();
        // A reply without objects yields an empty list rather than null.
        if (result.getObjects() != null) {
            for (int i = 0, max = result.getObjects().length; i < max; i++) {
                ObjInfo info = result.getObjects()[i];
                final String k = key;
                final String v = value;
                // Each element is identified again by locator plus its position i in this reply,
                // so an action reaches whatever element is at that position on the device when the
                // action runs.
                final int index = i;
                list.add(new RemoteWebElement() {
                    @Override
                    protected String callReflection(String function, String param) {
                        // Reflection calls use a "Function=<function>" locator in place of the
                        // original key and value, while keeping the same index.
                        return AndroidDeviceControl.this.callReflection("Function=" + function, index, param);
                    }

                    @Override
                    public String getAttribute(String attributeName) {
                        return AndroidDeviceControl.this.getAttribute(k, v, index, attributeName);
                    }

                    @Override
                    public void click() {
                        AndroidDeviceControl.this.nativeClick(k, v, index);
                    }

                    @Override
                    public void sendKeys(String text) {
                        AndroidDeviceControl.this.sendKeys(k, v, index, text);
                    }
                });
            }
        }
        return list;
    }

    /**
     * Reads one line from control's reader on a worker thread and stores it in result.
     */
    static class ReplyLineReader implements Runnable {
        /**
         * Receives the reply line; it is set to null when the reader hits end of stream.
         */
        final ResultBuffer result;
        /**
         * Cleared in the finally block whether or not the read succeeded.
         */
        final AtomicBoolean running;
        final SignalWaiter waiter;
        final AndroidDeviceControl control;

        ReplyLineReader(AndroidDeviceControl control, ResultBuffer result, AtomicBoolean running, SignalWaiter waiter) {
            this.control = control;
            this.result = result;
            this.running = running;
            this.waiter = waiter;
        }

        @Override
        public void run() {
            // The stopwatch is started only when TimedLogger created one; logElapsed below is
            // always called.
            TimedLogger timer = new TimedLogger(AndroidDeviceControl._log, Level.DEBUG);
            if (timer.stopWatch != null) {
                timer.stopWatch.start();
            }
            try {
                // Reads from the controller's shared reader without taking its lock.
                String str = this.control.reader.readLine();
                this.result.set(str);
            }
            catch (IOException ex) {
                AndroidDeviceControl._log.error("instrumentation reader exception", ex);
            }
            finally {
                try {
                    // Always runs, even after an IOException, so any thread waiting on waiter is
                    // released; result is left unset when the read failed.
                    this.running.set(false);
                    this.waiter.resume();
                    timer.logElapsed("Task has worked %dms");
                }
                catch (Throwable ignored) {
                }
            }
        }
    }

    static class TaskCanceller implements Runnable {
        final Future task;
        final AndroidDeviceControl control;

        TaskCanceller(AndroidDeviceControl control, Future task) {
            this.control = control;
            this.task = task;
        }

        @Override
        public void run() {
            // Passing true lets the task's thread be interrupted if the task is already running.
            this.task.cancel(true);
        }
    }

    /**
     * A WebElement located by method, value and index. Actions go through control with these three keys,
     * while state queries are answered from info.
     */
    static class LocatorWebElement implements WebElement {
        /**
         * method and value are joined as "method=value" by the controller's helpers to form the
         * element locator.
         */
        final String method;
        final String value;
        final int index;
        /**
         * A snapshot taken when the element was found; the state queries below return these stored
         * values and do not contact the device again.
         */
        final ObjInfo info;
        final AndroidDeviceControl control;

        LocatorWebElement(AndroidDeviceControl control, String method, String value, int index, ObjInfo info) {
            this.control = control;
            this.method = method;
            this.value = value;
            this.index = index;
            this.info = info;
        }

        @Override
        public void submit() {
        }

        @Override
        public void sendKeys(CharSequence ... keysToSend) {
            // Only the first argument is sent; for example, sendKeys("ab", "cd") types "ab". A
            // null or empty argument list sends nothing.
            if (keysToSend != null && keysToSend.length > 0) {
                this.control.sendKeys(this.method, this.value, this.index, keysToSend[0].toString());
            }
        }

        @Override
        public boolean isSelected() {
            return this.info.isSelected();
        }

        @Override
        public boolean isEnabled() {
            return this.info.isEnabled();
        }

        @Override
        public boolean isDisplayed() {
            return this.info.isDispayed();
        }

        @Override
        public String getText() {
            return this.info.getText();
        }

        @Override
        public String getTagName() {
            // Always null; the object info carries no tag name.
            return null;
        }

        @Override
        public Dimension getSize() {
            // Width and height come from the stored snapshot, so they do not follow later changes
            // on the device.
            return new Dimension(this.info.getW(), this.info.getH());
        }

        @Override
        public Point getLocation() {
            return new Point(this.info.getX(), this.info.getY());
        }

        @Override
        public String getCssValue(String propertyName) {
            return this.info.getId();
        }

        @Override
        public String getAttribute(String name) {
            return this.control.getAttribute(this.method, this.value, this.index, name);
        }

        @Override
        public List<WebElement> findElements(By by) {
            // Searching beneath an element is not available; both find methods throw
            // InternalException with INTERNAL_ERROR.
            throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
        }

        @Override
        public WebElement findElement(By by) {
            throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
        }

        @Override
        public void click() {
            this.control.nativeClick(this.method, this.value, this.index);
        }

        @Override
        public void clear() {
            // Sends an empty string through the controller's sendkeys command.
            this.sendKeys("");
        }
    }

    /**
     * A public WebElement located by method, value and index. Clicks, typing and attribute reads go
     * through control; selected, enabled, displayed, text, size and location come from info.
     */
    public static class PublicLocatorWebElement implements WebElement {
        /**
         * Same locator parts as LocatorWebElement; the class is public so code outside the package
         * can build elements from an ObjInfo.
         */
        final String method;
        final String value;
        final int index;
        final ObjInfo info;
        final AndroidDeviceControl control;

        /**
         * Performs no lookup; the caller supplies the locator parts, the index and the snapshot
         * info.
         */
        public PublicLocatorWebElement(AndroidDeviceControl control, String method, String value, int index, ObjInfo info) {
            this.control = control;
            this.method = method;
            this.value = value;
            this.index = index;
            this.info = info;
        }

        @Override
        public void submit() {
        }

        @Override
        public void sendKeys(CharSequence ... keysToSend) {
            if (keysToSend != null && keysToSend.length > 0) {
                // Only the first CharSequence reaches the device; further arguments are ignored.
                this.control.sendKeys(this.method, this.value, this.index, keysToSend[0].toString());
            }
        }

        @Override
        public boolean isSelected() {
            return this.info.isSelected();
        }

        @Override
        public boolean isEnabled() {
            return this.info.isEnabled();
        }

        @Override
        public boolean isDisplayed() {
            return this.info.isDispayed();
        }

        @Override
        public String getText() {
            return this.info.getText();
        }

        @Override
        public String getTagName() {
            return null;
        }

        @Override
        public Dimension getSize() {
            // Computed from the snapshot's width and height, not queried from the device.
            return new Dimension(this.info.getW(), this.info.getH());
        }

        @Override
        public Point getLocation() {
            return new Point(this.info.getX(), this.info.getY());
        }

        @Override
        public String getCssValue(String propertyName) {
            return this.info.getId();
        }

        @Override
        public String getAttribute(String name) {
            // Unlike the state queries, this makes a round trip to the device on every call.
            return this.control.getAttribute(this.method, this.value, this.index, name);
        }

        @Override
        public List<WebElement> findElements(By by) {
            // Both find methods throw InternalException with INTERNAL_ERROR instead of searching.
            throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
        }

        @Override
        public WebElement findElement(By by) {
            throw new InternalException(null, "Method not supported", InternalException.INTERNAL_ERROR);
        }

        @Override
        public void click() {
            this.control.nativeClick(this.method, this.value, this.index);
        }

        @Override
        public void clear() {
            // Implemented as typing an empty string through sendKeys, which results in one
            // "sendkeys" command.
            this.sendKeys("");
        }
    }
}
