/*
 * Accepts files named *.ipa in any letter case; cleanOldIpas applies it to the originals folder.
 */
package com.torlelin.device.ios.profile;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

final class IpaCacheFilter implements FileFilter {
	@Override
	public final boolean accept(File pathname) {
		return pathname.getName().toLowerCase(Locale.ROOT).endsWith(".ipa");
	}

}
