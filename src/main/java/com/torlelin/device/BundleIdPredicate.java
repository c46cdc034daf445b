/*
 * Guava predicate that accepts an AppInfo when its bundle id occurs in the stored bundleIds
 * string.
 */
package com.torlelin.device;

import com.torlelin.device.ios.AppInfo;
import com.google.common.base.Predicate;

class BundleIdPredicate implements Predicate<AppInfo> {
    final String bundleIds;
    final IosDeviceController device;

    BundleIdPredicate(final IosDeviceController device, final String bundleIds) {
        this.device = device;
        this.bundleIds = bundleIds;
    }

    public boolean matchesBundle(final AppInfo bundleInfo) {
        // String.contains is a substring test: stored "com.a.app,com.b" matches the bundle id
        // "com.a" too. A null bundleIds string matches nothing.
        return this.bundleIds != null && this.bundleIds.contains(bundleInfo.getBundleId());
    }

    @Override
    public boolean apply(final AppInfo o) {
        return this.matchesBundle(o);
    }
}
