/*
 * Keeps one session per device serial in a static map. getOrCreate builds a SimulatorLogReader or
 * a SyslogReader and initializes it. release removes the entry only when close returns true, so a
 * session that does not close stays registered and is returned again. Both methods synchronize on
 * the class.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;

public abstract class ScreenSession {

	private static final Map<String, ScreenSession> sessions = new HashMap<String, ScreenSession>();

	public synchronized static ScreenSession getOrCreate(String serialNumber, boolean simulator) {
		if (!sessions.containsKey(serialNumber)) {
			ScreenSession session = simulator ? new SimulatorLogReader(serialNumber)
					: new SyslogReader(serialNumber);
			// init runs before registration, so a session whose init throws is never stored.
			session.init();
			sessions.put(serialNumber, session);
		}
		return sessions.get(serialNumber);
	}

	public synchronized static void release(String serialNumber) {
		if (sessions.containsKey(serialNumber) && sessions.get(serialNumber).close()) {
			sessions.remove(serialNumber);
		}
	}

	protected abstract void init();

	public abstract Object getResult();

	protected abstract boolean close();

}
