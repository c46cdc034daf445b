/*
 * Runnable that tries each template entry at one screen location and collects the match results,
 * recording the last runtime error instead of propagating it. When done, it sets finished and
 * decrements a shared pending counter under the search context's lock, then wakes the waiters;
 * init clears the worker for reuse.
 */
package com.torlelin.image;

import java.awt.Point;
import java.util.ArrayList;

class ImageSearchWorker implements Runnable {

	ArrayList<ImageEntry> points;
	public Point location;
	ImageEntry errorPoint = null;
	RuntimeException error;
	boolean singleMatch = false;
	ImageSearch searchContext;
	public ArrayList<MatchResult> results = new ArrayList<MatchResult>();
	public boolean finished = false;
	public PendingCounter pendingCounter = null;
	int id;

	public ImageSearchWorker(ArrayList<ImageEntry> points, Point location,
			boolean singleMatch, ImageSearch searchContext, int id) {
		this.points = points;
		this.location = location;
		this.singleMatch = singleMatch;
		this.searchContext = searchContext;
		this.id = id;
	}

	@Override
	public void run() {
		for (ImageEntry p : points) {
			Matcher2 matcher = p.listener;
			
			// Only templates that fit at this location are tried; for example, a 40x20 template at
			// (100,50) has its centre checked for cover at (120,60).
			if (searchContext.fits(location, p.getWidth(),p.getHeight())) {
								
				// skip templates whose center falls in an excluded area
				if (searchContext.isCovered(new Point(location.x + (p.getWidth()) / 2,
						location.y + (p.getHeight()) / 2))) {
					continue;
				}

				try {
					
					MatchResult result = matcher.match(searchContext.getImage(), p, location);
					
					results.add(result);
					
				} catch (RuntimeException e) {
					errorPoint = p;
					error = e;
				}
			}
		}
		// pendingCounter must be set before run; the count change and notifyAll happen under
		// searchContext's monitor, so a thread waiting on that object sees both.
		synchronized (searchContext) {
			finished = true;
			pendingCounter.count--;
			searchContext.notifyAll();
		}
	}

	public void init() {
		results.clear();
		points = null;
		location = null;
		error = null;
		singleMatch = false;
		finished = false;
	}

}
