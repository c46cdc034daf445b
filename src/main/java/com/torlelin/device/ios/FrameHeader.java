/*
 * Mutable holder for a frame's size and flag bits, filled by ImageResponseReader before decoding.
 */
package com.torlelin.device.ios;

class FrameHeader {
	final ValeriaScreenshotSupplier.ImageRetriever retriever;
	public int width, height;
	public int flags;

	FrameHeader(ValeriaScreenshotSupplier.ImageRetriever retriever) {
		this.retriever = retriever;
	}
}
