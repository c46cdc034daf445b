/*
 * Manages Android emulators on the local machine. It finds the SDK's emulator and avdmanager
 * binaries through ANDROID_HOME, reads AVD definitions from the .ini files in the AVD folder, and
 * starts, tracks, stops and clones emulators. startEmulator reserves a console/adb port pair in
 * usedPorts, launches the emulator process and records it in runningEmulators under its adb name.
 * killEmulatorProcess later frees that pair and drops the entry, so a port pair is reused only
 * after its emulator has been killed through this class. Short external commands go through
 * runCommand, which reads their output on the shared executor and gives up after a timeout.
 */
package com.torlelin.device.android.emulator;

import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.android.adbUtils.ADBCommand.Emu;
import com.torlelin.device.android.AdbShellRunner;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmulatorUtils {

	static Logger _log = LoggerFactory.getLogger(EmulatorUtils.class);

	public static final String userHomeProperty = "user.home";
	public static final String androidSdkHomeEnv = "ANDROID_SDK_HOME";
	/**
	 * Appended either to ANDROID_SDK_HOME or to user.home by getAvdFolder, always with forward
	 * slashes.
	 */
	public static final String avdFolderSuffix = "/.android/avd";
	public static final String androidHomeEnv = "ANDROID_HOME";
	public static final String emulatorExeSuffix = "/tools/emulator.exe";
	public static final String emulatorSuffix = "/tools/emulator";
	public static final String avdManagerBatSuffix = "/tools/bin/avdmanager.bat";
	public static final String avdManagerSuffix = "/tools/bin/avdmanager";
	public static final String userProfileEnv = "USERPROFILE";

	/**
	 * First console port tried by allocatePort; each emulator also takes the next port up for adb.
	 */
	public static final int defaultConsolePort = 5554;

	/**
	 * Only the write side is taken, by allocatePort and releasePort, so the check-then-add on
	 * usedPorts cannot interleave between two threads.
	 */
	private static ReadWriteLock portLock = new ReentrantReadWriteLock(false);
	/**
	 * Holds both the console port and the adb port of each emulator started here; ports held by
	 * other programs are not listed and are found by probing instead.
	 */
	private static Set<Integer> usedPorts = new ConcurrentSkipListSet<>();

	/**
	 * Maps an emulator's adb name to its process; startEmulator adds entries and
	 * killEmulatorProcess removes them, and stopEmulator and getRunningAvdEmulators only see
	 * emulators present here.
	 */
	@com.torlelin.debug.annotations.TrackedState
	private static Map<String, EmulatorProcess> runningEmulators = new ConcurrentHashMap<>();

	/**
	 * The cached pool adds threads as needed: runCommand uses one reader per command, each started
	 * emulator holds one ProcessOutputLogger, and main submits its start/kill tasks here.
	 */
	private static ExecutorService executor = Executors
			.newCachedThreadPool(new NamedThreadFactory("EmulatorExecutor-"));

	public static boolean directoryExists(String directoryPath) {
		File directory = new File(directoryPath);
		return directory.exists() && directory.isDirectory();
	}
	
	/**
	 * Needs an existing regular file with execute permission for this JVM; a directory or a
	 * non-executable file gives false, which makes getEmulatorPath and getAvdManagerPath throw.
	 */
	public static boolean isExecutableFile(String filePath) {
		File exeFile = new File(filePath);
		return exeFile.exists() && exeFile.isFile() && exeFile.canExecute();
	}
	
	// Creates an empty .emulator_console_auth_token file in the user's home folder
	private static void createAuthTokenFile() {
		// On macOS, opening the PrintWriter creates the file or truncates it to zero length, and
		// the empty body just closes it again; a FileNotFoundException is ignored.
		if (OsUtils2.isMacOs()) {
			File authTokenFile = getAuthTokenFile();
			if (authTokenFile == null) {
				return;
			}
			try (PrintWriter writer = new PrintWriter(authTokenFile)) {
			} catch (FileNotFoundException e) {
			}
		} else {
			// Elsewhere the file is created by a cmd.exe redirect of nul; exec returns without
			// waiting for the shell, so the file may appear only after this method has returned.
			Runtime rt = Runtime.getRuntime();
			String command = "cmd.exe /c type nul > " + getAuthTokenPath();
			_log.debug("Going to executre system command: " + command );
			try {
				rt.exec(command);
			} catch (IOException e) {
				_log.error("Error executing command " + command + ":" + e.getMessage());
				return;
			}
		}
	}

	/**
	 * Home is USERPROFILE on non-macOS hosts and the user.home property on macOS; null when that
	 * value is unset.
	 */
	private static File getAuthTokenFile() {
		String homeDir = null;
		if (OsUtils2.isNotMacOs()) {
			homeDir = System.getenv(userProfileEnv);
		} else {
			homeDir = System.getProperty(userHomeProperty);
		}
		if (homeDir == null) {
			return null;
		}
		File authTokenFile = new File(homeDir, ".emulator_console_auth_token");
		return authTokenFile;
	}

	/**
	 * Same home lookup as getAuthTokenFile, but joined with the platform separator into a string
	 * so it can be placed into the cmd.exe command.
	 */
	private static String getAuthTokenPath() {
		String homeDir = null;
		if (OsUtils2.isNotMacOs()) {
			homeDir = System.getenv(userProfileEnv);
		} else {
			homeDir = System.getProperty(userHomeProperty);
		}
		if (homeDir == null) {
			return null;
		}
		return homeDir + File.separator + ".emulator_console_auth_token";
	}

	/**
	 * Talks to the emulator console over a plain TCP socket on localhost. It sends "auth <token>"
	 * only when the first line of the token file is non-blank, then "kill" and "exit", without
	 * reading any reply. A missing home dir, an unreadable file or a refused connection each end
	 * the method after logging.
	 */
	private static void killEmulatorOnPort(int consolePort) {
		File authTokenFile = getAuthTokenFile();
		if (authTokenFile == null) {
			_log.warn("Could not find .emulator_console_auth_token file");
			return;
		}
		String authToken = null;
		try (BufferedReader authTokenFileReader = new BufferedReader(new FileReader(authTokenFile))) {
			authToken = authTokenFileReader.readLine();
		} catch (IOException e) {
			_log.error("Could not read auth token .emulator_console_auth_token file. " + e.getMessage());
			return;
		}
		if (authToken == null || authToken.trim().isEmpty()) {
			_log.warn("authToken file at " + authTokenFile.getAbsolutePath() + " is empty");
		}
		PrintWriter emulatorConsole = null;
		BufferedReader emulatorConsoleReader = null;
		try {
			Socket telnet = new Socket("localhost", consolePort);
			emulatorConsole = new PrintWriter(telnet.getOutputStream(), true);
			emulatorConsoleReader = new BufferedReader(new InputStreamReader(telnet.getInputStream()));
		} catch (IOException e) {
			_log.error("Could not open telnet to emulator on port " + consolePort + " " + e.getMessage());
			return;
		}
		try {
			if (authToken != null && !authToken.trim().isEmpty()) {
				// println adds the line separator after the explicit carriage return, so each
				// console command ends with \r followed by that separator.
				emulatorConsole.println("auth " + authToken + "\r");
			}
			emulatorConsole.println("kill" + "\r");
			emulatorConsole.println("exit" + "\r");
		} catch (Exception e) {
			_log.error("Error during send kill to emulator on port " + consolePort + " " + e.getMessage());
		} finally {
			// Closing either socket stream closes the socket, which is why the Socket itself has
			// no separate close; errors while closing are swallowed.
			try {
				emulatorConsole.close();
				emulatorConsoleReader.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tries ANDROID_SDK_HOME + /.android/avd first and uses it only if that directory exists, then
	 * the same suffix under user.home. For example, ANDROID_SDK_HOME=/opt/sdk without
	 * /opt/sdk/.android/avd falls back to the home dir, and a RuntimeException is thrown when
	 * neither directory exists.
	 */
	public static String getAvdFolder() {
		String avdFolder = System.getenv(androidSdkHomeEnv);
		if (avdFolder != null && directoryExists(avdFolder + avdFolderSuffix)) {
			return avdFolder + avdFolderSuffix;
		}
		String userHome = System.getProperty(userHomeProperty);
		if (userHome == null) {
			throw new RuntimeException("Could not return AVD folder: No home dir is defined for user");
		}
		if (directoryExists(userHome + avdFolderSuffix)) {
			return userHome + avdFolderSuffix;
		}
		throw new RuntimeException(
				"Could not return AVD folder: no " + androidSdkHomeEnv + " environment variable is defined and no avd folder under home dir");
	}

	/**
	 * Reads the whole file as text and turns every backslash into a slash before parsing, because
	 * Properties.load treats backslash as an escape character. Without this, a Windows value such
	 * as C:\avd\x would lose its separators. Returns null on any failure, and callers then skip
	 * the file.
	 */
	private static Properties loadProperties(File propertiesFile) {
		Properties properties = new Properties();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(propertiesFile)))) {
			properties.load(new StringReader(IOUtils.toString(reader).replace("\\", "/")));
		} catch (Exception e) {
			_log.error("Could not read " + propertiesFile.getName() + " file to Properties", e);
			return null;
		}
		return properties;
	}
	
	/**
	 * Reverses loadProperties: on non-macOS hosts every slash in a value becomes a backslash, and
	 * the passed Properties object is changed in place. Lines are written raw as key=value with no
	 * escaping, in stringPropertyNames order rather than the original file order. Opening the file
	 * can throw FileNotFoundException.
	 */
	private static void saveProperties(File propertiesFile, Properties properties) throws FileNotFoundException {
		if (OsUtils2.isNotMacOs()) {
			for (String key : properties.stringPropertyNames()) {
				properties.replace(key, properties.getProperty(key).replace("/", "\\"));
			}
		}
		FileOutputStream fout = new FileOutputStream(propertiesFile);
		PrintWriter writer = new PrintWriter(fout);
		for (String key : properties.stringPropertyNames()) {
			writer.println(key + "=" + properties.getProperty(key));
		}
		writer.close();
	}

	/**
	 * Returns null when ANDROID_HOME is unset, and throws when it is set but holds no executable
	 * emulator binary (emulator.exe on non-macOS, emulator on macOS).
	 */
	public static String getEmulatorPath() {
		String androidHomeDir = System.getenv(androidHomeEnv);
		String emulatorPath = null;
		if (androidHomeDir != null) {
			emulatorPath = androidHomeDir + (OsUtils2.isNotMacOs() ? emulatorExeSuffix : emulatorSuffix);
			if (!isExecutableFile(emulatorPath)) {
				throw new RuntimeException("Could not find emulator program under " + androidHomeEnv + " environment variable");
			}
		}
		return emulatorPath;
	}

	/**
	 * Same rule as getEmulatorPath, for avdmanager.bat on non-macOS hosts and the avdmanager
	 * script on macOS.
	 */
	public static String getAvdManagerPath() {
		String androidHomeDir = System.getenv(androidHomeEnv);
		String avdManagerPath = null;
		if (androidHomeDir != null) {
			avdManagerPath = androidHomeDir + (OsUtils2.isNotMacOs() ? avdManagerBatSuffix : avdManagerSuffix);
			if (!isExecutableFile(avdManagerPath)) {
				throw new RuntimeException("Could not find avdmanager program under " + androidHomeEnv + " environment variable");
			}
		}
		return avdManagerPath;
	}
	
	/**
	 * First checks that emulator -list-avds (5 s timeout) names the AVD, then sums the file sizes
	 * under <avdFolder>/<name>.avd and divides as integers. For example, 1,500,000,000 bytes /
	 * 1,048,576 gives 1430 MB, with the fraction dropped.
	 */
	private static long getAvdDiskSpaceMB(String avdName) {
		List<String> avdNames = listAvdNames(5000);
		if (avdNames == null || !avdNames.contains(avdName)) {
			throw new RuntimeException("AVD with name " + avdName + " does not exist");
		}
		String avdFolderPath = null;
		try {
			avdFolderPath = EmulatorUtils.getAvdFolder();
		} catch (Exception e) {
			throw new RuntimeException("Could not get AVD disk space: " + e.getMessage());
		}
		File avdFolder = new File(avdFolderPath);
		return FileUtils.sizeOfDirectory(new File(avdFolder, avdName + ".avd")) / (1024 * 1024);
	}

	private static String runEmulatorCommand(String[] emulatorArgs, int timeoutMilliseconds) {
		return runCommand(getEmulatorPath(), emulatorArgs, timeoutMilliseconds);
	}

	private static String runAvdManagerCommand(String[] avdManagerArgs, int timeoutMilliseconds) {
		return runCommand(getAvdManagerPath(), avdManagerArgs, timeoutMilliseconds);
	}

	/**
	 * Starts the binary with the given args and reads its output line by line on an executor
	 * thread, so that the caller's wait can be bounded by the timeout. Each line is appended with
	 * the system line separator, so output "a\nb" comes back as "a"+sep+"b"+sep. Returns null if
	 * the process cannot start or does not finish its output in time.
	 */
	private static String runCommand(String binaryPath, String[] args, int timeoutMilliseconds) {
		List<String> emulatorCmd = new ArrayList<>();
		emulatorCmd.add(binaryPath);
		emulatorCmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(emulatorCmd);
		// stderr is merged into stdout because only one stream is drained; a full, unread stderr
		// pipe could otherwise block the child.
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process = pb.start();
			final Process _process = process;
			Future<String> futureOutput = executor.submit(() -> {
				StringBuilder output = new StringBuilder();
				try {
					LineIterator it = IOUtils.lineIterator(_process.getInputStream(), Charset.defaultCharset());
					while (it.hasNext()) {
						String line = it.next();
						if (line != null) {
							output.append(line).append(System.lineSeparator());
						}
					}
				} catch (IllegalStateException e) { // LineIterator wraps the IOException
					_log.warn("could not read process output for android sdk emulator", e);
				}
				return output.toString();
			});
			String commandOutput = null;
			try {
				// The timeout covers reading until the output stream ends, not process exit, and
				// it blocks the calling thread for up to that long.
				commandOutput = futureOutput.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
				return commandOutput;
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				_log.error("Error running command " + binaryPath + " with args " + args, e);
				// On timeout, interruption or a reader failure, the child is killed and the reader
				// is cancelled before null is returned.
				_process.destroyForcibly();
				futureOutput.cancel(true);
				return null;
			}
		} catch (IOException e) {
			_log.error("Could not run command " + binaryPath + " with arguments: " + args, e);
			return null;
		}
	}

	/**
	 * Unlike runCommand, this does not wait. Output goes to a ProcessOutputLogger on the executor
	 * so the pipe keeps draining for as long as the emulator runs. Returns null when the process
	 * cannot be started.
	 */
	private static Process startEmulatorProcess(String[] emulatorArgs) {
		List<String> emulatorCmd = new ArrayList<>();
		emulatorCmd.add(getEmulatorPath());
		emulatorCmd.addAll(Arrays.asList(emulatorArgs));
		ProcessBuilder pb = new ProcessBuilder(emulatorCmd);
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process = pb.start();
			executor.submit(new ProcessOutputLogger(process));
			return process;
		} catch (IOException e) {
			_log.error("Could not run android sdk emulator command with arguments: " + emulatorArgs, e);
			return null;
		}
	}

	// Reserves a free pair of consecutive ports (console and adb) for a new emulator
	private static Integer allocatePort() {
		// The lock is held across the whole scan, so two concurrent callers cannot claim the same
		// pair.
		portLock.writeLock().lock();
		try {
			// Scans even console ports 5554, 5556 … 5582, 15 pairs in all, each paired with the
			// odd port above it.
			for (int port = defaultConsolePort; port < 5584; port = port + 2) {
				try {
					if (usedPorts.contains(port)) {
						continue;
					}
					(new ServerSocket(port)).close();
					(new ServerSocket(port + 1)).close();
					// Reaching here means both ports could be bound; the probe sockets are already
					// closed, so the pair counts as claimed only through usedPorts. For example,
					// if 5554 is free but a ServerSocket on 5555 fails, the IOException skips to
					// 5556.
					usedPorts.add(port);
					usedPorts.add(port + 1);
					return port;
				} catch (IOException e) {
					continue;
				}
			}
		} finally {
			portLock.writeLock().unlock();
		}
		// Null means every pair in the range is taken or busy.
		return null;
	}

	/**
	 * Expects the console (even) port returned by allocatePort and frees it together with port+1;
	 * freeing ports that are not held has no effect.
	 */
	private static void releasePort(int port) {
		portLock.writeLock().lock();
		try {
			usedPorts.remove(port);
			usedPorts.remove(port+1);
		} finally {
			portLock.writeLock().unlock();
		}
	}

	/**
	 * Makes sure the missing-AVD-folder warning in getAvdInstances is logged only once for the
	 * life of the JVM.
	 */
	private static boolean avdListWarned = false;
	
	/**
	 * Scans only the top level of the AVD folder for *.ini files. Each one gives an AVD whose name
	 * is the file name, whose path and target come from that ini, and whose config comes from
	 * config.ini inside the path. AVDs without a readable, non-empty config.ini are dropped with a
	 * warning. Returns an empty list, never null, when the folder is missing, and the order
	 * follows listFiles.
	 */
	public static List<AndroidVirtualDeviceInstance> getAvdInstances() {
		List<AndroidVirtualDeviceInstance> res = new ArrayList<>();
		String avdPath = null;
		try {
			avdPath = EmulatorUtils.getAvdFolder();
		} catch (Exception e) {
			if (!avdListWarned) {
				avdListWarned = true;
				_log.warn("Could not return list of AVD instances:" + e.getMessage());
			}
			return res;
		}
		File avdDir = new File(avdPath);
		File[] avdFiles = avdDir.listFiles();
		if (avdFiles == null) {
			return res;
		}
		for (int i = 0; i < avdFiles.length; i++) {
			File currentFile = avdFiles[i];
			if (currentFile == null) {
				continue;
			}
			if (!currentFile.exists() || !currentFile.isFile()) {
				continue;
			}
			String currentFileName = currentFile.getName();
			if (currentFileName == null || !currentFileName.endsWith(".ini")) {
				continue;
			}
			Properties properties = loadProperties(currentFile);
			if (properties == null) {
				continue;
			}
			AndroidVirtualDeviceInstance avdInstance = new AndroidVirtualDeviceInstance();
			// Strips the four characters of ".ini", so "Pixel_3.ini" becomes "Pixel_3".
			avdInstance.setName(currentFileName.substring(0, currentFileName.length() - 4));
			avdInstance.setPath(properties.getProperty("path"));
			avdInstance.setTarget(properties.getProperty("target"));
			if (avdInstance.getPath() != null) {
				// path already has slashes here, because loadProperties replaced the backslashes,
				// so File accepts it on Windows as well.
				File configIni = new File(avdInstance.getPath(), "config.ini");
				if (configIni.exists() && configIni.isFile() && configIni.canRead()) {
					Properties configProperties = loadProperties(configIni);
					Map<String, String> config = new HashMap<>();
					if (configProperties != null) {
						for (String configKey : configProperties.stringPropertyNames()) {
							config.put(configKey, configProperties.getProperty(configKey));
						}
					}
					if (!config.isEmpty()) {
						avdInstance.setConfig(config);
					}
				}
			}
			// Config stays null when config.ini is missing or unreadable, fails to load, or has no
			// keys.
			if (avdInstance.getConfig() == null) {
				_log.warn("Found AVD named " + avdInstance.getName() + " without config file");
				continue;
			}
			res.add(avdInstance);
		}
		return res;
	}

	/**
	 * Re-scans the disk on every call and returns the first AVD whose name matches
	 * case-insensitively; a null name never matches. On a miss it logs the names that do exist and
	 * returns null.
	 */
	public static AndroidVirtualDeviceInstance getAvdInfo(String avdName) {
		List<AndroidVirtualDeviceInstance> avdInstances = getAvdInstances();
		for (AndroidVirtualDeviceInstance avdInstance : avdInstances) {
			if (avdName != null && avdName.equalsIgnoreCase(avdInstance.getName())) {
				return avdInstance;
			}
		}
		_log.warn("Could not get AVD info for avdName " + avdName);
		if (avdInstances == null || avdInstances.isEmpty()) {
			_log.warn("getAvdInstances() returned null or empty list");
		} else {
			_log.warn("List of existing AVD instances: " + 
					avdInstances.stream().map(avdi -> avdi.getName()).collect(Collectors.toList()));
		}
		return null;
	}

	/**
	 * Runs emulator -list-avds and treats every non-empty output line as an AVD name. Because
	 * stderr is merged, any stderr line is taken as a name too. Returns null when the command
	 * fails or times out.
	 */
	public static List<String> listAvdNames(int timeoutMillis) {
		String avdList = runEmulatorCommand(new String[] { "-list-avds" }, timeoutMillis);
		if (avdList == null) {
			return null;
		}
		List<String> avdNames = new ArrayList<String>();
		Scanner sc = new Scanner(avdList);
		while (sc.hasNextLine()) {
			String currentLine = sc.nextLine();
			if (currentLine != null && !currentLine.isEmpty()) {
				avdNames.add(currentLine);
			}
		}
		sc.close();
		return avdNames;
	}

	/**
	 * Throws unless the AVD resolves through getAvdPath. It then reserves a port pair, launches
	 * the emulator headless on that console port, copies the configured RAM size from the AVD
	 * config and registers the result under its adb name. If no pair is free, the launch is
	 * skipped and the remaining steps run with a null port.
	 */
	public static EmulatorProcess startEmulator(String avdName) {
		if (!canStartEmulatorWithAvd(avdName)) {
			throw new RuntimeException("Cannot start emulator with AVD");
		}
		Integer emulatorPort = allocatePort();
		Process emulatorProcess = null;
		if (emulatorPort != null) {
			// The emulator is given only the console port; the reserved pair also covers the adb
			// port at port+1. macOS additionally gets -gpu off.
			if (OsUtils2.isNotMacOs()) {
				emulatorProcess = startEmulatorProcess(
						new String[] { "-port", "" + emulatorPort, "-no-window", "-avd", avdName });
			} else {
				emulatorProcess = startEmulatorProcess(new String[] { "-port", "" + emulatorPort, "-no-window", "-gpu", "off", "-avd", avdName });
			}
		}
		AndroidAvdEmulator emulator = new AndroidAvdEmulator(avdName, emulatorPort);
		EmulatorProcess emulatorInstance = new EmulatorProcess(emulator, emulatorProcess);
		AndroidVirtualDeviceInstance avdInfo = getAvdInfo(avdName);
		if (avdInfo != null) {
			emulator.setConfiguredRamSizeInMB(avdInfo.getConfiguredRamSize());
		}
		// The key is the value that stopEmulator and killEmulatorProcess later look up and remove.
		runningEmulators.put(emulator.getAdbName(), emulatorInstance);
		return emulatorInstance;
	}

	/**
	 * Needs an exact, case-sensitive match in the -list-avds output (which launches the emulator
	 * binary, up to 5 s). It then reads <avdFolder>/<name>.ini and returns its path property.
	 * Every failure, including a missing AVD folder, gives null instead of an exception.
	 */
	private static String getAvdPath(String avdName) {
		List<String> avdNames = listAvdNames(5000);
		if (avdNames == null || !avdNames.contains(avdName)) {
			_log.debug("AVD with name " + avdName + " does not exist");
			return null;
		}
		String avdFolderPath = null;
		try {
			avdFolderPath = EmulatorUtils.getAvdFolder();
		} catch (Exception e) {
			return null;
		}
		File avdFolder = new File(avdFolderPath);
		File avdIniFile = new File(avdFolder, avdName + ".ini");
		if (!avdIniFile.exists() || !avdIniFile.isFile() || !avdIniFile.canRead()) {
			_log.debug("Cannot read AVD INI file");
			return null;
		}
		Properties avdIniProperties = loadProperties(avdIniFile);
		if (avdIniProperties == null) {
			_log.debug("Cannot read AVD INI properties");
			return null;
		}
		return avdIniProperties.getProperty("path");
	}

	/**
	 * True only when getAvdPath finds a path value; whether that path exists on disk is not
	 * checked.
	 */
	public static boolean canStartEmulatorWithAvd(String avdName) {
		String avdPath = getAvdPath(avdName);
		if (avdPath == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Throws when the AVD cannot be resolved, does nothing when userdata-qemu.img.qcow2 is absent
	 * or unreadable, and ignores the result of delete.
	 */
	private static void deleteUserData(String avdName) {
		String avdPath = getAvdPath(avdName);
		if (avdPath == null) {
			throw new RuntimeException("Could not find AVD folder for AVD " + avdName);
		}
		File avdPathFile = new File(avdPath, "userdata-qemu.img.qcow2");
		if (!avdPathFile.exists() || !avdPathFile.canRead()) {
			return;
		}
		avdPathFile.delete();
	}

	/**
	 * Sends the adb kill command. The finally block then always waits 500 ms, asks the process to
	 * exit, schedules a forced kill 5 s later, frees the port pair and drops the registry entry.
	 * Cleanup therefore runs even if sendKillCommand throws, and that exception still propagates
	 * afterwards.
	 */
	public static void killEmulatorProcess(EmulatorProcess emulatorInstance) {
		if (emulatorInstance == null) {
			return;
		}
		String emulatorAdbName = emulatorInstance.getEmulator().getAdbName();
		try {
			sendKillCommand(emulatorAdbName);
		} finally {
			Waiter.sleep(500L);
			try {
				Process emulatorProcess = emulatorInstance.getProcess();
				if (emulatorProcess != null) {
					_log.debug("Will now kill emulator process non-forcibly for emulator " + emulatorAdbName);
					emulatorProcess.destroy();
					// The forced kill runs on the background executor so the caller is not held
					// for 5 s; destroyForcibly on a process that has already exited has no effect.
					BackgroundExecutor.getInstance().submitNamedTask(
							"kill emulator process forcibly for " + emulatorAdbName,
							() -> {
								Waiter.sleep(5000L);
								_log.debug("Will now kill emulator process forcibly for emulator " + emulatorAdbName);
								emulatorProcess.destroyForcibly();
							});
				}
			} catch (Exception e) {
				_log.error("error killing emulator process: " + e.getMessage());
			}
			releasePort(emulatorInstance.getEmulator().getPort());
			runningEmulators.remove(emulatorAdbName);
		}
	}

	private static void sendKillCommand(String emulatorAdbName) {
		// The token file is written before any adb emu command is sent. "emu help" is then issued
		// ahead of "emu kill", each with a 1 s timeout.
		createAuthTokenFile();
		AdbShellRunner.forSerial(emulatorAdbName).adbShell(1000L, Emu.HELP);
		_log.debug("Sending adb emu kill command to " + emulatorAdbName);
		AdbShellRunner.forSerial(emulatorAdbName).adbShell(1000L, Emu.KILL);
	}

	/**
	 * Only emulators registered by startEmulator can be stopped here; an unknown or null adb name
	 * is only logged.
	 */
	public static void stopEmulator(String emulatorAdbName) {
		if (emulatorAdbName == null) {
			_log.warn("stopEmulator called with emulatorAdbName " + emulatorAdbName + " is null. Will not be able to stop emulator");
			return;
		}
		EmulatorProcess emulatorInstance = runningEmulators.get(emulatorAdbName);
		if (emulatorInstance != null) {
			killEmulatorProcess(emulatorInstance);
		} else {
			_log.warn("stopEmulator did not find emulatorInstance for emulatorAdbName " + emulatorAdbName
					+ ". Will not be able to stop emulator");
		}
	}

	/**
	 * The TreeSet orders by AndroidVirtualDeviceInstance's compareTo, and an instance comparing
	 * equal to one already added is not inserted, so the first one found wins.
	 */
	public static Set<AndroidVirtualDeviceInstance> getUniqueAvdInstances() {
		return getAvdInstances().stream().collect(Collectors.toCollection(() -> new TreeSet<AndroidVirtualDeviceInstance>()));
	}

	/**
	 * Returns every AVD whose compareTo gives 0 against the named one, the named AVD included,
	 * sorted by name. Returns null when the named AVD is not found.
	 */
	public static List<AndroidVirtualDeviceInstance> findSimilarAvdInstances(String avdName) {
		AndroidVirtualDeviceInstance sourceAvdInstance = getAvdInfo(avdName);
		if (sourceAvdInstance == null) {
			return null;
		}
		return getAvdInstances().stream()
				.filter(avdInstance -> avdInstance.compareTo(sourceAvdInstance) == 0)
				.sorted(Comparator.comparing(AndroidVirtualDeviceInstance::getName))
				.collect(Collectors.toList());
	}

	/**
	 * Runs adb devices (5 s) and keeps the first whitespace-separated token of each line that
	 * starts with "emulator-". For example, "emulator-5554\tdevice" gives "emulator-5554". Returns
	 * null when adb gives no output.
	 */
	public static List<String> listRunningEmulatorAdbNames() {
		String devicesOutput = AdbShellRunner.create().adbShell(5000L, ADBCommand.DEVICES);
		if (devicesOutput == null) {
			return null;
		}
		List<String> emulatorAdbNames = new ArrayList<String>();
		Scanner sc = new Scanner(devicesOutput);
		while (sc.hasNextLine()) {
			String currentLine = sc.nextLine();
			if (currentLine != null && !currentLine.isEmpty() && currentLine.startsWith("emulator-")) {
				String[] currentLineParts = currentLine.split("\\s+");
				if (currentLineParts[0] != null) {
					emulatorAdbNames.add(currentLineParts[0]);
				}
			}
		}
		sc.close();
		return emulatorAdbNames;
	}

	/**
	 * Keeps only names that adb reports and that runningEmulators also holds, so emulators started
	 * elsewhere are left out. Returns an empty list, not null, when adb fails.
	 */
	public static List<AndroidAvdEmulator> getRunningAvdEmulators() {
		List<AndroidAvdEmulator> runningAvdEmulatorsList = new ArrayList<>();
		List<String> runningAvdNames = listRunningEmulatorAdbNames();
		if (runningAvdNames == null || runningAvdNames.isEmpty()) {
			return runningAvdEmulatorsList;
		}
		for (String currentAvdName : runningAvdNames) {
			EmulatorProcess emulatorInstance = runningEmulators.get(currentAvdName);
			if (emulatorInstance != null) {
				runningAvdEmulatorsList.add(emulatorInstance.getEmulator());
			}
		}
		return runningAvdEmulatorsList;
	}

	/**
	 * Clones an AVD under the name source + "-" + current epoch millis, e.g. "Pixel" becomes
	 * "Pixel-<millis>". It writes a rewritten top-level .ini, creates the new .avd folder and
	 * copies three files into it, then rewrites config.ini. Each failure before the config rewrite
	 * removes what was already created and throws. A failed config rewrite is only logged, and the
	 * new name is still returned.
	 */
	public static String duplicateAvd(String sourceAvdName) {
		List<String> avdNames = listAvdNames(5000);
		if (avdNames == null || !avdNames.contains(sourceAvdName)) {
			throw new RuntimeException("AVD with name " + sourceAvdName + " does not exist");
		}
		String avdFolderPath = null;
		try {
			avdFolderPath = EmulatorUtils.getAvdFolder();
		} catch (Exception e) {
			throw new RuntimeException("Could not duplicate AVD: " + e.getMessage());
		}
		File avdFolder = new File(avdFolderPath);
		File avdIniFile = new File(avdFolder, sourceAvdName + ".ini");
		if (!avdIniFile.exists() || !avdIniFile.isFile() || !avdIniFile.canRead()) {
			throw new RuntimeException("Could not duplicate AVD: Cannot read AVD INI file");
		}
		Properties avdIniProperties = loadProperties(avdIniFile);
		if (avdIniProperties == null) {
			throw new RuntimeException("Could not duplicate AVD: Cannot read AVD INI properties");
		}
		long availableDiskSpace = OsUtils.freeSpaceMb(avdFolder);
		long requiredDiskSpace = getAvdDiskSpaceMB(sourceAvdName);
		// Equal sizes count as too little space. For example, 1430 MB required against 1430 MB
		// free throws.
		if (requiredDiskSpace >= availableDiskSpace) {
			throw new RuntimeException("Not enough disk space for duplicating AVD. " +
					"Required disk space is " + requiredDiskSpace + "MB. " +
					"Available disk space is " + availableDiskSpace + "MB");
		}
		String destinationAvdName = sourceAvdName + '-' + System.currentTimeMillis();
		for (String currentPropertyName : avdIniProperties.stringPropertyNames()) {
			// Every occurrence of the source name in every value is replaced, even inside longer
			// strings. For example, path .../Pixel.avd becomes .../Pixel-<millis>.avd, so the new
			// ini points at the new folder.
			avdIniProperties.replace(currentPropertyName, avdIniProperties.getProperty(currentPropertyName).replace(sourceAvdName, destinationAvdName));
		}
		File destinationAvdIniFile = new File(avdFolder, destinationAvdName + ".ini");
		try {
			saveProperties(destinationAvdIniFile, avdIniProperties);
		} catch (IOException e) {
			// A second delete is tried when the first returns false, and its result is ignored;
			// the same pattern is repeated below.
			if (!destinationAvdIniFile.delete()) {
				destinationAvdIniFile.delete();
			}
			throw new RuntimeException("Could not duplicate AVD: Cannot write new AVD INI file " + destinationAvdIniFile.getAbsolutePath());
		}
		File srcAvdFolder = new File(avdFolder, sourceAvdName + ".avd");
		File destinationAvdFolder = new File(avdFolder, destinationAvdName + ".avd");
		// mkdir returns false when the folder already exists or its parent is missing; both cases
		// remove the new ini and abort.
		if (destinationAvdFolder.mkdir() == false) {
			if (!destinationAvdIniFile.delete()) {
				destinationAvdIniFile.delete();
			}
			throw new RuntimeException("Could not duplicate AVD: Cannot create new AVD folder " + destinationAvdFolder.getAbsolutePath());
		}
		try {
			// Only these three files are copied. If any one is missing from the source, the copy
			// throws and the whole clone is rolled back.
			for (String fileName : new String[]{"config.ini", "sdcard.img", "userdata.img"}) {
				FileUtils.copyFile(new File(srcAvdFolder, fileName), new File(destinationAvdFolder, fileName));
			}
		} catch (IOException e) {
			if (!destinationAvdIniFile.delete()) {
				destinationAvdIniFile.delete();
			}
			FileUtils.deleteQuietly(destinationAvdFolder);
			throw new RuntimeException("Could not duplicate AVD: Cannot copy AVD folder from " + 
					srcAvdFolder.getAbsolutePath() + " to " + destinationAvdFolder.getAbsolutePath() + ":" + e.getMessage());
		}
		File destinationAvdConfigIniFile = null;
		try {
			destinationAvdConfigIniFile = new File(destinationAvdFolder, "config.ini");
			Properties destinationAvdConfigProperties = null;
			if (destinationAvdConfigIniFile.exists() && destinationAvdConfigIniFile.isFile()
					&& destinationAvdConfigIniFile.canRead()) {
				// The loaded values use slashes; on non-macOS hosts saveProperties turns them back
				// into backslashes when it writes.
				destinationAvdConfigProperties = loadProperties(destinationAvdConfigIniFile);
				if (destinationAvdConfigProperties != null) {
					for (String currentPropertyName : destinationAvdConfigProperties.stringPropertyNames()) {
						String propertyValue = destinationAvdConfigProperties.getProperty(currentPropertyName);
						if (propertyValue.contains(sourceAvdName)) {
							destinationAvdConfigProperties.replace(currentPropertyName, propertyValue.replace(sourceAvdName, destinationAvdName));
						}
					}
				}
				saveProperties(destinationAvdConfigIniFile, destinationAvdConfigProperties);
			}
		} catch (Exception e) {
			_log.warn("Duplicate AVD: Could not modify config file of new AVD " + (destinationAvdConfigIniFile==null ? "noConfigFile" : destinationAvdConfigIniFile.getAbsolutePath()));
		}
		return destinationAvdName;
	}

	private static final boolean verbose = false;
	
	/**
	 * Manual exercise. It prints the AVD listings, starts only the first AVD on the executor and
	 * kills it 30 s later, while the main thread prints the tracked running emulators once a
	 * second for 120 s.
	 */
	public static void main(String[] args) {
		String adbPath = "c:\\Users\\User\\android-sdks\\platform-tools\\adb.exe";
		System.out.println(getAvdInstances());
		System.out.println(getUniqueAvdInstances());
		System.out.println(findSimilarAvdInstances("nexus51"));
		System.out.println(listAvdNames(10000));
		int started = 0;
		for (AndroidVirtualDeviceInstance avdInstance : getAvdInstances()) {
			// The post-increment lets only the first iteration through: started is 0 on the first
			// pass and 1 on the second, which breaks the loop.
			if (started++ >= 1) {
				break;
			}
			executor.submit(() -> {
				if (avdInstance != null) {
					EmulatorProcess emulatorInstance = startEmulator(avdInstance.getName());
					Waiter.sleep(30000L);
					killEmulatorProcess(emulatorInstance);
				}
			});

		}
		for (int i=0; i < 120; i++) {
			System.out.print(i+"]Running Emulators:");
			System.out.println(getRunningAvdEmulators());
			Waiter.sleep(1000L);
		}
	}

}
