package com.torlelin.image;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A box drawn over a screenshot: the bounds of an element, from its top-left corner (the source).
 * compose draws it and the marks of a step (click, target, sight) on a copy of the screen.
 */
public interface OverlayImage {

	Point getSource();

	int getWidth();

	int getHeight();

	static Builder builder() {
		return new Builder();
	}

	final class Builder {
		private Point source;
		private int width;
		private int height;

		public Builder source(Point source) {
			this.source = source == null ? null : new Point(source);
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

		public OverlayImage build() {
			final Point source = this.source;
			final int width = this.width;
			final int height = this.height;
			return new OverlayImage() {
				public Point getSource() {
					return source;
				}

				public int getWidth() {
					return width;
				}

				public int getHeight() {
					return height;
				}
			};
		}
	}

	/**
	 * Draws on a copy of the image, in image coordinates: the overlay box (filled lightly when
	 * highlighted) and clipRect as boxes, the origin (the click, marked only when showCursor) with a
	 * line to the anchor (the target), the anchor, and the hotspot as a cross. The copy is then cut
	 * to region and scaled to size, where these are given. The image itself is not changed.
	 */
	static BufferedImage compose(BufferedImage image, Rectangle region, Dimension size, Rectangle clipRect,
			Color color, Point origin, Point anchor, Point hotspot, boolean showCursor, boolean highlight,
			OverlayImage overlay) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		try {
			g.drawImage(image, 0, 0, null);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(color);
			g.setStroke(new BasicStroke(3.0f));
			if (overlay != null && overlay.getSource() != null) {
				Point p = overlay.getSource();
				if (highlight) {
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
					g.fillRect(p.x, p.y, overlay.getWidth(), overlay.getHeight());
					g.setComposite(AlphaComposite.SrcOver);
				}
				g.drawRect(p.x, p.y, overlay.getWidth(), overlay.getHeight());
			}
			if (clipRect != null) {
				g.drawRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
			}
			if (showCursor && origin != null) {
				g.drawOval(origin.x - 8, origin.y - 8, 16, 16);
				if (anchor != null) {
					g.drawLine(origin.x, origin.y, anchor.x, anchor.y);
				}
			}
			if (anchor != null) {
				g.fillOval(anchor.x - 5, anchor.y - 5, 10, 10);
			}
			if (hotspot != null) {
				g.drawLine(hotspot.x - 12, hotspot.y, hotspot.x + 12, hotspot.y);
				g.drawLine(hotspot.x, hotspot.y - 12, hotspot.x, hotspot.y + 12);
			}
		} finally {
			g.dispose();
		}
		if (region != null) {
			Rectangle cut = region.intersection(new Rectangle(out.getWidth(), out.getHeight()));
			if (!cut.isEmpty()) {
				out = out.getSubimage(cut.x, cut.y, cut.width, cut.height);
			}
		}
		if (size != null && size.width > 0 && size.height > 0
				&& (size.width != out.getWidth() || size.height != out.getHeight())) {
			BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D sg = scaled.createGraphics();
			try {
				sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				sg.drawImage(out, 0, 0, size.width, size.height, null);
			} finally {
				sg.dispose();
			}
			out = scaled;
		}
		return out;
	}
}
