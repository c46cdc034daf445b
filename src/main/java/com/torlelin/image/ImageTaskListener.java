package com.torlelin.image;

/**
 * Told when an image task starts and when it finishes, with what it found.
 */
public interface ImageTaskListener {

	void startRunning(ImageTask task);

	void finished(ImageTask task, ImageTask.Result result);
}
