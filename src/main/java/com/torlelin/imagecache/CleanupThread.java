/*
 * A daemon loop that blocks on CachedImage.queue. For each reference enqueued, it deletes the
 * file, clears the reference and drops it from pendingRefs, so the reference itself can then be
 * collected. Errors are logged and the loop carries on.
 */
package com.torlelin.imagecache;

final class CleanupThread extends Thread
{
  CleanupThread(String name)
  {
    super(name);
  }
  
  public final void run()
  {
    while (true)
    {
      try
      {
        CachedFile fileRef = (CachedFile)CachedImage.queue.remove();
        CachedImage.deleteFile(fileRef);
        fileRef.clear();
        synchronized (CachedImage.pendingRefs) {
          CachedImage.pendingRefs.remove(fileRef);
        }
      }
      catch (Throwable t)
      {
        CachedImage._log.error(t);
      }
    }
  }
}
