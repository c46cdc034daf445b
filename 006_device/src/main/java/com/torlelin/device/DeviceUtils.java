/*
 * Static helpers shared by device code: they locate app-package folders, classify devices by
 * platform and form factor, look up per-device settings with fallbacks, and turn cloud-server
 * device info into wrapper maps keyed by device id. Static initializers run in textual order when
 * the class loads. The first reads an optional bridge host from the model settings, and the second
 * resets the two package names after their field initializers. Most methods are stateless and
 * independent of each other. resolveHost depends on bridgeHost, and getRemoteHost reads the shared
 * device registry.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.config.Features;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.environment.Environment;
import com.torlelin.image.DeviceClient;
import com.torlelin.image.agent.remote.DeviceWrapper;
import com.torlelin.imagestudio.model.ModelManager;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toMap;

import org.apache.log4j.Logger;

public class DeviceUtils {

    public static final String iosPrefix = "ios:";
    public static final String iosAppPrefix = "ios_app:";
    private static Logger _log = Logger.getLogger(DeviceUtils.class);
    /**
     * Starts as loopback and is replaced once, at class load, when the "ios.bridge.host" setting
     * exists; resolveHost reads it.
     */
    private static String bridgeHost = "127.0.0.1";

    static {
        // A null setting keeps the loopback default.
        String bridge = ModelManager.getInstance().getSettings().getValue("ios.bridge.host");
        if (bridge != null)
            bridgeHost = bridge;
    }

    public static final int DEFAULT_WIDTH = 90;
    public static final int DEFAULT_HEIGHT = 100;
    /**
     * Read once when the class loads, so later changes to the feature flag do not affect this
     * name.
     */
    protected static final String browserIpaName = Features.useBrowserO ? "BrowserO.ipa" : "Browser" +
            ".ipa";
    protected static final String eriBankIpaName = "EriBank.ipa";
    public static String experiBankPackage = "com.torlelin.ExperiBank";
    public static String browserPackage = Features.useBrowserO ? "com.torlelin.BrowserO" : "com.torlelin.Browser";
    public static final String nonInstrumentedModeOption = "enable-non-instrumented-mode";
    public static final String noFullControlOption = "no.full.control";
    public static final String textEffectsWindowClass = "UITextEffectsWindow";
    public static final String keyboardClass = "UIAKeyboard";
    public static final String windowClass = "UIWindow";
    public static final int DEFAULT_RETRIES = 10;
    public static final long POLL_INTERVAL_MS = 1000;
    public static final int MAX_RETRIES = 10;
    public static final String unsupportedOptionMessage = "This option is not supported on this device";
    public static final int NO_PORT = 0;
    public static final String xapExtension = ".xap";
    public static final String appxExtension = ".appx";
    public static final String appxBundleExtension = ".appxbundle";
    public static final String wpPrefix = "wp:";
    public static final String wpEmulatorPrefix = "__wp_emulator.";
    public static final int DEFAULT_PORT = 31343;
    public static final int DEFAULT_VIDEO_PORT = 31213;
    public static final String videoPathPrefix = "/v";
    public static final String videoUploadPathPrefix = "/vu";
    public static final String videoStopPathPrefix = "/vs";
    public static final String queryPathPrefix = "/q";
    public static final String LOCALHOST = "127.0.0.1";

    // The packages end up fixed, whichever browser variant was selected above
    static {
        experiBankPackage = "com.torlelin.ExperiBank";
        browserPackage = "com.torlelin.Browser";
    }

    /**
     * Creates the folder, including any missing parents, when it is absent, then returns it.
     */
    public static File getApkDirectory() {
        File apkDir = new File(Environment.getWorkingDirectory(), "apk");
        if (!apkDir.exists())
            apkDir.mkdirs();
        return apkDir;
    }

    /**
     * Unlike getApkDirectory, this only builds the path and never creates the folder.
     */
    public static File getOriginalApksDirectory() {
        return new File(Environment.getWorkingDirectory(), "original-apks");
    }

    /**
     * Depth-first search. It returns f itself when its name ends in ".app"; otherwise it recurses
     * into subdirectories in listFiles order and returns the first match, or null when nothing
     * matches. Example: for dist/Payload/My.app it descends into dist, then into Payload, and
     * returns My.app.
     */
    public static File findAppDirectory(File f) {
        if (f.getName().endsWith(".app"))
            return f;

        for (File file : f.listFiles())
            if (file.isDirectory()) {
                File app = findAppDirectory(file);
                if (app != null)
                    return app;
            }

        return null;
    }

    // USB-connected devices are reached through the bridge host
    public static String resolveHost(String host) {
        // The prefix test ignores case and looks only at the start of the name. Example: "USB-3"
        // yields bridgeHost, while "host-usb" is returned as is.
        return host.toLowerCase().startsWith("usb") ? bridgeHost : host;
    }

    /**
     * Classifies by case-insensitive substrings of the characteristics property, checked in a
     * fixed order: tablet, watch, phone or default, then nosdcard. A value like "tablet,phone"
     * therefore becomes TABLET. A null device or null property gives UNKNOWN.
     */
    public static DeviceCategory getDeviceCategory(AndroidDevice device) {
        if (device == null)
            return DeviceCategory.UNKNOWN;

        String str = device.getProperty(AndroidProp.CHARACTERISTICS.get());
        if (str == null)
            return DeviceCategory.UNKNOWN;

        if (str.toLowerCase().contains("tablet"))
            return DeviceCategory.TABLET;

        if (str.toLowerCase().contains("watch"))
            return DeviceCategory.WATCH;

        if (str.toLowerCase().contains("phone") || str.toLowerCase().contains("default"))
            return DeviceCategory.PHONE;

        // Reached only when none of the earlier words occur, for example a value of just
        // "nosdcard".
        if (str.toLowerCase().contains("nosdcard")) {
            _log.debug("Get nosdcard device category, Will assume phone device");
            return DeviceCategory.PHONE;
        }

        return DeviceCategory.UNKNOWN;
    }

    /**
     * IOS and IOS_APP share one name, as do WP8 and WINDOWS; other types fall to "Unknown". A null
     * deviceType makes the switch throw NullPointerException.
     */
    public static String getPlatformName(DeviceType deviceType) {
        switch (deviceType) {
            case ANDROID:
                return "Android";
            case IOS:
            case IOS_APP:
                return "iOS";
            case WP8:
            case WINDOWS:
                return "Windows Phone";
            case BB:
                return "BlackBerry";
            default:
                return "Unknown";
        }
    }

    /**
     * Checks three sources and stops at the first non-null value. They are, in order: model
     * settings under "<description>.<prop>", then the environment under "<serial>.<prop>", then
     * model settings under "default.<prop>". Returns null when all three miss. logMember affects
     * only debug logging.
     */
    public static String getDeviceProperty(final Device device, String prop, boolean logMember) {
        String memberName = device.description() + "." + prop;
        String value = ModelManager.getInstance().getSettings().getValue(memberName);
        if (value != null && logMember)
            _log.debug(memberName + value);

        if (value == null) {
            // Keyed by serial number rather than description, so it can find a setting the first
            // lookup missed.
            value = Environment.getInstance().getSetting(device.getSerialNumber() + "." + prop);
            if (value != null && logMember)
                _log.debug(device.description() + "." + prop + "=" + value);
        }

        if (value == null) {
            value = ModelManager.getInstance().getSettings().getValue("default." + prop);
            if (value != null && logMember)
                _log.debug("default." + prop + "=" + value);

        }

        return value;
    }

    /**
     * Returns a new empty map when host is null. Otherwise each info is paired with a
     * RemoteDeviceInfo built from its id and type, wrapped together with host, and keyed by
     * getDeviceId. The final toMap has no merge function, so two devices with the same id throw
     * IllegalStateException.
     */
    public static Map<String, DeviceWrapper> toDeviceMap(Set<CloudServerDeviceInfo> devices,
                                                         String host) {
        return Optional.ofNullable(host)
                       .map($ -> devices.stream()
                                        .collect(toMap(identity(), getCloudServerDeviceInfo()))
                                        .entrySet()
                                        .stream()
                                        .map(e -> createDevice(host, e.getKey(), e.getValue()))
                                        .collect(toMap(DeviceWrapper::getDeviceId, identity())))
                       .orElseGet(HashMap::new);
    }

    private static Function<CloudServerDeviceInfo, RemoteDeviceInfo> getCloudServerDeviceInfo() {
        return info -> new RemoteDeviceInfo(null,
                                            info.getDeviceId(),
                                            info.getDeviceType());
    }

    public static DeviceWrapper createDevice(String host,
                                             CloudServerDeviceInfo deviceInfo,
                                             RemoteDeviceInfo remoteDeviceInfo) {
        return new DeviceWrapper(remoteDeviceInfo,
                                 null,
                                 deviceInfo,
                                 host);
    }

    /**
     * Throws IllegalStateException when two devices share an id, because toMap gets no merge
     * function.
     */
    public static Map<String, CloudServerDeviceInfo> mapByDeviceId(Set<CloudServerDeviceInfo> newDevices) {
        return newDevices.stream().collect(toMap(CloudServerDeviceInfo::getDeviceId, identity()));
    }

    public static String[] getSimNames(List<CloudServerSim> sims) {
        return sims.stream().map(CloudServerSim::getName).toArray(String[]::new);
    }

    /**
     * Example: sims named A and B give "A, B".
     */
    public static String joinSimNames(List<CloudServerSim> sims) {
        return Joiner.on(", ").join(sims.stream().map(CloudServerSim::getName).iterator());
    }

    /**
     * Usable means online, unauthorized, error, or offline while still owned by a host. Offline
     * with no owner, or any other status, is not usable. A null status throws
     * NullPointerException.
     */
    public static boolean isUsableDevice(CloudServerDeviceInfo deviceInfo) {
        return deviceInfo.getDeviceStatus().equals("online") ||
               deviceInfo.getDeviceStatus().equals("unauthorized") ||
               deviceInfo.getDeviceStatus().equals("error") ||
               isOfflineWithOwner(deviceInfo);
    }

    private static boolean isOfflineWithOwner(CloudServerDeviceInfo deviceInfo) {
        return deviceInfo.getDeviceStatus().equals("offline") && deviceInfo.getOwnerHost() != null;
    }

    public static boolean isIosDevice(DeviceClient device) {
        return device.getDeviceType() == DeviceType.IOS ||
               device.getDeviceType() == DeviceType.IOS_APP;
    }

    /**
     * Equal constants match, and IOS and IOS_APP also count as one platform. So (IOS, IOS_APP) is
     * true, while (WP8, WINDOWS) is false.
     */
    public static boolean isSamePlatform(DeviceType deviceType1, DeviceType deviceType2) {
        return deviceType1 == deviceType2 ||
               (isIosType(deviceType1) && isIosType(deviceType2));
    }

    public static boolean isIosType(DeviceType deviceType2) {
        return deviceType2 == DeviceType.IOS ||
               deviceType2 == DeviceType.IOS_APP;
    }

    /**
     * When the hide-watch feature is off, every device passes. When it is on, only devices whose
     * category does not convert to WATCH pass.
     */
    public static boolean isNotWatch(CloudServerDeviceInfo deviceInfo) {
        return !Features.hideWatchDevices() ||
               DeviceCategory.toDeviceCategory(deviceInfo.getDeviceCategory()) != DeviceCategory.WATCH;
    }

    /**
     * Returns null unless the registry knows the serial and its info is remote. For a remote
     * device it keeps only the text before the first colon, so "hostA:8000" gives "hostA".
     */
    public static String getRemoteHost(String deviceSerialNumber) {
        String host = null;
        DeviceElement deviceElement = DeviceRegistry.getInstance().getDevice(deviceSerialNumber);
        if (deviceElement != null &&
            deviceElement.getDeviceInfo() != null &&
            deviceElement.getDeviceInfo().isRemote()) {
            host = deviceElement.getDeviceInfo().getHostAddress();
            if (host.contains(":")) {
                String[] splitted = host.split(":");
                host = splitted[0];
            }
        }
        return host;
    }
}
