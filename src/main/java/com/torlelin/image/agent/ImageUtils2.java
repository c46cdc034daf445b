/*
 * Renders a Swing component into an image without showing it on screen. renderComponent gives a
 * zero-sized component its preferred size. A component that is not displayable is laid out
 * together with all its children under the AWT tree lock. The component is then painted into a new
 * image of that size, with the background filled first when the component is not opaque.
 */
package com.torlelin.image.agent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public final class ImageUtils2
{
    static
    {
        Arrays.asList(ImageIO.getWriterFileSuffixes());
    }
    
    public static BufferedImage renderComponent(final JComponent jComponent) {
        Dimension dimension;
        // A zero width or height falls back to the preferred size, which is also set on the
        // component so that painting uses it.
        if ((dimension = jComponent.getSize()).width == 0 || dimension.height == 0) {
            dimension = jComponent.getPreferredSize();
            jComponent.setSize(dimension);
        }
        final Rectangle rectangle = new Rectangle(0, 0, dimension.width, dimension.height);
        final JComponent alwaysOnTop = jComponent;
        if (!jComponent.isDisplayable()) {
            Dimension size;
            if ((size = alwaysOnTop.getSize()).width == 0 || size.height == 0) {
                alwaysOnTop.setSize(alwaysOnTop.getPreferredSize());
            }
            // a component that is not displayable has not been laid out yet
            layoutComponents(alwaysOnTop);
        }
        final BufferedImage bufferedImage = new BufferedImage(rectangle.width, rectangle.height, 1);
        final Graphics2D graphics = bufferedImage.createGraphics();
        // A component that is not opaque may leave pixels unpainted, so its background colour is
        // filled first.
        if (!alwaysOnTop.isOpaque()) {
            graphics.setColor(alwaysOnTop.getBackground());
            graphics.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        }
        graphics.translate(-rectangle.x, -rectangle.y);
        alwaysOnTop.paint(graphics);
        graphics.dispose();
        return bufferedImage;
    }
    
    private static void layoutComponents(final Component component) {
        // Holding the tree lock keeps the hierarchy from changing while each container and its
        // descendants run doLayout, parents before children.
        synchronized (component.getTreeLock()) {
            component.doLayout();
            if (component instanceof Container) {
                final Component[] components;
                final int length = (components = ((Container)component).getComponents()).length;
                for (int i = 0; i < length; ++i) {
                    layoutComponents(components[i]);
                }
            }
        }
    }
}
