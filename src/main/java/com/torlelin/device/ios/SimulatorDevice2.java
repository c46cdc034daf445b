/*
 * Represents an iOS simulator as an IosAppDevice, splitting most operations on
 * deviceInfo.isRemote(): remote devices defer to the superclass, while local ones use the
 * IosSimulatorControl singleton, the bridge connection fetched in the constructor and the
 * SimulatorInjector that reboot builds and stores as agent. Installs go through an AppInstaller
 * picked once at construction, RemoteAppInstaller for remote and SimulatorDevice for local.
 * waitForBoot needs a fixed order: mark Offline, close connections, shut the simulator down, then
 * call reboot so a fresh injector boots it. A static click interval, re-read from configuration on
 * each injector init, paces clicks for every instance, and many audio, monitoring and touch
 * operations throw UnsupportedOperationException.
 */
package com.torlelin.device.ios;

import com.torlelin.device.AppInfoKey;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceTag;
import com.torlelin.device.ImageStudioResources;
import com.torlelin.device.StepReporter;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.connection.IosDevice;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.appiphone.simulator.SimulatorInjector;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.SimulatorBridgeConnection;
import com.torlelin.ios.simulator.SimulatorConnectionFactory;
import com.torlelin.utils.Waiter;
import com.google.common.base.Strings;

import java.awt.Point;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Local simulators are driven through the simulator control and bridge connection; remote ones
 * mostly delegate to the superclass.
 */
public class SimulatorDevice2 extends IosAppDevice {

	private static Logger _log = Logger.getLogger(SimulatorDevice2.class);
	
	/**
	 * Final and fixed at construction; mapService passes services through it for local devices, so
	 * the local branch needs it to be non-null.
	 */
	private final SimulatorBridgeConnection simulatorHandle;

	/**
	 * Both install entry points delegate to this field, so a device's install route never switches
	 * after it is constructed.
	 */
	private final AppInstaller installer;
	
	public SimulatorDevice2(DeviceInfoImpl deviceInfo) {
		super(deviceInfo);
		// The handler gets this device while the constructor is still running, before
		// simulatorHandle and installer have been assigned.
		this.locationControl = new MockLocationHandler(this);
		_log.info("Create simulator device with info: " + deviceInfo);
		// Null for remote devices, so every use of simulatorHandle sits behind an isRemote check.
		this.simulatorHandle = deviceInfo.isRemote() ? null : SimulatorConnectionFactory.getInstance().getConnection(getSerialNumber());
		// In the local branch createSimulatorControl returns the IosSimulatorControl singleton,
		// which the local installer keeps for its installs.
		installer = deviceInfo.isRemote() ? new RemoteAppInstaller(deviceInfo) :
				new SimulatorDevice(deviceInfo, createSimulatorControl());
	}

	/**
	 * Returns null for remote devices; every caller checks isRemote first.
	 */
	private IosSimulatorControl createSimulatorControl() {
		// Callers call this each time they need the control rather than caching it, so every local
		// call gets the singleton from getInstance.
		if (deviceInfo.isRemote()) {
			return null;
		}
		return IosSimulatorControl.getInstance();
	}

	/**
	 * Local path is idempotent: with an open agent nothing is re-initialised, so the simulator is
	 * not restarted here.
	 */
	@Override
	public synchronized void reboot() {


		// Initializes the simulator injector unless one is already open
		if (deviceInfo.isRemote()) {
			super.reboot();
			return;
		}
		if ((null != this.agent) && (!agent.closed())) {
			_log.trace("iOS simulator - injector already initialized");
			return;
		}
		_log.debug("iOS simulator - init injector");

		// Read on every injector init, so changing the flag takes effect at the next init, not on
		// an open injector.
		boolean showSimulatorNativeUI = ImageStudioConfiguration.getInstance().getBoolean(ProjectProperty.IOS_SIMULATOR_SHOW_NATIVE_UI);
		_log.debug("Show native simulator ui flag is: " +showSimulatorNativeUI);
		// The injector takes the inverse of the show-native-UI flag.
		final SimulatorInjector simulatorInjector = new SimulatorInjector(this, deviceInfo, !showSimulatorNativeUI, simulatorHandle);
		try {
			// Read fresh on each init and passed to init; the log gives the unit as milliseconds.
			int injectorSimulatorTimeoutInterval = ImageStudioConfiguration.getInstance().getInt(ProjectProperty.IOS_SIMULATOR_INIT_TIMEOUT_INTERVAL);
			_log.debug("Simulator injector init with timeout of " + injectorSimulatorTimeoutInterval + "[ms]");
			simulatorInjector.init(injectorSimulatorTimeoutInterval);
		} catch (Exception e) {
			// Any failure from init, including a timeout, is wrapped as UNKNOWN, and agent keeps
			// its earlier value.
			final String errorMsg = "Failed to init simulator injector: " + e.getMessage() +
					", try removing and adding the simulator again";
			_log.error(errorMsg, e);
			throw new InternalException(e, errorMsg, "UNKNOWN");
		}
		// The agent is replaced only after init succeeds, so a failed init leaves it as it was and
		// the next call retries.
		agent = simulatorInjector;
		// The click interval is re-read on every injector init, so a config change applies from
		// the next init.
		loadClickInterval();
		// Runs after agent is replaced, so the connection check sees the new injector: connected
		// gives Open, otherwise Ready.
		updateDeviceState();
		_log.debug("iOS simulator - injector initialization finished!");
	}

	/**
	 * Two states only; Offline is set elsewhere, by waitForBoot before shutting down.
	 */
	private void updateDeviceState() {
		if (isConnected()) {
			setState(DeviceStatus.Open);
		} else {
			setState(DeviceStatus.Ready);
		}
	}

	@Override
	public com.torlelin.device.AppInfo getPackageActivityDetail(String appLocation, boolean overwrite) {
		// overwrite is ignored; installApplication rejects URLs, installs regular files as
		// bundles, directories from disk, and otherwise looks the app up by location and tags.
		return installer.installApplication(appLocation);
	}

	@Override
	public com.torlelin.device.AppInfo findPackageActivity(String appLocation, boolean ignored1, String ignored2) {
		// Goes straight to installByBundle, skipping the URL check and the descriptor lookup that
		// installApplication does; the last two arguments are unused.
		return installer.installByBundle(appLocation);
	}

	@Override
	public List<String> listInstalledApps(boolean isListSystemApp) {
		if (deviceInfo.isRemote()) {
			return super.listInstalledApps(isListSystemApp);
		}
		_log.debug("iOS Simulators - get installed application  list from simulator " + getSerialNumber());
		Map<String, Object> options = new HashMap<>();
		// The flag travels to the simulator control under this key in an options map rather than
		// as a parameter.
		options.put("LIST_SYSTEM_APPLICATIONS", isListSystemApp);
		try {
			// Each AppInfo is reduced to its bundle id, keeping the order listApps returns; any
			// failure is wrapped as OPERATION_FAILURE.
			return createSimulatorControl().listApps(getSerialNumber(), options).stream().map(AppInfo::getBundleId).collect(Collectors.toList());
		} catch (Exception e) {
			String errorMsg = "iOS Simulator - failed to install application";
			_log.error("iOS Simulator - failed to install application  " + e.getMessage());
			throw new InternalException(e, errorMsg, "OPERATION_FAILURE");
		}
	}
	
	/**
	 * Static, so one value is shared by every simulator device; 750 until configuration overrides
	 * it.
	 */
	private static long clickIntervalMs = 750;
	
	
	/**
	 * Null or empty keeps the current value; a parse failure is logged and also keeps it, because
	 * assignment happens only after parsing succeeds. Zero or negative disables click waits.
	 */
	public static void loadClickInterval() {

		try {
			// Looked up through the configuration's getProperty3 by key rather than through a
			// ProjectProperty constant.
			String s = ImageStudioConfiguration.getInstance().getProperty3("simulator.click.time.interval");
			if (s == null || s.isEmpty())
			{
				// keep state
				return;
			}
			// Example: "1200" sets 1200 and logs a warning; "0" sets 0 and turns waits off with no
			// log; "abc" throws NumberFormatException, which is caught and leaves the old value.
			clickIntervalMs = Long.parseLong(s);
			// Only positive values are logged, so setting zero or a negative value leaves no log
			// line.
			if (clickIntervalMs > 0)
			{
				_log.warn("simulator.click.time.interval was set to: " + clickIntervalMs);
			}
		}
		catch (Exception e) {
			_log.error("Failed to parse simulator.click.time.interval",  e);
		}
	}

	
	/**
	 * The wait length comes from clickIntervalMs and lastClickTime. lastClickTime is not updated
	 * here.
	 */
	@Override
	public void waitBeforeClick() {
		// if <= 0 - no waits before clicks
		if (clickIntervalMs <= 0 )
			return;
		
		// Elapsed time since the last click, measured against the shared static interval, which is
		// the same for all simulator devices.
		long msecFromLastClick = System.currentTimeMillis() - lastClickTime;
		// Example: clickIntervalMs 750, last click 300 ms ago, so sleep 450 ms.
		if (msecFromLastClick < clickIntervalMs) {
			// must wait
			long toWait = clickIntervalMs - msecFromLastClick;
			// The sleep comes before the log, so the warning appears after the wait has ended; an
			// elapsed time at or above the interval skips both.
			Waiter.sleep(toWait);
			_log.warn("Sleeping before click: " + toWait);
			
		}
	}

	/**
	 * Uninstalls bundleId. Null or empty returns false; a local failure throws instead of
	 * returning false.
	 */
	@Override
	public boolean setBooleanFlag(String bundleId, boolean perserveState) {

		// Guava's check covers both null and "", the cases the method comment names.
		if(Strings.isNullOrEmpty(bundleId)){
			_log.warn("Ilegal  application was given to uninstall");
			return false;
		}
		_log.debug(
				"iOS Simulators - uninstall application from simulator " + getSerialNumber() + ", bundle ID: " + bundleId);
		// Closing the frontmost app happens before the remote branch, so both paths close it
		// first; the match ignores case.
		if (bundleId.equalsIgnoreCase(getForegroundApp())) {
			// applicationClose throws when it fails, so a failed close stops the uninstall before
			// either branch is reached.
			applicationClose(bundleId);
		}
		if (deviceInfo.isRemote()) {
			return super.setBooleanFlag(bundleId, perserveState);
		}

		try {
			// No extra options are passed; a failure is logged and rethrown rather than returning
			// false.
			createSimulatorControl().uninstallApplication(getSerialNumber(), bundleId, Collections.emptyMap());
		} catch (Exception e) {
			String errorMsg = "iOS simulator - failed to uninstall application " + bundleId + " from simulator "
					+ getSerialNumber();
			_log.error(errorMsg + ", " + e.getMessage());
			throw new InternalException(e, errorMsg, "OPERATION_FAILURE");
		}

		return true;
	}

	@Override
	public boolean applicationClose(String bundleId) {
		_log.debug(
				"iOS Simulators - close application on simulator " + getSerialNumber() + ", bundle ID: " + bundleId);

		try {
			// No remote check here, so both local and remote devices close apps through the
			// injector's UI automation.
			this.getInjector().getUiAutomation().killApp(bundleId);

		} catch (Exception e) {
			String errorMsg = "iOS simulator - failed to close application " + bundleId + " from simulator "
					+ getSerialNumber();
			_log.error(errorMsg + ", " + e.getMessage());
			throw new InternalException(e, errorMsg, "OPERATION_FAILURE");
		}
		return true;
	}

	@Override
	public boolean hasAllFeatures(Set<DeviceTag> features) {
		// A null set gives false, while an empty set gives true because containsAll of nothing is
		// true.
		if (null != features) {
			return deviceInfo.getTags().containsAll(features);
		}
		return false;
	}

	/**
	 * Monitoring calls on a simulator are no-ops.
	 */
	@Override
	public void setMonitorTestState(String arg0) {

	}

	@Override
	public String getDeviceModel() {
		// The image path depends only on device type and the remote flag; the other three flags
		// are fixed for simulators.
		return ImageStudioResources.getDeviceImagePath(this.getDeviceType(), this.getDeviceInfo().isRemote(), false,
				false, true);
	}

	@Override
	public boolean isEmulator() {
		return true;
	}

	@Override
	public boolean updateStatus(Object arg0, boolean arg1) {
		_log.error("iOS simulator - isManagedDevice always returns true");
		return true;
	}

	@Override
	public void disconnect() {
		_log.error("iOS simulator - disconnect not implemented!");
	}

	/**
	 * Returns true in both branches; a failed UIA connection check triggers a screen init and
	 * marks the device Open.
	 */
	@Override
	public boolean isReady() {
		boolean isListening = false;
		// When the UIA listener is not ready the screen is initialised and the state set to Open;
		// either branch then reports listening.
		boolean isUiaListenerReady = openScreen(UiPortRegistry.getProvider().createFactory(this));
		if (!isUiaListenerReady) {
			this.getDeviceState().initScreen(); // call init screen
			this.setState(DeviceStatus.Open);
			isListening = true;
		} else {
			isListening = true;
		}

		return isListening;
	}

	@Override
	protected boolean unlockDevice() {
		// Two double taps with a pause between them: 500 ms on version 11.0 or later, 1000 ms
		// below; the result is true whatever happens.
		getInjector().doubleTap();
		boolean isVersion11OrLater = this.isVersionAtLeast(11.0);
		Waiter.sleep(isVersion11OrLater ? 500 : 1000);
		getInjector().doubleTap();
		// do it again to ensure unlock
		return true;
	}

	@Override
	public boolean isAvailable() {
		if (deviceInfo.isRemote()) {
			return super.isAvailable();
		}
		// Locally, availability is always true without querying the simulator.
		_log.warn("iOS simulator - isUsbConnection always returns true");
		return true;
	}

	@Override
	public boolean isConfigured() {

		return true;
	}

	@Override
	public void startMonitor(String arg0) {

	}

	@Override
	public String stopMonitorAndExport() {
		return "";
	}

	@Override
	public void setMonitorDuration(long secondsDuration) {

	}

	@Override
	public boolean isFavorite() {
		_log.debug("iOS simulator - audio is not supported");
		return false;
	}

	@Override
	public boolean isUpdating() {
		if (deviceInfo.isRemote()) {
			return super.isUpdating();
		}
		_log.debug("iOS simulator - isDeviceConnected returns whether simulator is booted");
		try {
			// Whether the simulator control knows this serial; any exception from the query counts
			// as not present.
			return createSimulatorControl().hasDevice(getDeviceInfo().getSerialNumber());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Map<AppInfoKey, String> getWebValues() {
		if (deviceInfo.isRemote()) {
			return super.getWebValues();
		}
		// The simulator's UDID is stored under BUNDLE_IDENTIFIER, so the returned map holds that
		// single entry for local devices.
		final String simulatorId = this.getInjector().getUiAutomation().getDeviceUdid();
		final Map<AppInfoKey, String> result = new HashMap<>();
		result.put(AppInfoKey.BUNDLE_IDENTIFIER, simulatorId);

		return result;
	}

	@Override
	public boolean isWebReady() {
		return true;
	}

	@Override
	public void setNonInstrumented(boolean nonInstrument) {
		_log.debug("setNonInstrumentedEnabled empty implementation for Simulator device");
	}

	@Override
	public boolean waitForBoot(long rebootTimeout) {
		if (deviceInfo.isRemote()) {
			return super.waitForBoot(rebootTimeout);
		}
		IosSimulatorControl simulatorTool = createSimulatorControl();

		try {

			// Set first so the device reads Offline for the whole restart; if anything below
			// throws, it stays Offline and false is returned.
			setState(DeviceStatus.Offline);

			_log.debug("iOS simulator reboot - Start. Closing simulator");
			// reboot() below builds a new injector only when the current agent is null or closed.
			closeSimulatorConnections();

			_log.debug("iOS simulator reboot - shutting simulator down");
			// Shut down only after the connections close, so the injector and UI automation are
			// not talking to a simulator that is going away.
			simulatorTool.shutdownSimulator(getSerialNumber());

			// inject will cause simulator to boot and other stuff
			_log.debug(
					"iOS simulator reboot - initializing injector - will boot simulator and prepare it for UI automation");
			// reboot is synchronized and, with the injector closed, builds and inits a new one,
			// which also boots the simulator and sets Open or Ready.
			reboot();

			_log.debug("iOS simulator reboot - Ended");

			return true;
		} catch (Exception e) {
			_log.error("iOS simulator reboot failed", e);
			return false;
		}

	}

	/**
	 * Closes the injector, the UI automation and the automation of this simulator
	 */
	public void closeSimulatorConnections() {
		if (deviceInfo.isRemote()) {
			return;
		}
		_log.debug("iOS simulator close connections - closing injector");
		// Skipped when no injector exists, so this is harmless before the first reboot.
		Optional.ofNullable(getInjector()).ifPresent(IosInjector::close);

		_log.debug("iOS simulator close connections - closing UI automation");
		// getInjector is queried again after the close; UI automation is closed only if still
		// alive.
		Optional.ofNullable(getInjector()).map(IosInjector::getUiAutomation).filter(IosDevice::isAlive)
				.ifPresent(IosDevice::close);

		_log.debug("iOS simulator close connections - closing automation");
		// This only logs; the presence check closes nothing.
		if (!createSimulatorControl().isPresent(getSerialNumber())) {
			_log.warn("iOS simulator - didn't close automation for simulator: " + deviceInfo);
		} else {
			_log.debug("iOS simulator - automation did close");
		}
	}

	@Override
	public void closeDeviceAction() {
		// Simulators stay running when released.
		_log.debug("iOS simulator - not closed on release");
	}
	

	@Override
	public UIElement[] getUiElements(int only_visible, int GetSpaces, boolean sort_by_z, boolean align, DumpOptions ops, String[] ignoreElements) {

		// Local simulators use the default dump
		if (!deviceInfo.isRemote()) {
			// Local simulators dump elements through the superclass; remote ones use
			// dumpNonInstrumented, which takes only align, ops and ignoreElements.
			return super.getUiElements( only_visible, GetSpaces,  sort_by_z,  align,  ops,  ignoreElements); 
		}

		return dumpNonInstrumented(align, ops, ignoreElements);
		
	}

	/**
	 * This and the following operations throw for every simulator, local or remote.
	 */
	@Override
	public void startAudioPlay(String audioPath) {
		// Each of these methods throws UnsupportedOperationException at once, with no remote
		// branch.
		throw new UnsupportedOperationException(
				"startAudioPlay is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	protected void relaunchBrowser(boolean terminate) {
		throw new UnsupportedOperationException(
				"launchSimpleBrowserOnDevice is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void clearDeviceLog() {
		throw new UnsupportedOperationException(
				"clearDeviceLog is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public String getPerformanceCounter(String arg0) {
		throw new UnsupportedOperationException(
				"getCounterData is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public String formatCounter(String arg0, String arg1) {
		throw new UnsupportedOperationException(
				"getCounter is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public String getMonitorLog() {
		throw new UnsupportedOperationException(
				"getMonitorsSummary is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void setLabel(String arg0) {
		throw new UnsupportedOperationException(
				"monitoring app is not implemented for iOS Simulator Device");
	}

	@Override
	public StepReporter getCapabilities() {
		throw new UnsupportedOperationException(
				"getDeviceConnectivityMonitor is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public boolean isLocked() {
		throw new UnsupportedOperationException(
				"isDisplayConfigurationSupported is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public String getLog() {
		throw new UnsupportedOperationException(
				"getLog is not implemented for Ios Simulator, you might use StartLoggingDevice() and StopLoggingDevice()");
	}

	@Override
	public boolean isAudioPlaying() {
		throw new UnsupportedOperationException(
				"isAudioPlaying is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public boolean isAudioRecording() {
		throw new UnsupportedOperationException(
				"isAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void stopAudioPlay() {
		throw new UnsupportedOperationException(
				"stopAudioPlay is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public String getRecordingPath() {
		throw new UnsupportedOperationException(
				"stopAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void startAudioRecording(String audioPath) {
		throw new UnsupportedOperationException(
				"startAudioRecording is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void sendMultiGesture(int level, int durationMs, int maxRadius, int x, int y, int density, int angle) {
		throw new UnsupportedOperationException(
				"forceTouch is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void sendTouchDown(int x, int y) {
		throw new UnsupportedOperationException(
				"touchDown is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void sendTouchMove(int x, int y) {
		throw new UnsupportedOperationException(
				"touchMove is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void sendTouchUp(int x, int y) {
		throw new UnsupportedOperationException(
				"touchUp is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void touchUp() {
		throw new UnsupportedOperationException(
				"touchUp is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public void setTouchPoint(Point point) {
		throw new UnsupportedOperationException(
				"setLastTouchedDownAtPoint is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public Point getTouchPoint() {
		throw new UnsupportedOperationException(
				"getLastTouchedDownAtPoint is not implemented for com.torlelin.device.ios.IosSimulatorDevice");
	}

	@Override
	public com.torlelin.device.AppInfo getPackageActivityDetail(String arg0, boolean arg1, boolean arg2) {
		// The signing overloads of install always throw; simulator installs go only through the
		// two-argument getPackageActivityDetail and findPackageActivity.
		throw new UnsupportedOperationException(
				"install is not implemented for com.torlelin.device.ios.IosSimulatorDevice((final String applicationPath, final boolean sign, final boolean sign2))");
	}
	@Override
	public com.torlelin.device.AppInfo findPackageActivityDetail(String applicationPath, boolean sign, boolean sign2, String certificateFile) {
		throw new UnsupportedOperationException(
				"install is not implemented for com.torlelin.device.ios.IosSimulatorDevice(final String applicationPath, final boolean sign, final boolean sign2, final long id)");
	}

	@Override
	public Service mapService(Service service) {
		if (deviceInfo.isRemote()) {
			return super.mapService(service);
		}
		// The bridge maps a service for the local simulator; when it has no mapping (null) the
		// original service is returned unchanged.
		Service mappedService = simulatorHandle.getBridge(service);
		return (mappedService == null) ? service : mappedService;
	}

	@Override
	protected String mapHost(String ignore) {
		if (deviceInfo.isRemote()) {
			return super.mapHost(ignore);
		}
		// Local simulator services are reached on localhost whatever host is passed in; only
		// remote devices use the superclass mapping.
		return "localhost";
	}

}
