/*
 * Element search that waits for a match through the shared Controller. On success, it stores the
 * matched element through setElement on the object returned by getSt().
 */
package com.torlelin.image.agent;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.agent.ElementType2;

import java.awt.Rectangle;

class WaitingElementFinder implements ElementFinder2 {
    final Controller controller;

    WaitingElementFinder(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean findElement(String imageName, String zoneName, int rotation, Rectangle zone, ViewNode xmlSource) {
        // The search attributes come from checking the image and zone names, and they are passed
        // straight to the wait call.
        ElementType2 searchAttributes = this.controller.checkZoneAndElement(imageName, zoneName);
        // Only the zone's width and height are used, with mode "INSIDE". Both returned rectangles,
        // ret[0] and ret[1], are passed to the wait as separate arguments.
        Rectangle[] ret = this.controller.calcPosition1("INSIDE", zone.width, zone.height, 0, 0, false);
        IdentifiedElement matchedElement = this.controller.waitForElementInt(imageName, zoneName, rotation, 3000, ret[0], searchAttributes, 0, this.controller.getTextColor2(), ret[1], xmlSource);
        // A null result returns false and leaves the stored element unchanged.
        if (matchedElement == null) {
            return false;
        }
        this.controller.getSt().setElement(matchedElement);
        return true;
    }
}
