/*
 * Windows variant that runs commands through the bash in user.dir/bin/cygwin/bin and names the
 * executable adb.exe.
 */
package com.torlelin.utils;

import java.io.File;

class WindowsAdb extends Adb {
	
	private final File cygwinBinDir;
	
	WindowsAdb(){
		super(); //this will create adbDir
		cygwinBinDir = new File(new File(new File(System.getProperty("user.dir"), "bin"), "cygwin"), "bin");
	}
	
	@Override
	public Process startProcess (ProcessBuilder pb){
		// For example, [adb, devices] becomes [<cygwin bin>\bash, -f, adb, devices]; tryStart
		// returns null if launching fails.
		prependArgs(pb, new File(cygwinBinDir, "bash").getAbsolutePath());
		return tryStart(pb);
	}
	
	@Override
	protected String getExecutableName(){
		return "adb.exe";
	}
}
