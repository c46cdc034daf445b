package com.torlelin.image.agent.wp;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

final class ScreenImageUpdater implements ScreenImageListener
{
    private WPScreenDialog dialog;

    ScreenImageUpdater(WPScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onConnected() {
        // Events that arrive before the screen panel exists are ignored.
        if (this.dialog.screenPanel != null)
            this.dialog.screenPanel.setConnected(true);
    }

    @Override
    public final void onDisconnected()
    {
        if (this.dialog.screenPanel != null)
            this.dialog.screenPanel.setConnected(false);
    }

    @Override
    public final void onFrame(BufferedImage image)
    {
        // Frames that arrive before the panel exists are dropped.
        if (this.dialog.screenPanel == null) {
            return;
        }

        Dimension newSize = new Dimension(image.getWidth(), image.getHeight());

        // Figure out if the snapshot size has changed
        // If so, adjust the screenPanel dimensions accordingly
        if ((this.dialog.preferredSize == null) || (!newSize.equals(this.dialog.preferredSize)))
        {
            this.dialog.screenPanel.setPreferredSize(newSize);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension desktopSize = toolkit.getScreenSize();

            // Scales so the longer side fills 80% of the desktop height. An 800-pixel frame on a
            // 1080-high desktop gives 0.8*1080/800 = 1.08.
            int maxSize = Math.max(newSize.width, newSize.height);
            double snapshotDisplayRatio = 0.8D * desktopSize.height / maxSize;
            this.dialog.screenPanel.fitZoom = snapshotDisplayRatio;
            this.dialog.screenPanel.setPreferredSize(new Dimension((int)(newSize.getWidth() * snapshotDisplayRatio), (int)(newSize.getHeight() * snapshotDisplayRatio)));

            // Resize and bring to front; the panel's new size reaches the already laid out window
            // only once its layout is invalidated
            this.dialog.screenPanel.invalidate();
            this.dialog.pack();
            this.dialog.toFront();

            // Recorded after the resize so that later frames of the same size skip the repack and
            // only update the image.
            this.dialog.preferredSize = newSize;
        }

        // Update the screen panel
        this.dialog.screenPanel.updateImage(newSize, image, false);
    }
}
