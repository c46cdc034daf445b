package com.torlelin.image.report;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Automatically resize the screenshot preview.
 */
final class PreviewResizeListener extends ComponentAdapter {

    /** Whether the next resize event (caused by packing the dialog) is ignored. */
    private boolean firstResize = true;
    /** The dialog to which this listener listens. */
    private ReportPreviewDialog dialog;


    /**
     * Constructor.
     * @param dialog the dialog to which this listener relates
     */
    PreviewResizeListener(ReportPreviewDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Sets the image previously scaled.
     * @param image the previously scaled image
     */
    private void setImage(Image image) {
        // The label and panel are rebuilt on each call.
        ImageIcon imageIcon = new ImageIcon(image);
        dialog.label = new JLabel(imageIcon);
        dialog.label.setBorder(new EmptyBorder(0, 0, 0, 0));
        dialog.label.setPreferredSize(new Dimension(image.getWidth(null), image.getHeight(null)));
        dialog.contentPanel = new JPanel();
        dialog.contentPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        dialog.contentPanel.add(dialog.label);
        dialog.setContentPane(dialog.contentPanel);
        // The flag is set before pack() so that the resize pack causes is skipped. The packed size
        // then becomes the new baseline.
        firstResize = true;
        dialog.pack();
        dialog.originalSize = dialog.getSize();
    }

    /**
     * @see java.awt.event.ComponentAdapter#componentResized(java.awt.event.ComponentEvent)
     */
    @Override
    public final void componentResized(ComponentEvent evt) {
        if (firstResize) {
            firstResize = false;
            return;
        }

        // Despite the names, these are absolute pixel differences from the last packed size.
        double widthFactor = Math.abs(dialog.getSize().width - dialog.originalSize.width);
        double heightFactor = Math.abs(dialog.getSize().height - dialog.originalSize.height);

        // No change from the baseline: nothing to rescale.
        if (widthFactor == 0 && heightFactor == 0) {
            return;
        }
        // The space inside the dialog's insets, available for the image.
        int newHeight = dialog.getSize().height - dialog.getInsets().bottom - dialog.getInsets().top;
        int newWidth = dialog.getSize().width - dialog.getInsets().left - dialog.getInsets().right;

        // If either inner dimension exceeds the image, it is shown at its native size instead of
        // being enlarged.
        if (newHeight > dialog.imageSize.height || newWidth > dialog.imageSize.width) { // larger than the image: show it unscaled
            setImage(dialog.image);
            return;
        }

        // When the width changed more, relative to the aspect ratio, the image is scaled to the
        // new width, else to the new height; -1 keeps the ratio. E.g. width +100 and height +20
        // give 5.0, above 0.5625, so width wins. An unchanged height also picks width and avoids
        // dividing by zero.
        if (heightFactor == 0 || (widthFactor / heightFactor > dialog.aspectRatio)) {
            setImage(dialog.image.getScaledInstance(newWidth, -1, Image.SCALE_SMOOTH));
        } else {
            setImage(dialog.image.getScaledInstance(-1, newHeight, Image.SCALE_SMOOTH));
        }
    }
}
