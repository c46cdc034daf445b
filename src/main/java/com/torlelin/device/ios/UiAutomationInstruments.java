/*
 * Sets up UIAutomation-based instruments for an iOS device. init loads the device script,
 * injecting device properties into it, rebuilds and installs the agent app, and starts instruments
 * through the per-device InstrumentsConnection. close and resetInstruments both hold the state
 * write lock; resetInstruments closes everything, builds a new InstrumentsConnection2, runs init
 * again and reapplies the launch counter.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.MayflyInstaller;
import com.torlelin.image.agent.iphone.devices.IosDevice;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class UiAutomationInstruments extends InstrumentsDevice {

    protected static final AtomicLong counter = new AtomicLong(0);
    private InstrumentsConnection deviceHandle;

    UiAutomationInstruments(DeviceInfoImpl deviceInfo, IosDevice iosDevice, boolean resetApplications) {
        super(deviceInfo, iosDevice);
        init(resetApplications);
    }

    private void init(boolean clean) {
        String script;
        try {
            // A script file under bin/native on disk takes precedence over the copy bundled as a
            // classpath resource.
            File hidsupport = new File("bin/native/hidsupport2.js");
            final String jsContent;
            if (!hidsupport.exists()) {
                jsContent = readResource("/com/torlelin/device/ios/hidsupport2.js");
            } else {
                jsContent = FileUtils.readFileToString(hidsupport);
            }
            script = injectDeviceProperties(jsContent);
        } catch (IOException e) {
            throw new RuntimeException("Could not read JS content.");
        }
        String bundle = installAgent();
        deviceHandle = InstrumentsConnection.getInstrumentsConnection(deviceId);
        try {
            this.deviceHandle.startInstruments(bundle, script, instrumentsConnection);
        } catch (RuntimeException | Error e) {
            // On a failed start the per-device connection is removed so it is not reused, and the
            // error is rethrown unchanged.
            InstrumentsConnection.removeConnection(deviceId);
            throw e;
        }
        initDevice(true, clean);
    }

    @Override
    public String installAgent() {
        // Any running ScriptAgent is killed, and every installed app whose executable is named
        // "Paltiel" is uninstalled, with failures ignored, before a new agent is built and
        // installed. The returned bundle id is read from the built app file.
        InstrumentsConnection.getInstrumentsConnection(deviceId).killProcessesNamed("ScriptAgent");
        List<AppInfo> appList = IosUtils.getApplicationsInfo(deviceId);
        for (AppInfo app : appList) {
            if (app.getBundleExecutable().equals("Paltiel")) {
                try {
                    IosUtils.uninstallApplication(app.getBundleId(), deviceId);
                } catch (Exception e) {
                }
            }
        }
        File targetFile = null;
        try {
            targetFile = AgentPackager.createAgentApp();
        } catch (Exception e) {
            throw new InternalException(e, "Unable to create Paltiel", "INTERNAL_ERROR");
        }
        IosUtils.installApplication(targetFile.getAbsolutePath(), deviceId);
        return IosInstrumentation.readBundleId(targetFile);
    }

    protected void installPaltielApp() {
        File appFile = AgentPackager.createAgentApp();
        ProfileInstaller.bindProfile(appFile.getPath(), this.deviceInfo.getSerialNumber());
        MayflyInstaller.installIfNeeded(this.deviceId);
        IosUtils.installApplication(appFile.getAbsolutePath(), deviceId);
    }

    /**
     * Below version 8, a null from the connection falls back to a UIAutomation script. Later
     * versions return the connection's answer as is, which may be null.
     */
    @Override
    public String currentFrontMostApp() {
        String ans = InstrumentsConnection.getInstrumentsConnection(deviceId).getCurrentBundleId();
        if (this.deviceInfo.getVersionNumber() < 8d) {
            if (ans != null) {
                return ans;
            }
            ans = runUiAutomationScript("UIATarget.localTarget().frontMostApp().bundleID()", 1000L);
        }
        return ans;
    }

    @Override
    public void startServices() {
        // Nothing is sent once either connection is closed.
        if (this.deviceHandle.isClosed() || this.instrumentsConnection.isClosed()) {
            return;
        }
        try {
            this.deviceHandle.sendHome();
        } catch (Exception e) {
            _log.error("Could not simulate home button.");
            // A failed home-button press closes the whole device connection.
            close();
        }
    }

    @Override
    public void close() {
        stateLock.writeLock().lock();
        try {
            this._log.info("UIAutomation " + this + " " + this.deviceId + " is closing.");
            // Marks the device dead and closed first, then closes the instruments connection,
            // device handle and socket, skipping any that are null.
            setAlive(false);
            closed = true;
            if (this.instrumentsConnection != null)
                this.instrumentsConnection.setClosed(true);
            if (this.deviceHandle != null)
                this.deviceHandle.close();
            if (permanentSocket != null)
                IOUtils.closeQuietly(permanentSocket);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void resetInstruments(boolean clean) {
        stateLock.writeLock().lock();
        try {
            _log.info("Reinit of instruments connection to " + deviceId);
            close();
            instrumentsConnection = new InstrumentsConnection2(this);
            init(clean);
            // close() set closed to true, so it is cleared only after init has succeeded.
            closed = false;
            // A counter of -1 or less means none was set, so nothing is reapplied.
            if (launchCounter > -1) {
                applyLaunchCounter(launchCounter);
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

}
