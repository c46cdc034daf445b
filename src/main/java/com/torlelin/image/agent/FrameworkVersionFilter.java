package com.torlelin.image.agent;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the version folders of the .NET Framework folder ("v2.0.50727", "v4.0.30319", ...).
 */
class FrameworkVersionFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory() && file.getName().startsWith("v");
	}
}
