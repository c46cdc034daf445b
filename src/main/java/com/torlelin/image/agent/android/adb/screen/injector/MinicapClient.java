/*
 * Declares a screen-frame source that is started with a quality and rate, tuned, polled for
 * screenshots and released.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import java.awt.image.BufferedImage;

public interface MinicapClient {

    void start(int quality, int rate);

    void setRefreshRate(int rate);

    void setQuality(int quality);

    BufferedImage getScreenshot();

    void release();

    boolean isAlive();
}
