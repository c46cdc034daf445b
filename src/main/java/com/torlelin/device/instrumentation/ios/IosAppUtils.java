/*
 * Turns an iOS .app bundle into the properties used for simulator installs. It reads the bundle
 * executable's architectures by running the shell `file` command (macOS only), copies the bundle
 * into the simulator apps directory under a derived name, and writes properties through
 * ProfileInstaller. Deletion rebuilds that same derived name from a request's bundle identifier,
 * so loading and deleting meet only through simulatorBundleName. isSimulatorApp decides by
 * matching a request's architectures against the simulator set.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.device.AppInstallRequest;
import com.torlelin.device.CpuArchitecture;
import com.torlelin.device.DeviceDirectories;
import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.ShellExecutor;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IosAppUtils {

    public static final String APP_EXTENSION = ".app";

    private static Logger _log = LoggerFactory.getLogger(IosAppUtils.class);

    public static String simulatorBundleName(String bundleId) {
        // For example, bundle id "com.a.b" gives "com.a.b.simulator.1.app".
        return bundleId + ".simulator." + "1" + APP_EXTENSION;
    }


    @SneakyThrows
    public static Properties loadAppProperties(final AppInfo appFile) {
        final String appPath = appFile.getPath();

        // Only .app bundles are handled here.
        if (appFile.getPath().endsWith(APP_EXTENSION)) {
            // Architectures are read before copying, so a non-macOS host or an unrecognised
            // executable throws before anything is written to the simulator directory.
            final String supportedArchitectures = readSupportedArchitectures(appFile);
            // Only the last path segment is kept, e.g. "/tmp/Foo.app" becomes "Foo.app".
            final String appPathStr = Paths.get(appFile.getPath()).getFileName().toString();
            FileUtils.copyDirectory(new File(appPath), new File(DeviceDirectories.getSimulatorAppsDir(), simulatorBundleName(appFile.getBundleId())));
            return ProfileInstaller.writeProperties(appFile.getBundleName(), appFile.getBundleId(), appFile.getBuildVersion(), "1", appPathStr, supportedArchitectures, true, appFile.getVersion());
        } else {
            String errorMessage = "load iOS app was called with a non-app file.";
            _log.error(errorMessage);
            throw new InternalException(null, "Error - trying to load application properties from non-app file.", "INTERNAL_ERROR");
        }
    }

    private static String readSupportedArchitectures(AppInfo appFile) {
        // 1. Read architecture

        if (OsUtils2.isNotMacOs()) {
            String errorMessage = "Checking application architectures isn't supported on non OSX platforms";
            _log.error(errorMessage);
            throw new InternalException(null, errorMessage, "INTERNAL_ERROR");
        }
        String dirPath = Paths.get(appFile.getPath(),
                appFile.getBundleExecutable()).toAbsolutePath().toString();

        // The path is wrapped in double quotes so that spaces in it survive bash word splitting.
        String filter = "file \"" + dirPath + "\"";
        String command = filter;
        final String out = ShellExecutor.runBashUnchecked(command);
        _log.trace("get supported architectures - Command: " + command + " Output: " + out);

        String file_i386_app = "executable i386";
        String file_x86_64_app = "executable x86_64";

        boolean resultI386_app = false;
        boolean resultX86_64_app = false;
        // Output is split on the platform line separator; each flag stays true once set. x86_64 is
        // only tested while i386 is still false, and becomes true once i386 is found. Tracing the
        // lines "...executable x86_64" then "...executable i386" gives x86_64=true after the first
        // line and i386=true after the second.
        for (String line : out.split(System.lineSeparator())) {
            resultI386_app = !resultI386_app ? line.endsWith(file_i386_app) : true;
            resultX86_64_app = !resultX86_64_app ? (!resultI386_app ? line.endsWith(file_x86_64_app) : true) : true;

        }
        String supportedArchitectures = null;
        // An i386 match reports both i386 and x86_64, joined by a comma; x86_64 alone reports just
        // that value; neither throws.
        if (resultI386_app) {
            supportedArchitectures = CpuArchitecture.I386.getValue() + "," + CpuArchitecture.X86_64.getValue();
        } else if (resultX86_64_app) {
            supportedArchitectures = CpuArchitecture.X86_64.getValue();

        } else {
            String errorMessage = "Failed to find app architecutres for simulators. Output for archs was: " + out;
            _log.error(errorMessage);
            throw new InternalException(null, "Reading architectures from '" + APP_EXTENSION + "' files isn't supported for non-simulator applications", "INTERNAL_ERROR");
        }
        return supportedArchitectures;
    }

    public static void deleteSimulatorApp(AppInstallRequest application) {

        // A null request, a null bundle id, a missing directory or a name without .app deletes
        // nothing, and deleteQuietly suppresses delete failures.
        Optional.ofNullable(application)
                .map(AppInstallRequest::getBundleIdentifier)
                .map(IosAppUtils::simulatorBundleName)
                .map(name -> new File(DeviceDirectories.getSimulatorAppsDir(), name))
                .filter(File::isDirectory)
                .filter(file -> file.getName().endsWith(APP_EXTENSION))
                .ifPresent(file -> {
                    _log.debug("Simulator application location for delete: " + file.getAbsolutePath());
                    FileUtils.deleteQuietly(file);
                });
    }

    public static boolean isSimulatorApp(AppInstallRequest application) {
        // The request itself must be non-null; a null architecture list yields false.
        return Optional.ofNullable(application.getArchitectures())
                .map(Collection::stream)
                .orElse(Stream.empty())
                .anyMatch(arch -> CpuArchitecture.SIMULATOR_ARCHS.contains(arch));
    }

}
