/*
 * State of a capture session that carries over to a relaunch. A session built from a previous one
 * shares its lastNotified map and nextIndex counter as the same objects and copies the index
 * offset, port manager, shell and device; listeners always start as a new empty list and
 * orientation as AUTO_ROTATE. MinicapLauncher reads the binary, arguments, size and orientation of
 * the previous session when relaunching.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.PortManager;
import com.torlelin.device.android.ShellExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class DeviceSession {
	final MinicapServiceImpl service;
	final Map<MinicapListener, Long> lastNotified;
	final AtomicLong nextIndex;
	
	Collection<Throttled> listeners;
	PortManager portManager;
	ShellExecutor shell;
	IDevice device;
	String binary;
	List<String> launchArgs;
	int indexOffset;
	
	private Orientation orientation = Orientation.AUTO_ROTATE;
	private String screenSize;
	
	DeviceSession(final MinicapServiceImpl service, final String screenSize, final DeviceSession previous) {
		this.service = service;
		this.screenSize = screenSize;
		
		if (previous == null) {
			this.lastNotified = new HashMap<>();
			// A fresh session starts its counter at Integer.MAX_VALUE.
			this.nextIndex = new AtomicLong(Integer.MAX_VALUE);
			this.indexOffset = 0;
			this.portManager = null;
			this.shell = null;
			this.device = null;
		} else {
			this.lastNotified = previous.lastNotified;
			this.nextIndex = previous.nextIndex;
			this.indexOffset = previous.indexOffset;
			this.portManager = previous.portManager;
			this.shell = previous.shell;
			this.device = previous.device;
		}
		this.listeners = new ArrayList<>();
	}
	
	/**
	 * Every call swaps width and height whatever the mode, e.g. "1080x1920" becomes "1920x1080"; a
	 * malformed size becomes null.
	 */
	public synchronized void setOrientation(final Orientation mode) {
		this.orientation = mode;
		this.screenSize = MinicapLauncher.swapDimensions(this.screenSize);
	}
	
	public synchronized Orientation getOrientation() {
		return orientation;
	}
	
	public synchronized String getScreenSize() {
		return screenSize;
	}
}
