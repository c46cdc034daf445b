/*
 * Receives frames and connection changes for a device window. On a frame whose size differs from
 * the last one, it resizes the screen panel, shrinking it to 80 percent of the display height if
 * needed, then repacks and recentres the window; every frame is then passed to the panel.
 */
package com.torlelin.image.agent.mirror;

import imagestudio.app.controller.ApplicationController;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import com.torlelin.image.agent.android.adb.screen.injector.FrameListener;

final class ScreenListener implements FrameListener {
	private BlackBerryDevice session;
	private DeviceWindow window;

	ScreenListener(DeviceWindow window, BlackBerryDevice session) {
		this.window = window;
		this.session = session;
	}

    @Override
	public final void onFrame(Dimension screenSize, BufferedImage image, boolean updateDiff) {
		if (window.lastSize == null || !screenSize.equals(window.lastSize)) {
			window.screenPanel.setPreferredSize(screenSize);

			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			// Example: a 1080 pixel high display allows 864; a 480 by 1280 frame gets factor 0.675
			// and a 324 by 864 panel.
			if (s.height * 0.8 < screenSize.height) {
				double factor = s.height * 0.8 / screenSize.height;
				window.screenPanel.fitZoom = factor;
				window.screenPanel.setPreferredSize(new Dimension((int)(screenSize.getWidth() * factor), (int)(screenSize.getHeight() * factor)));
			}

			window.pack();
			window.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
			window.toFront();
			window.lastSize = screenSize;
		}
		window.screenPanel.updateImage(screenSize, image, updateDiff);
	}

    @Override
    public final void setLandscape(boolean _showLandscape) {
        // Only a change of value acts; false also clears the session's connection field.
        if (window.connected != _showLandscape) {
            window.connected = _showLandscape;

            if (!_showLandscape) {
                session.connection = null;
            }

            window.screenPanel.setConnected(_showLandscape);
        }
    }
}
