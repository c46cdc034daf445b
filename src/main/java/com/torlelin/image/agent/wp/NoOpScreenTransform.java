/*
 * Leaves commands, element trees and images unchanged, for use where no rotation applies, and
 * reports a fixed 480 by 800 size.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.tree.UiNode;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

final class NoOpScreenTransform implements ScreenTransform
{
    @Override
    public final void transformCommand(WPCommandData command) {}

    @Override
    public final void transformTree(UiNode node, boolean shallow) {}

    @Override
    public final BufferedImage rotateImage(BufferedImage image) {
        return image;
    }

    @Override
    public final Dimension getSize() {
        // A new Dimension is returned on every call, and unlike the portrait transform's stored
        // size it is taller than wide.
        return new Dimension(480, 800);
    }
}
