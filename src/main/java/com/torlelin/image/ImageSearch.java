/*
 * Scans a rectangle of an image for candidate top-left points used in template matching, records
 * the matches found, and groups them into text lines for lookup by name, index or pattern.
 * nextPoint walks the rectangle row by row. It first offers positions from PointCache that lie
 * ahead of the scan, then skips areas already covered by matches. addMatch stores each match in
 * PointCache relative to the rectangle, marks its area occupied and appends it to the current or a
 * new TextLine. Calling prepareCache before scanning turns the cached positions on.
 */
package com.torlelin.image;

import com.torlelin.image.matcher.ContrastMatcher;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

public final class ImageSearch {
	private HashMap<Point, ImageEntry> map = new HashMap<Point, ImageEntry>();
	private ArrayList<Rectangle> occupied = new ArrayList<Rectangle>();
	ArrayList<TextLine> textLines = new ArrayList<TextLine>();
	private Rectangle rec;
	int columnOffset = 0;
	int rowOffset = 0;

	private ArrayList<Point> cachedPoints = new ArrayList<Point>();
	private boolean hasCache = false;
	private int cacheIndex = 0;
	private int maxBottom = -1;
	private BufferedImage image;

	public ImageSearch(BufferedImage image, Rectangle rec) {
		this.rec = rec;
		this.image = image;
	}
	
	// Loads the previously cached positions of the given objects
	public final void prepareCache(ArrayList<ImageEntry> buffers) {
		cachedPoints = new ArrayList<Point>();
		for (ImageEntry file : buffers) {
			Point[] points = PointCache.getInstance().getPoint(file);

			if (points != null) {
				for (Point pt : points) {
					// PointCache holds positions relative to the search rectangle, so they are
					// shifted back into image coordinates here.
					cachedPoints.add(new Point(pt.x + rec.x, pt.y + rec.y));
				}
			}
		}
		if (cachedPoints.size() > 0) {
			hasCache = true;
			cacheIndex = 0;
		} else
			hasCache = false;
	}

	public final Point nextPoint() {
		for (; rowOffset < rec.height;) {
			if (columnOffset >= rec.width) {
				columnOffset = 0;
				rowOffset++;
				continue;
			}
			for (; columnOffset < rec.width;) {
				while (hasCache && cacheIndex < cachedPoints.size()) {
					Point cachePoint = cachedPoints.get(cacheIndex);
					// Advanced even when the point is rejected, so each cached point is tried at
					// most once per prepareCache.
					cacheIndex++;
					// Both positions become linear indices in the whole image, so with width 100
					// the point (5,2) becomes 205. A cached point is returned only when it lies
					// strictly after the current scan position and is not inside a match.
					int cachePos = cachePoint.y * image.getWidth() + cachePoint.x;
					int currentPos = (rec.y + rowOffset) * image.getWidth() + (rec.x + columnOffset);
					if (currentPos < cachePos && (!ImageUtils.isPointInAnyRect(occupied, cachePoint)))
						return cachePoint;
				}

				Point point = new Point(rec.x + columnOffset, rec.y + rowOffset);
				// -1 means the point is free; otherwise the scan resumes at the right edge of the
				// match that covers it.
				int width = ImageUtils.getRightEdgeAt(occupied, point);
				if (width == -1) {
					columnOffset++;
					return point;
				}
				// The right edge is in image coordinates, so it is turned into a column offset.
				// For example, rec.x 10 and edge 40 resume the scan at column offset 30.
				columnOffset = width - rec.x;
			}
		}
		// Only the row is reset. The null return tells the caller that the whole rectangle has
		// been scanned.
		rowOffset = 0;
		
		return null;
	}

	public final boolean isCovered(Point topLeft) {
		return ImageUtils.isPointInAnyRect(occupied, topLeft);
	}

	public final void addMatch(ImageEntry object, Point topLeft) {
		// A second match at the same top-left is ignored, so each position holds at most one
		// match.
		if (map.containsKey(topLeft))
			return;
		PointCache.getInstance().add(object, new Point(topLeft.x - rec.x, topLeft.y - rec.y));
		map.put(topLeft, object);
		Rectangle rectangle = new Rectangle(topLeft.x, topLeft.y, object.getWidth(), object.getHeight());
		// ContrastMatcher matches wider than 2 mark one column fewer as occupied, which leaves
		// their last column open to scanning.
		if (object.listener.equals(ContrastMatcher.getInstance()) && object.getWidth() > 2)
			rectangle.width--;
		occupied.add(rectangle);
		if(rectangle.y+rectangle.height>maxBottom)
			maxBottom=rectangle.y+rectangle.height;
		TextLine line = lastTextLine();
		// A match that does not overlap the last line vertically starts a new TextLine, so lines
		// follow the order in which matches were added.
		if(!line.overlapsVertically(topLeft, object)){
			textLines.add(new TextLine());
			line=lastTextLine();
		}
		SearchRegion elem = MatchResult
				.builder()
				.position(topLeft)
				.width(object.getWidth())
				.height(object.getHeight())
				.template(object)
				.ofType()
				.build()
				.withScreen(new Snapshot(image,-1,"unknown"))
				.create();
		line.add(topLeft, elem);
		// This applies when the match sits at the point nextPoint just returned, because
		// columnOffset was already advanced by one. A match 10 wide at offset c then resumes the
		// scan at c+9.
		if (topLeft.x == rec.x + columnOffset - 1 && topLeft.y == rec.y + rowOffset)
			columnOffset += object.getWidth() - 2;
	}

	public final int getWidth() {
		return rec.width;
	}

	public final int getHeight() {
		return rec.height;
	}

	public final boolean fits(Point point, int width, int height) {
		if (point.x < rec.x || point.y < rec.y)
			return false;
		if (point.x + width > rec.x + rec.width || point.y + height > rec.y + rec.height)
			return false;
		return true;
	}

	public final BufferedImage getImage() {
		return image;
	}

	/**
	 * The index is zero-based across lines. With 2 matches named "a" in the first line, index 3 is
	 * looked up as index 1 in the next line.
	 */
	public final SearchRegion getResult(String name, int index) {
		for (TextLine textLine : textLines) {
			int count = 0;
			for (Point point : textLine.points) {
				MatchResult elem = textLine.elementsByPoint.get(point);
				if (elem.template.getName().equals(name)) {
					count++;
				}
			}
			if(count>index){
				return textLine.findNthByName(name, index);
			}else{
				index-=count;
			}
		}
		return null;
	}

  public final ArrayList<SearchRegion> getAllResults(){
    ArrayList<SearchRegion> ret=new ArrayList<SearchRegion>();
    for(TextLine l:textLines){
      ret.addAll(l.getElements());
    }
    return ret;
  }
	  
	public final ArrayList<SearchRegion> getResults(String name) {
		ArrayList<SearchRegion> all=new ArrayList<SearchRegion>();
		for(TextLine e:textLines){
			int i=0;
			SearchRegion element;
			while((element=e.findNthByName(name, i))!=null){
				all.add(element);
				i++;
			}
		}
		return all;
	}

	/**
	 * Returns the match from the first line, in textLines order, that matches the pattern, or
	 * null.
	 */
	public final SearchRegion findText(String pattern,boolean caseInsensitive) {
		SearchRegion match=null;
		for(TextLine l:textLines){
			match = l.findByPattern(pattern,caseInsensitive,image);
			if(match!=null)
				break;
		}
		return match; 
	}

	private TextLine lastTextLine(){
		if(textLines.size()==0){
			textLines.add(new TextLine());
		}
		return textLines.get(textLines.size()-1);
	}

}
