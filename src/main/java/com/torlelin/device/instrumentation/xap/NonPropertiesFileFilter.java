/*
 * Accepts every file whose name does not end in .properties, without the inherited regular-file
 * check.
 */
package com.torlelin.device.instrumentation.xap;

import java.io.File;

import org.apache.commons.io.filefilter.FileFileFilter;

final class NonPropertiesFileFilter extends FileFileFilter {
	@Override
	public final boolean accept(File file) {
		if (file.getName().endsWith(".properties")) {
			return false;
		}
		return true;
	}
}
