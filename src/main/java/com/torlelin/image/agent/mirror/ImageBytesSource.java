/*
 * Supplies image data as a raw byte array through a single method.
 */
package com.torlelin.image.agent.mirror;

interface ImageBytesSource {
    byte[] getBytes();
}
