/*
 * Holds five video settings, quality, width, height, rate and depth, set by the constructor; the
 * fields are package-private, so same-package code can change them, while outside code reads them
 * through the getters.
 */
package com.torlelin.device;

public class VideoQualityParams {
    int quality;
    int width;
    int height;
    int rate;
    int depth;
    public VideoQualityParams(int quality, int width, int height, int rate, int depth) {
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.rate = rate;
        this.depth = depth;
    }
    public int getQuality() {
        return quality;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public int getRate() {
        return rate;
    }
    public int getDepth() {
        return depth;
    }
    
}
