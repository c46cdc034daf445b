/*
 * Lets raw Comparator sorts order elements by screen position. compare only casts and delegates,
 * and the stored controller is never read.
 */
package com.torlelin.device;

import java.util.Comparator;

import org.openqa.selenium.WebElement;

/**
 * Orders web elements top to bottom, then left to right, e.g. (50,10) sorts before (5,20).
 * Non-WebElement arguments throw ClassCastException.
 */
class WebElementLocationComparator implements Comparator {
    final IosDeviceController device;

    WebElementLocationComparator(final IosDeviceController device) {
        this.device = device;
    }

    public int compareLocation(final WebElement element, final WebElement element2) {
        // getLocation is called afresh in each test, up to eight times per comparison.
        if (element.getLocation().y > element2.getLocation().y) {
            return 1;
        }
        if (element.getLocation().y < element2.getLocation().y) {
            return -1;
        }
        if (element.getLocation().x > element2.getLocation().x) {
            return 1;
        }
        if (element.getLocation().x < element2.getLocation().x) {
            return -1;
        }
        // Identical x and y give 0, including an element compared with itself.
        return 0;
    }
    
    @Override
    public int compare(final Object o, final Object o2) {
        return this.compareLocation((WebElement)o, (WebElement)o2);
    }
}
