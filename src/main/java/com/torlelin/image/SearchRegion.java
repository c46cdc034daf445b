package com.torlelin.image;

import com.torlelin.device.mirror.Screen;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Where an image, a text or an element was found on a screen. data holds the figures of the
 * region: its top-left corner (point, also named location), its center (position), its size, its
 * frame and the image entry that matched, if any. As a match it is also a MatchResult.
 */
public class SearchRegion extends MatchResult {

	public static class Data {
		public Point point;
		public Point location;
		public Point position;
		public ImageEntry entry;
		public int width;
		public int height;
		public int frame;
	}

	public final Data data = new Data();
	public int color;
	public int secondaryColor;
	public String colorName;
	public String secondaryColorName;
	public String label;
	public int index;
	public boolean centerEnabled;
	public boolean highlight;

	public SearchRegion() {
		found = true;
	}

	/**
	 * The region of a match: its location (top-left), size, template and screen.
	 */
	public SearchRegion(MatchResult match) {
		found = match.found;
		obj = match.obj;
		screen = match.screen;
		setBounds(match.location, match.width, match.height);
		template = data.entry = match.template;
		if (location != null) {
			data.position = new Point(location.x + width / 2, location.y + height / 2);
		}
	}

	protected final void setBounds(Point topLeft, int width, int height) {
		location = data.point = data.location = topLeft;
		this.width = data.width = width;
		this.height = data.height = height;
	}

	public static SearchRegion fromRectangle(Rectangle bounds) {
		SearchRegion region = new SearchRegion();
		region.setBounds(bounds.getLocation(), bounds.width, bounds.height);
		return region;
	}

	/**
	 * Marks the region to be highlighted where it is drawn.
	 */
	public SearchRegion asHighlight() {
		highlight = true;
		return this;
	}

	public static RegionBuilder builder() {
		return new RegionBuilder();
	}

	/**
	 * Builds a region from its figures, also when they are given as those of a plain match.
	 */
	public static class RegionBuilder extends MatchResult.Builder {
		private final SearchRegion region = new SearchRegion();

		@Override
		public RegionBuilder position(Point position) {
			return setTopLeft(position);
		}

		@Override
		public RegionBuilder width(int width) {
			return setWidth(width);
		}

		@Override
		public RegionBuilder height(int height) {
			return setHeight(height);
		}

		@Override
		public RegionBuilder template(ImageEntry template) {
			region.template = region.data.entry = template;
			return this;
		}

		public RegionBuilder setSnapshot(Snapshot snapshot) {
			region.screen = snapshot;
			return this;
		}

		/**
		 * The screen the region was found on.
		 */
		public RegionBuilder setElement(Screen screen) {
			return setSnapshot(screen instanceof Snapshot ? (Snapshot) screen
					: new Snapshot(screen.getImage(), screen.getIndex(), "unknown", screen.getTimestamp()));
		}

		public RegionBuilder setTopLeft(Point topLeft) {
			region.setBounds(topLeft, region.width, region.height);
			return this;
		}

		public RegionBuilder fromRectangle(Point topLeft) {
			return setTopLeft(topLeft);
		}

		public RegionBuilder setCenter(Point center) {
			region.data.position = center;
			return this;
		}

		public RegionBuilder enableCenter() {
			region.centerEnabled = true;
			return this;
		}

		public RegionBuilder setWidth(int width) {
			region.setBounds(region.location, width, region.height);
			return this;
		}

		public RegionBuilder setHeight(int height) {
			region.setBounds(region.location, region.width, height);
			return this;
		}

		public RegionBuilder setFrame(int frame) {
			region.data.frame = frame;
			return this;
		}

		public RegionBuilder setColor(int color) {
			region.color = color;
			return this;
		}

		public RegionBuilder setSecondaryColor(int secondaryColor) {
			region.secondaryColor = secondaryColor;
			return this;
		}

		public RegionBuilder setColorName(String colorName) {
			region.colorName = colorName;
			return this;
		}

		public RegionBuilder setSecondaryColorName(String secondaryColorName) {
			region.secondaryColorName = secondaryColorName;
			return this;
		}

		public RegionBuilder setLabel(String label) {
			region.label = label;
			return this;
		}

		public RegionBuilder setIndex(int index) {
			region.index = index;
			return this;
		}

		@Override
		public SearchRegion build() {
			return region;
		}
	}
}
