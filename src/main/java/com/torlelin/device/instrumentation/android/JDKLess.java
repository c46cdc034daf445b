/*
 * Runs Java tool classes in a separate JVM, preferring a jre folder under the working directory
 * and otherwise the running JVM's home.
 */
package com.torlelin.device.instrumentation.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.torlelin.utils.OsUtils;

public class JDKLess {
	
	
	/**
	 * Blocks until the child closes its output: stderr is merged into stdout so one reader drains
	 * both and the child cannot stall on a full pipe. The child starts in the bin folder with an
	 * empty environment, and the process is returned without waiting for its exit code.
	 */
	private static ProcessResult runJava(String classPath, String className, String... props) throws IOException {
		List<String> commandLine = new ArrayList<String>();
		ProcessResult res = new ProcessResult();
  	    File binFolder = new File(new File(System.getProperty("user.dir"), "jre"), "bin");
		if (!binFolder.exists()) {
		    binFolder = new File(new File(System.getProperty("java.home")), "bin");
		}
		commandLine.add(new File(binFolder.getAbsolutePath(), 
				OsUtils.isUnix() ? "java" : "java.exe").getAbsolutePath());
		if (classPath != null) {
			commandLine.add("-cp");
			commandLine.add(classPath);
		}
		commandLine.add(className);
		if (props != null) {
			commandLine.addAll(Arrays.asList(props));
		}
		ProcessBuilder pb = new ProcessBuilder(commandLine);
		pb.directory(binFolder);
		pb.environment().clear();
		pb.redirectErrorStream(true);
		res.process = pb.start();
		StringBuilder sb = new StringBuilder();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(res.process.getInputStream(), "UTF-8"));
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	    	sb.append(line).append("\n");
	    }
	    reader.close();
	    res.result = sb.toString();
	    return res;
	}
	
	public static ProcessResult runJarSigner(String... props) throws IOException {
  	      // Both tool launchers use the bin/adb/tags file under the working directory as the
  	      // classpath.
  	      return runJava(new File(new File(new File(new File(System.getProperty("user.dir")), "bin"), "adb"), "tags").getAbsolutePath(),
  	    		         "sunex.security.tools.JarSigner",
  	    		         props);
	}
	
	public static ProcessResult runKeyTool(String... props) throws IOException {
  	      return runJava(new File(new File(new File(new File(System.getProperty("user.dir")), "bin"), "adb"), "tags").getAbsolutePath(),
  	    		             "sunex.security.tools.KeyTool",
  	    		             props);
	}
	
	public static void main(String... args) throws IOException {
		System.out.println(runJava("C:\\Users\\developer\\Desktop\\a.zip",
        		"sun.security.tools.JarSigner"));
	}

}
