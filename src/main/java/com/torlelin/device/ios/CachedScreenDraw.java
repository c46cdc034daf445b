package com.torlelin.device.ios;

/**
 * One cached screen frame as the device sends it in the JSON metadata of a sliced image: the frame
 * size, the rectangles to paint and the rectangle uids the device dropped from its cache.
 */
class CachedScreenDraw {
	private int w;
	private int h;
	private CachedDrawInstruction[] instractions = new CachedDrawInstruction[0];
	private CachedDropUid[] drop_uids = new CachedDropUid[0];

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public CachedDrawInstruction[] getInstractions() {
		return instractions;
	}

	public CachedDropUid[] getDrop_uids() {
		return drop_uids;
	}
}
