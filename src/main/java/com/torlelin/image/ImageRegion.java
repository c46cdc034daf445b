package com.torlelin.image;

import com.torlelin.device.mirror.DeviceScreen;

import java.awt.Point;

/**
 * A region of a screen: where (top-left) and how large it is, the template that was found there
 * (one character of a text, or a whole image), whether it was found and whether it stands for
 * recognized text, and the screen it lies on.
 */
public class ImageRegion {

	private Point location;
	private int width;
	private int height;
	private ImageTemplate template;
	private boolean found;
	private boolean text;
	private DeviceScreen screen;

	public static Builder builder() {
		return new Builder();
	}

	public Point getLocation() {
		return location;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public ImageTemplate getTemplate() {
		return template;
	}

	public boolean isFound() {
		return found;
	}

	public boolean isText() {
		return text;
	}

	public DeviceScreen getScreen() {
		return screen;
	}

	public static class Builder {
		private final ImageRegion region = new ImageRegion();

		public Builder location(Point location) {
			region.location = location;
			return this;
		}

		public Builder width(int width) {
			region.width = width;
			return this;
		}

		public Builder height(int height) {
			region.height = height;
			return this;
		}

		public Builder template(ImageTemplate template) {
			region.template = template;
			return this;
		}

		public Builder markFound() {
			region.found = true;
			return this;
		}

		public Builder markText() {
			region.text = true;
			return this;
		}

		public Builder screen(DeviceScreen screen) {
			region.screen = screen;
			return this;
		}

		public ImageRegion build() {
			return region;
		}
	}
}
