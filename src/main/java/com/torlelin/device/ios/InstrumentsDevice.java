/*
 * Drives an iOS device through a UIAutomation session. A script is prefixed with ":id:" and
 * wrapped in JSON, then sendCommand hands it to a PermanentConnectionCall on a background
 * executor, which exchanges length-prefixed frames over permanentSocket. Replies, and instruments
 * output forwarded by InstrumentsConnection2, pass through handleResponse, which keeps a payload
 * in pendingResult only when its id matches the current requestId. initDevice waits for the
 * connection to become alive and then prepares the springboard and front app. Gesture methods
 * build UIATarget scripts with coordinates scaled by scaleFactor and pass them to runCommand, and
 * several interface methods throw InternalException.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ios.connection.DeviceConnection;
import com.torlelin.device.ios.connection.IosDevice;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.MayflyInstaller;
import com.torlelin.image.agent.appiphone.uinative.SocketHttpClient;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.logging.assertions.Assertions;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public abstract class InstrumentsDevice extends DeviceConnection implements Closeable, IosDevice {

    // ---------- Constants ----------
    private static final String SPRING_BOARD = "com.apple.springboard";

    // ---------- State ----------
    protected com.torlelin.image.agent.iphone.devices.IosDevice socketFactory;
    protected DeviceInfoImpl deviceInfo;
    /**
     * Created in the constructor with this device as its target; its alive flag gates initDevice
     * and its closed flag makes isAlive false.
     */
    protected InstrumentsConnection2 instrumentsConnection;
    /**
     * Checked after a script times out; when set, runUiAutomationScript throws instead of trying
     * again.
     */
    protected boolean closed = false;
    /**
     * Starts at 1 and is incremented for each script and ping. Only the latest value counts as
     * current, so handleResponse drops replies tagged with older ids and sendCommand stops waiting
     * once a newer id appears.
     */
    protected AtomicInteger requestId = new AtomicInteger(1);
    /**
     * Milliseconds added to every caller timeout in sendCommand; pingFrontMostApp may raise it to
     * an observed response time, at most 30000.
     */
    protected int commandTimeout = 20000;
    /**
     * Written by handleResponse when a reply's id matches, and cleared and polled by sendCommand;
     * it holds the payload after the ":id:" prefix.
     */
    protected String pendingResult = null;
    protected Lock commandLock = new ReentrantLock(true); // guard 'send command'
    /**
     * Opened on demand by PermanentConnectionCall and closed by it on an I/O failure. While it is
     * null or closed, writeMessage does nothing and readResponse returns an empty string.
     */
    protected Socket permanentSocket = null;
    /**
     * Bundle id to bring back to the front after initialization; with the springboard default,
     * nothing is restored.
     */
    protected String frontMostApp = SPRING_BOARD;

    public InstrumentsDevice(DeviceInfoImpl deviceInfo, com.torlelin.image.agent.iphone.devices.IosDevice socketFactory) {
        super(deviceInfo.getSerialNumber(), deviceInfo.getIosModel());
        instrumentsConnection = new InstrumentsConnection2(this);
        this.deviceInfo = deviceInfo;
        this.socketFactory = socketFactory;
    }

    /**
     * The socket's read timeout starts at commandTimeout. A failure is only logged and leaves
     * permanentSocket as it was, so the next exchange writes nothing and reads an empty reply.
     */
    protected void createPermanentConnection() {
        try {
            permanentSocket = socketFactory.openBridgeSocket(Service.INSTRUMENTATION_2, true);
            permanentSocket.setSoTimeout(commandTimeout);
            _log.info("created Paltiel connection");
        } catch (Exception e) {
            _log.warn("Could not create permanent connection to Paltiel on " + deviceId, e);
        }
    }

    /**
     * Reads exactly four bytes, looping over short reads, and decodes them as a little-endian int:
     * bytes 05 00 00 00 give 5. Returns -1 without a socket and throws EOFException if the stream
     * ends first.
     */
    protected int readPacketLength() throws IOException {
        if (permanentSocket == null || permanentSocket.isClosed()) {
            return -1;
        }
        byte[] buffer = new byte[4];
        int n = 0;
        while (n < 4) {
            int read = permanentSocket.getInputStream().read(buffer, n, 4 - n);
            if (read < 0) {
                throw new EOFException("Connection closed while reading packet length");
            }
            n += read;
        }
        return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Reads one frame: the length prefix under the socket's current timeout, then that many
     * payload bytes under the given timeout, in 8 KB chunks, so 20000 bytes are read as 8192, 8192
     * and 3616. The old timeout is put back after a complete read, and the bytes are decoded with
     * the platform default charset.
     */
    protected String readResponse(int timeout) throws IOException {
        if (permanentSocket == null || permanentSocket.isClosed()) {
            return "";
        }
        int length = readPacketLength();
        if (length < 0) {
            throw new IOException("Invalid packet length: " + length);
        }
        int oldSoTimeout = permanentSocket.getSoTimeout();
        permanentSocket.setSoTimeout(timeout);
        LittleEndianDataInputStream stream = new LittleEndianDataInputStream(permanentSocket.getInputStream());
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int read = stream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException("Connection closed while reading packet");
            }
            received.write(chunk, 0, read);
            remaining -= read;
        }
        permanentSocket.setSoTimeout(oldSoTimeout);
        return new String(received.toByteArray());
    }

    /**
     * Frames the message as its byte count in little-endian order followed by the bytes, written
     * in one call: "abc" goes out as 03 00 00 00 61 62 63. The count is of bytes in the default
     * charset, the same charset readResponse decodes with.
     */
    protected void writeMessage(String message) throws IOException {
        if (permanentSocket == null || permanentSocket.isClosed()) {
            return;
        }
        byte[] bytes = message.getBytes();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length + 4);
        DataOutput output = new LittleEndianDataOutputStream(baos);
        output.writeInt(bytes.length);
        output.write(bytes);
        permanentSocket.getOutputStream().write(baos.toByteArray());
    }

    /**
     * Waits up to 30 s, polling every 100 ms, for the instruments handshake; if it never arrives,
     * nothing else runs, not even onInitialized. With spendTime false, only the alive flag is set
     * before onInitialized. Otherwise the front app is saved before the springboard is reset or
     * services are started. The same 30 s deadline then bounds waitForSpringboard, so that wait
     * only gets whatever time the handshake left.
     */
    protected void initDevice(boolean spendTime, boolean alsoResetFrontMostApp) {
        // Wait 30 seconds for instruments connection to establish.
        long timeout = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < timeout && !instrumentsConnection.isAlive()) {
            Waiter.sleep(100);
        }
        if (instrumentsConnection.isAlive()) {
            setAlive(true);
            Waiter.sleep(100);
            if (spendTime) {
                double versionNumber = deviceInfo.getVersionNumber();
                // The front app is saved only on version 8 or later. On earlier versions
                // restoring is skipped even when the caller asked for it.
                if (versionNumber >= 8.0) {
                    fetchFrontMostApp();
                } else {
                    alsoResetFrontMostApp = false;
                }
                final ImageStudioConfiguration isConf = ImageStudioConfiguration.getInstance();
                // The configuration flag picks a Mayfly reinstall with a 2 s pause over
                // startServices.
                if (isConf.getBoolean(ProjectProperty.IOS_FORCE_MAY_FLY_ON_INIT)) {
                    resetSpringBoard();
                    Waiter.sleep(2000);
                } else {
                    startServices();
                }
                waitForSpringboard(timeout);
                try {
                    // A stub failure is logged and initialization goes on.
                    runCommand("initSpringBoardStub();");
                } catch (Exception e) {
                    _log.warn("Failed to init Spring Board Stub", e);
                }
                if (alsoResetFrontMostApp) {
                    restoreFrontMostApp();
                }
            }
            onInitialized();
        }
    }

    /**
     * Null, empty and springboard values are skipped. Remote devices launch through IosAppUtils
     * and local ones through the AppLauncher for the serial number; only the local path logs
     * whether the launch worked.
     */
    private void restoreFrontMostApp() {
        if (frontMostApp != null && !frontMostApp.isEmpty() && !SPRING_BOARD.equals(frontMostApp)) {
            if (deviceInfo.isRemote()) {
                IosAppUtils.launchApplication(deviceInfo, frontMostApp);
            } else {
                if (AppLauncher.getInstance(deviceInfo.getSerialNumber()).launchApp(frontMostApp)) {
                    _log.info("Started application " + frontMostApp + " on " + deviceInfo);
                } else {
                    _log.info("Could not start application " + frontMostApp + " on " + deviceInfo);
                }
            }
        }
    }

    /**
     * Local devices read the target bundle id from their InstrumentsConnection. Remote ones split
     * the agent host into host, port and a third element and query the agent with a 120 s client
     * timeout. The client is closed in all cases, and on failure frontMostApp keeps its earlier
     * value.
     */
    private void fetchFrontMostApp() {
        if (!deviceInfo.isRemote()) {
            frontMostApp = InstrumentsConnection.getInstrumentsConnection(deviceId).getTargetBundleId();
            return;
        }
        IosDevicesService iosService = null;
        try {
            final String[] hostPortTokenStr = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
            final int port = Integer.parseInt(hostPortTokenStr[1]);
            iosService = AgentManagementClientFactory.createIosService(hostPortTokenStr[0], port, hostPortTokenStr[2], 120000, deviceInfo.isSecured());
            frontMostApp = iosService.getLastFrontMostApp(deviceInfo.getSerialNumber());
        } catch (Exception e) {
            _log.warn("Failure. Could not get last frontmost app from " + deviceInfo, e);
        } finally {
            if (iosService != null) {
                AgentManagementClientFactory.closeClient(iosService);
            }
        }
    }

    /**
     * Runs custom logic at the end of the initialization, once the instruments connection is alive.
     */
    protected void onInitialized() {
    }

    /**
     * Polls the front app every 200 ms until it is the springboard or the deadline passes; an
     * exception counts as not yet. When time runs out, or was already spent on entry, the
     * springboard is reset and given 1 s.
     */
    private void waitForSpringboard(long timeout) {

        while (System.currentTimeMillis() < timeout) {
            String frontModApp = null;
            try {
                frontModApp = currentFrontMostApp();
            } catch (Throwable e) {
                _log.warn("Cannot execute wait for Springboard script", e);
            }
            if (frontModApp != null && frontModApp.equals(SPRING_BOARD)) {
                return;
            }
            Waiter.sleep(200);
        }
        resetSpringBoard();
        Waiter.sleep(1000);
    }

    protected void resetSpringBoard() {
        MayflyInstaller.installAndLaunch(deviceId);
    }

    /**
     * Alive requires both the superclass flag and an open instruments connection, read under the
     * state read lock.
     */
    @Override
    public boolean isAlive() {

        stateLock.readLock().lock();
        try {
            return super.isAlive() && !instrumentsConnection.isClosed();
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * implementation should set and start all services needed according to device permissions and configuration.
     */
    @Override
    public abstract void startServices();

    /**
     * abort initialization, or do cleanup on shut-down.
     */
    @Override
    public abstract void close();

    /**
     * The current id is counted up from 1, so id -1 ends sendCommand's wait at once. Because -1 is
     * not positive, sendCommand returns the raw reply instead of throwing TimeoutException. The
     * result is true when that reply contains "ok". The time budget is 5000 ms plus
     * commandTimeout, and any of the three failures gives false.
     */
    @Override
    public boolean checkPort(int port) {
        try {
            String resp = sendCommand(5000, "check-port", String.valueOf(port), -1);
            return resp.contains("ok");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return false;
        }
    }

    /**
     * Posts an empty body to the local_ip path and decodes the reply bytes with the default
     * charset.
     */
    @Override
    public String getLocalIp() {
        final byte[] raspberryIp = requestDeviceData("local_ip", "");
        return new String(raspberryIp);
    }

    @Override
    protected String runUiAutomationScript(String template, long timeout) {
        final String ERROR = "ERROR: ", RESULT = "RESULT: ";

        // A missing trailing semicolon is added, e.g. "shake()" becomes "shake();".
        final String script = template != null && !template.endsWith(";") ? template + ";" : template;
        final boolean available = isAlive();
        if (!available) {
            _log.warn("UIAutomation command will be ignored - no connection to instruments.");
            return null;
        }
        String result = null;
        // At most two tries. Replies start with "ERROR: " or "RESULT: ", and a result has its
        // prefix removed, so "RESULT: 3" returns "3". A NoFrontMostAppException on the first try
        // resets instruments and tries again; any other error throws RuntimeException. An unknown
        // prefix is logged and retried, and after the second try that raw text is returned.
        for (int tryCount = 1; tryCount <= 2; tryCount++) {
            try {
                commandLock.lock();
                // Each try takes a fresh id, so a late reply to the first try is ignored.
                int requestId = this.requestId.incrementAndGet();
                String packetToSend = buildJsonCommand(script, requestId);
                result = sendCommand(timeout, "uiautomation", packetToSend, requestId);
                if (result.startsWith(ERROR)) {
                    String error = result.substring(ERROR.length());
                    String msg = "Could not perform operation: " + error;
                    _log.warn(msg);
                    if (error.contains("NoFrontMostAppException") && tryCount == 1) {
                        // Reset instruments and run the script once more.
                        resetInstruments(true);
                        continue;
                    }
                    throw new RuntimeException(msg);
                }
                if (result.startsWith(RESULT)) {
                    result = result.substring(RESULT.length());
                } else {
                    _log.warn("Unknown result [" + result + "]");
                    continue;
                }
                break;
            } catch (ExecutionException e) {
                // An execution failure closes the device and returns whatever result was held,
                // possibly null.
                _log.error("Closing connection to UIAutomation for " + deviceId + ", " + e.getMessage(), e);
                close();
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                _log.error(deviceId + " UIAutomation " + e.getMessage(), e);
                break;
            } catch (TimeoutException e) {
                // After a timeout the front app is pinged, which may reset instruments, and the
                // loop tries again unless the device is closed.
                _log.error(deviceId + " UIAutomation " + e.getMessage() + " will ping device side.", e);
                pingFrontMostApp(timeout);
                if (closed) {
                    throw new RuntimeException("Command timed out");
                }
            } finally {
                commandLock.unlock();
            }
        }
        return result;
    }

    /**
     * Backslashes are escaped before quotes so the added backslashes are not doubled: script
     * tap("a") with id 7 becomes {"command":":7:tap(\"a\")"}.
     */
    private String buildJsonCommand(String script, int requestId) {
		return "{\"command\":\""+formatCommand(script, requestId).replace("\\", "\\\\").replace("\"", "\\\"")+"\"}";
	}

	/**
	 * The ":id:" prefix is the one handleResponse reads back from replies.
	 */
	private String formatCommand(String script, int requestId){
    	return ":" + requestId + ":" + script;
	}
    
	/**
     * Checks if UIAutomation session initialized and available.
     */
    private void pingFrontMostApp(long timeout) {
        // The ping takes its own id, so a late reply to the timed-out command is then dropped. It
        // runs with a 10 s base; if it took longer than commandTimeout, commandTimeout becomes the
        // elapsed time capped at 30 s, so 25 s measured gives 25000 and 40 s gives 30000. A
        // NoFrontMostAppException reply or any failure resets instruments. A failure first closes
        // instruments quietly when this is an IosInstrumentsAutomation.
        int requestId = this.requestId.incrementAndGet();
        final String cmd0 = buildJsonCommand("getFrontMostApp().bundleID();", requestId);
        try {
            final long start = System.currentTimeMillis();
            final String res = sendCommand(10000, "uiautomation", cmd0, requestId);
            final int elapsed = (int)(System.currentTimeMillis() - start);
            if (elapsed > commandTimeout) {
                _log.warn("Extending minimal command execution time to : " + (elapsed / 1000) + " sec.");
                commandTimeout = Math.min(elapsed, 30000);
            }
            if (res != null && res.contains("NoFrontMostAppException")) {
                resetInstruments(true);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            _log.warn("Could not run simple command via ui automation - closing instruments connection.", e);
            if (this instanceof IosInstrumentsAutomation) {
                ((IosInstrumentsAutomation) this).closeInstrumentsQuietly();
            }
            resetInstruments(true);
        }
    }

    /**
     * Closes current instrument connection and restarts a new one with same frontMostApp.
     *
     * @param start indicates if it should start launching a new connection immediately, or wait for some other thread to do it within
     *              a few seconds.
     */
    protected abstract void resetInstruments(boolean start);

    /**
     * Synchronized, so one command runs at a time per device. The exchange runs on a background
     * thread, and both the future wait and the later polling share one deadline of timeout plus
     * commandTimeout from submission, e.g. 5000 + 20000 = 25000 ms.
     */
    protected synchronized String sendCommand(long timeout, String commandPrefix, String command, int requestId)
            throws InterruptedException, ExecutionException, TimeoutException {

        final long totalTimeout = timeout + commandTimeout;
        final Callable<String> call = new PermanentConnectionCall(this, command, totalTimeout, timeout);
        _log.debug("Sending command :" + requestId);

        // Special Case of long term execution which might have outlived a followup request.
        pendingResult = null;
        // Clearing first keeps a result left over from an earlier request from being taken as this
        // one's.
        final Future<String> future = BackgroundExecutor.getInstance().submitNamedCallable("UIAutomationCommand", call);
        final long endTime = System.currentTimeMillis() + totalTimeout;

        String reply = future.get(totalTimeout, TimeUnit.MILLISECONDS);
        // A reply that is JSON with a string "result" goes through handleResponse; a non-string
        // result counts as empty, and a reply that doesn't parse leaves pendingResult as it is.
        if (reply != null) {
        	try{
            	final JsonPrimitive resultPrimitive = new JsonParser().parse(reply).getAsJsonObject().getAsJsonPrimitive("result");
            	handleResponse(resultPrimitive.isString() ? resultPrimitive.getAsString() : "");
        	}catch(Exception e){
        	}
        }
        // Polls every 100 ms until a matching result arrives, another request takes a newer id, or
        // the deadline passes. A positive id without a result then throws TimeoutException, even
        // when a newer request cut the wait short; a non-positive id gets the raw reply.
        while (pendingResult ==  null && this.requestId.get() == requestId && endTime > System.currentTimeMillis()) {
            Waiter.sleep(100);
        }
        if (pendingResult ==  null && requestId > 0) {
            throw new TimeoutException("Did not get the result in specified amount of time: "+totalTimeout + " milliseconds.");
        }
        return pendingResult == null ? reply : pendingResult;
    }

    /**
     * Posts a request to the device's instrumentation service.
     *
     * @param path    URL path
     * @param body    POST data
     * @return the response bytes, or null when there is no response
     */
    private byte[] requestDeviceData(String path, String body) {
        final Service selectedService = Service.INSTRUMENTATION;
        final int TRY_COUNT = 2;
        RuntimeException error = null;
        int port = selectedService.getPort();
        for (int i = 0; i < TRY_COUNT; i++) {
            SocketHttpClient client = null;
            try {
                client = SocketHttpClient.connect(socketFactory, selectedService, deviceInfo.getHost());
                final ByteArrayOutputStream baos = IosAppUtils.postJson(body, "http://" + DeviceUtils.resolveHost(deviceInfo.getHost()) + ":" + port + '/' + path, client);
                client.close();
                client = null;
                return baos == null ? null : baos.toByteArray();
            } catch (RuntimeException e) {
                if (client != null) {
                    client.close();
                }
                if (e.getCause() != null && e.getCause() instanceof PortNotFoundOnDeviceException) {
                    _log.warn("Could not access device : could not connect to port " + port + " on device.");
                } else {
                    _log.warn("Could not access device", e);
                }
                error = e;
            }
        }
        throw error;
    }

    /**
     * Parses ":id:payload" and keeps the payload only for the current id: with id 12 current,
     * ":12:RESULT: ok" sets pendingResult to "RESULT: ok". Older ids are logged and dropped. Text
     * without a leading colon or a second colon, or with a non-numeric id, is ignored. It receives
     * both direct socket replies and instruments output forwarded by InstrumentsConnection2.
     */
    protected void handleResponse(String str) {
        if (str != null && str.startsWith(":")) {
            int index = str.indexOf(':', 1);
            if (index > 0) {
                try {
                    final int requestId = Integer.parseInt(str.substring(1, index));
                    if (requestId == this.requestId.get()) {
                        this.pendingResult = str.substring(index + 1);
                    } else {
                        _log.warn("Got result for old request " + requestId + ", current is " + this.requestId.get());
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The placeholder '/* Replace this comment with actually initializing code *&#x2f;' is replaced with "putProperty('key', value);"
     * for the device properties 'pauseAfterTapKey_shift' and 'longestWaitInPaltiel'.
     *
     * @param script_ content of hidsupport2.js
     * @return script possibly modified to have the property to the script's global properties collection
     */
    protected String injectDeviceProperties(final String script_) {

        if (script_ == null) {
            return null;
        }
        final String CRITICAL_PLACEHOLDER = "/* Replace this comment with actually initializing code */";
        // The script must contain the placeholder; String.replace below substitutes every
        // occurrence.
        Assertions.assertTrue(script_.contains(CRITICAL_PLACEHOLDER), "hidsupport2.js must contain comment: " + CRITICAL_PLACEHOLDER, _log);
        final StringBuilder sb = new StringBuilder();
        final String[] NAMES = new String[]{"pauseAfterTapKey_shift", "longestWaitInPaltiel"};
        String delim = "";

        // Each property must parse as a non-negative int; the text as given is inserted, and
        // entries are joined by eight spaces. With pauseAfterTapKey_shift set to 150 and
        // longestWaitInPaltiel blank, the result is putProperty('pauseAfterTapKey_shift', 150);.
        // With neither set, the placeholder becomes empty.
        for (String keyName : NAMES) {
            final String value = DeviceUtils.getDeviceProperty(deviceInfo, keyName, true);
            if (!StringUtils.isBlank(value)) {
                try {
                    final int iPropValue = Integer.parseInt(value);
                    if (iPropValue < 0) {
                        _log.warn("The value " + value + " of device property " + keyName + " is ignored as negative");
                    } else {
                        // Double quotes are chosen only for a name holding a single quote, which
                        // neither fixed name does.
                        final int quoteChr = keyName.contains("'") ? '"' : '\'';
                        sb.append(delim)
                                .append("putProperty(").append((char) quoteChr).append(keyName).append((char) quoteChr).append(", ").append(value).append(");");
                        delim = "        ";
                    }
                } catch (NumberFormatException e) {
                    _log.warn("Value '" + value + "' of property '" + keyName + "' is not an integer number", e);
                }
            }
        }

        return script_.replace(CRITICAL_PLACEHOLDER, sb.toString());
    }

    @Override
    public String getDeviceLockStatus() {
        throw new InternalException(null, "Method getDeviceLockStatus() is not implemented for class " + getClass(), "INTERNAL_ERROR");
    }

    @Override
    public String unlock(Map<String, Object> options) {
        throw new InternalException(null, "Method unlock(options) is not implemented for class " + getClass(), "INTERNAL_ERROR");
    }

    @Override
    public Map<UiAutomatorDeviceProp, String> getCarrierInfo() {
        throw new InternalException(null, "Method getCarrierInfo() is not implemented for class " + getClass(), "INTERNAL_ERROR");
    }

    /**
     * The pixels to points rate of the screen; coordinates given to the gestures below are
     * multiplied by it.
     */
    protected double scaleFactor = 1;

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setIphone6Simulation(int iphone6Mode) {
        setIphone6Mode(iphone6Mode);
    }

    /**
     * Scales and truncates toward zero: (101, 50) at scale 0.5 gives {x:50, y:25}.
     */
    private String toPoint(int x, int y) {
        return "{x:" + (int) (x * scaleFactor) + ", y:" + (int) (y * scaleFactor) + "}";
    }

    /**
     * The bundle id of the application in front.
     */
    public String getDeviceName() {
        return currentFrontMostApp();
    }

    public void tap(int x, int y) {
        runCommand("UIATarget.localTarget().tap(" + toPoint(x, y) + ");");
    }

    /**
     * JsonPrimitive prints the text as a quoted, escaped JSON string that the script reads as a
     * string literal: He said "hi" becomes "He said \"hi\"".
     */
    public void type(String text) {
        runCommand("UIATarget.localTarget().frontMostApp().keyboard().typeString(" + new JsonPrimitive(text) + ");");
    }

    /**
     * Durations go from milliseconds to seconds: 1500 becomes 1.5.
     */
    public void swipe(int startPointX, int startPointY, int endPointX, int endPointY, long timeInMilliSeconds) {
        runCommand("UIATarget.localTarget().dragFromToForDuration(" + toPoint(startPointX, startPointY) + ", "
                + toPoint(endPointX, endPointY) + ", " + (timeInMilliSeconds / 1000.0) + ");");
    }

    /**
     * Landscape is orientation 3 (landscape left), otherwise 1 (portrait), as deviceOrientation()
     * reports them.
     */
    public void setLandscape(boolean landscape) {
        runCommand("UIATarget.localTarget().setDeviceOrientation(" + (landscape ? 3 : 1) + ");");
    }

    /**
     * Runs the script and returns its result.
     */
    public String getProperty(String propertyName) {
        return runCommand(propertyName);
    }

    /**
     * Sends the device home.
     */
    public void reset() {
        startServices();
    }

    /**
     * Two fingers from the start point to the end point: pinching in when press is set, zooming
     * out otherwise.
     */
    public void drag(boolean press, Point startPoint, Point endPoint, long intervalMS) {
        runCommand("UIATarget.localTarget()." + (press ? "pinchCloseFromToForDuration(" : "pinchOpenFromToForDuration(")
                + toPoint(startPoint.x, startPoint.y) + ", " + toPoint(endPoint.x, endPoint.y) + ", " + (intervalMS / 1000.0) + ");");
    }

    public void shake() {
        runCommand("UIATarget.localTarget().shake();");
    }

    public boolean pressButton(int buttonID) {
        return checkPort(buttonID);
    }

    public String getDeviceInfo(boolean forceRefresh, boolean shouldPack) {
        throw new InternalException(null, "Method getDeviceInfo() is not implemented for class " + getClass(), "INTERNAL_ERROR");
    }

    // The connection operations below: the three above under the connection's names, the few that
    // UIAutomation offers, and the others "not implemented", as above.
    @Override
    public String getDeviceModel() {
        return getDeviceLockStatus();
    }

    @Override
    public String executeCommand(Map<String, Object> cmd) {
        return unlock(cmd);
    }

    @Override
    public Map<UiAutomatorDeviceProp, String> getDeviceProperties() {
        return getCarrierInfo();
    }

    @Override
    public double getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public String getDeviceSerialNumber() {
        return getDeviceId();
    }

    @Override
    public String getDeviceUdid() {
        return getDeviceId();
    }

    /**
     * Hold time is passed in seconds: 2000 ms becomes 2.0.
     */
    @Override
    public void longPress(int x, int y, long time) {
        runCommand("UIATarget.localTarget().touchAndHold(" + toPoint(x, y) + ", " + (time / 1000.0) + ");");
    }

    /**
     * Builds the same "not implemented" InternalException that the earlier methods create inline.
     */
    private InternalException notImplemented(String method) {
        return new InternalException(null, "Method " + method + "() is not implemented for class " + getClass(), "INTERNAL_ERROR");
    }

    /** UIAutomation drags with one finger only: the resign flag and touch type are not used. */
    @Override
    public void swipe(int sx, int sy, int ex, int ey, long time, boolean resign, int touchType) {
        swipe(sx, sy, ex, ey, time);
    }

    @Override
    public void touch(int x, int y, boolean down) {
        throw notImplemented("touch");
    }

    @Override
    public void setFlag(boolean allowMultiTouch) {
        throw notImplemented("setFlag");
    }

    @Override
    public String getStatus(boolean hasKeyboard) {
        throw notImplemented("getStatus");
    }

    @Override
    public void resetConnection() {
        throw notImplemented("resetConnection");
    }

    @Override
    public void pinch(Point startPoint1, Point endPoint1, Point startPoint2, Point endPoint2, long duration) {
        throw notImplemented("pinch");
    }

    @Override
    public String dump(DumpOptions options) {
        throw notImplemented("dump");
    }

    @Override
    public void runApp(String bundleIdentifier, int touch, int waitDelay, int returnAppDumpType, int timeout, String argumentMap,
            String environmentMap, boolean restart, boolean wait, DumpOptions options) {
        throw notImplemented("runApp");
    }

    @Override
    public String[] findElements(String command, int containerHandle, int type, int timeout, int options, int index,
            DumpOptions dumpOptions) {
        throw notImplemented("findElements");
    }

    public void launchApp(String appName, int maxWaitTime, int offset, int onlyIfIsNotOpen, int reinstall, String arguments,
            String bundleID, boolean appPath) {
        throw new InternalException(null, "Method launchApp() is not implemented for class " + getClass(), "INTERNAL_ERROR");
    }
}
