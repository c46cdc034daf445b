/*
 * Image task that finds text by OCR instead of template matching. It reports start and finish to
 * an optional listener and runs OcrHelper over the task's image and rectangle with the settings'
 * text, translated through the project's language properties when there is a project. It then
 * fills in the inherited result.
 */
package com.torlelin.image;

import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrResult;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.logging.LoggerFactory2;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class OcrTask extends ImageTask {
	
	OcrResult[] ocrResults;
	String language = null;

	public OcrTask(DeviceController controller, 
			       ImageObject image, 
			       BufferedImage img,
			       Rectangle rec, 
			       int index, 
			       boolean allMatches, 
			       ImageTaskListener listener, 
			       String language, 
			       boolean searchInside, 
			       Rectangle insideRect, Project project) {
		super(controller, image, img, rec, index, allMatches, listener, searchInside, insideRect, project,null);
		this.language = language;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.startRunning(this);
		}
		long start = System.currentTimeMillis();
		// A colour of Integer.MAX_VALUE means no colour filter (null); any other value becomes a
		// hex string, for example 16711680 becomes "0xff0000".
		ocrResults = OcrHelper.getInstance().findText(
							project != null ?
								project.getLanguageProperties().translate(settings.getText()):
								settings.getText(),
		                    image, 
		                    rec,  
		                    settings.isIgnoreCase(), 
		                    -1, 
		                    true, 
		                    settings.isFilter(), 
		                    null,
		                    settings.getColor() == Integer.MAX_VALUE? null: ("0x" + Integer.toString(settings.getColor(), 16)), 
		                    settings.getSensitivity(),
		                    language,
		                    searchInside,
		                    insideRect,
		                    false);
		// With allMatches, the result counts as found even when no text matched, with matchCount
		// 0.
		if (allMatches) {
			result.matchCount = ocrResults.length;
			result.found = true;
		} else {
			// Otherwise only the index-th hit counts, so index 2 needs at least 3 results.
			result.found = index < ocrResults.length;
			if (result.found) {
				result.match = ocrResults[index];
			}
		}
		LoggerFactory2.getLogger(OcrTask.class).info("#### OCR finish - found: " + result.found + ", time: " + (System.currentTimeMillis() - start));
		if (listener != null) {
			listener.finished(this, result);
		}
	}

	
	@Override
	public boolean isFound() {
		return result.found;
	}
	
}
