/*
 * Pair of points marking where an arrow starts and ends.
 */
package com.torlelin.device;

import java.awt.Point;

public final class Arrow {
	Point start = null;
	Point end = null;

	public Arrow(VideoBuilder parent, Point start, Point end){
		this.start = start;
		this.end = end;
	}
}
