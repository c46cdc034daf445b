package imagestudio;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the rectangle of the object shown at a place of a screen image, from a start rectangle (an
 * element's bounds, or a small square at the pointer). The search looks at the start rectangle
 * widened on every side; the colour met most on that area's edge is the background. The object is
 * every pixel of another colour that is joined (side or corner) to such a pixel of the start
 * rectangle.
 */
public class RegionDetector {

	private final BufferedImage image;
	private final Rectangle start;
	/** The largest area, in pixels, that the object may have. */
	private final int maxArea;
	/** A pixel whose colour is at least this far from the background's (summed over red, green and blue) is the object's. */
	private final int tolerance;
	/** How far, in pixels, the search reaches beyond each side of the start rectangle. */
	private final int margin;
	/** The largest width and height of the object. */
	private final int maxSize;
	private Rectangle region;

	public RegionDetector(BufferedImage image, Rectangle start, int maxArea, int tolerance, int margin, int maxSize) {
		this.image = image;
		this.start = new Rectangle(start);
		this.maxArea = maxArea;
		this.tolerance = tolerance;
		this.margin = margin;
		this.maxSize = maxSize;
	}

	/**
	 * Looks for the object.
	 *
	 * @param tight true for the object's own rectangle, false for the start rectangle widened to
	 *              take the object in
	 * @return whether an object within the limits was found; getRegion() then gives it
	 */
	public boolean detect(boolean tight) {
		region = null;
		Rectangle bounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		Rectangle seed = start.intersection(bounds);
		Rectangle area = new Rectangle(start.x - margin, start.y - margin, start.width + 2 * margin, start.height + 2 * margin).intersection(bounds);
		if (seed.isEmpty() || area.isEmpty()) {
			return false;
		}
		int background = background(area);
		boolean[] seen = new boolean[area.width * area.height];
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		for (int y = seed.y; y < seed.y + seed.height; y++) {
			for (int x = seed.x; x < seed.x + seed.width; x++) {
				if (isObject(x, y, background)) {
					seen[(y - area.y) * area.width + (x - area.x)] = true;
					queue.add(new int[] { x, y });
				}
			}
		}
		if (queue.isEmpty()) {
			return false;
		}
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		while (!queue.isEmpty()) {
			int[] p = queue.poll();
			left = Math.min(left, p[0]);
			right = Math.max(right, p[0]);
			top = Math.min(top, p[1]);
			bottom = Math.max(bottom, p[1]);
			if (right - left + 1 > maxSize || bottom - top + 1 > maxSize) {
				return false;
			}
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int x = p[0] + dx;
					int y = p[1] + dy;
					if (area.contains(x, y)) {
						int index = (y - area.y) * area.width + (x - area.x);
						if (!seen[index] && isObject(x, y, background)) {
							seen[index] = true;
							queue.add(new int[] { x, y });
						}
					}
				}
			}
		}
		Rectangle found = new Rectangle(left, top, right - left + 1, bottom - top + 1);
		if (!tight) {
			found = found.union(seed);
		}
		if (found.width * found.height > maxArea) {
			return false;
		}
		region = found;
		return true;
	}

	/** The object found by the last successful detect(), or null. */
	public Rectangle getRegion() {
		return region;
	}

	private boolean isObject(int x, int y, int background) {
		return distance(image.getRGB(x, y), background) >= tolerance;
	}

	/** The colour met most often on the edge of the area. */
	private int background(Rectangle area) {
		Map<Integer, Integer> counts = new HashMap<>();
		int right = area.x + area.width - 1;
		int bottom = area.y + area.height - 1;
		for (int x = area.x; x <= right; x++) {
			counts.merge(image.getRGB(x, area.y) & 0xFFFFFF, 1, Integer::sum);
			counts.merge(image.getRGB(x, bottom) & 0xFFFFFF, 1, Integer::sum);
		}
		for (int y = area.y; y <= bottom; y++) {
			counts.merge(image.getRGB(area.x, y) & 0xFFFFFF, 1, Integer::sum);
			counts.merge(image.getRGB(right, y) & 0xFFFFFF, 1, Integer::sum);
		}
		int best = 0;
		int bestCount = -1;
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			if (e.getValue() > bestCount) {
				best = e.getKey();
				bestCount = e.getValue();
			}
		}
		return best;
	}

	private static int distance(int rgb1, int rgb2) {
		return Math.abs(((rgb1 >> 16) & 0xFF) - ((rgb2 >> 16) & 0xFF))
				+ Math.abs(((rgb1 >> 8) & 0xFF) - ((rgb2 >> 8) & 0xFF))
				+ Math.abs((rgb1 & 0xFF) - (rgb2 & 0xFF));
	}
}
