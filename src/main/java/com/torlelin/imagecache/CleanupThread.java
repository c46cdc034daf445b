package com.torlelin.imagecache;

final class CleanupThread extends Thread
{
  CleanupThread(String paramString)
  {
    super(paramString);
  }
  
  /**
   * Blocks until a phantom reference is enqueued, then deletes its file, clears it and drops it
   * from pendingRefs. Errors are logged so the loop keeps running.
   */
  public final void run()
  {
    while (true)
    {
      try
      {
        CachedFile localCachedFile = (CachedFile)CachedImage.queue.remove();
        CachedImage.deleteFile(localCachedFile);
        localCachedFile.clear();
        synchronized (CachedImage.pendingRefs) {
          CachedImage.pendingRefs.remove(localCachedFile);
        }
      }
      catch (Throwable localThrowable)
      {
        CachedImage._log.error(localThrowable);
      }
    }
  }
}
