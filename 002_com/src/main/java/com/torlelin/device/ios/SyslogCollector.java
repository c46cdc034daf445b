package com.torlelin.device.ios;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects syslog output one byte per callback into a shared buffer and stamps the time of the
 * last byte.
 */
final class SyslogCollector implements ExperideviceLibrary.syslog_cb {

    //##########################################################################
    // Instance Fields
    //##########################################################################

    private final StringBuilder buffer;
    private final AtomicLong lastActivity;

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
        buffer.append((char)b);
        // Callers can compare this timestamp with the clock to tell when output has gone quiet.
        lastActivity.set(System.currentTimeMillis());
    }

}
