/*
 * Holds one iOS device's usbmux identity, its remote agent endpoint and flags, and the open bridge
 * per Service. openBridgeSocket creates a UsbmuxBridge lazily and picks its route from the stored
 * endpoint: through a remote agent socket factory, direct to a loopback port, or straight to the
 * service port. Every bridge it creates is also added to the manager's shared bridge list, and
 * closeBridge and close remove it from both places. A fair read-write lock guards the bridge map.
 */
package com.torlelin.image.agent.iphone.devices;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.ios.usbmux.AbstractBridge;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.device.ios.usbmux.SocketConnection;
import com.torlelin.device.ios.usbmux.UsbmuxDevice;
import com.torlelin.logging.LoggerFactory2;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class IosDevice {
    static Logger _log = Logger.getLogger(IosDevice.class);
    private int deviceID, productId;
    private String serialNumber, deviceName;
    private long locationId;
    private String connectionType;
    private Boolean connected, jailbroken;
    /**
     * Holds at most one bridge per service; each entry is also present in IosDeviceManager's
     * bridge list until closed.
     */
    private Map<Service, AbstractBridge> bridges;
    private ReadWriteLock bridgeLock = new ReentrantReadWriteLock(true); // Ensure fairness.
    private String originalHostName;
    private int port;
    /**
     * Starts empty, not null, so getHostKey never appends "null" even before setConnection is
     * called.
     */
    private String path = "";
    private boolean secure;

    public IosDevice(int deviceID, int productID, String serialNumber, long locationID) {
        this(deviceID, productID, serialNumber, locationID, "", false);
    }

    public IosDevice(int deviceID, int productID, String serialNumber, long locationID, String connectionType) {
        this(deviceID, productID, serialNumber, locationID, connectionType, false);

    }

    public IosDevice(int deviceID, int productID, String serialNumber, long locationID, Boolean onRealIosRemoteAgent) {
        this(deviceID, productID, serialNumber, locationID, "", onRealIosRemoteAgent);

    }

    public IosDevice(UsbmuxDevice device) {
        this(device.getDeviceId(), device.getProductId(), device.getSerialNumber(), device.getLocationId(), device.getConnectionType(), false);
    }

    /**
     * Every constructor ends here: connected starts false, and the onRealIosRemoteAgent flag is
     * what isJailbroken reports.
     */
    public IosDevice(int deviceID, int productID, String serialNumber, long locationID, String connectionType, Boolean onRealIosRemoteAgent) {
        deviceName = "";
        this.deviceID = deviceID;
        this.productId = productID;
        this.serialNumber = serialNumber;
        this.locationId = locationID;
        this.connectionType = connectionType;
        this.connected = false;
        this.jailbroken = onRealIosRemoteAgent;
        this.bridges = new HashMap<>();
    }

    /**
     * A null host means no endpoint, and openBridgeSocket then bridges straight to the service
     * port.
     */
    public void setConnection(String originalHostName, int port, String path, boolean secure) {
        this.originalHostName = originalHostName;
        this.port = port;
        this.secure = secure;
        this.path = path;
    }

    public String getHostKey() {
        return (originalHostName == null) ? "" : (originalHostName + ":" + port + path);
    }

    public String getPath() {
        return path;
    }


    public boolean isSecure() {
        return secure;
    }

    public Socket getBridgeSocket(Service service) {
        return openBridgeSocket(service, true);
    }

    public Socket openBridgeSocket(Service service, boolean doLog) {
        try {
            // Waits up to 3 seconds for the write lock and throws if it does not get it; the throw
            // comes before the inner try, so unlock runs only when the lock is held.
            if (!bridgeLock.writeLock().tryLock(3, TimeUnit.SECONDS)) {
                throw new RuntimeException("could not create bridge: can not acquire lock");
            }
            try {
                AbstractBridge bridge = bridges.get(service);
                // An existing bridge is reused unless its socket is closed; a stale one is closed
                // and dropped from the manager list before a new one replaces it.
                if (bridge == null || bridge.getSocket().isClosed()) {
                    if (bridge != null) {
                        bridge.close();
                        IosDeviceManager.getInstance().getBridges().remove(bridge);
                    }
                    if (originalHostName != null) {
                        if (!originalHostName.equalsIgnoreCase("localhost") && !originalHostName.equalsIgnoreCase("127.0.0.1")) {
                            // For a remote host, the bridge always targets
                            // SocketConnection.DEFAULT_PORT, and the stored port, path and secure
                            // flag go into the proxy socket factory instead.
                            int socketConnectionPort = SocketConnection.DEFAULT_PORT;
                            if (doLog)
                                _log.debug(service.name() + "[" + originalHostName + ":" + port + path + "] bridge openning");

                            SocketFactory proxySocketFactory = AgentManagementClientFactory.getRemoteAgentSocketFactory(originalHostName, port, path, secure);

                            bridge = new UsbmuxBridge(serialNumber, service, originalHostName, socketConnectionPort, proxySocketFactory);
                        } else {
                            if (doLog)
                                _log.debug(service.name() + "[" + originalHostName + ":" + port + "] bridge openning");
                            // Loopback endpoints connect directly to the stored port with no
                            // socket factory.
                            bridge = new UsbmuxBridge(serialNumber, service, originalHostName, port, null);
                        }
                    } else {
                        if (doLog)
                            _log.debug(service.name() + " bridge openning");
                        bridge = new UsbmuxBridge(serialNumber, service, service.getPort());
                    }
                    // The new bridge is recorded in both the map and the shared manager list, so
                    // close can find it later.
                    bridges.put(service, bridge);
                    IosDeviceManager.getInstance().getBridges().add(bridge);
                }
                return bridge.getSocket();
            } finally {
                bridgeLock.writeLock().unlock();
            }
        } catch (Throwable t) {
            // Also carries an InterruptedException from tryLock out unwrapped.
            throw rethrow(t);
        }
    }

    public AbstractBridge getBridge(final Service service) {
        bridgeLock.readLock().lock();
        try {
            return bridges.get(service);
        } finally {
            bridgeLock.readLock().unlock();
        }
    }

    public void closeBridge(Service service, String requestSource) {
        // Only the "usb" source may close a bridge; any other value, including null, returns
        // without touching the map.
        if (!"usb".equals(requestSource))
            return;

        LoggerFactory2.getLogger(getClass()).debug("close bridge " + service.name() + " to " + serialNumber);

        bridgeLock.writeLock().lock();
        try {
            if (bridges.containsKey(service)) {
                AbstractBridge bridge = bridges.get(service);
                bridge.close();
                bridges.remove(service);
                IosDeviceManager.getInstance().getBridges().remove(bridge);
            }
        } finally {
            bridgeLock.writeLock().unlock();
        }

    }

    public int getDeviceId() {
        return deviceID;
    }

    public void setDeviceId(int deviceID) {
        this.deviceID = deviceID;
    }

    public int getProductId() {
        return productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public IosDevice copy() {
        // The copy keeps only id, product, serial and location; connection type is empty,
        // jailbroken is false, and it has no endpoint, bridges or connected state.
        return new IosDevice(this.deviceID, this.productId, this.serialNumber, this.locationId);
    }

    @Override
    public String toString() {
        return serialNumber;
    }

    public String getInfo() {
        String s = "";
        s = s.concat("IOS USBMux device. \n");
        s = s.concat("USBMux ID: " + deviceID + ", \n");
        s = s.concat("Product ID: " + productId + ", \n");
        s = s.concat("Serial Number: " + serialNumber + ", \n");
        s = s.concat("Location ID: " + locationId + ", \n");
        s = s.concat("Connection Type: " + connectionType + ", \n");
        s = s.concat("Jailbroken: " + jailbroken.toString() + ". \n");

        return s;
    }

    public Boolean isConnected() {
        return connected;
    }

    /**
     * True unless the device is known to be connected.
     */
    public boolean isOffline() {
        return !Boolean.TRUE.equals(connected);
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Boolean isJailbroken() {
        return jailbroken;
    }

    public void setJailbroken(Boolean jailbroken) {
        this.jailbroken = jailbroken;
    }

    /**
     * Closes and forgets every bridge; the device stays usable, and a later openBridgeSocket
     * builds fresh ones.
     */
    public void close() {
        bridgeLock.writeLock().lock();
        try {
            for (AbstractBridge bridge : bridges.values()) {
                bridge.close();
                IosDeviceManager.getInstance().getBridges().remove(bridge);
            }
            bridges.clear();
        } finally {
            bridgeLock.writeLock().unlock();
        }
    }

    public boolean isLocalhost() {
        // A null host gives false, since equalsIgnoreCase on a constant handles null.
        return "127.0.0.1".equalsIgnoreCase(originalHostName) || "localhost".equalsIgnoreCase(originalHostName);
    }

    @Override
    public Object clone() {
        return copy();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
