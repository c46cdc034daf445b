/*
 * Decodes one frame and the number sent with it from a data reply.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;

import org.apache.commons.lang3.tuple.Pair;

interface FrameReader {
    Pair<FrameBuffer,Long> read( DataInputStream in );
}
