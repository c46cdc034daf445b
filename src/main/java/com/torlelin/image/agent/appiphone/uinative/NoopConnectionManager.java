/*
 * A single-connection manager whose release, idle-close, expired-close and shutdown calls do
 * nothing, used by UsbHttpClient around its pre-opened socket.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class NoopConnectionManager extends SingleClientConnManager {

	static {
		// Sets this class's log4j logger to WARN when the class loads.
		Logger.getLogger(NoopConnectionManager.class).setLevel(Level.WARN);
	}

	public void releaseConnection(ManagedClientConnection conn,
			long validDuration, TimeUnit timeUnit) {
	}

	public void closeIdleConnections(long idletime, TimeUnit tunit) {
	}

	public void closeExpiredConnections() {
	}

	public void shutdown() {
	}
}
