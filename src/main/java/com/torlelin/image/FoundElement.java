package com.torlelin.image;

import com.torlelin.device.dump.ViewNode;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * An element that a search of a device's UI dump found: its bounds, the point that is clicked
 * and the dump node itself. It is taken from no screen image.
 */
public class FoundElement extends IdentifiedElement {

	private FoundElement(Rectangle bounds) {
		super(null, bounds);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private final Rectangle bounds = new Rectangle();
		private Point center;
		private ViewNode element;

		public Builder location(int x, int y) {
			bounds.setLocation(x, y);
			return this;
		}

		public Builder width(int width) {
			bounds.width = width;
			return this;
		}

		public Builder height(int height) {
			bounds.height = height;
			return this;
		}

		public Builder center(Point center) {
			this.center = center;
			return this;
		}

		public Builder element(ViewNode element) {
			this.element = element;
			return this;
		}

		public FoundElement build() {
			FoundElement found = new FoundElement(new Rectangle(bounds));
			found.setClickPoint(center);
			found.setSearchElement(element);
			return found;
		}
	}
}
