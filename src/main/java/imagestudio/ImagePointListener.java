package imagestudio;

import java.awt.Dimension;

/** Told of the point of a screen image under the mouse, its colour, and the selection size. */
public interface ImagePointListener {

	/**
	 * @param x         the point in image pixels
	 * @param y         the point in image pixels
	 * @param selection the size of the dragged selection in image pixels, or null
	 * @param color     the RGB colour at the point
	 * @param dragging  whether a selection is being dragged
	 * @param imageSize the size of the image, or null when there is none
	 */
	void onImagePoint(int x, int y, Dimension selection, int color, boolean dragging, Dimension imageSize);
}
