/*
 * Hands out one iOS automation connection per device serial, reusing a cached one when it is still
 * usable and building a new one otherwise. Calls for the same serial are serialized on a
 * per-serial lock object, while different serials run in parallel. A cached connection whose local
 * or remote kind no longer matches the device info is closed and replaced, and an open
 * instruments-based one that has died is reset in place. New connections are chosen by iOS
 * version, then by simulator, local device or remote, and stored in the cache over any earlier
 * entry.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ios.connection.IosDevice;
import com.torlelin.device.ios.connection.LocalIosXcAutomation;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.ios.simulator.IosSimulatorXcAutomation;
import com.torlelin.ios.simulator.SimulatorConnectionFactory;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class IosConnectionManager {
    private static final Logger _log = Logger.getLogger(IosConnectionManager.class);

    /**
     * Connections closed by findReusableConnection stay here until createConnection overwrites
     * them right after.
     */
    private final Map<String, IosDevice> cache = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent returns the same monitor object for every call with a given serial.
     */
    private final Map<String, Object> serialLocks = new ConcurrentHashMap<>();

    /**
     * The instance is built when IosConnectionManagerHolder is first initialized.
     */
    public static IosConnectionManager getInstance() {
        return IosConnectionManagerHolder.instance;
    }
    public IosDevice getConnection(DeviceInfoImpl info, com.torlelin.image.agent.iphone.devices.IosDevice device, boolean resetIfExist) {
        final String serialNumber = info.getSerialNumber();
        final Object lock = serialLocks.computeIfAbsent(serialNumber, key -> new Object());
        synchronized (lock) {
            return resolveConnection(info, device, resetIfExist);
        }
    }

    private IosDevice resolveConnection(DeviceInfoImpl info, com.torlelin.image.agent.iphone.devices.IosDevice device, boolean resetIfExist) {
        // Empty means no entry, or one that was closed for a kind mismatch or for being dead.
        final Optional<IosDevice> reusableDevice = findReusableConnection(info, resetIfExist);
        if (reusableDevice.isPresent()) {
            return reusableDevice.get();
        }
        return createConnection(info, device, resetIfExist);
    }

    private IosDevice createConnection(DeviceInfoImpl info, com.torlelin.image.agent.iphone.devices.IosDevice device, boolean resetIfExist) {
        IosDevice newInstance;

        final String model = info.getModel();
        final double versionNumber = info.getVersionNumber();
        // Version 9.0 or later takes the XC automation path; earlier ones use instruments
        // UiAutomation.
        if (versionNumber >= 9.0d) {
            newInstance = createModernConnection(info, device);
        } else {
            newInstance = createUiAutomation(info, device, resetIfExist, model);
        }
        // Overwrites any earlier entry for this serial, including one just closed.
        cache.put(info.getSerialNumber(), newInstance);
        return newInstance;
    }

    private IosDevice createModernConnection(DeviceInfoImpl info, com.torlelin.image.agent.iphone.devices.IosDevice device) {
        // A local simulator, a local physical device, or anything remote; a remote simulator takes
        // the remote branch.
        if (info.isEmulator() && !info.isRemote()) {
            _log.info("creating simulator ios XCAutomation");
            IosSimulatorXcAutomation impl = new IosSimulatorXcAutomation(info,
                    SimulatorConnectionFactory.getInstance().getConnection(info.getSerialNumber()));
            // init runs before caching, so if it throws, getConnection throws and nothing is
            // cached.
            impl.init();
            _log.trace("New simulator UiAutomation was created - ID: " + System.identityHashCode(impl));
            return impl;
        }
        if (!info.isRemote()) {
            _log.info("creating local ios XCAutomation");
            LocalIosXcAutomation impl = new LocalIosXcAutomation(info, device.getDeviceId());
            impl.init();
            return impl;
        } else {
            CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(info.getAgentHost());
            // Registers the host on first use and looks it up again; the proxy branch needs agent
            // non-null, since the bound reference agent::isVersionAtLeast throws
            // NullPointerException on a null receiver.
            if (agent == null) {
                RemoteAgentManager.getInstance().addAgent(info.getAgentHost(), info.isSecured());
                agent = RemoteAgentManager.getInstance().findAgent(info.getAgentHost());
            }
            // Only a property equal to true in any case picks the socket variant; a missing
            // property gives false and picks the proxy.
            if ("true".equalsIgnoreCase(AppConfiguration.getInstance().getProperty("ios.remote.connect.socket"))) {
                _log.info("creating RemoteIosXcAutomationImpl");
                return new RemoteIosXcAutomation(info);
            } else {
                _log.info("creating RemoteIosXcAutomationProxy");
                return RemoteIosXcAutomation2.create(info, agent::isVersionAtLeast);
            }
        }
    }

    private IosDevice createUiAutomation(DeviceInfoImpl info, com.torlelin.image.agent.iphone.devices.IosDevice device, boolean resetIfExist, String model) {
        InstrumentsDevice uiAutomation;
        if (!info.isRemote()) {
            _log.info("creating local ios UiAutomation");
            uiAutomation = new UiAutomationInstruments(info, device, resetIfExist);
        } else{
            _log.info("creating remote ios UiAutomation");
            uiAutomation = new IosInstrumentsAutomation(info, device);
        }

        // 1 = iPhone 6 mode, 2 = iPhone 6 Plus mode
        if (model != null &&
                (model.equalsIgnoreCase("iphone 6") || model.equalsIgnoreCase("iphone 6s")
                        || model.toLowerCase().startsWith("iphone7,2") || model.toLowerCase().startsWith("iphone8,1"))) {
            // Matches the exact names "iphone 6" or "iphone 6s" in any case, or ids beginning
            // iphone7,2 or iphone8,1; example: "iPhone7,2" lower-cases to "iphone7,2" and matches.
            _log.info("iphone 6 mode was set to IPHONE_6");
            uiAutomation.setIphone6Mode(1);
        }
        // Unlike the mode set above, the Plus mode is applied only to a live connection.
        if (uiAutomation.isAlive()) {
            if (model != null && (model.equalsIgnoreCase("iphone 6+")
                    || model.toLowerCase().equalsIgnoreCase("iphone 6s+")
                    || model.toLowerCase().startsWith("iphone7,1") || model.toLowerCase().startsWith("iphone8,2"))) {
                // Example: "iPhone8,2" matches through its lower-cased prefix; "iPhone 6s+"
                // matches by exact name.
                _log.info("iphone 6 mode was set to IPHONE_6_PLUS");
                uiAutomation.setIphone6Mode(2);
            }
        }
        return uiAutomation;
    }

    private Optional<IosDevice> findReusableConnection(DeviceInfoImpl info, boolean resetIfExist) {
        final String serialNumber = info.getSerialNumber();
        final IosDevice inAutomation = cache.get(serialNumber);
        // Remote info with a cached LocalIosXcAutomation, or local info with a cached
        // java.lang.reflect.Proxy, counts as the wrong kind.
        if (inAutomation != null && ((info.isRemote() && inAutomation instanceof LocalIosXcAutomation) || (!info.isRemote() && inAutomation instanceof Proxy))) {
            _log.warn("Closing connection to UIAutomation because it does not match device connection type (remote/local)");
            inAutomation.close();
            return Optional.empty();
        } else if (inAutomation instanceof InstrumentsDevice) {
            return returnInstrumentsDeviceImpl(info, (InstrumentsDevice) inAutomation, resetIfExist);
        } else if (inAutomation != null) {
            _log.trace("Found existing iOS UiAutomation - ID:" + System.identityHashCode(inAutomation));
            // Any other kind is reused only while alive; a dead one is closed and a new one gets
            // built.
            if (inAutomation.isAlive()) {
                _log.trace("UiAutomation alive - will be reused");
                return Optional.of(inAutomation);
            } else {
                _log.trace("Existing UiAutomation not alive - will be closed");
                inAutomation.close();
            }
        }
        return Optional.empty();
    }

    private Optional<IosDevice> returnInstrumentsDeviceImpl(DeviceInfoImpl info, InstrumentsDevice inAutomation, boolean resetIfExist) {
        // A closed connection is never reset; the caller builds a new one.
        if (inAutomation.closed) {
            return Optional.empty();
        }
        // A local UiAutomationInstruments for remote info, or a remote IosInstrumentsAutomation
        // for local info, is closed as the wrong kind.
        if ((info.isRemote() && inAutomation instanceof UiAutomationInstruments) || (!info.isRemote() && inAutomation instanceof IosInstrumentsAutomation)) {
            _log.warn("Closing connection to UIAutomation because it does not match device connection type (remote/local)");
            inAutomation.close();
            return Optional.empty();
        } else if (inAutomation.instrumentsConnection.isClosed() || !inAutomation.isAlive()) {
            inAutomation.resetInstruments(resetIfExist);
        }
        return Optional.of(inAutomation);
    }
}
