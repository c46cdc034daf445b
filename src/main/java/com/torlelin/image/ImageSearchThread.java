/*
 * Runs an image search on its own thread and writes the result into the shared SearchState. It
 * prints the time taken to standard error and tells the listener of start and finish. Single mode
 * keeps one region from a list of matches, while find-all mode only counts matches.
 */
package com.torlelin.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * 
 * ImageSearchThread.
 * 
 */
public final class ImageSearchThread extends SearchThread {
	private List<SearchRegion> positions = null;
	private CancellableProgressListener cancelListener = null;

	public ImageSearchThread(final DeviceController impl, final ImageObject options,
			final BufferedImage screenshot, final Rectangle rec,
			final int index, final boolean findAll, final SearchState state,
			final boolean captureDim, final Rectangle searchArea) {
		super(impl, options, screenshot, rec, index, findAll, state, captureDim,
				searchArea, null, null);
		setName("Image Searcher");
	}

	/**
	 * Handle search
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	final public void run() {
		if (listener != null) {
			listener.searchStarted(this);
		}
		final long start = System.currentTimeMillis();

		// Single mode asks for the index-th match; cancel() can stop it through cancelListener.
		if (!this.findAll) {
			cancelListener = new CancellableProgressListener();
			positions = ElementFinder.findNodeInList(options, image,
					index, rec, cancelListener);
			// With index 2 and three matches, the third match becomes the result; with only two
			// matches, elementResult is left untouched.
			if (positions != null && positions.size() > this.index) {
				state.elementResult = positions.get(this.index);
			}
			// Found means any match at all, so it can be true while elementResult stays unset
			// because the index was too large.
			state.elementFound = positions != null && positions.size() > 0;
		} else {
			state.elementIndex = ElementFinder.countMatchingNodes(image,
					options.getImages(), rec);
			// This is set true even when the count is zero; the count itself goes into
			// elementIndex.
			state.elementFound = true;
		}
		final long end = System.currentTimeMillis();
		System.err.println("#### Image finish - found: " + state.elementFound
				+ ", time: " + (end - start));
		if (listener != null) {
			listener.searchFinished(this, state);
		}
	}

	/**
	 * This only has an effect after run() has created cancelListener in single mode.
	 */
	final public void cancel() {
		if (cancelListener != null) {
			cancelListener.cancelled = true;
		}
	}

}
