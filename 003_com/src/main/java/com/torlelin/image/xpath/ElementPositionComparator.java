/*
 * Orders view nodes by screen position, for sorting query results. A node without bounds comes
 * first. Nodes with bounds are ordered by top edge, then left edge, then area, smallest first.
 */
package com.torlelin.image.xpath;

import java.util.Comparator;

import com.torlelin.device.dump.ViewNode;

class ElementPositionComparator implements Comparator {
	final XPathService service;
	
	ElementPositionComparator(XPathService service) {
		this.service = service;
	}

	public int compareElements(ViewNode e1, ViewNode e2) {
		if (e1.getBounds() == null || e2.getBounds() == null) {
			if (e1.getBounds() == null && e2.getBounds() == null) {
				return 0;
			}
			// Only one side has null bounds at this point, and that side sorts first: e1 without
			// bounds against e2 with bounds gives -1.
			return (e1.getBounds() == null) ? -1 : 1;
		}
		int y1 = e1.getBounds().y;
		int y2 = e2.getBounds().y;
		if (y1 < y2) {
			return -1;
		} else if (y1 > y2) {
			return 1;
		}

		int x1 = e1.getBounds().x;
		int x2 = e2.getBounds().x;
		if (x1 < x2) {
			return -1;
		} else if (x1 > x2) {
			return 1;
		}

		// When the top-left corners are equal, the smaller area wins, so a 10x20 node (200) sorts
		// before a 15x15 node (225).
		int w1 = e1.getBounds().height * e1.getBounds().width;
		int w2 = e2.getBounds().height * e2.getBounds().width;
		if (w1 < w2) {
			return -1;
		} else if (w1 > w2) {
			return 1;
		}
		return 0;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		return compareElements((ViewNode) obj1, (ViewNode) obj2);
	}

}
