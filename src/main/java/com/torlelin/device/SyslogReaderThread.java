/*
 * Polls the collector's syslog source about once a second until the collector's stop flag is set,
 * adding each entry to the collector. Remote devices are polled through the agent service and
 * local ones through the ScreenSession.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.LogEntry;
import com.torlelin.utils.Waiter;

class SyslogReaderThread extends Thread {
	final IosDeviceController device;
	final IosSyslogCollector collector;

	SyslogReaderThread(IosSyslogCollector collector, String name, final IosDeviceController device) {
		super(name);
		this.collector = collector;
		this.device = device;
	}

	@Override
	public void run() {
		boolean firstTryLogs = true;
		while (!collector.stop) {
			Object response = null;
			boolean remote = device.getDeviceInfo().isRemote();
			if (remote && collector.syslogService != null) {
				try {
					response = collector.syslogService.getSyslogData(device.getDeviceInfo().getSerialNumber());
					firstTryLogs = false;
				} catch (Exception exc) {
					// If the very first remote request fails, polling ends; after any success,
					// failures are only logged and polling continues.
					if (firstTryLogs) {
						IosSyslogCollector._log.error("Fail to get log data (first try), can be due to old device host machine < 9.3",
								exc);
						break; // stop polling when the very first request fails
					} else {
						IosSyslogCollector._log.error("Fail to get log data", exc);
					}
				}
			} else {
				response = collector.syslogReader.getResult();
			}
			// String responses are parsed as raw syslog text, and anything else is treated as
			// ready entries. A null response, as after a failed request, adds nothing but still
			// waits before the next poll.
			Iterable<LogEntry> messages =
					(response instanceof String) ?
							IosSyslogCollector.parseSyslog(response.toString()) :
							(Iterable<LogEntry>) response;
			if (messages != null) {
				messages.forEach(collector::addMessage);
			}
			Waiter.sleep(1000);
		}

	}
}
