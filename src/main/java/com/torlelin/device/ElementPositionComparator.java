package com.torlelin.device;

import java.util.Comparator;

import org.openqa.selenium.WebElement;

/**
 * Compares 2 web elements on based on their on-screen coordinates.
 */
final class ElementPositionComparator implements Comparator {
    ElementPositionComparator(final IosDeviceController controller) {
    }

    /**
     * Orders top to bottom, then left to right within a row; equal only when both coordinates
     * match. Non-WebElement arguments throw ClassCastException.
     */
    @Override
    public int compare(Object o1, Object o2) {
        WebElement web1;
        WebElement web2;

        web1 = (WebElement) o1;
        web2 = (WebElement) o2;

        if (web1.getLocation().y > web2.getLocation().y) {
            return 1;
        } else if (web1.getLocation().y < web2.getLocation().y) {
            return -1;
        } else {
            if (web1.getLocation().x > web2.getLocation().x) {
                return 1;
            } else if (web1.getLocation().x < web2.getLocation().x) {
                return -1;
            } else {
                return 0;
            }
        }
    }

}
