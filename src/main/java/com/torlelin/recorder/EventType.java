/*
 * Kinds of input a RecordedEvent can carry; toString writes name() first.
 */
package com.torlelin.recorder;

public enum EventType {
    MouseMoved,
    MouseClicked,
    MouseUp,
    MouseDown,
    MouseDoubleClick,
    KeyPress,
    KeyDown,
    KeyUp,
    MouseWheel,
    Scene,
    Launch,
    Swipe,
};
