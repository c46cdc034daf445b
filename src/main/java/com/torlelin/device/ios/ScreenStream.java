package com.torlelin.device.ios;

/**
 * This interface may be implemented by connectors that provide images stream.
 * <p/>
 * <b>Important:</b> It is up to the implementation to establish that the client
 * object is notified by calling the client onImage method.
 */
public interface ScreenStream {
    /**
     * ScreenshotReader passes null to the listener on close, so a listener here must accept a null
     * image.
     */
    void setListener(ImageListener l);

    void close();

    /**
     * If the implementation provides a mechanism to check its state regarding
     * reading or writing process, this method should return true in case no stop
     * and/or error in the process was encountered.
     *
     * @return true while the stream is running
     */
    boolean isAlive();

    /**
     * In ScreenshotReader this is milliseconds between frames, and -1 means read from settings.
     */
    void setDelay(long millis);

}
