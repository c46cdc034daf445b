/*
 * Single-method contract that turns one AWT rectangle into another.
 */
package com.torlelin.device;

import java.awt.Rectangle;

public interface RectangleMapper {

	Rectangle map(Rectangle rect);

}
