/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torlelin.image.xpath;

class ElementHelper {
}
