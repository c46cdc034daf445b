/*
 * Starts the session's browser or app on Android or iOS. When an app path is given, it is checked,
 * then installed. The package, activity or bundle id reported by the install is written back into
 * the session capabilities. The capabilities are then read again so the launch can use those
 * values. On Android a browser name launches Chrome; on iOS the browser name itself is launched.
 */
package com.torlelin.image.agent.appium.backend.commands.app;

import com.torlelin.image.agent.appium.backend.capabilities.AndroidCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.BaseCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.capabilities.IosCapabilities;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.Capability;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * <b>Launch Application</b>
 * Launches web browser or installed application according provided parameters.
 */
public class LaunchAppCommand extends PlatformCommand {

    @Override
    protected void executeOnAndroid() {
        Optional<AndroidCapabilities> appOptions = session.getCapabilities(CapabilityReader::getAppOptions);
        // Without app options there is nothing to launch, so the command returns without error.
        if (!appOptions.isPresent()) return;
        AndroidCapabilities options = appOptions.get();

        if (options.hasBrowserName()) {
            _log.info("launching browser...");
            AppHelper.launchChrome(mController);
            return;
        }

        if (options.appPath.isPresent()) {
            validateAppPath(options);
            String appPath = options.appPath.get();
            Map<?, ?> installOutput;
            // The auto-grant flag is stored as the text "true" or "false" in a controller property
            // before either install call.
            mController.setProperty(ProjectProperty.ANDROID_INSTALL_GRANT_PERMISSIONS.toString(),
                    options.isAutoGrantPermissions()+"");
            if (options.isUseKeystore()) {
                installOutput = mController.installWithCustomKeystore(appPath,
                        options.toInstrument,
                        options.noReset,
                        options.getKeystorePath(),
                        options.getKeystorePassword(),
                        options.getKeyAlias(),
                        options.getKeyPassword());
            } else {
                installOutput = mController.install(appPath, options.toInstrument, options.noReset);
            }
            // Objects.toString with a null default keeps a missing key as null rather than the
            // string "null".
            String installedPackage = Objects.toString(installOutput.get("Package"), null);
            String mainActivity = Objects.toString(installOutput.get("Main Activity"), null);

            // Install output fills in only values the client did not supply; an explicit package
            // or activity capability is kept.
            if (AndroidCapabilities.hasPackageName(installedPackage) &&
                    !AndroidCapabilities.hasPackageName(options.packageName)) {
                session.setCapability(Capability.APP_PACKAGE, installedPackage);
            }
            if (AndroidCapabilities.hasActivityName(mainActivity) &&
                    !AndroidCapabilities.hasActivityName(options.activityName)) {
                session.setCapability(Capability.APP_ACTIVITY, mainActivity);
            }
        }

        // Re-reads capabilities so values written by setCapability are visible; the local options
        // still hold the values from before the install.
        appOptions = session.getCapabilities(CapabilityReader::getAppOptions);
        if (!appOptions.isPresent()) return;

        // When both package and activity were in the original options, they are joined and
        // launched. Otherwise the identifier is rebuilt from the refreshed options, which may now
        // include the installed package and main activity.
        if (options.packageName != null && options.activityName != null) {
            String app = AndroidCapabilities.joinPackageAndActivity(options.packageName, options.activityName);
            mController.launch(app, options.toInstrument, options.stopOnReset);
        } else {
            if (appOptions.get().buildAppIdentifier() != null) {
                mController.launch(appOptions.get().buildAppIdentifier(), options.toInstrument, options.stopOnReset);
            }
        }
    }

    @Override
    protected void executeOnIos() {
        Optional<IosCapabilities> appOptions = session.getCapabilities(CapabilityReader::getIosAppOptions);
        if (!appOptions.isPresent()) return;
        IosCapabilities options = appOptions.get();

        // Read before installation, so an explicit bundle id takes precedence over the one written
        // back from the install output.
        String bundleId = options.bundleId;

        if (options.hasBrowserName()) {
            _log.info("launching browser...");
            mController.launch(options.browserName, false, true);
        } else {
            if (options.appPath.isPresent()) {
                validateAppPath(options);
                String appPath = options.appPath.get();
                Map<?, ?> results = mController.install(appPath, options.toInstrument, options.noReset);
                String installedPackage = null;

                try {
                    // If the Package key is absent, get returns null and toString throws
                    // NullPointerException; the finally block then skips setCapability and the
                    // exception propagates.
                    installedPackage = results.get("Package").toString();
                    // fullReset uninstalls the package just installed and installs the same file
                    // again.
                    if (options.fullReset) {
                        mController.uninstall(installedPackage);
                        mController.install(appPath, options.toInstrument, options.noReset);
                    }
                } finally {
                    // Stores the bundle id once the package was read, even if the uninstall or
                    // reinstall throws.
                    if (installedPackage != null) {
                        session.setCapability(Capability.BUNDLE_ID, installedPackage);
                    }
                }
            }

            appOptions = session.getCapabilities(CapabilityReader::getIosAppOptions);
            if (!appOptions.isPresent()) return;
            IosCapabilities ios = appOptions.get();
            if (bundleId != null) {
                mController.launch(bundleId, ios.toInstrument, ios.stopOnReset);
            } else if (ios.bundleId != null) {
                mController.launch(ios.bundleId, ios.toInstrument, ios.stopOnReset);
            }
        }

    }

    private void validateAppPath(BaseCapabilities opt) {
        // Cloud apps and HTTP paths are not checked locally. Only a local path that is not a
        // regular file, such as a directory or a missing file, raises a bad-parameters error.
        if (!opt.isCloudApp() && !opt.isHttpAppPath() && opt.appPath.isPresent()) {
            if (!new File(opt.appPath.get()).isFile()) {
                String appPath = opt.appPath.map(Object::toString).orElse("null");
                throw STAppiumException.newBadParametersException(
                        String.format("application path (app='%s') is invalid", appPath));
            }
        }
    }

}
