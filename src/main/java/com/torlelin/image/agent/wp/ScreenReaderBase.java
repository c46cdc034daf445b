/*
 * Serves as the shared base for screen readers, holding the device, a running flag and a map of
 * frame listeners keyed by id. It fans connect, frame and disconnect events out to every listener
 * in the map. init starts the orientation thread and registers it as a listener under its own
 * thread name, so it receives every frame.
 */
package com.torlelin.image.agent.wp;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ScreenReaderBase {
	
	static final Logger log = Logger.getLogger(ScreenReaderBase.class);
	protected WindowsPhoneDevice device;
	protected AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Adding a listener under an existing id replaces the earlier one; every access locks on the
	 * map itself.
	 */
	private HashMap<String, ScreenImageListener> listeners = new HashMap<String, ScreenImageListener>();
	private OrientationDeterminer orientationDeterminer = null;
	
	public ScreenReaderBase() {
		super();
	}
	
	protected void init() {
		this.orientationDeterminer = new OrientationDeterminer(this);
		this.orientationDeterminer.start();
		this.addListener("WPOrientationDeterminator", this.orientationDeterminer);
	}
	
	protected final void notifyConnected() {
		// Listeners are called while the map is locked, so a slow listener delays the others and
		// any concurrent addListener call.
		synchronized (this.listeners) {
			Iterator it = this.listeners.values().iterator();
			while (it.hasNext()) {
				ScreenImageListener listener;
				(listener = (ScreenImageListener)it.next()).onConnected();
			}
		}
	}
	
	public void addListener(String deviceId, ScreenImageListener listener) {
		synchronized (this.listeners) {
			this.listeners.put(deviceId, listener);
		}
	}
	
	protected final void notifyFrame(BufferedImage image) {
		synchronized (this.listeners) {
			Iterator it = this.listeners.values().iterator();
			while (it.hasNext()) {
				ScreenImageListener listener;
				(listener = (ScreenImageListener)it.next()).onFrame(image);
			}
		}
	}
	
	protected final void notifyDisconnected() {
		synchronized (this.listeners) {
			Iterator it = this.listeners.values().iterator();
			while (it.hasNext()) {
				ScreenImageListener listener;
				(listener = (ScreenImageListener)it.next()).onDisconnected();
			}
		}
	}
}
