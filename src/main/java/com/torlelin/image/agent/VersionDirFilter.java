/*
 * Accepts only directories whose whole name matches v, digits, a dot, digits and any tail, e.g.
 * "v4.0.30319" but not "v4" or a plain file.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.io.FileFilter;

final class VersionDirFilter implements FileFilter {
	@Override
	public boolean accept(File pathname) {
		if (pathname.isDirectory())
		{
			return pathname.getName().matches("v\\d+\\.\\d+.*");
		}
		return false;
	}
}
