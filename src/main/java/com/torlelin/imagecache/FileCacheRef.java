package com.torlelin.imagecache;

import java.io.File;

/**
 * A reference to a cached image that is kept in a file.
 */
interface FileCacheRef {

	File getFile();
}
