/*
 * Acceptor for the first output of monitor_orientation.sh. It skips text matching the header
 * pattern and captures the first other output, from which MonitorOrientationPoller.monitor reads
 * the script path.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

class MonitorHeaderFilter implements Predicate<ProtectedByteArrayBuffer> {
    final MonitorOrientationPoller owner;
    final AtomicReference<String> header;

    MonitorHeaderFilter(MonitorOrientationPoller outer, AtomicReference<String> header) {
        this.owner = outer;
        this.header = header;
    }

    public boolean matchHeader(ProtectedByteArrayBuffer output) {
        // Null or empty output keeps the wait going.
        if (output == null || output.isEmpty())
            return false;

        String outputStr = output.toString();
        // Header text returns false, so waiting continues for more output.
        if (DisplaySizePattern.MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT.getPattern().matcher(outputStr).find())
            return false; // ignore possible header line
        header.set(outputStr);
        output.markDiscarded();
        return true;
    }

    @Override
    public boolean test(ProtectedByteArrayBuffer buffer) {
        return matchHeader(buffer);
    }
}
