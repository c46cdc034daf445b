/*
 * Keeps a single shared, in-memory list of iOS provisioning profiles and chooses the one used to
 * sign an app for a given device. The list is filled at construction and on reload: on non-macOS
 * by probing numbered slots 0 to 24, on macOS from ProvisionProfileStore. Imports and dev-portal
 * downloads add profiles and refresh the list. findProfileFor combines a user-selected profile
 * kept in configuration, device and expiry filtering, optional downloads through the portal
 * client, and a sort order. Static helpers copy IPA files and write app properties files, and
 * deleteApp removes IPA copies. Methods that touch the list synchronize on the instance.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.device.SettingsValue;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.instrumentation.ios.InstrumentationChoice;
import com.torlelin.device.instrumentation.ios.InstrumentedAppUtils;
import com.torlelin.device.ios.profile.devportal.DevPortalClient;
import com.torlelin.device.ios.profile.devportal.spi.AccountResolver;
import com.torlelin.device.ios.profile.devportal.spi.DiskEntry;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;
import com.torlelin.device.ios.profile.devportal.clients.ClientNotConnected;
import com.torlelin.device.InstalledApp;
import com.torlelin.device.AppPaths;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Holder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import xign.client.execption.AppleDeveloperPortalClientException;

public class IosProfileManager {
  /**
   * One-time flag for macOS certificate setup, checked and set by ensureOsxCertificates under its
   * own monitor.
   */
  private static final Holder<Boolean> setupDone = new Holder<>();

  /**
   * Lower-cased by isTestRunnerName and matched as substrings of a bundle ID, only together with
   * "experitest".
   */
  private static final List<String> testRunnerNames = Arrays.asList("LaunchAgent","Mayfly","Paltiel");

  public static String runnerName = "Paltiel";

  /**
   * Returned by profileOrder when only the first profile lists devices. At -1, profiles with
   * device lists sort first; load sets it to 1 when distribution profiles are preferred, which
   * moves profiles without devices first. Nothing in load sets it back to -1.
   */
  public int distributionOrder = -1;

  private static ImageStudioConfiguration settings;

  /**
   * Falls back to the shared ImageStudioConfiguration whenever no instance is held in settings.
   */
  private static ImageStudioConfiguration agentEnvironment() {
    if (null != settings) {
      return settings;
    }
    return ImageStudioConfiguration.getInstance2();
  }

  /**
   * Reads the configured UUID and looks it up in the list. If a non-empty UUID is configured but
   * no loaded profile has it, the setting is cleared so later calls stop warning, and empty is
   * returned. A null UUID matches nothing, because equalsIgnoreCase(null) is false.
   */
  public Optional<ProvisionProfile> getUserDefinedProfile() {
    String definedUuid = IosProfileManager.agentEnvironment().getProperty(
        "ios.profile.userDefined.uuid");
    _log.trace(
        "iOS - tried to load user defined profile from properties file (property name: ios.profile.userDefined.uuid). Loaded value is "
            + definedUuid);
    Optional<ProvisionProfile> profile = this.findByUuid(definedUuid);
    if (null != definedUuid && !definedUuid.isEmpty() && !profile.isPresent()) {
      _log.warn(
          "iOS - The profile uuid defined by the user isn't available - setting defined profile back to default. UUID was: "
              + definedUuid);
      setUserDefinedProfile(null);
      return Optional.empty();
    }
    return profile;
  }

  /**
   * Matches case-insensitively. Unlike findProfile, it calls getUuid on every profile without a
   * null check.
   */
  public synchronized Optional<ProvisionProfile> findByUuid(String definedUuid) {
    return profiles.stream().filter(p -> p.getUuid().equalsIgnoreCase(definedUuid)).findAny();
  }

  /**
   * Passing null clears the stored selection. A profile without a UUID is rejected rather than
   * stored.
   */
  public void setUserDefinedProfile(ProvisionProfile profile) {
    if (null == profile) {
      IosProfileManager.agentEnvironment().setProperty("ios.profile.userDefined.uuid",
          (String) null);
    } else if (null == profile.getUuid()) {
      throw new InternalException(null, "Invalid uuid - uuid is null.",
          InternalException.INTERNAL_ERROR);
    } else {
      IosProfileManager.agentEnvironment().setProperty("ios.profile.userDefined.uuid",
          profile.getUuid());
    }
  }

  private static Logger _log = Logger.getLogger(IosProfileManager.class);

  private static IosProfileManager instance = null;

  /**
   * Creates the manager lazily on first call; the constructor loads all profiles, so the first
   * call can do file or store I/O.
   */
  public static synchronized IosProfileManager getInstance() {
    if (instance == null) {
      instance = new IosProfileManager();
    }
    return instance;
  }

  /**
   * Empty until setDevPortalSession is called. The download paths in findProfileFor read it
   * through getDevPortalClient.
   */
  final Holder<DevPortalClient> devPortalClient = new Holder<>();

  /**
   * Guarded by this instance's monitor; the accessors below read it only inside synchronized
   * methods.
   */
  private final ArrayList<ProvisionProfile> profiles = new ArrayList<>();

  private IosProfileManager() {
    load();
  }

  public synchronized int getProfileCount() {
    return profiles.size();
  }

  public synchronized ProvisionProfile getProfile(int index) {
    return profiles.get(index);
  }

  public synchronized ProvisionProfile findProfile(String uuid) {
    ProvisionProfile result = null;
    if (uuid != null) {
      for (ProvisionProfile profile : profiles) {
        if (profile != null && uuid.equalsIgnoreCase(profile.getUuid())) {
          result = profile;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns a snapshot, so callers can iterate it while imports or reloads change the live list.
   */
  public synchronized ArrayList<ProvisionProfile> copyProfiles() {
    return new ArrayList(profiles);
  }

  /**
   * Rebuilds the list from scratch. On non-macOS, each slot index whose ProvisionProfile
   * constructor throws is skipped silently, so gaps in the numbering are allowed.
   */
  private synchronized void load() {
    String str = agentEnvironment().getProperty("ios.prefer.distribution.provision.profile");
    if (str != null && Boolean.parseBoolean(str))
      distributionOrder = 1;
    profiles.clear();
    if (OsUtils2.isNotMacOs()) {
      for (int i = 0; i < 25; i++) {
        try {
          ProvisionProfile profile = new ProvisionProfile(i);
          profiles.add(profile);
          _log.info("Profile " + i + " was loaded succesful");
          _log.info(profile);
        } catch (Exception e) {
          // do nothing
        }
      }
    } else {
      loadProfilesFromStore();
    }
    // Only when nothing was loaded on non-macOS and the debug property is non-empty: the files of
    // the profile built for index -1 are imported as a new numbered slot.
    if (profiles.size() == 0 && OsUtils2.isNotMacOs()) {
      String debugProfile = agentEnvironment().getProperty("ios.debug.instrumentation.prop");
      if (debugProfile != null && !debugProfile.isEmpty()) {
        try {
          ProvisionProfile profile = new ProvisionProfile(-1);
          importProfile(profile.getProfileFile(), profile.getCertificateFile(), profile.getPassword());
        } catch (Exception e) {
          _log.error("Unable to load default debug profile", e);
        }
      }
    }
    
    _log.info("Total number of provision profiles loaded: " + profiles.size());
  }

  /**
   * Copies the profile and certificate into a new "prof<n>" directory, where n is the lowest free
   * index, and saves the password with the copied profile. It then re-reads slot n from disk and
   * adds it unless an equal profile built from the source file is already listed; the files are
   * copied either way. Checked exceptions escape undeclared.
   */
  @SneakyThrows
  public synchronized void importProfile(File file, File cerFile, String password) {
    int n = -1;
    String message = null;
    n = nextProfileIndex();
    File baseProfileDir = AppPaths.getDataDir();
    File profileDir = new File(baseProfileDir, "prof" + n);
    profileDir.mkdirs();
    File mobileProv = new File(profileDir, file.getName());
    File cer = new File(profileDir, cerFile.getName());
    FileUtils.copyFile(file, mobileProv);
    FileUtils.copyFile(cerFile, cer);
    ProvisionProfile profile = new ProvisionProfile(mobileProv);

    profile.setCertificateFile(cer);
    profile.setPassword(password);
    profile.save();

    ProvisionProfile candidateProfile = new ProvisionProfile(n);
    if (!containsProfile(file)) {
      synchronized(this) {
        profiles.add(candidateProfile);
      }
      _log.info("Add profile: " + candidateProfile);
    }
    cleanupDuplicateIpas(profileDir);
  }

  /**
   * These overloads default the target file name to null, meaning it is derived from the bundle
   * ID, and the IPA version to "1".
   */
  public Properties buildProperties(File ipa, ProgressReporter handler) {
    return buildProperties(ipa, handler, null);
  }

  public Properties buildProperties(File ipa, ProgressReporter handler, String targetFileName) {
    return buildProperties(ipa, handler, targetFileName, "1");
  }

  /**
   * Creates a temporary instrumentation for the IPA and always cleans it up in the finally block,
   * but only if the constructor succeeded and the holder was filled.
   */
  public static Properties buildProperties(File ipa, ProgressReporter handler, String targetFileName,
      String ipaVersion) {
    Holder<IosInstrumentation> instHolder = new Holder<IosInstrumentation>();
    try {
      instHolder.set(
          new IosInstrumentation(ipa, AppPaths.getDataDir(), null, null, NoOpProgressMonitor.getInstance()));
      return buildProperties(instHolder.get(), handler, targetFileName, ipaVersion);
    } finally {
      if (instHolder.isPresent()) {
        instHolder.get().cleanUp();
      }
    }
  }

  public Properties buildProperties(IosInstrumentation inst, ProgressReporter handler) {
    return buildProperties(inst, handler, null);
  }

  public Properties buildProperties(IosInstrumentation inst, ProgressReporter handler,
      String targetFileName) {
    return buildProperties(inst, handler, targetFileName, "1");
  }

  /**
   * With no target name, the name is built as bundleId.version.ipa, e.g. "com.a.b" and "1" give
   * "com.a.b.1.ipa". The copy goes to the apps directory when instrumentation is YES, otherwise to
   * the data directory. The properties record the source IPA's name, not the target name.
   */
  @SneakyThrows
  public static Properties buildProperties(IosInstrumentation inst, ProgressReporter handler,
      String targetFileName, String ipaVersion) {
    File ipa = inst.getIpaFile();

    if (targetFileName == null) {
      targetFileName = inst.getBundleId() + "." + ipaVersion + ".ipa";
    }
    File destFile;
    if (inst.getInstrumentationChoice() == InstrumentationChoice.YES) {
      destFile = AppPaths.getAppsDir();
    } else {
      destFile = AppPaths.getDataDir();
    }
    
    File target = new File(destFile, targetFileName);
    FileUtils.copyFile(ipa, target);
    return buildInstrumentationProperties(handler, inst, ipaVersion, ipa.getName());
  }

  private static Properties buildInstrumentationProperties(ProgressReporter handler,
      IosInstrumentation inst, String ipaVersion, String name) {
    String appName = inst.getAppName();
    String bundleId = inst.getBundleId();
    String versionName = inst.getVersionName();
    // Sends progress step 8 before the properties are written. Architectures are left empty and
    // the simulator suffix is off.
    handler.setProgressStat(8, "Finishing");
    return writePropertiesFile(appName, bundleId, versionName, ipaVersion, name, "", false);
  }
  
  /**
   * Writes the properties file to the data directory as
   * bundleId[.simulator].ipaVersion.properties, e.g. "com.a.b.simulator.3.properties", and returns
   * the same values. A null value makes Properties.setProperty throw; that error, like any other,
   * is rethrown as it is, since rethrow always throws and the cast is never applied.
   */
  public static Properties writePropertiesFile(String appName, String bundleId, String versionName, String ipaVersion, String fileName, String architectures, boolean isSimulator){
    try{
      File properties = new File(AppPaths.getDataDir(), bundleId + (isSimulator ? ".simulator" : "") + "." + ipaVersion + ".properties");
      Properties props = new Properties();
      props.setProperty("appName", appName);
      props.setProperty("bundleIdentifier", bundleId);
      props.setProperty("type", "ios");
      props.setProperty("versionName", versionName);
      props.setProperty("applicationVersion", ipaVersion);
      props.setProperty("file.name", fileName);
      props.setProperty("architectures", architectures);
      properties.getParentFile().mkdirs();
      try (FileWriter writer = new FileWriter(properties)) {
        props.store(writer, null);
      }
      return props;

    }catch(Throwable e){
      throw ((RuntimeException) rethrow(e));
    }
  }

  /**
   * Instrumented apps go through InstrumentedAppUtils; all others have their IPA files deleted
   * directly.
   */
  public void deleteApp(InstalledApp app, boolean uninstallSystemApp) {
    if (InstrumentedAppUtils.isInstrumented(app)) {
      removeInstrumentedApp(app, uninstallSystemApp);
    } else {
      deleteAppFiles(app, uninstallSystemApp);
    }
  }

  /**
   * When a system app is being uninstalled, an instrumented app is left untouched.
   */
  private void removeInstrumentedApp(InstalledApp app, boolean uninstallSystemApp) {
    if (uninstallSystemApp) {
      return;
    }
    InstrumentedAppUtils.removeInstrumentedApp(app);
  }

  /**
   * Removes the packageName.version.ipa copy from every profile's IPA directory. Unless this is a
   * system-app uninstall, it also deletes the app's own file, its original-named copy and the
   * bundle-named copy in the apps directory. Failed deletions are ignored.
   */
  private synchronized void deleteAppFiles(InstalledApp app, boolean uninstallSystemApp) {
    // clean the ipa file from all profile directories.
    String fileName = app.getPackageName() + "." + getIpaFileName(app) + ".ipa";
    for (ProvisionProfile profile : profiles) {
      File ipaFile = new File(profile.getIpaDir(), fileName);
      ipaFile.delete();
    }

    if (!uninstallSystemApp) {
      app.getFile().delete();
      File originalFile = new File(AppPaths.getAppsDir(), app.getOriginalName());
      originalFile.delete();
      // delete also the file from the apps directory (the same file but also including bundle id)
      File ipaFile = new File(AppPaths.getAppsDir(), fileName);
      ipaFile.delete();
    }
  }

  public void setDevPortalSession(AccountResolver callbacks) {
    devPortalClient.set(new DevPortalClient(callbacks));
  }

  public DevPortalClient getDevPortalClient() {
    return devPortalClient.get();
  }

  /**
   * Deletes the profile's files only if it was actually in the list, so an unknown profile leaves
   * the disk untouched.
   */
  public synchronized void removeProfile(ProvisionProfile profile) {
    if (profiles.remove(profile)) {
      profile.delete();
    }
  }

  /**
   * Runs after an import on the new profile directory. It deletes IPAs whose names contain
   * "paltiel" in any case, and IPAs whose names equal a file accepted by OriginalFileFilter in the
   * apps directory. It then logs what UnmatchedIpaFilter still accepts.
   */
  private void cleanupDuplicateIpas(File profileDir) {
    // clean all IPAs in profile directory that also exist in the apps directory
    File[] ipaFiles = profileDir.listFiles(new IpaFileFilter(this));
    File[] originalFiles = AppPaths.getAppsDir().listFiles(new OriginalFileFilter(this));
    ArrayList<File> toDelete = new ArrayList<File>();
    for (File ipaFile : ipaFiles) {
      if (ipaFile.getName().toLowerCase().contains("paltiel")) {
        toDelete.add(ipaFile);
      } else {
        for (File origFile : originalFiles) {
          if (origFile.getName().equals(ipaFile.getName())) {
            toDelete.add(ipaFile);
            break;
          }
        }
      }
    }
    for (File del : toDelete) {
      del.delete();
    }

    for (File ipaFile : profileDir.listFiles(new UnmatchedIpaFilter(this))) {
      _log.info("IPA file no original: " + ipaFile.getName());
    }
  }

  /**
   * Parses the file into a profile and compares it using ProvisionProfile.equals. An unreadable
   * file is logged and counts as not contained.
   */
  public synchronized boolean containsProfile(File file) {
    try {
      ProvisionProfile candidate = new ProvisionProfile(file);
      for (ProvisionProfile profile : profiles) {
        if (candidate.equals(profile)) {
          return true;
        }
      }
    } catch (IOException e) {
      _log.error("Unable to process, given profile : " + file);
    }
    return false;
  }

  /**
   * Returns the smallest non-negative index not used by a loaded profile. For example, indices {0,
   * 1, 3} give 2 and an empty list gives 0, so freed slots are reused.
   */
  public synchronized int nextProfileIndex() {
    if (profiles.size() == 0) {
      return 0;
    }
    HashSet<Integer> numbers = new HashSet<Integer>();
    for (ProvisionProfile profile : profiles) {
      numbers.add(profile.getIndex());
    }

    int num = 0;
    while (numbers.contains(num)) {
      ++num;
    }
    return num;
  }

  private boolean isTestRunnerName(String bundleID) {

    // A null or empty bundle ID counts as a runner, so calls without a bundle ID never take the
    // user-defined profile.
    if (null == bundleID || bundleID.isEmpty()) return true;

    if (bundleID.contains("com.apple.test.PaltielX-Runner")) return true;

    // Runner names match case-insensitively and only together with "experitest", e.g.
    // "com.torlelin.Mayfly" is a runner.
    return testRunnerNames
        .stream()
        .map(String::toLowerCase)
        .filter(name ->
            bundleID.toLowerCase().contains(name) && bundleID.toLowerCase().contains("experitest")
        ).findAny().isPresent();
  }

  public ProvisionProfile findProfileFor(String deviceUdid, boolean isSim) {
    return findProfileFor(deviceUdid, isSim, null);
  }

  public ProvisionProfile findProfileFor(String deviceUdid, boolean isSim, String bundleId) {
    return findProfileFor(deviceUdid, isSim, bundleId, false);
  }

  public ProvisionProfile findProfileFor(String deviceUdid, boolean isSim, String bundleId, boolean mustBePrefixed) {
    return findProfileFor(deviceUdid, isSim, bundleId, mustBePrefixed, true);
  }

  /**
   * Resolves the signing profile in stages. A user-selected profile wins for non-runner bundles,
   * provided it lists this device or lists no devices. Otherwise the usable candidates are
   * gathered, downloading when allowed. When prefixing is required but not allowed, only wildcard
   * profiles remain. With a bundle ID, the first candidate in list order whose bundle ends with it
   * is returned before sorting; otherwise only wildcards remain. The remaining list is sorted by
   * profileOrder and its first entry returned.
   */
  public ProvisionProfile findProfileFor(String deviceUdid, boolean isSim, String bundleId, boolean mustBePrefixed, boolean attemptDownloadIfNecessary) {

    // Certificate setup on macOS must run before any profile is chosen; on other systems this does
    // nothing.
    ensureOsxCertificates();

    Optional<ProvisionProfile> userDefinedProfile = getUserDefinedProfile();
    if (userDefinedProfile.isPresent()) {
      if (!isTestRunnerName(bundleId)) {
        ProvisionProfile profile = getUserDefinedProfile().get();
        _log.debug("Found a user defined profile - " + profile);
        if (profile.hasDevices() && !profile.containsDevice(deviceUdid)) {
          String errorMessage = "Target device is not included in the provision profile that was selected by the user!";
          _log.error(errorMessage);
          throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
        }

        return userDefinedProfile.get();
      } else {
        if (null != bundleId) {
          _log.debug("Not using user defined provision profile for bundle ID: " + bundleId);
        }
      }
    }

    List<ProvisionProfile> list = findCandidateProfiles(deviceUdid, isSim, bundleId);

    if(attemptDownloadIfNecessary) {
      // no candidate profiles found, so trying to download one
      if (0 == list.size()) {

        if (bundleId == null) {
          downloadProfile(deviceUdid, "*");

        } else {
          downloadProfile(deviceUdid, bundleId);
        }

        list = findCandidateProfiles(deviceUdid, isSim, bundleId);

      } else if (0 == list.stream().filter(profile -> profile.isPureWildcard()).collect(Collectors.toList()).size()) {
        // Candidates exist but none is a pure wildcard, so a pure wildcard profile is fetched when
        // the portal client is connected. Failures keep the local list.
        if (getDevPortalClient().isConnected()) {
          _log.debug("The profiles are all not pure wildCard, will try to download wildCard profile.");
          try {
            downloadProfile(deviceUdid, "*");
            list = findCandidateProfiles(deviceUdid, isSim, bundleId);
          } catch (Exception e) {
            // Ignore any exception and return with local found profile list.
            _log.warn("Failed to download wildCard profile", e);
          }
        }
      }
    }

    // Without the ios.signing.allow.prefix override, prefixed signing is refused, so only profiles
    // that are both wildcard and pure wildcard may remain.
    if ((0 != list.size()) && (mustBePrefixed && !isPrefixSigningAllowed())) {
      list.removeIf(profile -> !profile.isPureWildcard() || !profile.isWildcard());
      if (0 == list.size()) {
        throw new NoWildcardAndNonPrefixedProfileAvailable();
      }

    }

    // Both error messages name the device; the macOS message also tells the user to check the
    // device and certificate.
    if (list.size() == 0) {
      String remarks = " Verify device is included in a profile with a valid certificate on your system";
      if (OsUtils2.isMacOs()){
        throw new InternalException(null, "No profile that match device " + deviceUdid + " was found." + remarks, InternalException.INTERNAL_ERROR);
      }else{
        throw new InternalException(null, "No profile that match device " + deviceUdid + " was found.", InternalException.INTERNAL_ERROR);
      }
    } else if (bundleId != null) {
      // A bundle match found here is returned before sorting. If nothing matches, every candidate,
      // including wildcards, goes on to the sort.
      for (ProvisionProfile profile : list) {
        if (profile.getBundleId().endsWith(bundleId)) {
          return profile;
        }
      }
    } else {
      list.removeIf(profile -> !profile.isWildcard());
    }

    Collections.sort(list, profileOrder);

    // Reached when no bundle was given and no wildcard candidate remained.
    if (list.size() == 0) {
      String remarks = " Verify device is included in a profile with a valid certificate on your system";
      if (OsUtils2.isMacOs()){
        throw new InternalException(null, "No profile that match device " + deviceUdid + " was found." + remarks, InternalException.INTERNAL_ERROR);
      }else{
        throw new InternalException(null, "No profile that match device " + deviceUdid + " was found.", InternalException.INTERNAL_ERROR);
      }
    }


    return list.get(0);
  }

  /**
   * With a bundle ID, keeps wildcard profiles and profiles whose bundle ends with it, so "app"
   * also matches "com.x.myapp".
   */
  private List<ProvisionProfile> findCandidateProfiles(String deviceId, boolean isSim, String bundleId) {
    List<ProvisionProfile> list = filterUsableProfiles(deviceId, isSim);

    if (null != bundleId) {// must be wildcarded or the bundle we are looking for
      list.removeIf(profile -> (!profile.isWildcard() && !profile.getBundleId().endsWith(bundleId)));
    }
    return list;
  }

  /**
   * Failures to reach or use the portal are logged, not thrown, so callers must re-check the local
   * list. The downloaded bytes go to a temp file named by the current millisecond time, and the
   * entry's name is passed on as the password argument.
   */
  private void downloadProfile(String deviceId, String bundleId) {
    AccountState d = new AccountState(deviceId);
    DiskEntry downloadedProfile = null;

    try {
      downloadedProfile = getDevPortalClient().fetchProfile(d, bundleId, null);
    } catch (AppleDeveloperPortalClientException | ClientNotConnected e) {
      _log.error(e);
    }

    try {
      if (downloadedProfile != null) {
        File tempDir = TempFileManager.getInstance().getProductDir();

        File mobileProvision = new File(tempDir, System.currentTimeMillis() + ".mobileprovision");

        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(downloadedProfile.getBytes()), mobileProvision);

        installProfile(mobileProvision, downloadedProfile.getFile(), downloadedProfile.getName());
      }
    } catch (Exception e) {
      _log.error(e);
    }
  }

  /**
   * Removes any listed profile with the same UUID, or the same name, team name and team ID, before
   * installing, so a re-download replaces it. On non-macOS the import is followed by a full
   * reload; the macOS branch does not reload here.
   */
  private void installProfile(File file, File cerFile, String password) {

    try {

      removeExistingProfile(new ProvisionProfile(file));

    } catch (Exception e) {
      _log.error("Failed to remove profile: ", e);
    }
    if (OsUtils2.isNotMacOs()) {
      importProfile(file, cerFile, password);
      reload();
    } else {
      ProvisionProfileStore.install(file, cerFile, password);
    }
  }

  @SneakyThrows
  private synchronized void removeExistingProfile(ProvisionProfile profile) {
    ListIterator<ProvisionProfile> it = profiles.listIterator();
    while (it.hasNext()) {
      ProvisionProfile existing = it.next();
      if ((existing.getUuid() != null && existing.getUuid().equalsIgnoreCase(profile.getUuid()))
          || (existing.getName() != null && existing.getName().equalsIgnoreCase(profile.getName())
          && existing.getTeamName() != null && existing.getTeamName()
          .equalsIgnoreCase(profile.getTeamName())
          && existing.getTeamId() != null && existing.getTeamId()
          .equalsIgnoreCase(profile.getTeamId()))) {
        profiles.remove(existing);
        File originalFolder;
        if (OsUtils2.isNotMacOs()) {
          originalFolder = existing.getProfileDir();
        } else {
          File cer = existing.getProfileFile();
          if (cer != null && cer.exists()) {
            FileUtils.forceDelete(cer);
          }
          originalFolder = new File(AppPaths.getDataDir(), existing.getUuid());
        }
        if (originalFolder != null && originalFolder.exists()) {
          FileUtils.forceDelete(originalFolder);
        }
        break;
      }
    }
  }

  /**
   * Double-checked under the holder's monitor, so concurrent first callers run initCertificates
   * only once.
   */
  private void ensureOsxCertificates() {
    if (OsUtils2.isMacOs() && setupDone.isEmpty()) {
      synchronized (setupDone) {
        if (setupDone.isEmpty()) {
          ProvisionProfileStore.initCertificates();
          setupDone.set(true);
        }
      }
    }
  }

  /**
   * Keeps profiles that are not expired and that either list this device or list no devices at
   * all. Simulators are the exception: they need a profile with a device list. A LinkedList is
   * returned, and callers prune it further with removeIf.
   */
  private synchronized List<ProvisionProfile> filterUsableProfiles(String deviceId, boolean isSim) {
    List<ProvisionProfile> list;

    list = new LinkedList<ProvisionProfile>();

    for (ProvisionProfile profile : profiles) {

      boolean validDevice = true;
      boolean validInsturmentation = true;
      if (profile.hasDevices() && !profile.containsDevice(deviceId)) {
        validDevice = false;
      }
      if (!profile.hasDevices() && isSim) {
        // simulators can only use profiles that have devices inside.
        validInsturmentation = false;
      }

      if (validDevice &&
          !profile.isExpired() &&
          validInsturmentation) {
        list.add(profile);
      }
    }
    return list;
  }

  /**
   * Only the exact lower-case string "true" enables prefixed signing; any other value or a missing
   * property disables it.
   */
  private boolean isPrefixSigningAllowed() {
    if ("true".equals(agentEnvironment().getProperty("ios.signing.allow.prefix"))) {
      _log.info(
          "signing with non-prefixed profile is allowed since property ios.signing.allow.prefix is set to true");
      return true;
    }
    return false;
  }

  /**
   * Orders profiles by device lists first (direction set by distributionOrder), then wildcards
   * before explicit bundles, then pure wildcards first, then earlier expiration first. Example:
   * two wildcard profiles with device lists, one pure and one not, put the pure one first whatever
   * their dates.
   */
  final Comparator<ProvisionProfile> profileOrder = (o1, o2) -> {
      if (o1.hasDevices() && !o2.hasDevices()) {
        return distributionOrder;
      }
      if (o2.hasDevices() && !o1.hasDevices()) {
        return -distributionOrder;
      }
      if (o1.isWildcard() && !o2.isWildcard()) {
        return -1;
      }
      if (o2.isWildcard() && !o1.isWildcard()) {
        return 1;
      }
      if (o1.isPureWildcard() && !o2.isPureWildcard()) {
        return -1;
      }
      if (o2.isPureWildcard() && !o1.isPureWildcard()) {
        return 1;
      }
      return o1.getExpirationDate().compareTo(o2.getExpirationDate());
    };

  /**
   * Uses only the keys of the store's map as the loaded profiles.
   */
  private synchronized void loadProfilesFromStore() {
    for (ProvisionProfile profile : ProvisionProfileStore.loadProfiles(false).keySet()) {
      profiles.add(profile);
    }
  }

  public static void storeSetting(String key, SettingsValue value) {
    ProvisionProfileStore.storeSetting(key, value);
  }

  private String getIpaFileName(InstalledApp app) {
    // The naming scheme is fixed here, so the app's plain version is what goes into IPA file
    // names.
    final IpaNaming fileNaming = IpaNaming.SINGLE_VERSION_FOR_APP;
      if (fileNaming.equals(IpaNaming.SINGLE_VERSION_FOR_APP)) {
          return String.valueOf(app.getVersion());
      } else {
          return app.getFullVersion();
      }
  }

  /**
   * Repeats the full load, including clearing the list and re-reading configuration.
   */
  public synchronized void reload() {
    load();
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to the type variable T is erased, so any Throwable, checked or not, leaves this
    // method as it is. The return type lets callers write throw rethrow(e).
    throw (T) thrown;
  }

}
