package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ImageStudioApp;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.image.agent.android.adb.screen.injector.FrameListener;

/**
 * Frame update handler for AndroidScreenDialog. Passes received frames to the
 * screen panel, on the Swing thread when the device's event bus hands them on
 */
final class ScreenFrameListener implements FrameListener, ConnectionListener {

	private AndroidScreenDialog dialog;

	/**
	 * Initializes listener with reference to obtain screen properties
	 * 
	 * @param dialog
	 */
	ScreenFrameListener(AndroidScreenDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void handleNewScreenData(final DeviceScreen screen) {
		final BufferedImage image = screen.getImage();
		SwingUtilities.invokeLater(() -> onFrame(new Dimension(image.getWidth(), image.getHeight()), image, false));
	}

	@Override
	public final void setLandscape(boolean landscape) {
		// NOP
	}

	/**
	 * Implementation of frame listener interface. Updates screen dimension and
	 * scale parameters if it receives an update for different size, repacks
	 * dialog window and passes the frame to the panel
	 */
	@Override
	public final void onFrame(Dimension screenDimension,
			BufferedImage androidScreen, boolean isHorizontalScrollNeeded) {
		if (dialog.screenPanel == null) {
			return;
		}
		// Layout is redone only when the frame size differs from currentSize. Frames of the same
		// size go straight to the panel.
		if (screenDimension.width != dialog.currentSize.width
				|| screenDimension.height != dialog.currentSize.height) {
			dialog.screenPanel.fitZoom = 1;
			dialog.screenPanel.setPreferredSize(screenDimension);
			final Dimension screenSize = Toolkit.getDefaultToolkit()
					.getScreenSize();

			// Fits the frame into 80% of the monitor. For example, a 1080x1920 frame on a
			// 1920x1080 screen gives min(1536/1080, 864/1920) = 0.45, so the scaled size is
			// 486x864.
			final double scale = Math.min(
					(double) screenSize.width * 0.8 / screenDimension.width,
					(double) screenSize.height * 0.8 / screenDimension.height);
			final Dimension scaledDimension = new Dimension(
					(int) (screenDimension.getWidth() * scale),
					(int) (screenDimension.getHeight() * scale));
			dialog.setPreferredSize(scaledDimension);
			if (dialog.scroll) {
				dialog.screenPanel.setPreferredSize(screenDimension);
				dialog.setPreferredSize(scaledDimension);
			} else if ((double) screenSize.height * 0.8 < screenDimension.height
					|| (double) screenSize.width * 0.8 < screenDimension.width) {
				dialog.screenPanel.fitZoom = scale;
				dialog.screenPanel.setPreferredSize(scaledDimension);
			}
			dialog.screenPanel.validate();
			dialog.contentPane.validate();
			dialog.pack();
			// Centers horizontally on the default monitor using the packed panel width, with the
			// top edge at 0.
			if (!ImageStudioApp.skipCentering) {
				GraphicsDevice defaultScreenDevice = GraphicsEnvironment
						.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				int screenWidth = defaultScreenDevice.getDisplayMode()
						.getWidth();
				int panelWidth = dialog.screenPanel.getWidth();
				dialog.setLocation(new Point((screenWidth - panelWidth) / 2, 0));
			}
			dialog.toFront();
			// Stored last, so later frames of this size skip the relayout.
			dialog.currentSize.setSize(screenDimension.width,
					screenDimension.height);
		}

		if (dialog.screenPanel != null) {
			dialog.screenPanel.updateImage(screenDimension, androidScreen,
					isHorizontalScrollNeeded);
		}
	}
}
