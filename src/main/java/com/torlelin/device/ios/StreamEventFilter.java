/*
 * Acceptor that LogStreamReader.init installs on the log-stream process. test marks each incoming
 * buffer as discarded and always returns true.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;

class StreamEventFilter implements Predicate<ProtectedByteArrayBuffer> {
    final LogStreamReader owner;

    StreamEventFilter(LogStreamReader logStreamReader) {
        this.owner = logStreamReader;
    }

    @Override
    public boolean test(ProtectedByteArrayBuffer in) {
        in.markDiscarded();
        return true;
    }
}
