/*
 * Background thread that reads the first line of the server's profiles command as a JSON array of
 * objects and replaces the cache's list with their "profile" values, then waits a second before
 * the next round. Any failure, including a non-string value, skips that round and keeps the
 * previous list.
 */
package com.torlelin.image.c;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfilePoller extends Thread {
	/**
	 * ProfileCache.setServer sets this from another thread, and volatile makes that write visible
	 * to run.
	 */
	public  volatile boolean stop = false;
	private ProfileCache cache = null;
	
	ProfilePoller(ProfileCache cache) {
		this.cache = cache;
	}

	@Override public final void run() {
		String url = "http://" + cache.server + "/index?command=profiles";

		for (;;) {
			BufferedReader r = null;
			try { 
				URL u = new URL(url);     
				r = new BufferedReader(new InputStreamReader(u.openStream()));
				String profileStr;
				if ((profileStr = r.readLine()) != null) {
					JSONArray arr = new JSONArray(profileStr);
	
					ArrayList<String> tmpProfiles = new ArrayList<String>();
					for (int ii = 0; ii < arr.length(); ++ii) {
						JSONObject obj = arr.getJSONObject(ii);
						tmpProfiles.add((String) obj.get("profile"));
					}
	
					cache.profiles = tmpProfiles;
				}
				r.close();
			} catch (Exception ex) {
			} finally {
				if (r != null) try { r.close(); } catch (Exception ex) {}
			}
			
			for (int ii = 0; ii < 60; ++ii) {
				if (stop) return;
			}
			
			try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
		}
	}
}
