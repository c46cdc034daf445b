/*
 * Remembers the last sight point for a CommandStatus and asks the device controller to draw a
 * temporary marker there.
 */
package com.torlelin.image.agent;

import com.torlelin.image.DeviceController;

import java.awt.Point;

class SightMarker {
    private Point point;
    final CommandStatus owner;

    SightMarker(CommandStatus owner) {
        this.owner = owner;
        this.point = null;
    }

    final void show(int x, int y, DeviceController controller) {
        this.point = new Point(x, y);
        controller.displayTmpSight(this.point, 12, 10);
    }

    public Point getPoint() {
        return this.point;
    }
}
