package com.torlelin.device.ios;

/**
 * The ScreenSource of a real device: its syslog text, read by a {@link SyslogReader}.
 */
final class SocketScreenSource extends ScreenSource {
	private final SyslogReader reader;

	SocketScreenSource(String udid) {
		this.reader = new SyslogReader(udid);
	}

	@Override
	protected void init() {
		reader.init();
	}

	@Override
	public Object getScreen() {
		return reader.getResult();
	}

	@Override
	protected boolean close() {
		return reader.close();
	}
}
