/*
 * Empty public class with no fields, constructors or methods of its own.
 */
package com.torlelin.device;

public class PlaceholderMarker {

}
