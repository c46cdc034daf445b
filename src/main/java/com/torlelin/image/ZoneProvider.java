package com.torlelin.image;

import java.util.List;

/**
 * Zone lookup by name or image object. ImageSearcher treats a null from getZone as an absent zone
 * in several places.
 */
public interface ZoneProvider {

	/**
	 * Returns the corresponding zone to this element.
	 *
	 * @param io the ImageObject
	 * @return the parent zone
	 */
	ImageDomain getZoneFor(ImageObject io);

	/**
	 * Returns the names of all the zones.
	 *
	 * @return an array of the names
	 */
	String[] getZoneNames();

	/**
	 * Returns the zone with the specified name.
	 *
	 * @param name the zone's name
	 * @return the zone
	 */
	ImageDomain getZone(String name);

	/**
	 * Returns all the zones as a list.
	 *
	 * @return the list of all the zones
	 */
	List<ImageDomain> getZones();

	/**
	 * Returns the current zone.
	 *
	 * @return the current zone
	 */
	ImageDomain getCurrentZone();
}
