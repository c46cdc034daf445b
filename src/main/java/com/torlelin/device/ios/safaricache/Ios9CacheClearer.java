/*
 * Clears Safari data, for versions from 9.0 below 11.0, by using the Settings search field.
 * performClear goes to portrait, makes sure the search field is present and not scrollable, clears
 * any earlier query and types Clear History with a newline. It then hands over to
 * clickClearCacheMenu, which taps the search result and then the confirmation control, and to
 * waitForButtonGone, which polls until that control disappears. The returned flag is true when any
 * tap in clickClearCacheMenu reported success.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.IosDeviceController;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.Waiter;

public class Ios9CacheClearer extends CacheClearer {

    public static final String SETTINGS_SEARCH_XPATH = "xpath=//*[@placeholder='Settings']";

    Ios9CacheClearer(final IosDeviceController device,
                      final boolean modernLayout,
                      final boolean landscape) {
        super(device, modernLayout, landscape);
    }

    @Override
    protected void launchSettings() {
        // The argument-based launch with relaunch false is tried only where the device supports
        // launch options. Otherwise, or when that launch throws, Settings is opened by tapping its
        // icon.
        if (device.supportsLaunchOptions()) {
            try {
                device.launchApplication(PREFERENCES_BUNDLE_ID,
                        ArgumentMap.empty().put("relaunch", false));
            } catch (Exception e) {
                _log.warn("Faild to launch: " + PREFERENCES_BUNDLE_ID + " via PaltielX, will try by Dump and Click");
                device.launchByClick(PREFERENCES_BUNDLE_ID, "Settings");
            }
        } else {
            device.launchByClick(PREFERENCES_BUNDLE_ID, "Settings");
        }
    }

    @Override
    protected boolean performClear() {
        boolean isClearHistory = false;
        // go to portrait while working in the 'settings' screen
        sendInput("{portrait}", null, -1, false, 0, 0);

        DumpOptionsBuilder dumpOptionsBuilder = DumpOptions.builder()
                .includeNative(true).includeWeb(true).includeText(true)
                .codeLoc(CodeLoc.CL0083).xpath("xpath=//*[@placeholder='Settings']");
        ViewNode dump = dump(dumpOptionsBuilder.build());
        ViewNode[] elements = ElementLocator.getInstance()
                .findElements(SETTINGS_SEARCH_XPATH, dump, false, false);
        // without the modern layout, tap buttons until the Settings search bar shows up
        if (!isModernLayout()) {
            final int maxAttempts = 8;
            int searchAttempts = 0;
            while ((elements == null || elements.length == 0) && (searchAttempts < maxAttempts)) {
                elements = ElementLocator.getInstance().findElements("xpath=//*[@placeholder='Settings' and ./parent::*[@placeholder='Settings']]", dump, false, false);
                if (elements != null && elements.length > 0) {
                    return false;
                }
                if (!clickLocator("xpath=//*[@class='UIAButton']", CodeLoc.CL0084)) {
                    break;
                }
                dump = dump(dumpOptionsBuilder.build());
                elements = ElementLocator.getInstance().findElements(SETTINGS_SEARCH_XPATH, dump, false, false);
                searchAttempts++;
                if (searchAttempts == maxAttempts && ((elements == null) || (elements.length == 0))) {
                    throw new InternalException(null, "Failed to clear Safari cache - failed to open search bar in Settings", "UNKNOWN");
                }
            }
        }

        int searchAttempts = 0;
        final int maxAttempts = 8;
        DumpOptions dumpOptions = dumpOptionsBuilder.codeLoc(CodeLoc.CL0004)
                .build();
        // drag down until the search bar is no longer scrollable
        while ((elements != null) && (elements.length > 0) && (elements[0].isScrollable()) && (searchAttempts < maxAttempts)) {
            drag(0, 100, 300, 100, 600, 100);
            dump = dump(dumpOptions);
            elements = ElementLocator.getInstance()
                    .findElements(SETTINGS_SEARCH_XPATH, dump, false, false);
                if (elements == null) {
                    elements = ElementLocator.getInstance()
                            .findElements("xpath=//*[@placeholder='Settings' and ./parent::*[@placeholder='Settings']]", dump, false, false);
                }
            searchAttempts++;
            if (searchAttempts == maxAttempts && ((elements == null) || (elements.length == 0) || (elements[0].isScrollable()))) {
                throw new InternalException(null, "Failed to clear Safari cache - failed to open search bar in Settings", "UNKNOWN");
            }
        }
        // A null or empty result means the field was not seen, so one extra downward drag is made
        // before tapping.
        if (elements == null || !(elements.length > 0)) {
            drag(0, 100, 300, 100, 600, 100);
        }
        // Tap on search bar, clear it and search for "Clear History".
        clickLocator(SETTINGS_SEARCH_XPATH, CodeLoc.CL0085);
        clickLocator("xpath=//*[@text='Clear text']", CodeLoc.CL0086);
        clickLocator(SETTINGS_SEARCH_XPATH, CodeLoc.CL0087);
        Waiter.sleep(1000L);
        sendInput("Clear History\n", null, -1, false, 0, 0);
        // Receives the dump taken before the search; waitForButtonGone takes fresh dumps while
        // it waits.
        isClearHistory = clickClearCacheMenu(dump);
        if (isLandscape()){ // go back to landscape mode
            sendInput("{LANDSCAPE}", null, -1, false, 0, 0);
        }
        return isClearHistory;
    }

    /** @return Return true if 'Clear history button was clicked' */
    private boolean clickClearCacheMenu(ViewNode dump){
        boolean isClearHistory;
        _log.debug("Click 'Clear Cache' menu item.");
        String locator = "xpath=//*[@text='Clear History and Website Data']";
        isClearHistory = clickLocator(locator, CodeLoc.CL0088);
        isClearHistory |= clickLocator("xpath=//*[@text='Clear History and Website Data' and ./parent::*[@text='Clear History and Website Data']]", CodeLoc.CL0089);
        _log.debug("Click 'Clear Cache' button to actually clear the cache.");
        if (isModernLayout()) {
            locator = "xpath=//*[@text='Clear']";
            isClearHistory |= clickLocator(locator, CodeLoc.CL0090);
        } else {
            final int SafariCacheMenuDelay = 500;
            Waiter.sleep(SafariCacheMenuDelay);
            locator = "xpath=//*[@text='Clear History and Data']";
            isClearHistory |= clickLocator(locator, CodeLoc.CL0091);
        }


        waitForButtonGone(dump, locator);
        return isClearHistory;
    }

    /** Wait for the 'Clear Cache' button to disappear */
    private void waitForButtonGone(ViewNode dump, String locator) {
        ViewNode[] elements;
        int numberOfAttempts = 0;
        do {
            _log.debug("Wait for 'Clear Cache' button to disappear.");
            Waiter.sleep(500L);
            dump = dump(DumpOptions.builder()
                    .includeNative(true).includeWeb(true).includeText(true)
                    .codeLoc(CodeLoc.CL0004).build());
            elements = ElementLocator.getInstance().findElements(locator, dump, false, false);
            if (null != elements) {
                _log.debug("Clear history button elements count: " + elements.length);
            }
            numberOfAttempts++;
        } while (((null != elements) && (elements.length > 0)) && (numberOfAttempts < 5));
    }
}
