/*
 * Maps between device coordinates and the rotated picture shown for a portrait device. Images are
 * turned 90 degrees, command strings and points are rotated through the protected mirror and keep
 * helpers, and element tree bounds are rotated recursively. Subclasses change the mapping only
 * through rotateImage, transformTree and the four helpers. This works because transformCommand and
 * getSize are final and call the helpers. The stored size is never taller than wide.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.ImageUtils;
import com.torlelin.image.tree.UiNode;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

class PortraitScreenTransform implements ScreenTransform
{
    protected Dimension size;

    public PortraitScreenTransform(Dimension size) {
        // Normalizes the size so that width is at least height: a 480x800 argument is stored as a
        // new 800x480, while an already wider argument is kept as the same object.
        this.size = (size.width > size.height) ? size : new Dimension(size.height, size.width);
    }

    @Override
    public final Dimension getSize() {
        // Returns the stored Dimension itself, so changing it changes every later mapping.
        return this.size;
    }

    @Override
    public BufferedImage rotateImage(BufferedImage image) {
        return ImageUtils.rotate2(image, com.torlelin.image.Rotation._90);
    }

    @Override
    public final void transformCommand(WPCommandData command) {
        if (command == null) {
            return;
        }

        // Rotate the point parameters
        String x = command.x;
        // Swaps x and y while mirroring the old y. With stored size 800x480, x="100", y="200"
        // becomes x="600", y="100". The old x is saved first because command.x is overwritten.
        command.x = mirrorCoordinate(command.y);
        command.y = x;

        // Points use a different mapping from the x and y strings: with width 800, (100,200)
        // becomes (200,700), since keepY keeps y and mirrorX subtracts x from the width. Null
        // points are skipped.
        transformPoint(command.endPoint);
        transformPoint(command.screenCoordinates);
        transformPoint(command.startPoint);

        // Rotate scroll parameters
        String scrollX = command.scrollX;
        command.scrollX = mirrorCoordinate(command.scrollY);
        command.scrollY = scrollX;
        String scrollOffsetX = command.scrollOffsetX;
        command.scrollOffsetX = mirrorCoordinate(command.scrollOffsetY);
        command.scrollOffsetY = scrollOffsetX;
    }

    @Override
    public void transformTree(UiNode node, boolean shallow) {
        if (node == null) {
            return;
        }

        // Transform the node
        Rectangle bounds = node.getBounds();
        if (bounds != null) {
            // Example with stored size 800x480: bounds at (10,20) sized 100x50 move to (800-20-50
            // = 730, 10) and become 50x100. The old height and width are read before setSize swaps
            // them.
            bounds.setLocation(mirrorY(bounds.y) - bounds.height, keepX(bounds.x));
            bounds.setSize(bounds.height, bounds.width);
        }

        // Recurse into the tree
        for (UiNode child : node.getChildren()) {
            transformTree(child, true);
        }
    }

    protected int mirrorX(int x) {
        return size.width - x;
    }

    protected int keepY(int y) {
        return y;
    }

    private void transformPoint(Point point) {
        if (point != null) {
            point.setLocation(keepY(point.y), mirrorX(point.x));
        }
    }

    protected int keepX(int x) {
        return x;
    }

    protected int mirrorY(int y) {
        return size.width - y;
    }

    private String mirrorCoordinate(String cs) {
        if (cs == null) {
            return null;
        }
        // A null string stays null; a non-numeric string makes parseInt throw
        // NumberFormatException, which transformCommand does not catch.
        return Integer.toString(mirrorY(Integer.parseInt(cs)));
    }
}
