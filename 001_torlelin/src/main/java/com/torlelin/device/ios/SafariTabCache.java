/*
 * Tracks scroll state for browser tabs keyed by tab number, so a caller can ask whether a tab
 * needs scrolling and record when it scrolled. Entries live in a list found by linear search;
 * addTab replaces any entry with the same number, resetting its state, and shouldScroll and
 * markScrolled act only on tabs already added.
 */
package com.torlelin.device.ios;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.torlelin.logging.LoggerFactory;

public class SafariTabCache {

	private static Logger log = LoggerFactory.getLogger(SafariTabCache.class);

	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	public void clearCache() {
		tabs.clear();
	}

	public void addTab(Integer tabNumber) {
		if (tabNumber == null) {
			log.debug("Tab number is Null");
			return;
		}
		if (findTab(tabNumber) != null) {
			tabs.remove(findTab(tabNumber));
		}
		tabs.add(new TabInfo(this, tabNumber));
		log.debug("Created safari tab info cache, tab number: " + tabNumber);
	}

	public boolean hasTab(Integer tabNumber) {
		return findTab(tabNumber) != null;
	}

	/**
	 * A tab needs scrolling if it was never scrolled or its last scroll is over 300000 ms (five
	 * minutes) old; e.g. scrolled at t=0, it returns true from t=300001. The short-circuit skips
	 * the still-null lastScrollTime of an unscrolled tab.
	 */
	public boolean shouldScroll(Integer tabNumber) {
		if (tabNumber == null) {
			log.debug("Tab number is Null");
			return false;
		}
		boolean toScoll = false;
		TabInfo lTabInfo = findTab(tabNumber);
		if (lTabInfo != null) {
			toScoll = !lTabInfo.scrolled
					|| (lTabInfo.lastScrollTime + 5 * 60 * 1000) < System.currentTimeMillis();
		} else {
			log.debug("Can't find tab number:" + tabNumber + ".");
		}
		if (toScoll) {
			log.debug("Should perform scroll on tab number:" + tabNumber + ".");
		}
		return toScoll;
	}

	public void markScrolled(Integer tabNumber) {
		if (tabNumber == null) {
			log.debug("Tab number is Null");
			return;
		}
		TabInfo lTabInfo = findTab(tabNumber);
		if (lTabInfo != null) {
			lTabInfo.scrolled = true;
			lTabInfo.lastScrollTime = System.currentTimeMillis();
		} else {
			log.debug("Can't find tab number:" + tabNumber + ".");
		}
	}

	private TabInfo findTab(Integer tabNumber) {
		for (TabInfo tab : tabs) {
			// Stored numbers are never null because addTab rejects null, so a null argument simply
			// matches nothing.
			if (tab.tabNumber.equals(tabNumber)) {
				return tab;
			}
		}
		return null;
	}
}
