/*
 * Pairs a Java byte array with a JNA native Pointer, both initially null.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

class NativeImageBuffer {
	public byte[] data = null;
	public Pointer nativePointer = null;
}
