/*
 * Keeps a process-wide list of iOS provisioning profiles and uses it to pick a profile for a
 * device and to build signed IPA copies for that profile. load fills the list: on non-macOS from
 * numbered profile slots, on macOS from ProvisionProfileUtils. installProfile, downloaded
 * profiles, removeProfile and reload change it later. selectProfile filters the list by device,
 * expiry, simulator and bundle id, may fetch a profile from the developer portal when nothing
 * fits, and ranks what is left with profileOrder. prepareIpa, reinstrumentApp and deleteIpaFiles
 * create or remove per-profile IPA copies named with getProfileSuffix. The buildProperties and
 * writeProperties family copies source IPAs into project directories and records their metadata in
 * a .properties file.
 */
package com.torlelin.device.ios.profile;

import com.torlelin.device.AppInstallRequest;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceDirectories;
import com.torlelin.device.instrumentation.ios.InstrumentationStatus;
import com.torlelin.device.instrumentation.ios.IosAppUtils;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.ios.profile.devportal.DevPortalClient;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountState;
import com.torlelin.device.ios.profile.devportal.clients.ClientNotConnected;
import com.torlelin.device.ios.profile.devportal.spi.AccountResolver;
import com.torlelin.device.ios.profile.devportal.spi.DiskEntry;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.AppInfoHelper;
import com.torlelin.utils.Holder;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.TempFileManager;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xign.client.execption.AppleDeveloperPortalClientException;

public class ProfileInstaller
{
	/**
	 * Static, so the keychain setup in initializeSigning is shared by the whole process rather
	 * than done per instance; it stays empty until that setup has completed.
	 */
	private static final Holder<Boolean> loadFlag = new Holder<>();

	/**
	 * Settings key for the profile the user picked; its value is compared, ignoring case, with
	 * getUdid of the loaded profiles.
	 */
	private static final String USER_DEFINED_UUID_PROPERTY = "ios.profile.userDefined.uuid";
	/**
	 * Lowercased before matching in isTestBundle, so the case written here does not matter.
	 */
	private static final List<String> TEST_BUNDLE_MARKERS = Arrays.asList("LaunchAgent", "Mayfly", "Paltiel");
	private static final String INVALID_UUID_MESSAGE = "Invalid uuid - uuid is null.";
	public static final String ALLOW_PREFIX_PROPERTY = "ios.signing.allow.prefix";
	public static String defaultBundlePrefix = "Paltiel";
	public static final String DEFAULT_VERSION = "1";
	/**
	 * Value profileOrder returns when only the first profile is a development one. At -1
	 * development profiles sort first; at 1, which load sets when
	 * ios.prefer.distribution.provision.profile is true, distribution profiles sort first. load
	 * never sets it back to -1, so a reload after that setting is cleared still keeps 1.
	 */
	public int preferDistributionOrder = -1;
	/**
	 * When set, getSettings returns it instead of the AppConfiguration singleton for every read
	 * and write in this class.
	 */
	private static AppConfiguration settingsOverride;
	/**
	 * Empty until setDeveloperPortal is called; selectProfile and downloadProfile read it through
	 * getDeveloperPortal.
	 */
	final Holder<DevPortalClient> developerPortal = new Holder<>();
	private static Logger _log = LoggerFactory.getLogger(ProfileInstaller.class);
	private static ProfileInstaller instance = null;

	/**
	 * Creates the single instance lazily under the class lock. The constructor runs load, so
	 * setSettings must be called before the first call if an override is to affect the first
	 * profile scan.
	 */
	public static synchronized ProfileInstaller getInstance()
	{
		if (instance == null)
		{
			instance = new ProfileInstaller();
		}
		return instance;
	}

	/**
	 * Guarded by this instance in the methods that synchronize on it; getProfilesCopy gives
	 * callers a snapshot they can iterate without the lock.
	 */
	private final ArrayList<ProvisionProfileInfo> profiles = new ArrayList<>();
	/**
	 * Decides, through getProfileSuffix, whether IPA file names carry the numeric version or the
	 * version string.
	 */
	private SigningMode signingMode = SigningMode.SINGLE_VERSION_FOR_APP;

	private ProfileInstaller()
	{
		load();
	}

	private static AppConfiguration getSettings()
	{
		// With no override set this falls back to the singleton, so setSettings(null) restores the
		// default.
		if (null != settingsOverride)
		{
			return settingsOverride;
		}

		return AppConfiguration.getInstance();
	}

	public static void setSettings(AppConfiguration settings)
	{
		settingsOverride = settings;

	}

	/**
	 * Looks the stored identifier up among the loaded profiles. A null identifier just gives an
	 * empty result. A non-empty identifier with no loaded match is also cleared from the settings,
	 * so the choice stays lost even if that profile is installed later.
	 */
	public Optional<ProvisionProfileInfo> getUserDefinedProfile()
	{
		String uuid = getSettings().getProperty3(USER_DEFINED_UUID_PROPERTY);

		_log.trace("iOS - tried to load user defined profile from properties file (property name: " + USER_DEFINED_UUID_PROPERTY + "). Loaded value is " + uuid);
		Optional<ProvisionProfileInfo> profile = findProfileByUuid(uuid);

		if (null != uuid && !uuid.isEmpty() && !profile.isPresent())
		{
			_log.warn("iOS - The profile uuid defined by the user isn't available - setting defined profile back to default. UUID was: " + uuid);
			setUserDefinedProfile((ProvisionProfileInfo) null);
			return Optional.empty();
		}
		return profile;
	}

	/**
	 * Matches ignoring case and returns any one match; a null uuid matches nothing because
	 * equalsIgnoreCase(null) is false.
	 */
	public synchronized Optional<ProvisionProfileInfo> findProfileByUuid(String uuid)
	{
		return profiles.stream().filter(profile -> profile.getUdid().equalsIgnoreCase(uuid)).findAny();
	}

	public void setUserDefinedProfile(ProvisionProfileInfo profile)
	{
		// Clearing writes a null value under the key. A profile without an identifier is refused
		// with an INTERNAL_ERROR exception instead of being stored.
		if (null == profile)
			getSettings().setProperty(USER_DEFINED_UUID_PROPERTY, null);
		else
		{
			if (null == profile.getUdid())
			{
				throw new InternalException(null, INVALID_UUID_MESSAGE, "INTERNAL_ERROR");
			}

			getSettings().setProperty(USER_DEFINED_UUID_PROPERTY, profile.getUdid());
		}
	}

	public int getProfileCount()
	{
		return profiles.size();
	}

	/**
	 * An index outside 0 to getProfileCount()-1 throws IndexOutOfBoundsException.
	 */
	public ProvisionProfileInfo getProfileAt(int index)
	{
		return profiles.get(index);
	}

	/**
	 * Unlike findProfileByUuid, this returns null instead of an empty Optional, skips null entries
	 * and returns the first match in list order.
	 */
	public ProvisionProfileInfo getProfileByUuid(String uuid)
	{
		ProvisionProfileInfo res = null;
		synchronized(this)
		{
			if (uuid != null)
			{
				for (ProvisionProfileInfo profile : profiles)
				{
					if (profile != null && uuid.equalsIgnoreCase(profile.getUdid()))
					{
						res = profile;
						break;
					}
				}
			}
		}
		return res;
	}

	public ArrayList<ProvisionProfileInfo> getProfilesCopy()
	{
		synchronized(this)
		{
			// Copied under the lock, so later changes to the shared list do not show up in the
			// returned one.
			return new ArrayList<>(profiles);
		}
	}

	private synchronized void load()
	{
		long start = System.currentTimeMillis();
		String preferDistributionFromProperties = getSettings().getProperty3("ios.prefer.distribution.provision.profile");
		// Boolean.parseBoolean ignores case, so "TRUE" also switches the order to prefer
		// distribution profiles.
		if (preferDistributionFromProperties != null && Boolean.parseBoolean(preferDistributionFromProperties))
		{
			preferDistributionOrder = 1;
		}

		// The list is rebuilt from scratch, so reload drops entries that no longer load.
		profiles.clear();
		if (OsUtils2.isNotMacOs())
		{
			// On non-macOS, profiles come from slots 0 to 24. A slot whose constructor throws is
			// skipped silently, so gaps are allowed; for example, slots 0 and 3 can load while 1
			// and 2 fail.
			for (int index = 0; index < 25; index++)
			{
				try
				{
					ProvisionProfileInfo profile = new ProvisionProfileInfo(index);
					profiles.add(profile);
					_log.info("Profile " + index + " was loaded succesful");
					_log.info(profile.toString());
				}
                catch (Exception err)
				{
				}
			}
		}
		else
		{
			loadCachedProfiles();
		}

		// If nothing loaded and the debug property is set, slot -1 supplies a profile that
		// installProfile copies into the first free slot, which is 0 for an empty list.
		if (profiles.size() == 0 && OsUtils2.isNotMacOs())
		{
			String debugUrl = getSettings().getProperty3("ios.debug.instrumentation.prop");
			if (debugUrl != null && !debugUrl.isEmpty())
			{
				try
				{
					ProvisionProfileInfo profile = new ProvisionProfileInfo(-1);
					installProfile(profile.getProfileFile(), profile.getSigningKeyFile(), profile.getPassword());
				}
				catch (Exception err)
				{
					_log.error("Unable to load default debug profile", err);
				}
			}
		}

		_log.info("Total number of provision profiles loaded: " + profiles.size() + " , total time: " + (System.currentTimeMillis() - start) + " [ms]");
	}

	@SneakyThrows
	public void installProfile(File profileFile, File signingKeyFile, String password)
	{
		int index = -1;

		// Takes the smallest free slot; for example, slot 2 when slots 0, 1 and 3 are in use.
		index = nextProfileIndex();

		// Each slot gets its own work directory, such as "prof2" for index 2. The profile and key
		// are copied there, so the installed profile does not depend on the caller's files.
		File workDir = new File(DeviceDirectories.getWorkDir(), "prof" + index);
		workDir.mkdirs();

		File profileFileTmp = new File(workDir, profileFile.getName());
		File signingKeyFileTmp = new File(workDir, signingKeyFile.getName());
		FileUtils.copyFile(profileFile, profileFileTmp);
		FileUtils.copyFile(signingKeyFile, signingKeyFileTmp);
		// The profile is parsed from the copy and saved together with its key file and password.
		// The list entry is then built from the slot index, the same way load builds its entries.
		ProvisionProfileInfo profileToSave = new ProvisionProfileInfo(profileFileTmp);
		profileToSave.setSigningKeyFile(signingKeyFileTmp);
		profileToSave.setPassword(password);
		profileToSave.saveToPreferences();
		ProvisionProfileInfo newProfile = new ProvisionProfileInfo(index);

		// The duplicate check compares against the caller's original file. When an equal profile
		// is already loaded, the copies and saved settings remain but the list is left unchanged.
		if (!containsProfile(profileFile))
		{
			synchronized (this)
			{
				profiles.add(newProfile);
			}
			_log.info("Add profile: " + newProfile);
		}
		cleanUpOldIpas(workDir);
	}

	/**
	 * These overloads fill in defaults one step at a time: no new name, version DEFAULT_VERSION, a
	 * null project id and an empty profile suffix.
	 */
	public Properties buildProperties(File ipaFile, ProgressReporter progressReporter)
	{
		return buildProperties(ipaFile, progressReporter, null);
	}

	public Properties buildProperties(File ipaFile, ProgressReporter progressReporter, String newName)
	{
		return buildProperties(ipaFile, progressReporter, newName, DEFAULT_VERSION, null);
	}

	public static Properties buildProperties(File ipaFile, ProgressReporter progressReporter, String newName, String version, Long projectId)
	{
		return buildProperties(ipaFile, progressReporter, newName, version, projectId, "");
	}

	public static Properties buildProperties(File ipaFile, ProgressReporter progressReporter, String newName, String version, Long projectId, String profileSuffix)
	{
		Holder<IosInstrumentation> instHolder = new Holder<>();
		try
		{
			// The IPA is opened in the work directory only to read its metadata. The holder stays
			// empty if the constructor throws, so cleanUp in finally runs only for an instance
			// that was actually created.
			instHolder.store(new IosInstrumentation(ipaFile, DeviceDirectories.getWorkDir(), null, null, NoOpProgressMonitor.getInstance()));
			return buildProperties(instHolder.get(), progressReporter, newName, version, projectId, profileSuffix);
		}
		finally
		{
			instHolder.toOptional().ifPresent(IosInstrumentation::cleanUp);
		}
	}

	/**
	 * Same defaults as the File overloads, but for an already opened instrumentation, which the
	 * caller keeps and must clean up.
	 */
	public Properties buildProperties(IosInstrumentation instrumentation, ProgressReporter progressReporter)
	{
		return buildProperties(instrumentation, progressReporter, null);
	}

	public Properties buildProperties(IosInstrumentation instrumentation, ProgressReporter progressReporter, String newName)
	{
		return buildProperties(instrumentation, progressReporter, newName, DEFAULT_VERSION, null);
	}

	public static Properties buildProperties(IosInstrumentation instrumentation, ProgressReporter progressReporter, String newName, String version, Long projectId)
	{
		return buildProperties(instrumentation, progressReporter, newName, version, projectId, "");
	}

	@SneakyThrows
	public static Properties buildProperties(IosInstrumentation instrumentation, ProgressReporter progressReporter, String newName, String version, Long projectId, String profileSuffix)
	{
		File ipaFile = instrumentation.getSourceIpa();

		// Without a name, the copy is called <bundleId>.<version>.ipa; for example,
		// com.example.app.1.ipa for version "1".
		if (newName == null)
		{
			newName = instrumentation.getBundleId() + "." + version + ".ipa";
		}
		File ipaProjectDir;

		// Only an IPA with status YES goes to the getAndroidProjectDir directory; every other
		// status uses getIosProjectDir. prepareIpa later looks for its source under
		// getAndroidProjectDir.
		if (instrumentation.checkInstrumentationStatus() == InstrumentationStatus.YES)
		{
			ipaProjectDir = AppInfoHelper.getAndroidProjectDir(projectId);
		}
		else
		{
			ipaProjectDir = AppInfoHelper.getIosProjectDir(projectId);
		}

		// FileUtils.copyFile overwrites an existing copy with the same name.
		FileUtils.copyFile(ipaFile, new File(ipaProjectDir, newName));

		// The file name recorded is the source IPA's own name, not newName.
		return buildProperties(progressReporter, instrumentation, version, ipaFile.getName(), projectId, profileSuffix);
	}

	private static Properties buildProperties(final ProgressReporter progressReporter, final IosInstrumentation instrumentation, final String ipaVersion, final String ipaName, Long projectId, String profileSuffix)
	{
		// Reads the app name, bundle id and both version numbers from the opened bundle, reports
		// progress step 8, then writes them with an empty osVersion and simulator set to false.
		String appName = instrumentation.getAppName();
		String id = instrumentation.getBundleId();
		String buildNumber = instrumentation.getBundleVersion();
		String versionNumber = instrumentation.getShortBundleVersion();
		progressReporter.setProgressStat(8, "Finishing");

		return writeProperties(appName, id, buildNumber, ipaVersion, ipaName, "", false, projectId, profileSuffix, versionNumber);
	}

	public static Properties writeProperties(final String appName, final String bundleId, final String bundleVersion, final String ipaVersion, final String ipaName, final String osVersion, final boolean simulator, final String profileSuffix)
	{
		return writeProperties(appName, bundleId, bundleVersion, ipaVersion, ipaName, osVersion, simulator, null, "", profileSuffix);
	}

	@SneakyThrows
	public static Properties writeProperties(final String appName, final String bundleId, final String bundleVersion, final String ipaVersion, final String ipaName, final String osVersion, final boolean simulator, Long projectId,
			String profileSuffix, String versionName)
	{
		// The name is bundleId[.simulator].ipaVersion[.profileSuffix].properties; for example,
		// com.example.app, simulator, "1" and "dev" give
		// com.example.app.simulator.1.dev.properties.
		File propertiesFile = new File(AppInfoHelper.getIosProjectDir(projectId), bundleId + (simulator ? ".simulator" : "") + "." + ipaVersion + (Strings.isNullOrEmpty(profileSuffix) ? "" : "." + profileSuffix) + ".properties");

		// Properties rejects null values, so every value stored here, versionName included, must
		// be non-null.
		Properties properties = new Properties();
		{
			properties.setProperty("appName", appName);
			properties.setProperty("bundleIdentifier", bundleId);
			properties.setProperty("type", "ios");
			properties.setProperty("versionName", bundleVersion);
			properties.setProperty("releaseVersion", versionName);
			properties.setProperty("applicationVersion", ipaVersion);
			properties.setProperty("file.name", ipaName);
			properties.setProperty("architectures", osVersion);
		}

		// Creates the project directory if needed; FileWriter then replaces any earlier file with
		// the same name.
		propertiesFile.getParentFile().mkdirs();

		try (FileWriter propertiesWriter = new FileWriter(propertiesFile))
		{
			properties.store(propertiesWriter, null);
		}

		return properties;
	}

	public File prepareIpa(DeviceInfoImpl device, AppInstallRequest request, boolean reInstrument)
	{
		return prepareIpa(device.getSerialNumber(), request, reInstrument);

	}

	/**
	 * Returns the IPA to install: a copy signed for the chosen profile and cached in that
	 * profile's project directory, or the request's own file when no source IPA exists.
	 */
	public File prepareIpa(String serial, AppInstallRequest request, boolean installMode)
	{
		ProvisionProfileInfo profile = null;
		// Without a default profile in the request, a profile is selected for the device and
		// bundle id, which may download one. A default profile that is not loaded fails at once.
		if (request.getDefaultProfileUuid() == null)
		{
			profile = getProfile(serial, false, request.getBundleIdentifier());
		}
		else
		{
			_log.debug("Preparing to install file using the default profile " + request.getDefaultProfileUuid());
			profile = findProfileByUuid(request.getDefaultProfileUuid()).orElseThrow(() -> {
				return new InternalException(null,
						"Can not use given default profile " + request.getDefaultProfileUuid(),
						"INTERNAL_ERROR");
			});
		}
		// The build suffix appears only in the source name. For example, bundle com.example.app,
		// version suffix 3 and build suffix beta give source com.example.app.3.beta.ipa and target
		// com.example.app.3.ipa.
		String profileSuffix = Strings.isNullOrEmpty(request.getBuildSuffix()) ? "" : "." + request.getBuildSuffix();
		File sourceIpa = new File(AppInfoHelper.getAndroidProjectDir(request.getProjectId()), request.getBundleIdentifier() + "." + getProfileSuffix(request) + profileSuffix + ".ipa");
		// With no source IPA there is nothing to sign, so the request's file is returned without
		// the embedded-profile check below.
		if (!sourceIpa.exists())
		{
			return request.getFile();
		}

		File targetIpa = new File(profile.getDirectoryFor(request.getProjectId()), request.getBundleIdentifier() + "." + getProfileSuffix(request) + ".ipa");

		// An existing target is reused as it is; deleteIpaFiles and reinstrumentApp are what
		// remove or rebuild these copies.
		if (!targetIpa.exists())
		{
			Holder<IosInstrumentation> instrumentationHolder = new Holder<>();
			try
			{
				final IosInstrumentation instrumentation = instrumentationHolder
						.store(new IosInstrumentation(sourceIpa, targetIpa.getParentFile(), null,
							profile.getSigningKeyFile(), NoOpProgressMonitor.getInstance()));
				instrumentation.setProvisioningProfile(profile);
				instrumentation.setOutputFileOverride(targetIpa);
				instrumentation.loadBasicFrameworksFlag();
				// Full instrumentation happens only when the flag is true and the app is not
				// already instrumented; in every other case the IPA is only re-signed.
				if (installMode && instrumentation.checkInstrumentationStatus() != InstrumentationStatus.ALREADY_INSTRUMENTED)
				{
					instrumentation.instrument();
				}
				else
				{
					instrumentation.resign();
				}
			}
			catch (Exception err)
			{
				_log.error("Instrumentation failed " + sourceIpa.getAbsolutePath(), err);
				// Any failure becomes an INTERNAL_ERROR that names the source path; finally cleans
				// up only an instance that was created.
				throw new InternalException(null,
						"Instrumentation failed " + sourceIpa.getAbsolutePath(),
						"INTERNAL_ERROR");
			}
			finally
			{
				instrumentationHolder.toOptional().ifPresent(IosInstrumentation::cleanUp);
			}
		}
		// Every signed copy returned, whether new or cached, is checked against the device serial.
		ProvisionProfileUtils.verifyEmbeddedProfile(targetIpa.getAbsolutePath(), serial);

		return targetIpa;

	}

	public void applyInstrumentation(AppInstallRequest request, boolean installMode)
	{
		// Simulator apps have no per-profile copies, so only the simulator app is removed; device
		// apps lose their signed IPA copies instead.
		if (IosAppUtils.isSimulatorApp(request))
		{
			removeInstrumentation(request, installMode);
		}
		else
		{
			deleteIpaFiles(request, installMode);
		}
	}

	private void removeInstrumentation(AppInstallRequest request, boolean installMode)
	{
		// In install mode the simulator app is kept.
		if (installMode)
		{
			return;
		}
		IosAppUtils.deleteSimulatorApp(request);
	}

	private void deleteIpaFiles(AppInstallRequest request, boolean installMode)
	{
		// This name is deleted from every profile's project directory; a missing file is ignored
		// because File.delete just returns false.
		String ipaName = request.getPackageName() + "." + getProfileSuffix(request) + ".ipa";
		for (final ProvisionProfileInfo profile : profiles)
		{
			File ipaFile = new File(profile.getDirectoryFor(request.getProjectId()), ipaName);
			ipaFile.delete();
		}
		// Outside install mode, the installed copy, the original upload and the instrumented copy
		// in the Android project directory are deleted as well.
		if(!installMode)
		{
			File installedIpaFile = request.getInstalledIpaFile();
			installedIpaFile.delete();

			File sourceAndroidIpa = new File(AppInfoHelper.getAndroidProjectDir(request.getProjectId()), request.getOriginalName());
			sourceAndroidIpa.delete();

			File instrumentedRelativeToSources = new File(AppInfoHelper.getAndroidProjectDir(request.getProjectId()), ipaName);
			instrumentedRelativeToSources.delete();
		}
	}

	public void setDeveloperPortal(AccountResolver resolver)
	{
		// Replaces any client stored earlier.
		developerPortal.store(new DevPortalClient(resolver));
	}

	public DevPortalClient getDeveloperPortal()
	{
		return developerPortal.get();
	}

	/**
	 * Rebuilds the instrumented copy for every loaded profile from the source IPA in the Android
	 * project directory. The old copy is deleted first so instrumentation writes a fresh file.
	 * Nothing happens when the source is missing.
	 */
	public void reinstrumentApp(AppInstallRequest installRequest)
	{
		String appNameTmp = installRequest.getPackageName() + "." + getProfileSuffix(installRequest) + ".ipa";
		File sourceIpaFile = new File(AppInfoHelper.getAndroidProjectDir(installRequest.getProjectId()), installRequest.getBundleIdentifier() + "." + getProfileSuffix(installRequest) + ".ipa");

		if (sourceIpaFile.exists())
		{
			for (final ProvisionProfileInfo profile : profiles)
			{
				File appPlace = new File(profile.getDirectoryFor(installRequest.getProjectId()), appNameTmp);
				if (appPlace.exists())
				{
					appPlace.delete();
				}
				IosInstrumentation instrumentation = null;
				appPlace = new File(profile.getDirectoryFor(installRequest.getProjectId()), appNameTmp);

				try
				{
					instrumentation = new IosInstrumentation(sourceIpaFile, appPlace.getParentFile(), null,
							profile.getSigningKeyFile(), NoOpProgressMonitor.getInstance());
					instrumentation.setProvisioningProfile(profile);
					instrumentation.setOutputFileOverride(appPlace);
					instrumentation.loadBasicFrameworksFlag();
					// This always instruments, whereas prepareIpa may only re-sign.
					instrumentation.instrument();
				}
				catch (Exception e)
				{
					// A failure for one profile is logged, and the loop moves on to the next
					// profile.
					_log.warn("Could not re-instrument application for profile " + profile.getBundleId(), e);
				}
				finally
				{
					if (null != instrumentation)
					{
						instrumentation.cleanUp();
					}
				}
			}
		}
	}

	public void removeProfile(ProvisionProfileInfo selectedProfile)
	{
		// Files are deleted only when the profile was actually in the list, as judged by
		// ProvisionProfileInfo.equals.
		if (profiles.remove(selectedProfile))
		{
			selectedProfile.deleteFiles();
		}
	}

	private void cleanUpOldIpas(File destDir)
	{
		// IPAs in destDir are deleted when their name contains "paltiel" in any case, or when it
		// exactly matches, case-sensitively, a file name in the original IPA directory. For
		// example, app.ipa present in both is deleted, while other.ipa present only in destDir
		// stays and is logged.
		File[] newIpas = destDir.listFiles(new ProfileIpaFilter(this));

		File[] originalIpas = DeviceDirectories.getOriginalIpaDir().listFiles(new SystemIpaFilter(this));

		ArrayList<File> oldIpas = new ArrayList<>();

		for (final File newIpa : newIpas)
		{
			if (!newIpa.getName().toLowerCase().contains("paltiel"))
			{
				for (final File originalIpa : originalIpas)
				{
					if (originalIpa.getName().equals(newIpa.getName()))
					{
						oldIpas.add(newIpa);
						break;
					}
				}
			}
			else
			{
				oldIpas.add(newIpa);
			}
		}

		for (final File oldIpa : oldIpas)
		{
			oldIpa.delete();

		}
		// Lists the files that survived the deletions; this is used only for logging.
		File[] noOriginalIpas = destDir.listFiles(new OrphanIpaFilter(this));

		for (final File noOriginalIpa : noOriginalIpas)
		{
			_log.info("IPA file no original: " + noOriginalIpa.getName());
		}

	}

	/**
	 * Parses the file and compares it with each loaded profile using equals. A file that cannot be
	 * parsed is logged and treated as not contained.
	 */
	public synchronized boolean containsProfile(final File profileFile)
	{
		try
		{
			ProvisionProfileInfo profileToInstall = new ProvisionProfileInfo(profileFile);
			for (final ProvisionProfileInfo profile : profiles)
			{
				if (profileToInstall.equals(profile))
				{
					return true;
				}
			}
		}
		catch (IOException err)
		{
			_log.error("Unable to process, given profile : " + profileFile);
		}

		return false;
	}

	/**
	 * Returns the smallest non-negative slot index not used by a loaded profile: 2 for indices 0,
	 * 1 and 3, and 0 for an empty list.
	 */
	public int nextProfileIndex()
	{
		int res = 0;

		if (profiles.size() == 0)
		{
			return res;
		}

		HashSet<Integer> occupied = new HashSet<>();

		for (final ProvisionProfileInfo profile : profiles)
		{
			occupied.add(profile.getProfileIndex());
		}

		while (occupied.contains(res))
		{
			res++;
		}

		return res;
	}

	/**
	 * A null or empty id counts as a test bundle, so the user-defined profile is never used
	 * without a bundle id. A marker matches case-insensitively and only together with
	 * "experitest", e.g. "com.torlelin.LaunchAgent".
	 */
	private boolean isTestBundle(String bundleId)
	{
		if (null == bundleId || bundleId.isEmpty())
		{
			return true;
		}

		if (bundleId.contains("com.apple.test.PaltielX-Runner") || bundleId.equals("com.torlelin.Cyder"))
		{
			return true;
		}

		return TEST_BUNDLE_MARKERS.stream().map(String::toLowerCase)
				.filter(marker -> bundleId.toLowerCase().contains(marker)
						&& bundleId.toLowerCase().contains("experitest"))
				.findAny().isPresent();
	}

	/**
	 * The selection overloads default to no bundle id, no wildcard preference and downloads
	 * allowed.
	 */
	public ProvisionProfileInfo getProfile(String serial, boolean simulator)
	{
		return getProfile(serial, simulator, null);
	}

	public ProvisionProfileInfo getProfile(String serial, boolean simulator, String bundleId)
	{
		return getProfile(serial, simulator, bundleId, false);
	}

	public ProvisionProfileInfo getProfile(String serial, boolean simulator, String bundleId, boolean preferWildCard)
	{
		return selectProfile(serial, simulator, bundleId, preferWildCard, true);
	}

	/**
	 * Order of choice: first the user-defined profile unless the bundle is a test bundle; then
	 * usable profiles matching the device and bundle, topped up from the developer portal when
	 * allowed; then an exact bundle-id match; otherwise the best profile by profileOrder.
	 */
	public ProvisionProfileInfo selectProfile(String serial, boolean simulator, String bundleId, boolean preferWildCard, boolean allowDownload)
	{
		initializeSigning();

		Optional<ProvisionProfileInfo> userDefinedProfile = getUserDefinedProfile();
		if (userDefinedProfile.isPresent())
		{
			if (!isTestBundle(bundleId))
			{
				ProvisionProfileInfo selectedProfile = getUserDefinedProfile().get();
				_log.debug("Found a user defined profile - " + selectedProfile);

				// A development profile chosen by the user must list the device. The user's choice
				// is not checked for expiry or bundle id.
				if (selectedProfile.isDevelopment())
				{
					if (!selectedProfile.isDeviceProvisioned(serial))
					{
						String message = "Target device is not included in the provision profile that was selected by the user!";
						_log.error(message);
						throw new InternalException(null, message, "USER_INPUT_ERROR");
					}
				}

				return userDefinedProfile.get();
			}
			else if (null != bundleId)
			{
				_log.debug("Not using user defined provision profile for bundle ID: " + bundleId);
			}

		}

		List<ProvisionProfileInfo> profiles = findMatchingProfiles(serial, simulator, bundleId);

		if (allowDownload)
		{
			// With nothing usable, a profile is fetched for the bundle id, or for "*" when none is
			// given, and the search runs again. downloadProfile logs its own errors, so the empty
			// checks below still apply.
			if (0 == profiles.size())
			{
				if (bundleId == null)
				{
					downloadProfile(serial, "*");
				}
				else
				{
					downloadProfile(serial, bundleId);
				}

				// Maybe we have it now
				profiles = findMatchingProfiles(serial, simulator, bundleId);
			}
			else if (0 == profiles.stream().filter(profile -> {
				return profile.matchesBundleWildcard();
			}).collect(Collectors.toList()).size() && getDeveloperPortal().isConnected())
			{
				_log.debug("The profiles are all not pure wildCard, will try to download wildCard profile.");
				try
				{
					downloadProfile(serial, "*");
					profiles = findMatchingProfiles(serial, simulator, bundleId);
				}
				catch (Exception err)
				{
					_log.warn("Failed to download wildCard profile", err);
				}

			}
		}

		// Unless ALLOW_PREFIX_PROPERTY is "true", preferWildCard keeps only profiles that are both
		// wildcard and matchesBundleWildcard. If none are left, it throws
		// NoWildcardAndNonPrefixedProfileAvailable.
		if (0 != profiles.size() && preferWildCard && !isNonPrefixedSigningAllowed())
		{
			profiles.removeIf(profile -> !profile.matchesBundleWildcard() || !profile.isWildcard());

			if (0 == profiles.size())
			{
				throw new NoWildcardAndNonPrefixedProfileAvailable();
			}
		}

		if (profiles.size() == 0)
		{
			String message = " Verify device is included in a profile with a valid certificate on your system";
			if (OsUtils2.isMacOs())
			{
				throw new InternalException(null,
						"No profile that match device " + serial + " was found." + message,
						"INTERNAL_ERROR");
			}
			else
			{
				throw new InternalException(null,
						"No profile that match device " + serial + " was found.", "INTERNAL_ERROR");
			}
		}
		// The first candidate in list order whose bundle id ends with the requested one wins
		// without any sorting. Without a bundle id, only wildcard profiles remain.
		if (bundleId != null)
		{
			for (final ProvisionProfileInfo profile : profiles)
			{
				if (profile.getBundleId().endsWith(bundleId))
				{
					return profile;
				}
			}
		}
		else
		{
			profiles.removeIf(profile -> !profile.isWildcard());
		}

		Collections.sort(profiles, profileOrder);

		// Checked a second time because the wildcard-only filter above can empty the list.
		if (profiles.size() == 0)
		{
			String message = " Verify device is included in a profile with a valid certificate on your system";
			if (OsUtils2.isMacOs())
			{
				throw new InternalException(null,
						"No profile that match device " + serial + " was found." + message,
						"INTERNAL_ERROR");
			}
			else
			{
				throw new InternalException(null,
						"No profile that match device " + serial + " was found.", "INTERNAL_ERROR");
			}
		}

		return profiles.get(0);
	}

	private List<ProvisionProfileInfo> findMatchingProfiles(String serial, boolean simulator, String bundleId)
	{
		List<ProvisionProfileInfo> profiles = getUsableProfiles(serial, simulator);

		if (bundleId != null)
		{
			// Keeps wildcard profiles and those whose bundle id ends with the requested one; for
			// example, X.com.example.app matches com.example.app.
			profiles.removeIf(profile -> !profile.isWildcard() && !profile.getBundleId().endsWith(bundleId));
		}

		return profiles;
	}

	private void downloadProfile(String serial, String bundleId)
	{
		// Portal errors of the two caught types leave entry null, so nothing is installed. The
		// fetched bytes go to a temp file named by the current time in milliseconds. Write and
		// install failures are logged rather than thrown.
		AccountState state = new AccountState(serial);

		DiskEntry entry = null;

		try
		{
			entry = getDeveloperPortal().fetchProfile(state, bundleId, null);
		}
		catch (AppleDeveloperPortalClientException | ClientNotConnected e)
		{
			_log.error("Got and exception", e);
		}

		try
		{
			if (entry != null)
			{
				File temp = TempFileManager.getInstance().createTempDirectory();
				File file = new File(temp, System.currentTimeMillis() + ".mobileprovision");

				FileUtils.copyInputStreamToFile(new ByteArrayInputStream(entry.getBytes()), file);

				installDownloadedProfile(file, entry.getFile(), entry.getName());
			}
		}
		catch (Exception e)
		{
			_log.error("Got and exception", e);
		}
	}

	private void installDownloadedProfile(File mobileProvision, File p12SigningKeyFile, String p12Name)
	{
		// Any loaded profile with the same identifier, or with the same name, team id and app id,
		// is removed first, so the download replaces it. On non-macOS the profile goes into a new
		// slot and the list is rebuilt; on macOS it is imported without changing the list here.
		try
		{
			removeProfileFiles(new ProvisionProfileInfo(mobileProvision));
		}
		catch (Exception e)
		{
			_log.error("Failed to remove profile: ", e);
		}

		if (OsUtils2.isNotMacOs())
		{
			installProfile(mobileProvision, p12SigningKeyFile, p12Name);
			reload();
		}
		else
		{
			ProvisionProfileUtils.importProfile(mobileProvision, p12SigningKeyFile, p12Name);
		}
	}

	@SneakyThrows
	private synchronized void removeProfileFiles(ProvisionProfileInfo profile)
	{
		// At most one entry is removed. The loop breaks right after profiles.remove, so the
		// iterator is never advanced past a structural change.
		Iterator<ProvisionProfileInfo> profilesIterator = profiles.listIterator();

		while (profilesIterator.hasNext())
		{
			boolean removeProfile = false;
			ProvisionProfileInfo p = profilesIterator.next();

			if (p.getUdid() != null && p.getUdid().equalsIgnoreCase(profile.getUdid()))
			{
				removeProfile = true;
			}
			else if (p.getName() != null && p.getName().equalsIgnoreCase(profile.getName()) && p.getTeamId() != null && p.getTeamId().equalsIgnoreCase(profile.getTeamId())
					&& p.getAppId() != null && p.getAppId().equalsIgnoreCase(profile.getAppId()))
			{
				removeProfile = true;
			}

			if (removeProfile)
			{
				profiles.remove(p);

				File profileDir = null;
				// A non-macOS profile owns a slot directory. On macOS, the profile file and the
				// work directory named by the profile's identifier are deleted.
				if (OsUtils2.isNotMacOs())
				{
					profileDir = p.getProfileDirectory();
				}
				else
				{
					File pfile = p.getProfileFile();
					if (pfile != null && pfile.exists())
					{
						FileUtils.forceDelete(pfile);
					}
					profileDir = new File(DeviceDirectories.getWorkDir(), p.getUdid());
				}
				if (profileDir != null && profileDir.exists())
				{
					FileUtils.forceDelete(profileDir);
				}
				break;
			}

		}

	}

	private void initializeSigning()
	{
		// Only macOS needs the keychain set up. The flag is checked again inside the lock so that
		// concurrent callers run initializeKeychain once; if that call throws, the flag stays
		// empty and the next call retries.
		if (!OsUtils2.isMacOs())
		{
			return;
		}

		if (!loadFlag.isEmpty())
		{
			return;
		}

		synchronized (loadFlag)
		{
			if (!loadFlag.isEmpty())
			{
				return;
			}

			ProvisionProfileUtils.initializeKeychain();
			loadFlag.store(true);
		}
	}

	/**
	 * Ranks candidates for selectProfile in this order: development against distribution by
	 * preferDistributionOrder, then wildcard before non-wildcard, then matchesBundleWildcard
	 * first, then the profile expiring sooner. With the default -1, a development profile sorts
	 * ahead of a distribution one; between two wildcard development profiles, the one expiring
	 * sooner wins.
	 */
	final Comparator<ProvisionProfileInfo> profileOrder = (ProvisionProfileInfo p1, ProvisionProfileInfo p2) ->
	{
		if (p1.isDevelopment() && !p2.isDevelopment())
		{
			return preferDistributionOrder;
		}

		if (p2.isDevelopment() && !p1.isDevelopment())
		{
			return 0 - preferDistributionOrder;
		}

		if (p1.isWildcard() && !p2.isWildcard())
		{
			return -1;
		}

		if (p2.isWildcard() && !p1.isWildcard())
		{
			return 1;
		}

		if (p1.matchesBundleWildcard() && !p2.matchesBundleWildcard())
		{
			return -1;
		}

		if (p2.matchesBundleWildcard() && !p1.matchesBundleWildcard())
		{
			return 1;
		}

		return p1.getExpirationDate().compareTo(p2.getExpirationDate());
	};

	/**
	 * Returns a new list, so callers can filter it without touching the shared one. A
	 * non-development profile counts as provisioned for any device, and a development profile only
	 * if it lists the serial. Expired profiles are dropped, and when simulatorOnly is set only
	 * development profiles remain.
	 */
	private List<ProvisionProfileInfo> getUsableProfiles(String serial, boolean simulatorOnly)
	{
		List<ProvisionProfileInfo> res = new LinkedList<>();
		for (final ProvisionProfileInfo profile : profiles)
		{
			boolean isDevelopmentProfile = !profile.isDevelopment();
			boolean deviceProvisioned = isDevelopmentProfile || profile.isDeviceProvisioned(serial);

			boolean matchesSimulator = profile.isDevelopment() || !simulatorOnly;

			if (deviceProvisioned && !profile.isExpired() && matchesSimulator)
			{
				res.add(profile);
			}
		}
		return res;
	}

	private boolean isNonPrefixedSigningAllowed()
	{
		// Only the exact lowercase string "true" enables this, unlike the case-insensitive parse
		// in load.
		if ("true".equals(getSettings().getProperty3(ALLOW_PREFIX_PROPERTY)))
		{
			_log.info("signing with non-prefixed profile is allowed since property " + ALLOW_PREFIX_PROPERTY + " is set to true");
			return true;
		}

		return false;
	}

	private void loadCachedProfiles()
	{
		// The macOS path of load keeps only the profiles; the files in the map are ignored.
		Map<ProvisionProfileInfo, File> loadedProfiles = ProvisionProfileUtils.loadProfiles(false);
		profiles.addAll(loadedProfiles.keySet());
	}

	public static void bindProfile(String path, String serial)
	{
		ProvisionProfileUtils.verifyEmbeddedProfile(path, serial);

	}

	/**
	 * Gives the version part of IPA names. For example, version 12 gives "12" in
	 * SINGLE_VERSION_FOR_APP mode; any other mode uses the request's version string.
	 */
	private String getProfileSuffix(AppInstallRequest request)
	{
		if (signingMode.equals(SigningMode.SINGLE_VERSION_FOR_APP))
		{
			return String.valueOf(request.getVersion());
		}
		return request.getVersionString();
	}


	public SigningMode getSigningMode()
	{
		return signingMode;
	}

	/**
	 * Changing the mode changes the names that prepareIpa, deleteIpaFiles and reinstrumentApp look
	 * for, so copies made under the old mode are no longer found.
	 */
	public void setSigningMode(SigningMode newSigningMode)
	{
		signingMode = newSigningMode;
	}

	/**
	 * Rebuilds the list through load; since Java locks are reentrant, load's own synchronized
	 * entry does not block here.
	 */
	public synchronized void reload()
	{
		load();
	}
}
