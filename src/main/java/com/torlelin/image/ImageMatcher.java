package com.torlelin.image;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * One way of matching an image template against a screen (strict, similarity, contrast, ...).
 * Each template names the matcher it is searched with; prepare is run once per template and its
 * result is kept by the template.
 */
public interface ImageMatcher {

	/** The matcher's name, as stored with the template. */
	String getName();

	/** Data computed once from the template and used by every match. */
	Object prepare(ImageTemplate imageTemplate);

	/** Matches the template with its top left corner at offset in the image. */
	MatchResult match(BufferedImage image, ImageTemplate imageTemplate, Point offset);

	/** How many points were evaluated since the last reset. */
	long getEvaluatedCount();

	void resetEvaluatedCount();
}
