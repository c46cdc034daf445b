/*
 * Accepts any file whose name ends in ".ipa", ignoring case. cleanUpOldIpas uses it to list the
 * original IPA directory, whose names decide which work-directory copies are deleted.
 */
package com.torlelin.device.ios.profile;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

class SystemIpaFilter implements FileFilter 
{
    final ProfileInstaller owner;
	SystemIpaFilter(ProfileInstaller _owner)
	{
		super();
		owner = _owner;
	}
	
	@Override
	public boolean accept(File pathname)  
	{
		String fileName = pathname.getName().toLowerCase(Locale.ROOT);
		return fileName.endsWith(".ipa");
	}
	 
}
