/*
 * Static helpers that drive an Android device through adb. They find free host ports, list and
 * kill processes, list, install and check packages, and start activities and browsers. They also
 * read the focused app and parse Android version strings. Most methods take a ShellService and
 * parse the text it returns with substring checks, splits or regexes; toShellService adapts a
 * ShellExecutor to that interface. The only shared mutable state is usedPorts, guarded by the
 * class lock in findAvailablePort. Tool files all resolve under the working directory's bin/adb
 * folder.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.device.AppInfo;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NetworkIdentity;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.Waiter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidDeviceUtils {

  /**
   * Equals 300000 ms. It also sets listProcesses' ps timeout, 2 * TIMEOUT / 5 = 120000 ms.
   */
  public static final long TIMEOUT = 5 * 60 * 1000L; // 5 minutes

  private static Logger log = LoggerFactory.getLogger(AndroidDeviceUtils.class);

  private static final String[] adbForwardArgs = new String[]{"forward", "--remove-all"};

  /**
   * Any am start output that contains this marker makes checkLaunchError throw.
   */
  private static final String launchErrorMarker = "Error type 3";

  /**
   * Each round reads the device's netstat, picks a free host port and checks it against that text.
   * If the text mentions the port (or port+1 and port+2 when checkNext is set), another round
   * starts. Rounds repeat until TIMEOUT has passed since the start, then an InternalException is
   * thrown.
   */
  public static int waitForFreePort(ShellService shellService, boolean checkNext) {
    int port = -1;
    String netstatResults = null;
    long start = System.currentTimeMillis();
    do {
      try {
        netstatResults = shellService.adbShell(30000L, ADBCommand.Shell.NETSTAT, new String[]{"-an"});
        // A continue in a do-while jumps to the time check, so a null result retries at once with
        // no sleep.
        if (netstatResults == null) {
          continue;
        }
        port = findFreePort();
        // Matching is by substring. For example, port 40123 is rejected if "40123" appears
        // anywhere, even inside a longer number; with checkNext, "40124" or "40125" also reject
        // it.
        if (netstatResults.contains(String.valueOf(port)) || (checkNext && (netstatResults.contains(String.valueOf(port + 1)) || netstatResults.contains(String.valueOf(port + 2))))) {
          continue;
        }
        return port;
      } catch (RejectedExecutionException e) {
        log.warn("RejectedExecutionException : Failed to find free port for device.");
        throw e;
      } catch (Exception e) {
        Waiter.sleep(50);
        log.warn("Exception caught in free port", e);
      }
    } while (System.currentTimeMillis() - start < TIMEOUT);
    throw new InternalException(null, "findFreePort operation got timed-out", "OPERATION_FAILURE");
  }

  /**
   * Like waitForFreePort, with the device's netstat read through a shell executor.
   */
  public static int findFreePorts(ShellExecutor shell, com.torlelin.utils.ProgressReporter reporter, boolean checkNext) {
    long start = System.currentTimeMillis();
    do {
      try {
        // Runs "adb shell netstat -an" with a 30 s limit, reporting through the given reporter.
        String netstatResults = shell.execute(30000L, reporter, "shell", "netstat", "-an");
        if (netstatResults == null) {
          continue;
        }
        int port = findFreePort();
        if (netstatResults.contains(String.valueOf(port)) || (checkNext && (netstatResults.contains(String.valueOf(port + 1)) || netstatResults.contains(String.valueOf(port + 2))))) {
          continue;
        }
        return port;
      } catch (IOException e) {
        Waiter.sleep(50);
        log.warn("Exception caught in free port", e);
      }
    } while (System.currentTimeMillis() - start < TIMEOUT);
    throw new InternalException(null, "findFreePort operation got timed-out", "OPERATION_FAILURE");
  }

  /**
   * Binding to port 0 makes the OS pick a free ephemeral port. The socket is closed before
   * returning, so the port is free but not reserved.
   */
  public static int findFreePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  public static boolean isProcessRunning(ShellService shellService, String lookForName, DeviceSdk deviceSdk) {
    String aidResults = listProcesses(shellService, lookForName, deviceSdk);
    // True only for non-empty output that contains the name; null or empty output gives false.
    return aidResults != null && !aidResults.isEmpty() ? aidResults.contains(lookForName) : false;
  }

  /**
   * Picks the ps form by SDK level. Level 26 and above uses "ps -A"; levels 19 to 25 use plain ps;
   * both pipe through grep. Level 18 and below pass the name to ps itself. The "-e" flag is added
   * only for stable SDKs, otherwise an empty argument takes its place.
   */
  private static String listProcesses(ShellService shellService, String lookForName, DeviceSdk deviceSdk) {
    String aidResults = null;
    if (deviceSdk.getSdk() >= 26) { // for sdk 8.0 and above
      aidResults = shellService.adbShell(2 * TIMEOUT / 5, ADBCommand.Shell.PS, new String[]{"-A", deviceSdk.isStable() ? "-e" : "", "|", "grep", lookForName});
    } else if (deviceSdk.getSdk() > 18) { // for sdk less than 8.0
      aidResults = shellService.adbShell(2 * TIMEOUT / 5, ADBCommand.Shell.PS, new String[]{deviceSdk.isStable() ? "-e" : "", "|", "grep", lookForName});
    }else { // for sdk less than or equal to 18
      aidResults = shellService.adbShell(2 * TIMEOUT / 5, ADBCommand.Shell.PS, new String[]{lookForName});
    }

    return aidResults;
  }

  /**
   * Kills at most one matching process by PID, then always runs "am kill" for the package. Every
   * failure is logged and swallowed, so callers never see an exception.
   */
  public static void killPackageProcesses(ShellService shellService, String packageName, DeviceSdk deviceSdk) {
    try {
      String uiAutomatorInfo = listProcesses(shellService, packageName, deviceSdk);
      log.info("found uiautomator process - " + uiAutomatorInfo);
      if (uiAutomatorInfo != null && !uiAutomatorInfo.isEmpty()) {
        // Parsing starts at the first line naming the package: its second token is taken as the PID.
        int lineStart = uiAutomatorInfo.lastIndexOf('\n', uiAutomatorInfo.indexOf(packageName)) + 1;
        // If the name is absent, indexOf gives -1, lastIndexOf('\n', -1) gives -1 and parsing
        // starts at offset 0. For a line "u0_a123 4567 ...", splits[1] is "4567".
        String[] splits = uiAutomatorInfo.substring(lineStart).split("\\s+");
        if (splits != null && splits.length > 2) {
          String number = splits[1];
          int psId = Integer.parseInt(number);
          log.info("old uiautomator process is " + psId);
          if (psId > 0) {
            shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.KILL, new String[]{splits[1]});
            // Gives the killed process 300 ms before the package-wide kill runs.
            Waiter.sleep(300);
          }
        }
      }
      shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.AM.KILL, new String[]{packageName});
    } catch (Exception e) {
      log.error("Failed to kill package " + packageName, e);
    }
  }

  /*
   * lists the installed packages.
   */
  public static List<String> listInstalledPackages(ShellService service, boolean system) {
    String ret = "";
    ArrayList<String> packages = new ArrayList<String>();
    try {
      // The -f flag adds each APK path; -3 limits the list to third-party packages.
      if (system) {
        ret = service.adbShell(10000L, ADBCommand.Shell.PM.LIST_PACKAGES, new String[]{"-f"});
      } else {
        ret = service.adbShell(10000L, ADBCommand.Shell.PM.LIST_PACKAGES, new String[]{"-f", "-3"});
      }
    } catch (Exception ex) {
      log.error("Exception caught", ex);
      // A failing shell call gives null, while a parse failure below gives the packages found so
      // far.
      return null;
    }
    try {
		/* format for package listing is "package:filename=packagename" */
      for (String p : ret.split("package:")) {
        // Chunks not starting with a path or lacking '=' are skipped; a null result throws here,
        // which is caught and yields an empty list.
        if (p.startsWith("/") && p.indexOf('=') >= 0) {
          String[] parts = p.split("=");
          if (parts[0].endsWith("test-1.apk")) {
            continue;
          }
          // The last '=' part is the name. For example, "/data/app/com.x-1/base.apk=com.x\n"
          // yields "com.x".
          String pkg = parts[parts.length - 1].trim();
          if (!pkg.endsWith(InstrumentationUtils.TEST_PACKAGE_SUFFIX)) {
            packages.add(pkg);
          }
        }
      }
    } catch (Exception ex) {
      log.error("Exception caught", ex);
    }
    return packages;
  }
  
  /**
   * Manual entry point that prints the third-party packages of one fixed device serial.
   */
  public static void main(String[] args) {
    String serial = "0112cde72a7ac86c";
    String adbPath = "C:\\workspace\\cloud-product\\experi-forward\\cloudagent-impl\\bin\\adb\\adb.exe";

    ShellService shellService = AdbShellRunner.forSerial(serial);
    List<String> installedPackages = listInstalledPackages(shellService, false);
    System.out.println("Number of apps found: " + installedPackages.size());
    for (String app : installedPackages) {
      System.out.println("App: " + app);
    }
  }

  public static File getUiAutomatorJar() {
    return new File(getAdbDir(), uiAutomatorJarName);
  }

  public static File getUiAutomatorApk() {
    return new File(getAdbDir(), uiAutomatorApkName);
  }

  /**
   * MD5 of the local UiAutomator jar, the one pushed to devices; null when it can't be read.
   */
  public static String getAutomatorVersion() {
    try {
      return jsystem.utils.FileUtils.getMD5(getUiAutomatorJar());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * MD5 of the UiAutomator jar pushed to the device, without leading zeros like the local one;
   * null when it can't be read.
   */
  public static String getInstalledAutomatorVersion(ShellExecutor shell) {
    try {
      // The device's md5 prints the digest before the file path, so the first whitespace token is
      // kept.
      String result = shell.run("shell", "md5", deviceTempDir + uiAutomatorJarName).trim().split("\\s+")[0];
      return result.replaceFirst("^0+", "");
    } catch (Exception e) {
      log.error("Can't run uiautomator md5 on the device", e);
      return null;
    }
  }

  /**
   * Installs an apk with "adb install" ("-r" replaces an installed copy, keeping its data).
   * Returns null on success, else adb's failure text; a null or non-positive timeout means TIMEOUT.
   */
  public static String install(ShellExecutor shell, String apkPath, boolean reinstall, Long timeoutMs) {
    String[] command = reinstall ? new String[] {"install", "-r", apkPath} : new String[] {"install", apkPath};
    long timeout = timeoutMs == null || timeoutMs <= 0 ? TIMEOUT : timeoutMs;
    String output = shell.runWithTimeout(timeout, command);
    // Output containing "Success" anywhere counts as installed. A null or non-positive timeout
    // becomes 300000 ms.
    if (output != null && output.contains("Success")) {
      return null;
    }
    return output == null || output.trim().isEmpty() ? "No output from adb install of " + apkPath : output.trim();
  }

  /**
   * The packages listInstalledPackages finds, asked through an adb ShellExecutor.
   */
  public static List<String> getPackages(ShellExecutor shell, boolean system) {
    return listInstalledPackages(toShellService(shell), system);
  }

  /**
   * Runs ShellService commands as adb commands of the given ShellExecutor.
   */
  public static ShellService toShellService(ShellExecutor shell) {
    // The lambda implements ShellService's single abstract method: each ADBCommand plus params
    // becomes one adb run with the same timeout.
    return (timeoutMs, command, params) -> shell.runWithTimeout(timeoutMs, command.generateCommand(params));
  }

  public static File getAdbDir() {
    // Resolves to <working directory>/bin/adb; the jar, apk, adb and chromedriver paths all sit
    // under it.
    return new File(new File(AppConfiguration.getWorkingDirectory(), "bin"), "adb");
  }

  public static String getAdbPath() {
    // Only macOS gets the bare name; every other OS gets the .exe file name.
    File adbExec = new File(getAdbDir(), OsUtils2.isMacOs() ? "adb" : "adb.exe");
    return adbExec.getAbsolutePath();
  }

  public static String getChromeDriverPath() {
    File folder = new File(getAdbDir(), "chrome-driver");
    File exec = new File(folder, OsUtils2.isMacOs() ? "experi_chromedriver" : "experi_chromedriver.exe");
    return exec.getAbsolutePath();
  }

  public static String getUlmApkPath() {
    File ulm = new File(getAdbDir(), "ulm.apk");
    return ulm.getAbsolutePath();
  }

  /*
   * Forwards the given remote port, letting the forwarder pick the local port.
   */
  public static InetSocketAddress forwardPort(PortForwarder f, int remote, String serial) {
    InetSocketAddress l = null;
    try {
      // Passing -1 as the local port lets the forwarder choose. Any failure is rethrown unchecked.
      l = f.openForward(-1, remote, serial);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    log.info("will use " + serial + " port: " + l);
    return l;
  }

  private static String uiAutomatorJarName = "UIAutomator.jar";
  private static String uiAutomatorApkName = "uiautomator.test.apk";
  /**
   * Device folder that holds the pushed UiAutomator jar; getInstalledAutomatorVersion hashes the
   * jar there.
   */
  private static final String deviceTempDir = "/data/local/tmp/";
  /**
   * Used with NEW_LINE to normalise shell output to "\n" before line-based matching.
   */
  private static String LINE_SEPARATOR = OsUtils2.isMacOs() ? "\r\n" : System.getProperty("line.separator");
  private static String NEW_LINE = "\n";
  private static String defaultSerial = null;

  /**
   * Waits up to 3 × 500 ms = 1.5 s for the release property to appear. A null device or a missing
   * property gives 4.2 after those waits. Exceptions become InternalException.
   */
  public static double getAndroidVersion(AndroidDevice device) {
    final int MAX_RETRIES = 3;
    final int SLEEP_TIME = 500;

    try {
      // Check for device property existence with retries
      int retries = 0;
      while (retries < MAX_RETRIES && (device == null || device.getProperty(AndroidProp.VERSION_RELEASE.get()) == null)) {
        Waiter.sleep(SLEEP_TIME); // Sleep before the next retry
        retries++;
      }

      // Handle device version after retries
      if (device != null && device.getProperty(AndroidProp.VERSION_RELEASE.get()) != null) {
        return parseAndroidVersion(device.getProperty(AndroidProp.VERSION_RELEASE.get()));
      } else {
        log.error("Could not identify device version will assume 4.2");
        return 4.2; // Default version if not found after retries
      }
    } catch (Exception e) {
      throw new InternalException(e, "Failed to get Android OS version", "DEVICE_INTERACTION");
    }
  }

  /**
   * Keeps only the major and minor parts, so "8.1.0" gives 8.1. A minor part with W drops the
   * letter, so "4.4W.2" gives 4.4. A single part goes to parseCodenameVersion, so "10" gives 10.0.
   */
  public static double parseAndroidVersion(String version) {
    double ver = 0;
    String[] splits = version.split("\\.");
    if (splits.length > 1) {
      try {
        // Clean minor version if necessary
        if (splits[1].toLowerCase().contains("w")) {
          splits[1] = splits[1].replaceAll("[Ww]", "");
        }

        // Attempt to parse the version
        ver = Double.valueOf(String.join(".", splits[0], splits[1]));
      } catch (NumberFormatException e) {
        // If major.minor still isn't numeric, such as "8.x", only the major part is parsed, giving
        // 8.0, or 4.4 if that fails too.
        ver = parseVersionOrDefault(splits);
      }
    } else {
      ver = parseCodenameVersion(splits);
    }
    return ver;
  }

  /** As parseAndroidVersion; a null or empty version gives 0. */
  public static double toVersionNumber(String version) {
    return version == null || version.isEmpty() ? 0 : parseAndroidVersion(version);
  }

  /**
   * NMR1 maps to 7.05. Single letters count up from L = 4.5 by 1 each, so M = 5.5, N = 6.5, O =
   * 7.5 and P = 8.5. Anything else is parsed as a number, defaulting to 4.4.
   */
  private static double parseCodenameVersion(String[] splits) {
    double startVer = 4.5;
    String ver = splits[0];
    Map<String, Double> map = new HashMap<String, Double>();
    if (ver.equals("NMR1")) {
      return 7.05;
    } else if (ver.matches("[L-Z]+\\.?")) {
      for (char c = 'L'; c <= 'Z'; c++) {
        map.put(Character.toString(c), startVer);
        startVer++;
      }
      return map.get(ver);
    } else {
      return parseVersionOrDefault(splits);
    }
  }

  private static double parseVersionOrDefault(String[] splits) {
    double ver = 0;
    try {
      ver = Double.valueOf(splits[0]);
    } catch (Exception e) {
      log.warn("Failed to get version " + ver, e);
      log.warn("Will assume device version 4.4");
      ver = 4.4;
    }
    return ver;
  }

  /**
   * Ports already handed out by findAvailablePort; nothing in this class removes entries, so each
   * port is returned at most once per process.
   */
  private static List<Integer> usedPorts = new ArrayList<Integer>();

  /**
   * Held on the class lock so concurrent callers can't both claim one port. It asks the OS for
   * ports until one not in usedPorts comes back, records it and returns it.
   */
  public synchronized static Integer findAvailablePort() {
    Integer freePort = 0;
    try {
      while (true) {
        try (ServerSocket socket = new ServerSocket(0)) {
          freePort = socket.getLocalPort();
          if (usedPorts.contains(freePort)) {
            log.debug("the port " + freePort + " is already busy, will try again");
            continue;
          }
          usedPorts.add(freePort);
          return freePort;
        }
      }
    } catch (IOException e) {
      String message = "Can not found free port";
      log.error(message, e);
      throw new InternalException(e, message, "INTERNAL_ERROR");
    }
  }


  public static void clearAdbForwarding() {
    try {
      ShellService shellService = AdbShellRunner.create();
      // Uses a runner with no serial and a 0 timeout; failures are only logged.
      shellService.adbShell(0, ADBCommand.Forward.REMOVE_ALL);
    } catch (Exception e) {
      log.warn("Failed to clear adb forwarding", e);
    }

  }

  public static String getAppVersionName(String pkg, ShellService shellService) {
    // Takes the text after the first '=' of the grep output. A null result or one without '='
    // keeps the default.
    String res = shellService.adbShell(10_000, ADBCommand.Shell.Dumpsys.PACKAGE, pkg, "|", "grep", "versionName");
    String appVersion = "11.1";
    if (res != null && res.contains("=")) {
      // For example, "versionName=2.3.1\n" gives "2.3.1"; only the text between the first and
      // second '=' is kept, with newlines removed.
      String line = res.split("=")[1].replace("\n", "");
      appVersion = line;
    }
    return appVersion;
  }

  public static boolean isUiAutomatorInstalled(ShellService shellService) {
    // Waits up to 240 s for the instrumentation list, then looks for the UiAutomator test package
    // in it.
    String list = shellService.adbShell(240000L, ADBCommand.Shell.PM.LIST_INSTRUMENTATION);
    return list != null && list.contains("com.torlelin.uiautomator.test");
  }

  public static void forceStopApp(String appPkg, ShellService shellService) {
    shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.AM.FORCE_STOP, new String[]{appPkg});
  }

  public static void clearAppData(ShellService shellService, String appPkg) {
    // Clears the package's data with "pm clear", allowing 1.5 s.
    shellService.adbShell(1500L, ADBCommand.Shell.PM.CLEAR, new String[]{appPkg});
  }

  public static boolean isBootCompleted(AndroidDevice device) {
    if (device == null) {
      return false;
    }
    String sysProp = "";
    try {
      // If the device property call throws, the same property is read with an adb getprop on the
      // device's serial.
      sysProp = device.getSystemProperty(AndroidSystemProp.BOOT_MODE_COMPLETE.get());
    } catch (Exception ex) {
      log.trace("Failed to get idevice's boot mode", ex);
      sysProp = AdbShellRunner.forSerial(device.getSerialNumber()).adbShellWithDefaultTimeout(ADBCommand.Shell.GETPROP, new String[]{AndroidSystemProp.BOOT_MODE_COMPLETE.get()});
    }

    // Only a trimmed value of exactly "1" counts as booted.
    return sysProp != null && sysProp.trim().equals("1");
  }

  public static boolean isDeviceReady(AndroidDevice device) {
    if (device == null) {
      return false;
    }
    boolean ready = false;
    try {
      // Offline devices skip the boot check; any exception counts as not ready.
      ready = device.isOnline() && AndroidDeviceUtils.isBootCompleted(device);
    } catch (Exception e) {
      ready = false;
    }
    return ready;
  }

  public static String getDeviceId(IDevice d) {
    String deviceId = d.getSerialNumber();
    if (d.isEmulator()){
    // Emulator ids get ":" plus this host's name, so the same emulator serial on two hosts gives
    // two different ids.
    deviceId += ":" + NetworkIdentity.getHostName();
    }
    return deviceId;
  }

  /**
   * Makes up to two attempts. Each tries the mCurrentFocus line first, then the mFocusedApp
   * record, and stops at the first match. Errors, including a null shell result, are logged, and
   * the empty names are returned.
   */
  public static AppInfo getFocusedApp(ShellService shellService) {
    Matcher m;
    String results = "";
    String packageLine = "";
    String activity = "";
    AppInfo pav = new AppInfo();
    final int maxRetries = 2;
    try {

      for (int i = 0; i < maxRetries; i++) {
        results = shellService.adbShell(3000, ADBCommand.Shell.Dumpsys.WINDOW, new String[]{"|", "grep", "mCurrentFocus"});
        // For "mCurrentFocus=Window{a1 u0 com.x/com.x.Main}", group 1 is "com.x" and group 2 is
        // "com.x.Main".
        m = Pattern.compile("mCurrentFocus=[App]*Window[Token]*\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\}").matcher(results);

        if (m.find()) {
          packageLine = m.group(1);
          activity = m.group(2);
          break;
        } else {
          // try getting package and activity from the focused app record
          results = shellService.adbShell(3000, ADBCommand.Shell.Dumpsys.WINDOW, new String[]{"|", "grep", "mFocusedApp"});
          m = Pattern.compile("mFocusedApp.+Record\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\,?(\\s[^\\s\\/\\}]+)*\\}").matcher(results);
          if (m.find()) {
            packageLine = m.group(1);
            activity = m.group(2);
            break;
          } else {
            log.warn("Could not get focused package and activity");
            // Waits 50 ms only after both patterns have failed in an attempt.
            Thread.sleep(50);
          }
        }
      }
    } catch (Exception ex) {
      log.error("Failed to get current app package and activity", ex);
    }
    pav.setPackageName(packageLine);
    // An activity that starts with the package is stored in relative form, so "com.x.Main" becomes
    // ".Main". An empty package matches every activity and leaves it unchanged.
    if (!activity.startsWith(packageLine)) {
      pav.setActivityName(activity);
    } else {
      pav.setActivityName(activity.substring(packageLine.length()));
    }
    return pav;
  }

  /**
   * Starts the activity with an explicit MAIN intent. A shell exception becomes an
   * InternalException without its cause, and the output is then checked for the launch error
   * marker.
   */
  public static String startActivity(ShellService shellService, String basePackageName, String fullActivityPath) {
    String results = null;
    try {
      results = shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.AM.START,
          new String[]{"-a", "android.intent.action.MAIN", "-n", basePackageName + "/" + fullActivityPath});
    } catch (Exception e) {
      throw new InternalException(null, "Failed to start activity " + fullActivityPath,
          "OPERATION_FAILURE");
    }
    checkLaunchError(basePackageName, results);
    return results;
  }

  private static void checkLaunchError(String basePackageName, String results) {
    if (results != null && results.contains(launchErrorMarker)) {
      log.error("launch " + basePackageName + "has failed : " + results);
      throw new InternalException(null,
          "Launch failed, please verify that the application is installed on the device",
          "OPERATION_FAILURE");
    }
  }

  public static String startBrowser(ShellService shellService, String packageName, String args, String url) {
    String results = null;
    try {
      results = shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.AM.START,
          new String[]{"-n", packageName + "/" + args,
              "-a", "android.intent.action.VIEW",
              (url != null ? "-d " + url : ""),
              "--es", "com.android.browser.application_id", packageName});
    } catch (Exception e) {
      throw new InternalException(null, "Failed to start browser " + packageName,
          "OPERATION_FAILURE");
    }
    checkLaunchError(packageName, results);
    return results;
  }

  /**
   * Decides by the first character only: "4.4", "5.1" and "9" give false, while "10" gives true
   * because it starts with "1".
   */
  public static boolean isBatterySupported(String process) {
    if (process.startsWith("9") || process.startsWith("5") || process.startsWith("4")) {
      log.warn("Battery monitoring is not supported for version " + process);
      return false;
    }
    return true;
  }

  public static boolean isPackageInstalled(ShellService shellService, String appPkg, boolean excludeTestPkg) {
    String results = shellService.adbShell(10000L, ADBCommand.Shell.PM.LIST_PACKAGES, new String[]{"|", "grep", appPkg});
    if (results != null) {
      results = results.replace(LINE_SEPARATOR, NEW_LINE);
      // Requires the name followed by a newline, so a line for "com.xy" does not satisfy "com.x".
      if (!results.contains(appPkg + NEW_LINE)) {//real package
        return false;
      }
      // When the flag is set, the test package must also be installed for a true result.
      if (excludeTestPkg) {//test package is required as well
        return results.contains(InstrumentationUtils.getTestPackageName(appPkg) + NEW_LINE);
      }
      return true;
    } else {
      return false;
    }
  }

  public static void removeForwardings(ShellService shellService, String localSock) {
    String results = shellService.adbShellWithDefaultTimeout(ADBCommand.Forward.LIST);
    if (results == null || results.trim().isEmpty()) {
      return;
    }
    results = results.replace(LINE_SEPARATOR, NEW_LINE);
    String[] split = results.split(NEW_LINE);
    for (String str : split) {
      // Each forward line beginning with localSock has its second space-separated field passed to
      // "forward --remove".
      if (str.startsWith(localSock)) {
        String[] parts = str.split(" ");
        if (parts.length >= 2) {
          shellService.adbShellWithDefaultTimeout(ADBCommand.Forward.REMOVE, new String[]{parts[1]});
        }
      }
    }
  }


}
