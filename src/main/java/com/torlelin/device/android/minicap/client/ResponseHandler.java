/*
 * Parses config-server replies, either as a buffer-carrying response read through a reader or as a
 * plain success status.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;

import org.apache.commons.lang3.tuple.Triple;

interface ResponseHandler {
    Triple<ImageBuffer, Long, ErrorCode> readResponse(DataInputStream in, ResponseReader reader);

    boolean readStatus(DataInputStream in);
}
