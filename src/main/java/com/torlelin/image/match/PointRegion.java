package com.torlelin.image.match;

/**
 * The groups of template points the similarity matcher checks in turn: nine points spread over
 * the template (_9), those around its center, and all others.
 */
enum PointRegion {
	_9, CENTER, OTHERS
}
