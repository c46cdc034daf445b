/*
 * Supplies the position ordering used to sort ViewNode elements; compareElements holds all the
 * decisions, and the raw compare only adapts it to the untyped Comparator interface.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.ViewNode;

import java.util.Comparator;

/**
 * Elements without bounds sort first; the rest sort by top y, then left x, then area.
 */
class ElementPositionComparator implements Comparator {
    
	final XPathService service;

	ElementPositionComparator (XPathService service) {
		this.service = service;
	}

	public int compareElements(ViewNode el1, ViewNode el2) {

		// Two nodes without bounds tie, so a sort leaves their relative order to the sorting
		// algorithm.
		if (el1.getBounds() == null || el2.getBounds() == null ) {
			if (el1.getBounds() == null && el2.getBounds() == null ) {
				return 0;
			} else if ( el1.getBounds() == null) {
				return -1;
			} else {
				return 1;
			}
		}
		
		// Smaller y is higher on screen, so a node at y 10 precedes one at y 40 whatever their x.
		int el1_y = el1.getBounds().y;
		int el2_y = el2.getBounds().y;
		if (el1_y < el2_y) {
			return -1;
		} else if (el1_y > el2_y) {
			return 1;
		} else {
			int el1_x = el1.getBounds().x;
			int el2_x = el2.getBounds().x;
			if (el1_x < el2_x) {
				return -1;
			} else if (el1_x > el2_x) {
				return 1;
			} else {
				// Area is width times height, e.g. 100 by 50 gives 5000.
				int el1_size = el1.getBounds().height * el1.getBounds().width;
				int el2_size = el2.getBounds().height * el2.getBounds().width;
				if (el1_size < el2_size) {
					return -1;
				} else if (el1_size > el2_size) {	
					return 1;
				} else {
					// Nodes with the same y, x and area compare equal even when their other fields
					// differ.
					return 0;
				}
			}
		}
	}
	
	@Override
	public int compare(Object el1, Object el2) {
		// Any argument that is not a ViewNode throws ClassCastException here.
		return compareElements((ViewNode)el1, (ViewNode)el2);
	}
}
