/*
 * Answers an element search by passing the image name, zone name, rotation and view tree straight
 * to the controller's lookup, with no waiting.
 */
package com.torlelin.image.agent;

import com.torlelin.device.dump.ViewNode;

import java.awt.Rectangle;

class PlainElementFinder
implements ElementFinder2 {
    final Controller controller;

    PlainElementFinder(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean findElement(String imageName, String zoneName, int rotation, Rectangle zone, ViewNode xmlSource) {
        // The zone rectangle is not passed on, and no match is stored on the command status.
        return this.controller.isElementFoundInt(imageName, zoneName, rotation, xmlSource);
    }
}
