/*
 * Keeps one WebKit client for an iOS device and its Safari tab cache. getClient creates the client
 * lazily: a volatile read serves the common case, and a locked recheck makes sure only one thread
 * builds a replacement when the client is missing or dead. Whether the client is remote or local
 * follows the device info's isRemote flag. close disposes the client, empties the cache and clears
 * the enabled flag, which initClient sets again.
 */
package com.torlelin.device;

import com.torlelin.device.ios.LocalWebkitClient;
import com.torlelin.device.ios.PortForwarder;
import com.torlelin.device.ios.SafariTabCache;
import com.torlelin.device.ios.SafariWebkitClient;
import com.torlelin.utils.Waiter;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class WebInspectorConnector {
	
	private final static Logger log = Logger.getLogger(WebInspectorConnector.class);
	
	private AtomicBoolean enabled = new AtomicBoolean(false);
	private final WeakReference<AbstractDevice> deviceRef;
	private final SafariTabCache cache = new SafariTabCache();
	/**
	 * Volatile so the unlocked read in getClient sees a client published by another thread.
	 */
	private volatile PortForwarder client = null;


	WebInspectorConnector(IosDeviceController device){
		deviceRef = new WeakReference<>(device);
	}
	
	public synchronized void close() {		
		if(client != null){
			client.close();
			client = null;
		}
				
		cache.clearCache();
		setEnabled(false);
	}

	public PortForwarder getClient() {
		PortForwarder current = client;
		// The check is repeated inside the lock because another thread may have replaced the
		// client meanwhile; NoWebInspectorDetected from initClient passes through to the caller.
		if(current == null || !current.isAlive()){
			synchronized (this) {
				if(client == null || !client.isAlive())
					initClient();
				current = client;
			}
		}
		
		return current;
	}
	
	public PortForwarder reconnect() {
		// Always discards the current client, even a live one, before building a new one.
		close();
		return getClient();
	}

	public boolean isEnabled() {
		return enabled.get();
	}
	
	public void setEnabled(boolean enabled){
		this.enabled.set(enabled);
	}
	
	SafariTabCache getCache() {
		return cache;
	}
	
	private void initClient() {	
		if(client != null && client.isAlive() && isEnabled())
			return;
		
		// Closing first releases a dead client and clears the tab cache before a fresh client is
		// built.
		close();
		setEnabled(true);
		
		try {
			createClient();
		} catch (Exception e) {
			log.warn("Could not init WebKit client : " + e.getMessage());
			
			// One retry after a one-second pause; a second failure is wrapped in
			// NoWebInspectorDetected.
			try {
				Waiter.sleep(1000L);
				createClient();
			} catch (Exception e2) {
				log.error("Could not init WebKit client (2) ", e2);
				throw new NoWebInspectorDetected(e2);
			}
		}
	}

	private void createClient() {
		AbstractDevice tmpDevice =  deviceRef.get();
		// The NullPointerException for a collected device is caught by initClient like any other
		// failure, so it is retried once as well.
		if(tmpDevice == null)
			throw new NullPointerException("Device has already been GCd!");

		client = tmpDevice.deviceInfo.isRemote() ? 
				new SafariWebkitClient(tmpDevice.deviceInfo) : 
				new LocalWebkitClient(tmpDevice.deviceInfo);
	}
}
