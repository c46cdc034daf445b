/*
 * Background save started by the CachedImage constructor. When the recorder has a source image, it
 * writes that image to file and marks the file for deletion at exit. It then registers a
 * TempFileRef on the cleanup queue, clears the in-memory image and adds the ref to the shared
 * list.
 */
package com.torlelin.imagecache;

import java.awt.image.BufferedImage;

class ImageSaveThread extends Thread {
	
	final CachedImage owner;
 	
 	ImageSaveThread( CachedImage owner, String name ){
		super( name );
		this.owner = owner;
	}
 	
 	@Override
 	public void run(){
		if (owner.imageFile == null)	return;
		BufferedImage img = owner.imageFile.getSourceImage();
		if (img != null)
		{
			owner.imageFile.saveToFile();
			owner.imageFile.getFile().deleteOnExit();
			owner.cacheRef = new TempFileRef(owner, CachedImage.cleanupQueue , owner.imageFile.getFile());			
			owner.image = null;
            synchronized (CachedImage.cacheRefs) {
                CachedImage.cacheRefs.add(owner.cacheRef);
            }
		}
	}
}
