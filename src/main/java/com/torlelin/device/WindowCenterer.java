package com.torlelin.device;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

/*
 *  Centers the device's screen dialog horizontally at the top of the primary monitor.
 */
final class WindowCenterer extends Thread {

    private AndroidDeviceController window;

    WindowCenterer(AndroidDeviceController controller) {
        super();
        this.window = controller;
    }

    @Override
    public void run() {
        // Get the properties of the primary monitor for this platform
        GraphicsEnvironment env;

        env = GraphicsEnvironment.getLocalGraphicsEnvironment();

        GraphicsDevice dev;

        dev = env.getDefaultScreenDevice();

        // Calculate the leftmost coordinate of the window
        int centerX;

        Dimension dim;

        // A null screen size counts as width 0. Example: 1920-px display, 400-px device screen
        // gives x = (1920 - 400) / 2 = 760.
        centerX = (dev.getDisplayMode().getWidth() - ((dim = this.window.getScreenBoundsSize()) == null ? 0 : dim.width)) / 2;

        // Center the window horizontally at the top of the primary monitor
        this.window.getWindow().setLocation(new Point(centerX, 0));
    }

}
