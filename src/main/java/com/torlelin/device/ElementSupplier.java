/*
 * Packages an IosDeviceController element search as a ValueProvider, capturing its arguments at
 * construction so a caller can run the lookup later.
 */
package com.torlelin.device;

import com.torlelin.helpers.function.ValueProvider;
import com.torlelin.device.dump.ViewNode;

import org.openqa.selenium.WebElement;

/**
 * Defers the lookup. Every get() searches again by locator, index and bundle id, passing no dump.
 */
class ElementSupplier implements ValueProvider {
    final String locator;
    final int index;
    final String bundleId;
    final IosDeviceController device;

    ElementSupplier(final IosDeviceController device, final String locator, final int index,
            final String bundleId) {
        this.device = device;
        this.locator = locator;
        this.index = index;
        this.bundleId = bundleId;
    }

    public WebElement findElement() {
        // The cast gives the null argument the ViewNode type, so the call resolves to the
        // findElement overload with that parameter.
        return this.device.findElement(this.locator, this.index, this.bundleId,
                (ViewNode) null);
    }
    
    @Override
    public Object get() {
        return findElement();
    }
}
