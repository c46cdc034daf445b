/*
 * Runs adb commands for one device through its remote agent instead of locally. Push and pull are
 * handled first through the AndroidDevice; other commands look up the agent, record its version
 * and pick the agent call by it: 11.8 and above use the command-tool calls, older agents get a raw
 * argument list carrying -s and the device name. Timeouts below SO_TIMEOUT reuse the agent's
 * shared service, longer ones get a dedicated client that is closed afterwards. Failures other
 * than InternalException are logged and give an empty string.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.CommandLineRunResult;
import com.torlelin.device.android.IADBCommand;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.google.common.base.Joiner;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AgentShellRunner implements ShellRunner {


    private static Logger _log = Logger.getLogger(AgentShellRunner.class);
    private final AndroidDevice adb;
    private String deviceName;
    private String agentAddress;
    /**
     * Set by every getService call from the agent's major.minor version, e.g. 11.8; an unreadable
     * version gives -1, which selects the older call paths.
     */
    private double agentVersion;

    public AgentShellRunner(String deviceName, String agentAddress, AndroidDevice adb) {
        this.deviceName = deviceName;
        this.agentAddress = agentAddress;
        this.adb = adb;
    }

    @Override
    public String adbShell(long timeout, IADBCommand command, String... params0) {
        // Push and pull go straight to the device and return an empty result without contacting
        // the agent.
        if (transferFile(command, params0)) {
            return "";
        }
        AgentManagementService service = getService(timeout);
        try {
            if (agentVersion >= 11.8) {
                return service.runAdbCommandTool(timeout, deviceName, command, params0);
            } else {
                return service.runAdbShell(timeout, addDeviceSerial( command.generateCommand(params0) ));
            }
        } catch (InternalException e) {
            _log.error("Failed to run command on remote shell", e);
            throw e;
        } catch (Exception e) {
            _log.error("Failed to run command on remote shell", e);
        } finally {
            // Only the dedicated client built for a long timeout is closed; the agent's shared
            // service stays open.
            if (timeout >= RemoteAgentManager.SO_TIMEOUT)
                AgentManagementClientFactory.closeClient(service);
        }
        return "";
    }

    @Override
    public String adbShell(long timeout, String... params0) {
        // The serial is added before the file check, so the verb sits at index 2; e.g.
        // {"push","/tmp/a.txt","/sdcard"} becomes {"-s",device,"push","/tmp/a.txt","/sdcard"},
        // which pushes to "/sdcard/a.txt" where the separator is /.
        params0 = addDeviceSerial(params0);

        if (handleFileCommand(params0)) {
            return "";
        }
        
        AgentManagementService service = getService(timeout);
		try{
			boolean curradmin = com.torlelin.image.agent.cloudserver.CloudServerLogic.isCurrentUserAdmin();
			if (agentVersion >= 11.8) {
				return service.clientRunAdbCommand(timeout, curradmin, params0);
			} else {

				// call to agent
				if (!curradmin && agentVersion > 11.6 && agentVersion < 11.8) {
					// The experiUser marker goes in front of the already inserted -s and device
					// name.
					params0 = ArrayUtils.insert(0, params0, new String[] { "experiUser" });
				}

		        return service.runAdbShell(timeout, params0);
			}
        } catch (InternalException e) {
            _log.error("Failed to run command on remote shell", e);
            throw e;
        } catch (Exception e) {
            _log.error("Failed to run command on remote shell", e);
        } finally {
            if (timeout >= RemoteAgentManager.SO_TIMEOUT)
                AgentManagementClientFactory.closeClient(service);
        }
        return "";
    }

    /**
     * Throws when no live agent is registered for the address. For a timeout of at least
     * SO_TIMEOUT a new client is built from the host, port and path parts with two extra seconds
     * of socket timeout, e.g. 300000 ms gives 302000.
     */
    private AgentManagementService getService(long timeout) {
        CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(agentAddress);
        if (agent == null) {
            String msg = "No open connection to " + deviceName;
            _log.error(msg);
            throw new InternalException(null, msg, "DEVICE_INTERACTION");
        }
        
        agentVersion = RemoteAgentManager.getAgentVersionNumber(agent);

        if (timeout < RemoteAgentManager.SO_TIMEOUT) {
            return agent.getAgentManagementService();
        } else {
            int socketTimeout = (int) (timeout + 2000L);
            String[] hostAndPort = RemoteAgentManager.splitHostAndPort(agentAddress);

			int port = Integer.parseInt(hostAndPort[1]);
			return AgentManagementClientFactory.create(hostAndPort[0], port, hostAndPort[2], socketTimeout,
					agent.isSecured());
        }
    }

    /**
     * Returns false for any command other than PULL or PUSH; params0 holds source then
     * destination, and a failure is rethrown as OPERATION_FAILURE.
     */
    private boolean transferFile(IADBCommand command, String[] params0) {
        if (ADBCommand.PULL.equals(command)) {
            try {
                adb.pullFile(params0[0], params0[1]);
            } catch (Exception e) {
                String msg = "Failed to pull file";
                _log.error(msg, e);
                throw new InternalException(e, msg, "OPERATION_FAILURE");
            }
        } else if (ADBCommand.PUSH.equals(command)){
            try {
                adb.pushFile(params0[0], params0[1]);
            } catch (Exception e) {
                String msg = "Failed to push file";
                _log.error(msg, e);
                throw new InternalException(e, msg, "OPERATION_FAILURE") ;
            }
        } else return false;
        return true;
    }

    /**
     * Unlike transferFile, failures here are only logged and the command still counts as handled.
     * Push places the file in the destination directory under the source's last path segment.
     */
    private boolean handleFileCommand(String[] params0) {

        if (params0.length > 4 && params0[2].equals("push")) {
            try {
                adb.pushFile(params0[3], params0[4] + "/" + StringUtils.substringAfterLast(params0[3], File.separator));
            } catch (Exception e) {
                _log.error("Failed to push file " + params0[3], e);
            }
            return true;
        } else if (params0.length > 4 && params0[2].equals("pull")) {
            try {
                adb.pullFile(params0[3], params0[4]);
            } catch (Exception e) {
                _log.error("Failed to pull file " + params0[4], e);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a copy two longer with -s and the device name at the front, or right after a leading
     * experiUser marker; e.g. {"experiUser","shell","ls"} becomes
     * {"experiUser","-s",device,"shell","ls"}.
     */
    private String[] addDeviceSerial(String[] params0) {
        if (params0 != null) {
            _log.info("execute: " + Joiner.on(' ').join(params0));
        }
        String[] newParams = new String[params0.length + 2];
        int offset = 0;
        int x = params0.length;

        // keep the user prefix in front of the device serial
        if (params0[0].equals("experiUser")) {
            newParams[0] = params0[0];
            offset = 1;
            x--;
        }
        System.arraycopy(params0, offset, newParams, offset + 2, x);
        
        newParams[offset] = "-s";
        newParams[offset + 1] = deviceName;

        return newParams;
    }

    @Override
    public CommandLineRunResult startShellRunner(String... command) {
        // Always throws INTERNAL_ERROR; no command is run.
        throw new InternalException(null, "Illegal command use detected. startShellRunner Cannot be used on remote devices.", "INTERNAL_ERROR");
    }
}
