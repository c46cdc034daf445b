/*
 * Contract for mapping device commands, element trees and screen images between device and display
 * orientation, plus the size that mapping is based on.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.tree.UiNode;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

interface ScreenTransform
{
    void transformCommand(WPCommandData command);

    void transformTree(UiNode node, boolean shallow);

    BufferedImage rotateImage(BufferedImage image);

    Dimension getSize();
}
