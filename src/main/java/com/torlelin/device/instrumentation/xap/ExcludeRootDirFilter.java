/*
 * Accepts any file except one equal to the root given at construction, replacing the inherited
 * directory-only test.
 */
package com.torlelin.device.instrumentation.xap;

import java.io.File;

import org.apache.commons.io.filefilter.DirectoryFileFilter;

final class ExcludeRootDirFilter extends DirectoryFileFilter {

	private File rootDir;
	
	ExcludeRootDirFilter(File dir){
		rootDir = dir;
	}
	
	@Override
	public final boolean accept(File file) {
		if (file.equals(rootDir)){
			return false;
		}
		return true;
	}
}
