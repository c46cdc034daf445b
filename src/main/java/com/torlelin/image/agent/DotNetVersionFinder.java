/*
 * Finds the highest .NET Framework version directory under the Windows directory named by WINDIR
 * and returns it as a float. Directories passing VersionDirFilter have their leading vMAJOR.MINOR
 * parsed. A missing framework directory or no matching name yields -1.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DotNetVersionFinder {
	
	public static float getLatestDotNetVersion() {
		File frameworkDir = new File(System.getenv("WINDIR") + "\\Microsoft.Net\\Framework");
		
		if (frameworkDir.exists())
		{
			File[] fileList = frameworkDir.listFiles(new com.torlelin.image.agent.VersionDirFilter());
			float maxVersion = -1;


			Pattern pattern = Pattern.compile("v(\\d+\\.\\d+)");
			for (File file : fileList) {
				Matcher matcher = pattern.matcher(file.getName());
				if (matcher.find()) {
					// Only major and minor are parsed: "v4.0.30319" gives 4.0 and "v2.0.50727"
					// gives 2.0, so 4.0 is returned.
					float currentVersion = Float.parseFloat(matcher.group(1));
					if (currentVersion > maxVersion) {
						maxVersion = currentVersion;

					}
				}
			}

			return maxVersion;
		}
		return -1;
	}
	

}
