/*
 * Caches one screen source per name: open builds a LogStreamReader when enabled or a
 * SocketScreenSource otherwise, calls init, and reuses it on later calls. release drops the entry
 * only when close returns true.
 */
package com.torlelin.device.ios;

import java.util.HashMap;
import java.util.Map;

public abstract class ScreenSource {
	private static final Map<String, ScreenSource> sources = new HashMap<String, ScreenSource>();

	public static synchronized ScreenSource open(String name, boolean enabled) {
		if (!sources.containsKey(name)) {
			ScreenSource src = enabled ? (new LogStreamReader(name))
					: (new SocketScreenSource(name));
			src.init();
			sources.put(name, src);
		}
		return sources.get(name);
	}

	public static synchronized void release(String name) {
		if (sources.containsKey(name) && sources.get(name).close()) {
			sources.remove(name);
		}
	}

	protected abstract void init();
	public abstract Object getScreen();
	protected abstract boolean close();
	

}
