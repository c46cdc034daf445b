package com.torlelin.device.ios;

import com.torlelin.utils.OutputBuffer;

import java.util.function.Predicate;

/**
 * Checker for the log process output. It marks every chunk as read and accepts it.
 */
class StreamEventFilter implements Predicate<OutputBuffer> {
    final LogStreamReader owner;

    StreamEventFilter(LogStreamReader logStreamReader) {
        this.owner = logStreamReader;
    }

    @Override
    public boolean test(OutputBuffer in) {
        in.markRead();
        return true;
    }
}
