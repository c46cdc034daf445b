/*
 * Finds image objects by name within zones of a DomainRepository and locates them on screen
 * images. A zone name is resolved through the model, except "runtime", which maps to a temporary
 * domain built from the controller's runtime objects. With no zone, domains are tried in turn and
 * the first hit wins. Methods that take no screen image fetch one from screenProvider, which must
 * be set before they are called.
 */
package com.torlelin.image;

import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.Controller;
import com.torlelin.utils.Callback;

import imagestudio.model.DomainRepository;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class ElementFinder
{
	public DomainRepository model;
	public ScreenSource screenProvider = null;
	private static java.util.logging.Logger log = java.util.logging.Logger.getLogger(ElementFinder.class.getName());

	public ElementFinder(DomainRepository model)
	{
		this.model = model;
	}

	/**
	 * Returns the whole result list when at least index+1 matches were found, otherwise null. The
	 * two flags given to searchZone are true only when index is 0.
	 */
	public static List<SearchRegion> findNodeInList(ImageObject obj, BufferedImage screen, int index, Rectangle window, Callback callback)
	{
		ArrayList searchList = new ArrayList();
		searchList.addAll(obj.getImages());
		ImageSearch imageSearch = new ImageSearch(screen, window);
		ImageDomain.searchZone(searchList, imageSearch, new Point(0, 0), callback, index == 0, index == 0);
		if (index >= imageSearch.getAllResults().size()) {
			return null;
		}
		return imageSearch.getAllResults();
	}

	public static int countMatchingNodes(BufferedImage screen, ArrayList<ImageEntry> searchList, Rectangle window)
	{
		// An empty list returns 0 without searching.
		if (searchList.size() == 0) {
			return 0;
		}
		List results = ImageDomain.findAllObjects(screen, window, new Point(0, 0), null, searchList.toArray(new ImageEntry[0]));
		return results.size();
	}

	public final SearchRegion findElement(String name, String zone, int searchCount, Rectangle window, BufferedImage screen)
	{
		// A zone that the model does not know gives null. The flag passed down to findInObjects is
		// true only when searchCount is 0.
		if (zone != null) {
			if ("runtime".equalsIgnoreCase(zone)) {
				ImageDomain fake = new ImageDomain(null, "runtime", Controller.runtimeObjects, null);
				return findInTree(fake, name, searchCount, window, screen);
			}
			ImageDomain currentZone = this.model.getDomain(zone);
			if (currentZone == null) {
				return null;
			}
			return findInTree(currentZone, name, searchCount, window, screen);
		}

		log.info("Search for '" + name + "' in zone is null, win: " + window.toString());
		// Domains are searched in the model's order, and the first non-null result is returned.
		for (ImageDomain domain : this.model.getDomains()) {
			SearchRegion tree = findInTree(domain, name, searchCount, window, screen);
			if (tree != null) {
				if (tree.data.position != null) {
					log.info("Position found: " + tree.data.position.toString());
				}
				return tree;
			}
		}
		log.info("Element was not found");
		return null;
	}

	/**
	 * Counts only entries whose name equals name exactly. An unknown zone gives 0.
	 */
	public final int countNamedNodes(BufferedImage screen, String name, String zone, Rectangle window)
	{
		ImageDomain currentZone = this.model.getDomain(zone);
		if (currentZone == null) {
			return 0;
		}
		ArrayList<ImageEntry> objectList = currentZone.getImageObjects();
		ArrayList searchList = new ArrayList();
		for (ImageEntry obj : objectList) {
			if (obj.getName().equals(name)) {
				searchList.add(obj);
			}
		}
		return countMatchingNodes(screen, searchList, window);
	}

	/**
	 * Returns the first same-named object in the zone for which hasAnyEnabled is true, or null.
	 */
	public final ImageObject findFirstNode(String nodeZone, String nodeName)
	{
		List<ImageObject> nodes = findNodes(nodeZone, nodeName);
		for (ImageObject obj : nodes) {
			if (obj.hasAnyEnabled()) {
				return obj;
			}
		}
		return null;
	}

	public final List<ImageObject> findNodes(String nodeZone, String nodeName)
	{
		ArrayList list = new ArrayList();
		// A null name or zone, or an unknown zone, yields an empty list rather than null.
		if ((nodeName == null) || (nodeZone == null)) {
			return list;
		}
		ImageDomain currentZone = this.model.getDomain(nodeZone);
		if (currentZone == null) {
			return list;
		}
		List<ImageObject> objectList = currentZone.getAllObjects();
		for (ImageObject obj : objectList) {
			if (nodeName.equals(obj.getName())) {
				list.add(obj);
			}
		}
		return list;
	}

	public final SearchRegion findByType(String type, Rectangle window)
	{
		if (type == null) {
			return null;
		}
		// These type names, in any case, return null without searching. Any other type is taken as
		// a domain name and matched on a fresh screen.
		if (("TEXT".equalsIgnoreCase(type)) || ("NATIVE".equalsIgnoreCase(type)) || ("HYBRID".equalsIgnoreCase(type)) || ("WEB".equalsIgnoreCase(type))) {
			return null;
		}
		ImageDomain currentZone = this.model.getDomain(type);
		return currentZone.captureMatch(screenProvider.getScreen(true), window);
	}

	private static SearchRegion findInTree(ImageDomain domain, String name, int searchCount, Rectangle window, BufferedImage screen)
	{
		return domain.findInObjects(name, screen, searchCount, window, new Point(0, 0), searchCount == 0);
	}

	public final SearchRegion findNextElement(String zoneName, String name, int currentRepeat, boolean forward, Rectangle window, SearchRegion lastPoint, BufferedImage screen)
	{
		ImageDomain domain = this.model.getDomain(zoneName);
		SearchRegion firstPoint = lastPoint;
		// Steps forward from lastPoint currentRepeat+1 times, each time on a newly fetched screen;
		// currentRepeat 2 means three steps. Any step that finds nothing ends with null.
		for (int i = 0; i <= currentRepeat; i++) {
			Screen currentScreen = this.screenProvider.getScreen(true);
			firstPoint = domain.findNext(name, currentScreen.getImage(), forward, window, firstPoint);
			if (firstPoint == null) {
				return null;
			}
		}
		return firstPoint;
	}

	/**
	 * Searches the named domain on a fresh screen and returns the text that the domain gathered.
	 */
	public final String readText(String name, Rectangle window)
	{
		Screen screen = this.screenProvider.getScreen(true);
		ImageDomain domain = this.model.getDomain(name);
		domain.searchImage(screen, true, window);
		return domain.getAllText();
	}
}
