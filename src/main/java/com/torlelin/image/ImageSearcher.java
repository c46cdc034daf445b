/*
 * Looks up named image objects within the zones supplied by a ZoneProvider and matches them
 * against screenshots. Static helpers run a one-off search over an ImageObject's templates or
 * count template hits. Instance methods resolve a zone by name, or try each zone in order until
 * one yields a region, and hand the matching to ImageDomain. Methods that capture a fresh screen,
 * such as searchZone, findNextInZone and the scan methods, need setScreenProvider to have been
 * called first, since the provider starts as null.
 */
package com.torlelin.image;

import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.Controller;
import com.torlelin.utils.Callback;
import com.torlelin.utils.ProgressReporter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ImageSearcher {

	private static Logger log = Logger.getLogger(ImageSearcher.class.getName());
	ZoneProvider zoneProvider;
	private ScreenSource screenProvider = null;

	public ImageSearcher(ZoneProvider project) {
		this.zoneProvider = project;
	}

    public static List<SearchRegion> findAllMatches(ImageObject image,
                                                       BufferedImage screenshot,
                                                       int index,
                                                       Rectangle window,
                                                       ProgressReporter pr) {
		ArrayList<ImageEntry> items = new ArrayList<ImageEntry>();
		items.addAll(image.getImages());
		ImageSearch context = new ImageSearch(screenshot, window);
		// Index 0 passes true for both trailing flags of searchZone.
		ImageDomain.searchZone(items,
				context,
				new Point(0, 0),
				Callback.of(pr),
				index == 0,
				index == 0);

		// The full result list is returned only when it has more than index entries; with 3
		// results, index 2 returns all 3 and index 3 returns null.
		if (index >= context.getAllResults().size()) {
			return null;
		}

		return context.getAllResults();
	}
	
	public static int countMatches(BufferedImage screen, ArrayList<ImageEntry> images, Rectangle window){
		// An empty template list returns zero without calling findAllObjects.
		if(images.size() == 0) return 0;
		return ImageDomain.findAllObjects(screen, window, new Point(0,0), null,
				images.toArray(new ImageEntry[0])).size();
	}

	/**
	 * Lists each zone that holds at least one object with that name, in the provider's name order.
	 */
	public List<String> getZonesContaining(String image) {
		ArrayList<String> list = new ArrayList<String>();
		for (String zone : zoneProvider.getZoneNames()) {
			if (getImages(zone, image).size() > 0) {
				list.add(zone);
			}
		}
		return list;
	}

    /**
     * With a zone, only that zone is searched; with null, each provider zone is tried in turn and
     * the first non-null region is returned, so earlier zones win when a name appears in several.
     * An unknown zone gives null.
     */
    public SearchRegion find(String imageName, String zone, int delay, Rectangle win, BufferedImage screen) {
		if (zone != null) {

			// The zone name "runtime", in any case, builds a fresh domain of the runtime objects
			// instead of asking the provider.
			if("runtime".equalsIgnoreCase(zone)){
				ImageDomain d = new ImageDomain(null, "runtime", Controller.runtimeObjects, null);
				return findInZone(d, imageName, delay, win, screen);
			}
			
			ImageDomain z = zoneProvider.getZone(zone);
			if (z == null) {
				return null;
			}
			return findInZone(z, imageName,
					delay, win, screen);
		} else {
			log.info("Search for '" + imageName + "' " + "in zone is null, win: " + win.toString());
			for (ImageDomain z : zoneProvider.getZones()) {

				SearchRegion pr = findInZone(z, imageName, delay, win, screen);

				if (pr != null) {
					if (pr.data.position != null) {
						log.info("Position found: " + pr.data.position.toString());
					}			
						
					return pr;
				}
			}
			log.info("Element was not found");
	
			return null;
		}
	}

	/**
	 * Clears every template's cachedResult in all zones.
	 */
	public void resetTemplates() {
		for (ImageDomain z : zoneProvider.getZones()) {
			for (ImageEntry template : z.getImageObjects()) {
				template.cachedResult = null;
			}
		}
	}

	/**
	 * Keeps only templates named exactly imageName and counts them through countMatches; an
	 * unknown zone or no matching template gives 0.
	 */
	public int countImageMatches(BufferedImage screenshot, String imageName, String zoneName, Rectangle window) {
		ImageDomain zone = zoneProvider.getZone(zoneName);
		if (zone == null) {
			return 0;
		}
		ArrayList<ImageEntry> templates = zone.getImageObjects();
		ArrayList<ImageEntry> filtered = new ArrayList<ImageEntry>();
		for(ImageEntry template: templates){
			if(template.getName().equals(imageName)){
				filtered.add(template);
			}
		}
		return countMatches(screenshot, filtered, window);
	}

	public boolean updateElement(String zone, String imageName, boolean add) {
		ImageDomain targetZone = zoneProvider.getZone(zone);
		if (targetZone == null) {
			return false;
		}
		return targetZone.updateElement(imageName, add);
	}
	/**
	 * Returns the first object with that name for which hasAnyEnabled is true, or null.
	 */
	public ImageObject getEnabledImage(String zone, String imageName) {

		List<ImageObject> objects = getImages(zone, imageName);
		for (ImageObject io : objects) {
			if (io.hasAnyEnabled()) {
				return io;
			}
		}
		return null;
	}

	/**
	 * A null name or zone, or an unknown zone, yields an empty list rather than null.
	 */
	public List<ImageObject> getImages(String zone, String imageName) {
		ArrayList<ImageObject> retVal = new ArrayList<ImageObject>();
		if (imageName == null || zone == null) {
			return retVal;
		}
		ImageDomain z = zoneProvider.getZone(zone);
		if (z == null) {
			return retVal;
		}
		for (ImageObject io : z.getAllObjects()) {
			if (imageName.equals(io.getName())) {
				retVal.add(io);
			}
		}
		return retVal;
	}

	public SearchRegion searchZone(String domain, Rectangle window) {
		if (domain == null) {
			return null;
		}
		
		// The names TEXT, NATIVE, HYBRID and WEB, in any case, give null; any other name must name
		// an existing zone.
		if ("TEXT".equalsIgnoreCase(domain) || "NATIVE".equalsIgnoreCase(domain) || "HYBRID".equalsIgnoreCase(domain) || "WEB".equalsIgnoreCase(domain)) {
			return null;
		}
		
		 return zoneProvider.getZone(domain).captureMatch(screenProvider.getScreen(true), window);
	}
	
	public SearchRegion findInZone(ImageDomain zone, String imageName, int delay, Rectangle win, BufferedImage screen){
		// The last argument is true only when delay is 0.
		return zone.findInObjects(imageName, screen, delay, win, new Point(0,0), delay == 0);
	}
	
	public SearchRegion findNextInZone(ImageDomain zone, String imageName, int delay, boolean rotate, Rectangle win, SearchRegion prevResult, BufferedImage screen){
		SearchRegion pr = prevResult;
		// Runs findNext delay+1 times, each time from the previous result, so delay 0 gives the
		// next match and delay 1 skips one; it stops early with null when no further match is
		// found.
		for (int i = 0; i <= delay; i++) {
			pr = zone.findNext(imageName, screenProvider.getScreen(true).getImage(), rotate, win, pr);
			if (pr == null) {
				break;
			}
		}
		return pr;
	}

	public SearchRegion findNext(String zone, String imageName, int delay, boolean rotate, Rectangle win, SearchRegion prevResult, BufferedImage screen) {
		return findNextInZone(zoneProvider.getZone(zone), imageName, delay, rotate, win, prevResult, screen);
	}

	protected void scanZoneOnScreen(String zone, Screen screen, boolean updateNames, Rectangle window) {

		ImageDomain currentZone = zoneProvider.getZone(zone);
		
		
		
		currentZone.searchImage(screen, updateNames, window);
	}

	/**
	 * Captures one screen and scans every zone against it, appending the zone name, a newline, the
	 * zone's text and another newline for each zone.
	 */
	public String scanAllZones(boolean updateNames, Rectangle window) {

		Screen screen = screenProvider.getScreen(true);
		
		StringBuffer out = new StringBuffer();
		for (String zoneName : zoneProvider.getZoneNames()) {
			out.append(zoneName);
			out.append('\n');
			scanZoneOnScreen(zoneName, screen, updateNames, window);
			out.append(zoneProvider.getZone(zoneName).getAllText());
			out.append('\n');
		}
		return out.toString();
	}
	
	public String scanZone(String zoneName, Rectangle window) {

		Screen screen = screenProvider.getScreen(true);
		ImageDomain zone = zoneProvider.getZone(zoneName);
		// Always updates names, unlike scanAllZones, where the caller chooses.
		zone.searchImage(screen, true, window);
		
		return zone.getAllText();
	}

	public ScreenSource getScreenProvider() {
		return screenProvider;
	}

	public void setScreenProvider(ScreenSource screenProvider) {
		this.screenProvider = screenProvider;
	}

	public boolean hasZone(String zone) {
		return zoneProvider.getZone(zone) != null;
	}

}
