/*
 * Pairs a frame listener with a minimum interval. Equality uses the listener's identity and the
 * hash uses its hashCode, so a set holds one entry per listener whatever the interval.
 */
package com.torlelin.device.android.minicap;

class ThrottledKey {
    private final FrameListener key;
    private final long interval;
    private long lastTime;

    ThrottledKey(FrameListener key, long timeout) {
        this.key = key;
        interval = timeout;
        lastTime = 0;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && (obj instanceof ThrottledKey) && key == ((ThrottledKey) obj).getKey();
    }

    FrameListener getKey() {
        return key;
    }

    /**
     * Due once the interval has passed since lastTime; e.g. with interval 100 and lastTime 0, time
     * 100 is due and 99 is not.
     */
    boolean isDue(long time) {
        return time >= lastTime + interval;
    }

    void setLastTime(long time) {
        lastTime = time;
    }
}
