/*
 * Sets up and keeps an instruments automation session for an iOS device through a remote cloud
 * agent whose address has the form host:port. Construction runs init, which asks the agent for a
 * cached session. When none is found, init uploads the instrumentation app and asks the agent to
 * open a new session with a UI script, reporting each stage through StepReporter. A poller thread
 * then feeds the session's output into instrumentsConnection, and startMonitor adds a thread that
 * checks the session stays available. The service client, the closed flag and syncLock are shared
 * with those threads; close stops them, and reinit closes and reruns init under the write lock.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.StepReporter;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class InstrumentsDevice extends IosDevice {
    static Logger _log = Logger.getLogger(InstrumentsDevice.class);
    /**
     * Client for the cloud agent; init creates and replaces it, and the poller and monitor threads
     * read it directly, so it is null until init gets that far.
     */
    IosDevicesService service  = null;
    /**
     * The poller waits on this for up to 50 ms each cycle, so a notify on it cuts that pause
     * short.
     */
    final Object syncLock = new Object();
    /**
     * Remote path returned by the upload; uploadApp sets it and the createInstrumentsConnection
     * call in init passes it on.
     */
    private String uploadedPath;
    private Thread monitorThread;
    /**
     * Seconds the monitor sleeps between checks; 10 gives a 10000 ms pause.
     */
    static int monitorIntervalSeconds = 10;
    private InstrumentsMessagesPoller poller;

    InstrumentsDevice(DeviceInfoImpl deviceInfo, com.torlelin.image.agent.iphone.devices.IosDevice bridge,
            DeviceGenericInfo deviceGenericInfo) {
        super(deviceInfo, bridge);
        this.version = deviceGenericInfo.getVersion();
        try {
            init();
        } catch (RuntimeException r) {
            _log.info("Could not init instruments connection to " + this.deviceId + ", closing.");
            close();
            throw r;
        }
    }

    private void init() {
        Device iosDevice = DeviceManager.getInstance().getDeviceBySerialNumber(this.deviceInfo.getSerialNumber());

        boolean needsRefresh;

        iosDevice.getExecutionSummary().addStep("\t3.4.3 Get cached instruments connection");
        try {
            String cloudUrl = this.deviceInfo.getCloudAgentAddress();
            // Example: "agenthost:9000" splits into serverIp "agenthost" and port 9000; an address
            // without a colon fails at index 1 and lands in the catch below.
            String serverIp = cloudUrl.split(":")[0];
            int port = Integer.parseInt(cloudUrl.split(":")[1]);

            _log.info("Try to get cached connection from cloud agent.");
            service = AgentManagementClientFactory.createIosService(serverIp, port, 30000, deviceInfo.getAgentCredentials());
            // The agent returns true when it already holds a session for this serial, so
            // needsRefresh is its negation.
            needsRefresh = !service.getCachedInstrumentsConnection(this.deviceInfo.getSerialNumber());
            StepReporter.report(iosDevice, "Device Host Machine Connectivity", "Success");
        } catch (Exception e) {
            // A refused connection means the agent host cannot be reached, so it is reported and
            // rethrown instead of falling back to a fresh session.
            if (null != e.getMessage() && e.getMessage().contains("Connection refused: connect")) {
                StepReporter.report(iosDevice, "Device Host Machine Connectivity", "Failure");
                throw e;
            }
            _log.warn("could not get cached connection to device " + this.deviceInfo.getCloudAgentAddress(), e);
            // Any other failure discards the half-made client and forces a fresh session.
            if (null != service){
                AgentManagementClientFactory.closeClient(service);
                service = null;
            }
            needsRefresh = true;
        }


        if (needsRefresh){
            StepReporter.report(iosDevice, "\t3.4.3 Get cached instruments connection", "Failure");

            // Load the hidsupport script
            String scriptContent;
            try {
                // A copy under bin/native, relative to the working directory, takes precedence
                // over the script bundled as a classpath resource.
                File f = new File("bin/native/hidsupport2.js");
                if (!f.exists()) {
                    scriptContent = processInput(readResource("/com/torlelin/device/ios/hidsupport2.js"));
                } else {
                    scriptContent = processInput(FileUtils.readFileToString(f));
                }
            } catch (IOException e) {
                // The I/O error becomes a RuntimeException, which the constructor or reinit
                // catches to close the device.
                throw new RuntimeException("Could not read JS content.");
            }
            _log.info("init hidsupport script");

            String appBundleId = null;
            try {
                iosDevice.getExecutionSummary().addStep("\t3.4.4 Paltiel Uploaded to Device Host Machine");
                // uploadApp also stores uploadedPath, which the session request below needs, so
                // this step must come first.
                appBundleId = uploadApp();
                if (appBundleId == null) {
                    throw new Exception("Upload paltiel failed");
                }
                StepReporter.report(iosDevice, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Success");
            } catch (Exception iex) {
                if (null != iex.getMessage() && iex.getMessage().contains("Connection refused: connect")) {
                    StepReporter.report(iosDevice, "Device Host Machine Connectivity", "Failure", iex);
                }
                StepReporter.report(iosDevice, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Failure", iex);
                throw new RuntimeException(iex.getMessage());
            }
            try {
                iosDevice.getExecutionSummary().addStep("\t3.4.5 Instruments Connection Established");
                String cloudUrl = this.deviceInfo.getCloudAgentAddress();
                String serverIp = cloudUrl.split(":")[0];
                int port = Integer.parseInt(cloudUrl.split(":")[1]);
                _log.info("create ios service on the cloud device");
                // The client left from the cached-session query is closed and replaced by a new
                // one for the session request.
                if (null != service){
                    AgentManagementClientFactory.closeClient(service);
                }
                service = AgentManagementClientFactory.createIosService(serverIp, port, 30000, deviceInfo.getAgentCredentials());
                _log.info("open connection to the ios cloud device");
                // Sends the agent the uploaded app path, the serial, the prepared script and the
                // bundle id.
                service.createInstrumentsConnection(uploadedPath, this.deviceInfo.getSerialNumber(), scriptContent, appBundleId);
                StepReporter.report(iosDevice, "\t3.4.5 Instruments Connection Established", "Success");
            } catch (Exception e) {
                if (null != e.getMessage() && e.getMessage().contains("Connection refused: connect"))
                    StepReporter.report(iosDevice, "Device Host Machine Connectivity", "Failure", e);
                StepReporter.report(iosDevice, "\t3.4.5 Instruments Connection Established", "Failure", e);
                _log.error("could not connect to device on " + this.deviceInfo.getCloudAgentAddress(), e);
                if (null != service){
                    AgentManagementClientFactory.closeClient(service);
                }
                // The cause is logged and reported above; the thrown exception carries only a
                // fixed message.
                throw new RuntimeException("Could not create connection to device");

            }
        }else{
            StepReporter.report(iosDevice, "\t3.4.3 Get cached instruments connection", "Success");
        }

        // The poller starts on both paths, after any session request, and runs until close stops
        // it or the device is marked closed.
        this.poller = new InstrumentsMessagesPoller(this);
        Thread pollerThread = new Thread(this.poller);
        pollerThread.setName("Inst. conn. " + this.deviceId);
        pollerThread.start();

        // Wait for init.
        try {
            waitForInit(needsRefresh, true);
        } finally {
            // Runs whether waiting succeeded or threw, so a session that never came alive is
            // closed either way.
            if (!isAlive()) {
                _log.warn("Closing inst. connection because it seems to be be dead.");
                close();
            }
        }
    }

    @Override
    public String getFrontMostApp() {
        // Returns null instead of calling the agent when no client exists.
        if (service != null) {
            return service.getCurrentFrontMostApp(this.deviceId);
        } else {
            return null;
        }
    }

    @Override
    protected void releaseResources() {
        DeviceCleaner.cleanup(deviceInfo);
    }

    /**
     * Uploads the instruments agent to the cloud agent host.
     *
     * @return  Returns the bundle identifier of the instrument agent.
     */
    protected String uploadApp(){
        String cloudUrl = this.deviceInfo.getCloudAgentAddress();
        String serverIp = cloudUrl.split(":")[0];
        int port = Integer.parseInt(cloudUrl.split(":")[1]);

        File paltielFile = instrumentation.getAppFile();
        String bundleId = IosInstrumentation.getBundleId(paltielFile);

        // The upload uses its own connection with a 300000 timeout instead of the 30000 used for
        // the service client.
        UploadFileLogic uploadFileLogic = new UploadFileLogic(paltielFile, serverIp, port, 300000L, deviceInfo.getAgentCredentials());
        _log.info("Install application on remote cloud device");

        try {
            // The returned remote path is kept for createInstrumentsConnection in init.
            this.uploadedPath = uploadFileLogic.upload();
        } catch (IOException e) {
            throw new RuntimeException("Could not upload ipa file to remote host: " + e.getMessage());
        }

        _log.info("Done. Uploaded application on remote cloud device");
        return bundleId;
    }

    @Override
    public void goHome() {
        // Relies on init having created the service client.
        this.service.sendHome(this.deviceInfo.getSerialNumber());
    }

    /**
     * Asks the agent to end the remote session; failures are only logged so reinit can go on to
     * close locally.
     */
    protected void closeInstruments(){
        try {
            _log.info("Closing UIAutomation on server");
            if (service != null){
                service.closeInstrumentsConnection(this.deviceId);
            }
        } catch (Exception e) {
            _log.warn("Cannot close instrument connection on device" + this.deviceId);
        }
    }

    @Override
    public void close() {
        this.rwLock.writeLock().lock();
        try {
            _log.info("UIAutomation " + this + " " + this.deviceId + " is closing.");
            // Flags are set first so the poller loop, which checks closed, and the monitor, which
            // checks isAlive, stop on their next pass.
            this.setAlive(false);
            this.closed = true;
            if (instrumentsConnection != null) {
                instrumentsConnection.setClosed(true);
            }
            if (poller != null) {
                poller.stop();
            }

            // Only the local client is closed here; the remote session is ended by
            // closeInstruments, which reinit calls.
            if (null != service){
                AgentManagementClientFactory.closeClient(service);
            }

            if (connection != null) {
                IOUtils.closeQuietly(connection);
            }

            if (this.monitorThread != null) {
                try {
                    // Wakes the monitor from its sleep; it then sees the device is no longer alive
                    // and exits.
                    this.monitorThread.interrupt();
                } catch (Exception e) {
                    _log.info("Cannot interrupt monitor iOS Automation thread");
                }
            }
            _log.info(this + " " + this.deviceId + " is closing.");
        } finally {
            this.rwLock.writeLock().unlock();
        }


    }

    @Override
    protected void reinit(boolean notifyAppium) {
        this.rwLock.writeLock().lock();
        try {
            _log.info("Reinit of instruments connection to " + this.deviceId);
            // The remote session is closed before the local close, because close shuts the client
            // this call needs.
            closeInstruments();
            // Close the connection to Instruments device.
            this.close();

            // A fresh InstrumentsConnection receives the new session's messages; close marked the
            // old one closed.
            this.instrumentsConnection = new InstrumentsConnection(this);
            try {
                // Reset before init because the poller loop ends as soon as closed is true.
                this.closed = false;
                init();
                // Only a savedState above -1 is reapplied to the new session.
                if (savedState > -1) {
                    applyState(savedState);
                }
            } catch (RuntimeException r) {
                _log.info("Could not reinit instruments connection to " + this.deviceId + ", closing.");
                // As in the constructor, a failed reinit leaves the device closed before
                // rethrowing.
                close();
                throw r;
            }
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    @Override
    protected void startMonitor() {
        // Each call creates a new monitor thread; close interrupts only the one stored last.
        this.monitorThread = new UiAutomationMonitor(this,
                "Monitor iOS UIAutomation: " + this.deviceId);
        this.monitorThread.start();
    }
}
