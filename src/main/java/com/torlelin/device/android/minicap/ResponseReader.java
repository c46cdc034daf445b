/*
 * Reads a status as a boolean, or a full response as Packet, Long and ErrorCode, using a
 * PartReader.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;

import org.apache.commons.lang3.tuple.Triple;

interface ResponseReader {
    boolean readStatus(DataInputStream msgFromServer);

    Triple<Packet, Long, ErrorCode> readResponse(DataInputStream msgFromServer, PartReader reader);
}
