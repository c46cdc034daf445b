/*
 * Adapts the portrait transform for a device held in landscape. Captured images are rotated by 270
 * degrees instead of 90. The four coordinate helpers are overridden so the inherited command
 * transform and this class's tree transform mirror against the stored height rather than the
 * width.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.tree.UiNode;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

final class LandscapeScreenTransform extends PortraitScreenTransform
{
    public LandscapeScreenTransform(Dimension size) {
        super(size);
    }

    @Override
    public final BufferedImage rotateImage(BufferedImage image) {
        // Uses the opposite quarter turn to the portrait transform's 90 degrees.
        return ImageUtils.rotate2(image, com.torlelin.image.Rotation._270);
    }

    @Override
    public final void transformTree(UiNode node, boolean shallow) {
        if (node == null) {
            return;
        }

        // Transform the node
        Rectangle bounds = node.getBounds();
        if (bounds != null) {
            // Example with stored size 800x480: bounds at (10,20) sized 100x50 move to (20,
            // 480-10-100 = 370) and become 50x100. The width must be read here, before setSize
            // swaps it.
            bounds.setLocation(bounds.y, keepX(bounds.x) - bounds.width);
            bounds.setSize(bounds.height, bounds.width);
        }

        // Recurse into the tree
        for (UiNode child : node.getChildren()) {
            transformTree(child, true);
        }
    }

    @Override
    protected final int mirrorX(int x) {
        return x;
    }

    @Override
    protected final int keepY(int y) {
        // Here keepY mirrors against the stored height, while mirrorX and mirrorY return their
        // input. So for an 800x480 size, the inherited transformCommand turns point (100,200) into
        // (280,100) and leaves x="100", y="200" as x="200", y="100".
        return size.height - y;
    }

    @Override
    protected final int keepX(int x) {
        return size.height - x;
    }

    @Override
    protected final int mirrorY(int y) {
        return y;
    }
}
