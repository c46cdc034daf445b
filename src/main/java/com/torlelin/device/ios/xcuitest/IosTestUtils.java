/*
 * Static helpers for iOS app bundles and XCUITest runs: reading Info.plist, finding and marking
 * bundle executables, listing a runner's test methods, and a null check that throws
 * InternalException. parseTests reads the bundle's CFBundleExecutable, disassembles that binary
 * with otool from inside the bundle folder, and collects each suite and test method pair found in
 * the output. setExecutablesRecursively walks a folder tree and sets the execute bit on each
 * executable it can resolve through an Info.plist.
 */
package com.torlelin.device.ios.xcuitest;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ShellExecutor;
import com.torlelin.utils.OsType;
import com.torlelin.utils.CachedPattern;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class IosTestUtils {
	private static final Logger _log = Logger.getLogger(IosTestUtils.class);
	public static TestSelection parseTests(File bundle) {

		TestSelection selection = new TestSelection();

		String runnerExecutableName = readExecutableName(bundle);
		// The executable is named by a path relative to bundle, which is passed to ShellExecutor
		// as well.
		String otoolCommand = "otool -ov " + shellQuote("./" + runnerExecutableName);
		// The last argument makes the bundle folder the working directory; the whole otool output
		// comes back as one string that is scanned below.
		String otoolOutput = ShellExecutor.execute(otoolCommand, OsType.MACOSX, false, bundle);

		// matches "imp -[SuiteClass testMethod]" lines in the otool output
		Pattern methodPutter = CachedPattern.forPattern("(?m)^\\s*imp \\-\\[(\\w+) (test\\w+)\\]\\s*$").getPattern();
		Matcher e = methodPutter.matcher(otoolOutput);

		while (e.find()) {
			// A method listed twice for the same suite is kept once, because TestSelection stores
			// a set for each suite.
			selection.addTest(e.group(1), e.group(2));
		}
		return selection;

	}

	/**
	 * Tries the folder itself first and then recurses into every subdirectory. A folder with no
	 * Info.plist or no matching executable only logs a warning, so the walk still reaches nested
	 * bundles such as plug-ins.
	 */
	static void setExecutablesRecursively(File folder) {

		if (folder.isDirectory()) {
			try {
				setExecutable(findExecutable(folder));
			} catch (Exception ignored) {
				_log.warn(ignored);
			}
			Arrays.stream(folder.listFiles(File::isDirectory)).forEach(x -> setExecutablesRecursively(x));
		}
	}

	private static void setExecutable(File executable) {
		executable.setExecutable(true);

	}

	/**
	 * Candidates are tried in order: CFBundleExecutable, then the folder name without its last
	 * four characters (for example "Demo.app" becomes "Demo"), then CFBundleName. A missing key
	 * becomes the text "null" through String.valueOf, and the next candidate is tried when that
	 * file does not exist. A name shorter than four characters makes substring throw.
	 */
	static File findExecutable(File base) {
		NSDictionary plist = readInfoPlist(base);
		String executableName = String.valueOf(plist.objectForKey("CFBundleExecutable"));
		String bundleName = String.valueOf(plist.objectForKey("CFBundleName"));
		String baseName = base.getName();
		baseName = baseName.substring(0, baseName.length() - ".app".length());

		File executable = new File(base, executableName);
		if (!executable.exists()) {
			executable = new File(base, baseName);
		}

		if (!executable.exists()) {
			executable = new File(base, bundleName);
		}

		if (!executable.exists()) {
			throw new RuntimeException("Could not determine application executable name");
		}

		return executable;

	}

	/**
	 * Throws InternalException when Info.plist is absent or cannot be parsed, and also when its
	 * root is not a dictionary, because the failed cast is caught by the same handler.
	 */
	private static NSDictionary readInfoPlist(File appFolder) {
		File infoPlistFile = new File(appFolder, "Info.plist");

		if (!infoPlistFile.exists()) {
			throw new InternalException(null, "Failed to identify Info.plist", InternalException.INTERNAL_ERROR);
		}
		NSObject dict = null;
		try {
			dict = (NSObject) PropertyListParser.parse(infoPlistFile);
			return (NSDictionary) dict;
		} catch (Exception e) {
			throw new InternalException(e, "Could not parse " + infoPlistFile.getName(), InternalException.INTERNAL_ERROR);
		}

	}
	private static String readExecutableName(File bundle)
	{
		String executableName = String.valueOf(readInfoPlist(bundle).objectForKey("CFBundleExecutable"));
		_log.info("Executable Name for " + bundle + " is:" +executableName );
		// String.valueOf turns a missing key into the text "null"; it is turned back into a real
		// null here.
		if ("null".equals(executableName))
		{
			executableName = null;
		}
		return executableName;
	}

	// wraps a value in single quotes so the shell passes it as one literal argument
	private static String shellQuote(String value)
	{
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	static void assertNotNull(Object x, String message)
	{
		if (x == null)
		{
			throw new InternalException(null, message, InternalException.INTERNAL_ERROR);
		}
	}

}
