package com.torlelin.device;

import java.awt.Rectangle;
import java.util.regex.Pattern;

/**
 * Holder for element bounds String.
 */
public final class ElementBounds {
    /**
     * Whether or not the element is enabled.
     */
    public final boolean enabled;

    /**
     * Representation of the element's bounds.
     */
    public final Rectangle bounds;
    private AndroidDeviceController owner;

    /**
     * Constructs a new block that represents bounds of the element on the screen.
     * @param rawBounds Raw bounds in the form {@code [x1,y1][x2,y2]}
     */
    public ElementBounds(AndroidDeviceController owner, String elementId, boolean isEnabled, String rawBounds) {
        this.owner = owner;
        this.owner.getDeviceInfo();
        try {
            this.enabled = isEnabled;
            // Example: "[10,20][110,220]" splits into "[10,20" and "110,220]"; stripping the outer
            // brackets gives min (10,20) and max (110,220).
            String minXY = rawBounds.split(Pattern.quote("]["))[0];
            minXY = minXY.substring(1);
            String maxXY = rawBounds.split(Pattern.quote("]["))[1];
            maxXY = maxXY.substring(0, maxXY.length() - 1);
            String minArr[] = minXY.split(Pattern.quote(","));
            String maxArr[] = maxXY.split(Pattern.quote(","));
            double minX = Double.parseDouble(minArr[0]);
            double minY = Double.parseDouble(minArr[1]);
            double maxX = Double.parseDouble(maxArr[0]);
            double maxY = Double.parseDouble(maxArr[1]);
            // Width and height are truncated differences, (100, 200) in the example; a min beyond
            // its max gives a negative size.
            this.bounds = new Rectangle((int) minX, (int) minY, (int)(maxX - minX), (int)(maxY - minY));

        } catch (Exception e) {
            // Log the malformed bounds and rethrow
            AbstractDevice._log.error("Bad boundStr format", e);
            // Input lacking "][" or two comma-separated numbers fails with a runtime exception,
            // logged and then rethrown.
            throw e;
        }
    }
}
