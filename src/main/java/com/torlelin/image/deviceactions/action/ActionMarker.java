package com.torlelin.image.deviceactions.action;

/**
 * Marks the actions that stand for a gesture seen on the device (passive touches and gestures,
 * pinch steps) rather than one typed or clicked in the studio.
 */
public interface ActionMarker {
}
