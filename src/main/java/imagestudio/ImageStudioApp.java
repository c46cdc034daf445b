package imagestudio;

import imagestudio.app.controller.ApplicationController;

import javax.swing.JFrame;

/**
 * The studio application: its names, its edition and the switches that choose how it runs. The
 * switches are read by the agent and studio code; each starts off (false), the names hold the
 * studio's own.
 */
public final class ImageStudioApp {

	private static final ImageStudioApp instance = new ImageStudioApp();

	// Names

	/** The product name shown in titles, reports and log folders. */
	public static String pname = "ImageStudio";
	/** The application name; lower-cased it names the reports folder in the user's home. */
	public static String appName = "ImageStudio";
	/** Lower-cased, the folder under the user's application data that holds the logs. */
	public static String dataFolderName = "ImageStudio";
	/** The key under which the studio keeps its settings in the Windows registry. */
	public static String registryName = "ImageStudio";
	/** The programs that relaunch the studio, and the process names to look for. */
	public static String windowsExecutable = "ImageStudio.exe";
	public static String unixExecutable = "imagestudio";
	public static String manualExecutable = "ManualStudio.exe";
	public static String processName = "ImageStudio.exe";
	public static String manualProcessName = "ManualStudio.exe";

	// Edition

	public static boolean IS_PROFESSIONAL = false;
	public static boolean ULTIMATE = false;
	/** The edition that serves Android devices alone. */
	public static boolean isEditionAsA = false;
	public static boolean silk = false;
	public static boolean trialMode = false;
	public static boolean useAlternateLicenseKey = false;
	public static boolean temporaryLicenseAllowed = false;
	public static boolean manualCloudRestriction = false;
	/** The edition that runs against a cloud server. */
	public static boolean cloudEdition = false;

	// How the studio runs

	public static boolean headless = false;
	public static boolean headlessMode = false;
	public static boolean backgroundMode = false;
	public static boolean debugMode = false;
	public static boolean manualMode = false;
	public static boolean multiDevice = false;
	public static boolean multiDeviceMode = false;
	public static boolean readOnlyMode = false;
	public static boolean restrictedMode = false;
	public static boolean restrictedModeDevices = false;
	public static boolean limitedMode = false;

	// What the studio shows and allows

	public static boolean showWindow = false;
	public static boolean showDeviceWindow = false;
	public static boolean showWindowsInBackground = false;
	public static boolean skipCentering = false;
	public static boolean popupsDisabled = false;
	public static boolean keysDisabled = false;
	public static boolean allowExtract = false;
	public static boolean actionsEnabled = false;
	public static boolean executionEnabled = false;
	public static boolean reportingEnabled = false;
	public static boolean manualReportEnabled = false;
	public static boolean mirrorEnabled = false;
	public static boolean multiplierEnabled = false;
	public static boolean extraToolsEnabled = false;
	public static boolean objectSpyEnabled = false;
	public static boolean spyAllowed = false;
	public static boolean spyUnlocked = false;
	public static boolean requestDumpEnabled = false;
	public static boolean keepClientOnError = false;
	public static boolean useDirectLaunch = false;
	public static boolean extendedWait = false;
	public static boolean lowQualityDefault = false;
	public static boolean duplicates = false;
	/** Device state is left as it is around each action. */
	public static boolean deviceStateDisabled = false;
	public static boolean windowsPhoneDisabled = false;
	/** Manual report images are cropped to a strip around the tapped point. */
	public static boolean rowCropMode = false;
	public static boolean imageDetectionDisabled = false;
	/** Report images are left without the element's rectangle. */
	public static boolean elementMarkingDisabled = false;
	/** Each device status report is passed on, even when the status is unchanged. */
	public static boolean notifyEveryStatus = false;

	private ImageStudioApp() {
	}

	public static ImageStudioApp getInstance() {
		return instance;
	}

	/**
	 * The studio's main window, or null while none is showing (as when the agent runs alone).
	 */
	public JFrame getMainFrame() {
		return ApplicationController.getInstance().getFrame();
	}

	/**
	 * True while the studio's main window is showing.
	 */
	public static boolean isStudioMode() {
		return instance.getMainFrame() != null;
	}

	public static boolean isMultiDeviceMode() {
		return multiDeviceMode;
	}

	public static boolean isCloudEdition() {
		return cloudEdition;
	}

	public static boolean isDeviceStateDisabled() {
		return deviceStateDisabled;
	}

	public static boolean isWindowsPhoneDisabled() {
		return windowsPhoneDisabled;
	}

	public static boolean isRowCropMode() {
		return rowCropMode;
	}

	public static boolean isImageDetectionDisabled() {
		return imageDetectionDisabled;
	}

	public static boolean isElementMarkingDisabled() {
		return elementMarkingDisabled;
	}

	public static boolean alwaysNotifyStatus() {
		return notifyEveryStatus;
	}
}
