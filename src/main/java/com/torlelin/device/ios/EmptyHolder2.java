/*
 * Empty package-private class with no fields or methods.
 */
package com.torlelin.device.ios;

class EmptyHolder2 {
}
