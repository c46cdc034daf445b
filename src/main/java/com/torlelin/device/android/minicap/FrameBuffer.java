/*
 * Wraps one received byte chunk together with the frames recorded in it. The array is held by
 * reference, and frameCount only presizes the list.
 */
package com.torlelin.device.android.minicap;

import java.util.ArrayList;
import java.util.List;

class FrameBuffer {
    private final byte[] mBuffer;
    private final List<Frame> frames;

    FrameBuffer(byte[] chunk, int frameCount) {
        mBuffer = chunk;
        frames = new ArrayList<>(frameCount);
    }

    void addFrame(int offset, int size) {
        frames.add(new Frame(offset, size));
    }

    public byte[] getBuffer() {
        return mBuffer;
    }
}
