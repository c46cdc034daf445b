/*
 * Receives syslog output one byte at a time from the native library and appends it to a shared
 * StringBuilder. It regroups UTF-8 multi-byte sequences, so a character split across calls is
 * decoded whole. Every byte also sets lastActivity to the current time.
 */
package com.torlelin.device.ios;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

final class SyslogCollector implements ExperideviceLibrary.syslog_cb {

    //##########################################################################
    // Instance Fields
    //##########################################################################

    private final StringBuilder buffer;
    private final AtomicLong lastActivity;
    private final byte[] pending = new byte[4];
    private int pendingCount;
    private int pendingExpected;

    //##########################################################################
    // Constructors
    //##########################################################################

    public SyslogCollector(StringBuilder buffer, AtomicLong lastActivity) {
        this.buffer = buffer;
        this.lastActivity = lastActivity;
    }

    //##########################################################################
    // Overridden Methods
    //##########################################################################

    public final void apply(byte b) {
        int u = b & 0xFF;
        // A continuation byte (bits 10xxxxxx) joins the pending sequence. Any other byte flushes
        // what is pending and starts a new sequence.
        if (pendingCount > 0 && (u & 0xC0) == 0x80) {
            pending[pendingCount++] = b;
        } else {
            flushPending();
            pending[0] = b;
            pendingCount = 1;
            // The lead byte sets the expected length: 0xF0 and above gives 4, 0xE0 and above gives
            // 3, 0xC0 and above gives 2, and anything else gives 1. For é (0xC3 0xA9), the first
            // call stores 0xC3 expecting 2, and the second adds 0xA9 and flushes.
            pendingExpected = u >= 0xF0 ? 4 : u >= 0xE0 ? 3 : u >= 0xC0 ? 2 : 1;
        }
        if (pendingCount >= pendingExpected) {
            flushPending();
        }
        lastActivity.set(System.currentTimeMillis());
    }

    private void flushPending() {
        if (pendingCount > 0) {
            // Invalid or incomplete sequences decode to the replacement character under String's
            // UTF-8 decoding. pendingCount never exceeds 4, because a flush happens at the
            // expected length.
            buffer.append(new String(pending, 0, pendingCount, StandardCharsets.UTF_8));
            pendingCount = 0;
        }
    }

}
