/*
 * Defines a screen stream that takes a listener, reports readiness, sets timeout and quality, and
 * closes.
 */
package com.torlelin.device.ios;

public interface ScreenStreamListenerApi {
    void setListener(ScreenListener listener);

    void close();

    boolean isReady();

    void setTimeout(long timeoutMs);
    void setQuality(int quality);
}
