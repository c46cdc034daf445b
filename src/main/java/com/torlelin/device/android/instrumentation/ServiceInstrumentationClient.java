/*
 * Instrumentation client for a socket supplied by an AndroidNativeDevice, which can also open a
 * new one. It starts disconnected: isConnected asks for the agent version and, on success, pushes
 * this client's timeout to the agent as the WebView timeout. When a request hits an IOException,
 * the socket is reopened through the device and the command is retried once.
 */
package com.torlelin.device.android.instrumentation;

import com.torlelin.device.AndroidNativeDevice;
import com.torlelin.image.agent.InternalException;

import java.io.IOException;

public class ServiceInstrumentationClient extends InstrumentationClient {
    /**
     * A mismatch with this value only logs a warning; any non-negative version counts as
     * connected, including 0 from an unparseable reply.
     */
    private final double expectedVersion = 9.5;
    private final AndroidNativeDevice device;

    public ServiceInstrumentationClient(AndroidNativeDevice device,
                                        java.net.Socket socket,
                                        int timeout) throws IOException {
        this.socket = socket;
        this.timeout = timeout;
        this.device = device;
        openStreams();
    }

    @Override
    public boolean isConnected() {
        if (!connected) {
            checkVersion();
        }
        return connected;
    }

    @Override
    protected Result sendCommand(Command command, int timeout) {
        try {
            return super.sendCommand(command, timeout);
        } catch (IOException e) {
            markDisconnected();
        }
        //try to reconnect
        try {
            reconnect();
        } catch (IOException e) {
            return null;
        }
        try {
            return super.sendCommand(command, timeout);
        } catch (IOException e) {
            markDisconnected();
            throw new InternalException(e, "Unable to read write ", InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Order matters: the new socket needs fresh streams before checkVersion sends anything over
     * it.
     */
    private void reconnect() throws IOException {
        socket.close();
        socket = device.openInstrumentationSocket();
        openStreams();
        checkVersion();
    }

    @Override
    public boolean isService() {
        return true;
    }

    private void checkVersion() {
        double version = getInstrumentationVersion();
        if (version < 0) {
            connected = false;
        } else {
            connected = true;
            applyWebViewTimeout(timeout);
            if (version != expectedVersion) {
                _log.warn("The expected instrumenation version is " + expectedVersion +
                        " but the real version is " + version);
            }
        }
    }

    private void applyWebViewTimeout(int timeout) {
        Command command = new Command();
        command.setCommand("setWebViewTimeout");
        command.setTimeout(timeout);
        sendCommand(command, 1000);
    }

    @Override
    protected void markDisconnected() {
        connected = false;
    }
}
