package com.torlelin.device;

/**
 * UIAutomator data.
 * 
 */
class UIAutomatorData {

    /** Input index. */
    private int index;
    /** Rotation. */
    private int rotation;
    /** Battery. */
    private String battery = null;
    /** CPU. */
    private String cpu = null;
    /** Memory. */
    private String memory = null;

    /**
     * Get index.
     * 
     * @return int
     */
    public int getIndex() {
        // The field is private with no setter here, so it reads 0 unless assigned within this
        // class.
        return index;
    }

    /**
     * Get rotation.
     * 
     * @return int
     */
    public int getRotation() {
        return rotation;
    }
}
