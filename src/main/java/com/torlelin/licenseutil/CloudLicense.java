/*
 * License provider backed by a configured cloud server. init reads the requested development count
 * from project configuration and asks the server for a cloud license. On success it marks the
 * LicenseManager2 manager as cloud-licensed and not in trial mode, and builds a Properties summary
 * for display. Afterwards the server reports license state through onLicenseInfo, which sets the
 * shared valid flag and starts or cancels a repeating background check that can end the process.
 * valid, retryTask and retryCount are shared between the caller of onLicenseInfo and that
 * background task.
 */
package com.torlelin.licenseutil;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.image.agent.cloudserver.CloudServerAPICaller;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerSettingsStore;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.padlocksoftware.license.LicenseStatus;

import org.apache.log4j.Logger;

public class CloudLicense implements LicenseProvider {
    private static final Logger log = LoggerFactory2.getLogger(CloudLicense.class);
    private boolean valid = false;
    /**
     * Kept when no cloud settings exist; replaced by the exception message if the server call
     * fails.
     */
    private String errorMessage = "No cloud is configured";
    private ScheduledFuture<?> retryTask = null;
    private int retryCount = 0;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("LicenseRefresh"));
    private Properties properties = null;
    /**
     * Reset to 1 and saved to configuration when the server call below returns false.
     */
    private int developmentNumber;

    @Override
    public void init() {
        developmentNumber = ImageStudioConfiguration.getInstance2().getInt(ProjectProperty.CLOUD_LICENSE_DEVELOPMENTS);

        ConnectionSettings settings = new CloudServerSettingsStore().getConfiguration();

        // Without stored settings init does nothing more: valid stays false, getStatus reports
        // Invalid and getErrorMessage ends with "No cloud is configured".
        if (settings != null) {
            try {
                CloudServerAPICaller cloudServerAPICaller = new CloudServerAPICaller(settings.getHost(), String.valueOf(settings.getPort()), settings.getUserName(), settings.getAuth(), settings.isSecure(), settings.getLoginProjectId(), settings.isTokenAuth());
                boolean proxyServerLicense = cloudServerAPICaller.getCloudLicense(true, developmentNumber);
                // Persisting "1" makes the next init request a single development as well.
                if (!proxyServerLicense) {
                    // Fall back to a single development
                    developmentNumber = 1;
                    ImageStudioConfiguration.getInstance2().setProperty(ProjectProperty.CLOUD_LICENSE_DEVELOPMENTS, "1");
                }
                log.info("Cloud License: Received valid cloud license. Development number: " + developmentNumber);
                LicenseManager2.getManager().setCloudLicensed(true);
                LicenseManager2.getManager().setTrialMode(false);
                LicenseManager2.getManager().setDevelopmentNumber(getDevelopmentNumber());
                valid = true;
                properties = new Properties();
                properties.setProperty("Cloud Server", settings.getHost());
                properties.setProperty("User", settings.getUserName());
                properties.setProperty("Development", "" + getDevelopmentNumber());
                // The project-name lookup is best-effort: a failure is logged, the license stays
                // valid and there is simply no Project entry.
                if (settings.getLoginProjectId() != null && !settings.getLoginProjectId().isEmpty()) {
                    try {
                        String projectName = CloudServerClient.getInstance().forSettings(settings).getProjectName(settings.getLoginProjectId());
                        properties.setProperty("Project", "" + projectName);
                    } catch (Exception ex) {
                        log.error("failed to get project information", ex);
                    }
                }
            } catch (Exception ex) {
                // An exception thrown before valid is set leaves it false; its message is what
                // getErrorMessage appends.
                errorMessage = ex.getMessage();
            }
        }
    }

    @Override
    public void close() {
        executor.shutdown();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public Properties getProperties() {
        // valid can also be set by onLicenseInfo without init having built properties, so a valid
        // provider gets an empty set here instead of null.
        if (valid && properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    @Override
    public long getExpiryTime() {
        return -1;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isTrialLicense() {
        return false;
    }

    @Override
    public int getMaxUsers() {
        return 16;
    }

    @Override
    public LicenseStatus getStatus() {
        if (valid) {
            return LicenseStatus.Valid;
        }
        return LicenseStatus.Invalid;
    }

    @Override
    public void setLicenseFile(File file) {

    }

    @Override
    public int getDevelopmentNumber() {
        return developmentNumber;
    }

    @Override
    public String getWarningMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return "Error Connecting to Cloud License Server: " + errorMessage;
    }

    @Override
    public void onLicenseInfo(CloudServerLicenseInfo info) {
        // Only LICENSE_ACCESS_ALLOWED counts as valid; every other value, including null, marks
        // the license invalid.
        valid = info == CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;
        if (!valid) {
            log.info("Cloud License: Invalid license status received! Status: " + info);
        }
        // The retryTask null check keeps repeated invalid reports from scheduling a second task.
        if (!valid && retryTask == null) {
            log.info("Scheduling exit task");
            // Runs at once, then every 5 minutes: runs 1 and 2 only log; run 3, about 10 minutes
            // in, stops the agent and asks the user, restarting the agent if they accept or a
            // valid report arrived meanwhile, otherwise exiting; run 4, about 15 minutes in, stops
            // the agent and exits.
            retryTask = BackgroundExecutor.getInstance().scheduleNamedRepeating("LicenseCheck", () -> {
                retryCount += 1;
                log.info("Cloud License: Checking license: retry " + retryCount);
                if (retryCount == 3) {
                    log.info("Cloud License: Failed to recover license. Will show retry dialog");
                    AgentManager.getInstance().stopAgent();
                    if (Dialogs.confirmRetry("Cannot refresh cloud license connection. Would you like to retry?", "License Error") || valid) {
                        AgentManager.getInstance().startAgent();
                    } else {
                        exitApplication();
                    }
                } else if (retryCount >= 4) {
                    log.info("Cloud License: Failed to recover license after 4 retries.");
                    AgentManager.getInstance().stopAgent();
                    exitApplication();
                }
            }, 0, 5, TimeUnit.MINUTES);
        } else if (valid && retryTask != null) {
            // A valid report cancels the task, interrupting it if running, and resets the counter
            // so a later failure starts again from retry 1.
            retryTask.cancel(true);
            retryTask = null;
            retryCount = 0;
            log.info("Cloud License: Valid license status " + info + " received. Exit task canceled");
        }
    }

    private void exitApplication() {
        log.info("Cloud License: No license. Exiting.");
        Dialogs.showError("Cannot refresh cloud license connection. Program will now terminate", "License Error");
        // Ends the whole JVM with status 1 after the error is shown.
        System.exit(1);
    }
}
