/*
 * Gathers diagnostic material into a temporary directory and zips it for support.
 * collectSupportData drives everything: for a rooted device it writes a screen capture into the
 * project's support folder and can fetch the device log, a remote host's archive and the displayed
 * HTML; it can also download cloud server data, fetches iOS crash reports, writes an
 * information.txt summary, copies log files, app.properties, the app and optionally the project
 * folder, then zips and deletes the temporary directory. Most steps catch their own failures,
 * logging them and often appending a line to a .log file in the temporary directory, so later
 * steps still run. Numbered progress stages are reported when a ProgressReporter is given.
 */
package com.torlelin.utils;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.DeviceSelection;
import imagestudio.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.licenseutil.LicenseManager4;
import com.torlelin.recorder.ScreenCaptureWriter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

import lombok.SneakyThrows;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.python.jline.internal.Log;

public abstract class SupportDataCollector {
    protected static final Logger _log = Logger.getLogger(SupportDataCollector.class);

    /**
     * Date.toString includes colons in the time, which callers replace with underscores to form
     * file names.
     */
    public static String convertLongToDateString(long millis) {
        return new Date(millis).toString();
    }

    /**
     * SneakyThrows lets checked exceptions, such as from createNewFile below, escape without a
     * throws clause.
     */
    @SneakyThrows
    public static void collectSupportData(boolean projectDir, File supportFileDestination, File app, Device device, final String scenario, final String expected, final String actual, ProgressReporter progress, boolean getCloudServerSupportData, boolean latestLogsCloud, boolean getDeviceLog, boolean getDisplayedHTML) {
        boolean reportProgress = true;
        // A null reporter turns off every progress call in this class.
        if (progress == null) reportProgress = false;
        File tempDir = FileUtils.createTempDirectory();

        // Get information
        String version = AppConfig.pname + AppConfig.getModeText() + " v" + LicenseManager4.getInstance().getVersion();
        String os = System.getProperty("os.name");
        // Both app.properties and the log files are taken from the configuration directory.
        File appProperties = new File(AppConfiguration.getConfigurationFile(), "app.properties");
        File projDir = DeviceSelection.getInstance().getProject().getDirectory();
        File imageStudioFolder = AppConfiguration.getConfigurationFile();
        File screenCapture = null;
        String deviceLog = null;
        String displayedHTML = null;
        //collect support data from local machine
        screenCapture = new File(new File(projDir, "support"), convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip");
        // Error file inside the temporary directory; it is zipped with everything else.
        File errors = new File(tempDir, ".log");
        errors.createNewFile();

        // All device-side collection is skipped for a null or unrooted device.
        if (device != null && device.isRooted()) {
            collectScreenCapture(device, progress, reportProgress, screenCapture, errors);
            if (getDeviceLog) {
                deviceLog = collectDeviceLog(device, progress, reportProgress, errors);

                // The remote host archive is fetched only when the device log was requested as
                // well.
                if (device.getDeviceInfo().isRemote()) {
                    collectSupportDataFromCloud(device, progress, reportProgress, tempDir, latestLogsCloud);
                }
            }
            if (getDisplayedHTML) {
                displayedHTML = collectDisplayedHTML(device, progress, reportProgress, errors);
            }
        }

        if(getCloudServerSupportData) {
            collectSupportDataFromCloudServer(progress, reportProgress, tempDir, latestLogsCloud);

        }
        // Accepts a null device; the method itself checks for it and for the iOS type.
        collectIosCrashReport(device, tempDir);
        if (reportProgress) progress.setProgressStat(4, MessageBundle.getString("collect.Support.Progress.message3"));
        // Create info file
        StringBuilder infoFileContent = new StringBuilder();
        infoFileContent.append("SeeTest Version: ").append(version).append("\n\n");
        infoFileContent.append("Operating System: ").append(os).append("\n\n");
        if (device != null)
            infoFileContent.append(device.getDeviceInfo().toDetailedString()).append("\n");
        infoFileContent.append("Date: ").append(new Date()).append("\n");
        infoFileContent.append("Supported Features:").append("\n");
        // Enabled features are listed in enum order, each followed by ", ", including the last.
        for (LicenseFeature feature : LicenseFeature.values()) {
            if (LicenseManager2.getInstance().getFeatures().contains(feature)) {
                infoFileContent.append(feature.name()).append(", ");
            }
        }
        infoFileContent.append("\n\n").append("Scenario: ").append(scenario).append("\n\n");
        infoFileContent.append("Expected Results: ").append(expected).append("\n\n");
        infoFileContent.append("Actual Results: ").append(actual);

        File info = new File(tempDir, "information.txt");
        try {
            info.createNewFile();
            // The text is split on \n and written line by line using the platform line separator.
            org.apache.commons.io.FileUtils.writeLines(info, Arrays.asList(infoFileContent.toString().split("\n")));
        } catch (Exception e) {
            _log.error("Can't write info file", e);
            append(errors.getAbsolutePath(), "Error writing info file: " + e.getMessage() + "\n");
        }
        // Device log
        if (deviceLog != null && !deviceLog.isEmpty()) {
            File log = new File(tempDir, "device.log");
            try {
                log.createNewFile();
                org.apache.commons.io.FileUtils.writeStringToFile(log, deviceLog);
            } catch (Exception e) {
                _log.error("Can't write log file", e);
                append(errors.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
            }
        }
// Displayed HTML
        if (displayedHTML != null && !displayedHTML.isEmpty()) {
            File html = new File(tempDir, "displayedPage.html");
            try {
                html.createNewFile();
                org.apache.commons.io.FileUtils.writeStringToFile(html, displayedHTML);
            } catch (Exception e) {
                _log.error("Can't write log file", e);
                append(errors.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
            }
        }


        // Copy files
        try {
            if (reportProgress)
                progress.setProgressStat(5, MessageBundle.getString("collect.Support.Progress.message4", "Log files"));
            IOFileFilter logs = FileFilterUtils.suffixFileFilter(".log");
            // Accepts names ending in .log or starting with the application name.
            IOFileFilter logsOrSeetestLogs = FileFilterUtils.or(FileFilterUtils.prefixFileFilter(AppConfig.pname), logs);
            // Only files pass, so subdirectories of the configuration folder are not descended
            // into.
            IOFileFilter allImageStudioFilesLogsOnly = FileFilterUtils.and(FileFileFilter.FILE, logsOrSeetestLogs);
            IOFileFilter filter = allImageStudioFilesLogsOnly;
            if (latestLogsCloud) {
                // only the two most recent application logs are copied
                IOFileFilter onlySeetestLogsFile = new RegexFileFilter("^" + AppConfig.pname + "[0-9,-]+\\.log$");
                File[] seetestLogFiles = imageStudioFolder.listFiles((java.io.FileFilter) onlySeetestLogsFile);
                File last = null, beforeLast = null;
                LastModifiedFileComparator lmfc = new LastModifiedFileComparator();
                if (seetestLogFiles != null) {
                    // Keeps the newest file in last and the second newest in beforeLast. Example
                    // with modification times 1, 3, 2: last=1; then 3 is newer so beforeLast=1,
                    // last=3; then 2 is older than 3 but newer than 1, so beforeLast=2.
                    for (File file : seetestLogFiles) {
                        if (last == null) {
                            last = file;
                        } else if (lmfc.compare(last, file) < 0) {
                            beforeLast = last;
                            last = file;
                        } else if (beforeLast == null || lmfc.compare(beforeLast, file) < 0) {
                            beforeLast = file;
                        }
                    }
                }

                if (last != null) {
                    org.apache.commons.io.FileUtils.copyFileToDirectory(last, tempDir);
                    // The second newest is added only when the newest is under 2 MiB (2,097,152
                    // bytes).
                    if (org.apache.commons.io.FileUtils.sizeOf(last) < 1024 * 1024 * 2 && beforeLast != null) {
                        org.apache.commons.io.FileUtils.copyFileToDirectory(beforeLast, tempDir);
                    }
                }

                // Excludes the application logs from the bulk copy so only the ones chosen above
                // are included, while other .log files still pass.
                filter = FileFilterUtils.and(FileFilterUtils.notFileFilter(onlySeetestLogsFile), allImageStudioFilesLogsOnly);

            }
            // The true flag keeps the original modification dates on the copies.
            org.apache.commons.io.FileUtils.copyDirectory(imageStudioFolder, tempDir, filter, true);
            if (reportProgress) progress.setProgressStat(6, MessageBundle.getString("collect.Support.Progress.message4", appProperties.getName()));
            com.torlelin.imagestudio.model.FileUtils.copyFile(appProperties, new File(tempDir, appProperties.getName()));
            if (app != null) {
                if (reportProgress) progress.setProgressStat(7, MessageBundle.getString("collect.Support.Progress.message4", app.getName()));
                // Prefixed with "app_" so the copy cannot clash with collected files of the same
                // name.
                com.torlelin.imagestudio.model.FileUtils.copyFile(app, new File(tempDir, "app_" + app.getName()));
            }
            if (projectDir) {
                if (reportProgress) progress.setProgressStat(8, MessageBundle.getString("collect.Support.Progress.message4", projDir.getName()));
                org.apache.commons.io.FileUtils.copyDirectory(projDir, new File(tempDir, "proj_dir_" + projDir.getName()));
                File scenesDir = new File(new File(tempDir, "proj_dir_" + projDir.getName()), "scenes");
                // The scenes folder is removed from the copy only; the project itself is
                // untouched.
                org.apache.commons.io.FileUtils.deleteDirectory(scenesDir);
            }
            if (reportProgress) progress.setProgressStat(9, MessageBundle.getString("collect.Support.Progress.message5"));
        } catch (Exception e) {
            _log.error("Can't copy files", e);
            append(errors.getAbsolutePath(), "Error copying files: " + e.getMessage() + "\n");

        }

        // Zip files and delete the directory
        try {
            if (reportProgress) progress.setProgressStat(10, MessageBundle.getString("collect.Support.Progress.message6"));
            // A destination not ending in .zip is treated as a folder and gets a timestamped file
            // name.
            if (!supportFileDestination.getName().endsWith(".zip")) {
                supportFileDestination = new File(supportFileDestination, createSupportFileName());
            }
            com.torlelin.imagestudio.model.FileUtils.zip(tempDir, supportFileDestination);
        } catch (Exception e) {
            _log.error("Can't zip or delete files", e);
            append(errors.getAbsolutePath(), "Error zipping and cleaning up: " + e.getMessage() + "\n");
        } finally {
            // Runs after both success and failure, so the temporary directory is always removed.
            deleteDirectory(tempDir);
        }
    }

    /**
     * Append a string to a text file
     *
     * @param fileName name of file to append to
     * @param s        string to append
     */
    private static void append(String fileName, String s) {
        try {
            // Opens in append mode with UTF-8; an I/O failure becomes a RuntimeException that
            // stops the caller.
            org.apache.commons.io.FileUtils.writeStringToFile(new File(fileName), s, Charset.forName("UTF-8"), true);
        } catch (IOException e) {
            throw new RuntimeException("could not write to " + fileName, e);
        }
    }

    private static void deleteDirectory(File f) {
        if (null == f) {
            return;
        }
        // Delete all files in the support directory
        File[] files = f.listFiles();
        // Children are deleted one by one so one failure does not stop the rest; a failed file is
        // scheduled for deletion at JVM exit.
        Arrays.stream(files).forEach(file -> {
            try {
                org.apache.commons.io.FileUtils.forceDelete(file);
            } catch (IOException e) {
                _log.error("Failed to delete file: " + file + " with error: " + e.getMessage());
                _log.trace("Failed to delete file: " + file, e);
                file.deleteOnExit();
            }
        });
        // Removes the directory itself, ignoring any failure.
        org.apache.commons.io.FileUtils.deleteQuietly(f);
    }

    /**
     * Get the support data zip file path
     *
     * @param logfolder destination folder or zip file path
     * @return file path
     */
    public static String getSupportZipPath(String logfolder) {
        File logFolder;
        // An explicit folder is honoured only when non-empty and not running under the application
        // manager; otherwise the default folder is used.
        if (!logfolder.isEmpty() && !AppConfig.useApplicationManager) {
            logFolder = new File(logfolder);
        } else {
            logFolder = getDefaultSupportDir();
        }
        // Example: "out" becomes "out/support_data_<time>.zip", while "a.zip" is kept as given.
        if (!logFolder.toString().endsWith(".zip")) {
            logFolder = new File(logFolder, createSupportFileName());
        }

        return logFolder.getAbsolutePath();
    }

    /**
     * Get the default directory for support data
     *
     * @return default directory for support data (which is maybe created if it does not yet exist)
     */
    private static File getDefaultSupportDir() {
        File logFolder;
        // On Windows the folder is USERPROFILE/My Documents/<application name>/Support Data;
        // elsewhere it is "Support Data" inside the configuration directory.
        if (SystemUtils.IS_OS_WINDOWS) {
            File userHome = new File(System.getenv("USERPROFILE"));
            logFolder = new File(userHome, "My Documents");
            File imageStudioDir = new File(logFolder, AppConfig.pname);
            logFolder = new File(imageStudioDir, "Support Data");
        } else {
            logFolder = new File(AppConfiguration.getConfigurationFile(), "Support Data");
        }
        // The mkdirs result is ignored, so an existing folder is fine.
        logFolder.mkdirs();
        return logFolder;
    }


    /**
     * collect log from device
     */
    private static String collectDeviceLog(Device device, ProgressReporter progress, boolean reportProgress, File errors) {
        String deviceLog = null;
        try {
            if (reportProgress) progress.setProgressStat(2, MessageBundle.getString("collect.Support.Progress.message2"));
            // A failure leaves the log null, and the caller then writes no device.log.
            deviceLog = device.getLog();
        } catch (Exception e) {
            // The error is recorded only while the error file is writable.
            if (errors.canWrite()) {
                append(errors.getAbsolutePath(), "Error getting device log: " + e.getMessage() + "\n");
            }
        }
        return deviceLog;
    }

    //collect displayed html

    private static String collectDisplayedHTML(Device device, ProgressReporter progress, boolean reportProgress, File errors) {
        String displayedHTML = null;
        try {
            if (reportProgress) progress.setProgressStat(3, MessageBundle.getString("collect.Support.Progress.message7"));
            // Any failure leaves the result null, so no displayedPage.html is written.
            displayedHTML = device.readElement("", 0, 10000L);

        } catch (Exception e) {
            if (errors.canWrite()) {
                append(errors.getAbsolutePath(), "Error getting HTML: " + e.getMessage() + "\n");
            }
        }
        return displayedHTML;
    }

    //collect screen capture
    private static File collectScreenCapture(Device device, ProgressReporter progress, boolean reportProgress, File screenCapture, File errors) {
        try {
            if (reportProgress) progress.setProgressStat(1, MessageBundle.getString("collect.Support.Progress.message1"));
            // The same file is returned whether or not writing succeeded; the caller ignores it.
            ScreenCaptureWriter.write(device, screenCapture, true, progress);
        } catch (Exception e) {
            if (errors.canWrite()) {
                append(errors.getAbsolutePath(), "Error capturing screen: " + e.getMessage() + "\n");
            }
        }
        return screenCapture;
    }

    /**
     * collect crash report from iOS devices and put the collected data under tempdir<br>
     * <br>
     * the device :<br>
     * if local : the crash report is written by the native library into the crashReport folder.<br>
     * if remote : the crash report is downloaded from the device host and unzipped into the crashReport folder.<br>
     *
     * @param device  the device to run on
     * @param tempDir the base directory to put the collected data
     */
    private static void collectIosCrashReport(Device device, File tempDir)
    {
        try
        {
            // Non-iOS and null devices are skipped without any output.
            if (device != null && DeviceUtils.isIosType(device.getDeviceType()))
            {
                if (!device.getDeviceInfo().isRemote())
                {
                    // Dealing with local device
                    File deviceFolder = new File(tempDir, "crashReport");
                    if (!deviceFolder.exists()) deviceFolder.mkdir();
                    // The native call's status code is only logged, not checked.
                    int result = ExperideviceLibrary.get_device_crash_log(device.getDeviceInfo().getSerialNumber(), deviceFolder.getAbsolutePath());
                    _log.debug("retriving device crash report returned status code " + result);
                }
                else
                {
                    // The scheme follows the device's secure flag, and the serial number selects
                    // the device on its host.
                    String urlStr = ((device.getDeviceInfo().isSecure()) ? "https://" : "http://") +
                            device.getDeviceInfo().getHostAddress() +
                            "/remoting/downloadDeviceCrashReport/" + device.getDeviceInfo().getSerialNumber();
                    URL url = new URL(urlStr);
                    File destinationFile = new File(tempDir, "crashReport.zip");
                    try
                    {
                        FileDownloader.downloadFile(url, destinationFile.getAbsolutePath());
                        File deviceFolder = new File(tempDir, "crashReport");
                        if (!deviceFolder.exists())
                        {
                            deviceFolder.mkdir();
                        }
                        com.torlelin.imagestudio.model.FileUtils.unzip(destinationFile, deviceFolder, true);
                        // The downloaded zip is removed after extraction so only the crashReport
                        // folder goes into the archive.
                        destinationFile.delete();
                    }
                    catch (Exception ex)
                    {
                        Log.error("error downloading iOS crash report maybe cloud/agent version not compateable ");
                    }
                }

            }
        }
        catch (Throwable e)
        {
            _log.error("error during negotiating iOS device", e);
        }
    }

    /**
     * collect data from Cloud Agent
     */
    private static void collectSupportDataFromCloud(Device device, ProgressReporter progress, boolean reportProgress, File tempDir, boolean onlyLatest) {
        File destinationFile = new File(tempDir.getAbsolutePath(), "CloudAgentLogsForDevice" + ".zip");
        try {
            // The URL ends in "true" or "false", passing onlyLatest to the device host.
            FileDownloader.downloadFile(
                    new URL(((device.getDeviceInfo().isSecure()) ? "https://" : "http://") +
                            device.getDeviceInfo().getHostAddress() + "/downloadSupportData/" + onlyLatest
                    ), destinationFile.getAbsolutePath()
            );
        } catch (Exception e) {
            _log.error("error downloading from cloud agent", e);
        }
        // Progress is reported even when the download failed.
        if (reportProgress) progress.setProgressStat(2, "Collect support data from cloud");
    }


    /**
     * download the support data from the cloud configuration
     */
    private static void collectSupportDataFromCloudServer(ProgressReporter progress, boolean reportProgress, File tempDir, boolean onlyLatest) {
        // on headless runs only the latest logs are requested
        if (AppConfig.useApplicationManager && !onlyLatest) {
            _log.info("Overriding onlyLatestLogs for cloud to true on headless");
            onlyLatest = true;
        }
        // A null connection string means no cloud server is connected, and the method returns
        // without downloading or reporting progress.
        String auth = CloudServerClient.getInstance().getConnectionString();

        final ConnectionSettings connectionSettings = new ConnectionSettings(auth);
        if (auth == null) return;
        File destinationFile = new File(tempDir.getAbsolutePath(), "cloudSupportData" + ".zip");
        try {
            // Removes any leftover file so the download starts clean.
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            FileDownloader.downloadToPath(new URL(((connectionSettings.isSecure()) ? "https://" : "http://") +
                    connectionSettings.getHost() + ":" + connectionSettings.getPort() + "/api/v2/configuration/collect-support-data/" + onlyLatest
            ), destinationFile.getAbsolutePath(), connectionSettings);
        } catch(InternalException e) {
            // InternalException messages are shown to the user in a dialog; other failures are
            // only logged.
            Dialogs.getInstance().showError(e.getMessage());
        } catch (Exception e) {
            _log.error("Could not get cloud support data", e);
        }

        if (reportProgress) progress.setProgressStat(2, "Collect support data from cloud");
    }

    public static String createSupportFileName() {
        // Colons in the time are replaced so the name is valid on file systems that reject them.
        return "support_data_" + convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip";
    }
}
