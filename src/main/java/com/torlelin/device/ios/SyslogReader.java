package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.apache.log4j.Logger;

/**
 * Reads a real device's syslog through the native library on its own thread and buffers the
 * text; each getResult call hands over the text gathered since the last one.
 */
final class SyslogReader extends ScreenSession implements Runnable {
	private static final Logger _log = Logger.getLogger(SyslogReader.class);

	private final String udid;
	private ExperideviceLibrary.experi_syslog_t syslog = null;
	private volatile boolean stopped = false;
	private StringBuilder pending = new StringBuilder();

	SyslogReader(String udid) {
		this.udid = udid;
	}

	@Override
	protected void init() {
		PointerByReference refSysLog = new PointerByReference();
		int ret = ExperideviceLibrary.experi_start_syslog(udid, null, refSysLog);
		if (ret != 0) {
			_log.error("Could not get log from device " + udid + ", code : " + ret);
			throw new IllegalStateException("Could not get log from device " + udid);
		}
		syslog = new ExperideviceLibrary.experi_syslog_t(refSysLog.getValue());
		new Thread(this, "Syslog reader of " + udid).start();
	}

	@Override
	public void run() {
		while (!stopped) {
			Pointer line = ExperideviceLibrary.experi_syslog_get(syslog);
			if (line == null || line == Pointer.NULL) {
				break;
			}
			String text = line.getString(0);
			ExperideviceLibrary.experifree(line);
			if (text != null && !text.isEmpty()) {
				synchronized (this) {
					pending.append(text);
					if (!text.endsWith("\n")) {
						pending.append('\n');
					}
				}
			}
		}
		_log.debug("Syslog reader of " + udid + " is over");
	}

	@Override
	public synchronized Object getResult() {
		String text = pending.toString();
		pending = new StringBuilder();
		return text;
	}

	@Override
	protected synchronized boolean close() {
		stopped = true;
		if (syslog != null) {
			ExperideviceLibrary.experi_stop_syslog(syslog);
			syslog = null;
		}
		return true;
	}
}
