/*
 * Waits for an element through the controller: it resolves the element's type, builds search
 * rectangles from the given size, and passes the duration to the controller's wait.
 */
package com.torlelin.image.agent;

import com.torlelin.image.SearchRegion;

import java.awt.Rectangle;

final class WaitingElementFinder implements ElementFinder2
{
    private Controller controller;
    
    WaitingElementFinder(final Controller controller) {
        this.controller = controller;
    }
    
    @Override
	public final boolean find(final String zone, final String element, final int duration, final Rectangle rect) {
        final ElementType2 type = this.controller.checkZoneAndElement(zone, element);
        // Only rect's width and height are used, never its x and y. The two returned rectangles go
        // to different argument slots of the wait.
        final Rectangle[] r = this.controller.calcPosition1("INSIDE", rect.width, rect.height, 0, 0, false);
        final SearchRegion pos = this.controller.waitForElementInt(zone, element, duration, 3000, r[0], type, false, null, this.controller.textColor2, false, false, r[1]);
        // A null result means not found, and controller.pos keeps its earlier value.
        if (pos == null) {
            return false;
        }
        this.controller.pos = pos;
        return true;
    }
}
