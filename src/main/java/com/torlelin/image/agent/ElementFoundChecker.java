/*
 * Adapts the controller's isElementFoundInt to ElementFinder2. It passes the zone, element and
 * duration with true, and ignores the rectangle and view node.
 */
package com.torlelin.image.agent;

import com.torlelin.device.dump.ViewNode;

import java.awt.Rectangle;

final class ElementFoundChecker implements ElementFinder2
{
    private Controller controller;
    
    ElementFoundChecker(final Controller controller) {
        this.controller = controller;
    }
    
    @Override
	public final boolean findElement(final String zone, final String element, final int duration, final Rectangle rect, final ViewNode xmlSource) {
        return this.controller.isElementFoundInt(zone, element, duration, true);
    }
}
