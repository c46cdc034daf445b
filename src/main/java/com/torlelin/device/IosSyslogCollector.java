/*
 * Collects iOS system log lines into a LogBuffer of the given size. The constructor picks a
 * source: an agent service client built from the agent host string for remote devices, or a
 * ScreenSession for the local serial number otherwise. It then starts a SyslogReaderThread that
 * polls that source and feeds entries back through addMessage. stopSource sets the flags the
 * thread checks, waits for it briefly and closes the agent client.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.ios.ScreenSession;
import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.StudioElement;
import com.torlelin.imagestudio.logcat.LogBuffer;
import com.torlelin.utils.CachedPattern;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class IosSyslogCollector extends LogBuffer {
	final static Logger _log = Logger.getLogger(IosSyslogCollector.class);

	/**
	 * Groups are time, host, process, pid, level and message. For "Mar  4 12:01:02 iPhone
	 * SpringBoard[57] <Notice>: up" they are 12:01:02, iPhone, SpringBoard, 57, Notice and " up",
	 * with the leading space kept. A process name with characters outside \w does not match.
	 */
	private static final String SYSLOG_PATTERN_TEXT = "\\w\\w\\w\\s+\\d+\\s+(\\d+\\:\\d+\\:\\d+)\\s+(\\S+)\\s+(\\w+)\\[(\\d+)\\]\\s+\\<(\\w+)\\>\\:(.*)";
	private static final CachedPattern SYSLOG_PATTERN = CachedPattern.forPattern(SYSLOG_PATTERN_TEXT);

	/**
	 * Both flags are volatile because the reader thread reads them while another thread clears or
	 * sets them.
	 */
	volatile boolean isRunning = false;
	private final IosDeviceController device;
	volatile boolean stop = false;
	private Thread thread = null;
	ScreenSession syslogReader = null;
	IosDevicesService syslogService = null;

	public IosSyslogCollector(int size, final IosDeviceController device) {
		super(size);
		if (device.getDeviceInfo().isRemote()) {
			// Index 0 is the host, 1 the port and 2 the path; a non-numeric port throws
			// NumberFormatException before the thread is started.
			String[] host_port_path = RemoteAgentManager.splitHostAndPort(device.getDeviceInfo().getAgentHost());
			syslogService = AgentManagementClientFactory.createIosService(host_port_path[0],
					Integer.parseInt(host_port_path[1]), host_port_path[2], 30000,
					device.getDeviceInfo().isSecured());

		} else {
			syslogReader = ScreenSession.getOrCreate(device.getDeviceInfo().getSerialNumber(), device.isEmulator());
		}
		this.device = device;
		isRunning = true;
		// Both source fields are assigned before start(), so the new thread sees them.
		thread = new SyslogReaderThread(this, "iOS log collection", device);
		thread.start();
	}

	@Override
	public void stopSource() {
		isRunning = false;
		stop = true;
		try {
			// The wait is capped at two seconds; the thread sleeps about one second between polls,
			// and an interrupt here is ignored.
			thread.join(2000);
		} catch (InterruptedException e) {
		}
		// The agent client is this collector's own; the local session is shared by the device's
		// collectors and released when the device disconnects.
		AgentManagementClientFactory.closeClient(syslogService);
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Null or empty input gives an empty list, and blank lines are skipped. A matching line sets
	 * every field on the shared builder and builds an entry. A non-matching line is kept as an
	 * entry paired with the builder's current state rather than dropped.
	 */
	static Iterable<LogEntry> parseSyslog(String rawSyslog) {
		List<LogEntry> messages = new LinkedList<>();
		if (rawSyslog != null && !rawSyslog.isEmpty()) {
			String[] lines = rawSyslog.split("\n");
			StudioElement builder = StudioElement.create();
			for (String line : lines) {
				LogEntry result = null;
				if (!line.isEmpty()) {
					Matcher syslogMatcher = SYSLOG_PATTERN.matcher(line);
					if (syslogMatcher.matches()) {
						builder.setTime(syslogMatcher.group(1)).setHost(syslogMatcher.group(2)).setProcess(syslogMatcher.group(3))
								.setPid(syslogMatcher.group(4)).setLevel(syslogMatcher.group(5)).setMessage(syslogMatcher.group(6));
						result = builder.build();
					} else {
						result = new LogEntry(line, builder.currentState());
					}
				}
				if (result != null) {
					messages.add(result);
				}
			}
		}
		return messages;
	}
}
