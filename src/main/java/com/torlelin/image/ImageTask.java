package com.torlelin.image;

import com.torlelin.image.agent.ElementFinder;
import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * One search of an element on a screenshot (by image, by text...), run on a thread of its own: it
 * tells its listener when it starts and hands it the result when it finishes.
 */
public abstract class ImageTask implements Runnable {

	/** What the task found: with allMatches how many matches, else the match at the index. */
	public static class Result {
		public boolean found;
		public int matchCount;
		public Object match;
	}

	protected final DeviceController controller;
	/** The element searched for, with its search settings. */
	protected final ImageObject settings;
	protected final BufferedImage image;
	/** The part of the screenshot searched (null for all of it). */
	protected final Rectangle rec;
	/** Which match is wanted (zero-based), unless allMatches. */
	protected final int index;
	protected final boolean allMatches;
	protected final ImageTaskListener listener;
	/** Only matches inside insideRect count. */
	protected final boolean searchInside;
	protected final Rectangle insideRect;
	protected final Project project;
	protected final ElementFinder agent;
	protected final Result result = new Result();

	protected ImageTask(DeviceController controller, ImageObject settings, BufferedImage image, Rectangle rec,
			int index, boolean allMatches, ImageTaskListener listener, boolean searchInside, Rectangle insideRect,
			Project project, ElementFinder agent) {
		this.controller = controller;
		this.settings = settings;
		this.image = image;
		this.rec = rec;
		this.index = index;
		this.allMatches = allMatches;
		this.listener = listener;
		this.searchInside = searchInside;
		this.insideRect = insideRect;
		this.project = project;
		this.agent = agent;
	}

	public abstract boolean isFound();
}
