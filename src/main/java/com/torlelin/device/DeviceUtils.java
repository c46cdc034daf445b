/*
 * Static helpers for devices: shared constants such as file names, package ids, ports, URL paths
 * and serial prefixes; config directories; host resolution; Android category detection; layered
 * property lookup; conversion of cloud device sets into maps and agent records; and status and
 * type checks. Static initializers run in textual order. The first reads the iOS bridge host once
 * at class load, and the later one overwrites BROWSER_PACKAGE.
 */
package com.torlelin.device;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.DeviceController;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DeviceUtils {
    public static final String IOS_PREFIX = "ios:";
    public static final String IOS_APP_PREFIX = "ios_app:";
    private static Logger log = Logger.getLogger(DeviceUtils.class);
    /**
     * Defaults to the loopback address. It is replaced once at class load by the "ios.bridge.host"
     * property if that is set, so later changes to the property are not seen.
     */
    private static String bridgeHost = "127.0.0.1";

    static {
        String tHost = DeviceSelection.getInstance().getProperties().getProperty("ios.bridge.host");

        if (tHost != null) {
            bridgeHost = tHost;
        }
    }

    public static final int DEFAULT_TIMEOUT_SECONDS = 90;
    public static final int MAX_PERCENT = 100;
    /**
     * Which file name is used depends on AppConfig.isTmOnly as read when this class is
     * initialized.
     */
    protected static final String BROWSER_IPA = AppConfig.isTmOnly ? "BrowserO.ipa" : "Browser.ipa";
    protected static final String ERIBANK_IPA = "EriBank.ipa";
    protected static final String EXPERIBANK_SIMULATOR_ZIP = "ExperiBankSimulator.app.zip";
    public static String EXPERIBANK_PACKAGE = "com.torlelin.ExperiBank";
    protected static final String EXPERIBANK_APP = "ExperiBank.app";
    /**
     * The static block below runs after this initializer, so the value readers see is the one it
     * assigns. The field is public and non-final, so other code can still reassign it.
     */
    public static String BROWSER_PACKAGE = AppConfig.isTmOnly ? "com.torlelin.BrowserO" : "com.torlelin.Browser";

    static {
        // the plain browser package is used regardless of the flag above
        BROWSER_PACKAGE = "com.torlelin.Browser";
    }

    public static final String ENABLE_NON_INSTRUMENTED_MODE = "enable-non-instrumented-mode";
    public static final String NO_FULL_CONTROL = "no.full.control";
    public static final String TEXT_EFFECTS_WINDOW = "UITextEffectsWindow";
    public static final String KEYBOARD_WINDOW = "UIAKeyboard";
    public static final String UI_WINDOW = "UIWindow";

    public static final int MAX_RETRIES = 10;
    public static final long POLL_INTERVAL_MS = 1000;
    public static final int MAX_ATTEMPTS = 10;
    public static final String NOT_SUPPORTED_MESSAGE = "This option is not supported on this device";
    public static final int DEFAULT_FLAGS = 0;
    public static final String XAP_EXTENSION = ".xap";
    public static final String APPX_EXTENSION = ".appx";
    public static final String APPX_BUNDLE_EXTENSION = ".appxbundle";
    public static final String WP_PREFIX = "wp:";
    public static final String WP_EMULATOR_PREFIX = "__wp_emulator.";
    public static final int SERVER_PORT = 31343;
    public static final int SERVER_SECONDARY_PORT = 31213;
    public static final String VIEW_PATH = "/v";
    public static final String VIEW_UPDATE_PATH = "/vu";
    public static final String VIEW_SCREEN_PATH = "/vs";
    public static final String QUERY_PATH = "/q";
    public static final String LOCALHOST = "127.0.0.1";

    /**
     * Creates any missing directories under the configuration location before returning, unlike
     * getOriginalApksDirectory, which only builds the path.
     */
    public static File getApkDirectory() {
        final File ret = new File(AppConfiguration.getConfigurationFile(), "apk");
        if (!ret.exists()) {
            ret.mkdirs();
        }

        return ret;
    }

    public static File getOriginalApksDirectory() {
        return new File(AppConfiguration.getConfigurationFile(), "original-apks");
    }

    /**
     * Searches depth first and returns the first directory whose name ends with ".app", which is
     * the given directory itself if its name matches, or null if none is found. Plain files are
     * not searched into. Which bundle wins among siblings follows the order of listFiles. For
     * example, "out" containing "build/Foo.app" returns Foo.app.
     */
    public static File findAppBundle(final File aDirectory) {
        if (aDirectory.getName().endsWith(".app")) {
            return aDirectory;
        }

        for (final File tNext : aDirectory.listFiles()) {
            if (tNext.isDirectory()) {
                final File tFound = findAppBundle(tNext);

                if (tFound != null) {
                    return tFound;
                }
            }
        }

        return null;
    }

    /**
     * The argument must be non-null. A host starting with "usb" in any case, such as "USB:1",
     * resolves to the configured bridge host; any other host is returned unchanged.
     */
    public static String resolveHost(final String aDeviceHost) {
        if (aDeviceHost.toLowerCase().startsWith("usb")) {
            return bridgeHost;
        }
        return aDeviceHost;
    }

    /**
     * Reads the Android characteristics property and checks tablet, watch, phone or default, then
     * nosdcard, in that order, so the first match wins. "tablet,nosdcard" gives TABLET, "nosdcard"
     * alone gives PHONE, and a null device or missing property gives UNKNOWN.
     */
    public static DeviceCategory getAndroidDeviceCategory(final AndroidDevice device) {
        if (device == null) {
            return DeviceCategory.UNKNOWN;
        }
        String tType = device.getProperty(AndroidProp.CHARACTERISTICS.get());

        if (tType == null) {
            return DeviceCategory.UNKNOWN;
        }
        if (tType.toLowerCase().contains("tablet")) {
            return DeviceCategory.TABLET;
        } else if (tType.toLowerCase().contains("watch")) {
            return DeviceCategory.WATCH;
        } else if (tType.toLowerCase().contains("phone") || tType.toLowerCase().contains("default")) {
            return DeviceCategory.PHONE;
        } else if (tType.toLowerCase().contains("nosdcard")) {
            log.debug("Get nosdcard device category, Will assume phone device");
            return DeviceCategory.PHONE;
        }
        return DeviceCategory.UNKNOWN;
    }

    /**
     * Both iOS types map to "iOS". Every other type, including WP8 and WINDOWS, maps to "Unknown".
     * A null argument throws from the switch.
     */
    public static String getDeviceTypeLabel(final DeviceType aDeviceType) {
        switch (aDeviceType) {
        case IOS:
        case IOS_APP:
            return "iOS";
        case ANDROID:
            return "Android";
        default:
            return "Unknown";
        }
    }

    /**
     * The first non-null value wins. Lookup goes from the DeviceSelection key "<info>.<key>", to
     * the AppConfiguration key "<serial>.<key>", to the DeviceSelection key "default.<key>", and
     * returns null if all three are missing. printValue only turns on the debug logging.
     */
    public static String getDeviceProperty(DeviceInfoInterface info, String key, boolean printValue) {
        String value = null;
        value = DeviceSelection.getInstance().getProperties().getProperty(info.toString() + "." + key);
        if (value != null && printValue)
            log.debug(info.toString() + "." + key + value);
        if (value == null) {
            value = AppConfiguration.getInstance().getProperty3(info.getSerialNumber()+ "." + key);
            if (value != null && printValue)
                log.debug(info.toString() + "." + key + "=" + value);
        }
        if (value == null) {
            value = DeviceSelection.getInstance().getProperties().getProperty("default."  + key);
            if (value != null && printValue)
                log.debug("default."  + key + "=" + value);
        }
        return value;
    }

    /**
     * A null agent host gives an empty map. Otherwise each cloud device becomes an
     * AgentDeviceRecord keyed by its device id, and two devices with the same id make
     * Collectors.toMap throw IllegalStateException.
     */
    public static Map<String, AgentDeviceRecord> toDeviceMap(final Set<CloudServerDeviceInfo> aDevices, final String aAgentHost) {
        if (aAgentHost == null) {
            return new HashMap<>();
        }
        return aDevices.stream().map(t -> createRemoteDevice(aAgentHost, t, DeviceUtils.toDeviceInfo(t)))
                .collect(Collectors.toMap(AgentDeviceRecord::getDeviceId, Function.identity()));
    }

    /**
     * Only the cloud device id and type are carried over; the first constructor argument is null.
     */
    public static DeviceInfoImpl toDeviceInfo(final CloudServerDeviceInfo t) {
        return new DeviceInfoImpl(null, t.getDeviceId(), t.getDeviceType());
    }

    /**
     * create a remote device
     *
     * @param aAgentUrl
     *            - the agent address kept in the record
     * @param t
     *            - the cloud server's information about the device
     * @param info
     *            - the device information of the record
     */
    public static AgentDeviceRecord createRemoteDevice(final String aAgentUrl, final CloudServerDeviceInfo t, final DeviceInfoImpl info) {
        return new AgentDeviceRecord(info, null, t, aAgentUrl);
    }

    /**
     * Keys are device ids, and a duplicate id makes Collectors.toMap throw IllegalStateException.
     */
    public static Map<String, CloudServerDeviceInfo> toInfoMap(final Set<CloudServerDeviceInfo> aDevices) {
        return aDevices.stream().collect(Collectors.toMap(CloudServerDeviceInfo::getDeviceId, t -> t));
    }

    public static String[] getSimNameArray(final List<CloudServerSim> aSims) {
        return aSims.stream().map(CloudServerSim::getName).toArray(String[]::new);
    }

    /**
     * Names are joined in list order, so ["A", "B"] gives "A, B" and an empty list gives "".
     */
    public static String joinSimNames(final List<CloudServerSim> aSims) {
        return Joiner.on(", ").join(aSims.stream().map(CloudServerSim::getName).iterator());
    }

    /**
     * Status matching is exact and case-sensitive, so "Online" is not available. Unauthorized and
     * error devices count as available here, although the XML device list leaves them out. An
     * offline device counts only when it has an owner host.
     */
    public static boolean isAvailable(final CloudServerDeviceInfo aDeviceInfo) {
        return aDeviceInfo.getDeviceStatus().equals("online") || aDeviceInfo.getDeviceStatus().equals("unauthorized") || aDeviceInfo.getDeviceStatus().equals("error") || isOfflineWithHost(aDeviceInfo);
    }

    private static boolean isOfflineWithHost(final CloudServerDeviceInfo aDeviceInfo) {
        return aDeviceInfo.getDeviceStatus().equals("offline") && aDeviceInfo.getOwnerHost() != null;
    }

    public static boolean isIosDevice(final DeviceController aDevice) {
        return aDevice.getDeviceType() == DeviceType.IOS || aDevice.getDeviceType() == DeviceType.IOS_APP;
    }

    public static boolean isSameDeviceFamily(final DeviceType aDeviceType, final DeviceType aOther) {
        return aDeviceType == aOther || (isIosType(aDeviceType) && isIosType(aOther));
    }

    public static boolean isIosType(final DeviceType aOther) {
        return aOther == DeviceType.IOS || aOther == DeviceType.IOS_APP;
    }

    /**
     * Watches are hidden only when AppConfig.isDisabled() is true; every other category is always
     * displayable.
     */
    public static boolean isDisplayable(final CloudServerDeviceInfo aDevice) {
        return !AppConfig.isDisabled() || DeviceCategory.toDeviceCategory(aDevice.getDeviceCategory()) != DeviceCategory.WATCH;
    }

    /**
     * Returns null when the serial is unknown, when the device has no info, or when the device is
     * local.
     */
    public static String getRemoteHost(String serial) {
		String remoteHost = null;
		Device dev = DeviceManager.getInstance().getDeviceBySerialNumber(serial);
		if (dev != null && dev.getDeviceInfo() != null){
			if (dev.getDeviceInfo().isRemote()){
				remoteHost = dev.getDeviceInfo().getAgentHost();
			}
		}
		return remoteHost;
	}
}
