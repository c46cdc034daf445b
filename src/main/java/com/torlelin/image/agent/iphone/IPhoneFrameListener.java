/*
 * Feeds decoded device frames into the screen window. Every frame marks the window as sized and
 * goes to the screen panel. When the frame size differs from the last one seen, the panel is first
 * resized to fit the monitor, the window is repacked and centred on the main frame, and the new
 * size is stored in the device info cache.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.image.agent.android.adb.screen.injector.FrameListener;

import imagestudio.app.controller.ApplicationController;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

final class IPhoneFrameListener implements FrameListener {
    private IPhoneScreenWindow owner;
    private AbstractDevice device;

    IPhoneFrameListener(IPhoneScreenWindow owner, AbstractDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final void onFrame(Dimension size, final BufferedImage img, boolean landscape) {
        owner.sized = true;
        if ((size.width != owner.lastSize.width) || (size.height != owner.lastSize.height)) {
            owner.screenPanel.setPreferredSize(size);
            final Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
            int maxDim = Math.max(size.width, size.height);
            final double aval = screenDim.height;
            // The zoom makes the longer frame side fill 80% of the monitor height. For example, a
            // 640x960 frame on a screen 1080 high gives 0.8*1080/960 = 0.9, so the panel becomes
            // 576x864.
            final double fit_zoom = 0.8 * aval / maxDim;
            owner.screenPanel.fitZoom = fit_zoom;
            owner.screenPanel.setPreferredSize(new Dimension((int) (size.getWidth() * fit_zoom), (int) (size.getHeight() * fit_zoom)));

            owner.toolBar.validate();
            owner.pack();

            owner.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
            owner.toFront();
            // Because lastSize starts at 0x0 and is updated only here, the resize work runs on the
            // first frame and then once per size change, not on every frame.
            owner.lastSize.setSize(size.width, size.height);
            DeviceInfoCache.getInstance().getDeviceInfo(device).setScreenSize(size.getWidth() + "x" + size.getHeight());
        }

        owner.screenPanel.updateImage(size, img, landscape);
    }

    @Override
    public final void setLandscape(boolean setLandscape) {
        // The flag becomes the panel's connected state; the reader thread passes true after each
        // frame and false after a connection error.
        owner.screenPanel.setConnected(setLandscape);
    }
}
