package com.torlelin.device.ios.screenshot;

/**
 * Allow managing the communication with a screenshot client - it can notify us of new frames etc.
 */
public interface ScreenshotControl {
    /**
     * Set the frame listener object.
     * <p>
     * The listener will be invoked each time a new frame has been received.
     * </p>
     * 
     * @param listener
     *            a listener for frames
     */
    void setListener(FrameListener listener);

    /**
     * Close the client.
     */
    void close();

    /**
     * Boolean flag, indicating whether the client is active or not.
     * 
     * @return true while the client is running, false once it was closed.
     */
    boolean isAlive();

    /**
     * Change the screenshot grab rate.
     * 
     * @param timeout
     *            the new rate, in milliseconds
     */
    void setTimeout(long timeout);

    // Sets the image quality on the device connection.
    void setQuality(int quality);
}
