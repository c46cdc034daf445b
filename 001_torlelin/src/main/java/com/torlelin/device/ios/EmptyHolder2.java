/*
 * Declares an empty package-private class with no fields, constructors or methods beyond the
 * default.
 */
package com.torlelin.device.ios;

@SuppressWarnings("unused")
class EmptyHolder2 {

}
