/*
 * Wraps the apktool, aapt and zipalign command-line tools, found mostly under bin/adb of the
 * working directory, to inspect, unpack, rebuild and align Android APKs, and edits parsed
 * AndroidManifest.xml DOMs. Inspection runs `aapt d badging` and `aapt d xmltree <apk>
 * AndroidManifest.xml`, then pulls package, launcher activity, version, label and permissions out
 * of the text with regexes. Badging output is tried first, and the xmltree dump is used when a
 * value comes back null or empty. Most external processes go through ProcessRunner and are
 * destroyed in a finally block, and apktool runs end with
 * TempFileManager.cleanTempFiles("APKTOOL", null). Every member is static, so calls share no state
 * beyond the logger and the public fields.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.android.CommandLineRunResult;
import com.torlelin.device.android.ProcessRunner;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stateless helper: each method builds its own paths and processes, so callers may invoke them in
 * any order.
 */
public class InstrumentationUtils {
    /**
     * hasInstrumentationService searches the xmltree dump for this same class name, written there
     * as a literal.
     */
    public static final String INSTRUMENTATION_SERVICE_CLASS = "com.experience.android.InstService";
    private static Logger _log = LoggerFactory.getLogger(InstrumentationUtils.class);
    /**
     * Public and non-final, so any caller can reassign it; getTestPackageName builds its suffix
     * from its own literal, not from this field.
     */
    public static String TEST_PACKAGE_SUFFIX = ".test";
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    private static final String FINGERPRINT_PERMISSION = "android.permission.USE_FINGERPRINT";
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String INTERNET_PERMISSION = "android.permission.INTERNET";
    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one int and tested with a
     * mask, e.g. FLAG_BIT_1 | FLAG_BIT_4 == 5 and (5 & FLAG_BIT_4) != 0.
     */
    public static final int FLAG_NONE = 0; // ex: 00000000
    public static final int FLAG_BIT_1 = 1; // ex: 00000001
    public static final int FLAG_BIT_2 = 2; // ex: 00000010
    public static final int FLAG_BIT_4 = 4; // ex: 00000100
    public static final int FLAG_BIT_8 = 8; // ex: 00001000


    /**
     * Resolved from the JVM's current directory at every call, so every bin/adb tool path below
     * moves if user.dir changes.
     */
    public static File getWorkingDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * Creates the directory on first use; the mkdirs result is not checked, so the returned File
     * may still not exist if creation failed.
     */
    public static File getApkDir() {
        File ret = new File(AppConfiguration.getDataDir(), "apk");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * Same lazy creation as getApkDir, but rooted at the secondary data directory.
     */
    public static File getSecondaryApkDir() {
        File ret = new File(AppConfiguration.getSecondaryDataDir(), "apk");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * Lazily created sibling of the apk directory under the primary data dir.
     */
    public static File getOriginalApksDir() {
        File ret = new File(AppConfiguration.getDataDir(), "original-apks");
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    /**
     * The JVM running this code is reused to launch apktool, so the child runs on the same Java
     * installation.
     */
    public static File getJavaExecutable() {
        File ret = new File(System.getProperty("java.home"), "bin");
        // Only Windows names the JVM's executable java.exe.
        if (!OsUtils2.isNonWindows()) {
            return new File(ret, "java.exe");
        } else {
            return new File(ret, "java");
        }
    }

    /**
     * Lives next to aapt in bin/adb/apt; its parent directory is used as the working directory for
     * every aapt and apktool process here.
     */
    public static File getApktoolJar() {
        File baseDir = new File(getWorkingDir(), "bin");
        File adb = new File(baseDir, "adb");
        File apt = new File(adb, "apt");
        return new File(apt, "apktool.jar");
    }

    /**
     * Pure pass-through to getApktoolJar; both names resolve to the same file.
     */
    public static File getApktoolJarFile() {
        return InstrumentationUtils.getApktoolJar();
    }

    /**
     * Resolves any tool or data file by name directly under bin/adb, without checking it exists.
     */
    public static File getAdbFile(String file) {
        File baseDir = new File(getWorkingDir(), "bin");
        return new File(new File(baseDir, "adb"), file);
    }

    /**
     * The test is "not macOS", so every other OS, Linux included, gets aapt.exe.
     */
    public static File getAaptExecutable() {
        File baseDir = new File(getWorkingDir(), "bin");
        File adb = new File(baseDir, "adb");
        File apt = new File(adb, "apt");
        if (OsUtils2.isNotMacOs()) {
            return new File(apt, "aapt.exe");
        } else {
            return new File(apt, "aapt");
        }
    }

    /**
     * Like getDataOutFile, a fixed path under bin/adb that is neither created nor checked here.
     */
    public static File getTagFile() {
        return new File(new File(new File(getWorkingDir(), "bin"), "adb"), "a.tag");
    }

    public static File getDataOutFile() {
        return new File(new File(new File(getWorkingDir(), "bin"), "adb"), "data.out");
    }

    /**
     * Two steps: read the icon's in-APK path from aapt badging, then unpack the APK and copy that
     * file. Any exception from either step is logged and turned into false, so callers never see
     * the cause.
     */
    public static boolean saveApplicationIcon(File apk, File outputFile) {
        try {
            String icon = getApplicationIconPath(apk);
            extractIcon(apk, icon, outputFile);
            return true;
        } catch (Exception e) {
            _log.error("Failed to get the application icon.", e);
        }
        return false;
    }

    @SneakyThrows
    private static void copyFile(File src, File dst) {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies from position 0 for the source's full size as measured at this moment.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
    }

    /**
     * Unpacks the APK with sources skipped, locates the icon either at its exact relative path or
     * by a fuzzy walk, and copies it to outputFile. Throws InternalException when nothing is
     * found.
     */
    private static File extractIcon(File apk, String icon, File outputFile) {
        File tmpDir = null;
        File ret = null;
        try {
            // Flags map to skipSource=true only, giving apktool "d -s -f -p ..." so resources,
            // which hold the icon, are still decoded.
            tmpDir = InstrumentationUtils.decompileApk(apk, true, false, false, false);
            File iconFile = new File(tmpDir, icon);
            if (iconFile.isFile()) {
                ret = iconFile;
            } else {
                // Exact lookup failed, e.g. badging names res/mipmap-xxhdpi/ic.png but apktool
                // wrote res/mipmap-xxhdpi-v4/ic.png; findFileByPath tolerates such directory
                // suffixes.
                iconFile = findFileByPath(icon, tmpDir);
            }
            if (iconFile != null && iconFile.isFile()) {
                copyFile(iconFile, outputFile);
                ret = iconFile;
            } else {
                throw new InternalException(null, "Failed to get the application icon ",
                        "OPERATION_FAILURE");
            }
        } finally {
            // The temp tree is always removed, so the File returned below points into a deleted
            // directory; only outputFile holds the icon afterwards.
            try {
                if (tmpDir != null) {
                    FileUtils.deleteDirectory(tmpDir);
                }
            } catch (IOException e) {
                _log.warn("failed to delete directory.", e);
            }
        }
        return ret;
    }

    /**
     * Walks path one segment at a time from rootDir. Each segment is first tried as an exact
     * child, then any child whose name contains it, depth-first, returning the first full match or
     * null.
     */
    private static File findFileByPath(String path, File rootDir) {
        if (rootDir == null || !rootDir.exists()) {
            return null;
        }
        // Base case of the recursion: with no segments left the current file itself is the answer,
        // which is how the last segment (the file name) is returned.
        if (path == null || path.isEmpty()) {
            return rootDir;
        }
        // Splits on '/' or '|' into head and rest, e.g. "res/drawable/ic.png" becomes ["res",
        // "drawable/ic.png"]; a single segment gives a one-element array and an empty rest.
        String[] parts = path.split("[\\|/]", 2);
        File subDir = new File(rootDir, parts[0]);
        if (subDir.exists()) {
            File result = findFileByPath(parts.length > 1 ? parts[1] : "", subDir);
            if (result != null && result.exists()) {
                return result;
            }
        }
        // Fallback scan in listing order: "drawable-hdpi" matches a child named
        // "drawable-hdpi-v4", and the exact name matches again here as well.
        for (String fileName : rootDir.list()) {
            if (fileName.contains(parts[0])) {
                subDir = new File(rootDir, fileName);
                if (subDir.exists()) {
                    File result = findFileByPath(parts.length > 1 ? parts[1] : "", subDir);
                    if (result != null && result.exists()) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses `aapt d badging` lines like "application-icon-160:'res/a.png'" and returns the path
     * for the highest density number.
     */
    @SneakyThrows
    private static String getApplicationIconPath(File apkFile) {
        ProcessRunner processRunner = null;
        CommandLineRunResult cr = null;
        try {
            processRunner = new ProcessRunner(InstrumentationUtils.getApktoolJarFile().getParentFile());
            cr = processRunner.executeCommandLine(InstrumentationUtils.getAaptExecutable().getAbsolutePath(),
                    "d", "badging", apkFile.getAbsolutePath());

            // LinkedHashMap keyed by density; if a density repeats, the later line's path wins.
            final Map<Integer, String> applicationIcons = new LinkedHashMap();
            // Anchored at line start with optional indentation; group 1 is the density digits and
            // group 2 the path between the quotes.
            final Pattern applicationIconPattern = Pattern.compile("^\\s*application-icon-([0-9]+):'(.*)'");
            String output = (cr.output.get());
            String[] lines = output.split("\n");
            for (String line : lines) {
                Matcher matcher = applicationIconPattern.matcher(line);
                if (matcher.find()) {
                    applicationIcons.put(Integer.valueOf(matcher.group(1)), matcher.group(2));
                }
            }
            // No icon lines at all is treated as failure, not as a null result.
            if (applicationIcons.isEmpty()) {
                throw new InternalException(null, "Failed to get the application icon ",
                        "OPERATION_FAILURE");
            }

            // Picks the largest key: with entries 160 and 480, index ends at 480 and that entry's
            // path is returned.
            Integer index = null;
            for (Integer res : applicationIcons.keySet()) {
                if (index == null || index.intValue() < res.intValue()) {
                    index = res;
                }
            }

            return applicationIcons.get(index);
        } finally {
            // Only the process handle is released; the parsed output is already in hand.
            if (cr != null) {
                ProcessRunner.destroyProcess(cr.process);
            }
        }
    }

    @SneakyThrows
    public static File decompileApk(File apkFile, boolean skipSource, boolean skipRes, boolean fixResources,
                                    boolean debug) {
        // nanoTime in the name keeps concurrent calls from sharing a directory.
        File tempDir = TempFileManager.getInstance()
                .createTempDir("temp", Long.toString(System.nanoTime()), null);
        _log.debug("decompile dir: " + tempDir);
        List<String> command = new ArrayList<String>();
        command.add(getJavaExecutable().getAbsolutePath());
        command.add("-jar");
        command.add(getApktoolJar().getAbsolutePath());
        command.add("d");
        // Optional switches: skipRes adds -m, skipSource adds -s, fixResources adds -r, so (true,
        // false, false) yields "d -s -f -p ...".
        if (skipRes) {
            command.add("-m");
        }
        if (skipSource) {
            command.add("-s");
        }
        if (fixResources) {
            command.add("-r");
        }
        // -f is always passed because the temp dir already exists when apktool starts.
        command.add("-f");
        command.add("-p");
        // The directory holding aapt is passed after -p.
        command.add(getAaptExecutable().getParentFile().getAbsolutePath());
        command.add("-o");
        command.add(tempDir.getAbsolutePath());
        command.add(apkFile.getAbsolutePath());

        CommandLineRunResult cr = null;
        try {
            cr = new ProcessRunner(getApktoolJar().getParentFile())
                    .executeCommandLine(command.toArray(new String[]{}));
            // Blocks until apktool exits; the output is read only on failure, for the log.
            int code = cr.process.waitFor();
            if (code != 0) {
                _log.error(cr.output.get());
                throw new IOException("Process Failed");
            }
        } finally {
            if (cr != null) {
                ProcessRunner.destroyProcess(cr.process);
            }
            // Runs even on failure, so temp files tagged APKTOOL are swept after every call.
            TempFileManager.cleanTempFiles("APKTOOL", null);
        }

        return tempDir;
    }

    /**
     * Rebuilds a folder into a new temp .apk via `apktool b`. In multi-file mode it tries "b -f
     * -d" first and, on non-zero exit, retries plain "b"; the exit code of whichever process ran
     * last decides success.
     */
    @SneakyThrows
    public static File buildApk(File apkFolder, boolean singleFile) {
        File tmpApkFile = TempFileManager.getInstance()
                .getOrCreateTempFile("app", ".apk", null, true /* create */);
        _log.info("apk tmp: " + tmpApkFile);
        Map<String, String> env = new HashMap<>();

        // On macOS the child PATH starts with "./", so executables in the process's working
        // directory (the apktool jar's folder) are found first.
        if (OsUtils2.isMacOs()) {
            String pathxx = System.getenv("PATH");
            env.put("PATH", "./:" + pathxx);
        }
        CommandLineRunResult cr = null;
        ProcessRunner pr = new ProcessRunner(getApktoolJar().getParentFile(), env);
        try {
            // Single-file mode makes one attempt with no retry.
            if (singleFile) {
                cr = pr.executeCommandLine(InstrumentationUtils.getJavaExecutable().getAbsolutePath(), "-jar",
                        InstrumentationUtils.getApktoolJarFile().getAbsolutePath(), "b",
                        "-p", InstrumentationUtils.getAaptExecutable().getParentFile().getAbsolutePath(),
                        "-o", tmpApkFile.getAbsolutePath(), apkFolder.getAbsolutePath(), tmpApkFile.getAbsolutePath());
            } else {
                // An interrupt while waiting on this first attempt is swallowed and no retry
                // happens; the final wait below then handles the same process.
                cr = pr.executeCommandLine(InstrumentationUtils.getJavaExecutable().getAbsolutePath(), "-jar",
                        InstrumentationUtils.getApktoolJar().getAbsolutePath(), "b", "-f", "-d",
                        apkFolder.getAbsolutePath(), "-p", InstrumentationUtils.getAaptExecutable().getParentFile().getAbsolutePath(),
                        "-o", tmpApkFile.getAbsolutePath());

                try {
                    int code = cr.process.waitFor();
                    if (code != 0) {
                        // Retry drops -f and -d and reuses the same output file.
                        cr = pr.executeCommandLine(InstrumentationUtils.getJavaExecutable().getAbsolutePath(), "-jar",
                                InstrumentationUtils.getApktoolJar().getAbsolutePath(), "b",
                                apkFolder.getAbsolutePath(), "-p", InstrumentationUtils.getAaptExecutable().getParentFile().getAbsolutePath(),
                                "-o", tmpApkFile.getAbsolutePath());
                    }
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            // Output is read before the exit code so it can be logged if the build failed.
            String out = cr.output.get();
            try {
                int code = cr.process.waitFor();
                if (code != 0) {
                    _log.error(out);
                    throw new IOException("Process Failed");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw e;
            }
        } finally {
            if (cr != null) {
                ProcessRunner.destroyProcess(cr.process);
            }
            TempFileManager.cleanTempFiles("APKTOOL", null);
        }
        return tmpApkFile;
    }

    /**
     * Returns true only when the first manifest element's first instrumentation child names the
     * expected ServerInstrumentation class. A missing manifest or instrumentation element gives
     * false, and any other instrumentation class is logged as a warning and also gives false.
     */
    public static boolean isInstrumented(File tmpDir) {
        File manifestFile = new File(tmpDir, "AndroidManifest.xml");
        Document doc = com.torlelin.utils.FileUtils.parseXmlFile(manifestFile.getAbsolutePath(), false);
        NodeList manifestNodes = doc.getElementsByTagName("manifest");
        Element manifestNode = null;
        // Takes the first Element among nodes named "manifest"; any others are ignored.
        for (int i = 0; i < manifestNodes.getLength(); i++) {
            if (manifestNodes.item(i) instanceof Element) {
                manifestNode = (Element) manifestNodes.item(i);
                break;
            }
        }
        if (manifestNode == null) {
            return false;
        }

        NodeList instrumentationNodes = manifestNode.getElementsByTagName("instrumentation");
        Element instrumentationNode = null;
        for (int i = 0; i < instrumentationNodes.getLength(); i++) {
            if (instrumentationNodes.item(i) instanceof Element) {
                instrumentationNode = (Element) instrumentationNodes.item(i);
                break;
            }
        }
        if (instrumentationNode == null) {
            return false;
        }

        // Attribute lookup uses the literal "android:name" qualified name, matching how the
        // manifest was parsed here.
        if ("com.torlelin.android.ServerInstrumentation".equals(instrumentationNode.getAttribute("android:name"))) {
            return true;
        } else {
            _log.warn("APK already instrumented with: " + instrumentationNode.getAttribute("android:name"));
        }
        return false;
    }

    /**
     * Ensures WAKE_LOCK, INTERNET and DISABLE_KEYGUARD uses-permission entries exist under the
     * manifest element, appending those missing in that order. Returns true when at least one was
     * added, false when all three were already present.
     */
    @SneakyThrows
    public static boolean addMissingPermissions(Document doc) {
        NodeList manifestNodes = doc.getElementsByTagName("manifest");
        Element manifestNode = null;
        for (int i = 0; i < manifestNodes.getLength(); i++) {
            if (manifestNodes.item(i) instanceof Element) {
                manifestNode = (Element) manifestNodes.item(i);
                break;
            }
        }
        if (manifestNode == null) {
            throw new IOException("Failed to identify manifest in document");
        }

        // Look for permissions
        boolean addWakeLockPermission = true;
        boolean addInternetPermission = true;
        boolean addDisableKeyguardPermissions = true;

        // Only direct children of manifest are checked, so a uses-permission nested deeper does
        // not count as present.
        NodeList nodeList = manifestNode.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i) instanceof Element) {
                Element element = (Element) nodeList.item(i);
                if ("uses-permission".equals(element.getTagName())) {
                    String permission = element.getAttribute("android:name");
                    if (permission != null) {
                        if ("android.permission.WAKE_LOCK".equals(permission)) {
                            addWakeLockPermission = false;
                        } else if ("android.permission.INTERNET".equals(permission)) {
                            addInternetPermission = false;
                        } else if ("android.permission.DISABLE_KEYGUARD".equals(permission)) {
                            addDisableKeyguardPermissions = false;
                        }
                    }
                }
            }
        }

        // result records whether the DOM was changed, so callers can skip rewriting an unchanged
        // manifest.
        boolean result = false;
        if (addWakeLockPermission) {
            result = true;
            Element wakeLock = doc.createElement("uses-permission");
            wakeLock.setAttribute("android:name", "android.permission.WAKE_LOCK");
            manifestNode.appendChild(wakeLock);
        }
        if (addInternetPermission) {
            result = true;
            Element internet = doc.createElement("uses-permission");
            internet.setAttribute("android:name", "android.permission.INTERNET");
            manifestNode.appendChild(internet);
        }
        if (addDisableKeyguardPermissions) {
            result = true;
            Element disableKeyguard = doc.createElement("uses-permission");
            disableKeyguard.setAttribute("android:name", "android.permission.DISABLE_KEYGUARD");
            manifestNode.appendChild(disableKeyguard);
        }

        return result;
    }

    /**
     * Sets InstrumentationConfig flags by plain substring search of aapt badging output for
     * permission names. Flags for disabled features are left untouched and keep whatever value the
     * config already had.
     */
    private static void applyPermissions(String output, InstrumentationConfig applicationProp, boolean supportMedia, boolean supportFingerPrint) {
        // resignEnabled is set on every call, true exactly when INTERNET appears anywhere in the
        // output.
        if (output.indexOf(InstrumentationUtils.INTERNET_PERMISSION) < 0) {
            _log.warn("The app has no internet permission");
            applicationProp.resignEnabled = false;
        } else {
            applicationProp.resignEnabled = true;
        }
        // With supportMedia, cameraEnabled follows CAMERA and instrumentEnabled follows
        // WRITE_EXTERNAL_STORAGE.
        if(supportMedia) {
            if (output.indexOf(InstrumentationUtils.CAMERA_PERMISSION) < 0) {
                _log.warn("The app has no camera permission");
                applicationProp.cameraEnabled = false;
            } else {
                _log.debug("camera permission detected");
                applicationProp.cameraEnabled = true;
            }

            if (output.indexOf(InstrumentationUtils.WRITE_EXTERNAL_STORAGE_PERMISSION) < 0) {
                _log.debug("The app has no write-to-external-storage permission");
                applicationProp.instrumentEnabled = false;
            } else {
                _log.debug("external write permission detected");
                applicationProp.instrumentEnabled = true;
            }
        }

        // With supportFingerPrint, zipAligned follows whether USE_FINGERPRINT appears in the
        // output.
        if (supportFingerPrint) {
            if (output.indexOf(InstrumentationUtils.FINGERPRINT_PERMISSION) < 0) {
                _log.warn("The app has no fingerprint permission");
                applicationProp.zipAligned = false;
            } else {
                applicationProp.zipAligned = true;
                _log.debug("fingerprint permission detected");
            }
        }
    }

    /**
     * Extracts the package name and, optionally, the launcher activity from badging text; both
     * stay null when no "package:" line matches, and activityName stays null when inspectActivity
     * is false.
     */
    private static AndroidAppActivity parseBadging(String output, boolean inspectActivity) {
        String packageName = null;
        String activityName = null;
        // Lazy ".*?" takes the first name='...' on the package line.
        Matcher packagePatternMatcher = Pattern.compile("package:\\s+.*?name=\\'([^']*)\\'").matcher(output);
        if (packagePatternMatcher.find()) {
            packageName = packagePatternMatcher.group(1);
            if (inspectActivity) {
                // Greedy ".*" within one line takes the last name='...' on the launchable-activity
                // line; the pattern with a space below covers output that writes "launchable
                // activity" instead.
                Matcher launchableActivityPatternMatcher = Pattern.compile("launchable-activity:\\s+.*name=\\'([^']*)\\'").matcher(output);
                if (launchableActivityPatternMatcher.find()) {
                    activityName = launchableActivityPatternMatcher.group(1);
                    // make the activity name relative to the package
                    if (activityName.startsWith(packageName + ".")) {
                        // Cuts only the package prefix and keeps the dot: package com.a.b with
                        // activity com.a.b.Main gives ".Main". Classes outside the package stay
                        // fully qualified.
                        activityName = activityName.substring(packageName.length());
                    }
                } else {
                    launchableActivityPatternMatcher = Pattern.compile("launchable activity\\s+.*name=\\'([^']*)\\'").matcher(output);
                    if (launchableActivityPatternMatcher.find()) {
                        activityName = launchableActivityPatternMatcher.group(1);
                        if (activityName.startsWith(packageName + ".")) {
                            activityName = activityName.substring(packageName.length());
                        }
                    }
                }
            }
        }
        return new AndroidAppActivity(packageName, activityName);
    }

    /**
     * Same result shape as parseBadging but read from the xmltree dump: package from
     * package="...", activity from the activity element whose chunk mentions the LAUNCHER
     * category.
     */
    private static AndroidAppActivity parseXmlTree(String output, boolean inspectActivity) {
        String packageName = null;
        String activityName = null;
        Matcher packagePatternMatcher = Pattern.compile("package=\"([^\"]*)\"").matcher(output);
        if (packagePatternMatcher.find()) {
            packageName = packagePatternMatcher.group(1);
            if (inspectActivity) {
                // Splitting on "E: activity" yields one chunk per activity element, plus the text
                // before the first one; "E: activity-alias" also splits, leaving a chunk starting
                // with "-alias".
                String[] activityNodes = output.split("E\\:\\s+activity");
                Pattern pattern = Pattern.compile("android:name\\(.*\\)\\=\"([^\"]*)\"");
                for (String activityNode : activityNodes) {
                    // The loop does not break, so when several activities carry LAUNCHER the last
                    // one wins.
                    if (activityNode.contains("android.intent.category.LAUNCHER")) {
                        Matcher matcher = pattern.matcher(activityNode);
                        if (matcher.find()) {
                            activityName = matcher.group(1);
                            // make the activity name relative to the package
                            if (activityName.startsWith(packageName + ".")) {
                                // Same package-relative rewrite as in parseBadging, e.g.
                                // com.a.b.Main becomes ".Main".
                                activityName = activityName.substring(packageName.length());
                            }
                        }
                    }
                }
            }
        }
        return new AndroidAppActivity(packageName, activityName);
    }

    /**
     * Badging first, then xmltree when package or activity is null or empty. With withActivity
     * false the activity is always null, so the xmltree run always happens too. Failures are
     * logged, never thrown, and the result may be null or partly filled.
     */
    public static AndroidAppActivity getPackageAndActivity(File apkFile, boolean withActivity) {
        AndroidAppActivity app = null;
        CommandLineRunResult cr = null;
        try {
            cr = new ProcessRunner(getApktoolJarFile().getParentFile())
                    .executeCommandLine(getAaptExecutable().getAbsolutePath(),
                            "d", "badging", apkFile.getAbsolutePath());
            String output = cr.output.get();
            app = parseBadging(output, withActivity);
        } catch (Exception e) {
            _log.error("Failed to get application package from app", e);
        } finally {
            if (cr != null) {
                ProcessRunner.destroyProcess(cr.process);
            }
        }
        // A badging result with a package but no activity is replaced entirely by the xmltree
        // result.
        if (app == null || app.packageName == null || app.activityName == null || app.activityName.isEmpty() || app.packageName.isEmpty()) {
            try {
                cr = new ProcessRunner(getApktoolJarFile().getParentFile())
                        .executeCommandLine(getAaptExecutable().getAbsolutePath(),
                                "d", "xmltree", apkFile.getAbsolutePath(), "AndroidManifest.xml");
                String output = cr.output.get();
                app = parseXmlTree(output, withActivity);
            } catch (Exception e) {
                _log.error("Failed to get application package from app", e);
            } finally {
                if (cr != null) {
                    ProcessRunner.destroyProcess(cr.process);
                }
            }
        }
        return app;
    }

    /**
     * Returns the version name from badging, else from xmltree, else "". Every exception is logged
     * and swallowed, so callers only ever see a string.
     */
    public static String getAppVersionName(File apkFile) {
        String appVersionName = "";
        CommandLineRunResult cr = null;
        try {
            cr = new ProcessRunner(getApktoolJarFile().getParentFile())
                    .executeCommandLine(getAaptExecutable().getAbsolutePath(),
                            "d", "badging", apkFile.getAbsolutePath());
            // The badging process is destroyed right after its output is read, before a possible
            // second run reuses cr.
            if (cr != null) {
                try {
                    String output = cr.output.get();
                    appVersionName = parseBadgingVersionName(output);
                } finally {
                    try {
                        ProcessRunner.destroyProcess(cr.process);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Only an empty badging result triggers the xmltree run; its process is released by
            // the outer finally.
            if (appVersionName == null || appVersionName.isEmpty()) {
                cr = new ProcessRunner(getApktoolJarFile().getParentFile())
                        .executeCommandLine(getAaptExecutable().getAbsolutePath(),
                                "d", "xmltree", apkFile.getAbsolutePath(), "AndroidManifest.xml");
                if (cr != null) {
                    String output = cr.output.get();
                    appVersionName = parseXmlTreeVersionName(output);
                }
            }
        } catch (Exception e) {
            _log.error("Failed to run get app versionName", e);
        } finally {
            // When no second run happened, cr still holds the first process, so it is destroyed a
            // second time; errors from that are ignored.
            if (cr != null) {
                try {
                    ProcessRunner.destroyProcess(cr.process);
                } catch (Exception ignored) {
                }
            }
        }
        return appVersionName;
    }

    /**
     * Returns the first versionName='...' value in badging output, or "" when none matches.
     */
    private static String parseBadgingVersionName(String output) {
        String appVersionName = "";
        try {
            // Needs at least one whitespace character before versionName, which the badging
            // package line provides.
            Matcher versionNamePatternMatcher = Pattern.compile("\\s+.*versionName=\\'([^']*)\\'").matcher(output);
            if (versionNamePatternMatcher.find()) {
                appVersionName = versionNamePatternMatcher.group(1);
            }
            if (appVersionName != null && !appVersionName.isEmpty()) {
                return appVersionName;
            }
        } catch (Exception e) {
            _log.warn("Failed to get app version from apk via badging");
        }
        return appVersionName;
    }

    /**
     * Reads android:versionName(...)="..." from xmltree output; the parenthesised resource id is
     * skipped by "\(.*\)". Returns "" when there is no match.
     */
    private static String parseXmlTreeVersionName(String output) {
        String appVersionName = "";
        try {
            Matcher versionNamePatternMatcher = Pattern.compile("android:versionName\\(.*\\)\\=\"([^\"]*)\"").matcher(output);
            if (versionNamePatternMatcher.find()) {
                appVersionName = versionNamePatternMatcher.group(1);
            }
            if (appVersionName != null && !appVersionName.isEmpty()) {
                return appVersionName;
            }
        } catch (Exception e) {
            _log.warn("Failed to get app version from apk via xmlTree");
        }
        return appVersionName;
    }

    /**
     * Prefers the application line's label, then the launchable-activity label; returns "" when
     * neither is present.
     */
    private static String parseBadgingAppName(String output) {
        String appName = "";
        try {
            Matcher appNamePatternMatcher = Pattern.compile("application:\\s+.*label=\\'([^']*)\\'").matcher(output);
            if (appNamePatternMatcher.find()) {
                appName = appNamePatternMatcher.group(1);
            }
            // An empty application label also falls through to the activity label.
            if (appName == null || appName.isEmpty()) {
                appNamePatternMatcher = Pattern.compile("launchable-activity:\\s+.*label=\\'([^']*)\\'").matcher(output);
                {
                    if (appNamePatternMatcher.find()) {
                        appName = appNamePatternMatcher.group(1);
                    }
                }
            }
            if (appName != null && !appName.isEmpty()) {
                return appName;
            }
        } catch (Exception e) {
            _log.warn("Failed to get app name from apk via badging");
        }
        return appName;
    }

    /**
     * Takes the first android:label in the xmltree dump, which is whichever element lists a label
     * first; returns "" when neither pattern matches.
     */
    private static String parseXmlTreeAppName(String output) {
        String appName = "";
        try {
            Matcher appNamePatternMatcher = Pattern.compile("android:label\\(.*\\)\\=\"([^\"]*)\"").matcher(output);
            if (appNamePatternMatcher.find()) {
                appName = appNamePatternMatcher.group(1);
            }
            // Second pattern, for label text printed without the android:label attribute form.
            if (appName == null || appName.isEmpty()) {
                appNamePatternMatcher = Pattern.compile("application-label-\\s:\"([^\"]*)\"").matcher(output);
                {
                    if (appNamePatternMatcher.find()) {
                        appName = appNamePatternMatcher.group(1);
                    }
                }
            }
            if (appName != null && !appName.isEmpty()) {
                return appName;
            }
        } catch (Exception e) {
            _log.warn("Failed to get app name from apk via xmlTree");
        }
        return appName;
    }

    /**
     * Decides watch support from the first line that mentions both uses-feature and watch: true
     * unless that line marks the feature not required.
     */
    private static boolean isWatchSupported(String output) {
        // Quick case-sensitive pre-check: output without lowercase "watch" returns false without
        // scanning lines.
        if (output.contains("watch")) {
            String[] lines = output.split("\n");
            for (String line : lines) {
                // Only the first matching line is judged; later uses-feature lines about watch are
                // never read.
                if (line.toLowerCase().contains("uses-feature") && line.toLowerCase().contains("watch")) {
                    // Whitespace is stripped before the attribute test, so android:required =
                    // "false" also matches.
                    if (line.toLowerCase().replaceAll("\\s+", "").contains("android:required=\"false\"") || line.toLowerCase().contains("uses-feature-not-required")) {
                        _log.info("The watch feature supported, but not required, isWatchSupport will still false");
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain substring test on the xmltree dump for the instrumentation service class name.
     */
    private static boolean hasInstrumentationService(String xmlTree) {
        if (xmlTree.indexOf("com.experience.android.InstService") < 0) {
            return false;
        }
        return true;
    }

    /**
     * Builds an InstrumentationConfig from one xmltree run (cr) and one badging run (crXml) of
     * aapt, each value taken from badging first and from xmltree as a fallback. Only failing to
     * parse package and activity throws; other lookups log and continue.
     */
    @SneakyThrows
    public static InstrumentationConfig readInstrumentationConfig(File apkFile, boolean supportMedia, boolean supportFingerPrint) {
        InstrumentationConfig ret = new InstrumentationConfig();
        CommandLineRunResult cr = null;
        CommandLineRunResult crXml = null;
        try {
            // Both processes are started before any parsing and are destroyed together in the
            // finally below.
            cr = ProcessRunner.runCommandLine(InstrumentationUtils.getApktoolJarFile().getParentFile(),
                    new String[]{InstrumentationUtils.getAaptExecutable().getAbsolutePath(), "d", "xmltree",
                            apkFile.getAbsolutePath(), "AndroidManifest.xml"});
            crXml = ProcessRunner.runCommandLine(InstrumentationUtils.getApktoolJarFile().getParentFile(),
                    new String[]{InstrumentationUtils.getAaptExecutable().getAbsolutePath(), "d", "badging",
                            apkFile.getAbsolutePath()});
            _log.trace("aapt badging result : " + crXml);
            // Must run before the receiver checks: those run only when applyPermissions has set
            // cameraEnabled or zipAligned to true.
            applyPermissions(crXml.output.get(), ret, supportMedia, supportFingerPrint);

            // set version name
            ret.outputDir = parseBadgingVersionName(crXml.output.get());
            if (ret.outputDir == null || ret.outputDir.isEmpty()) {
                try {
                    ret.outputDir = parseXmlTreeVersionName(cr.output.get());
                } catch (Exception e) {
                    _log.debug("failed to get version name", e);
                }
            }

            //applicationName
            ret.applicationName = parseBadgingAppName(crXml.output.get());
            if (ret.applicationName == null || ret.applicationName.isEmpty()) {
                try {
                    ret.applicationName = parseXmlTreeAppName(cr.output.get());
                } catch (Exception e) {
                    _log.debug("failed to get app name", e);
                }
            }

            // set package
            AndroidAppActivity app = parseBadging(crXml.output.get(), true);
            // If the xmltree parse finds nothing it returns empty fields rather than throwing, so
            // packageName and activityName can end up null.
            if (app == null || app.packageName == null || app.activityName == null || app.activityName.isEmpty() || app.packageName.isEmpty()) {
                try {
                    app = parseXmlTree(cr.output.get(), true);
                } catch (Exception e) {
                    _log.error("Failed to fetch package and activity from apk", e);
                    throw new InternalException(null, "Failed to fetch package and activity from apk", "OPERATION_FAILURE");
                }
            }
            ret.packageName = app.packageName;
            ret.activityName = app.activityName;

            // debuggable for watch
            ret.debuggable = isWatchSupported(crXml.output.get());
            try {
                ret.fingerprintEnabled = hasInstrumentationService(cr.output.get());
            } catch (Exception e) {
                _log.warn("Failed checking service", e);
            }

            // An app that already has the camera receiver gets cameraEnabled cleared, so it is not
            // instrumented again.
            if (supportMedia && ret.cameraEnabled) {
                try {
                    if (hasReceiver(cr.output.get(), "com.mock.ImR")) {
                        _log.debug("App is already instrumented with camera.");
                        ret.cameraEnabled = false;
                    }
                } catch (Exception e) {
                    _log.warn("Failed checking camera receiver", e);
                }
            }

            // Same guard for the fingerprint receiver, clearing zipAligned.
            if (supportFingerPrint && ret.zipAligned) {
                try {
                    if (hasReceiver(cr.output.get(), "com.mock.FingerPrintReceiver")) {
                        _log.debug("App is already instrumented with fingerprint.");
                        ret.zipAligned = false;
                    }
                } catch (Exception e) {
                    _log.warn("Failed checking fingerprint receiver", e);
                }
            }
        } finally {
            if (cr != null) {
                ProcessRunner.destroyProcess(cr.process);
            }
            if (crXml != null) {
                ProcessRunner.destroyProcess(crXml.process);
            }
        }

        return ret;
    }

    /**
     * Returns true when some "E: receiver" chunk of the xmltree dump has, as its first
     * android:name, exactly the given class name.
     */
    private static boolean hasReceiver(String xmlTree, String receiver) {
        _log.debug("checking whether " + receiver + " receiver exist ..");
        // Cheap exit when the dump is null or never mentions receivers.
        if (xmlTree == null || !xmlTree.contains("receiver")) {
            return false;
        }

        Pattern pattern = Pattern.compile("android:name\\(.*\\)\\=\"([^\"]*)\"");
        // Each chunk starts at a receiver element, except the first, which holds the text before
        // any receiver.
        String[] receiverNodes = xmlTree.split("E\\:\\s+receiver");
        for (String receiverNode : receiverNodes) {
            try {
                Matcher matcher = pattern.matcher(receiverNode);
                if (matcher.find()) {
                    // Exact equality, so a receiver whose name only contains the given one, such
                    // as "com.mock.ImR2" for "com.mock.ImR", does not match.
                    if (receiver.equals(matcher.group(1))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                _log.warn("hasMockReceiverAlready unexpected failure", e);
            }
        }
        return false;
    }

    /**
     * Forwards five command-line arguments to ApkSigner.signApk; fewer than five throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String... args) {
        ApkSigner.signApk(new File(args[0]), new File(args[1]), args[2], args[3], args[4]);
    }

    /**
     * Space-joins for logging with a trailing space: {"a","b"} gives "a b ". A null element
     * appears as "null".
     */
    public static String join(String[] arr) {
        StringBuilder sb = new StringBuilder();
        for (String x : arr) {
            sb.append(x + " ");
        }
        return sb.toString();
    }

    /**
     * Runs zipalign with "-f -p 4" from inFile to outFile, waits for exit, then logs stderr and
     * stdout. Nothing is returned and exit status is not reported.
     */
    @SneakyThrows
    public static void zipAlign(String inZipFile, String outZipFile) {
        String[] args = {getZipalignPath(), "-f", "-p", "4", inZipFile, outZipFile};
        _log.info("Running zipalign\nCommand line: " + join(args));

        // Runtime.exec with an array runs the command directly without a shell, so paths with
        // spaces stay single arguments.
        Process process = Runtime.getRuntime().exec(args);
        process.waitFor();

        InputStream errorStream = process.getErrorStream();
        InputStream inputStream = process.getInputStream();

        _log.info("zipalign finished with following output:");
        // The streams are read only after the process has exited.
        String error = IOUtils.toString(errorStream);
        String input = IOUtils.toString(inputStream);
        _log.info(error);
        _log.info(input);
    }

    /**
     * Here the test is "is macOS", so only macOS gets the bare zipalign name; every other OS gets
     * zipalign.exe.
     */
    private static String getZipalignPath() {
        File baseDir = new File(getWorkingDir(), "bin");
        File adb = new File(baseDir, "adb");
        if (OsUtils2.isMacOs()) {
            return adb.getAbsolutePath() + "/js/zipalign";
        } else {
            return adb.getAbsolutePath() + "/js/zipalign.exe";
        }
    }

    /**
     * Builds the test package name: "com.app" becomes "com.app.test", or "test.com.app" when the
     * android.change.package property is exactly "true".
     */
    public static String getTestPackageName(String appPackageName) {
        boolean tempFileManager = "true".equals(AppConfiguration.getInstance().getProperty3("android.change.package"));

        String testPackage = appPackageName + ".test";
        if (tempFileManager) {
            testPackage = "test." + appPackageName;
        }

        return testPackage;
    }

    /**
     * Moves the manifest package to the test package name and points the first instrumentation's
     * targetPackage at the app's own packageStr. Throws IOException if the manifest or an
     * instrumentation element is missing.
     */
    public static void setManifestPackage(Document doc, String packageStr) throws IOException {
        // Manifest
        NodeList manifestNodes = doc.getElementsByTagName("manifest");
        Element manifestNode = null;
        for (int i = 0; i < manifestNodes.getLength(); i++) {
            if (manifestNodes.item(i) instanceof Element) {
                manifestNode = (Element) manifestNodes.item(i);
                break;
            }
        }
        if (manifestNode == null) {
            throw new IOException("Failed to identify manifest in document");
        }

        // Rewritten before the instrumentation check, so on failure the DOM has already changed.
        manifestNode.setAttribute("package", getTestPackageName(packageStr));

        // Instrumentation
        NodeList instrumentationNodes = manifestNode.getElementsByTagName("instrumentation");
        boolean instrumentationFound = false;
        for (int i = 0; i < instrumentationNodes.getLength(); i++) {
            if (instrumentationNodes.item(i) instanceof Element) {
                Element instrumentationNode = (Element) instrumentationNodes.item(i);
                instrumentationNode.setAttribute("android:targetPackage", packageStr);
                instrumentationFound = true;
                break;
            }
        }
        if (!instrumentationFound) {
            throw new IOException("Unable to identify instrumentation node");
        }
    }

    /**
     * Unzips the APK into a fresh temp folder and then unzips bin/adb/out.post into the same
     * folder, in that order.
     */
    @SneakyThrows
    public static File unpackWithResources(File apkFile) {
        File tmpFolder = TempFileManager.getInstance().createTempDir("temp", Long.toString(System.nanoTime()), null);
        // The two unzip calls pass different third arguments, true here and false for out.post.
        com.torlelin.utils.FileUtils.unzip(apkFile, tmpFolder, true);
        com.torlelin.utils.FileUtils.unzip(getPostResourcesFile(), tmpFolder, false);
        return tmpFolder;
    }

    /**
     * Zips the folder's contents into a new temp .apk and returns it.
     */
    @SneakyThrows
    public static File zipWithPostResources(File folder) {
        File tmpApkFile = TempFileManager.getInstance().getOrCreateTempFile("app", ".apk", null, true /* create */);
        _log.debug("apk post resource: " + tmpApkFile.getAbsolutePath());
        com.torlelin.utils.FileUtils.zip(folder, tmpApkFile);
        return tmpApkFile;
    }

    /**
     * Unlike the other bin/adb helpers, rooted at the install directory rather than the working
     * directory.
     */
    public static File getPostResourcesFile() {
        return new File(new File(new File(AppConfiguration.getInstallDir(), "bin"), "adb"), "out.post");
    }

    /**
     * Best-effort cleanup: a null array returns at once, and null or missing entries are skipped.
     */
    public static void deleteFiles(File... files) {
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f == null || !f.exists()) {
                continue;
            }
            // Files go through File.delete with the result ignored; directories are removed
            // recursively, with failures only logged.
            if (f.isFile()) {
                f.delete();
            } else {
                try {
                    FileUtils.deleteDirectory(f);
                } catch (IOException e) {
                    _log.warn("problem deleting directory", e);
                }
            }
        }
    }

    /**
     * Runs a command in dir and returns its combined stdout and stderr as one string, or null if
     * anything throws.
     */
    public static String runCommandOutput(File dir, String... command) {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr into stdout means one stream has to be drained.
            pb.redirectErrorStream(true);
            pb.directory(dir);
            process = pb.start();
            InputStream stdout = process.getInputStream();
            int data = 0;
            StringBuilder result = new StringBuilder();
            // Reads until end of stream, so this blocks until the child closes its output; each
            // byte is appended as a single char.
            while ((data = stdout.read()) != -1) {
                result.append((char) data);
            }
            stdout.close();
            return result.toString();
        } catch (Exception e) {
            _log.error("Cannot execute", e);
            return null;
        }
    }

    /**
     * Starts the command on a ProcessOutputReader and waits for it to finish or report output,
     * then returns whatever result it holds at that moment, which may still be empty.
     */
    public static ProcessResult runProcessWithTimeout(File dir, long timeoutMillis, String... command) {
        ProcessBuilder procBuilder = new ProcessBuilder(command);
        procBuilder.directory(dir);
        // Adds nothing: the child inherits this JVM's environment unchanged.
        procBuilder.environment().putAll(Collections.<String, String>emptyMap());

        ProcessOutputReader procReader = new ProcessOutputReader(procBuilder);
        procReader.start();

        // Wait up to ten seconds for the reader to finish or produce a result.
        long start = System.currentTimeMillis();
        int MAX_ATTEMPTS = 10;
        int attempt = 0;
        // Each pass joins for up to 1000 ms, so ten passes bound the wait. An interrupt is
        // swallowed and still uses up one attempt.
        while (attempt < MAX_ATTEMPTS
                && procReader.isAlive()
                && procReader.getProcessResult().result.isEmpty()) {
            try {
                procReader.join(1000);
            } catch (InterruptedException ignore) {}
            attempt++;
        }
        long delta = System.currentTimeMillis() - start;
        _log.info("runCodedUITest() waited " + delta + "ms.");

        // Returned even if the reader is still alive, so callers can get partial or empty output.
        return procReader.getProcessResult();
    }

    /**
     * Fixed archive paths under bin/adb; like the other getters they are not checked for
     * existence.
     */
    public static File getServiceZip() {
        File baseDir = new File(getWorkingDir(), "bin");
        File adb = new File(baseDir, "adb");
        return new File(adb, "service.zip");
    }

    public static File getSecurityModeSmaliZip() {
        File baseDir = new File(getWorkingDir(), "bin");
        File adb = new File(baseDir, "adb");
        return new File(adb, "securityModeSmali.zip");
    }

    // Reads package and main activity of the first .apk in dir; null when there is none.
    public static ApkInfo getApkInfo(File dir) {
        // listFiles returns null when dir is not a readable directory, and File.listFiles
        // guarantees no order, so "first" depends on the file system.
        File[] apks = dir.listFiles((d, name) -> name.endsWith(".apk"));
        if (apks == null || apks.length == 0) {
            return null;
        }
        // Can return null or partial data; failures there are only logged.
        AndroidAppActivity app = getPackageAndActivity(apks[0], true);
        ApkInfo info = new ApkInfo();
        info.setApkFile(apks[0]);
        // The ApkInfo is still returned with only the file set when package and activity could not
        // be read.
        if (app != null) {
            info.setPackageName(app.packageName);
            info.setMainActivity(app.activityName);
        }
        return info;
    }
}
