/*
 * Clears Safari data on iOS 11 and later. The clearCache override does not call the base sequence:
 * it asks the device's web session, which must be an IosInjector, to clear the cache directly, and
 * throws when the injector's isVersionSupported(11, 2) check fails. performClear holds the
 * Settings route: switch to portrait, scroll until the Search field is usable, search for Safari,
 * open it, swipe up, tap the clear control chosen by the layout flag, then restore landscape if
 * requested.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.IosDeviceController;
import com.torlelin.device.OperationNotSupportedForVersionException;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.ios.connection.IosDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.utils.Waiter;

import java.util.Optional;

public class Ios11CacheClearer extends CacheClearer {

    Ios11CacheClearer(final IosDeviceController device,
                      final boolean modernLayout,
                      final boolean landscape) {
        super(device, modernLayout, landscape);
    }

    @Override
    public boolean clearCache() {
        // A missing session and a session of another type both end in the same InternalException.
        final IosInjector injector
                = Optional.ofNullable(device.getWebSession())
                .filter(s -> s instanceof IosInjector)
                .map(s -> (IosInjector) s)
                .orElseThrow(() ->
                        new InternalException(null,
                        "Failed to clear Safari cache due to internal error.", "INTERNAL_ERROR"));
        if (!injector.isVersionSupported(11, 2)) {
            throw new InternalException(null,
                    "Clear Safari cache not supported for remote iOS 11 device on cloud version prior to 11.2",
                    "OPERATION_FAILURE");
        }
        try {
            injector.clearSafariCache();
        } catch (OperationNotSupportedForVersionException e) {
            _log.warn("Clear Safari cache not supported for on the cloud version");
            throw e;
        }
        return true;
    }
    
    @Override
    protected void launchSettings() {
        try {
            // Any exception from the argument-based launch falls back to locating the app by its
            // Settings label and tapping it.
            device.launchApplication(PREFERENCES_BUNDLE_ID,
                    ArgumentMap.empty().put("relaunch", true));
        } catch (Exception e) {
            _log.warn("Failed to launch: " + PREFERENCES_BUNDLE_ID + " via PaltielX, will try by Dump and Click");
            device.launchByClick(PREFERENCES_BUNDLE_ID, "Settings");
        }
    }

    @Override
    protected boolean performClear() {
        boolean isClearHistory = false;
        // go to portrait while working in the 'settings' screen
        sendInput("{portrait}", null, -1, false, 0, 0);

        int searchSafariAttempts = 0;
        DumpOptions dumpOptions = DumpOptions.builder().includeNative(true).includeWeb(true).includeText(true).build();
        ViewNode dump = dump(dumpOptions);
        // drag down until the search bar is no longer scrollable
        ViewNode[] elements = ElementLocator.getInstance().findElements("xpath=//*[@placeholder='Search']", dump, false, false);
        // Each pass drags from y 300 to 600 and dumps again. The loop ends once the field is
        // absent or not scrollable, and on the third pass a field that is still missing or
        // scrollable raises InternalException.
        while ((elements.length > 0) && (elements[0].isScrollable())) {
            drag(0, 100, 300, 100, 600, 100);
            dump = dump(dumpOptions);
            elements = ElementLocator.getInstance().findElements("xpath=//*[@placeholder='Search']", dump, false, false);
            searchSafariAttempts++;
            if (searchSafariAttempts == 3 && ((elements.length == 0) || (elements[0].isScrollable()))) {
                throw new InternalException(null, "Failed to clear Safari cache - failed to open search bar in Settings", "UNKNOWN");
            }
        }
        // When the field was not found, one more downward drag is made before tapping it.
        if (!(elements.length > 0)) {
            drag(0, 100, 300, 100, 600, 100);
        }
        // Tap on search bar, type "Safari", click on Search results->Safari button.
        clickLocator("xpath=//*[@placeholder='Search']", CodeLoc.CL0137);
        Waiter.sleep(1000L);

        // The text is typed through the injector's UI automation object, and the second Safari
        // static text under Search results is the one tapped.
        IosDevice uiAutomation = (IosDevice) Optional.ofNullable(device.getWebSession())
                .filter(s -> s instanceof IosInjector)
                .map(s -> (IosInjector) s)
                .map(IosInjector::getUiAutomation)
                .orElse(null);
        uiAutomation.type("Safari");
        isClearHistory |= clickLocator("xpath=(//*[@text='Search results']/*/*[@text='Safari' and @class='UIAStaticText'])[2]", CodeLoc.CL0138);
        // drag the screen up in order to get down to the Clear History button
        final int maxY = (int) (device.getScreenSize().height - 50.0);
        final int minY = (int) (device.getScreenSize().height * 0.25);
        final int maxX = (int) (device.getScreenSize().getWidth() * 0.75);
        drag(0, maxX, maxY, maxX, minY, 100);
        // The result is true if any of the three taps reported success. Modern layout taps the
        // plain Clear control; the other layout waits 500 ms and taps the Clear History and
        // Website Data accessibility element.
        if (isModernLayout()) {
            isClearHistory |= clickLocator("xpath=//*[@text='Clear']", CodeLoc.CL0139);
        } else {
            final int SafariCacheMenuDelay = 500;
            Waiter.sleep(SafariCacheMenuDelay);
            isClearHistory |= clickLocator("xpath=//*[@label='Clear History and Website Data' and @knownSuperClass='UIAccessibilityElement']", CodeLoc.CL0140);
        }
        if (isLandscape()){ // go back to landscape mode
            sendInput("{LANDSCAPE}", null, -1, false, 0, 0);
        }
        return isClearHistory;
    }
}
