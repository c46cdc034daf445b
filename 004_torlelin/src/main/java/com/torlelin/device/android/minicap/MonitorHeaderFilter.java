package com.torlelin.device.android.minicap;

import com.torlelin.utils.OutputBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Accepts the first output chunk that does not match the header pattern, stores it and clears the
 * buffer.
 */
class MonitorHeaderFilter implements Predicate<OutputBuffer> {
    final MonitorOrientationPoller owner;
    final AtomicReference<String> header;

    MonitorHeaderFilter(MonitorOrientationPoller outer, AtomicReference<String> header) {
        this.owner = outer;
        this.header = header;
    }

    public boolean matchHeader(OutputBuffer output) {
        if (output == null || output.isEmpty())
            return false;

        String outputStr = output.toString();
        // Header text keeps the buffer intact and the wait going.
        if (DisplaySizePattern.MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT.getPattern().matcher(outputStr).find())
            return false; // ignore possible header line
        header.set(outputStr);
        output.clear();
        return true;
    }

    @Override
    public boolean test(OutputBuffer buffer) {
        return matchHeader(buffer);
    }
}
