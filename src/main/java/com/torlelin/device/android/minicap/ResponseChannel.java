/*
 * Decodes replies for a RequestTask: readResponse yields a frame, its number and an error code,
 * and readStatus reports whether a status reply signals success.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;

import org.apache.commons.lang3.tuple.Triple;

interface ResponseChannel {
    Triple<FrameBuffer,Long,ErrorCode> readResponse( DataInputStream in , FrameReader frameReader );
    boolean readStatus( DataInputStream in );
}
