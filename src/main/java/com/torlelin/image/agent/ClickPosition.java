/*
 * Holds the last point given to set, which also has the controller's UI handler show a temporary
 * marker there.
 */
package com.torlelin.image.agent;

import java.awt.Point;

final class ClickPosition
{
    /**
     * Null until set is first called.
     */
    Point point;
    private Controller controller;
    
    ClickPosition(final Controller controller) {
        this.controller = controller;
        this.point = null;
    }
    
    public final void set(final int x, final int y) {
        this.point = new Point(x, y);
        this.controller.getUiHandler().displayTmpSight(this.point, 12, 10);
    }
}
