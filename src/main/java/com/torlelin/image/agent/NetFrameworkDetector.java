/*
 * Finds the newest .NET Framework version by scanning the framework directory under WINDIR.
 */
package com.torlelin.image.agent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetFrameworkDetector {
	
	 /**
	 * @return The newest NET Framework version as a number, or -1 if no framework was found
	 */
	public static float getNetFrameworkVersion() {
		 File dir = new File(System.getenv("WINDIR") + "\\Microsoft.Net\\Framework");
		 if (!dir.exists()) {
			 return -1;
		 }
		 File[] directories = dir.listFiles(new FrameworkVersionFilter());
		 float newestFramework = -1;
		 // Takes the major.minor part of names like "v4.0.30319" (giving 4.0) and keeps the
		 // largest as a float, so 4.0 beats 3.5; names without a match are skipped.
		 Pattern versionPattern = Pattern.compile("v(\\d+\\.\\d+)");
	     for (File dirPath : directories)
	     {
	    	 Matcher versionMatcher = versionPattern.matcher(dirPath.getName());
	    	 if (versionMatcher.find()) {
	    		 float netFramework = Float.parseFloat(versionMatcher.group(1));
				if (netFramework > newestFramework) {
					newestFramework = netFramework;
				}
	    	 }
	     }
		 return newestFramework;
	 }
}
