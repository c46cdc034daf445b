/*
 * Runs the native monitor loop for a started connection on a ProcessManager thread; any Throwable
 * is logged and closes the connection.
 */
package com.torlelin.device.ios;

final class MonitorTask implements Runnable {
	private InstrumentsConnection connection;

	MonitorTask(InstrumentsConnection instrumentsConnection) {
		this.connection = instrumentsConnection;
	}

	@Override
	public final void run() {
		try {
			ExperideviceLibrary.monitor_instruments_connection(connection.handle);
		} catch (Throwable e) {
			InstrumentsConnection._log.warn(e.getMessage(), e);
			connection.close();
		}
	}
}
