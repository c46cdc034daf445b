/*
 * Sorts matches top to bottom by y, then right to left by x, descending, for right-to-left
 * layouts.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

final class RightToLeftComparator implements Comparator {
	
public final int compare(Object arg0, Object arg1) {
	ElementMatch a = (ElementMatch)arg0;
	ElementMatch b = (ElementMatch)arg1;
	
	if (a.rec.y > b.rec.y){
		return 1;
	}
	if (a.rec.y < b.rec.y){
		return -1;
	}
	if (a.rec.x < b.rec.x){
		return 1;
	}
	if (a.rec.x > b.rec.x){
		return -1;
	}
	return 0;
}
}
