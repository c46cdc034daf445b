package com.torlelin.imagecache;

final class SoftSaveThread extends Thread {
    private SoftCachedImage owner;

    SoftSaveThread(SoftCachedImage currentOwner, String threadName) {
        super(threadName);
        this.owner = currentOwner;
    }

    /**
     * Swaps the strong image for a soft reference after saving. Nothing is enqueued, so the file
     * is removed only at exit or via removeFile.
     */
    public final void run() {
        if ((this.owner.recorder == null) || (this.owner.recorder.getImage() == null)) {
            return;
        }
        this.owner.recorder.save();
        this.owner.recorder.file.deleteOnExit();
        this.owner.fileRef = new SoftImageFile(this.owner.image, this.owner.recorder.file);
        this.owner.image = null;
    }
}
