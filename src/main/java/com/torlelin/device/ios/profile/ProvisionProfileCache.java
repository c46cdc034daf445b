/*
 * Keeps a process-wide list of iOS provisioning profiles, picks a signing profile for a device
 * from it, and produces instrumented or re-signed IPA copies for each profile. On construction it
 * reads the distribution-preference setting and loads profiles either from numbered stored slots
 * or from the user's provisioning profiles folder. addProfile copies a new profile and key into
 * the first free prof<n> folder and records them in AppConfig. findProfile filters the list by
 * device, expiry and bundle id and orders the rest with ProfileComparator, which reads
 * distributionPriority back from this instance. getInstrumentedIpa and deleteIpas both name files
 * bundle.versionSuffix.ipa through getVersionSuffix, under the originals folder and each profile's
 * directory.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.config.AppConfig;
import com.torlelin.device.AppInfo2;
import com.torlelin.device.instrumentation.ios.InstrumentationStatus;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.utils.Callback;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.OsUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ProvisionProfileCache {

    // Change profile to work with distribution profile
    public int distributionPriority = -1; // Default prefer development profile
    public static String keepMarker = "Quillby";

    private static Logger _log = Logger.getLogger(ProvisionProfileCache.class);
    private static ProvisionProfileCache instance = null;

    /**
     * The instance is created on the first call; reload() replaces it, and callers holding the old
     * reference keep the old profile list.
     */
    public static ProvisionProfileCache getInstance() {
        if (instance == null) {
            instance = new ProvisionProfileCache();
        }
        return instance;
    }

    /**
     * List order matters: findProfile returns the first postfix match in this order before any
     * sorting.
     */
    public ArrayList<ProvisionProfileInfo> profiles = new ArrayList<ProvisionProfileInfo>();
    private VersionPolicy versionPolicy = VersionPolicy.SINGLE_VERSION_FOR_APP;

    private ProvisionProfileCache() {
        String preferDistributionProfile = AppConfig.getInstance().getProperty("ios.prefer.distribution.provision.profile");
        if (preferDistributionProfile != null) {
            if (Boolean.parseBoolean(preferDistributionProfile)) {
                distributionPriority = 1;
            }
        }

        load();
    }

    /**
     * index is a position in this list, not the slot number reported by getProfileIndex.
     */
    public final ProvisionProfileInfo getProfile(int index) {
        return profiles.get(index);
    }

    private void load() {
        // Either numbered stored profiles or the local provisioning profiles folder
        if (OsUtils.useSharedProfiles()) {
            // Slots 0 to 24 are probed. A slot that throws while loading is skipped silently, so
            // the loaded slots need not be contiguous.
            for (int i = 0; i < 25; i++) {
                try {
                    ProvisionProfileInfo ppi = new ProvisionProfileInfo(i);
                    profiles.add(ppi);
                    _log.info("Profile " + i + " was loaded succesful");
                    _log.info(ppi);
                } catch (Exception ignore) {
                    // Profile slot could not be loaded, skip it
                }
            }
        } else {
            loadProfilesFromDisk();
        }

        // When no slot loaded and the debug instrumentation property is set, the profile built for
        // slot -1 is copied in through addProfile. With the list empty, addProfile places it in
        // prof0.
        if (profiles.size() == 0 && OsUtils.useSharedProfiles()) {
            String instProp = AppConfig.getInstance().getProperty("ios.debug.instrumentation.prop");
            if (instProp != null && !instProp.isEmpty()) {
                try {
                    ProvisionProfileInfo ppi = new ProvisionProfileInfo(-1);
                    addProfile(ppi.getProfileFile(), ppi.getSigningKeyFile(), ppi.getPassword());
                } catch (Exception e) {
                    _log.error("Unable to load default debug profile", e);
                }
            }
        }
        _log.info("Total number of provision profiles loaded: " + profiles.size());
    }

    public final void addProfile(File pi, File ki, String password) throws IOException {
        // Get last free profile number
        int n = 0;
        // Picks the lowest slot number no loaded profile uses. For example, indexes {0, 1, 3} give
        // n = 2, and an empty list gives 0.
        if (profiles.size() != 0) {
            HashSet<Integer> profNumbers = new HashSet<Integer>();
            for (ProvisionProfileInfo ppi : this.profiles) {
                profNumbers.add(ppi.getProfileIndex());
            }
            n = 0;
            while (profNumbers.contains(n)) {
                n++;
            }
        }
        // Both files are copied into prof<n> under the apk directory and keep their own file
        // names.
        File stu = ImageStudioHelpers.getApkDir();
        File npd = new File(stu, "prof" + n);
        npd.mkdirs();
        File profLoc = new File(npd, pi.getName());
        File keyLoc = new File(npd, ki.getName());
        FileUtils.copyFile(pi, profLoc);
        FileUtils.copyFile(ki, keyLoc);
        ProvisionProfileInfo ppi = new ProvisionProfileInfo(profLoc);
        ppi.setSigningKeyFile(keyLoc);
        ppi.setPassword(password);
        // num comes from the profile parsed out of the copied file and names the AppConfig
        // property that stores this slot.
        int num = ppi.getProfileIndex();

        StringBuilder propValue = new StringBuilder();
        // The value layout is keyPath;ENCRYPT:<encrypted password>[;profilePath]. The password is
        // encrypted by EncryptUtils with a leading NUL character prepended.
        propValue.append(ppi.getSigningKeyFile().getAbsolutePath()).append(";").append("ENCRYPT:").append(EncryptUtils.encrypt("\0" + ppi.getPassword(), "texprhyxy"));
        if (ppi.getProfileFile() != null) {
            propValue.append(";").append(ppi.getProfileFile().getAbsolutePath());
        }

        String profOverrideProp = "ios.debug.instrumentation.prop." + num;
        AppConfig.getInstance().setProperty(profOverrideProp, propValue.toString());
        // A companion .time property records when the slot was written, in epoch milliseconds.
        AppConfig.getInstance().setProperty(profOverrideProp + ".time", String.valueOf(System.currentTimeMillis()));
        // The entry is re-read through slot n, so it is loaded the same way load() reads stored
        // slots.
        ppi = new ProvisionProfileInfo(n);

        // The caller's source file is compared against the profiles already listed. Re-adding an
        // equal profile still writes the files and properties, but adds no second entry.
        if (!isSameProfile(pi)) {
            profiles.add(ppi);
            _log.info("Add profile: " + ppi);
        }

        // Old IPAs in the new slot folder are cleaned only after the profile is stored.
        cleanOldIpas(npd);
    }

    /**
     * Uses version "1" and the default output name. For example, bundle id com.example.app gives
     * com.example.app.1.ipa and com.example.app.1.properties.
     */
    public final Properties createAppProperties(File original, Callback callback) {
        return buildAppProperties(original, callback, null, "1");
    }

    @SneakyThrows
    private static Properties buildAppProperties(File original, Callback callback, String outputFileName, String version) {
        // Create app properties file without instrumentation
        Properties props = null;
        IosInstrumentation instrumenter = null;
        try {
            instrumenter = new IosInstrumentation(original, ImageStudioHelpers.getApkDir(), null, null, NoOpProgressMonitor.getInstance());
            // Check if we want to place this file along side the other instrumented files or place
            // it also
            // in the original files directory.
            boolean uninstrumented = instrumenter.checkInstrumentationStatus() == InstrumentationStatus.YES;
            if (outputFileName == null) {
                // Default output file name
                outputFileName = instrumenter.getBundleId() + "." + version + ".ipa";
            }

            // A YES status sends the copy to the originals folder; any other status sends it to
            // the apk directory.
            if (uninstrumented) {
                File out = new File(ImageStudioHelpers.getOriginalApksDir(), outputFileName);
                FileUtils.copyFile(original, out);
            } else {
                File out = new File(ImageStudioHelpers.getApkDir(), outputFileName);
                FileUtils.copyFile(original, out);
            }

            // Store properties
            String name = original.getName();
            String id = instrumenter.getBundleId();
            String pversion = version;
            String versionName = instrumenter.getBundleVersion();
            String appName = instrumenter.getAppName();
            // The properties file always goes to the apk directory, named
            // bundleId.version.properties, whichever folder got the IPA copy.
            File propertiesFile = new File(ImageStudioHelpers.getApkDir(), id + "." + pversion + ".properties");
            // callback must not be null; it is told step 8 before the properties are written.
            callback.onProgress(8, "Finishing");
            props = new Properties();
            props.setProperty("appName", appName);
            props.setProperty("bundleIdentifier", id);
            props.setProperty("type", "ios");
            props.setProperty("versionName", versionName);
            props.setProperty("applicationVersion", pversion);
            props.setProperty("file.name", name);
            // Creates the apk directory if needed, so FileWriter does not fail on a missing
            // parent.
            propertiesFile.getParentFile().mkdirs();
            FileWriter fw = new FileWriter(propertiesFile);
            props.store(fw, null);
            fw.close();
        } finally {
            // cleanUp also runs when copying or writing throws.
            if (instrumenter != null) {
                instrumenter.cleanUp();
            }
        }
        return props;
    }

    public final File getInstrumentedIpa(String deviceUID, AppInfo2 appInfo) {
        // The bundle id is passed as a postfix, so a profile whose bundle id ends with it wins.
        // This call throws InternalException when no profile fits the device, even before the
        // original is checked.
        ProvisionProfileInfo profile = findProfile(deviceUID, false, appInfo.getBundleIdentifier());
        File original = new File(ImageStudioHelpers.getOriginalApksDir(), appInfo.getBundleIdentifier() + "." + getVersionSuffix(appInfo) + ".ipa");
        // Without a stored original, the app's own file is returned as is and skips the
        // embedded-profile check below.
        if (!original.exists()) {
            // Will not instrument this ...
            return appInfo.getFile();
        }
        // The output lives in the chosen profile's directory, so each profile keeps its own signed
        // copy. An existing copy is reused without re-signing, but it is still verified below.
        File outputFile = new File(profile.getProfileDirectory(), appInfo.getBundleIdentifier() + "." + getVersionSuffix(appInfo) + ".ipa");
        if (!outputFile.exists()) {
            try {
                IosInstrumentation instrumentation = new IosInstrumentation(original, outputFile.getParentFile(), null, profile.getSigningKeyFile(), NoOpProgressMonitor.getInstance());
                instrumentation.setProvisioningProfile(profile);
                // Override output file location
                instrumentation.setOutputFileOverride(outputFile);
                // An original that is already instrumented is only re-signed with the profile; any
                // other status instruments it first.
                InstrumentationStatus resigned = instrumentation.checkInstrumentationStatus();
                if (resigned == InstrumentationStatus.ALREADY_INSTRUMENTED) {
                    instrumentation.resign();
                } else {
                    instrumentation.instrument();
                }
            } catch (Exception e) {
                _log.error("Instrumentation failed " + original.getAbsolutePath(), e);
                // The original failure is logged here and replaced by an InternalException that
                // carries only the path.
                throw new InternalException(null, "Instrumentation failed " + original.getAbsolutePath(), InternalException.INTERNAL_ERROR);
            }
        }
        // Make sure the deployed profile is not expired
        ProvisionProfileUtils.verifyEmbeddedProfile(outputFile.getAbsolutePath(), deviceUID);
        return outputFile;
    }

    public final void deleteIpas(AppInfo2 appInfo, boolean keep) {
        // The file name is built from getPackageName and the version suffix and deleted from every
        // profile's directory. Deleting a missing file just returns false.
        String name = appInfo.getPackageName() + "." + getVersionSuffix(appInfo) + ".ipa";
        for (ProvisionProfileInfo ppi : this.profiles) {
            new File(ppi.getProfileDirectory(), name).delete();
        }
        // keep = true leaves the properties file and both original copies in place;
        // getInstrumentedIpa needs the versioned original to rebuild per-profile copies.
        if (!keep) {
            appInfo.getPropertiesFile().delete();
            new File(ImageStudioHelpers.getOriginalApksDir(), appInfo.getOriginalName()).delete();
            new File(ImageStudioHelpers.getOriginalApksDir(), name).delete();
        }
    }

    private void cleanOldIpas(File npd) {
        File[] ipaFiles = npd.listFiles(new IpaFileFilter());
        File[] originalIpas = ImageStudioHelpers.getOriginalApksDir().listFiles(new IpaCacheFilter());

        ArrayList<File> toRemove = new ArrayList<File>();

        // An IPA in the slot folder is removed when its lower-cased name contains quillby, or when
        // an IPA with exactly the same name sits in the originals folder.
        for (File f : ipaFiles) {
            if (f.getName().toLowerCase().contains("quillby")) {
                toRemove.add(f);
            } else {
                for (File ip : originalIpas) {
                    if (ip.getName().equals(f.getName())) {
                        toRemove.add(f);
                        break;
                    }
                } // end for
                // on original apks dir
            }
        } // end for
        // on ipa files
        for (File ipaFile : toRemove) {
            // Deletion happens only after both listings have been scanned.
            ipaFile.delete();
        }

        // Log IPA files no longer in original apks folder
        File[] ipaFilesToLog = npd.listFiles(new IpaOriginalFilter());
        for (File ipaFile : ipaFilesToLog) {
            _log.info("IPA file no original: " + ipaFile.getName());
        }
    }

    public final boolean isSameProfile(File profile) {
        // Relies on ProvisionProfileInfo.equals. A profile file that fails to parse is logged and
        // treated as not yet loaded.
        try {
            // Check if the same profile is already loaded
            ProvisionProfileInfo newProfile = new ProvisionProfileInfo(profile);
            for (ProvisionProfileInfo current : this.profiles) {
                if (newProfile.equals(current)) {
                    return true;
                }
            }
        } catch (IOException e) {
            _log.error("Unable to process, given profile : " + profile);
        }
        return false;
    }

    public final ProvisionProfileInfo findProfile(String deviceUDID, boolean codeSign4Device) {
        // A null postfix makes findProfile keep only wildcard profiles.
        return findProfile(deviceUDID, codeSign4Device, null);
    }

    /**
     * @param deviceUDID         UDID of the device.
     * @param codeSign4Device    'true' to accept only development profiles
     * @param forBundleIDPostfix postfix of the bundle id.
     * @return Provision profile to use for signing.
     */
    public ProvisionProfileInfo findProfile(String deviceUDID, boolean codeSign4Device, String forBundleIDPostfix) {
        List<ProvisionProfileInfo> matches = new LinkedList<ProvisionProfileInfo>();

        for (ProvisionProfileInfo ppi : this.profiles) {
            // Skip expired profiles
            boolean skipDevice = ppi.isDevelopment() && !ppi.isDeviceProvisioned(deviceUDID);
            // codeSign4Device = true drops every non-development profile.
            boolean allowNonDev = ppi.isDevelopment() || !codeSign4Device;
            if (skipDevice || ppi.isExpired() || !allowNonDev) {
                continue;
            }

            matches.add(ppi);
        }

        // The exception is thrown when every profile was filtered out or none are loaded.
        if (matches.size() == 0) {
            throw new InternalException(null, "No profile that match device " + deviceUDID + " was found", InternalException.INTERNAL_ERROR);
        }

        // Check if best fit is to find a profile that end with the app postfix
        if (forBundleIDPostfix != null) {
            // Now filter away
            for (ProvisionProfileInfo ppi : matches) {
                // With a postfix, the first match in list order whose bundle id ends with it is
                // returned unsorted. If none does, all matches go on to sorting, specific and
                // wildcard alike.
                if (ppi.getBundleId().endsWith(forBundleIDPostfix)) {
                    return ppi;
                }
            }
        } else {
            // Remove profiles that are intended for a specific application with no
            // postfix
            for (Iterator<ProvisionProfileInfo> tmpIter = matches.iterator(); tmpIter
                    .hasNext();) {
                ProvisionProfileInfo current = tmpIter.next();
                // Without a postfix, only wildcard profiles, whose bundle id contains *, stay.
                if (current.getBundleId().indexOf('*') < 0) {
                    tmpIter.remove();
                }
            }
        }

        // Take the first one - to contain development profile
        Collections.sort(matches, new ProfileComparator(this));

        // With the default priority, the first is a development profile before a distribution one
        // and a wildcard before a specific one. Of two otherwise equal profiles, the one expiring
        // sooner comes first.
        return matches.get(0);
    }

    private void loadProfilesFromDisk() {
        // Keys are parsed profiles, so duplicates collapse according to ProvisionProfileInfo
        // equality.
        Map<ProvisionProfileInfo, File> loadedProfiles = ProvisionProfileUtils.loadProfiles(true);
        for (ProvisionProfileInfo profile : loadedProfiles.keySet()) {
            profiles.add(profile);
        }
    }

    private String getVersionSuffix(AppInfo2 appInfo) {
        // SINGLE_VERSION_FOR_APP uses the numeric version, e.g. 12 gives com.example.app.12.ipa;
        // otherwise the version name is used.
        if (versionPolicy.equals(VersionPolicy.SINGLE_VERSION_FOR_APP)) {
            return String.valueOf(appInfo.getVersion());
        }
        return appInfo.getVersionName();
    }

    public static void reload() {
        // Rebuilding re-reads the configuration and reloads every profile from scratch.
        instance = new ProvisionProfileCache();
    }
}
