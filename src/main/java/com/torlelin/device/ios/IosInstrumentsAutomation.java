/*
 * Builds and owns a remote instruments session for an iOS device through a cloud agent's
 * IosDevicesService. Construction runs init, which first asks the agent whether a cached
 * instruments connection exists; if not, it loads a JS init script, uploads the agent ipa and asks
 * the service to create a new connection. In both cases init then starts an
 * InstrumentsOutputPoller thread that relays agent output, and the onInitialized hook starts an
 * InstrumentsMonitorThread for liveness checks. close and resetInstruments both run under the
 * write side of stateLock, and resetInstruments tears the session down and reruns init.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.Device;
import com.torlelin.device.ReportLogger;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.iphone.devices.IosDevice;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class IosInstrumentsAutomation extends InstrumentsDevice {
    /**
     * Package-visible so the poller and monitor threads log through the same logger.
     */
    static Logger _log = Logger.getLogger(IosInstrumentsAutomation.class);
    /**
     * Client to the cloud agent. It stays null until init creates it and is set back to null when
     * the cached-connection check fails; the poller stops once it sees null.
     */
    IosDevicesService cloudService = null;
    private String remoteIpaPath;
    private Thread monitorThread;
    /**
     * Object the output poller waits on between fetches.
     */
    final Object pollLock = new Object();
    private InstrumentsOutputPoller outputPoller;
    /**
     * Seconds between liveness checks in InstrumentsMonitorThread, shared by all instances because
     * it is static.
     */
    static int monitorIntervalSec = 10;
    IosInstrumentsAutomation(DeviceInfoImpl deviceInfo, IosDevice iosDeviceNative) {
        super(deviceInfo, iosDeviceNative);
        // If init fails, close() releases whatever it already started, such as the client or the
        // poller thread, before the exception propagates.
        try {
            init();
        } catch (RuntimeException e) {
            _log.info("Could not init instruments connection to " + deviceId + ", closing.");
            close();
            throw e;
        }
    }

    private void init() {

        // The check below either overwrites this with the agent's answer, sets it false after a
        // non-refused failure, or rethrows.
        boolean isCachedConnection = true;
        Device device = DeviceManager.getInstance().getDeviceBySerialNumber(deviceInfo.getSerialNumber());
        device.getConnectionState().startStep("\t3.4.3 Get cached instruments connection");

        try {
            // Element 0 is the host, 1 the port as text and 2 a third part handed to the client
            // factory. A non-numeric port makes parseInt throw a NumberFormatException without
            // "Connection refused" in its message, so that case falls back to a fresh connection.
            final String[] hostPortAndDir = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
            final int agentPort = Integer.parseInt(hostPortAndDir[1]);
            _log.info("Try to get cached connection from cloud agent.");
            cloudService = AgentManagementClientFactory.createIosService(hostPortAndDir[0], agentPort, hostPortAndDir[2],30000, deviceInfo.isSecured());
            isCachedConnection = cloudService.getCachedInstrumentsConnection(deviceInfo.getSerialNumber());
            ReportLogger.report(device, "Device Host Machine Connectivity", "Success");

        } catch (Exception e) {
            // Only a "Connection refused: connect" message is treated as an unreachable host. It
            // is reported as a connectivity failure and rethrown, which aborts init; any other
            // error falls through to building a new connection.
            if (e.getMessage()!= null && e.getMessage().contains("Connection refused: connect")) {
                ReportLogger.report(device, "Device Host Machine Connectivity", "Failure");
                throw e;
            } else {
                _log.warn("could not get cached connection to device " + (deviceInfo.getAgentHost()), e);
                if (cloudService != null) {
                    // The client is closed and cleared so the fresh-connection step creates its
                    // own.
                    AgentManagementClientFactory.closeClient(cloudService);
                    cloudService = null;
                }
                isCachedConnection = false;
            }
        }
        String initString;
        String bundleId;
        if (!isCachedConnection) {
            ReportLogger.report(device, "\t3.4.3 Get cached instruments connection", "Failure");
            try {
                String initFileContent;
                // A copy of the script under bin/native on disk takes precedence over the bundled
                // class-path resource.
                File initFile = new File("bin/native/hidsupport2.js");
                if (!initFile.exists()) {
                    initFileContent = readResource("/com/torlelin/device/ios/hidsupport2.js");
                } else {
                    initFileContent = FileUtils.readFileToString(initFile);
                }
                initString = injectDeviceProperties(initFileContent);
            } catch (IOException e) {
                // A read failure becomes unchecked, so the constructor's RuntimeException handler
                // closes the instance.
                throw new RuntimeException("Could not read JS content.");
            }
            _log.info("init hidsupport script");

            try {
                device.getConnectionState().startStep("\t3.4.4 Paltiel Uploaded to Device Host Machine");
                // Also sets remoteIpaPath, which createInstrumentsConnection needs below, and
                // returns the agent's bundle id.
                String agentBundleId = installAgent();
                if (agentBundleId == null) {
                    // A null bundle id counts as an upload failure. installAgent throws
                    // RuntimeException on I/O errors, and both cases end in the catch below.
                    throw new Exception("Upload paltiel failed");
                }
                ReportLogger.report(device, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Success");
                bundleId = agentBundleId;
            } catch (Exception e) {
                if (e.getMessage()!= null && e.getMessage().contains("Connection refused: connect")){
                    ReportLogger.report(device, "Device Host Machine Connectivity", "Failure", e);
                }
                ReportLogger.report(device, "\t3.4.4 Paltiel Uploaded to Device Host Machine", "Failure", e);
                // Rewrapped as a RuntimeException carrying only the message, which the constructor
                // and resetInstruments catch in order to close.
                throw new RuntimeException(e.getMessage());
            }
            try {
                device.getConnectionState().startStep("\t3.4.5 Instruments Connection Established");

                final String[] hostPortAndDir = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
                final int agentPort = Integer.parseInt(hostPortAndDir[1]);

                _log.info("create ios service on the cloud device");
                // A new client replaces the one used for the cached-connection check, which is
                // closed first.
                if (cloudService != null) {
                    AgentManagementClientFactory.closeClient(cloudService);
                }
                cloudService = AgentManagementClientFactory.createIosService(hostPortAndDir[0], agentPort, hostPortAndDir[2],30000, deviceInfo.isSecured());
                _log.info("open connection to the ios cloud device");
                cloudService.createInstrumentsConnection(remoteIpaPath, deviceInfo.getSerialNumber(), initString, bundleId);
                ReportLogger.report(device, "\t3.4.5 Instruments Connection Established", "Success");
            } catch (Exception e) {
                if (e.getMessage()!= null && e.getMessage().contains("Connection refused: connect")) {
                    ReportLogger.report(device, "Device Host Machine Connectivity", "Failure", e);
                }
                ReportLogger.report(device, "\t3.4.5 Instruments Connection Established", "Failure", e);
                _log.error("could not connect to device on " + (deviceInfo.getAgentHost()), e);

                if (cloudService != null) {
                    AgentManagementClientFactory.closeClient(cloudService);
                }
                throw new RuntimeException("Could not create connection to device");
            }

        } else {
            ReportLogger.report(device, "\t3.4.3 Get cached instruments connection", "Success");
        }
        // The poller starts for cached and new connections alike; with a cached one, a "cached
        // connection" line from the agent is what marks instrumentsConnection alive.
        outputPoller = new InstrumentsOutputPoller(this);

        Thread t = new  Thread(outputPoller);
        t.setName("Inst. conn. " + deviceId);
        t.start();
        try {
            // The first argument is true only when this call created a new connection rather than
            // reusing a cached one.
            initDevice(!isCachedConnection, true);
        } finally {
            // Runs even when initDevice throws, so a session that ended up not alive is closed,
            // which stops the poller and releases the client.
            if (!isAlive()) {
                _log.warn("Closing inst. connection because it seems to be be dead.");
                close();
            }
        }
    }

    @Override
    public String currentFrontMostApp() {
        // Null when no client exists.
        if (cloudService != null) {
            return cloudService.getCurrentFrontMostApp(deviceId);
        }
        return null;
    }

    @Override
    protected void resetSpringBoard() {
        IosAppUtils.runMayfly(deviceInfo);
    }
    /**
     * Reads the bundle id from the packaged agent ipa, uploads the ipa with 5 * 60 * 1000 = 300000
     * as the upload's limit argument, and stores the returned remote path in remoteIpaPath as a
     * side effect.
     */
    protected String installAgent() {
        final String[] hostPortAndDir = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
        final int agentPort = Integer.parseInt(hostPortAndDir[1]);
        File ipa = AgentPackager.getAgentIpa();
        String bundleId = IosInstrumentation.readBundleId(ipa);
        UploadFileLogic uploadFileLogic = new UploadFileLogic(ipa, hostPortAndDir[0], agentPort, hostPortAndDir[2], 5 * 60 * 1000L, deviceInfo.isSecured());
        _log.info("Install application on remote cloud device");

        try {
            remoteIpaPath = uploadFileLogic.upload();
        } catch (IOException e) {
            // Keeps the IOException's message, and init's catch reports it as the upload step's
            // failure.
            throw new RuntimeException("Could not upload ipa file to remote host: " + e.getMessage());
        }
        _log.info("Done. Uploaded application on remote cloud device");
        return bundleId;
    }

    @Override
    public void startServices() {
        // Requires init to have created cloudService.
        cloudService.sendHome(deviceInfo.getSerialNumber());
    }


    /**
     * Asks the agent to tear down its instruments session. Failures are logged and swallowed so
     * that resetInstruments can go on to close().
     */
    protected void closeInstrumentsQuietly() {
        try {
            _log.info("Closing UIAutomation on server");
            if (cloudService != null) {
                cloudService.closeInstrumentsConnection(deviceId);
            }
        } catch (Exception e) {
            _log.warn("Cannot close instrument connection on device" + deviceId);
        }
    }

    @Override
    public void close() {
        // resetInstruments already holds this write lock when it calls close, so the lock must
        // allow the same thread to enter again.
        stateLock.writeLock().lock();
        try {
            _log.info("UIAutomation " + this + " " + deviceId + " is closing.");
            // Both background loops exit from these flags: the poller checks closed and the
            // monitor checks isAlive.
            setAlive(false);
            closed = true;
            if (instrumentsConnection != null) {
                instrumentsConnection.setClosed(true);
            }
            if (outputPoller != null) {
                outputPoller.stop();
            }
            if (cloudService != null) {
                AgentManagementClientFactory.closeClient(cloudService);
            }
            if (permanentSocket != null) {
                IOUtils.closeQuietly(permanentSocket);
            }
            if (monitorThread != null) {
                try {
                    // The interrupt only cuts the monitor's sleep short; the monitor exits on its
                    // next pass because isAlive is now false.
                    monitorThread.interrupt();
                } catch (Exception e) {
                    _log.info("Cannot interrupt monitor iOS Automation thread");
                }
            }

            _log.info(this + " " + deviceId + " is closing.");

        } finally {
            stateLock.writeLock().unlock();
        }
    }


    /**
     * Asks the server to drop its connection, closes the local side, then rebuilds
     * instrumentsConnection and reruns init under the same write lock.
     */
    @Override
    protected void resetInstruments(boolean clean) {
        stateLock.writeLock().lock();
        try {
            _log.info("Reinit of instruments connection to " + deviceId);
            closeInstrumentsQuietly();
            close();
            // close() marked the old connection closed, so a new InstrumentsConnection2 is built
            // before init runs again.
            instrumentsConnection = new InstrumentsConnection2(this);
            try {
                // Must be reset before init, or the new poller's loop would exit at once on the
                // closed check.
                closed = false;
                init();
                // Only a non-negative launchCounter is applied again to the new session.
                if (launchCounter > -1) {
                    applyLaunchCounter(launchCounter);
                }
            } catch (RuntimeException e) {
                _log.info("Could not reinit instruments connection to " + deviceId + ", closing.");
                close();
                throw e;
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void onInitialized() {
        // Each call replaces monitorThread with a new thread, and close interrupts only the latest
        // one.
        monitorThread = new InstrumentsMonitorThread(this, "Monitor iOS UIAutomation: " + deviceId);
        monitorThread.start();
    }
}
