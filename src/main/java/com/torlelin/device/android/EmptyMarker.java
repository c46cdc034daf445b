/*
 * Declares a package-private class with no members.
 */
package com.torlelin.device.android;

class EmptyMarker {
}
