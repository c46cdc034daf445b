package com.torlelin.image.agent.cloud2;

import com.torlelin.licenseutil.LicenseManager3;

/**
 * Whether this client runs under a restricted licence, as the licence manager last told; the cloud
 * server is told so when it checks the client's licence. refresh reads it again.
 */
public final class ClientRestrictions {

	private static final ClientRestrictions INSTANCE = new ClientRestrictions();

	private volatile boolean restricted;

	private ClientRestrictions() {
		refresh();
	}

	public static ClientRestrictions getInstance() {
		return INSTANCE;
	}

	public static boolean isRestricted() {
		return INSTANCE.restricted;
	}

	public void refresh() {
		restricted = LicenseManager3.getInstance().isRestricted();
	}
}
