/*
 * Holds recognized regions of a screen image, keyed by their top-left origin and kept sorted left
 * to right. Template names serve as the recognized text. getText joins them with spaces estimated
 * from the gaps between regions. findRegionByText searches a concatenation built once on first
 * use, and maps a match back to screen coordinates through the origin recorded for each character.
 */
package com.torlelin.image;

import com.torlelin.device.mirror.DeviceScreen;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenTextRegions {
	
	/**
	 * Re-sorted by x after every addRegion, so all iteration here runs left to right.
	 */
	private ArrayList<Point> regionOrigins = new ArrayList<Point>();
	private HashMap<Point, ImageRegion> regionsByOrigin = new HashMap<Point, ImageRegion>();
	private StringBuffer text = null;
	/**
	 * One entry per character of text, holding the origin of the region that character came from.
	 * Regions added after the first text search are not indexed.
	 */
	private ArrayList<Point> charOrigins = new ArrayList<Point>();
	private boolean textBuilt = false;

	public ScreenTextRegions() {
	}
	
	/**
	 * Tests vertical overlap only. With origin y=50 and height 10 (span 50..60), a region at y=55
	 * with height 10 (span 55..65) overlaps because 60 falls inside 55..65. With no regions yet,
	 * the result is true.
	 */
	public boolean overlapsRegion(Point origin, ImageTemplate template) {
		if (regionOrigins.size() == 0) {
			return true;
		}
		int top1 = origin.y;
		int bot1 = origin.y + template.getHeight();
		
		for (Point regionOrigin : regionOrigins) {
			ImageTemplate t = regionsByOrigin.get(regionOrigin).getTemplate();
			int top2 = regionOrigin.y;
			int bot2 = regionOrigin.y + t.getHeight();
			// Stops with false at the first region lying entirely above the candidate, in x order,
			// without checking the remaining regions.
			if (top1 > bot2) {
				return false;
			}
			// These should be enough to cover the three possible orientations:
			if ((top1 >= top2 && top1 <= bot2) || (bot1 >= top2 && bot1 <= bot2) || (top2 >= top1 && top2 <= bot1)) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<ImageRegion> getRegions() {
		ArrayList<ImageRegion> result = new ArrayList<ImageRegion>();
		for (Point point : regionOrigins) {
			result.add(regionsByOrigin.get(point));
		}
		return result;
	}
		
	/**
	 * The index is zero-based among regions carrying this name, counted left to right. Regions
	 * with a null name are skipped.
	 */
	public ImageRegion findNamedRegion(String name, int index) {
		int matchesSoFar = 0;
		for (Point origin : regionOrigins) {
			if (regionsByOrigin.get(origin).getTemplate().getName() == null) {
				continue;
			}
			if (regionsByOrigin.get(origin).getTemplate().getName().equals(name)) {
				if (matchesSoFar == index) {
					return regionsByOrigin.get(origin);
				}
				matchesSoFar++;
			}
		}
		return null;
	}
	
	public int countRegionsNamed(String name) {
		int count = 0;
		for (Point origin : regionOrigins) {
			if (regionsByOrigin.get(origin).getTemplate().getName().equals(name)) {
				count++;
			}
		}
		return count;
	}

	public ImageRegion findRegionByText(String regex, boolean ignoreCase, BufferedImage scrnImg) {
		if (!textBuilt) {
			buildTextIndex();
		}
		// Whitespace in the query matches any (or no) whitespace in the recognized text
		regex = regex.replaceAll("\\s+", "\\\\s*");
		Pattern p = null;
		if (ignoreCase) {
			p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		} else {
			p = Pattern.compile(regex);
		}
		Matcher m = p.matcher(text.toString());
		int matchFirstIx = -1;
		int matchLength = 0;
		if (m.find()) {
			matchFirstIx = m.start();
			matchLength = m.group().length();
		}
		
		// For example, with "ab" at x=10 and "c" at x=24 (width 6), the text is "abc". A match on
		// "bc" starts in the first region and ends in the second, giving width 24 + 6 - 10 = 20.
		// The height comes from the first region.
		if (matchFirstIx >= 0 && matchLength > 0) {
			Point origin = charOrigins.get(matchFirstIx);
			Point termin = charOrigins.get(matchFirstIx + matchLength - 1);
			int extendedWidth = regionsByOrigin.get(termin).getTemplate().getWidth();
			ImageRegion region = ImageRegion.builder()
				.location(origin)
				.width(termin.x + extendedWidth - origin.x)
				.height(regionsByOrigin.get(origin).getTemplate().getHeight())
				.markFound()
				.markText()
				.screen(new DeviceScreen(scrnImg, -1, null, "unknown"))
				.build();
			return region;
		}
		return null;
	}
	
	public String getText() {
		StringBuffer result = new StringBuffer();
		Point lastOrigin = null;
		int averageWidth = averageCharWidth();
		for (Point origin : regionOrigins) {
			if (lastOrigin != null) {
				int distance = origin.x - (lastOrigin.x + regionsByOrigin.get(lastOrigin).getTemplate().getWidth());
				// Adds one space per average character width of gap. With an average width of 6, a
				// gap of 13 pixels gives 2 spaces.
				for (int i = 0; i < (distance/averageWidth); i++) {
					result.append(' ');
				}
			}
			result.append(regionsByOrigin.get(origin).getTemplate().getName());
			lastOrigin = origin;
		}
		return result.toString();
	}

	private int averageCharWidth() {
		int totalChars = 0;
		double totalWidth = 0.0;
		for (Point origin : regionOrigins) {
			ImageTemplate t = regionsByOrigin.get(origin).getTemplate();
			totalWidth += t.getWidth();
			totalChars += t.getName().length();
		}
		int w = 0;
		if (totalChars != 0) {
			w = (int)(totalWidth / totalChars);
		}
		// Clamped to at least 1, so the division in getText never divides by zero.
		if (w == 0) {
			w = 1;
		}
		return w;
	}

	private void buildTextIndex() {
		textBuilt = true;
		text = new StringBuffer();
		for (Point p : regionOrigins) {
			String name = regionsByOrigin.get(p).getTemplate().getName();
			text.append(name);
			for (int i = 0; i < name.length(); i++) {
				charOrigins.add(p);
			}
		}
	}

	public void addRegion(Point origin, ImageRegion textRegion) {
		regionOrigins.add(origin);
		// Sorting after each insert keeps the order that overlapsRegion and the text index rely
		// on. A repeated origin is listed twice, while the map keeps only the later region.
		Collections.sort(regionOrigins, new PointXComparator(this));
		regionsByOrigin.put(origin, textRegion);
	}
	
	
}
