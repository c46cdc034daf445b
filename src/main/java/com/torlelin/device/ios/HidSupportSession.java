/*
 * Runs a UI automation session against a locally connected device through an
 * InstrumentsConnection. The constructor loads the JS script, reinstalls the agent app, starts
 * instruments with the script and instrumentsHandler, and then waits until the session is ready.
 * reset presses home through the connection. close marks the session and handler closed under the
 * write lock before closing the connection.
 */
package com.torlelin.device.ios;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;

import com.torlelin.device.DeviceInfoImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;

public final class HidSupportSession extends UiAutomation {

	//##########################################################################
	// Static Fields 
	//##########################################################################

	private static final AtomicLong cnt = new AtomicLong(0);

	//##########################################################################
	// Instance Fields 
	//##########################################################################

	private InstrumentsConnection instrumentsConnection;

	//##########################################################################
	// Constructors 
	//##########################################################################

	HidSupportSession(DeviceInfoImpl device, DeviceBridge provider) {
		super(device, provider);
		String fileContent;
		try {
			// If a copy exists at this path relative to the working directory, it is used instead
			// of the packaged resource.
			File dbg = new File("bin/native/hidsupport2.js");
			if (!dbg.exists()) {
				fileContent = readResource("/com/torlelin/device/ios/hidsupport2.js");
			}
			else {
				// Reads the file with the platform default charset.
				fileContent = FileUtils.readFileToString(dbg);
			}
		}
		catch (IOException e) {
			throw new RuntimeException("Could not read JS content.");
		}
		// The agent must be installed before instruments start, because its bundle id is passed to
		// startInstruments.
		String appBundle = installAgent();
		instrumentsConnection = InstrumentsConnection.getInstrumentsConnection(deviceId);
		try {
			instrumentsConnection.startInstruments(appBundle, fileContent, instrumentsHandler);
		}
		catch (RuntimeException | Error ex) {
			// The connection registered for deviceId is removed before the failure is rethrown.
			InstrumentsConnection.removeConnection(deviceId);
			throw ex;
		}
		waitUntilReady(true);
	}

	//##########################################################################
	// Private Methods 
	//##########################################################################

	protected String installAgent() {
		// Kills running ScriptAgent processes, then uninstalls every installed app whose
		// executable is named Paltiel, ignoring uninstall failures. After that it installs a
		// freshly packaged copy and returns that package's bundle id.
		InstrumentsConnection.getInstrumentsConnection(deviceId).killProcessesNamed("ScriptAgent");
		// remove all Paltiel versions from system
		Collection<ApplicationInfo> apps = IosDeviceUtils.getApplicationsInfo(deviceId);
		for (ApplicationInfo app : apps) {
			// executableName must be non-null for every listed app, or equals throws here.
			if (app.executableName.equals("Paltiel")) {
				try {
					IosDeviceUtils.uninstallApplication(app.bundleId, deviceId);
				}
				catch (Exception ex) {
					// do nothing
				}
			}
		}
		File paltielApplication;
		try {
			paltielApplication = AgentPackager.createAgentApp();
		}
		catch (Exception e) {
			// Packaging errors are wrapped as InternalException with the cause kept.
			throw new InternalException(e, "Unable to create Paltiel", InternalException.INTERNAL_ERROR);
		}
		IosDeviceUtils.installApplication(paltielApplication.getAbsolutePath(), deviceId);
		return IosInstrumentation.readBundleId(paltielApplication);
	}

	//##########################################################################
	// Public Overridden Methods 
	//##########################################################################

	public final void reset() {
		InstrumentsConnection connection = instrumentsConnection;
		// Home is sent only while both connections are open. Any throwable from the native call
		// closes instrumentsConnection while the lock is still held.
		if (!connection.isClosed() && !instrumentsHandler.closed) {
			try {
				// send home button to paltiel
				connection.sendHome();
			}
			catch (Exception ex) {
				// Only the message is logged, not the exception. close then marks the session and
				// its connection closed.
				_log.error("Could not simulate home button.");
				close();
			}
		}
	}

	/**
	 * Runs under the write lock. The session is marked closed before instrumentsConnection is closed.
	 * instrumentsConnection may still be null if the constructor failed early.
	 */
	public final void close() {
		stateLock.writeLock().lock();
		try {
			_log.info(this + " " + deviceId + " is closing.");
			setAlive(false);
			closed = true;
			if (instrumentsHandler != null) {
				instrumentsHandler.closed = true;
			}
			if (instrumentsConnection != null) {
				instrumentsConnection.close();
			}
		}
		finally {
			stateLock.writeLock().unlock();
		}
	}

}
