/*
 * Orders files by length, largest first, so the first element after sorting is the longest file.
 */
package com.torlelin.image.agent.report;

import java.io.File;
import java.util.Comparator;

final class FileSizeComparator implements Comparator {
	
	@Override
	public final int compare(Object arg0, Object arg1) {
		File f0 = (File) arg0;
		File f1 = (File) arg1;
		long diff = f1.length() - f0.length();
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}
}
