package com.torlelin.image;

import com.torlelin.image.ocr.OcrFragment;
import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.logging.LoggerFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Finds the text of an element on the screenshot by OCR, within rec. Like the image search it
 * writes the element fields of the shared SearchState.
 */
public final class OcrSearchThread extends SearchThread {
	private final String language;

	public OcrSearchThread(final DeviceController x, final ImageObject options,
			final BufferedImage image, final Rectangle rec, final int index,
			final boolean findAll, final SearchState state, final String language,
			final boolean absoluteCoords, final Rectangle excludeArea, final Project project) {
		super(x, options, image, rec, index, findAll, state, absoluteCoords, excludeArea, project, null);
		this.language = language;
		setName("OCR Searcher");
	}

	@Override
	public final void run() {
		if (listener != null) {
			listener.searchStarted(this);
		}
		final long start = System.currentTimeMillis();
		String text = options.getText();
		if (project != null && text != null) {
			text = project.getLanguageProperties().translate(text);
		}
		if (text != null && options.isRegexp()) {
			text = "regexp:" + (options.isIgnoreCase() ? "(?i)" : "") + text;
		}
		try {
			// The boolean passed on as cancelable holds the caller's absoluteCoords, and
			// searchArea its exclude area.
			final OcrFragment[] found = OcrHelper.getInstance().findText(text, image, rec, null, -1,
					true, false, null, null, options.getSensitivity(), language, cancelable,
					searchArea, null);
			if (findAll) {
				state.elementIndex = found.length;
				state.elementFound = true;
			} else if (index >= 0 && index < found.length) {
				state.elementResult = SearchRegion.fromRectangle(found[index].getBounds());
				state.elementFound = true;
			}
		} catch (Throwable t) {
			state.errorMessage = t.getMessage();
		}
		LoggerFactory.getLogger(getClass()).debug("OCR finish - found: " + state.elementFound
				+ ", time: " + (System.currentTimeMillis() - start));
		if (listener != null) {
			listener.searchFinished(this, state);
		}
	}
}
