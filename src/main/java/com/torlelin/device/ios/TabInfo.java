/*
 * Holds scroll state for one cached tab; lastScrollTime stays null and scrolled false until the
 * tab is first marked scrolled.
 */
package com.torlelin.device.ios;

class TabInfo {
	final SafariTabCache owner;
	Long lastScrollTime;
	Integer tabNumber;
	boolean scrolled;

	public TabInfo(SafariTabCache owner, Integer tabNumber) {
		super();
		this.owner = owner;
		this.lastScrollTime = null;
		this.tabNumber = null;
		this.scrolled = false;
		this.tabNumber = tabNumber;
	}
}
