/*
 * One is created per call of Packet.addSegment; the class keeps no fields.
 */
package com.torlelin.device.android.minicap;

class Segment {

	Segment(final int start, final int size) {
	}

}
