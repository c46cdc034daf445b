package com.torlelin.device.ios;

import com.torlelin.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Tracks scroll state per Safari tab. Tab numbers are unique in the list, because addTab replaces
 * an existing entry.
 */
public class SafariTabCache {
    private static Logger log = LoggerFactory2.getLogger(SafariTabCache.class);

    private final ArrayList<SafariTabInfo> tabs = new ArrayList<SafariTabInfo>();

    // Five minutes
    private static final int TIMEOUT = 300000;

    /**
     * Clears the tab state.
     */
    public void clearCache() {
        tabs.clear();
    }

    /**
     * Called to register tab. Does nothing if tabNumber is null
     *
     * @param tabNumber
     *            A number specifying tab index
     */
    public void addTab(Integer tabNumber) {

        if (tabNumber == null) {
            log.debug("Tab number is Null");
            return;
        }

        // Tab already exists. Remove it.
        SafariTabInfo existing = findTab(tabNumber);
        if (existing != null) {
            // Replacing resets the tab to not scrolled, so the next shouldScroll returns true.
            tabs.remove(existing);
        }

        tabs.add(new SafariTabInfo(this, tabNumber));
        log.debug("Created safari tab info cache, tab number: " + tabNumber);
    }

    /**
     * Determines if we have a tab info registered
     *
     * @param tabNumber
     *            A number specifying tab index
     * @return true if the cache contains tab info
     */
    public boolean hasTab(Integer tabNumber) {
        // A null tab number finds nothing, because addTab never stores one.
        return findTab(tabNumber) != null;
    }

    /**
     * Determines if we should do scroll on a specified tab
     *
     * @param tabNumber
     *            A number specifying tab index
     * @return true if the tab is registered and either was not scrolled yet
     *         or was last scrolled more than the timeout ago
     */
    public boolean shouldScroll(Integer tabNumber) {

        if (tabNumber == null) {
            log.debug("Tab number is Null");
            return false;
        }

        boolean ret = false;
        SafariTabInfo tab = findTab(tabNumber);
        if (tab != null) {
            // Not scrolled yet, or the last scroll is too old
            if (!tab.scrolled || (tab.lastScrollTime + TIMEOUT < System.currentTimeMillis())) {
                ret = true;
            }
        } else {
            log.debug("Can't find tab number:" + tabNumber + ".");
        }

        if (ret) {
            log.debug("Should perform scroll on tab number:" + tabNumber + ".");
        }

        return ret;
    }

    /**
     * Called when the scroll is performed to mark the tab as scrolled
     *
     * @param tabNumber
     *            A number specifying tab index
     */
    public void markScrolled(Integer tabNumber) {

        if (tabNumber == null) {
            log.debug("Tab number is Null");
            return;
        }

        SafariTabInfo tab = findTab(tabNumber);
        if (tab != null) {
            tab.scrolled = true;
            tab.lastScrollTime = System.currentTimeMillis();
        } else {
            log.debug("Can't find tab number:" + tabNumber + ".");
        }
    }


    /**
     * Finds the tab in the tabs list
     *
     * @param tabNumber
     *            A number specifying tab index
     * @return null if there is no tab with specified tabNumber
     */
    private SafariTabInfo findTab(Integer tabNumber) {
        // Linear search; Objects.equals compares Integer values, not identity.
        for (SafariTabInfo tab : tabs) {
            if (Objects.equals(tab.tabNumber, tabNumber)) {
                return tab;
            }
        }
        return null;
    }
}
