/*
 * Rectangle mapper that hands back the very same rectangle instance, untouched.
 */
package com.torlelin.dump.xml;

import com.torlelin.device.RectangleMapper;

import java.awt.Rectangle;

class IdentityRectangleMapper implements RectangleMapper {
    @Override
    public Rectangle map(Rectangle rect) {
        return rect;
    }
}
