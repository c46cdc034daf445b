package com.torlelin.image;

import java.util.List;

/**
 * An entry of a zone's object list that holds image objects: an ImageObject holds itself.
 */
public interface ObjectContainer {

	List<ImageObject> getObjects();
}
