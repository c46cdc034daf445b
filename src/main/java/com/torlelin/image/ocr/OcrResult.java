package com.torlelin.image.ocr;

import java.awt.Rectangle;

/**
 * Text that an image task's OCR search found, in the coordinates of the searched image.
 */
public class OcrResult extends OcrFragment {

	public OcrResult(String text, Rectangle bounds, float confidence) {
		super(text, bounds, confidence);
	}
}
