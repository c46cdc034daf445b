package com.torlelin.image;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextLine combine neighbor image into text.
 */
public final class TextLine {
	ArrayList<Point> points = new ArrayList<Point>();
	HashMap<Point, SearchRegion> elementsByPoint = new HashMap<Point, SearchRegion>();
	StringBuffer buffer = null;
	ArrayList<Point> linePoints = new ArrayList<Point>();
	boolean dirty = false;

	/**
	 * True if an element at curr shares any vertical span with an element already on the line. An
	 * empty line accepts anything.
	 */
	public final boolean overlapsVertically(Point curr,
			ImageEntry elem) {
		if (points.size() == 0) {
			return true;
		}
		int y1 = curr.y;
		int y2 = curr.y + elem.getHeight();
		for (Point point : points) {
			SearchRegion existing = elementsByPoint.get(point);
			ImageEntry ipos = existing.data.entry;
			int y3 = point.y;
			int y4 = point.y + ipos.getHeight();
			// Skips an existing element that curr starts below, and goes on to check later
			// points.
			if (y1 > y4) {
				continue;
			}
			if (y1 >= y3 && y1 <= y4) {
				return true;
			}
			if (y2 >= y3 && y2 <= y4) {
				return true;
			}
			// This covers an existing element lying wholly inside curr's span.
			if (y3 >= y1 && y3 <= y2) {
				return true;
			}
		}
		return false;
	}

	public final ArrayList<SearchRegion> getElements() {
		ArrayList<SearchRegion> res = new ArrayList<SearchRegion>();
		for (Point point : points) {
			res.add(elementsByPoint.get(point));

		}
		return res;
	}

	/**
	 * Returns the index-th element (zero-based) named name, in points order, or null.
	 */
	public final SearchRegion findNthByName(String name, int index) {

		int varIndex = 0;

		for (Point point : points) {
			if (elementsByPoint.get(point).data.entry.getName() != null) {
				if (elementsByPoint.get(point).data.entry.getName().equals(name)) {
					if (varIndex == index) {
						return elementsByPoint.get(point);
					} else {
						varIndex++;
					}
				}
			}

		}

		return null;

	}

	public final String getText() {
		StringBuffer buffer = new StringBuffer();
		Point lastPos = null;
		int avgWidth = averageCharWidth();

		for (Point curr : points) {
			if (lastPos != null) {
				ImageEntry ipos = elementsByPoint.get(lastPos).data.entry;
				// diff is the gap from the previous element's right edge to curr's left edge. A
				// gap of 25 with an average width of 10 gives two spaces; overlaps give none.
				int diff = curr.x
						- (lastPos.x + ipos.getWidth());

				// one space per average character width of the gap
				int spaces = diff / avgWidth;
				for (int i = 0; i < spaces; i++) {
					buffer.append(' ');
				}
			}
			final ImageEntry elem = elementsByPoint.get(curr).data.entry;
			buffer.append(elem.getName());

			lastPos = curr;
		}
		return buffer.toString();
	}

	/**
	 * Total width divided by total name length, at least 1, so getText never divides by zero.
	 * Widths of 30 over 3 characters give 10. With no points, 0.0/0 is NaN, which casts to 0 and
	 * then becomes 1.
	 */
	private int averageCharWidth() {
		int len = 0;
		double avg = 0;
		for (Point point : points) {
			ImageEntry elem = elementsByPoint.get(point).data.entry;
			avg += elem.getWidth();
			len += elem.getName().length();
		}
		int res = (int) (avg / len);
		if (res == 0) {
			res = 1;
		}
		return res;
	}

	/**
	 * Adds an element, keeping the points in x order.
	 */
	public final void add(Point point, SearchRegion elem) {
		points.add(point);
		Collections.sort(points, (p1, p2) -> p1.x - p2.x);
		elementsByPoint.put(point, elem);
		dirty = true;
	}

	/**
	 * The region of the first run of elements whose names match the pattern; whitespace in the
	 * pattern matches any or no whitespace. From the first element's left edge to the last one's
	 * right edge, as high as the first.
	 */
	public final SearchRegion findByPattern(String pattern, boolean caseInsensitive, BufferedImage image) {
		if (dirty || buffer == null) {
			buffer = new StringBuffer();
			linePoints = new ArrayList<Point>();
			for (Point point : points) {
				String name = elementsByPoint.get(point).data.entry.getName();
				buffer.append(name);
				// one point per character, so an index into the text gives its element
				for (int i = 0; i < name.length(); i++) {
					linePoints.add(point);
				}
			}
			dirty = false;
		}
		pattern = pattern.replaceAll("\\s+", "\\\\s*");
		Matcher m = (caseInsensitive ? Pattern.compile(pattern, Pattern.CASE_INSENSITIVE) : Pattern.compile(pattern)).matcher(buffer);
		if (!m.find() || m.end() == m.start()) {
			return null;
		}
		Point first = linePoints.get(m.start());
		Point last = linePoints.get(m.end() - 1);
		return SearchRegion.builder().setTopLeft(first)
				.setWidth(last.x + elementsByPoint.get(last).data.entry.getWidth() - first.x)
				.setHeight(elementsByPoint.get(first).data.entry.getHeight())
				.setSnapshot(new Snapshot(image, -1, "unknown")).build();
	}

}
