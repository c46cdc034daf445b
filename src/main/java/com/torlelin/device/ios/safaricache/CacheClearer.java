/*
 * Clears Safari's browsing data on an iOS device by driving the Settings app through an
 * IosDeviceController. The static create methods choose a subclass from the device's OS version.
 * clearCache then runs a fixed sequence: Home press, launchSettings, a short pause, performClear,
 * and closing Settings. Subclasses supply the launch and the screen walk-through, and report
 * whether a clear control was tapped. The protected helpers forward dumps, drags, text input and
 * element taps to the shared device, and the layout and orientation flags fixed at construction
 * steer which controls subclasses look for.
 */
package com.torlelin.device.ios.safaricache;

import com.torlelin.device.IosDeviceController;
import com.torlelin.device.DeviceButton;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Waiter;

import org.apache.log4j.Logger;

public abstract class CacheClearer {

    public static final String PREFERENCES_BUNDLE_ID = "com.apple.Preferences";

    protected static final Logger _log = Logger.getLogger(CacheClearer.class);

    protected final IosDeviceController device;
    private final boolean modernLayout;
    private final boolean landscape;

    CacheClearer(final IosDeviceController device, final boolean modernLayout,
                 final boolean landscape) {
        this.device = device;
        this.modernLayout = modernLayout;
        this.landscape = landscape;
    }

    protected abstract void launchSettings();
    protected abstract boolean performClear();

    /**
     * Pressing Home first puts the device on the home screen before Settings is opened. If
     * performClear throws, closeSettings is skipped and the exception reaches the caller.
     */
    public boolean clearCache() {
        device.pressButton(DeviceButton.HOME.getName());
        launchSettings();
        Waiter.sleep(200L);
        final boolean cleared = performClear();
        closeSettings();
        return cleared;
    }

    protected void drag(final int interval, final int x1, final int y1, final int x2, final int y2, final long timeoutToClean) {
        device.drag(interval, x1, y1, x2, y2, timeoutToClean);
    }

    protected ViewNode dump(DumpOptions options) {
        return device.getDump(options);
    }

    protected ViewNode dumpByLocator(final CodeLoc codeLoc, final String... description) {
        return device.getDump(codeLoc, description);
    }

    protected void sendInput(String input, String advancedArgs, int speed, boolean isLongWrite, int x, int y) {
        device.sendText(input, advancedArgs, speed, isLongWrite, x, y);
    }

    protected boolean clickLocator(String locator, CodeLoc codeLoc) {
        return device.tapElement(locator, codeLoc);
    }

    protected boolean isModernLayout() {
        return modernLayout;
    }

    protected boolean isLandscape() {
        return landscape;
    }

    protected void closeSettings() {
        device.applicationClose(PREFERENCES_BUNDLE_ID);
    }

    /**
     * Versions 11.0 and above get Ios11CacheClearer, 9.0 up to below 11.0 get Ios9CacheClearer,
     * and anything older throws InternalException, so an 8.x device fails here.
     */
    public static CacheClearer create(final IosDeviceController device,
                                      final boolean modernLayout,
                                      final boolean landscape) {
        if (device.isVersionAtLeast(11.0)) {
            return new Ios11CacheClearer(device, modernLayout, landscape);
        } else if (device.isVersionAtLeast(9.0)) {
            return new Ios9CacheClearer(device, modernLayout, landscape);
        } else {
            throw new InternalException(null,
                    "Clear Safari caches not supported for the given device", "INTERNAL_ERROR");
        }
    }

    /**
     * From 9.0 up this defers to the three-argument create and the cookie and history flags are
     * dropped. From 7.0 up to below 9.0 it builds a LegacyCacheClearer whose website-data flag is
     * true only from 8.0, so 7.x clears history and cookies as separate rows.
     */
    public static CacheClearer create(final IosDeviceController device,
                                      final boolean modernLayout,
                                      final boolean landscape,
                                      final boolean clearCookies,
                                      final boolean clearHistory) {
        if (device.isVersionAtLeast(9.0)) {
            return create(device, modernLayout, landscape);
        } else if (device.isVersionAtLeast(7.0)){
            return new LegacyCacheClearer(device, modernLayout, landscape,
                    clearCookies, clearHistory, device.isVersionAtLeast(8.0));
        } else {
            throw new InternalException(null,
                    "Clear Safari caches not supported for the given device", "INTERNAL_ERROR");
        }
    }
}
