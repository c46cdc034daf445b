/*
 * Saves the SavingImage's source image to file and marks the file for deletion at exit. It then
 * wraps the still-held in-memory image in a DiskImageRef and clears the direct field.
 */
package com.torlelin.imagecache;

import java.awt.image.BufferedImage;

class SavingImageThread extends Thread {
	final SavingImage owner;
 	
 	SavingImageThread( SavingImage owner, String name ) {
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
			owner.cacheRef = new DiskImageRef(owner.image, owner.imageFile.getFile());			
			owner.image = null;
		}
	}
}
