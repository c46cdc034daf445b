/*
 * Collects diagnostic material into a temporary directory and zips it into a single archive.
 * collectSupportData runs the steps in a fixed order: device screenshot, device log and displayed
 * HTML, cloud downloads, iOS crash reports, an information.txt summary, then log, properties, app
 * and project copies, and finally the zip. Each step catches its own failures and appends a
 * message to an error file inside the temporary directory, so the error file is zipped with
 * everything else instead of aborting the run. When a ProgressReporter is given, steps report
 * numbered stages from 1 to 10. The temporary directory is removed once zipping ends.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.config.AppEnvironment;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.DeviceTypes;
import com.torlelin.device.Device;
import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.image.agent.cloud.CloudSettings;
import com.torlelin.imagestudio.ServerAddress;
import com.torlelin.imagestudio.model.ImageStudioModel;
import com.torlelin.licenseutil.Feature;
import com.torlelin.licenseutil.LicenseInfo;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.recorder.ScreenCapture;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import jsystem.utils.TimeUtils;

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
     * SneakyThrows lets checked exceptions from calls outside the try blocks escape undeclared,
     * such as createNewFile on the error file or deleteDirectory in the finally block.
     */
    @SneakyThrows
    public static void collectSupportData(boolean includeProjectDir, File outputFile, File appFile, Device device,
            String scenario, String expectedResults, String actualResults, ProgressReporter progress, boolean collectCloudSupport,
            boolean includePreviousLogs,boolean collectDeviceLog, boolean collectDisplayedHtml) {
        // Every setProgress call below is guarded by this flag, so a null reporter simply disables
        // progress output.
        boolean reportProgress = true;
        if (progress == null) {
            reportProgress = false;
        }

        String deviceLog = null;
        String displayedHtml = null;
        File screenshotFile = null;

        // Every collected artifact is written under this directory, and the finally block at the
        // end deletes it after zipping.
        File tmpDir = FileUtils.createTempDirectory();

        String seeTestVerStr = AppConfig.pname + AppConfig.getModeText() + " v"
                + LicenseInfo.getInstance().getProductVersion();
        String osName = System.getProperty("os.name");
        File appProp = new File(AppEnvironment.getAppDir(), "app.properties");

        File projectDir = ImageStudioModel.getInstance().getProject().getProjectDir();

        File logsFolder = AppEnvironment.getAppDir();

        // The capture target sits under the project's support folder and is named from the current
        // time with colons replaced. The same File is kept in outfile so it can be deleted after
        // zipping.
        File outfile = screenshotFile = new File(new File(projectDir, "support"),
                TimeUtils.convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip");
        // The error file lives inside tmpDir, so messages appended before zipping end up in the
        // archive. Messages appended after the zip call are not included.
        File errorLog = new File(tmpDir, ".log");
        errorLog.createNewFile();

        // Device steps need both a non-null and a connected device. Cloud agent logs are fetched
        // only for remote devices, and only when device logs are requested.
        if (device != null && device.isConnected()) {
            //capture screenshot

            screenshotFile  = captureScreen(device, progress, reportProgress, outfile, errorLog);

            //fetch device log
            if(collectDeviceLog){
                deviceLog = fetchDeviceLog(device, progress, reportProgress, errorLog);
                if(device.getDeviceInfo().isRemote()){
                    collectCloudAgentLogs(device,progress,reportProgress,tmpDir,includePreviousLogs);
                }
            }

            //fetch displayed html
            if(collectDisplayedHtml){
                displayedHtml  = fetchDisplayedHtml(device, progress, reportProgress, errorLog);
            }

        }
        // Cloud support data is requested whether or not a device is present.
        if(collectCloudSupport){
            collectCloudSupportData(progress, reportProgress,tmpDir,includePreviousLogs);
        }

        //ios crash report
        collectCrashReports(device, tmpDir);

        if (reportProgress) {
            progress.setProgress(4, Messages.getString("collect.Support.Progress.message3"));
        }


        // getGenericInfo is called even when device is null, but its text is added below only for
        // a non-null device.
        DeviceGenericInfo deviceInfo  = DeviceInfoProvider.getInstance().getGenericInfo(device);


        String info = "";
        info += "SeeTest Version: " + seeTestVerStr + "\n\n";
        info += "Operating System: " + osName+"\n\n";
        if (device!=null){
            info += deviceInfo.toString()+"\n";
        }
        info += "Date: "+new Date()+"\n\n";
        info += "Supported Features:\n";
        // Each enabled feature is followed by ", ". For example, with A and B enabled the line
        // reads "A, B, ", ending with a trailing separator.
        for (Feature feature : Feature.values()) {
            if (LicenseManager.getInstance().getEnabledFeatures().contains(feature))
                info += feature.name() + ", ";
        }
        info += "\n\nScenario: "+scenario+"\n\n";
        info += "Expected Results: "+expectedResults+"\n\n";
        info += "Actual Results: "+actualResults;

        File informaionFile = new File(tmpDir, "information.txt");
        try {
            informaionFile.createNewFile();
            // Splitting on "\n" turns each "\n\n" into an empty entry, so sections are separated
            // by blank lines in the file.
            org.apache.commons.io.FileUtils.writeLines(informaionFile, Arrays.asList(info.split("\n")));
        } catch (Exception e) {
            _log.error("Can't write info file", e);
            jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(), "Error writing info file: " + e.getMessage() + "\n");
        }

        // A null or empty device log produces no device.log file. The displayed HTML below follows
        // the same rule.
        if(deviceLog != null && !deviceLog.isEmpty()){
            File deviceLogFile = new File(tmpDir,"device.log");
            try {
                deviceLogFile.createNewFile();
                org.apache.commons.io.FileUtils.writeStringToFile(deviceLogFile,deviceLog);
            } catch (Exception e){
                _log.error("Can't write log file",e);
                jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
            }
        }

        if(displayedHtml != null && !displayedHtml.isEmpty()){
            File displayedPage = new File(tmpDir,"displayedPage.html");
            try{
                displayedPage.createNewFile();
                org.apache.commons.io.FileUtils.writeStringToFile(displayedPage,displayedHtml);
            }catch (Exception e) {
                _log.error("Can't write log file",e);
                jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(), "Error writing device log file: " + e.getMessage() + "\n");
            }
        }

        try {
            if (reportProgress) {
                progress.setProgress(5, Messages.getString("collect.Support.Progress.message4", "Log files"));
            }


            // The bulk filter keeps regular files whose names start with pname or end with ".log".
            // FileFileFilter.FILE excludes directories, so subfolders of the logs folder are not
            // copied.
            IOFileFilter prefixed = FileFilterUtils.prefixFileFilter(AppConfig.pname);
            IOFileFilter suffixFilter = FileFilterUtils.suffixFileFilter(".log");
            IOFileFilter logFilesFilter = FileFilterUtils.or(prefixed, suffixFilter);
            IOFileFilter notLockedFilesFilter = FileFilterUtils.and(
                    FileFileFilter.FILE,
                    logFilesFilter);
            IOFileFilter logFilesToCopyFilter = notLockedFilesFilter;

            // Rotated logs match pname followed by digits, commas or hyphens and then ".log". Only
            // the newest one, and possibly the one before it, are kept.
            if(includePreviousLogs){
                RegexFileFilter prefixedAdvanced = new RegexFileFilter("^" + AppConfig.pname+"[0-9,-]+\\.log$");

                File[] oldLogFiles = logsFolder.listFiles(prefixedAdvanced);

                File latestLogFile=null;
                File previousLogFile=null;
                LastModifiedFileComparator comparator = new LastModifiedFileComparator();
                if (oldLogFiles != null) {
                    // A single pass tracks the newest and second-newest files by modification
                    // time. With mtimes 3, 1, 2 in that order: latest=3; then 1 becomes previous;
                    // then 2 beats previous 1, giving latest=3 and previous=2.
                    for (File file : oldLogFiles) {
                        if (latestLogFile == null) {
                            latestLogFile = file;
                        } else if (comparator.compare(latestLogFile, file) < 0) {
                            previousLogFile = latestLogFile;
                            latestLogFile = file;
                        } else if ((previousLogFile == null) || (comparator.compare(previousLogFile, file) < 0)) {
                            previousLogFile = file;
                        }
                    }
                }

                if(latestLogFile != null) {
                    org.apache.commons.io.FileUtils.copyFileToDirectory(latestLogFile, tmpDir);
                    // The earlier log is added only when the newest is under 2 MiB (2,097,152
                    // bytes) and a second file exists.
                    if (org.apache.commons.io.FileUtils.sizeOf(latestLogFile) < 2 * 1024 * 1024 && previousLogFile != null) {
                        org.apache.commons.io.FileUtils.copyFileToDirectory(previousLogFile, tmpDir);
                    }
                }
                // Rotated files are excluded from the bulk copy so that only the chosen one or two
                // remain. When includePreviousLogs is false, the broader filter stays in effect,
                // and it also matches every rotated file because each starts with pname.
                logFilesToCopyFilter = FileFilterUtils.and(
                        FileFilterUtils.notFileFilter(prefixedAdvanced),
                        notLockedFilesFilter);
            }

            // The final true keeps the original modification dates on the copies.
            org.apache.commons.io.FileUtils.copyDirectory(logsFolder, tmpDir, logFilesToCopyFilter, true);

            if (reportProgress) {
                progress.setProgress(6, Messages.getString("collect.Support.Progress.message4", appProp.getName()));
            }
            com.torlelin.imagestudio.model.FileUtils.copyFile(appProp, new File(tmpDir, appProp.getName()));

            if (appFile != null) {
                if (reportProgress) {
                    progress.setProgress(7, Messages.getString("collect.Support.Progress.message4", appFile.getName()));
                }
                // The "app_" prefix keeps the application file from overwriting a same-named file
                // already in tmpDir.
                com.torlelin.imagestudio.model.FileUtils.copyFile(appFile, new File(tmpDir, "app_" + appFile.getName()));
            }

            if (includeProjectDir) {
                if (reportProgress) {
                    progress.setProgress(8, Messages.getString("collect.Support.Progress.message4", projectDir.getName()));
                }
                // The whole project directory is copied, then its "scenes" subfolder is removed
                // from the copy only.
                org.apache.commons.io.FileUtils.copyDirectory(projectDir, new File(tmpDir, "proj_dir_" + projectDir.getName()));
                org.apache.commons.io.FileUtils.deleteDirectory(new File(new File(tmpDir, "proj_dir_" + projectDir.getName()), "scenes"));

            }

            if (reportProgress) {
                progress.setProgress(9, Messages.getString("collect.Support.Progress.message5"));
            }

        } catch (Exception e) {
            _log.error("Can't copy files", e);
            jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(), "Error copying files: " + e.getMessage() + "\n");
        }

        try {
            if (reportProgress) {
                progress.setProgress(10, Messages.getString("collect.Support.Progress.message6"));
            }

            // An output path without ".zip" is treated as a directory, and a timestamped archive
            // name is placed inside it.
            if (!outputFile.getName().endsWith(".zip")){
                outputFile = new File(outputFile,generateZipName());
            }
            com.torlelin.imagestudio.model.FileUtils.zip(tmpDir, outputFile);

            // The capture file and its ".properties" and ".dump.xml" siblings are deleted. outfile
            // is the same path as screenshotFile, because captureScreen returns its argument.
            if (AppConfig.deleteCapturedScreens && screenshotFile != null) {
                screenshotFile.delete();
                new File(screenshotFile.getAbsolutePath() + ".properties").delete();
                new File(screenshotFile.getAbsolutePath() + ".dump.xml").delete();
                outfile.delete();
            }
        } catch (Exception e) {
            _log.error("Can't zip or delete files", e);
            jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(),
                    "Error zipping and cleanning up: " + e.getMessage() + "\n");
        } finally {
            org.apache.commons.io.FileUtils.deleteDirectory(tmpDir);
        }

    }

    /**
     * The given path is used unless it is empty or AppConfig.useDefaultSupportDir is set. A result
     * without ".zip" gets a generated name appended, so "C:\out" becomes
     * "C:\out\support_data_<time>.zip".
     */
    public static String getSupportDataPath(String givenPath){
        File outFile;
        if (!givenPath.isEmpty() && !AppConfig.useDefaultSupportDir){
            outFile = new File(givenPath);
        }
        else{
            outFile = defaultSupportDataDir();
        }
        if (!outFile.toString().endsWith(".zip")){
            outFile = new File(outFile,generateZipName());
        }
        return outFile.getAbsolutePath();
    }

    /**
     * On Windows the folder is USERPROFILE\My Documents\pname\Support Data; elsewhere it is
     * "Support Data" under the app directory. mkdirs creates any missing levels.
     */
    private static  File defaultSupportDataDir(){
        File outFile;
        if (SystemUtils.IS_OS_WINDOWS){
            outFile = new File(new File(new File(System.getenv("USERPROFILE"), "My Documents"), AppConfig.pname),"Support Data");
        }
        else {
            outFile = new File(AppEnvironment.getAppDir(),"Support Data");
        }
        outFile.mkdirs();
        return outFile;

    }



    /**
     * Reports stage 2 and returns the device log, or null when getLog throws. The failure is
     * recorded only if the error file is writable.
     */
    private static String fetchDeviceLog(Device device, ProgressReporter progress, boolean reportProgress, File errorLog){
        String deviceLog = null;
        try {
            if (reportProgress) {
                progress.setProgress(2, Messages.getString("collect.Support.Progress.message2"));
            }
            deviceLog = device.getLog();

        }catch (Exception e){
            if (errorLog.canWrite()){
                jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(),
                    "Error getting device log: " + e.getMessage() + "\n");
            }
        }
        return deviceLog;
    }

    /**
     * Reports stage 3 and returns the page HTML, or null when the call throws.
     */
    private static String fetchDisplayedHtml(Device device, ProgressReporter progress, boolean reportProgress, File errorLog) {
        String html = null;
        try {
            if(reportProgress){
                progress.setProgress(3, Messages.getString("collect.Support.Progress.message7"));
            }
            html = device.getDisplayedHtml("",0,10000L);
        }catch (Exception e){
            if (errorLog.canWrite()){
                jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(),
                        "Error getting HTML: " + e.getMessage() + "\n");
            }
        }
        return html;
    }

    /**
     * The given file is returned even when capture fails, so the caller cannot tell from the
     * result whether a screenshot was written.
     */
    private static File captureScreen(Device device, ProgressReporter progress,
            boolean reportProgress, File screenshotFile, File errorLog) {
        try {
            if (reportProgress) {
                progress.setProgress(1, Messages.getString("collect.Support.Progress.message1"));
            }
            ScreenCapture.capture(device, screenshotFile, true, progress);
        } catch (Exception e) {
            if (errorLog.canWrite()){
                jsystem.utils.FileUtils.append(errorLog.getAbsolutePath(),"Error capturing screen: " + e.getMessage() + "\n");
            }
        }
        return screenshotFile;
    }

    /**
     * Runs only for iOS devices. Local devices write crash logs through the native library, and
     * its status code is only logged. Remote devices serve a zip that is downloaded, unpacked into
     * "crashReport" and then deleted. The outer Throwable catch ensures no failure here reaches
     * the caller.
     */
    private static void collectCrashReports(Device device, File outputDir){
        try {
            if(device != null && DeviceTypes.isIos(device.getDeviceType())){
                if (!device.getDeviceInfo().isRemote()){ //local device
                    File crashReportDir = new File(outputDir,"crashReport");
                    if(!crashReportDir.exists()){
                        crashReportDir.mkdir();
                    }
                    int errorCode = ExperideviceLibrary.get_device_crash_log(device.getDeviceInfo().getSerialNumber(),
                            crashReportDir.getAbsolutePath());
                    _log.debug("retriving device crash report returned status code "+errorCode);
                }else { //remote device
                    String base;
                    if (device.getDeviceInfo().isSecureConnection()) {
                        base = "https://";
                    } else {
                        base = "http://";
                    }
                    // The URL is built from the device's host address and serial number, using
                    // https when the connection is secure.
                    base = base + device.getDeviceInfo().getHostAddress()+"/remoting/downloadDeviceCrashReport/";
                    base = base + device.getDeviceInfo().getSerialNumber();
                    URL sourceUrl = new URL(base);

                    final File directoryZip = new File(outputDir, "crashReport.zip");
                    try {
                        DownloadUtils.download(sourceUrl,directoryZip.getAbsolutePath());
                        File crashReportDir = new File(outputDir,"crashReport");
                        if(!crashReportDir.exists()){
                            crashReportDir.mkdir();
                        }
                        com.torlelin.imagestudio.model.FileUtils.unzip(directoryZip, crashReportDir,true);
                        directoryZip.delete();
                    }catch (Exception e) {
                        // A download or unzip failure is logged through a different logger than
                        // _log, and the crash report is skipped.
                        Log.error("error downloading iOS crash report maybe cloud/agent version not compateable ");

                    }
                }
            }
        }catch (Throwable t){
            _log.error("error during negotiating iOS device",t);
        }

    }

    /**
     * Makes two independent downloads: agent logs from the device's host, and server logs from the
     * configured cloud server. Each has its own try, so a failure in one does not stop the other.
     */
    private static void collectCloudAgentLogs(Device device, ProgressReporter progress, boolean reportProgress, File outputDir, boolean includePreviousLogs){
        String serverAddress = CloudSettings.getInstance().getServerAddress();
        ServerAddress serverInfo = new ServerAddress(serverAddress);
        URL url;
        final File destFile = new File(outputDir.getAbsolutePath(),"CloudAgentLogsForDevice.zip");
        final File destFile2 = new File(outputDir.getAbsolutePath(),"CloudServerLogs.zip");
        String base;
        try {
            if (device.getDeviceInfo().isSecureConnection()) {
                base = "https://";
            } else {
                base = "http://";
            }
            base = base + device.getDeviceInfo().getHostAddress()+"/downloadSupportData/"+includePreviousLogs;
            url = new URL(base);
            DownloadUtils.download(url, destFile.getAbsolutePath());
        }catch (Exception e){
            _log.error("error downloading from cloud agent",e);
        }
        try {
            base = (serverInfo.isSecure() ?"https://":"http://")+serverInfo.getHost()+
                    ":"+ serverInfo.getPort()+"/api/v2/configuration/collect-support-data/" +
                    includePreviousLogs+"/"+true;
            url = new URL(base);
            // The server download is attempted only when CloudSettings reports the server as
            // available. The agent download above has no such check.
            if (CloudSettings.isServerAvailable()){
                DownloadUtils.downloadFromServer(url, destFile2.getAbsolutePath(),serverInfo);
            }
        }catch (Exception e){
            _log.error("error downloading from cloud server",e);
        }
        if (reportProgress) {
            progress.setProgress(2, "Collect support data from cloud" );
        }
    }

    private static void collectCloudSupportData(ProgressReporter progress, boolean reportProgress, File outputDir, boolean includePreviousLogs) {
        String serverAddress = CloudSettings.getInstance().getServerAddress();
        ServerAddress serverInfo = new ServerAddress(serverAddress);
        // With no configured server address, nothing is downloaded and no progress is reported.
        if (serverAddress == null) {
            return;
        }
        URL url;
        final File destFile = new File(outputDir.getAbsolutePath(), "cloudSupportData.zip");
        String base;
        try {
            // Any archive already at the destination is removed before the download.
            if (destFile.exists()){
                destFile.delete();
            }
            base = (serverInfo.isSecure() ? "https://" : "http://") + serverInfo.getHost() +
                    ":" + serverInfo.getPort() + "/api/v2/configuration/collect-support-data/" + includePreviousLogs;
            url = new URL(base);
            DownloadUtils.downloadFromServer(url, destFile.getAbsolutePath(), serverInfo);
        }catch (InternalException e) {
            // InternalException messages are shown to the user through ErrorNotifier; any other
            // failure is only logged.
            ErrorNotifier.getInstance().showError(e.getMessage());
        }catch (Exception e){
            _log.error("Could not get cloud support data", e);
        }
        if (reportProgress) {
            progress.setProgress(2, "Collect support data from cloud");
        }
    }

    /**
     * Colons in the timestamp are replaced with underscores so the name can be used as a file
     * name, for example "12:30:05" becomes "12_30_05".
     */
    public static String generateZipName(){
        return "support_data_" + TimeUtils.convertLongToDateString(System.currentTimeMillis()).replaceAll(":", "_") + ".zip";
    }
}
