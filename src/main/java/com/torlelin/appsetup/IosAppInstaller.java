/*
 * Prepares an iOS app file for installation on a device. It finds the source, either an existing
 * path or an application manager entry, decides whether the app must be instrumented and
 * (re)signed, picks an output file, then instruments, signs or downloads it. State lives in Holder
 * fields: loadSource fills the source, instrumentation and version fields, and later steps read
 * them, so prepareSource must run first. The order there is loadSource, checkResignNeeded,
 * updateSignData, prepareOutputFile, instrumentAndSign. cleanUp then removes a temp output file.
 * Dependency setters only take effect if called before prepareSource.
 */
package com.torlelin.appsetup;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceDirectories;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.instrumentation.ios.InstrumentationStatus;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.ProvisionProfileInfo;
import com.torlelin.device.ios.profile.ProvisionProfileUtils;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.imagestudio.apps.AppManager;
import com.torlelin.imagestudio.apps.BlacklistChecker;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.Holder;
import com.torlelin.utils.LogLevel;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.TempFileManager;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class IosAppInstaller {

    /**
     * Read by keepTempFiles; when the key is absent or not "true", temp install files are deleted
     * in cleanUp.
     */
    private final static String keepTempInstallFilesKey = "ios.keep.temp.install.files";

    // one lock object per bundle id
    private static final Map<String, Object> instanceLocks          = new ConcurrentHashMap<>();
    /**
     * prepareSource continues to local signing only for these types; a cloud application returns
     * right after loadSource.
     */
    private static final Set                 localSourceTypes       = EnumSet.of(SourceType.LOCAL_FROM_PATH,
            SourceType.LOCAL_FROM_APPLICATION_MANAGER);


    // dependency overrides
    private AppConfiguration settings;

    /**
     * Filled lazily by getProfileProvider when no override was set.
     */
    private ProfileInstaller profileProvider;

    private File    appsDirOverride;
    private File    tempDirOverride;
    /**
     * When false, updateSignData only logs the skip; a profile is still chosen from the provider.
     */
    private boolean updateSignDataFromCloud = true;
    /**
     * When null, getSigningData uses the TempFileManager singleton.
     */
    private TempFileManager signingData;

    // internal state
    private final String appPath;
    private final boolean instrument;
    private final String  deviceUdid;

    /**
     * Each holder starts empty and is filled during prepareSource; reading one before its step has
     * run goes through Holder.get on an empty holder.
     */
    private final Holder<File> sourceFile                  = new Holder<>();
    private final Holder<File> outputFile                  = new Holder<>();
    private final Holder<IosInstrumentation> instrumentation        = new Holder<>();
    private final Holder<AppDescriptor>      appManagerApp          = new Holder<>();
    /**
     * Set by loadSource for a path source, or by resolveApplicationManagerFiles for an application
     * manager source.
     */
    private final Holder<Boolean>            needsInstrumentation   = new Holder<>();

    private final Holder<String>             instrumentationReason  = new Holder<>();

    private final Holder<Boolean>            needsSigning           = new Holder<>();
    private final Holder<String>             signingReason          = new Holder<>();

    /**
     * True for a path source; for an application manager source it equals
     * AppConfig.useApplicationManager.
     */
    private final Holder<Boolean> sourceIsCached   = new Holder<>();
    private final Holder<SourceType>         sourceType                   = new Holder<>();
    private final Holder<ProvisionProfileInfo> provisionProfile             = new Holder<>();

    /**
     * Reassigned several times: from the instrumentation, then from the ipa properties or the
     * application manager entry.
     */
    private       String bundleId;
    /**
     * The version given to the constructor is used to look up the application manager entry;
     * loadSource later overwrites it with the bundle version read from the file.
     */
    private       String version;

    private final Holder<Boolean>            outputIsTemp           = new Holder<>();

    protected final static Logger _log = Logger.getLogger(IosAppInstaller.class);

    public IosAppInstaller(String appPath, boolean preferredSigningFlow, boolean instrument, String deviceUdid) {
        this(appPath, preferredSigningFlow, instrument, deviceUdid, null);
    }

    /**
     * Only stores the arguments; no file or network work happens until prepareSource.
     */
    public IosAppInstaller(String appPath, boolean preferredSigningFlow, boolean instrument, String deviceUdid, String version) {
        this.appPath = appPath;
        this.instrument = instrument;
        this.deviceUdid = deviceUdid;
        this.version = version;
    }

    /**
     * Returns null until loadSource has created the instrumentation; it reads the bundle id from
     * the instrumentation, not from the bundleId field.
     */
    public String getBundleIdentifier() {
        return instrumentation.asOptional().map(IosInstrumentation::getBundleId).orElse(null);
    }

    public String getVersion() { return version; }

    public AppDescriptor getAppManagerApp() {
        return appManagerApp.get();
    }

    public File getOutputFile() {
        return outputFile.get();
    }

    public SourceType prepareSource() {
        loadSource(new File(appPath));
        // A cloud source has no local file, so signing, output selection and instrumentation are
        // skipped and outputFile stays empty.
        if (!localSourceTypes.contains(sourceType.get()))
            return sourceType.get();

        // The path branch of loadSource always sets sourceFile, so this mainly catches a file that
        // no longer exists.
        if (sourceFile.isEmpty() || !sourceFile.get().exists()) {
            _log.error("iOS application - will use input path as source path.");
            throw new InternalException(null, "iOS application - source path not set", "INTERNAL_ERROR");
        }

        // Order matters: checkResignNeeded reads needsInstrumentation from loadSource, and
        // prepareOutputFile reads needsSigning and, through getSignedIpaFile, the profile chosen
        // by updateSignData.
        checkResignNeeded();
        // With the application manager in use no profile is chosen here; instrumentAndSign
        // downloads the prepared app instead.
        if (!AppConfig.useApplicationManager)
            updateSignData();
        prepareOutputFile();
        instrumentAndSign(deviceUdid);
        // Refreshes the field from the instrumentation after it has run.
        bundleId = instrumentation.get().getBundleId();
        return sourceType.get();
    }

    /**
     * Needs the instrumentation created by loadSource; the profile is both remembered and passed
     * on for signing.
     */
    public void setProvisionProfile(ProvisionProfileInfo provisionProfile) {
        this.provisionProfile.set(provisionProfile);
        this.instrumentation.get().setProvisioningProfile(provisionProfile);
    }

    /**
     * A cloud update failure is only logged; the profile is then picked from whatever the provider
     * already holds.
     */
    private void updateSignData() {
        try {
            if (updateSignDataFromCloud) {
                IosAppUtils.ensureProvisioningProfile(deviceUdid);
            } else{
                _log.info("iOS application - Not trying to update sign data from cloud");
            }
        } catch (Exception ex) {
            _log.error("Failed to get sign data from cloud", ex);
        }

        setProvisionProfile(getProfileProvider().getProfile(deviceUdid, false, bundleId));
        _log.debug("iOS application - chosen provision profile: " + this.provisionProfile.get());
    }

    /**
     * Three cases. When a non-cached source is instrumented, the result goes to a kept file in the
     * profile's directory. When signing is needed, it goes to a temp file that cleanUp may delete.
     * Otherwise the source file itself is the output. Example: a path source needing
     * instrumentation has sourceIsCached true, so it skips the first case. checkResignNeeded has
     * set needsSigning, so it lands in the temp file case.
     */
    private void prepareOutputFile() {
        if (needsInstrumentation.get() && !sourceIsCached.get()) {
            outputFile.set(getSignedIpaFile());
            outputIsTemp.set(false);
        } else if (needsSigning.get()) {
            _log.debug("iOS application - will create a temp fle for the installation ipa");
            try {
                // The temp file is keyed by the bundle id with an .ipa suffix.
                outputFile.set(getSigningData().getOrCreateTempFile(bundleId, ".ipa", null, true));
                outputIsTemp.set(true);
            } catch (Exception ex) {
                // getOrCreateTempFile throws IOException without declaring it.
                if (!(ex instanceof IOException)) {
                    // Non-IO exceptions propagate unchanged; only IOException is wrapped below.
                    throw ex;
                }
                throw new InternalException(ex, "Failed to create a temp file for signing", "INTERNAL_ERROR");
            }
        } else {
            outputIsTemp.set(false);
            outputFile.set(sourceFile.get());
        }
        // Directs where instrument and resign write their result.
        instrumentation.get().setOutputFileOverride(outputFile.get());
        _log.debug("iOS application - output file was set to " + outputFile.get());
    }

    public void setProfileProvider(ProfileInstaller profileProvider) {
        this.profileProvider = profileProvider;
    }

    private ProfileInstaller getProfileProvider() {
        if (this.profileProvider == null) {
            this.profileProvider = ProfileInstaller.getInstance();
        }
        return this.profileProvider;
    }

    /**
     * The instrumentation is always cleaned up. The output file is deleted only when it is a temp
     * file and the keep property isn't "true"; a failed delete is only logged.
     */
    public void cleanUp() {
        instrumentation.asOptional().ifPresent(IosInstrumentation::cleanUp);
        if (outputFile.isEmpty())
            return; // no output file to remove

        Path out = outputFile.get().toPath();
        if (!outputIsTemp.get()) {
            return; // this file should stay
        }
        if (keepTempFiles()) {
            _log.debug("iOS application - install file was saved to a temp file and won't be deleted: " + out);
            return; // we shall keep temp files
        }
        try {
            Files.deleteIfExists(out);
        } catch (IOException ex) {
            _log.debug("iOS application - failed to delete temp file " + out);
        }
    }

    /**
     * The first matching reason wins: instrumentation always implies signing, then a user defined
     * profile, then a profile that doesn't fit the device. Only when none apply is signing
     * skipped.
     */
    private void checkResignNeeded() {
        _log.trace("iOS - will check if application resign is needed for " + sourceFile);
        // check if instrumented
        if (needsInstrumentation.get()) {
            _log.trace("iOS app - needs to be signed - because the app should be instrumented");
            needsSigning.set(true);
            signingReason.set("Application will be (re)signed after instrumentation.");
            return;
        }

        // check if we have user profiles
        if (getProfileProvider().getUserDefinedProfile().isPresent()) {
            _log.trace("iOS app - needs to be signed - because user defined profile was set");
            needsSigning.set(true);
            signingReason.set("Application will be (re)signed due to user defined profile.");
            return;
        }

        // check if we can install
        if (!ProvisionProfileUtils.canInstall(sourceFile.get().getAbsolutePath(), deviceUdid)) {
            _log.trace("iOS app - needs to be signed - because it can't be installed on target device");
            needsSigning.set(true);
            signingReason.set("Application will be (re)signed since it's current signing data does not fit for the target device.");
            return;
        }

        _log.trace("iOS app - no need to sign application");
        needsSigning.set(false);
        signingReason.set("Application will not be resigned since it's current signing data seems to fit for the target device.");
    }

    /**
     * Replaces any existing target file. The results of mkdirs and delete are only logged, not
     * acted on. A failed renameTo falls back to a copy.
     */
    private void downloadInstrumented(File originalAppFile, File instrumentedAppFile, String deviceUdid, boolean isInstrumented) {
        // needsInstrumentation is passed on, so the server decides which variant of the app to
        // return.
        File appFile = CloudServerLogic.getSessionInstance().downloadApplication(originalAppFile, deviceUdid, isInstrumented);
        _log.debug("Instrumented iOS application was downloaded to file: " + appFile.getAbsolutePath());
        // mkdirs returns false when the directory already exists, so a false status here is not an
        // error on its own.
        boolean createDirs = instrumentedAppFile.getParentFile().mkdirs();
        _log.debug("Creating directories for: " + instrumentedAppFile.getParentFile().getAbsolutePath() + " status: " + createDirs);
        if(instrumentedAppFile.exists()) {
            _log.debug("Deleting existing file: " + instrumentedAppFile.getAbsolutePath());
            boolean deleteSuccessful = instrumentedAppFile.delete();
            _log.debug("Delete successful: " + deleteSuccessful);
        }
        // File.renameTo can fail, for example across file systems; the copy then leaves the
        // downloaded file in place.
        boolean renameDownloadedToOutputFile = appFile.renameTo(instrumentedAppFile);
        _log.debug("Renaming instrumented iOS application to file: " + instrumentedAppFile.getAbsolutePath() + " status: " + renameDownloadedToOutputFile);
        if (!renameDownloadedToOutputFile) {
            try {
                Files.copy(appFile.toPath(), instrumentedAppFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                throw new InternalException(ex, "Failed to copy downloaded application to " + instrumentedAppFile.getAbsolutePath(), "OPERATION_FAILURE");
            }
        }
    }

    /**
     * Three paths. With the application manager the app is downloaded and returned without
     * checking its embedded profile. A non-temp output that already exists is reused. Otherwise
     * the app is instrumented, signed or left as is. Example: when neither instrumentation nor
     * signing is needed, prepareOutputFile made the existing source the non-temp output, so the
     * reuse branch is taken.
     */
    public File instrumentAndSign(String deviceUdid) {
        File inputFile = sourceFile.get();
        // Shadows the field; both refer to the same file here.
        File outputFile = this.outputFile.get();
        if (AppConfig.useApplicationManager) {
            downloadInstrumented(inputFile, outputFile, deviceUdid, needsInstrumentation.get());
            return outputFile;
        } else if (!outputIsTemp.get() && this.outputFile.get().exists()) {
            _log.debug("iOS application - output file already exists, will be used as-is " + outputFile.getAbsolutePath());
            Dialogs.showMessage(getClass().getName(), "Application " + getBundleIdentifier() +
                    " will not be instrumented or signed - a cached instance already exists: \n\t" + this.outputFile.get(), LogLevel.Info);
        } else {
            try {
                Dialogs.showMessage(getClass().getName(),
                        "Will " + (needsInstrumentation.get() ? "" : "not ") + "attempt to instrument " + getBundleIdentifier() + ": " + instrumentationReason.get(),
                        LogLevel.Info);
                Dialogs.showMessage(getClass().getName(),
                        "Will " + (needsSigning.get() ? "" : "not ") + "attempt to sign " + getBundleIdentifier() + ": " + signingReason.get(),
                        LogLevel.Info);
                if (needsInstrumentation.get()) {
                    _log.debug("iOS application - will be instrumented");
                    // Instrumenting also signs the app, as the message below reports.
                    instrumentation.get().instrument();
                    Dialogs.showMessage(getClass().getName(),
                            "Application " + getBundleIdentifier() + " has been instrumented and signed for " + this.deviceUdid + ". \n\t" +
                                    "Signing Identity: " + instrumentation.get().getProvisioningProfile(),
                            LogLevel.Info);
                } else if (needsSigning.get()) {
                    _log.debug("iOS application - will be signed");
                    instrumentation.get().resign();
                    Dialogs.showMessage(getClass().getName(),
                            "Application " + getBundleIdentifier() + " has been signed for " + this.deviceUdid + ". \n\t" +
                                    "Signing Identity: " + instrumentation.get().getProvisioningProfile(),
                            LogLevel.Info);
                } else {
                    _log.debug("iOS application - was not signed or instrumented");
                }
            } catch (Exception ex) {
                Dialogs.showMessage(getClass().getName(), "Instrumentation/signing of " + getBundleIdentifier() + " failed" +
                                (Strings.isNullOrEmpty(ex.getMessage()) ? "" : " with message: " + ex.getMessage()),
                        LogLevel.Error);
                _log.error("Instrumentation/signing failed " + inputFile.getAbsolutePath(), ex);
                // The cause is logged on the line above rather than chained into this exception.
                throw new InternalException(null, "Instrumentation/signing failed " + inputFile.getAbsolutePath(), "INTERNAL_ERROR");
            }
        }

        // Runs for both the reused and the newly produced file, checking the embedded profile
        // against the device.
        ProvisionProfileUtils.verifyEmbeddedProfile(outputFile.getAbsolutePath(), deviceUdid);
        return outputFile;
    }

    /**
     * An existing file at appPath is treated as a path source; otherwise appPath is looked up in
     * the application manager.
     */
    private SourceType loadSource(File inputFile) {

        if (inputFile.exists()) {
            try {
                this.sourceFile.set(inputFile);
                // Unlike the application manager branch, no apps directory is given here.
                this.instrumentation.set(new IosInstrumentation(sourceFile.get(), null, null, null, NoOpProgressMonitor.getInstance()));

                InstrumentationStatus status = null;
                // status is only computed when instrumentation was requested; otherwise it stays
                // null and the chain below picks "not required". A status matching no listed value
                // leaves the reason unset.
                this.needsInstrumentation.set(this.instrument &&
                        (status = instrumentation.get().checkInstrumentationStatus()) == InstrumentationStatus.YES);

                if (needsInstrumentation.get()) {
                    instrumentationReason.set("Instrumentation is required, and application seems instrument-able.");
                } else if (!this.instrument) {
                    instrumentationReason.set("Instrumentation was not required.");
                } else if (status == InstrumentationStatus.ALREADY_INSTRUMENTED) {
                    instrumentationReason.set("Skipping instrumentation, since the application seems to already be instrumented.");
                } else if (status == InstrumentationStatus.NO_ENCRYPTED) {
                    instrumentationReason.set("Skipping instrumentation, since the application is encrypted.");
                } else if (status == InstrumentationStatus.NO_UNKNOWN) {
                    instrumentationReason.set("Skipping instrumentation. The application inspection failed for unexpected reason.");
                }

                this.version = instrumentation.get().getBundleVersion();
                this.bundleId = instrumentation.get().getBundleId();
            } catch (InternalException ex) {
                if ("USER_INPUT_ERROR".equals(ex.getCauseId())) {
                    throw ex;
                }
                _log.error("Failed to check instrumentation", ex);
                throw ex;
            } catch (Exception ex) {
                _log.warn("Failed to check instrumentation. continuing " + ex.getMessage());
            }
            // Registers the file with the application manager and may replace bundleId with the
            // value from the ipa properties.
            loadIpaProperties(inputFile);
            sourceIsCached.set(true);
            sourceType.set(SourceType.LOCAL_FROM_PATH);

        } else {
            // An empty application manager is reloaded once before the lookup.
            if (AppManager.getInstance().getApplicationCount() == 0) {
                AppManager.getInstance().reload();
            }
            appManagerApp.set(BlacklistChecker.findApplication(this.appPath, version));
            if (appManagerApp.isEmpty()) {
                throw new InternalException(
                        null, "iOS application not found in Application manager. Application path: " + this.appPath, "USER_INPUT_ERROR");
            }
            // A cloud entry returns here, before any instrumentation is created or
            // loadBasicFrameworksFlag runs.
            if (appManagerApp.get().isCloudApplication()) {
                this.sourceType.set(SourceType.CLOUD_FROM_APPLICATION_MANAGER);
                return sourceType.get();
            }
            bundleId = appManagerApp.get().getPackageName();
            version = appManagerApp.get().getAppVersion();
            resolveApplicationManagerFiles();
            if (sourceFile.isEmpty()) {
                throw new InternalException(
                        null, "The application file is missing from both original-apks and apks directories", "OPERATION_FAILURE");
            }
            this.instrumentation.set(new IosInstrumentation(sourceFile.get(), this.getAppsDir(), null, null, NoOpProgressMonitor.getInstance()));
            // Set by resolveApplicationManagerFiles: true only when instrumenting and just the
            // original copy in the temp dir exists.
            if (needsInstrumentation.get()) {
                instrumentationReason.set("Instrumentation is required");
            } else if (!this.instrument) {
                instrumentationReason.set("Instrumentation is not required");
            } else {
                InstrumentationStatus status;
                // Reached when instrumentation was requested but the apps-dir copy was chosen, so
                // the status describes that cached copy.
                if ((status = instrumentation.get().checkInstrumentationStatus()) == InstrumentationStatus.YES) {
                    instrumentationReason.set("Instrumentation is required, but a cached non-instrumented instance of the application was found: \n\t" + sourceFile.get().getAbsolutePath());
                } else if (status == InstrumentationStatus.ALREADY_INSTRUMENTED) {
                    instrumentationReason.set("Instrumentation is required, a cached instrumented instance of the application will be used: \n\t" + sourceFile.get().getAbsolutePath());
                } else if (status == InstrumentationStatus.NO_ENCRYPTED) {
                    instrumentationReason.set("Instrumentation is required, but but the cached instance of the application is encrypted and cannot be instrumented: \n\t" + sourceFile.get().getAbsolutePath());
                } else if (status == InstrumentationStatus.NO_UNKNOWN) {
                    instrumentationReason.set("Instrumentation is required, a cached instance of the application will be used: \n\t" + sourceFile.get().getAbsolutePath());
                }
            }
            sourceIsCached.set(AppConfig.useApplicationManager);

            sourceType.set(SourceType.LOCAL_FROM_APPLICATION_MANAGER);

        }
        // Both local branches reach here with the instrumentation created.
        instrumentation.get().loadBasicFrameworksFlag();
        return sourceType.get();
    }

    /**
     * Two candidates: the original copy in the temp dir, named by the entry's original name, and
     * the entry's file in the apps dir. When instrumenting, the apps-dir copy is preferred and
     * treated as already done; otherwise the original copy is preferred. If neither exists,
     * sourceFile stays empty and loadSource throws.
     */
    private void resolveApplicationManagerFiles() {
        File tempDirFile = new File(getTempDir(), appManagerApp.get().getOriginalName());
        // the application file is expected to be under the apps folder
        File apksFile = appManagerApp.get().getFile();
        // Path.startsWith compares whole name elements, so a sibling folder that merely shares a
        // name prefix doesn't count.
        if (!apksFile.toPath().startsWith(getAppsDir().toPath())) {
            throw new InternalException(null, "Wrong assumption - application is not under apk folder: " + appManagerApp.get().getFile(), "INTERNAL_ERROR");
        }
        if (instrument) {
            // we prefer to return instrumented version.
            if (apksFile.exists()) {
                needsInstrumentation.set(false);
                sourceFile.set(apksFile);
            } else if (tempDirFile.exists()) {
                needsInstrumentation.set(true);
                this.sourceFile.set(tempDirFile);
            }
        } else {
            needsInstrumentation.set(false);
            if (tempDirFile.exists()) {
                sourceFile.set(tempDirFile);
            } else if (apksFile.exists()) {
                sourceFile.set(apksFile);
            }
        }
    }

    /**
     * Serialized per bundle id, so two installers for the same bundle don't add and reload the
     * application manager at once. ConcurrentHashMap rejects null keys, so bundleId must be set
     * before this runs.
     */
    private void loadIpaProperties(File appFile) {
        synchronized (getInstanceLock(bundleId)) {
            Holder<Properties> props = new Holder<>();

            try {
                _log.info("Will load IPA: " + appFile.getAbsolutePath());
                props.set(getProfileProvider().buildProperties(this.instrumentation.get(), NoOpProgressMonitor.getInstance()));
            } catch (Exception ex) {
                throw new InternalException(ex, "could not load properties for application " + appFile, "UNKNOWN");
            }
            try {
                String name = props.get().getProperty("file.name");
                // The file is added under the ipa's file.name property, the manager is reloaded,
                // and the entry is then fetched by the bundleIdentifier property.
                AppManager.getInstance().addApplication(appFile, name);
                AppManager.getInstance().reload();
                this.bundleId = props.get().getProperty("bundleIdentifier");
                appManagerApp.set(AppManager.getInstance().getApplication(bundleId));
            } catch (IOException ex) {
                throw new InternalException(ex, "iOS application preparation failed when installing from path.", "OPERATION_FAILURE");
            }
        }
    }

    /**
     * Example: a profile directory /p and bundle id com.a.b give /p/com.a.b.1.ipa. It is reached
     * only for an application manager source when the application manager isn't in use, so
     * updateSignData has set the profile.
     */
    private File getSignedIpaFile() {
        return new File(provisionProfile.get().getDirectory(), bundleId + "." + "1" + ".ipa");
    }

    private boolean keepTempFiles() {
        // Boolean.parseBoolean gives true only for "true", ignoring case; any other value or a
        // missing key means false.
        return Optional.ofNullable(getSettings().getProperty(keepTempInstallFilesKey))
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    private static Object getInstanceLock(String bundleId) {
        // putIfAbsent followed by get makes racing callers for one bundle id share the single
        // stored object.
        instanceLocks.putIfAbsent(bundleId, new Object());
        return instanceLocks.get(bundleId);
    }

    public void setSettings(AppConfiguration settings) {
        this.settings = settings;
    }

    /**
     * The override is not cached; without it the singleton is fetched on each call.
     */
    private AppConfiguration getSettings() {
        if (null == settings) {
            return AppConfiguration.getInstance();
        }
        return settings;
    }

    /**
     * Falls back to the device apk directory when no override was set;
     * resolveApplicationManagerFiles requires application files to be under it.
     */
    private File getAppsDir() {
        if (null != this.appsDirOverride) {
            return this.appsDirOverride;
        }
        return DeviceUtils.getApkDirectory();
    }

    public void setAppsDir(File appsDir) {
        this.appsDirOverride = appsDir;
    }

    /**
     * Falls back to the original ipa directory, where resolveApplicationManagerFiles looks for
     * non-instrumented copies.
     */
    private File getTempDir() {
        if (null != this.tempDirOverride) {
            return this.tempDirOverride;
        }
        return DeviceDirectories.getOriginalIpaDir();
    }

    public void setTempDir(File tempDir) {
        this.tempDirOverride = tempDir;
    }

    /**
     * A set override wins; otherwise the TempFileManager singleton supplies the temp .ipa file.
     */
    private TempFileManager getSigningData() {
        if (null != this.signingData) {
            return this.signingData;
        }
        return TempFileManager.getInstance();
    }

    public void setSigningData(TempFileManager signingData) {
        this.signingData = signingData;
    }

    /**
     * Only controls the cloud refresh in updateSignData, not the profile selection after it.
     */
    public void setUpdateSignData(boolean update) {
        this.updateSignDataFromCloud = update;
    }
}
