/*
 * Saves the owner's image to its temp file and marks that file for deletion at JVM exit. It then
 * holds the image only softly.
 */
package com.torlelin.imagecache;

final class SoftSaveThread extends Thread {
    private SoftCachedImage owner;

    SoftSaveThread(SoftCachedImage currentOwner, String threadName) {
        super(threadName);
        this.owner = currentOwner;
    }

    public final void run() {
        if ((this.owner.imageFile == null) || (this.owner.imageFile.getImage() == null)) {
            return;
        }
        this.owner.imageFile.save();
        this.owner.imageFile.file.deleteOnExit();
        // fileRef is set before image is nulled, so getImage never finds both unset.
        this.owner.fileRef = new SoftImageFile(this.owner.image, this.owner.imageFile.file);
        this.owner.image = null;
    }
}
