/*
 * Orders UiDump nodes in reading position: top edge first, then left edge, then bounds area, so
 * that of two nodes sharing a top-left corner the smaller sorts first. A node without bounds sorts
 * before one with bounds, and two without bounds compare equal. compare casts both arguments to
 * UiDump, so any other type throws ClassCastException.
 */
package com.torlelin.image.xpath;

import java.util.Comparator;

import com.torlelin.dump.model.UiDump;

/**
 * Comparator class to compare two nodes based on their position 
 */
class ElementPositionComparator2 implements Comparator<Object> {
    final ElementFinder finder;

    ElementPositionComparator2(ElementFinder instance) {
        finder = instance;
    }

    public int compareElements(UiDump o1, UiDump o2) {
        if (o1.getBounds() != null && o2.getBounds() != null) {
            int y1 = o1.getBounds().y;
            int y2 = o2.getBounds().y;
            if (y1 < y2) {
                return -1;
            } else if (y1 > y2) {
                return 1;
            }
            int x1 = o1.getBounds().x;
            int x2 = o2.getBounds().x;
            if (x1 < x2) {
                return -1;
            } else if (x1 > x2) {
                return 1;
            }
            // Area breaks ties only after both corners match: at corner (5,5), a 10x2 node (area
            // 20) sorts before a 4x8 node (area 32).
            int a1 = o1.getBounds().height * o1.getBounds().width;
            int a2 = o2.getBounds().height * o2.getBounds().width;
            if (a1 < a2) {
                return -1;
            } else if (a1 > a2) {
                return 1;
            }
        } else if (o1.getBounds() == null && o2.getBounds() == null) {
            return 0;
        } else {
            // Exactly one side lacks bounds here, and that side sorts first.
            return o1.getBounds() == null ? -1 : 1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareElements((UiDump)o1, (UiDump)o2);
    }

}
