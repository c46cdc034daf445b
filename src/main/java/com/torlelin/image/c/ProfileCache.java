/*
 * Holds the list of profile names that a background ProfilePoller fetches from the server named in
 * AppConfiguration. setServer saves the new server, stops the current poller and starts another.
 * getProfiles starts polling on first use and returns a copy, which is empty until a poll
 * succeeds. init starts a poller only when none is recorded.
 */
package com.torlelin.image.c;

import com.torlelin.appconfig.AppConfiguration;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ProfileCache {
	@SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(ProfileCache.class);
	private static ProfileCache instance = new ProfileCache();
	
	public static ProfileCache getInstance() {
		return instance;
	}
	
	String               server   = null;
	private ProfilePoller poller   = null;
	ArrayList<String>    profiles = null;
	
	private ProfileCache() {
	    server = AppConfiguration.getInstance().getProperty("network.server");
	}
	
	public final void setServer(String s) {
	    AppConfiguration.getInstance().setProperty("network.server", s);
		server = s;
		
		if (poller != null) {
			// A poller fixes its URL when it starts, so a new server needs a new poller.
			poller.stop = true;
			poller = null;
		}
		
		init();
	}
	
	public final String[] getProfiles(boolean includeNone) {
		if (profiles == null && server != null) {
			init();
		}
		
		
		if (profiles != null) {
			synchronized (profiles) {
				String[] rv = profiles.toArray(new String[0]);
				if (!includeNone) {
				    return rv;
				}
				
				// With profiles [a, b] and includeNone set, the result is [NONE, a, b].
				String[] ret = new String[rv.length + 1];
				ret[0] = "NONE";
				System.arraycopy(rv, 0, ret, 1, rv.length);
				return ret;
			}
		} else {
			return new String[0];
		}
	}
	
	private synchronized void init() {
		if (server != null && poller == null) {
			poller = new ProfilePoller(this);
			poller.start();
		}
	}
}
