/*
 * Installs an application file on the online device, optionally with a keystore used to re-sign
 * it. buildResult validates the keystore first when a path is given, then checks that the device
 * is available. It then maps the client path to a local one and runs an install command whose
 * result supplies the package name and version for reporting. Re-signing is only accepted together
 * with instrumentation, and failures inside the try become an exception response with the status
 * set to false.
 */
package com.torlelin.image.agent.controller.device.install;

import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.instrumentation.android.ApkSigner;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.app.InstallAppCommand;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.wrapper.ArgumentIndex;
import com.torlelin.image.agent.controller.wrapper.CommandHandler;
import com.torlelin.image.agent.controller.wrapper.HandlerCommand;
import com.torlelin.imagestudio.apps.AppManager;

import java.util.Map;

/**
 * Installs an application on the device, optionally re-signing it with a custom keystore.
 * Re-signing requires the application to be instrumented.
 */
@HandlerCommand(commandNames = {"install", "installWithCustomKeystore"})
public class InstallCommand extends CommandHandler {

    public InstallCommand(ControllerContext controllerContext, CommandStatus st) {
        super(controllerContext, st);
    }

    //region parameters
    @ArgumentIndex(0)
    private String applicationPath;

    // When true, a given keystore is validated and used for re-signing; when false, supplying a
    // keystore is rejected.
    @ArgumentIndex(1)
    private boolean instrument;

    @ArgumentIndex(2)
    private boolean forceReinstall = false;

    // Null or empty means no re-signing; only a non-empty path triggers keystore validation.
    @ArgumentIndex(3)
    private String keystorePath = null;

    @ArgumentIndex(4)
    private String keystorePassword = null;

    @ArgumentIndex(5)
    private String keyAlias = null;

    @ArgumentIndex(6)
    private String keyPassword = null;

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    public void setInstrument(boolean instrument) {
        this.instrument = instrument;
    }

    public void setForceReinstall(boolean forceReinstall) {
        this.forceReinstall = forceReinstall;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
    //endregion

    @Override
    public Map<String, ?> buildResult() {
        final CommandStatus status = getSt();

        KeystoreConfig config = null;
        ReportingLogic reportingLogic = controllerContext.getReportingLogic();
        // Called before the try, so an offline device throws out of this method instead of
        // producing an error response.
        final Device device = getOnlineDevice();

        try {
            // The keystore is checked before the availability check, so a bad keystore or a false
            // instrument flag fails first.
            if (keystorePath != null && !keystorePath.isEmpty()) {
                reportingLogic.setErrorLine(status,
                        "Install " + applicationPath + " signed with the keystore: " + keystorePath);
                config = resignApplication(instrument, keystorePath, keystorePassword, keyAlias, keyPassword);
            } else {
                reportingLogic.setErrorLine(status, "Install " + applicationPath);
            }

            // An unavailable device yields an error response without throwing, so the catch below
            // does not run.
            if (!device.isAvailable()) {
                return controllerContext.getReportingLogic().buildErrorResponse(status,
                        new InternalException(null, "Can not install application without USB connection",
                                "USER_INPUT_ERROR"), "Can not install application without USB connection", device);
            }

            // Mapped after the log lines above, so those messages show the path as the client sent
            // it.
            applicationPath = getLocalPathFromClientPath(applicationPath);

            // Combines the configured install flags with the flags derived from the install mode
            // using bitwise OR, so a flag set in either one is set in the result.
            int configFlags = controllerContext.getExecutionConfiguration().getInstallFlags() | AppManager.toInstallFlags(controllerContext.getExecutionConfiguration().getInstallMode());
            Map result = sendAndReport(new InstallAppCommand(status, 5,
        		applicationPath, instrument, forceReinstall, configFlags, config), device);
            reportingLogic.setProjectName((String) result.get("Package"));
            reportingLogic.setApplicationVersion((String) result.get("Version"));

            return result;
        } catch (Throwable t) {
            status.setStatus(false);
            log.error("Failed to install application: " + applicationPath + "; " + t.getMessage());
            return controllerContext.getReportingLogic().buildExceptionResponseWithSt(status, t,
                    "Failed to install application: " + applicationPath + "; " + t.getMessage(), 1, device);
        }


    }

    // Looks the device up by the context's device name; a null or disabled device throws a
    // DEVICE_INTERACTION error.
    private Device getOnlineDevice() {
        Device device = DeviceManager.getInstance().findOrCreateDevice(controllerContext.getDeviceName());
        if (device == null || !device.isEnabled()) {
            throw new InternalException(null, "Device is offline",
                    "DEVICE_INTERACTION");
        }
        return device;
    }

    // Returns a config built from the locally mapped keystore path only after validation passes.
    // Any exception from mapping, validation or construction is logged and replaced by a
    // USER_INPUT_ERROR, and a false instrument flag is rejected outright.
    private KeystoreConfig resignApplication(boolean instrument, String keystorePath, String keystorePassword, String keyAlias, String keyPassword) {

        KeystoreConfig config = null;

        /*Resign requires instrumentation*/
        if (instrument) {
            try {
                /*Validate the keystore before using it for re-signing*/
                keystorePath = getLocalPathFromClientPath(keystorePath);
                ApkSigner.validateKeystore(keystorePath, keystorePassword, keyAlias, keyPassword);
                config = new KeystoreConfig(keystorePath, keystorePassword, keyAlias, keyPassword);
            } catch (Exception e) {
                log.error("Invalid keystore was received", e);
                throw new InternalException(null, "Invalid keystore",
                        "USER_INPUT_ERROR");
            }
        } else {
            String msg = "Application re-sign is not supported ";
            msg += ",yet";
            msg += ", without instrumenting the application";

            log.error("Application re-sign is not supported yet without instrumenting the application");
            throw new InternalException(null, msg, "USER_INPUT_ERROR");
        }

        return config;
    }

    // Tags the command with the context's device serial, runs it and builds a response from the
    // command's own status and timeout. An exception from either step becomes an exception
    // response with an empty message instead of propagating.
    private Map<String, ?> sendAndReport(BaseCommand command, Device device) {
        final CommandStatus status = getSt();

        try {
            command.setDeviceSerial(controllerContext.getDeviceInfo().getSerialNumber());
            command.execute();
        } catch (Exception e) {
            return controllerContext.getReportingLogic().buildExceptionResponseWithSt(status, e, "", 1, device);
        }

        return controllerContext.getReportingLogic().buildResponse(command.getSt(), command.getTimeout(), device);
    }

    private String getLocalPathFromClientPath(String clientPath) {
        return getExternalClientFileMapping().resolveMappedPath(clientPath);
    }
}
