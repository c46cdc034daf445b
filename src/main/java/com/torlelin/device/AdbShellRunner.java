/*
 * Runs adb style commands for one device serial through the remote agent registered under
 * agentKey. Every call goes through execute. It scales the timeout and prefixes the arguments with
 * -s and the serial. Push and pull are sent to the device's own file transfer methods, and every
 * other command goes to the agent service's runAdbShell. run uses a 60 second base timeout.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.ProgressReporter;

import org.apache.log4j.Logger;

public class AdbShellRunner implements ShellExecutor {

    private static Logger _log = Logger.getLogger(AdbShellRunner.class);

    private final AndroidDevice device;

    private String serial;
    private String agentKey;
    /**
     * Multiplier applied to every timeout that reaches execute.
     */
    private int timeoutFactor = 5;

    public AdbShellRunner(final String serial,
                          final String agentKey,
                          AndroidDevice device) {
        this.serial = serial;
        this.agentKey = agentKey;
        this.device = device;
    }


    @Override
    public String execute(long timeoutMS, final ProgressReporter message, final String... params) {
        // Scaled by 5 here, so run's 60000 reaches the service as 300000 ms.
        timeoutMS = timeoutMS * timeoutFactor;
        if (params != null) {
            StringBuffer buffer = new StringBuffer();
            for (String param : params) {
                buffer.append(param).append(" ");
            }
            _log.info("execute: " + buffer.toString());
        }
        final CloudAgentClient agent = AgentRegistry.getInstance().findAgent(agentKey);
        // An unregistered or disconnected agent yields null here rather than an exception.
        if (agent == null) {
            return null;
        }
        final AgentManagementService service = agent.getAgentManagementService();
        // Example: params push, a.apk, /sdcard/a.apk become -s, serial, push, a.apk,
        // /sdcard/a.apk, so index 2 holds the command and indexes 3 and 4 hold the paths.
        String[] allParams = new String[params.length + 2];
        System.arraycopy(params, 0, allParams, 2, params.length);
        allParams[0] = "-s";
        allParams[1] = serial;
        // Push and pull need both paths. A failure is logged and thrown; a done transfer returns "".
        if (allParams.length > 4 && allParams[2].equals("push")) {
            try {
                device.pushFile(allParams[3], allParams[4]);
            } catch (Exception e) {
                _log.error("Failed to push file " + allParams[3], e);
                throw new InternalException(e, "Failed to push file " + allParams[3], InternalException.OPERATION_FAILURE);
            }
            return "";
        } else if (allParams.length > 4 && allParams[2].equals("pull")) {
            try {
                device.pullFile(allParams[3], allParams[4]);
            } catch (Exception e) {
                _log.error("Failed to pull file " + allParams[4], e);
                throw new InternalException(e, "Failed to pull file " + allParams[4], InternalException.OPERATION_FAILURE);
            }
            return "";
        } else {
            // Everything else, including push or pull with fewer than two paths, runs on the agent
            // with the scaled timeout.
            return service.runAdbShell(timeoutMS, allParams);
        }

    }

    @Override
    public String run(final String... params) {
        return runWithTimeout(60 * 1000, params);
    }
    @Override
    public String runWithTimeout(final long timeoutMS, final String... params) {
        // A no-op reporter is passed, so callers of run and runWithTimeout get no progress
        // updates.
        return execute(timeoutMS, NoOpProgressMonitor.getInstance(), params);
    }

}
