package com.torlelin.image;

import com.torlelin.device.mirror.Screen;

import java.awt.Point;

/**
 * What the searches of one complex identification found, shared by their threads: the image
 * search writes the element fields, the hybrid (web) search the image fields and the native search
 * the region fields. In count mode the index fields hold the number of matches.
 */
public class SearchState {

	public volatile boolean elementFound;
	public volatile SearchRegion elementResult;
	public volatile int elementIndex;

	public volatile boolean imageFound;
	public volatile SearchRegion imageResult;
	public volatile int imageIndex;

	public volatile boolean regionFound;
	public volatile SearchRegion regionResult;
	public volatile int regionIndex;

	public volatile String errorMessage;

	/** The screen that was searched, and the origin that the results are relative to. */
	public Screen screen;
	public int xOffset;
	public int yOffset;

	/**
	 * The region found, moved by the offsets: the native result first, then the hybrid one, then
	 * the image one; null when none was found.
	 */
	public SearchRegion getResult() {
		SearchRegion found = regionFound && regionResult != null ? regionResult
				: imageFound && imageResult != null ? imageResult
				: elementFound ? elementResult : null;
		if (found == null || found.location == null || (xOffset == 0 && yOffset == 0 && screen == null)) {
			return found;
		}
		SearchRegion.RegionBuilder builder = SearchRegion.builder()
				.position(new Point(found.location.x + xOffset, found.location.y + yOffset))
				.width(found.width).height(found.height).template(found.template);
		if (screen != null) {
			builder.setElement(screen);
		}
		return builder.build();
	}
}
