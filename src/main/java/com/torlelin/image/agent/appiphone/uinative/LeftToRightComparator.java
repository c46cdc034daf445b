/*
 * Sorts matches top to bottom by y, then left to right by x; the same position compares as 0.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.Comparator;

final class LeftToRightComparator implements Comparator {
	
	public int compare(Object arg0, Object arg1) {
		ElementMatch a = (ElementMatch)arg0;
		ElementMatch b = (ElementMatch)arg1;
		if (a.rec.y > b.rec.y){
			return 1;
		}
		if (a.rec.y < b.rec.y){
			return -1;
		}
		if (a.rec.x > b.rec.x){
			return 1;
		}
		if (a.rec.x < b.rec.x){
			return -1;
		}
		return 0;
	}
}
