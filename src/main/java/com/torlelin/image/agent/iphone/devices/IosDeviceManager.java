/*
 * Keeps the single, lazily built list of known iOS devices and links it to usbmux and cloud server
 * events. When AppConfig.isEnabled, the constructor registers the devices usbmux already lists and
 * then starts a UsbmuxConnection whose UsbmuxListener reports connects and disconnects. Connects
 * merge into an existing entry by serial and are passed to DeviceManager and its listeners. Cloud
 * reservation events update the matching generic Device's state. The manager also owns the shared
 * bridge list that IosDevice instances add to and remove from.
 */
package com.torlelin.image.agent.iphone.devices;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDeviceListener;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.ios.usbmux.AbstractBridge;
import com.torlelin.device.ios.usbmux.UsbmuxConnection;
import com.torlelin.device.ios.usbmux.UsbmuxDevice;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.utils.LazyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class IosDeviceManager {

    final static Logger _log = Logger.getLogger(IosDeviceManager.class);

    private static final LazyValue<IosDeviceManager> instanceHolder = LazyValue.of(IosDeviceManager::new);

    private UsbmuxConnection usbmuxHandler;
    private IosCloudServerListener cloudServerListener;
    /**
     * A copy-on-write list lets callers iterate while usbmux threads add and remove devices
     * without ConcurrentModificationException.
     */
    final List<IosDevice> devices = new CopyOnWriteArrayList();
    /**
     * Not synchronized itself; each IosDevice changes it while holding only its own bridge lock.
     */
    private final ArrayList<AbstractBridge> bridges = new ArrayList<>();

    public static IosDeviceManager getInstance() {
        return instanceHolder.get();
    }

    final void notifyDeviceConnected(IosDevice connection) {
        // Listeners receive the registered instance rather than the argument, so a reconnecting
        // serial keeps the same IosDevice object.
        IosDevice oldConnection = registerDevice(connection);

        _log.debug("Notification device connect: " + oldConnection.getSerialNumber());
        for (IosDeviceListener listener : DeviceManager.getInstance().getManagerListeners()) {
            _log.debug("Notify on iOS device connect");
            listener.deviceConnected(oldConnection);
        }
        DeviceManager.getInstance().deviceConnected(oldConnection);
    }

    /**
     * Synchronized so that two connects for one serial cannot both miss the search and both add an
     * entry.
     */
    private synchronized IosDevice registerDevice(IosDevice connection) {
        Boolean found = false;
        for (IosDevice device : devices) {
            // Serials compare case-insensitively here, unlike getDeviceId and getDeviceBySerial.
            if (device.getSerialNumber().equalsIgnoreCase(connection.getSerialNumber())) {
                found = true;
                String urlAndPort = connection.getHostKey();
                // An empty key clears the stored endpoint; otherwise the key is split back into
                // host, port and path, and the secure flag comes from the new connection.
                if (urlAndPort.isEmpty()) {
                    device.setConnection(null, 0, "", false);
                } else {
                    String[] parts = RemoteAgentManager.splitHostAndPort(urlAndPort);
                    device.setConnection(parts[0], Integer.parseInt(parts[1]), parts[2], connection.isSecure());
                }
                device.setDeviceId(connection.getDeviceId());
                connection = device;
                break;
            }
        }
        // Runs for the kept object in both cases, so a reconnect of a known serial flips connected
        // back to true.
        connection.setConnected(true);
        if (!found) {
            devices.add(connection);
        }
        return connection;
    }

    final void notifyDeviceDisconnected(IosDevice device) {
        // A null comes from UsbmuxListener when findDevice matched nothing.
        if (device == null) {
            _log.warn("Could not process \"DISCONNECTED\" message - device not found.");
            return;
        }
        device.setConnected(false);
        for (IosDeviceListener listener : DeviceManager.getInstance().getManagerListeners()) {
            listener.deviceDisconnected(device);
        }
        DeviceManager.getInstance().deviceDisconnected(device);
    }

    final IosDevice findDevice(int deviceId, String host, int port) {
        // A device matches only when its host key equals host:port exactly and its usbmux id is
        // the same; the first match wins, otherwise null.
        String url = host + ":" + port;
        IosDevice device = null;
        for (IosDevice d : devices) {
            if (url.equals(d.getHostKey())) {
                if (d.getDeviceId() == deviceId) {
                    device = d;
                    break;
                }
            }
        }
        return device;
    }

    private IosDeviceManager() {
        try {
            // A failure while listing or listening on local usbmux is only logged, so the cloud
            // server listener is still registered below.
            if (AppConfig.isEnabled) {
                addLocalDevices(UsbmuxConnection.listDevices());
                usbmuxHandler = new UsbmuxConnection(new UsbmuxListener(this, false));
            }
        } catch (Exception e) {
            _log.error("could not create local IOS connections handler", e);
        }

        cloudServerListener = new IosCloudServerListener(this);
        CloudServerClient.getInstance().addListener(cloudServerListener);
    }

    private void addLocalDevices(List<UsbmuxDevice> localDevices) {
        for (UsbmuxDevice device : localDevices) {
            IosDevice connection = new IosDevice(device);
            connection.setConnection("127.0.0.1", 27015, "", false);
            registerDevice(connection);
        }
    }

    final void markDeviceOffline(DeviceInfoImpl deviceDescriptor) {
        // Picks the first remote IOS or IOS_APP device with the released serial, closes it and
        // sets Offline; with no match nothing happens.
        List<Device> devices = DeviceManager.getInstance().getDevices();
        Device iosDevice = null;
        for (Device device : devices) {
            if (device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS) ||
                    device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP)) {
                String serialNumber = device.getDeviceInfo().getSerialNumber();
                if (device.getDeviceInfo().isRemote() && deviceDescriptor.getSerialNumber().equals(serialNumber)) {
                    iosDevice = device;
                    break;
                }
            }
        }
        if (iosDevice != null) {
            iosDevice.close();
            iosDevice.setState(DeviceStatus.Offline);
        }
    }

    final void markDeviceOpen(DeviceInfoImpl deviceDescriptor) {
        List<Device> devices = DeviceManager.getInstance().getDevices();
        Device iosDevice = null;
        for (Device device : devices) {
            // Non-remote IOS devices are skipped, but an IOS_APP device matches whether remote or
            // not, and it is then set remote.
            if ((device.getDeviceInfo().isRemote() && device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS))
                    || device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP)) {
                String serialNumber = device.getDeviceInfo().getSerialNumber();
                if (deviceDescriptor.getSerialNumber().equals(serialNumber)) {
                    iosDevice = device;
                    break;
                }
            }
        }
        if (iosDevice != null) {
            iosDevice.getDeviceInfo().setRemote(true);
            // A connected device becomes Open, and one not connected becomes Ready.
            if (iosDevice.isConnected()) {
                iosDevice.setState(DeviceStatus.Open);
            } else {
                iosDevice.setState(DeviceStatus.Ready);
            }
        }
    }

    public List<IosDevice> getDevices() {
        return devices;
    }

    public ArrayList<AbstractBridge> getBridges() {
        return bridges;
    }

    int getDeviceId(String serialNumber) {
        for (IosDevice device : devices)
            if (device.getSerialNumber().equals(serialNumber))
                return device.getDeviceId();
        // -1 for an unknown serial; UsbmuxBridge returns this value as its resolved port.
        return -1;
    }

    public IosDevice getDeviceBySerial(String serial) {
        for (IosDevice device : devices) {
            if (device.getSerialNumber().equals(serial))
                return device;
        }
        return null;
    }

    public IosDevice getConnectedDevice() {
        for (IosDevice device : devices) {
            // Returns the first connected device in list order, or null.
            if (device.isConnected())
                return device;
        }
        return null;
    }

    public void close() {
        // Closes every device's bridges, the usbmux connection and the listener registration; the
        // device list itself is left as it is.
        for (IosDevice device : devices) {
            device.close();
        }

        if (usbmuxHandler != null) {
            usbmuxHandler.close();
        }

        if (cloudServerListener != null) {
            CloudServerClient.getInstance().removeListener(cloudServerListener);
        }
    }
}
