package com.torlelin.image.agent;

import com.torlelin.device.dump.ViewNode;

import java.awt.Rectangle;

/**
 * Strategy for locating an element; returns true when it is found. Implementations may ignore
 * zone.
 */
interface ElementFinder2 {
	boolean findElement(String imageName, String zoneName, int rotation, Rectangle zone, ViewNode xmlSource);
}
