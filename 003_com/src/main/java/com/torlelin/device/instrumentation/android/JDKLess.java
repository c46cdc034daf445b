/*
 * Starts a separate Java process with a given classpath and main class, and returns the process
 * together with its merged output as text. runJava looks for the java executable in a "jre/bin"
 * folder under the working directory and otherwise uses the running JVM's bin folder. runJarSigner
 * and runKeyTool call it with a fixed classpath folder under the working directory.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.OsUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JDKLess {
	
	/**
	 * Reads the child's output to its end before returning, so the call blocks until the child
	 * closes its output stream. It does not wait for or check the exit code; callers can use
	 * res.process for that.
	 */
	private static ProcessResult runJava(String classpath, String mainClass, String... arguments) throws IOException {
		List<String> args = new ArrayList<>();
		ProcessResult res = new ProcessResult();
		// prefer the bundled JRE, fall back to the running one
		File parent = new File(System.getProperty("user.dir"), "jre");
		parent = new File(parent, "bin");
		if (!parent.exists())
			parent = new File(System.getProperty("java.home"), "bin");
		File diffFile = new File(parent.getAbsolutePath(), (OsUtils2.isNonWindows() ? "java" : "java.exe"));
		args.add(diffFile.getAbsolutePath());
		if (classpath != null) {
			args.add("-cp");
			args.add(classpath);
		}
		args.add(mainClass);
		if (arguments != null)
			args.addAll(Arrays.asList(arguments));
		ProcessBuilder builder = new ProcessBuilder(args);
		// The child runs with the chosen bin folder as its working directory.
		builder.directory(parent);
		// The child inherits no environment variables at all.
		builder.environment().clear();
		// Merging stderr into stdout lets the single read loop below drain both streams, and the
		// text keeps them in the order they arrived.
		builder.redirectErrorStream(true);
		res.process = builder.start();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader tmpReader = new BufferedReader(
			new InputStreamReader(res.process.getInputStream(), "UTF-8"))) {
			String line = null;
			while ((line = tmpReader.readLine()) != null) {
				sb.append(line);
				// Every line ends with "\n", whatever the child's line endings were, so output
				// "a\r\nb" becomes "a\nb\n".
				sb.append("\n");
			}
		}
		res.result = sb.toString();
		return res;
	}	
	
	public static ProcessResult runJarSigner(String... arguments) throws IOException {
		return runJava(new File(new File(new File(new File(System.getProperty("user.dir")), "bin"), "adb"), "tags").getAbsolutePath(), "sunex.security.tools.JarSigner", arguments);
	}
	
	public static ProcessResult runKeyTool(String... arguments) throws IOException {
		return runJava(new File(new File(new File(new File(System.getProperty("user.dir")), "bin"), "adb"), "tags").getAbsolutePath(), "sunex.security.tools.KeyTool", arguments);
	}
	
	public static void main(String... args) throws IOException  {
		System.out.println(runJava("C:\\Users\\developer\\Desktop\\a.zip", "sun.security.tools.JarSigner"));
	}
}
