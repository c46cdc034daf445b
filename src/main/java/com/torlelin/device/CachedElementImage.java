package com.torlelin.device;

import com.torlelin.imagecache.CachedImage;
import com.torlelin.image.ImageUtils;

import java.awt.image.BufferedImage;

/**
 * Keeps an image with its snapshot and source id. getTimestamp and getCreationTime return the same
 * field, which setTimestamp can change.
 */
class CachedElementImage {
    /**
     * @return timestamp of image
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp of image
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private CachedImage imageHolder;
    private long timestamp;
    private boolean imageCloned;
    private final ElementSnapshot dumpElement;
    private final long sourceId;

    public CachedElementImage(CachedImage image, long timestamp, ElementSnapshot dumpElement,long sourceId) {
        this.imageHolder = image;
        this.timestamp = timestamp;
        this.imageCloned = false;
        this.dumpElement = dumpElement;
        this.sourceId = sourceId;
    }

    /**
     * Clones the held image on first access.
     * @return image
     */
    public BufferedImage getImage() {
        // The holder is replaced once with one wrapping ImageUtils.copy's result. Later
        // calls return that same image, and the original holder is no longer referenced.
        if (!this.imageCloned) {
            this.imageHolder = new CachedImage(ImageUtils.copy(this.imageHolder.getImage()));
            imageCloned = true;
        }

        return this.imageHolder.getImage();
    }
    
    public long getCreationTime() {
    	return timestamp;
    }
    
    public ElementSnapshot getElement() {
    	return dumpElement;
    }
    
    public long getSourceId() {
    	return sourceId;
    }
}
