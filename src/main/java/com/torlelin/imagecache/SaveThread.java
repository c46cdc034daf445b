package com.torlelin.imagecache;

final class SaveThread extends Thread
{
  private CachedImage owner;
  
  SaveThread(CachedImage owner, String name)
  {
    super(name);
    this.owner = owner;
  }
  
  /**
   * Does nothing when imageFile has no image. The file is deleted at exit or, earlier, via the
   * phantom reference.
   */
  public final void run()
  {
    if ((this.owner.imageFile == null) || (this.owner.imageFile.getImage() == null)) {
      return;
    }
    this.owner.imageFile.save();
    this.owner.imageFile.file.deleteOnExit();
    this.owner.fileRef = new PhantomImageFile(this.owner, CachedImage.queue, this.owner.imageFile.file);
    // Dropped only after the file is saved, so getImage always has a source.
    this.owner.image = null;
    synchronized (CachedImage.pendingRefs) {
      CachedImage.pendingRefs.add(this.owner.fileRef);
    }
  }
}
