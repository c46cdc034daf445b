package com.torlelin.image;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * The matcher of an image entry (strict, similarity, contrast, ...): prepare is run once per
 * entry and its result is kept by the entry as its scan result; match tries the entry with its
 * top-left corner at a point of the image.
 */
public interface Matcher2 {

	String getName();

	Object prepare(ImageEntry template);

	MatchResult match(BufferedImage image, ImageEntry template, Point position);
}
