/*
 * Callback that applies a text value and returns a StudioElement.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.StudioElement;

interface StringSetter {
    StudioElement set(String text);
}
