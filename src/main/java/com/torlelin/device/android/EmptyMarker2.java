/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torlelin.device.android;

class EmptyMarker2 {

}
