/*
 * Installs an APK on a device through an AndroidShellService and reports its package, main
 * activity and version name. A companion "skeleton" package is installed first when one exists.
 * installAndDescribe is the entry point: it resolves file paths, may instrument the APK,
 * uninstalls earlier copies, pushes and installs both files, and retries the uninstall-and-install
 * once. Instance fields are filled step by step during that run, so the private steps depend on
 * being called in that order. Static helpers build the pm uninstall and install commands and turn
 * install output into null on success or an error text.
 */
package com.torlelin.device.android;

import com.torlelin.device.AppInstallInfo;
import com.torlelin.device.AppInfo;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.instrumentation.android.AndroidAppActivity;
import com.torlelin.device.instrumentation.android.ApkInfo;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkInstaller {
	
	private String apkPath;
	private String skeletonPath;
	private boolean skeletonExists;
	private AppInstallInfo apkInfo;
	private boolean instrumentable;
	private boolean keepData;
	private KeystoreConfig instrumentationCallback;
	private AndroidShellService shell;
	private String packageName;
	private String activityName;
	private int instrumentationPort;
	private String version;
	private Long timeoutMs;
	private boolean grantPermissions;
	private boolean instrumentationOnly = false;

    /**
     * Four minutes.
     */
    private static final long UNINSTALL_TIMEOUT_MS = 4 * 60 * 1000;
    /**
     * Six minutes; used whenever the caller passes a null timeout.
     */
    static final long INSTALL_TIMEOUT_MS = 6 * 60 * 1000;

	public final static String VERSION_DOWNGRADE_ERROR = "INSTALL_FAILED_VERSION_DOWNGRADE";
	
    /**
     * A null timeoutMs selects INSTALL_TIMEOUT_MS at install time. Package, activity and skeleton
     * paths are set later by installAndDescribe.
     */
    public ApkInstaller(
            AndroidShellService shell,
            AppInstallInfo apkInfo,
            boolean instrumentable,
            boolean keepData,
            int instrumentationPort,
            KeystoreConfig instrumentationCallback,
            Long timeoutMs,
            boolean grantPermissions) {
        super();
        this.grantPermissions = grantPermissions;
        this.shell = shell;
        this.apkInfo = apkInfo;
		this.instrumentable = instrumentable;
		this.keepData = keepData;
		this.instrumentationPort = instrumentationPort;
		this.instrumentationCallback = instrumentationCallback;
		this.packageName = null;
		this.activityName = null;
		this.skeletonPath = null;
		this.instrumentationOnly = false;
		this.timeoutMs = timeoutMs;
	}

    /**
     * @param packageName either a pure package name or an activity path 
     */
    public static String uninstallApp(ShellService shell, String packageName, boolean keepData) {
        // An activity path is cut to its package, e.g. "com.a/.Main" becomes "com.a".
        if (packageName != null && packageName.contains("/")) {
            packageName = packageName.split("/")[0];
        }
        String keepDataFlag = "";
        if (!keepData) {
            keepDataFlag = "-k ";
        }
        // Failures are not thrown; they come back as a message string, just like the command's own
        // output.
        try {
            return shell.adbShell(
                    UNINSTALL_TIMEOUT_MS, ADBCommand.Shell.PM.UNINSTALL, keepDataFlag, packageName);
        } catch (Exception e) {
            log.debug("failed to uninstall app " + packageName, e);
            return "Failed to uninstall application " + e.getMessage();
        }
    }

    /**
     * Turns a non-null error from tryInstall into an InternalException with the
     * "OPERATION_FAILURE" category.
     */
    public static void installApp(
            boolean keepData, String remoteApkPath, ShellService shell, Long timeoutMs, boolean grantPermissions) {
        String error = tryInstall(shell, remoteApkPath, keepData, timeoutMs, grantPermissions);
        if (error != null) {
            throw new InternalException(
                    new Exception(error), "Failed to install application: " + error, "OPERATION_FAILURE");
        }
    }

    /**
     * @param timeoutMs apk installation timeout in milliseconds or null for default value
     */
    public static String tryInstall(ShellService shell, String remoteApkPath, boolean keepData, Long timeoutMs, boolean grantPermissions) {
        try {
            long timeout = timeoutMs == null ? INSTALL_TIMEOUT_MS : timeoutMs;
            // Argument order is -g, then -d -r, then the path. For example, grantPermissions and
            // keepData both true give ["-g","-d","-r",remoteApkPath].
            ArrayList<String> params = new ArrayList<>();
            if (grantPermissions) params.add("-g");
            if (keepData) {
                params.add("-d");
                params.add("-r");
            }
            params.add(remoteApkPath);
            String results = shell.adbShell(timeout,
                            ADBCommand.INSTALL,
                            params.toArray(new String[0])
                    );
			// Null output counts as failure. Blank output, or output containing "Success", counts
			// as success.
			if (results == null) {
				return "Failed to install application";
			} else if (results.trim().isEmpty() || results.contains("Success")) {
				return null;
			} else {
				// For example, "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]" yields that reason
				// followed by the debuggable-packages hint. Output with no bracketed reason gets
				// the generic message.
				Matcher matcher = Pattern.compile("Failure\\s+\\[(.*)\\]").matcher(results);
				if (matcher.find()) {
					String errorReason = matcher.group(1);
					if (errorReason.contains(VERSION_DOWNGRADE_ERROR)) {
						errorReason += ". Version downgrade is allowed on debuggable packages only.";
					}
                    log.error("Got error when trying to install apk: " + errorReason);
                    return errorReason;
				}
				else {
					return "Failed to install application";
				}
			}
        } catch (Exception e) {
            // Exceptions are reported as a returned message, so this method never throws.
            log.error("Exception caught when trying to install apk: ", e); 
            return "Failed to install application " + e.getMessage();
        }
    }

    public AppInfo installAndDescribe() {
        File apk = apkInfo.getFile();
        apkPath = apk.getAbsolutePath();
        if (apkInfo.getSkeletonFile() != null) {
            skeletonPath = apkInfo.getSkeletonFile().getAbsolutePath();
        } else {
            // Without an explicit skeleton file, a sibling with an "a." prefix is assumed, e.g.
            // /x/app.apk gives /x/a.app.apk.
            skeletonPath = new File(apk.getParentFile(), "a." + apk.getName()).getAbsolutePath();
        }
        packageName = apkInfo.getPackageName();
        if (apkInfo.getVersion() == 2) {
			// no matter what instrumentable is assigned to,
			// it should be left uninstrumented
			instrumentable = false;
        }
        version = apkInfo.getVersionName();
        // May replace apkPath, packageName, activityName and the skeleton fields through
        // instrumentApk, so it must run after the paths above are set.
        prepareFiles();
        
        // Reading the package from the APK happens only if no name is known yet. If that fails, it
        // is logged and packageName stays null.
        if (packageName == null) {
		try {
			AndroidAppActivity packageAndActivity = InstrumentationUtils.getPackageAndActivity(new File(apkPath), true);
			packageName = packageAndActivity.packageName;
			activityName = packageAndActivity.activityName;
        } catch (Exception e) {
				log.warn("Exception during getting package from " + apkPath, e);
			}
		}
        // A missing skeleton is dropped here, so installParts installs only the main APK.
        if (!skeletonExists) {
            log.warn("Skeleton doesn't exist: " + skeletonPath);
            skeletonPath = null;
        }
        installWithRetry();
        return buildVersionInfo();
    }
    
    private void prepareFiles() {
        // Throws when the APK file is missing. Instrumentation happens only when there is no
        // skeleton and instrumentation is still allowed.
        skeletonExists = skeletonPath != null && new File(skeletonPath).exists();
        File oldFile = new File(apkPath);
        if (!oldFile.exists()) {
            throw new RuntimeException("File not found: " + apkPath);
        }
        if (!skeletonExists && instrumentable) {
            apkPath = instrumentApk(oldFile, apkPath);
        }
    }
    
    private AppInfo buildVersionInfo() {
        AppInfo packageActivityVersion = new AppInfo();
        packageActivityVersion.setPackageName(packageName);
        packageActivityVersion.setActivityName(activityName);
        packageActivityVersion.setVersion(version);
        return packageActivityVersion;
    }
    
    /**
     * Exactly one retry; a second failure in uninstall or install propagates to the caller.
     */
    private void installWithRetry() {
        try {
            // Data is cleared unless keepData is set, and the test package is removed only when a
            // skeleton will be reinstalled.
            uninstallQuietly(packageName, !keepData, skeletonExists, shell);
        installParts();
        } catch (Exception e) {
            log.warn("Failed to install apk. Retrying.", e);
            uninstallQuietly(packageName, !keepData, skeletonExists, shell);
            installParts();
        }
    }

    private void installParts() {
        // The skeleton is pushed and installed before the main APK. Any install error throws and
        // stops the remaining steps.
        if (skeletonExists) {
			String remoteSkeletonPath = shell.pushToDevice(skeletonPath);
            log.info("Installing instrumentation: " + remoteSkeletonPath);
            installApp(keepData, remoteSkeletonPath, shell, timeoutMs, grantPermissions);
		}
		String remoteApkPath = shell.pushToDevice(apkPath);
        log.info("Installing apk: " + remoteApkPath);
        installApp(keepData, remoteApkPath, shell, timeoutMs, grantPermissions);
    }
    
	/**
	 * The test package is always removed with keepData true. The result is false only if an
	 * exception escapes, because uninstallApp already turns its own failures into message strings.
	 */
	public static boolean uninstallQuietly(String packageName, boolean cleanData, boolean deleteSkeleton, AndroidShellService shell) {
        boolean success = false;
        try {
			log.info("Uninstall: " + packageName);
			if (deleteSkeleton) {
                String testPackageName = InstrumentationUtils.getTestPackageName(packageName);
                uninstallApp(shell, testPackageName, true);
			} 
            uninstallApp(shell, packageName, cleanData);
            success = true;
        } catch (Exception e) {
			log.error("Exception caught",e);
        }
        return success;
	}

    /**
     * Instrumentation sets packageName, activityName and instrumentationOnly. An instrumented file
     * is copied over the original, and its path is returned. Any failure is rethrown as
     * RuntimeException.
     */
    private String instrumentApk(File oldFile, String resultPath) {
        try {
            ApkInfo apk = AndroidInstrumentation.instrumentApkWithOptions(
                            null,
                            apkPath,
                            true,
                            null,
                            instrumentationPort,
                            instrumentationCallback
                    );
            packageName = apk.getPackageName();
            activityName = apk.getMainActivity();
            instrumentationOnly = apk.isInstrumented();
            File file = apk.getApkFile();
            if (file != null) {
                resultPath = file.getAbsolutePath();
                shell.copyFile(file, oldFile);
            }
            // When the result is not instrumentation-only, its decoded folder becomes the
            // skeleton, and skeletonExists is recomputed from disk.
            if (!instrumentationOnly) {
                skeletonPath = apk.getDecodedDir().getAbsolutePath();
                skeletonExists = skeletonPath != null && new File(skeletonPath).exists();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return resultPath;
    }

    static Logger log = LoggerFactory.getLogger(ApkInstaller.class);
}
