/*
 * Raw Comparator adapter: compare casts each Object to ViewNode and passes the pair to
 * compareByPosition, which decides the order using only the nodes' bounds.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.ViewNode;

import java.util.Comparator;

/**
 * Orders nodes top-to-bottom, then left-to-right, then smaller area first. Nodes without bounds
 * sort before all others.
 */
class ElementPositionComparator2 implements Comparator {
    final ElementLocator locator;

    ElementPositionComparator2(ElementLocator locator) {
        this.locator=locator;
    }

    public int compareByPosition(ViewNode o1, ViewNode o2) {
        int ret;
        // When either bounds is null, the result is settled here before any coordinate is read,
        // and two null bounds compare as equal.
        if (o1.getBounds() == null || o2.getBounds() == null) {
            if (o1.getBounds() == null && o2.getBounds() == null) {
                return 0;
            } else if (o1.getBounds() == null) {
                return -1;
            } else {
                return 1;
            }
        }
        // The y value is the primary key: a node at y 10 against one at y 40 returns -1, whatever
        // their x or size.
        int y1 = o1.getBounds().y;
        int y2 = o2.getBounds().y;
        if (y1 < y2) {
            return -1;
        } else if (y1 > y2) {
            return +1;
        } else {
            // Reached only when y values are equal, so x breaks the tie.
            int x1 = o1.getBounds().x;
            int x2 = o2.getBounds().x;
            if (x1 < x2) {
                return -1;
            } else if (x1 > x2) {
                return 1;
            } else {
                // Equal x and y with 10x20 and 5x30 both give an area of 200, so they compare as
                // 0.
                int area1 = o1.getBounds().height * o1.getBounds().width;
                int area2 = o2.getBounds().height * o2.getBounds().width;
                if (area1 < area2) {
                    return -1;
                } else if (area1 > area2) {
                    return +1;
                } else {
                    return 0;
                }
            }
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Casting throws ClassCastException if either argument is not a ViewNode.
        return compareByPosition((ViewNode) o1, (ViewNode) o2);
    }

}
