package com.torlelin.image.ocr;

import com.torlelin.image.IdentifiedElement;
import com.torlelin.device.mirror.Screen;

import java.awt.Rectangle;

/**
 * A piece of text that OCR found in an image: the text as read, its bounds and Tesseract's
 * confidence (0 to 100).
 */
public class OcrFragment {

	public final String text;
	public final Rectangle bounds;
	public final float confidence;

	public OcrFragment(String text, Rectangle bounds, float confidence) {
		this.text = text;
		this.bounds = bounds;
		this.confidence = confidence;
	}

	public String getText() {
		return text;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * The fragment as an element found on the screen, its bounds shifted by (x, y).
	 */
	public IdentifiedElement toElement(Screen screen, int x, int y) {
		IdentifiedElement element = new IdentifiedElement(screen,
				new Rectangle(bounds.x + x, bounds.y + y, bounds.width, bounds.height));
		element.setText(text);
		return element;
	}

	@Override
	public String toString() {
		return "'" + text + "' [" + bounds.x + "," + bounds.y + " " + bounds.width + "x" + bounds.height + "]";
	}
}
