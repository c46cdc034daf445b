/*
 * Per-tab record kept by SafariTabCache: the tab number, whether and when it was last scrolled,
 * and a link back to the owning cache.
 */
package com.torlelin.device.ios;

class SafariTabInfo {
    final SafariTabCache owner;
    // Used to determine previously scrolled tabs
    Long lastScrollTime;
    Integer tabNumber;
    boolean scrolled;

    public SafariTabInfo(SafariTabCache safariTabCache, Integer tabNumber) {
        super();
        this.owner = safariTabCache;
        lastScrollTime = null;
        this.tabNumber = null;
        this.scrolled = false;
        this.tabNumber = tabNumber;
    }
}
