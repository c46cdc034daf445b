package com.torlelin.device.ios;

import com.torlelin.imagestudio.StudioElement;

/**
 * Takes one string value for copyField. StudioElement's String setters fit this shape through
 * method references.
 */
interface FieldSetter {
    StudioElement set(String a);
}
