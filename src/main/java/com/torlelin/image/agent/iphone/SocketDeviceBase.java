/*
 * The socket helpers accept a missing socket. setSocket stores the socket and closeConnection
 * closes it quietly and clears it, after which closed() reports true and the option setters do
 * nothing. Screen capture goes through getDeviceScreen. transform returns its service unchanged
 * unless a subclass overrides it.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.AppInfoKey;
import com.torlelin.device.ios.UsbmuxTransform;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A device reached over one socket. Touch input is converted from captured-screen to device
 * coordinates before it is sent. Gesture and typing methods only warn through notImplemented unless a
 * subclass overrides them.
 */
public abstract class SocketDeviceBase extends BaseDevice implements UsbmuxTransform {
    /**
     * Logs under the BaseDevice category rather than this class's name.
     */
    private static Logger _log = Logger.getLogger(BaseDevice.class);

    /**
     * Null before setSocket is called and after closeConnection; the null-checking helpers below
     * depend on this.
     */
    private Socket socket;

    public abstract int getInstrumentationVersion();

    public abstract DeviceScreen getDeviceScreen(boolean forCapture);

    public abstract Dimension getPreferredSize();

    public abstract boolean isLandscape();

    public abstract void refreshState();

    @Override
    public abstract void close();

    public abstract String getDeviceId(AppInfoKey appInfoKey);

    /**
     * In landscape, this height is the length that converted x coordinates are mirrored against.
     */
    protected abstract int getScreenHeight();

    public abstract void init(long nativeId);

    /**
     * Handle multiple multi-touch events.
     */
    public void handleMultiTouch(List<TouchEvent> events) {
        notImplemented();
    }

    public void pressAt(int x, int y) {
        notImplemented();
    }

    public void releaseAt(int x, int y) {
        notImplemented();
    }

    public void moveTo(int x, int y) {
        notImplemented();
    }

    /**
     * The base class handles the event first, then the converted point is sent. The method reports
     * true whether or not the subclass overrides pressAt; touchUp and touchMove follow the same
     * pattern.
     */
    @Override
    public boolean touchDown(int x, int y, boolean scale) {
        super.touchDown(x, y, scale);
        Point screenPoint = toDeviceCoordinates(new Point(x, y));
        pressAt(screenPoint.x, screenPoint.y);
        return true;
    }

    @Override
    public boolean touchUp(int x, int y, boolean scale) {
        super.touchUp(x, y, scale);
        Point screenPoint = toDeviceCoordinates(new Point(x, y));
        releaseAt(screenPoint.x, screenPoint.y);
        return true;
    }

    @Override
    public boolean touchMove(int x, int y, boolean scale) {
        super.touchMove(x, y, scale);
        Point screenPoint = toDeviceCoordinates(new Point(x, y));
        moveTo(screenPoint.x, screenPoint.y);
        return true;
    }

    /**
     * Convert from captured screen coordinate to the coordinates to be used when
     * clicking on the device.
     *
     * @param p point on captured screen
     * @return device point
     */
    public Point toDeviceCoordinates(Point p) {
        // In landscape the axes swap and x is mirrored. With a screen height of 1000, (300, 200)
        // becomes (1000 - 200, 300) = (800, 300). In portrait, a copy of the point is returned.
        Point dp = new Point(p);
        if (isLandscape()) {
            int x = dp.y;
            dp.y = dp.x;
            dp.x = getScreenHeight() - x;
        }
        return dp;
    }

    /**
     * Convert from the device point to a screen coordinate.
     *
     * @param p point on device
     * @return screen point
     */
    public Point toScreenCoordinates(Point p) {
        // This is the inverse of toDeviceCoordinates. With a height of 1000, (800, 300) becomes
        // (300, 1000 - 800) = (300, 200).
        Point dp = new Point(p);
        if (isLandscape()) {
            int x = dp.x;
            dp.x = dp.y;
            dp.y = getScreenHeight() - x;
        }
        return dp;
    }

    /**
     * Returns true when no socket is set, so a device that never connected counts as closed.
     */
    public boolean closed() {
        return isSocketClosed();
    }

    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    protected boolean isSocketNull() {
        return socket == null;
    }

    protected boolean isSocketClosed() {
        return isSocketNull() || socket.isClosed();
    }

    /**
     * A null socket counts as not connected. Socket.isConnected stays true after a socket is
     * closed, so this check is not the same as !closed().
     */
    protected boolean isSocketConnected() {
        return !isSocketNull() && socket.isConnected();
    }

    /**
     * Unlike the option setters below, the stream getters do not check for null, so a socket must
     * be set before they are called.
     */
    protected OutputStream getSocketOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    protected InputStream getSocketInputStream() throws IOException {
        return socket.getInputStream();
    }

    /**
     * Closing is quiet, so close failures are swallowed. The field is then cleared so later checks
     * see a closed device.
     */
    public void closeConnection(String message, boolean flush) {
        _log.warn(message == null ? "Closing socket with a device" : "Closing socket with a device: " + message);
        IOUtils.closeQuietly(socket);
        setSocket(null);
    }

    /**
     * These socket option setters do nothing when no socket is set, instead of throwing.
     */
    protected void setReceiveBufferSize(int size) throws SocketException {
        if (!isSocketNull()) {
            socket.setReceiveBufferSize(size);
        }
    }

    protected void setSoTimeout(int value) throws SocketException {
        if (!isSocketNull()) {
            socket.setSoTimeout(value);
        }
    }

    protected void enableTcpNoDelay() throws SocketException {
        if (!isSocketNull()) {
            socket.setTcpNoDelay(true);
        }
    }

    /**
     * The base handling runs, then a warning is logged and null is returned.
     */
    @Override
    public String preKeyTyped(KeyEvent event) {
        super.preKeyTyped(event);
        _log.warn("Method preKeyTyped() is not implemented in this class");
        return null;
    }

    public void hoverAt(int x, int y) {
        notImplemented();
    }

    public void longPress() {
        notImplemented();
    }

    public void doubleTap() {
        notImplemented();
    }

    public void pinchIn() {
        notImplemented();
    }

    public void pinchOut() {
        notImplemented();
    }

    public void setTypingDelay(int delay) {
        notImplemented();
    }

    public void sendString(String s) {
        notImplemented();
    }

    public void typeChar(int c) {
        notImplemented();
    }

    /**
     * Services pass through unchanged unless a subclass overrides this method.
     */
    @Override
    public Service transform(Service service) {
        return service;
    }

    @Override
    public Screen getScreen(boolean forCapture) {
        return getDeviceScreen(forCapture);
    }
}
