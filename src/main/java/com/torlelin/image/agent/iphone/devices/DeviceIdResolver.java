/*
 * Finds the usbmux device id for a serial number, either by listening on a usbmux connection or,
 * failing that, from the cloud server cache. resolveDeviceId opens one socket, starts the usbmux
 * protocol and reads messages until an Attached message names the serial or 30 seconds pass. On
 * timeout it refreshes the cloud cache and parses the id stored there.
 */
package com.torlelin.image.agent.iphone.devices;

import com.torlelin.device.ios.usbmux.SocketConnection;
import com.torlelin.device.ios.usbmux.UsbmuxDevice;
import com.torlelin.device.ios.usbmux.UsbmuxProtocol;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.commons.io.IOUtils;

public class DeviceIdResolver {
    public static int resolveDeviceId(String host, int port, String serialNumber, SocketFactory socketFactory) {
        try {
            Socket socket = null;
            try {
                if (socketFactory != null){
                    // With a factory, the socket goes to SocketConnection.DEFAULT_PORT and the
                    // port argument is not used for it; without one, a plain socket connects to
                    // host:port with a 30000 ms connect timeout.
                    socket = socketFactory.createSocket(host, SocketConnection.DEFAULT_PORT);
                } else {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(host, port), 30000);
                }
            } catch (IOException ex) {
                // IOUtils.closeQuietly ignores null, so this also works when createSocket itself
                // failed and socket was never assigned.
                IOUtils.closeQuietly(socket);
                throw ex;
            }
            try {
                UsbmuxProtocol protocol = new UsbmuxProtocol(socket);
                long start = System.currentTimeMillis();
                protocol.start();
                // The deadline covers the whole wait, not each read, so many non-matching messages
                // still end within about 30 seconds of start, plus the time of the last read.
                while (System.currentTimeMillis() - start < 30000L) {
                    Map map = protocol.readMessage(30000);
                    if (map != null) {
                        // Only Attached messages carry a device, and its serial must match exactly.
                        if (protocol.attachedMessageType.equals(map.get("messageType"))) {
                            UsbmuxDevice device = (UsbmuxDevice) map.get("USBMuxDevice");
                            IosDevice iosDevice = new IosDevice(device);
                            if (iosDevice.getSerialNumber().equals(serialNumber)) {
                                return iosDevice.getDeviceId();
                            }
                        }
                    }
                }
            } finally {
                // The socket is closed on every path out of this block, both on return of a
                // matching id and on falling through after the deadline.
                IOUtils.closeQuietly(socket);
            }
            CloudCacheHolder.CACHE.pollCloudServerDevicesInfo();
            // Reached only when no Attached message matched in time; parseInt throws
            // NumberFormatException for a non-numeric id, and the outer catch passes that on
            // unchanged.
            return Integer.parseInt(CloudCacheHolder.CACHE.getCloudServerDeviceInfo(serialNumber).getIosDeviceId());
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so checked exceptions leave without
        // wrapping; the return type lets callers write throw rethrow(ex).
        throw (T) thrown;
    }

}
