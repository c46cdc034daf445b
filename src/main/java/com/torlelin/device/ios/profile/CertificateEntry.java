/*
 * Holds one certificate string in memory until spillToDisk swaps it for a CertificateEntryOnDisk.
 * toString reads through whichever object is currently held, so callers get the same text either
 * way.
 */
package com.torlelin.device.ios.profile;

import java.util.concurrent.atomic.AtomicReference;

class CertificateEntry {
    private final AtomicReference<Object> value;

    CertificateEntry(String value){
        this.value = new AtomicReference<>(value);
    }

    public String toString(){
        return value.toString();
    }

    /**
     * Synchronized so concurrent calls cannot both write a file; a later call sees the on-disk
     * holder and returns at once.
     */
    synchronized final void spillToDisk(){
        if(value.get() instanceof CertificateEntryOnDisk){
            // already done
            return;
        }
        try {
            value.set(new CertificateEntryOnDisk(toString()));
        } catch (Exception ignore) {
            // keep the value in memory
        }


    }
}
