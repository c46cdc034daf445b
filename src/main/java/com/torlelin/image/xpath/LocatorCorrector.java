/*
 * Single-method interface, so a lambda can implement it.
 */
package com.torlelin.image.xpath;

public interface LocatorCorrector {

	String correct(String id, String locatorValue, boolean isExpressImage);

}
