/*
 * Runs an endless daemon loop over CachedImage's cleanup queue: each enqueued ref has its file
 * deleted, is cleared and is removed from the shared list, and any error is logged before the loop
 * goes on.
 */
package com.torlelin.imagecache;

final class CleanupThread extends Thread {
	
	CleanupThread(String s){
		super(s);		
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				FileCacheRef ref = (FileCacheRef) CachedImage.cleanupQueue.remove();
				CachedImage.deleteCacheFile(ref);		
				ref.clear();
				synchronized (CachedImage.cacheRefs) {
					CachedImage.cacheRefs.remove(ref);
				}
			}
			catch (Throwable t) {
				CachedImage._log.error(t);
			}
		}
	}	
}
