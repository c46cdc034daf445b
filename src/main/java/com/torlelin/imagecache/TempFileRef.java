package com.torlelin.imagecache;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * Enqueued once its image is no longer reachable, so that the cleanup thread deletes the file.
 */
class TempFileRef extends PhantomReference<CachedImage> implements FileCacheRef {
	private final File file;

	TempFileRef(CachedImage owner, ReferenceQueue<CachedImage> queue, File file) {
		super(owner, queue);
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}
}
