package com.torlelin.device.ios.usbmux;

import com.torlelin.image.agent.iphone.iosbridge.MuxProtocolHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

/**
 * The listening side of the usbmux conversation on one socket, spoken through MuxProtocolHandler:
 * start sends the Listen request, readMessage returns the next message. An Attached message
 * carries its device as a UsbmuxDevice under "USBMuxDevice".
 */
public class UsbmuxProtocol {

    /**
     * The messageType of the messages that announce a device.
     */
    public final Object attachedMessageType;
    public final Object detachedMessageType;

    private final MuxProtocolHandler handler;

    public UsbmuxProtocol(Socket socket) {
        this.handler = new MuxProtocolHandler(socket);
        this.attachedMessageType = handler.attachedType;
        this.detachedMessageType = handler.detachedType;
    }

    public void start() {
        handler.sendListenRequest();
    }

    /**
     * Waits up to timeout ms for the next message; a read that times out throws
     * SocketTimeoutException.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> readMessage(int timeout) throws IOException {
        Map<String, Object> message = handler.readWithTimeout(timeout);
        if (message != null && attachedMessageType.equals(message.get("messageType"))) {
            Map<String, Object> properties = (Map<String, Object>) message.get("Properties");
            message.put("USBMuxDevice", new UsbmuxDevice((Integer) message.get("DeviceId"),
                    (Integer) properties.get("ProductID"), (String) properties.get("SerialNumber"),
                    (Long) properties.get("LocationID"), (String) properties.get("ConnectionType")));
        }
        return message;
    }
}
