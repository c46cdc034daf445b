/*
 * Chooses one active license from a Sentinel seat or floating license, a trial license or a cloud
 * license, or uses an application-manager license when AppConfig.useApplicationManager is set, and
 * answers license queries by delegating to it. loadCurrentLicense reads the stored license type
 * from the project configuration and hands it to loadLicense, which activates that license through
 * setLicenseType, reads its status and maps it to a LicenseResult, exiting the process on failure
 * when asked. The status, activeLicense and showDialog fields are shared state written by these
 * calls, so delegating queries such as getCapacity need a license to be active first.
 */
package com.torlelin.licenseutil;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.Dialogs;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.log4j.Logger;

public final class LicenseManager extends LicenseManager3 {
	private static final Logger log = LoggerFactory2.getLogger(LicenseManager.class);
	public static String lineSeparator = System.getProperty("line.separator");
	/**
	 * Starts as Invalid, so getStatus reports an unlicensed state until a load has run.
	 */
	private LicenseStatus status = LicenseStatus.Invalid;
	private SentinelLicenseMgr sentinelMgr;
	private TrialLicense trialLicense;
	private CloudLicense cloudLicense;
	/**
	 * Holds a reference to one of the candidate licenses, which is why isTrialLicense and
	 * isCloudLicense compare identity rather than type.
	 */
	private License activeLicense;
	/**
	 * Null means not computed yet; once set, it is never reset by this class.
	 */
	private Boolean executionMachineCache = null;
	private boolean showDialog = false;

	/**
	 * Outside application-manager mode the candidates are only created here; activeLicense stays
	 * null until setLicenseType picks one.
	 */
	protected LicenseManager() {
		if (!AppConfig.useApplicationManager) {
			sentinelMgr = new SentinelLicenseMgr();
			trialLicense = new TrialLicense();
			cloudLicense = new CloudLicense();
		} else {
			activeLicense = new ApplicationManagerLicense();
			status = activeLicense.getStatus();
		}
		LicenseManager4.register(this);
	}

	private static LicenseManager instance;

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/**
	 * Loads the current license; OK only when it is valid, so the caller starts nothing else.
	 */
	public com.torlelin.licenseutil.LicenseStatus validate(boolean isExit) {
		if (loadCurrentLicense(isExit) == LicenseResult.OK) {
			return com.torlelin.licenseutil.LicenseStatus.OK;
		}
		// Only an Expired status maps to EXPIRED; any other failed load maps to INVALID.
		return status == LicenseStatus.Expired ? com.torlelin.licenseutil.LicenseStatus.EXPIRED : com.torlelin.licenseutil.LicenseStatus.INVALID;
	}

	@Override
	public boolean isTrialLicense() {
		return activeLicense == trialLicense;
	}

	@Override
	public boolean isCloudLicense() {
		return activeLicense == cloudLicense;
	}

	@Override
	public Properties getLicenseProperties() {
		if (activeLicense == null) {
			return new Properties();
		} else {
			Properties lp = activeLicense.getProperties();
			// Never returns null, so callers can read properties without checks.
			return lp == null ? new Properties() : lp;
		}
	}

	@Override
	public void close() {
		if (activeLicense != null) {
			activeLicense.close();
			activeLicense = null;
		}
		// The Sentinel manager is closed whether or not it was the active license.
		if (sentinelMgr != null) {
			sentinelMgr.close();
		}
	}

	@Override
	public Product getProduct() {
		return Product.SEETEST;
	}

	public void setLicenseType(String type) {
		if (activeLicense != null) {
			activeLicense.close();
		}
		// The raw type is stored before it is parsed; auto-detection later overwrites it with the
		// type it actually chose.
		ImageStudioConfiguration.getInstance2().setProperty(ProjectProperty.CURRENT_LICENSE, type);

		LicenseType lt;
		try {
			lt = LicenseType.valueOf(type);
		} catch (IllegalArgumentException e) {
			// An unrecognised name, for example "NONE", becomes NO_LICENSE and falls through to
			// autoDetectLicense.
			lt = LicenseType.NO_LICENSE;
		}
		// select appropriate license and initialize it
		switch (lt) {
			case CLOUD:
				activateCloud();
				break;
			case TRIAL:
				activateTrial();
				break;
			case SEAT:
			case FLOATING:
				activateSentinel(lt);
				break;
			default:
				autoDetectLicense();
				break;
		}
		// Status always comes from whichever license ended up active.
		status = activeLicense.getStatus();
	}

	private void activateSentinel(LicenseType lt) {
		activeLicense = sentinelMgr;
		// One Sentinel object serves both seat and floating modes, so the mode must be set before
		// init.
		sentinelMgr.setFloating(lt == LicenseType.FLOATING);
		sentinelMgr.init();
	}

	private void activateTrial() {
		trialLicense.init();
		activeLicense = trialLicense;
		// These branches only log; the trial license stays active in every case.
		if (trialLicense.hasLicense() && !trialLicense.isExpired() && !trialLicense.isTemporary() && !trialLicense.isRestricted()) {
			log.info("Using actual non-trial legacy license somehow...?");
		} else if (trialLicense.hasLicense()) {
			if (trialLicense.isExpired()) {
				log.error("Trial License is Expired");
			} else {
				log.info("Using Evaluation License");
			}
		} else {
			log.error("Could not find valid license.");
		}
	}

	private void activateCloud() {
		activeLicense = cloudLicense;
		cloudLicense.init();
	}

	private void autoDetectLicense() {
		// In application-manager mode the license created in the constructor is kept.
		if (AppConfig.useApplicationManager) {
			status = activeLicense.getStatus();
			return;
		}

		// First try to check if Sentinel has a valid license.
		String ufl = ImageStudioConfiguration.getInstance2().getProperty3("use.floating.license");
		// Trimmed and lower-cased, so " True " counts as true and selects a floating Sentinel
		// license.
		boolean floating = ufl != null && ufl.trim().toLowerCase().equals("true");
		String lt = ImageStudioConfiguration.getInstance2().getProperty3("license.type");
		boolean sentinel = lt != null && lt.trim().toLowerCase().equals("sentinel");

		// activeLicense is reassigned by activateSentinel or activateTrial below, so it is
		// non-null by the cloud check.
		activeLicense = null;
		boolean useTrialLicense = false;
		if (sentinel || floating) {
			activateSentinel(floating ? LicenseType.FLOATING : LicenseType.SEAT);
			if (!activeLicense.hasLicense() || activeLicense.isExpired()) {
				useTrialLicense = true;
			}
		} else {
			useTrialLicense = true;
		}

		if (useTrialLicense) {
			activateTrial();
		}

		// A restricted or expired trial also triggers the cloud attempt; the cloud license
		// replaces the current one only if it actually has a license.
		if (!activeLicense.hasLicense() || activeLicense.isExpired() || activeLicense.isRestricted()) {
			// At this point we don't have a usable license, try cloud
			cloudLicense.init();
			if (cloudLicense.hasLicense()) {
				activeLicense = cloudLicense;
			}
		}

		status = activeLicense.getStatus();
		// Persisting the chosen type lets the next loadCurrentLicense activate it directly instead
		// of detecting again.
		saveLicenseType();
	}

	private void saveLicenseType() {
		// TRIAL is the default because the trial is active whenever neither cloud nor Sentinel is.
		LicenseType lt = LicenseType.TRIAL;
		if (isCloudLicense()) {
			lt = LicenseType.CLOUD;
		} else if (activeLicense == sentinelMgr) {
			lt = sentinelMgr.isFloating() ? LicenseType.FLOATING : LicenseType.SEAT;
		}

		ImageStudioConfiguration.getInstance2().setProperty(ProjectProperty.CURRENT_LICENSE, lt.name());
	}

	@Override
	public boolean isRestricted() {
		return activeLicense.isRestricted();
	}

	@Override
	public boolean isExecutionMachine() {
		// Restricted licenses never count as execution machines, and a developer machine type
		// outranks an execution one when both are present.
		if (executionMachineCache == null) {
			if (isRestricted()) {
				executionMachineCache = false;
			} else {
				HashSet machineTypes = LicenseManager2.getInstance().getMachineTypes();
				if (machineTypes.contains(MachineType.DEVELOPER_MACHINE)) {
					executionMachineCache = false;
				} else {
					executionMachineCache = machineTypes.contains(MachineType.EXECUTION_MACHINE);
				}
			}
		}
		return executionMachineCache;
	}

	@Override
	public boolean isTemporary() {
		// Only the exact value "temporary" counts as temporary.
		return "temporary".equals(LicenseManager3.getInstance().getLicenseProperties().getProperty("licenseType"));
	}

	@Override
	public int getCapacity() {
		return activeLicense.getCapacity();
	}

	@Override
	public String[] getFeatures() {
		String splitter = ";";
		String features = activeLicense.getFeatureString();
		if (features == null || features.isEmpty()) {
			return new String[0];
		} else {
			// For example, "a;b;" splits to ["a","b"], since String.split drops trailing empty
			// strings.
			return features.split(splitter);
		}
	}

	@Override
	public void updateCloudLicense(CloudServerLicenseInfo lic) {
		activeLicense.updateCloudLicense(lic);
	}

	@Override
	public void loadLicenseFile(File f) {
		// .v2c and .license files always go to Sentinel; other files go to the trial license when
		// it is active or the name ends in .lic, e.g. "key.LIC", and to Sentinel otherwise.
		if (f.getPath().toLowerCase().endsWith(".v2c") || f.getPath().toLowerCase().endsWith(".license")) {
			sentinelMgr.loadLicenseFile(f);
		} else if (LicenseManager3.getInstance().isTrialLicense() || f.getName().toLowerCase().endsWith(".lic")) {
			trialLicense.loadLicenseFile(f);
		} else {
			sentinelMgr.loadLicenseFile(f);
		}
	}

	@Override
	public void loadSentinelInfo(SentinelInfo info) {
		sentinelMgr.loadSentinelInfo(info);
	}

	@Override
	public String getSentinelId() {
		// check whether Sentinel is installed at all
		if (!LicenseManager4.isSentinelInstalled()) {
			Dialogs.showError("Licensing service (Sentinel HASP) seems to be not installed.\n" + "Please reinstall the application with administrative rights.", "Licensing Error");
			// Callers get null after the error dialog and must handle it.
			return null;
		}
		return SentinelLicenseMgr.readSentinelId();
	}

	/**
	 * Loads current license type and calls load.
	 */
	@Override
	public LicenseResult loadCurrentLicense(boolean isExit) {
		// Upper-casing lets stored values such as "trial" match the LicenseType constant names.
		return loadLicense(ImageStudioConfiguration.getInstance2().getProperty(ProjectProperty.CURRENT_LICENSE).toUpperCase(), isExit);
	}

	/**
	 * This is the actual load
	 *
	 * @param licenseType name of the license type to activate
	 * @param isExit      closing the application after license check fails
	 */
	@Override
	public LicenseResult loadLicense(String licenseType, boolean isExit) {
		log.info("Version: " + getVersion());

		// Log classpath
		log.info(System.getProperty("java.class.path"));

		log.info("Load license");

		if (AppConfig.useApplicationManager == false) {
			// In application-manager mode the status set in the constructor is used unchanged.
			setLicenseType(licenseType);
		}
		LicenseManager2.getInstance().init();

		if (status == null) {
			log.warn("License status wasn't initialized");
		}

		// A valid license clears showDialog, so canProceed becomes true.
		if (status != null && status == LicenseStatus.Valid) {
			showDialog = false;
			return LicenseResult.OK;
		}

		log.warn("License is not valid: " + status);
		long timeToGo = getTimeToGo();
		log.info("License time to go: " + timeToGo);
		// Integer division by 86400000 ms per day truncates, so 172800000 ms logs as 2 days.
		log.info("License time to go: " + timeToGo / 86400000L + " days");

		if (status != null && LicenseStatus.Expired == status) {
			log.warn("License is expired");
			if (isExit) {
				// The process ends only when isExit is true; otherwise EXIT is returned for the
				// caller to handle.
				System.exit(0);
			}
			showDialog = false;
			return LicenseResult.EXIT;
		} else if ((status != null) && (status == LicenseStatus.Valid)) {
			showDialog = true;
			return LicenseResult.SHOW_DIALOG;
		} else {
			log.warn("License is not valid: " + status);
			if (isExit) {
				System.exit(0);
			}
			showDialog = false;
			return LicenseResult.EXIT;
		}
	}

	@Override
	public long getTimeToGo() {
		return activeLicense.getTimeToGo();
	}

	@Override
	public void displayLicenseInfo(boolean launchSuccess) {
		Dialogs.showLicenseInfo(launchSuccess, activeLicense.getLicenseInfo());
		LicenseManager2.getInstance().init();
	}

	@Override
	public LicenseStatus getStatus() {
		return status;
	}

	@Override
	public String getLicenseInfo() {
		return activeLicense.getLicenseInfo();
	}

	@Override
	public boolean canProceed() {
		// showDialog is written only by loadLicense, so this reflects the most recent load.
		return !isShowDialog();
	}

	@Override
	public boolean isShowDialog() {
		return showDialog;
	}

	@Override
	public boolean isLicensed() {
		return activeLicense.isLicensed();
	}

}
