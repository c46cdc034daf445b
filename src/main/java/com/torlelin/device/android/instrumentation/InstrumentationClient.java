/*
 * Drives an on-device instrumentation agent over a socket. Each request is one JSON-encoded
 * Command written as a line, and the reply is one JSON line read back as a Result. Most public
 * request methods build a Command and pass it to send, which adds a 300 ms margin to the
 * configured timeout and calls sendCommand. sendCommand holds a lock for the whole write-and-wait
 * so replies pair with their requests, and it reads on a pooled thread so the caller can give up
 * after the timeout. Subclasses own the socket: they must set it and call openStreams before the
 * first request, and they decide what connected means.
 */
package com.torlelin.device.android.instrumentation;

import com.torlelin.logging.context.LogContext;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Holder;
import com.torlelin.utils.Waiter;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public abstract class InstrumentationClient {
    protected static Logger _log = Logger.getLogger(InstrumentationClient.class);
    /**
     * Set by each subclass before openStreams; ServiceInstrumentationClient replaces it on
     * reconnect, after which openStreams must run again so reader and writer follow the new
     * socket.
     */
    protected Socket socket = null;
    protected BufferedReader reader = null;
    protected BufferedWriter writer = null;
    /**
     * Created on the first sendCommand and reused; a cached pool makes new threads as needed, so a
     * reader left blocked after a timeout does not keep later requests from getting a thread.
     */
    private ExecutorService executor = null;
    /**
     * Held from the write until the reply arrives or the wait ends, so two callers cannot
     * interleave their lines on the shared streams.
     */
    private Lock lock = new ReentrantLock(false);
    /**
     * Reply wait in milliseconds; send adds 300 to it.
     */
    protected int timeout;
    /**
     * Written by subclasses and cleared by markDisconnected when a read or write fails; the base
     * class itself never sets it to true.
     */
    protected boolean connected = false;

    /**
     * Both directions use UTF-8; must run again whenever socket is replaced, since the streams are
     * bound to the socket they were opened from.
     */
    protected void openStreams() throws IOException {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
    }

    /**
     * Asks for a dump of the view hierarchy, with the single parameter "extended" when requested,
     * and returns the reply's message, or null when no Result was parsed.
     */
    public String dumpHierarchy(boolean dumpExtended){
        Command command = new Command();
        command.setCommand("dump");
        if(dumpExtended){
            command.setParameters(new String[]{"extended"});
        }
        Result result = send(command);
        return (result != null) ? result.getMessage() : null;

    }

    /**
     * Unlike the other requests this never throws: any failure, including an InternalException for
     * a false status, is turned into an OperationResult flagged as an error and carrying the
     * exception's message.
     */
    public OperationResult performOperation(String className, int clientX, int clientY, int width, int height, String operationName, String... parameters) {
        Command command = new Command();
        command.setCommand("operation");
        command.setOperation(operationName);
        command.setClassName(className);
        command.setX(clientX);
        command.setY(clientY);
        command.setW(width);
        command.setH(height);
        command.setParameters(parameters);
        try {
            Result result = send(command);
            // A null result makes getMessage throw, which the catch below reports as an error
            // result.
            return new OperationResult(result.getMessage(), false);
        } catch (Exception e) {
            return new OperationResult(e.getMessage(), true);
        }
    }

    /**
     * Used by the public request methods other than getInstrumentationVersion. It waits timeout +
     * 300 ms, e.g. 5300 ms for a timeout of 5000, and turns an IOException into a cleared
     * connected flag plus an unchecked InternalException.
     */
    private Result send(Command command) {
        try {
            return sendCommand(command, timeout + 300);
        } catch (IOException e) {
            markDisconnected();
            throw new InternalException(e, "Unable to read write ", InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Returns the parsed Result, or null when nothing usable was read; a reply with a false status
     * is thrown as InternalException with the device's message and cause type. Read failures on
     * the worker thread are only logged and clear connected, so they show up here as a missing
     * reply; an IOException thrown from here comes from writing the line.
     */
    protected Result sendCommand(Command command, int timeout) throws IOException {
            if (command != null) {
                final String json = new Gson().toJson(command);
                // Filled by the reader thread; it stays unset when the read fails or has not
                // finished before the wait ends.
                final Holder<String> responseBuffer = new Holder<>();
                _log.debug("write json: " + json);
                lock.lock();
                try {
                    // The write happens under the lock so that the next line read belongs to this
                    // command.
                    writeLine(json);
                    if (executor == null) {
                        executor = Executors.newCachedThreadPool();
                    }
                    // The reader resumes this gate in its finally block whether it read a line or
                    // failed.
                    final Waiter gate = new Waiter();
                    // Still true after the wait means the reader had not returned in time.
                    final AtomicBoolean running = new AtomicBoolean(true);
                    Future future = executor.submit(new Runnable() {
                        public void run() {
                            new LogContext(_log, Level.DEBUG).attach();
                            try {
                                String line = readLine();
                                responseBuffer.set(line);
                            } catch (IOException e) {
                                _log.warn("instrumentation reader exception - " + e.getMessage());
                                // A failed read clears connected; the caller only sees an empty
                                // buffer.
                                markDisconnected();
                            } finally {
                                try {
                                    running.set(false);
                                    gate.resume();
                                } catch (Throwable e) {
                                }
                            }
                        }
                    });
                    try {
                        // An interrupt is logged, kept on the thread and then handled the same as a timeout.
                        gate.waitFor(timeout);
                    } catch (InterruptedException e) {
                        _log.error("instrumentation read/write exception", e);
                        Thread.currentThread().interrupt();
                    }
                    if (running.get()) {
                        // The reader is still blocked after the timeout; stop it in the background
                        executor.submit(new Runnable() {
                            public void run() {
                                future.cancel(true);
                            }
                        });
                    }
                } finally {
                    // The lock covers only the write and the wait; parsing and the status check
                    // run after it is released.
                    lock.unlock();
                }
                _log.debug("read result: " + responseBuffer.toString());
                // Gson maps the line's fields onto Result; its status flag then decides whether
                // the reply counts as a failure.
                Result result = new Gson().fromJson(responseBuffer.toString(), Result.class);
                if (result != null && !result.isStatus()) {
                    throw new InternalException(null, result.getMessage(), result.getCauseType());
                }
                return result;
            } else {
                // A null command is rejected before anything is written.
                throw new InternalException(null, "Cannot send null command", InternalException.INTERNAL_ERROR);
            }
    }

    protected String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * SneakyThrows lets an IOException from the write or flush escape without a declaration;
     * sendCommand still passes it on as an IOException.
     */
    @SneakyThrows
    protected void writeLine(String commandStr) {
        // The newline ends the message, just as the reply is read as exactly one line.
        writer.write(commandStr + "\n");
        writer.flush();
    }

    protected void markDisconnected() {
        connected = false;
    }


    /**
     * Only the socket is closed; connected is left unchanged and close failures are ignored.
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }

    public abstract boolean isConnected();

    public abstract boolean isService();

    /**
     * Sends "makevisable" with the locator and, as parameters, the given parameter and the index
     * as a string, and returns the Result as received.
     */
    public Result makeVisible(String name, String parameter, int index) {
        Command command = new Command();
        command.setCommand("makevisable");
        command.setElementLocator(name);
        command.setIndex(0);
        command.setParameters(new String[]{parameter, Integer.toString(index)});
        return send(command);
    }

    /**
     * A false status is already thrown by sendCommand with the device's own message, so the
     * message here is for a missing reply.
     */
    public String callReflection(String elementLocator, int index, String action) {
        Command command = new Command();
        command.setCommand("callreflection");
        command.setElementLocator(elementLocator);
        command.setIndex(index);
        command.setParameters(new String[]{action});
        Result result = send(command);
        if (result == null || !result.isStatus()) {
            throw new InternalException(null, "Element reflection fail", InternalException.OPERATION_FAILURE);
        }
        return result.getMessage();
    }

    /**
     * Bypasses send with a fixed 1000 ms wait and catches every exception, so a dead connection
     * gives -1 instead of throwing. The result is -1 when no successful Result arrives, 0 when the
     * message is not a number, and otherwise the parsed value; e.g. a message " 9.5 " gives 9.5.
     */
    public double getInstrumentationVersion() {
        Command command = new Command();
        command.setCommand("getinstrumentationversion");
        Result result = null;
        try {
            result = sendCommand(command, 1000);
        } catch (Exception e) {
            _log.warn("Can not get Instrumentation Version from the device", e);
        }
        if (result != null && result.isStatus()) {
            double version = 0;
            try {
                version = Double.valueOf(result.getMessage().trim());
                _log.debug("Instrumentation version = " + version);
            } catch (NumberFormatException e) {
                _log.warn("Instrumentation version NumberFormatException: " + e.getMessage());
            }
            return version;
        } else {
            _log.warn("Failed to get the instrumentation version ");
            return -1;
        }
    }

    /**
     * The locator is sent as field=value, e.g. field "id" and value "ok" become "id=ok"; returns
     * null when no Result was parsed.
     */
    public String getAttribute(String locatorField, String locatorValue, int index, String attr) {
        Command command = new Command();
        command.setCommand("attribute");
        command.setElementLocator(locatorField + "=" + locatorValue);
        command.setParameters(new String[]{attr});
        command.setIndex(index);
        Result result = send(command);
        return (result != null) ? result.getMessage() : null;
    }

    /**
     * The Result is ignored; failures arrive as InternalException from send or sendCommand.
     */
    public void nativeClick(String locatorField, String locatorValue, int index) {
        Command command = new Command();
        command.setCommand("nativeclick");
        command.setElementLocator(locatorField + "=" + locatorValue);
        command.setIndex(index);
        send(command);

    }

    public void sendKeys(String locatorField, String locatorValue, int index, String value) {
        Command command = new Command();
        command.setCommand("sendkeys");
        command.setElementLocator(locatorField + "=" + locatorValue);
        command.setParameters(new String[]{value});
        command.setIndex(index);
        send(command);
    }

    /**
     * The boolean is sent as the word landscape or portrait.
     */
    public void setAppOrientation(boolean isLandScape) {
        Command command = new Command();
        command.setCommand("apporientation");
        String orien = isLandScape ? "landscape" : "portrait";
        command.setParameters(new String[]{orien});
        send(command);
    }

    /**
     * Returns an empty list, never null, when the reply has no objects. Each element keeps the
     * locator and its position i in the reply and sends that pair with every click, getAttribute
     * or sendKeys, so actions find the element again on the device.
     */
    public List<WebElement> identifyElements(String locatorField, String locator) {
        Command command = new Command();
        command.setCommand("identifyelements");
        command.setElementLocator(locatorField + "=" + locator);
        // The pair class / android.view.View is sent with no locator at all.
        if ("class".equals(locatorField) && "android.view.View".equals(locator)) {
            command.setElementLocator(null);
        }
        Result result = send(command);
        List<WebElement> webElementsList = new ArrayList<WebElement>();
        if (result != null && result.getObjects() != null) {
            for (int i = 0; i < result.getObjects().length; i++) {
                final int index = i;
                final ObjInfo objInfo = result.getObjects()[i];
                WebElement element = new WebElement() {
                    @Override
                    public void clear() {
                    }

                    @Override
                    public void click() {
                        nativeClick(locatorField, locator, index);
                    }

                    @Override
                    public WebElement findElement(By by) {
                        return null;
                    }

                    @Override
                    public List<WebElement> findElements(By by) {
                        return null;
                    }

                    @Override
                    public String getAttribute(String name) {
                        return InstrumentationClient.this.getAttribute(locatorField, locator, index, name);
                    }

                    @Override
                    public Point getLocation() {
                        // Location and size come from the reply's snapshot, read as [x, y] and
                        // [width, height], fall back to zero when absent, and are never refreshed.
                        if (objInfo.getLocation() != null) {
                            int[] arr = objInfo.getLocation();
                            return new Point(arr[0], arr[1]);
                        }
                        return new Point(0, 0);
                    }

                    @Override
                    public Dimension getSize() {
                        if (objInfo.getSize() != null) {
                            int[] arr = objInfo.getSize();
                            return new Dimension(arr[0], arr[1]);
                        }
                        return new Dimension(0, 0);
                    }

                    @Override
                    public String getTagName() {
                        return objInfo.getPsspc_value();
                    }

                    @Override
                    public String getText() {
                        return objInfo.getText();
                    }

                    @Override
                    public boolean isDisplayed() {
                        return false;
                    }

                    @Override
                    public boolean isEnabled() {
                        // Any value other than the exact string "false", null included, counts as
                        // enabled; isSelected follows the same rule.
                        if ("false".equals(objInfo.getEnabled())) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                    @Override
                    public boolean isSelected() {
                        if ("false".equals(objInfo.getSelected())) {
                            return false;
                        } else {
                            return true;
                        }
                    }

                    @Override
                    public void sendKeys(CharSequence... keys) {
                        if (keys != null && keys.length > 0) {
                            // Only the first CharSequence is sent; an empty call sends nothing.
                            InstrumentationClient.this.sendKeys(locatorField, locator, index, keys[0].toString());
                        }
                    }

                    @Override
                    public void submit() {
                        // Submitting is the same native click as click().
                        nativeClick(locatorField, locator, index);
                    }

                    @Override
                    public <X> X getScreenshotAs(OutputType<X> target)
                            throws WebDriverException {
                        return null;
                    }

                    @Override
                    public Rectangle getRect() {
                        return null;
                    }

                    @Override
                    public String getCssValue(String propertyName) {
                        return null;
                    }

                };
                webElementsList.add(element);
            }
        }
        return webElementsList;
    }

    /**
     * Throws ELEMENT_IDENTIFICATION when nothing comes back; otherwise wraps the first object of
     * the reply, while later actions send the caller's index.
     */
    public WebElement identifyElement(final String locatorField, final String locator, final int index) {
        Command command = new Command();
        command.setCommand("identifyelement");
        command.setElementLocator(locatorField + "=" + locator);
        command.setIndex(index);
        Result result = send(command);
        if (result == null || result.getObjects() == null || result.getObjects().length == 0) {
            throw new InternalException(null, "Cannot identify element", InternalException.ELEMENT_IDENTIFICATION);

        } else {
            final ObjInfo objInfo = result.getObjects()[0];
            return new WebElement() {
                @Override
                public void clear() {
                }

                @Override
                public void click() {
                    nativeClick(locatorField, locator, index);
                }

                @Override
                public WebElement findElement(By by) {
                    return null;
                }

                @Override
                public List<WebElement> findElements(By by) {
                    return null;
                }

                @Override
                public String getAttribute(String name) {
                    return InstrumentationClient.this.getAttribute(locatorField, locator, index, name);
                }

                @Override
                public Point getLocation() {
                    if (objInfo.getLocation() != null) {
                        int[] arr = objInfo.getLocation();
                        return new Point(arr[0], arr[1]);
                    }
                    return new Point(0, 0);
                }

                @Override
                public Dimension getSize() {
                    if (objInfo.getSize() != null) {
                        int[] arr = objInfo.getSize();
                        return new Dimension(arr[0], arr[1]);
                    }
                    return new Dimension(0, 0);
                }

                @Override
                public String getTagName() {
                    return objInfo.getPsspc_value();
                }

                @Override
                public String getText() {
                    return objInfo.getText();
                }

                @Override
                public boolean isDisplayed() {
                    return false;
                }

                @Override
                public boolean isEnabled() {
                    if ("false".equals(objInfo.getEnabled())) {
                        return false;
                    } else {
                        return true;
                    }
                }

                @Override
                public boolean isSelected() {
                    if ("false".equals(objInfo.getSelected())) {
                        return false;
                    } else {
                        return true;
                    }
                }

                @Override
                public void sendKeys(CharSequence... keys) {
                    if (keys != null && keys.length > 0) {
                        InstrumentationClient.this.sendKeys(locatorField, locator, index, keys[0].toString());
                    }

                }

                @Override
                public void submit() {
                    nativeClick(locatorField, locator, index);
                }

                @Override
                public <X> X getScreenshotAs(OutputType<X> target)
                        throws WebDriverException {
                    return null;
                }

                @Override
                public Rectangle getRect() {
                    return null;
                }

                @Override
                public String getCssValue(String propertyName) {
                    return null;
                }
            };
        }
    }

    /**
     * Sends the mode string as the single parameter; the reply is discarded.
     */
    public void setSecurityMode(String mode) {
        Command command = new Command();
        command.setCommand("securityMode");
        command.setParameters(new String[]{mode});
        send(command);
    }
}
