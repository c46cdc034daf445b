/*
 * Manages one UIAutomation session per device: connect reuses a cached session keyed by serial
 * number or builds a local or remote one, and runUiAutomationScript sends scripts as numbered
 * commands. Each command is posted over HTTP on an executor thread (CommandTask, then
 * httpRequest). The reply can come back in the HTTP body or later through InstrumentsHandler into
 * handleResult, which stores it in response only when its id matches requestCounter. sendAndWait
 * polls that field, so requestCounter and response are the state shared between the sending thread
 * and the listener thread. commandLock serializes whole script exchanges, and sendAndWait itself
 * is synchronized.
 */
package com.torlelin.device.ios;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.agent.appiphone.IosAppInstaller;
import com.torlelin.image.agent.appiphone.uinative.SocketHttpClient;
import com.torlelin.image.agent.iphone.IosDevice;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.utils.executor.ProcessManager;

import com.torlelin.device.DeviceInfoImpl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

public abstract class UiAutomation extends IosUiAutomation implements Closeable {


    /**
     * Keyed by device serial number; connect overwrites the entry whenever it builds a new
     * session, and nothing here removes entries.
     */
    private static Map<String, UiAutomation> cache = new ConcurrentHashMap();
    protected boolean closed = false;
    protected DeviceInfoImpl device;
    private DeviceBridge bridge;
    /**
     * Starts at 1, so the first command id is 2; its current value is the only id whose
     * asynchronous reply handleResult accepts.
     */
    private AtomicInteger requestCounter = new AtomicInteger(1);
    /**
     * Latest reply body for the current command id: cleared at the start of sendAndWait and filled
     * by handleResult on the listener thread.
     */
    private String response = null;
    /**
     * Fair lock held for a whole runUiAutomationScript exchange, so only one script command and its reply
     * are in flight at a time.
     */
    private Lock commandLock = new ReentrantLock(true);
    protected InstrumentsHandler instrumentsHandler;
    protected Socket socket = null;
    /**
     * Milliseconds added to every sendAndWait timeout; it only grows, when a post-timeout probe
     * takes longer than this value.
     */
    protected int commandTimeout = 30000;


    public UiAutomation(DeviceInfoImpl device, DeviceBridge bridge) {
        super(device, bridge);
        this.instrumentsHandler = new InstrumentsHandler(this);
        this.device = device;
        this.bridge = bridge;
    }


    /**
     * A cached session that is not closed is returned only if its handler has not closed and it
     * still reports alive; otherwise a new HidSupportSession (local) or CloudInstrumentsSession
     * (remote) is built, tuned by device model and cached.
     */
    public static synchronized InstrumentsDevice connect(DeviceInfoImpl device, DeviceBridge bridge) {
        String deviceSerial = device.getSerialNumber();
        Object instruments;
        UiAutomation session;
        if ((session = cache.get(deviceSerial)) != null && !session.closed) {
            // Empty branch when the type fits; the session is closed only for a local device
            // holding a CloudInstrumentsSession or a remote device holding a HidSupportSession.
            if ((!device.isRemote() || !(session instanceof HidSupportSession)) && (device.isRemote() || !(session instanceof CloudInstrumentsSession))) ;
            else {
                _log.warn("Closing connection to UIAutomation because it does not match device connection type (remote/local)");
                session.close();
            }

            InstrumentsHandler connection;
            if ((connection = session.instrumentsHandler).closed || !session.isAlive()) {
                _log.warn("Closing connection to UIAutomation because it seems to be dead.");
                session.close();
            } else {
                instruments = session;
                return (InstrumentsDevice) instruments;
            }
        }

        if (!device.isRemote()) {
            _log.info("creating local ios UiAutomation");
            instruments = new HidSupportSession(device, bridge);
        } else {
            _log.info("creating remote ios UiAutomation");
            instruments = new CloudInstrumentsSession(device, bridge);
        }

        AbstractDevice abstractDevice = DeviceRegistry.getInstance().findBySerialNumber(device.getSerialNumber());
        DeviceGenericInfo genericInfo = DeviceInfoCache.getInstance().getDeviceInfo(abstractDevice);
        String model;
        // Lowercased model match, e.g. "iPhone7,2" becomes "iphone7,2": scale factor 0.5 and
        // simulation mode 1.
        if ((model = genericInfo.getModel()) != null && (model.toLowerCase().startsWith("iphone7,2") || model.toLowerCase().equals("iphone 6"))) {
            _log.info("pixel rate was set to 0.5");
            ((InstrumentsDevice) instruments).setScaleFactor(0.5D);
            _log.info("iphone 6 mode was set to IPHONE_6");
            ((InstrumentsDevice) instruments).setIphone6Simulation(1);
        }

        // "iphone7,1" or "iphone 6+" selects simulation mode 2, and only when the new session
        // already reports alive.
        if (((InstrumentsDevice) instruments).isAlive() && model != null && (model.toLowerCase().startsWith("iphone7,1") || model.toLowerCase().equals("iphone 6+"))) {
            _log.info("iphone 6 mode was set to IPHONE_6_PLUS");
            ((InstrumentsDevice) instruments).setIphone6Simulation(2);
        }

        cache.put(device.getSerialNumber(), (UiAutomation) instruments);
        return (InstrumentsDevice) instruments;
    }


    /**
     * Polls the handler's alive flag every 100 ms until a deadline 30 s ahead; if it never turns
     * alive, the method returns without calling onReady. Once alive, and only when vokAppIsNull is
     * true, it resets and waits for SpringBoard to be front-most, then initialises the SpringBoard
     * stub before onReady.
     */
    protected final void waitUntilReady(boolean vokAppIsNull) {
        long startTime;
        for (startTime = System.currentTimeMillis() + 30000L; System.currentTimeMillis() < startTime; ImageStudioHelpers.sleep(100L)) {
            if (this.instrumentsHandler.alive) {
                this.setAlive(true);
                ImageStudioHelpers.sleep(100L);
                String bundleID;
                if (vokAppIsNull) {
                    this.reset();
                    // Same deadline as the outer loop, so time spent waiting for alive shortens
                    // the SpringBoard wait.
                    long springboardWaitTimeoutSeconds = startTime;

                    while (true) {
                        if (System.currentTimeMillis() < springboardWaitTimeoutSeconds) {
                            bundleID = null;
                            try {
                                bundleID = this.getProperty("UIATarget.localTarget().frontMostApp().bundleID();");
                            } catch (Throwable e) {
                                _log.warn("Cannot execute wait for Springboard script", e);
                            }

                            if (bundleID != null && bundleID.equals("com.apple.springboard")) {
                                break;
                            }

                            ImageStudioHelpers.sleep(200L);
                            continue;
                        }

                        // Reached only when the deadline passes without SpringBoard in front; the
                        // app under test is launched instead, with a 1 s pause.
                        this.launchAppUnderTest();
                        ImageStudioHelpers.sleep(1000L);
                        break;
                    }

                    try {
                        this.getProperty("initSpringBoardStub();");
                    } catch (Exception e) {
                        _log.warn("Failed to init Spring Board Stub", e);
                    }
                }

                this.onReady();
                return;
            }
        }

    }


    protected void onReady() {
    }


    /**
     * Default launch path installs and starts the app through IosAppInstaller for this deviceId;
     * subclasses may override.
     */
    protected void launchAppUnderTest() {
        IosAppInstaller.installAndLaunchApp(this.deviceId);
    }


    @Override
    public final boolean isAlive() {
        // Exit code 4 from instruments makes the session dead even while the superclass flag still
        // says alive.
        return super.isAlive() && !this.instrumentsHandler.closed;
    }


    @Override
    public abstract void reset();


    @Override
    public abstract void close();


    @Override
    public final boolean pressButton(int buttonNumber) {
        try {
            byte[] response;
            return (new String(response = this.sendAndWait(5000L, "check-port", String.valueOf(buttonNumber), -1))).contains("ok");
        } catch (InterruptedException e) {
            ;
        } catch (ExecutionException e) {
            ;
        } catch (TimeoutException e) {
            ;
        }

        return false;
    }


    @Override
    protected final String runUiAutomationScript(String script, long timeout) {
        if (!this.isAlive()) {
            _log.warn("UIAutomation command will be ignored - no connection to instruments.");
            return null;
        } else {
            String output = null;

            try {
                this.commandLock.lock();
                int commandId = this.requestCounter.incrementAndGet();
                byte[] response;
                if (!(response = this.sendAndWait(timeout, "uiautomation", buildCommandJson(script, commandId), commandId)).equals(null)) {
                    output = new String(response);
                }

                if (output.startsWith("ERROR: ")) {
                    String errorMessage;
                    _log.warn(errorMessage = "Could not perform operation: " + output.substring(7));
                    throw new RuntimeException(errorMessage);
                }

                if (output.startsWith("RESULT: ")) {
                    output = output.substring(8);
                }
            } catch (ExecutionException e) {
                _log.error("Closing connection to UIAutomation for " + this.deviceId + ", " + e.getMessage(), e);
                this.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                _log.error(this.deviceId + " UIAutomation " + e.getMessage(), e);
            } catch (TimeoutException e) {
                _log.error(this.deviceId + " UIAutomation " + e.getMessage() + " will ping device side.", e);
                // The probe takes a new id, so a late reply to the timed-out command is dropped by
                // handleResult as an old request.
                int commandId = this.requestCounter.incrementAndGet();
                String cmd = buildCommandJson("UIATarget.localTarget().frontMostApp().bundleID();", commandId);

                try {
                    long SPRINGBOARD_TIMEOUT = 10000L;
                    long startTime = System.currentTimeMillis();
                    this.sendAndWait(SPRINGBOARD_TIMEOUT, "uiautomation", cmd, commandId);
                    int timeoutSec;
                    // The value is elapsed milliseconds: a probe taking 45000 ms against
                    // commandTimeout 30000 raises commandTimeout to 45000 and logs 45 sec.
                    if ((timeoutSec = (int) (System.currentTimeMillis() - startTime)) > this.commandTimeout) {
                        _log.warn("Extending minimal command execution time to : " + timeoutSec / 1000 + " sec.");
                        this.commandTimeout = timeoutSec;
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e1) {
                    _log.warn("Could not run simple command via ui automation - closing instruments connection.", e1);
                    if (this instanceof CloudInstrumentsSession) {
                        ((CloudInstrumentsSession) this).closeInstrumentsSession();
                    }

                    this.close();
                }

                // The timed-out command throws only if the probe closed the session; otherwise the
                // method returns null.
                if (this.closed) {
                    throw new RuntimeException("Command timed out");
                }
            } finally {
                this.commandLock.unlock();
            }

            return output;
        }
    }


    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled. Id 5 and script
     * a"b give {"command":":5:a\"b"}, whose ":id:" prefix matches what handleResult parses.
     */
    private static String buildCommandJson(String script, int commandId) {
        return "{\"command\":\"" + ':' + commandId + ':' + script.replace("\\", "\\\\").replace("\"", "\\\"") + '\"' + '}';
    }


    /**
     * The total wait is TIMEOUT plus commandTimeout, e.g. 5000 + 30000 = 35000 ms, and it covers
     * both the HTTP future and the polling, since endTime is fixed once. A task failure surfaces
     * as ExecutionException. For a positive id, missing asynchronous reply throws TimeoutException
     * even if the HTTP body arrived, including when another command moves requestCounter on and
     * ends the poll early. A stored asynchronous reply replaces the HTTP body.
     */
    private synchronized byte[] sendAndWait(long TIMEOUT, String request, String payload, int commandId)
            throws InterruptedException, ExecutionException, TimeoutException {
        long timeout = TIMEOUT + (long) this.commandTimeout;
        byte[] result;
        CommandTask task = new CommandTask(this, request, payload);
        _log.debug("Sending command :" + commandId);
        this.response = null;
        Future future = ProcessManager.getInstance().submitCallable("UIAutomationCommand", task);
        long endTime = System.currentTimeMillis() + timeout;
        result = (byte[]) future.get(timeout, TimeUnit.MILLISECONDS);

        while ((this.response == null) && (this.requestCounter.get() == commandId) && (endTime > System.currentTimeMillis())) {
            ImageStudioHelpers.sleep(100L);
        }

        if ((this.response == null) && (commandId > 0)) {
            throw new TimeoutException("Did not get the result in specified amount of time: " + timeout + " milliseconds.");
        }

        if (this.response != null) {
            result = this.response.getBytes();
        }

        return result;
    }


    /**
     * Makes up to two attempts, each opening a client to the INSTRUMENTATION service and posting
     * the payload to /requestType on the resolved host. Only RuntimeException is retried; after
     * the second failure the last one is rethrown.
     */
    byte[] httpRequest(String requestType, String payload) {
        RuntimeException ise = null;
        Service pt = Service.INSTRUMENTATION;
        Service portType = pt;
        int port = pt.getPort();

        for (int attempts = 0; attempts < 2; ++attempts) {
            SocketHttpClient httpClient = null;
            try {
                httpClient = SocketHttpClient.connect(bridge, portType, this.device.getHost());
                ByteArrayOutputStream result = IosDeviceController.executePostRequest(payload, "http://" + IosDevice.resolveHost(this.device.getHost()) + ":" + port + '/' + requestType, httpClient);

                httpClient.close();

                // Return the response as a byte array
                return result.toByteArray();
            } catch (RuntimeException rt) {
                if (httpClient != null) {
                    httpClient.close();
                }

                // A missing port on the device gets a short message; any other failure is logged
                // with its stack trace.
                if (rt.getCause() != null && rt.getCause() instanceof PortNotFoundOnDeviceException) {
                    IosUiAutomation._log.warn("Could not access device : could not connect to port " + port + " on device.");
                } else {
                    IosUiAutomation._log.warn("Could not access device", rt);
                }

                ise = rt;
            }
        }

        throw ise;
    }


    /**
     * Accepts only ":<id>:<body>", where 58 is the ':' character. With requestCounter at 7,
     * ":7:RESULT: ok" stores "RESULT: ok"; other ids are logged and dropped, and a non-numeric or
     * empty id such as "::x" fails parsing and is ignored.
     */
    protected final void handleResult(String result) {
        if (result != null && result.startsWith(":")) {
            int i = result.indexOf(58, 1);
            if (i > 0) {
                try {
                    int cmdId = Integer.parseInt(result.substring(1, i));
                    if (cmdId == this.requestCounter.get()) {
                        this.response = result.substring(i + 1);
                    } else {
                        _log.warn("Got result for old request " + cmdId + ", current is " + this.requestCounter.get());
                    }
                } catch (Exception e) {
                    ;
                }

            }
        }
    }


}
