package com.torlelin.image;

import com.torlelin.image.agent.ElementFinder;
import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * One search of a complex identification (image, OCR, native or hybrid), run on its own thread.
 * It writes what it finds into the shared SearchState and tells its listener (the ThreadManager
 * that runs it) when it starts and finishes.
 */
public abstract class SearchThread extends Thread {

	/** Told when the search starts and finishes. */
	public interface SearchListener {
		void searchStarted(SearchThread thread);

		void searchFinished(SearchThread thread, SearchState state);
	}

	protected SearchListener listener;
	protected final DeviceController device;
	protected final ImageObject options;
	protected final BufferedImage image;
	protected final Rectangle rec;
	protected final int index;
	protected final boolean findAll;
	protected final SearchState state;
	protected final boolean cancelable;
	protected final Rectangle searchArea;
	protected final Project project;
	protected final ElementFinder agent;

	protected SearchThread(final DeviceController device, final ImageObject options,
			final BufferedImage image, final Rectangle rec, final int index,
			final boolean findAll, final SearchState state, final boolean cancelable,
			final Rectangle searchArea, final Project project, final ElementFinder agent) {
		this.device = device;
		this.options = options;
		this.image = image;
		this.rec = rec;
		this.index = index;
		this.findAll = findAll;
		this.state = state;
		this.cancelable = cancelable;
		this.searchArea = searchArea;
		this.project = project;
		this.agent = agent;
		setDaemon(true);
	}
}
