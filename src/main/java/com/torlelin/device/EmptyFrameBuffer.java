package com.torlelin.device;

/**
 * Represents an empty frame buffer.
 */
final class EmptyFrameBuffer extends TimedFrame {
    /**
     * Carries only a timestamp; its frame data is passed as null.
     */
    public EmptyFrameBuffer(long timestamp) {
        super(null, timestamp);
    }
}
