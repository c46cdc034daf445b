/*
 * Manages iOS simulators through a SimctlCommands controller: it checks that the host can run
 * them, lists usable devices, and boots, shuts down, creates, deletes and erases them. The Xcode
 * version is read once with xcodebuild, cached in a static pair of raw output and major number,
 * and then drives both the support checks and the platform folder used to read device profiles.
 * getSimulators joins the parsed simctl device list with each device's device.plist and its device
 * type's profile.plist to build SimulatorDevice objects with architectures and a model. The
 * create, delete and erase commands treat unexpected output as failure and rethrow it unchecked.
 */
package com.torlelin.ios.simulator;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.ArchConverter;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.InternalException;
import com.torlelin.ios.simulator.json.ParsedSimObjectContainer;
import com.torlelin.ios.simulator.json.ParsedSimObjectParser;
import com.torlelin.ios.simulator.json.ParsedSimRuntime;
import com.torlelin.ios.simulator.json.ParsedSimType;
import com.torlelin.utils.ShellExecutor;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.CachedPattern;
import com.torlelin.utils.NumberUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SimulatorManager implements SimulatorManager2 {
    private static final Logger log = LoggerFactory.getLogger(SimulatorManager.class);

    /**
     * Shared by every instance; createSim uses it to accept only output that looks like a UUID.
     */
    private static final UuidPredicate udidChecker = new UuidPredicate();

    /**
     * Raw "Xcode ..." line and its parsed major number, filled on the first successful
     * loadXcodeVersion and kept for the JVM's lifetime.
     */
    private static Pair<String, Integer> xcodeVersionInfo;

    private final SimctlCommands controller;

    SimulatorManager(SimctlCommands controller) {
        this.controller = controller;
    }

    @Override
    public String getSdkVersion() {
        return "9.0";
    }

    @Override
    public String getRuntimeVersion() {
        return "10.3";
    }

    @Override
    public boolean isSupported() {
        try {
            // True only for Xcode majors below 9, e.g. 8 gives true and 10 gives false.
            return 9 > getXcodeMajorVersion();
        } catch (Exception e) {
            log.warn("Failed to determine whether multiple simulators are supprted, because we couldn't check XCOde version. " +
                    "We'll assume that only a single simulator is supported. ");
            // A failed version check falls back to true.
            return true;
        }
    }

    @Override
    public Pair<Boolean, String> checkSimulatorsSupport() {
        if (OsUtils2.isNotMacOs()) {
            return Pair.of(false, "iOS Simulators are only supported in macOS.");
        }

        String xcodeVersionOutput;
        try {
            xcodeVersionOutput = getXcodeVersionString();
        } catch (Exception e) {
            return Pair.of(false, "Cannot check Xcode version. Please verify you have Xcode " + getSdkVersion() + " or later installed.");
        }

        // Group 1 is the version text after "Xcode ", group 2 the major and group 3 a single minor
        // digit.
        Matcher matcher = CachedPattern.forPattern(XcodeUtils.xcodeVersionPattern).getPattern().matcher(xcodeVersionOutput);
        if (!matcher.find()) {
            return Pair.of(false, "Cannot verify Xcode version larger then " + getSdkVersion() + ". Got: '" + xcodeVersionOutput + "'");
        }

        final int[] sdkVersionParts = NumberUtils.parseVersion(getSdkVersion());
        // Fails when the major is below the SDK major, or equal to it with a lower minor; with SDK
        // "9.0", "Xcode 8.3" fails on the major and "Xcode 9.0" passes.
        if (!(Integer.parseInt(matcher.group(2)) >= sdkVersionParts[0]) ||
                Integer.parseInt(matcher.group(2)) == sdkVersionParts[0] &&
                        !(Integer.parseInt(matcher.group(3)) >= sdkVersionParts[1])) {
            return Pair.of(false, "Xcode version must be at least " + getSdkVersion() + ". You have " + matcher.group(1) + ".\nPlease install newer version or use xcode-select.");
        }

        try {
            // Relies on getDeviceInfos, so only devices that pass every filter in getSimulators
            // count here.
            if (getDeviceInfos().isEmpty()) {
                return Pair.of(false, "Simulator list is empty. Do you have installed simulators?");
            }
        } catch (Exception e) {
            log.warn("Could not get simulator list for some reason.", e);
            return Pair.of(false, "Could not get simulator list for some reason.");
        }

        try {
            final Pair<Boolean, String> simulatorConnectionSupport = SimulatorConnectionFactory.checkSupport();
            if (!simulatorConnectionSupport.getKey()) {
                return Pair.of(false, simulatorConnectionSupport.getRight());
            }
        } catch (Exception e) {
            // Any exception from the connection check is reported with the Xcode version message.
            return Pair.of(false, "Xcode version must be at least " + getSdkVersion() + ". You have " + matcher.group(1) + ".\nPlease install newer version or use xcode-select.");
        }

        return Pair.of(true, "Everything looks fine. Your Xcode version is " + matcher.group(1));
    }

    @Override
    public boolean isEnabled() {
        // "booted" is handed to simctl as the device id, so this asks whether any simulator is
        // booted.
        return hasDevice("booted");
    }

    @Override
    public boolean hasDevice(String udid) {
        String envName = "DUMMY_ENV";
        String envValue = controller.getEnv(udid, "DUMMY_ENV");
        // Reads an env var from the device and judges only the error text simctl returns: either
        // message means no running device, any other output counts as running.
        return !envValue.contains("No devices are booted") && !envValue.contains("Current state: Shutdown");
    }

    private String getXcodeVersionString() {
        loadXcodeVersion();
        // Returns the whole grep output line, not just the version number.
        return (String) xcodeVersionInfo.getLeft();
    }

    private int getXcodeMajorVersion() {
        loadXcodeVersion();
        return (Integer) xcodeVersionInfo.getRight();
    }

    /**
     * If the pattern does not match, the cache stays null and the next call runs xcodebuild again.
     */
    private synchronized void loadXcodeVersion() {
        if (null == xcodeVersionInfo) {
            String versionOutput = queryXcodeVersion();
            Matcher matcher = CachedPattern.forPattern(XcodeUtils.xcodeVersionPattern).getPattern().matcher(versionOutput);
            if (!matcher.find()) {
                throw new InternalException(null, "Failed to find Xcode build version", "INTERNAL_ERROR");
            }
            xcodeVersionInfo = Pair.of(versionOutput, Integer.parseInt(matcher.group(2)));
        }
    }

    private String queryXcodeVersion() {
        return ShellExecutor.runBashUnchecked("xcodebuild -version | grep \"^Xcode\"");
    }

    @Override
    public List<DeviceInfoImpl> getDeviceInfos() {
        log.trace("Creating a list of simulators");
        return getSimulators().stream().map(SimulatorDevice::getDeviceInfo).collect(Collectors.toList());
    }

    public ParsedSimObjectContainer getSimulatorContainer() {
        return ParsedSimObjectParser.parse(controller.listDevices());
    }

    @Override
    public List<SimulatorDevice> getSimulators() {
        ParsedSimObjectContainer container = getSimulatorContainer();
        // Read once before streaming so the lambda below chooses the platform folder with a fixed
        // value.
        int xcodeMajor = getXcodeMajorVersion();
        // Devices are flattened from every runtime group and kept only if simctl marks them
        // "(available)".
        return container.devices.values().stream().flatMap(Collection::stream)
                .filter(info -> info.availability.equals("(available)"))
                .filter(info -> {
                    ParsedSimRuntime runtime = container.getNameMap().get(info.runtimeIdentifier);
                    // A missing runtime, a non-iOS runtime or a version below getRuntimeVersion
                    // drops the device; as a side effect the runtime version is copied onto
                    // info.runtimeVersion.
                    return (runtime != null) && runtime.getName().startsWith("iOS") && !Strings.isNullOrEmpty(info.runtimeVersion = runtime.version) && NumberUtils.isVersionAtLeast(runtime.version, getRuntimeVersion());
                })
                .filter(info -> !info.name.toLowerCase().equals("iphone 5"))
                .map(info -> {
                    File file = new File(IosSimulatorControl.simulatorsDirectory, info.udid + "/device.plist");
                    try {
                        NSDictionary deviceplist = (NSDictionary) PropertyListParser.parse(file);
                        ParsedSimType type = container.getTypeIdMap().get(String.valueOf(deviceplist.objectForKey("deviceType")));
                        // Xcode 8 or lower reads profiles from iPhoneSimulator.platform; later
                        // versions use iPhoneOs.platform.
                        String platform = 8 >= xcodeMajor ? "iPhoneSimulator.platform" : "iPhoneOs.platform";
                        NSDictionary profile = (NSDictionary) PropertyListParser.parse(new File(IosSimulatorControl.getXcodePath() + "/Platforms/" + platform + "/Developer/Library/CoreSimulator/Profiles/DeviceTypes/" + type.name + ".simdevicetype/Contents/Resources/profile.plist"));
                        // Supported architectures from the profile are converted to the project's
                        // arch names and deduplicated.
                        Set archs = Arrays.stream(((NSArray) profile.objectForKey("supportedArchs")).getArray()).map(String::valueOf).map(ArchConverter::convert).collect(Collectors.toSet());
                        SimulatorDevice device = new SimulatorDevice(info, archs);
                        device.applyModel(String.valueOf(profile.objectForKey("modelIdentifier")));
                        return device;
                    } catch (Exception e) {
                        log.warn("Could not get extra simulator properties for: " + info + " : " + e);
                        // Any failure, such as a missing plist or an unknown device type, returns
                        // null so the device is dropped below instead of failing the whole list.
                        return null;
                    }

                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public boolean updateSimulator(String udid, Map<String, String> env, boolean headless) {
        String result = controller.bootDevice(udid, env);
        // Non-empty boot output is only logged, the UI is then not opened, and the method still
        // returns true.
        if (!result.isEmpty()) {
            log.warn("Boot simulator command result isn't empty - it might contain some a warning or error: " + result);
        } else if (!headless) {
            showSimulatorUi();
        }
        return true;
    }

    private void showSimulatorUi() {
        String command = "open `xcode-select -p`/Applications/Simulator.app/";
        log.trace("Showing simulator UI by opening the simualtor application using command '" + command + "'");
        String commandOutput = ShellExecutor.runBashUnchecked(command);
        log.trace("Open Simulator UI command result: " + commandOutput);
    }

    @Override
    public boolean shutdownSimulator(String udid) {
        controller.shutdownDevice(udid);
        return true;
    }

    @Override
    public Map<String, Set<String>> getAvailableOSToModel() {
        ParsedSimObjectContainer container = getSimulatorContainer();

        // Versions of runtimes whose name starts with "ios" in any case, deduplicated so toMap
        // below never sees a duplicate key.
        Set osVersions = container.runtimes.stream().filter(Objects::nonNull).filter(runtime -> runtime.getName().toLowerCase().startsWith("ios")).map(ParsedSimRuntime::getVersion).collect(Collectors.toSet());
        Set deviceModels = container.devicetypes.stream().filter(Objects::nonNull).filter(type -> type.getName().startsWith("iPhone") || type.getName().startsWith("iPad")).filter(type -> !type.name.toLowerCase().equals("iphone 5") && !type.name.toLowerCase().equals("iphone 4s")).map(ParsedSimType::getName).collect(Collectors.toSet());

        // Every OS version maps to the same shared set of models, so runtimes and device types are
        // not paired.
        return (Map) osVersions.stream().collect(Collectors.toMap(version -> version, version -> deviceModels));
    }

    @Override
    public String createSim(String name, String deviceType, String runtime) {
        try {
            String result = controller.createDevice(name, deviceType, runtime);
            // simctl prints the new UDID, so the trimmed output must pass the UUID check or it is
            // thrown as the error message.
            String udid = result.trim();
            if (isValidUdid(udid)) {
                log.info("Created simulator with UDID:" + udid);
            } else {
                log.warn("Failed to create simulator with name " + name + ", got result:" + result);
                throw new Exception(result);
            }
            return udid;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void deleteSim(String udid) {
        try {
            String result = controller.deleteDevice(udid);
            // Any non-blank output from delete counts as failure.
            if (!result.trim().isEmpty()) {
                log.warn("Failed to delete simulator with udid " + udid + ", got result:" + result);
                throw new Exception(result);
            }
            log.info("Deleted simulator with UDID:" + udid);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void cleanSim(String udid) {
        try {
            String result = controller.eraseDevice(udid);
            // Erase, like delete, is expected to print nothing on success.
            if (!result.trim().isEmpty()) {
                log.warn("Failed to erase(cleanup) simulator with udid " + udid + ", got result:" + result);
                throw new Exception(result);
            }
            log.info("Erased simulator with UDID:" + udid);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private boolean isValidUdid(String udid) {
        return udidChecker.test(udid);
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates unwrapped; the RuntimeException return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
