/*
 * Reads one part from the stream, returning a Packet paired with a Long.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;

import org.apache.commons.lang3.tuple.Pair;

interface PartReader {
    Pair<Packet, Long> read(DataInputStream msgFromServer);
}
