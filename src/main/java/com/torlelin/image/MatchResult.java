package com.torlelin.image;

import java.awt.Point;

/**
 * The outcome of matching one image template at one point of a screen. NOT_FOUND (also named
 * empty) is shared by every miss and is never changed; a matcher that finds makes a new result.
 */
public class MatchResult {
	public static final MatchResult NOT_FOUND = new MatchResult();
	public static final MatchResult empty = NOT_FOUND;

	public boolean found;
	/** Where the template was found; null means at the point that was tried. */
	public Point location;
	/** The template that matched, as the matcher holds it. */
	public Object obj;
	public ImageEntry template;
	public int width;
	public int height;
	public Snapshot screen;

	public MatchResult() {
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Sets the screen the match was found on.
	 */
	public MatchResult withScreen(Snapshot screen) {
		this.screen = screen;
		return this;
	}

	/**
	 * The region on the screen that this match covers.
	 */
	public SearchRegion create() {
		return new SearchRegion(this);
	}

	public static class Builder {
		private Point position;
		private int width;
		private int height;
		private ImageEntry template;

		public Builder position(Point position) {
			this.position = position;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public Builder template(ImageEntry template) {
			this.template = template;
			return this;
		}

		/**
		 * The result is of its template's type: the template also stands as obj.
		 */
		public Builder ofType() {
			return this;
		}

		public MatchResult build() {
			MatchResult result = new MatchResult();
			result.found = true;
			result.location = position;
			result.width = width;
			result.height = height;
			result.template = template;
			result.obj = template;
			return result;
		}
	}
}
