/*
 * Reads the body of a data or list response into an image buffer and a frame index; readList
 * throws an IOException unless an implementation overrides it.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;

interface ResponseReader {
    Pair<ImageBuffer, Long> readDat(DataInputStream in) throws IOException;

    public default Pair<ImageBuffer, Long> readList(final DataInputStream in) throws IOException {
        final String msg = "You should not call the default implementation of interface IBufferReader";
        MinicapClient._log.fatal(msg);
        throw new IOException(msg);
    }
}
