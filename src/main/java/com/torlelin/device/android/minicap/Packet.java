/*
 * Pairs one byte buffer with a list of start and size segments; the list is sized to capacity but
 * can grow past it.
 */
package com.torlelin.device.android.minicap;

import java.util.ArrayList;
import java.util.List;

class Packet {
    private final byte[] mBuffer;
    private final List<Segment> segments;

    Packet(final byte[] buffer, final int capacity) {
        this.mBuffer = buffer;
        this.segments = new ArrayList<>(capacity);
    }

    void addSegment(final int start, final int size) {
        this.segments.add(new Segment(start, size));
    }

    /**
     * Returns the buffer given to the constructor as it is.
     */
    public byte[] getBuffer() {
        return mBuffer;
    }
}
