/*
 * Runs adb commands for one device through a remote agent's management service, always placing
 * "-s" and the serial before the given arguments. Push and pull with both paths go straight to the
 * AndroidDevice instead of the agent, and they return an empty string when done. run passes 60000
 * as the timeout and runWithTimeout supplies a no-op progress monitor; both end in execute.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.NoOpProgressMonitor;

import org.apache.log4j.Logger;

public class AdbShellExecutor implements ShellExecutor {
	private static Logger _log = Logger.getLogger(AdbShellExecutor.class);

	private final AndroidDevice device;
	private String deviceSerial;
	private String agentAddress;
	private int timeoutScale = 5;

	public AdbShellExecutor(String deviceSerial, String agentAddress, AndroidDevice forwarder) {
		this.deviceSerial = deviceSerial;
		this.agentAddress = agentAddress;
		this.device = forwarder;
	}

	@Override
	public String execute(long timeout, ProgressReporter license, String... args) {
		// Every timeout is multiplied by 5, so run's 60000 reaches runAdbShell as 300000.
		timeout = timeout * timeoutScale;
		if (args != null) {
			StringBuffer buf = new StringBuffer();
			for (String arg : args) {
				buf.append(arg);
				buf.append(" ");
			}
			_log.info("execute: " + buf.toString());
		}
		CloudAgentClient agent = RemoteAgentRegistry.getInstance().findAgent(agentAddress);
		// An unknown or disconnected agent gives null rather than an exception, so callers must
		// expect a null result.
		if (agent == null) {
			return null;
		}
		AgentManagementService service = agent.getAgentManagementService();
		// Two leading slots are reserved for the serial selector: args {"shell","ls"} become
		// {"-s", serial, "shell","ls"}, which is why push and pull read their paths from c[3] and
		// c[4].
		String[] c = new String[args.length + 2];
		System.arraycopy(args, 0, c, 2, args.length);
		c[0] = "-s";
		c[1] = this.deviceSerial;
		// push and pull need both paths. A failure is logged and thrown; a done transfer returns
		// an empty string.
		if (c.length > 4 && c[2].equals("push")) {
			try {
				device.pushFile(c[3], c[4]);
			} catch (Exception e) {
				_log.error("Failed to push file " + c[3], e);
				throw new InternalException(e, "Failed to push file " + c[3], InternalException.OPERATION_FAILURE);
			}
			return "";
		} else if (c.length > 4 && c[2].equals("pull")) {
			try {
				device.pullFile(c[3], c[4]);
			} catch (Exception e) {
				_log.error("Failed to pull file " + c[4], e);
				throw new InternalException(e, "Failed to pull file " + c[4], InternalException.OPERATION_FAILURE);
			}
			return "";
		}
		return service.runAdbShell(timeout, c);
	}
	
	@Override
	public String run(String... args) {
		return runWithTimeout(60000, args);
	}

	@Override
	public String runWithTimeout(long timeout, String... args) {
		return execute(timeout, NoOpProgressMonitor.getInstance(), args);
	}
}
