/*
 * Produces a value on demand and holds it only through a weak or soft reference, restoring it from
 * a temp file before rebuilding it. get chains the subclass methods create, saveTo and
 * restoreFrom.
 */
package com.torlelin.device.ios;

import com.torlelin.logging.AppLogger;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DataFormatException;

abstract class RestorableCache<T> {
	private static final AppLogger log = AppLogger.forClass(RestorableCache.class).withTag("morgan");

	/**
	 * Static, so at most one restore file is written at a time across all instances.
	 */
	private static final AtomicBoolean fileWriting = new AtomicBoolean(false);

	protected int softThreshold = Integer.MAX_VALUE;

	private int accessCount, loadCount;

	private Reference<T> ref;
	private AtomicReference<String> restorePath;
	private AtomicBoolean released;

	protected abstract void saveTo(final File file, final T data) throws IOException;
	protected abstract T restoreFrom(final String file) throws IOException;

	protected RestorableCache(boolean softReferenceEnabled) {
		this.ref = null;
		this.accessCount = 0;
		this.loadCount = 0;
		this.restorePath = new AtomicReference<>(null);
		this.released = new AtomicBoolean(false);
	}

	protected abstract T create() throws IOException, DataFormatException;

	public T get() throws IOException, DataFormatException {
		T data = null;

		// The first call always creates; later calls return a live referenced value, else try the
		// restore file if one exists, logging any failure.
		if (++accessCount > 1) {
			data = (ref == null) ? null : ref.get();
			if (data != null && !ref.isEnqueued()) {
				return data;
			}

			if (restorePath.get() != null) try {
				data = restoreFrom(restorePath.get());
			} catch (Exception e) {
				log.error("An error occurred when tried to restore data from file " + restorePath.get(), e);
			}
		}

		if (data == null) {
			data = create();
			loadCount++;

			if (data != null && !released.get() && restorePath.get() == null) {
				// If another write is in progress this one is skipped and a later create may write
				// it; if saveTo throws, the flag is reset and restorePath stays null.
				if (fileWriting.compareAndSet(false, true)) {
					// exclusive task: only one restore file is written at a time

					File file;
					try {
						file = TempFileManager.getInstance().getOrCreateTempFile(null, ".dat", "abs_restorable", true);
						saveTo(file, data);
					} finally {
						fileWriting.set(false);
					}
					restorePath.set(file.getAbsolutePath());
				}
			}
		}

		// With the default threshold of Integer.MAX_VALUE the reference is always weak; a
		// threshold of 5 would give soft references from the sixth access.
		ref = (accessCount > softThreshold) ? new SoftReference<>(data) : new WeakReference<>(data);
		return data;
	}

	protected void deleteRestoreFile() {
		String path = this.restorePath.get();

		restorePath.set(null);
		// Once released, get no longer writes a new restore file.
		released.set(true);
		if (path != null) new File(path).delete();
	}
}
