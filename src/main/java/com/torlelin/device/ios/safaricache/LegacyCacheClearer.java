/*
 * Clears Safari data on iOS 7 and 8 by opening Safari's page in Settings and tapping its clear
 * rows. performClear finds the Safari entry, tapping a button and dumping again until it appears,
 * scrolls it into view in the direction its position implies, opens it and swipes up five times.
 * It then uses either the combined history and website data row or the separate history and cookie
 * rows, according to the flags. The result combines the clear-row taps and is false when the
 * Safari entry is not found or vanishes during scrolling.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.IosDeviceController;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.Waiter;

public class LegacyCacheClearer extends CacheClearer {

    private final boolean clearCookies;
    private final boolean clearHistory;
    private final boolean clearWebsiteData;

    /**
     * Caps both the button-tapping search and the scrolling loop at 10 rounds each.
     */
    private static final int MAX_DUMP_ATTEMPTS = 10;

    LegacyCacheClearer(final IosDeviceController device,
                       final boolean modernLayout,
                       final boolean landscape,
                       final boolean clearCookies,
                       final boolean clearHistory,
                       final boolean clearWebsiteData) {
        super(device, modernLayout, landscape);
        this.clearCookies = clearCookies;
        this.clearHistory = clearHistory;
        this.clearWebsiteData = clearWebsiteData;
    }

    @Override
    protected void launchSettings() {
        device.launchByClick(PREFERENCES_BUNDLE_ID, "Settings");
    }

    @Override
    protected boolean performClear() {
        boolean isClearHistory = false;

        String xpath = "//*[@accessibilityLabel='Safari' and @class='UIAStaticText']";
        ViewNode dump = dumpByLocator(CodeLoc.CL0001, xpath);
        ViewNode[] elements = ElementLocator.getInstance().findElements(xpath, dump, false, true);
        // tap a button and dump again until the Safari entry shows up
        int attempts = 0;
        // attempts++ counts before comparing, so the body runs at most 10 times; each round taps
        // the first matching button and dumps again.
        while (((elements == null) || (elements.length == 0)) && (attempts++ < MAX_DUMP_ATTEMPTS)) {
            clickLocator("xpath=//*[@class='UIAButton']", CodeLoc.CL0092);
            dump = dumpByLocator(CodeLoc.CL0136);
            elements = ElementLocator.getInstance().findElements(xpath, dump, false, true);
        }
        if ((elements != null) && (elements.length > 0)) {
            // find scroll direction (up/down)
            boolean scrollDown = false;
            // A negative centre Y, for example -120, means the entry lies above the top edge, so
            // the view is dragged down from y 300 to 600; zero or a positive value drags up
            // instead.
            int yPosition = (int)elements[0].getBounds().getCenterY();
            if (yPosition < 0) {
                scrollDown = true;
            }

            boolean isStillScrolling = false;
            int scrollAttempts = 0;
            while (elements[0].isScrollable() && (scrollAttempts++ < MAX_DUMP_ATTEMPTS)) {
                isStillScrolling = true;
                if (scrollDown) {
                    // scroll view down
                    drag(0, 100, 300, 100, 600, 100);
                } else {
                    // scroll view up
                    drag(0, 100, 600, 100, 300, 100);
                }
                dump = dumpByLocator(CodeLoc.CL0002);
                elements = ElementLocator.getInstance().findElements(xpath, dump, false, true);
                // If the entry disappears while scrolling, performClear stops and returns the
                // still false result.
                if ((elements == null) || (elements.length == 0)) {
                    return isClearHistory;
                }
            }

            // One extra drag in the same direction follows any scrolling, or is made on its own
            // when the centre is more than 800 px from y 0 in either direction.
            if (isStillScrolling || Math.abs(elements[0].getBounds().getCenterY()) > 800) {
                if (scrollDown) {
                    drag(0, 100, 300, 100, 600, 100);
                } else {
                    drag(0, 100, 600, 100, 300, 100);
                }
            }

            clickLocator("xpath=//*[@accessibilityLabel='Safari' and @class='UIAStaticText']", CodeLoc.CL0093);

            // drag up several times to reach the clear buttons
            final int clearCacheButtonWidthCenterYOffset = 500;
            final int normalModeStaticX = 100;
            // Modern layout swipes 500 px right of the Safari entry's right edge, for example at x
            // 700 for an edge at 200; the other layout swipes at x 100. Each swipe goes from y 600
            // to y 300.
            int clearCacheButtonWidthCenterY = isModernLayout() ? ((int) elements[0].getBounds().getMaxX() + clearCacheButtonWidthCenterYOffset) : normalModeStaticX;
            for (int i = 0; i < 5; i++) {
                Waiter.sleep(500L);
                drag(0, clearCacheButtonWidthCenterY, 600, clearCacheButtonWidthCenterY, 300, 100);
            }

            // Website-data mode taps one combined row, so the history and cookie flags are not
            // consulted; the confirmation tap's result is not counted.
            if (clearWebsiteData) {
                isClearHistory |= clickLocator("xpath=//*[@accessibilityLabel='Clear History and Website Data' and @class='UIAStaticText']", CodeLoc.CL0094);

                if (isModernLayout()) {
                    clickLocator("xpath=//*[@text and @accessibilityLabel='Clear']", CodeLoc.CL0095);
                } else {
                    clickLocator("xpath=//*[@accessibilityLabel='Clear History and Data' and @class='UIAButton']", CodeLoc.CL0096);
                }
            } else {
                if (clearHistory) {
                    isClearHistory |= clickLocator("xpath=//*[@accessibilityLabel='Clear History' and @class='UIAStaticText']", CodeLoc.CL0097);

                    if (isModernLayout()) {
                        clickLocator("xpath=//*[@accessibilityLabel='Clear']", CodeLoc.CL0098);
                    } else {
                        clickLocator("xpath=//*[@accessibilityLabel='Clear History' and @class='UIAButton']", CodeLoc.CL0099);
                    }
                }

                if (clearCookies) {
                    if (clickLocator("xpath=//*[@accessibilityLabel='Clear Cookies and Data' and @class='UIAStaticText']", CodeLoc.CL0100)) {
                        // With clearHistory set, this ORs the result with itself and leaves it
                        // unchanged; without it, a successful cookies row tap makes the result
                        // true.
                        isClearHistory |= clearHistory ? isClearHistory : true;
                    }

                    if (isModernLayout()) {
                    clickLocator("xpath=//*[@accessibilityLabel='Clear']", CodeLoc.CL0101);
                    } else {
                        clickLocator("xpath=//*[@accessibilityLabel='Clear Cookies and Data' and @class='UIAButton']", CodeLoc.CL0102);
                    }
                }
            }
        }
        return isClearHistory;
    }
}
