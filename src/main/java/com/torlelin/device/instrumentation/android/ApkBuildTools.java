/*
 * Drives the Android command-line tools (apktool, aapt, zipalign, keytool and jarsigner) to unpack
 * an APK into a directory, rewrite its manifest DOM, rebuild it, align and sign it, and read its
 * package and launcher activity. The tools are looked up under bin/adb of the JVM working
 * directory, and java and keytool under java.home/bin. The apktool and aapt calls go through
 * runProcess or runProcessWithEnv, which start the process and drain its merged output into a
 * ProcessResult. The apktool callers then wait for the exit code and turn a non-zero code into an
 * exception. Checked exceptions leave through sneakyThrow undeclared.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.config.AppConfig;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.executor.ProcessManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApkBuildTools {
	private static Logger _log = Logger.getLogger(ApkBuildTools.class);

	/**
	 * Tool paths resolve against the directory the JVM was started from, so launching from
	 * elsewhere changes where bin/adb is looked for.
	 */
	private static File getWorkingDir() {
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * The folder is created on first call and returned whether or not it already existed.
	 */
	public static File getApkDir() {
		File res = new File(AppConfig.getConfigDir(), "apk");
		if (!res.exists()) {
			res.mkdirs();
		}
		return res;
	}

	public static File createTempDir() throws IOException {
		// The nanoTime suffix makes the name unique; the placeholder file is deleted and a
		// directory is made at the same path, and each failure raises IOException.
		File dir = File.createTempFile("temp", Long.toString(System.nanoTime()));
		if (!(dir.delete()))
			throw new IOException("Could not delete temp file: " + dir.getAbsolutePath());
		if (!(dir.mkdir()))
			throw new IOException("Could not create temp directory: " + dir.getAbsolutePath());
		return dir;
	}

	/**
	 * Child Java tools run on the same runtime as this JVM; Windows needs the .exe suffix.
	 */
	private static File getJavaExecutable() {
		File binDir = new File(System.getProperty("java.home"), "bin");
		if (OsUtils.isWindows()) {
			return new File(binDir, "java.exe");
		} else {
			return new File(binDir, "java");
		}
	}

	private static File getApktoolJar() {
		File libdir = new File(new File(getWorkingDir(), "bin"), "adb");
		return new File(libdir, "apktool.jar");
	}

	private static File getApktoolJarPath() {
		File libdir = new File(new File(getWorkingDir(), "bin"), "adb");
		return new File(libdir, "apktool.jar");
	}

	private static File getAaptExecutable() {
		File libdir = new File(new File(getWorkingDir(), "bin"), "adb");
		if (OsUtils.isWindows()) {
			return new File(libdir, "aapt.exe");
		} else {
			return new File(libdir, "aapt");
		}
	}

	/**
	 * Only the path is built; the file's existence is not checked.
	 */
	public static File getAdbTagFile() {
		File libdir = new File(new File(getWorkingDir(), "bin"), "adb");
		return new File(libdir, "a.tag");
	}

	public static ProcessResult runProcess(File dir, long maxWait, String... cmd) {
		return runProcessWithEnv(dir, maxWait, Collections.<String, String>emptyMap(), cmd);
	}

	/**
	 * Extra variables are layered over the inherited environment, and stderr is merged into stdout
	 * so that a single stream holds all output.
	 */
	private static ProcessResult runProcessWithEnv(File dir, long maxWait, Map<String, String> addEnv, String... cmd) {
		ProcessResult res = new ProcessResult();

		try {
			final ProcessBuilder pb = new ProcessBuilder(cmd);

			pb.directory(dir);
			pb.environment().putAll(addEnv);
			pb.redirectErrorStream(true);
			res.process = pb.start();

			// With maxWait > 0, a ProcessKiller destroys the process after maxWait milliseconds,
			// which ends the read loop below; with 0 the read can block as long as the tool runs.
			if (maxWait > 0) {
				ProcessManager.getInstance().scheduleDelayed("Kill process after " + maxWait, new ProcessKiller(res), maxWait,
						TimeUnit.MILLISECONDS);
			}
			final StringBuilder out = new StringBuilder();
			// Reading stops only at end of stream, so this returns once the process has closed its
			// output, not necessarily after it has exited; callers still call waitFor for the exit
			// code.
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(res.process.getInputStream(), "UTF-8"));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				out.append(line);
				out.append("\n");
			}
			bufferedReader.close();
			res.result = out.toString();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return res;
	}

	/**
	 * Runs apktool "d" on the APK into a fresh temp directory and returns that directory; the
	 * caller owns it and may remove it with deleteFiles.
	 */
	public static File decompileApk(File apkFile, boolean noSources, boolean matchPermission) {
		try {
			File baseDir = createTempDir();
			_log.debug("decompile dir: " + baseDir);

			List<String> args = new ArrayList<String>();
			args.add(getJavaExecutable().getAbsolutePath());
			args.add("-jar");
			args.add(getApktoolJar().getAbsolutePath());
			args.add("d");
			if (matchPermission) {
				args.add("-m");
			}

			if (noSources) {
				args.add("-s");
			}

			// Forces output into baseDir even though createTempDir has already created it.
			args.add("-f");

			// -p for override custom framework
			args.add("-p");
			args.add(new File(new File(System.getProperty("user.dir"), "bin"), "adb").getAbsolutePath());

			args.add("-o");
			args.add(baseDir.getAbsolutePath());
			args.add(apkFile.getAbsolutePath());

			// Runs in bin/adb with no timeout (maxWait 0).
			ProcessResult result = runProcess(getApktoolJar().getParentFile(), 0, args.toArray(new String[0]));

			// On a non-zero exit the tool output is logged before the failure is raised.
			if (result.process.waitFor() != 0) {
				_log.info(result.result);
				throw new IOException("Process Failed");
			}

			return baseDir;
		} catch (IOException | InterruptedException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Runs apktool "b" on baseDir and writes the result to a new temp .apk whose path is returned.
	 */
	public static File buildApk(File baseDir, boolean buildTest) {
		try {
			File tmpApk = File.createTempFile("app", ".apk");
			_log.info("apk tmp: " + tmpApk);

			Map<String, String> env = new HashMap<String, String>();

			if (OsUtils.isUnix()) {
				String path = System.getenv("PATH");
				// On Unix, "./" is put first in PATH so that executables in the child's working
				// directory (bin/adb) are found by bare name.
				env.put("PATH",  "./" + ":" + path);
			}

			ProcessResult result;
			// The two branches differ only in argument order: buildTest puts the source directory
			// before the -p and -o options, and the other branch puts it last.
			if (buildTest){
				result = runProcessWithEnv(getApktoolJar().getParentFile(), 0, env, getJavaExecutable().getAbsolutePath(), "-jar", getApktoolJarPath()
						.getAbsolutePath(), "b", baseDir.getAbsolutePath(), "-p", new File(new File(System.getProperty("user.dir"), "bin"),
								"adb").getAbsolutePath(), "-o", tmpApk.getAbsolutePath());
			}else {
				result = runProcessWithEnv(getApktoolJar().getParentFile(), 0, env, getJavaExecutable().getAbsolutePath(), "-jar", getApktoolJar()
						.getAbsolutePath(), "b", "-p", new File(new File(System.getProperty("user.dir"), "bin"), "adb").getAbsolutePath(), "-o",
						tmpApk.getAbsolutePath(), baseDir.getAbsolutePath());
			}
			String res = result.result;

			try {
				if (result.process.waitFor() != 0) {
					_log.error(res);
					throw new IOException("Process Failed");
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag before the InterruptedException is rethrown
				// unchecked.
				Thread.currentThread().interrupt();
				throw sneakyThrow(e);
			}

			return tmpApk;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Adds the WAKE_LOCK, INTERNET and DISABLE_KEYGUARD uses-permission elements that are missing
	 * under the first manifest element, and returns true if at least one was added. For example, a
	 * manifest that lists only INTERNET gains two elements and the method returns true.
	 */
	public static boolean addRequiredPermissions(Document doc) {
		try {
			NodeList nl = doc.getElementsByTagName("manifest");
			Element manifest = null;

			for (int i = 0; i < nl.getLength(); ++i) {
				if (nl.item(i) instanceof Element) {
					manifest = (Element) nl.item(i);
					break;
				}
			}

			if (manifest == null) {
				throw new IOException("Failed to identify manifest in document");
			}

			// Each flag starts true and means "still to be added"; it is cleared when a matching
			// uses-permission child is found.
			boolean foundWake = true;
			boolean foundInet = true;
			boolean foundDis = true;

			nl = manifest.getChildNodes();

			for (int i = 0; i < nl.getLength(); ++i) {
				if (nl.item(i) instanceof Element) {
					Element node = (Element) nl.item(i);

					if ("uses-permission".equals(node.getTagName())) {
						// The literal "android:name" is matched as an attribute name, not resolved
						// through the Android namespace.
						String attr = node.getAttribute("android:name");
						if (attr != null) {
							if ("android.permission.WAKE_LOCK".equals(attr)) {
								foundWake = false;
							} else if ("android.permission.INTERNET".equals(attr)) {
								foundInet = false;
							} else if ("android.permission.DISABLE_KEYGUARD".equals(attr)) {
								foundDis = false;
							}
						}
					}
				}
			}

			// New elements are appended after the existing children of manifest.
			boolean addedAny = false;

			if (foundWake) {
				addedAny = true;
				Element permission = doc.createElement("uses-permission");
				permission.setAttribute("android:name", "android.permission.WAKE_LOCK");
				manifest.appendChild(permission);
			}

			if (foundInet) {
				addedAny = true;
				Element permission = doc.createElement("uses-permission");
				permission.setAttribute("android:name", "android.permission.INTERNET");
				manifest.appendChild(permission);
			}

			if (foundDis) {
				addedAny = true;
				Element permission = doc.createElement("uses-permission");
				permission.setAttribute("android:name", "android.permission.DISABLE_KEYGUARD");
				manifest.appendChild(permission);
			}

			return addedAny;
		} catch (IOException exp) {
			throw sneakyThrow(exp);
		}
	}

	/**
	 * Reads package and launcher activity from aapt "dump badging" output and falls back to the
	 * "xmltree" dump of AndroidManifest.xml. Throws IOException if neither source yields both
	 * values.
	 */
	public static AppInfo readApkInfo(File apkFile) throws IOException {

		ProcessResult result = runProcess(getApktoolJarPath().getParentFile(), 0, getAaptExecutable().getAbsolutePath(), "d", "badging",
				apkFile.getAbsolutePath());

		AppInfo i = new AppInfo();

		for (String s : result.result.split("\n")) {
			// Case-insensitive: any output line containing both "uses-feature" and "watch" marks
			// the app as a watch app.
			if (s.toLowerCase().contains("uses-feature") && s.toLowerCase().contains("watch")) {
				i.isWatch = true;
			}
		}

		String input = result.result;

		i.hasInternetPermission = true;
		// Internet permission is assumed when the output names no permission at all; it is false
		// only when some android.permission appears but INTERNET does not.
		if (input.indexOf("android.permission") >= 0 && input.indexOf("android.permission.INTERNET") < 0) {
			i.hasInternetPermission = false;
		}

		Pattern p = Pattern.compile("package:\\s+.*name=\\'([^']*)\\'");
		Matcher m = p.matcher(input);

		if (m.find()) {
			i.packageName = m.group(1);

			p = Pattern.compile("launchable activity\\s+.*name=\\'([^']*)\\'");
			m = p.matcher(input);

			if (m.find()) {
				i.activityName = m.group(1);
				// A fully qualified activity inside the package is shortened to its dotted suffix;
				// for example, package com.a with activity com.a.Main becomes ".Main".
				if (i.activityName.startsWith(i.packageName + ".")) {
					i.activityName = i.activityName.substring(i.packageName.length());
				}
				return i;
			} 

			// Tries the "launchable-activity:" spelling when the spaced form is absent.
			p = Pattern.compile("launchable-activity:\\s+.*name=\\'([^']*)\\'");
			m = p.matcher(input);

			if (m.find()) {
				i.activityName = m.group(1);
				if (i.activityName.startsWith(i.packageName + ".")) {
					i.activityName = i.activityName.substring(i.packageName.length());
				}
				return i;
			} 
		}

		// Reached when badging gave no package or no launchable activity; the new AppInfo keeps
		// only isWatch and hasInternetPermission.
		result = runProcess(getApktoolJarPath().getParentFile(), 0, getAaptExecutable().getAbsolutePath(), "d", "xmltree", apkFile.getAbsolutePath(),
				"AndroidManifest.xml");

		AppInfo badgingInfo = i;
		i = new AppInfo();
		i.isWatch = badgingInfo.isWatch;
		i.hasInternetPermission = badgingInfo.hasInternetPermission;

		input = result.result;

		p = Pattern.compile("package=\"([^\"]*)\"");
		m = p.matcher(input);

		if (m.find()) {
			i.packageName = m.group(1);

			// Splitting on "E: activity" yields one chunk per activity element, and the first
			// chunk that mentions the LAUNCHER category is taken.
			String[] lines = input.split("E\\:\\s+activity");
			for (String line : lines) {
				if (line.contains("android.intent.category.LAUNCHER")) {
					p = Pattern.compile("android:name\\(.*\\)\\=\"([^\"]*)\"");
					m = p.matcher(line);
					if (m.find()) {
						i.activityName = m.group(1);
						if (i.activityName.startsWith(i.packageName + ".")) { // keep only the part after the package name
							i.activityName = i.activityName.substring(i.packageName.length());
						}
						return i;
					} else {
						// Only the first launcher chunk is tried; if it has no android:name match,
						// the search ends here.
						throw new IOException("Failed to identify package or main activity");
					}
				}
			}

			throw new IOException("Failed to identify package or main activity");
		} else {
			throw new IOException("Failed to identify package or main activity");
		}
	}

	/**
	 * Creates the keystore first if it is absent. The argument list has no executable, and
	 * JDKLess.runJarSigner receives it as it stands.
	 */
	public static void signApk(String alias, File keystore, String pass, String keypass, String apkFilePath) {
		try {
			if (!keystore.exists()) {
				createDebugKeystore(keystore);
			}

			String[] cmd = { "-keystore", keystore.getAbsolutePath(), "-digestalg", "SHA1", "-sigalg", "MD5withRSA", "-storepass", pass, "-keypass",
					keypass, alias, apkFilePath };
			// joinCommand masks both passwords in this log line.
			_log.info("Running jarsigner\nCommand line: " + joinCommand(cmd));

			_log.info("jarsigner finished with following output:");
			ProcessResult result = JDKLess.runJarSigner(cmd);

			// On failure the tool output goes to System.err and a RuntimeException is raised.
			if (result.process.waitFor() != 0) {
				System.err.println(result.result);
				throw new RuntimeException(
						"Failure. Application signing has failed. Please verify that the JDK installed on the machine is version 7.");
			}
		} catch (IOException | InterruptedException e) {
			throw sneakyThrow(e);
		}
	}

	// create certificate request file

	public static void createCertRequest(File keystore, String pass, String keypass, String alias) {
		try {
			// On success the certificate request text in result.result is not used; it is printed
			// only on a non-zero exit.
			String[] cmd = { "-certreq", "-keystore", keystore.getAbsolutePath(), "-storepass", pass, "-keypass", keypass, "-alias", alias };

			_log.info("Running keytool\nCommand line: " + joinCommand(cmd));

			_log.info("jarsigner finished with following output:");
			ProcessResult result = JDKLess.runKeyTool(cmd);
			if (result.process.waitFor() != 0) {
				System.err.println(result.result);
				throw new RuntimeException("The keystore file you provided doesn't match the given alias or password.");
			}
		} catch (IOException | InterruptedException e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Parent directories are created even when the keystore already exists, and an existing file
	 * is kept unchanged.
	 */
	public static void createDebugKeystore(File keystore) {
		keystore.getParentFile().mkdirs();

		if (keystore.exists()) {
			return;
		}

		String keytoolName;
		if (OsUtils.isWindows()) keytoolName = "keytool.exe";
		else keytoolName = "keytool";
		// keytool sits next to the java executable in java.home/bin.
		File keytool = new File(getJavaExecutable().getParentFile(), keytoolName);
		String[] cmd = new String[] { keytool.getAbsolutePath(), "-genkey", "-v", "-storepass", "android", "-keystore", keystore.getAbsolutePath(),
				"-alias", "androiddebugkey", "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000", "-dname", "CN=Android Debug,O=Android,C=US",
				"-keypass", "android" };
		// execToString returns null when the command cannot start, and then that null is what gets
		// logged.
		_log.info(execToString(keytool.getParentFile(), cmd));
	}

	/**
	 * Replaces the token after -storepass or -keypass with asterisks; for example,
	 * {"-storepass","x","a"} becomes "-storepass **** a " with a trailing space.
	 */
	private static String joinCommand(String[] commands) {
		StringBuilder sb = new StringBuilder();
		String previous = null;
		for (String c : commands) {
			// passwords are not written to the log
			boolean secret = "-storepass".equals(previous) || "-keypass".equals(previous);
			sb.append((secret ? "****" : c) + " ");
			previous = c;
		}
		return sb.toString();
	}

	/**
	 * Runs zipalign from bin/adb/js with 4-byte alignment; -f lets it overwrite toPath.
	 */
	public static void zipAlign(String filePath, String toPath) {
		String[] cmd = null;
		File zipalignfolder = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), "js");
		if (OsUtils.isUnix()) {
			cmd = new String[] { zipalignfolder.getAbsolutePath() + "/zipalign", "-f", "4", filePath, toPath, };
		} else {
			cmd = new String[] { zipalignfolder.getAbsolutePath() + "/zipalign.exe", "-f", "4", filePath, toPath, };
		}
		try {
			_log.info("Running zipalign\nCommand line: " + joinCommand(cmd));
			Process p = Runtime.getRuntime().exec(cmd);

			// The exit code is not checked; stderr and stdout are read only after exit, then
			// logged and closed.
			p.waitFor();
			InputStream err = p.getErrorStream();
			InputStream std = p.getInputStream();
			_log.info("zipalign finished with following output:");
			String errOutput = IOUtils.toString(err);
			String out = IOUtils.toString(std);
			_log.info(errOutput);
			_log.info(out);
			IOUtils.closeQuietly(err);
			IOUtils.closeQuietly(std);
			IOUtils.closeQuietly(p.getOutputStream());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * With android.change.package set to "true", com.x becomes test.com.x; otherwise it becomes
	 * com.x.test.
	 */
	public static String getTestPackageName(String packageName) {

		boolean useProtocol = "true".equals(AppConfig.getInstance().getProperty("android.change.package"));
		return useProtocol ? ("test." + packageName) : (packageName + ".test");
	}

	/**
	 * Moves the manifest to the test package name and points the first instrumentation element at
	 * the original package. For example, com.x gives package com.x.test and targetPackage com.x.
	 */
	public static void setManifestPackage(Document doc, String packageName) throws IOException {
		NodeList nl = doc.getElementsByTagName("manifest");
		Element manifest = null;

		for (int i = 0; i < nl.getLength(); ++i) {
			if (nl.item(i) instanceof Element) {
				manifest = (Element) nl.item(i);
				break;
			}
		}

		if (manifest == null) {
			throw new IOException("Failed to identify manifest in document");
		}

		manifest.setAttribute("package", getTestPackageName(packageName));
		nl = manifest.getElementsByTagName("instrumentation");

		for (int i = 0; i < nl.getLength(); ++i) {
			if (nl.item(i) instanceof Element) {
				Element instrumentation = (Element) nl.item(i);
				instrumentation.setAttribute("android:targetPackage", packageName);
				return;
			}
		}

		// Also reached when the manifest has no instrumentation element, after the package
		// attribute has already been changed.
		throw new IOException("Unable to identify instrumentation node");
	}

	/**
	 * Unpacks baseDir into a new temp directory, then unpacks bin/adb/out.post into the same
	 * directory second.
	 */
	public static File copyWithPostResources(File baseDir) throws IOException {
		File tmpDir = createTempDir();
		FileUtils.unzip(baseDir, tmpDir, true);

		File resDir = new File(new File(new File(AppConfig.getUserDir(), "bin"), "adb"), "out.post");
		FileUtils.unzip(resDir, tmpDir, false);

		return tmpDir;
	}

	/**
	 * Packs the directory into a new temp .apk; the caller owns the returned file.
	 */
	public static File zipToTempApk(File baseDir) {
		try {
			File tmpApk = File.createTempFile("app", ".apk");
			_log.debug("apk post resource: " + tmpApk.getAbsolutePath());
			FileUtils.zip(baseDir, tmpApk);

			return tmpApk;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * A null array and null or missing entries are skipped. A directory that fails to delete only
	 * prints a stack trace, and the loop goes on with the next entry.
	 */
	public static void deleteFiles(File... files) {
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file == null || !file.exists()) {
				continue;
			}
			if (file.isFile()) {
				file.delete();
			} else {
				try {
					org.apache.commons.io.FileUtils.deleteDirectory(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Reads until end of stream without waiting for exit; any failure is logged and yields null.
	 */
	private static String execToString(File dir, String... cmd) {
		String result = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			pb.directory(dir);
			Process process = pb.start();
			InputStream inputStream = process.getInputStream();
			StringBuffer resultBuf = new StringBuffer();
			int c;
			// Each byte becomes one char, with no charset decoding.
			while ((c = inputStream.read()) != -1) {
				resultBuf.append((char) c);
			}

			inputStream.close();
			result = resultBuf.toString();

		} catch (Exception e) {
			_log.error("Cannot execute", e);
		}

		return result;
	}

	/**
	 * Starts the command on a CapturingProcessThread and polls it up to 10 times, joining for up
	 * to 1000 ms each time. It returns early once the thread ends or some stderr text has arrived,
	 * so it waits about 10 seconds at most.
	 */
	public static ProcessResult runProcessWaitingForOutput(File dir, String... cmd) {
		Map<String, String> addEnv = Collections.<String, String>emptyMap();
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(dir);
		pb.environment().putAll(addEnv);
		CapturingProcessThread capture = new CapturingProcessThread(pb);
		capture.start();
		long t0 = System.currentTimeMillis();
		for (int i=0; i<10;i++) {
			if (!capture.isAlive()) break;
			else {
				ProcessResult out = capture.getOutput();
				// A snapshot taken before the thread has started the process can have process
				// still null.
				if (!out.result.isEmpty()) break;
				try {
					capture.join(1000);
				}catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		long t1 = System.currentTimeMillis();
		ApkBuildTools._log.info("runCodedUITest() waited "+((t1-t0))+"ms.");
		return capture.getOutput();
	}

	// rethrows a checked exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Call sites infer T as RuntimeException, so the unchecked cast lets a checked exception
		// propagate undeclared; the return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
