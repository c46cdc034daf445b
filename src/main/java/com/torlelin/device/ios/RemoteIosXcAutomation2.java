/*
 * Drives an iOS device remotely. Each action is forwarded, keyed by the device serial number, to
 * one of two agent clients: a devices service used mainly for connection checks, and an automation
 * service for gestures, typing, app control, dumps and alerts. Instances are built only through
 * create, which wraps them in a dynamic IosDevice proxy. The constructor opens both clients and
 * calls restartPlatform, which makes sure the remote XC connection exists and marks the device
 * alive; close marks it stopped. Several calls pick between two remote overloads by asking the
 * versionCheck callback, and the newer overloads carry dump-depth limits taken from custom or
 * configured traversal parameters.
 */
package com.torlelin.device.ios;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosAutomationService;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpOptionsBuilder;
import com.torlelin.device.ios.connection.DumpParameters;
import com.torlelin.device.ios.connection.IosDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.commands.ArgumentMap;

import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import org.apache.log4j.Logger;

public class RemoteIosXcAutomation2 implements IosDevice
{
	private static final Logger log = Logger.getLogger(RemoteIosXcAutomation2.class);
	private IosDevicesService devicesService = null;
	private IosAutomationService automationService = null;
	protected DeviceInfoImpl deviceInfo;
	private final String serialNumber;
	/**
	 * Holds whatever getDeviceScale returns for the device's model string, and is the value
	 * getScaleFactor returns.
	 */
	private final double dhmVersion;
	/**
	 * Called with the pair (11, 3) or (11, 5). A true answer selects the remote overload that
	 * takes extra arguments, and the unlock error message refers to this as the DHM version.
	 */
	private final BiFunction<Integer,Integer,Boolean> versionCheck;

	/**
	 * defaultTraversal is reloaded from settings on every dump-related call. customTraversal
	 * changes only through setDumpParameters.
	 */
	private DumpParameters defaultTraversal = new DumpParameters();
	private DumpParameters customTraversal  = new DumpParameters();
	/**
	 * False until restartPlatform completes, and set back to false by markStopped.
	 */
	private final AtomicBoolean alive = new AtomicBoolean(false);
	

	/**
	 * Only clears the local flag; no remote call is made.
	 */
	void markStopped() {
	    alive.set(false);
	}
	
	/**
	 * The constructor is private, so this is the only way to obtain an instance. Callers receive
	 * the proxy rather than the object itself, so every interface call passes through
	 * RemoteProxyInvocationHandler.
	 */
	static IosDevice create(DeviceInfoImpl deviceInfo, BiFunction<Integer,Integer,Boolean> versionCheck) {
		RemoteIosXcAutomation2 automation = new RemoteIosXcAutomation2(deviceInfo,versionCheck);
		RemoteProxyInvocationHandler remoteProxyInvocationHandler = new RemoteProxyInvocationHandler(automation);
		IosDevice iosDevice = (IosDevice) Proxy.newProxyInstance(IosDevice.class.getClassLoader(), new Class[] {IosDevice.class}, remoteProxyInvocationHandler);
		return iosDevice;
	}

	private RemoteIosXcAutomation2(DeviceInfoImpl deviceInfo, BiFunction<Integer,Integer,Boolean> versionCheck) {
		this.deviceInfo = deviceInfo;
		this.versionCheck = versionCheck;
		this.serialNumber = deviceInfo.getSerialNumber();
		// Computed before any connection attempt, so it is set even when connecting fails below.
		this.dhmVersion = getDeviceScale(deviceInfo.getIosModel().toString());
		try {
			log.info("Starting RemoteIosXcAutomation process...");
			String[] parts = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
			String agentHost = parts[0];
			int agentPort = Integer.parseInt(parts[1]);
			String cloudServerHost = parts[2];
			// Both clients use the same agent address, with a timeout argument of 60000 against
			// the 5000 the screen readers pass.
			devicesService = AgentManagementClientFactory.createIosService(agentHost, agentPort, cloudServerHost, 60000, deviceInfo.isSecured());
			automationService = AgentManagementClientFactory.createIosAutomationService(agentHost, agentPort, cloudServerHost, 60000, deviceInfo.isSecured());
			// Called on the object directly, not through the proxy, so the invocation handler does
			// not see this first call.
			restartPlatform();
		} catch(DeviceNeedsRecoveryException e) {
			// Rethrown unchanged so the caller sees it. Every other failure is only logged.
			throw e;
		} catch (Exception e) {
			// The constructor still completes after this catch, so create returns a proxy whose
			// alive flag is false and whose service fields point at the clients closed here.
			log.warn("could not create remote XC connection to device: " + deviceInfo.getSerialNumber(), e);
			if (devicesService != null) {
				AgentManagementClientFactory.closeClient(devicesService);
			}
			if (automationService != null) {
				AgentManagementClientFactory.closeClient(automationService);
			}
		}
	}

	@Override
	public void release() {
		// Delegates entirely to the devices service; nothing local is released.
		devicesService.verifyDeviceStable(serialNumber);
	}

	@Override
	public String restartPlatform() {
		log.info("Starting RemoteIosXcAutomation process...");
		// If the agent already reports an XC connection, cluster initialization is skipped. Either
		// way the device is then marked alive.
		boolean connectionAvailable = devicesService.isXCConnectionAvailable(deviceInfo.getSerialNumber());
		log.info("Is remote XC Connection alive: " + connectionAvailable);
		if (!connectionAvailable) {
			// The cluster client is looked up on the CloudServerClient singleton using that
			// singleton's own cluster name.
			String csClusterName = CloudServerClient.getInstance().getClusterName();
			CloudServerClient.getInstance().getClusterClient(csClusterName).makeSureIosDeviceInitialized(deviceInfo.getSerialNumber());
			log.info("Created remote XC connection to device: " + deviceInfo.getSerialNumber());
		}
		alive.set(true);
		// Always returns null; success shows through the alive flag instead.
		return null;
	}

	@Override
	public double getScaleFactor() {
		return this.dhmVersion;
	}

	@Override
	public String getDeviceSerialNumber() {
		return this.serialNumber;
	}
	
	@Override
	public boolean isAlive() {
	    return alive.get();
	}

	@Override
	public String getDeviceUdid() {
		return devicesService.getCurrentFrontMostApp(serialNumber);
	}

	@Override
	public void close() {
		try {
		    // The flag is cleared before the remote call, so isAlive reports false even if closing
		    // the connection throws.
		    markStopped();
			devicesService.closeXCConnection(serialNumber);
		} catch(Exception e) {
			log.warn("Could not close remote XC connection to device: " + deviceInfo.getSerialNumber(),e);
			// Both clients are released only when closing the XC connection fails. After a
			// successful close they remain open.
			if (devicesService != null) {
				AgentManagementClientFactory.closeClient(devicesService);
			}
			if (automationService != null) {
				AgentManagementClientFactory.closeClient(automationService);
			}
		}
	}

	@Override
	public String getVersion()
	{
		return automationService.getVersion(serialNumber);
	}

	@Override
	public void touch(int x, int y, boolean longTap) {
		automationService.click(serialNumber, x, y, longTap);
	}
	@Override
	public void touchAt(int x, int y, boolean longTap, int times, int millisBetween, int millisDuration) {
		automationService.repeatedClick(serialNumber, x, y, longTap, times, millisBetween, millisDuration);
	}

	@Override
	public void type(String text) {
		automationService.type(serialNumber, text);
	}

	@Override
	public void clearTextAt(Point target) {
		automationService.clearText(serialNumber, target);
	}

	@Override
	public String getKeyboardState() {
		// If versionCheck answers false for (11, 5), the interface's default implementation runs
		// instead of a remote call.
		if (versionCheck.apply(11, 5)) {
			return automationService.getKeyboardState(serialNumber);
		}
		return IosDevice.super.getKeyboardState();
	}

	@Override
	public void closeKeyboard() {
		automationService.closeKeyboard(serialNumber);
	}

	@Override
	public void toggleKeyboardConnection() {
		automationService.toggleKeyboardConnection(serialNumber);
	}

	@Override
	public void clearSafariCache() {
		automationService.clearSafariCache(serialNumber);
	}

	@Override
	public String dump(DumpOptions dumpOptions) {
		// Depth limits are added to a builder derived from the caller's options, and the built
		// options are then sent as JSON.
		DumpOptionsBuilder builder = dumpOptions.builderFromDumpOptions();
		applyDumpDepthSettings(builder);
		// Only the exact property value false removes element types; a missing or any other value
		// keeps the caller's setting. Calling equals on the literal also copes with a null
		// property.
		if ("false".equals(AppConfiguration.getInstance().getProperty("xcelement.type.include"))) {
			builder.setIncludeType(false);
		}
		return automationService.dump(serialNumber, builder.build().getAsJson());
	}

	@Override
	public void swipe(int startX, int startY, int endX, int endY, long durationMillis, boolean inertia, int perpendicularSwipe) {
		automationService.sendSwipe(serialNumber, startX, startY, endX, endY, durationMillis, inertia, perpendicularSwipe);
	}

	@Override
	public void longPress(int x, int y, long durationMillis) {
		automationService.longClick(serialNumber, x, y, durationMillis);
	}

	@Override
	public void setFlag(boolean landscape) {
		automationService.changeOrientation(serialNumber, landscape);
	}

	@Override
	public String getStatus(boolean landscape) {
		return automationService.getOrientation(serialNumber, landscape);
	}

	@Override
	public void pinch(Point first1, Point first2, Point second1, Point second2, long duration) {
		automationService.pinch(serialNumber, first1, second1, first2, second2, duration);
	}

	@Override
	public void runApp(String bundleId, int coordType, int rgbValue, int deviation, int resolution,
			String foregroundColor, String backgroundColor, boolean hasNativeScroll, boolean longPress, DumpOptions dumpOptions) {

		// Only the newer overload receives dump options. On the older path, dumpOptions is not
		// used at all.
		if (versionCheck.apply(11, 3)) {
			DumpOptionsBuilder builder = dumpOptions.builderFromDumpOptions();
			applyDumpDepthSettings(builder);
			automationService.select(serialNumber, bundleId, coordType, rgbValue, deviation, resolution, 
					foregroundColor, backgroundColor, hasNativeScroll, longPress, builder.build().getAsJson());
			return;
		}

		automationService.select(serialNumber, bundleId, coordType, rgbValue, deviation, resolution,
				foregroundColor, backgroundColor, hasNativeScroll, longPress);
	}
	
	@Override
	public void moveWheel(String wheelSpec, int coordType, int rgbValue, int deviation, int resolution,
			String direction, int value, String wheelValue, DumpOptions dumpOptions) 
	{
		if (versionCheck.apply(11, 3)) {
			DumpOptionsBuilder builder = dumpOptions.builderFromDumpOptions();
			applyDumpDepthSettings(builder);
			automationService.movePickerWheelBy(serialNumber, wheelSpec, coordType, rgbValue, 
					deviation, resolution, direction, value, wheelValue, builder.build().getAsJson());
			return;
		}
		
		automationService.movePickerWheelBy(serialNumber, wheelSpec, coordType, rgbValue,
				deviation, resolution, direction, value, wheelValue);
	}
	
	@Override
	public String[] findElements(String locValue, int coordType, int accuracyOrRGBPattern, int deviation, int resolution, 
			int maxElements, DumpOptions dumpOptions) {
		
		if (versionCheck.apply(11, 3)) {
			DumpOptionsBuilder builder = dumpOptions.builderFromDumpOptions();
			applyDumpDepthSettings(builder);
			return automationService.getPickerValues(serialNumber, locValue, coordType, accuracyOrRGBPattern, deviation, 
					resolution, maxElements, builder.build().getAsJson());
		}
		
		return automationService.getPickerValues(serialNumber, locValue, coordType, accuracyOrRGBPattern, 
				deviation, resolution, maxElements);
	}

	@Override
	public void setQuality(int quality) {
		automationService.setImageQuality(serialNumber, quality);
	}

	@Override
	public String getDeviceTime() {
		return automationService.getDeviceTime(serialNumber);
	}

	@Override
	public void handleAllAlerts(Map<String, Object> dict) {
		automationService.handleAllAlerts(serialNumber, dict);
	}

	@Override
	public boolean didHandleAllAlerts(Map<String, Object> dict, DumpOptions dumpOptions) {
		if (versionCheck.apply(11, 3)) {
			DumpOptionsBuilder builder = dumpOptions.builderFromDumpOptions();
			applyDumpDepthSettings(builder);
			return automationService.didHandleAllAlerts(serialNumber, dict, builder.build().getAsJson());
		} else {
			return automationService.didHandleAllAlerts(serialNumber, dict);
		}
	}

	@Override
	public void setAlertsHandlingRules(Map<String, Object> rules) {
		automationService.setAlertsHandlingRules(serialNumber, rules);
	}

	@Override
	public void activateVoiceAssistance(String path) {
		automationService.activateVoiceAssistance(serialNumber, path);
	}

	@Override
	public void setImageRate(long rate) {
		// The narrowing cast keeps only the low 32 bits, so a rate outside the int range arrives
		// as a different number.
		automationService.setImageRate(serialNumber, (int) rate);
	}
	@Override
	public void clickVolume(boolean increaseVolume) {
		automationService.clickVolume(serialNumber, increaseVolume);
	}

	@Override
	public void clickVolumeDown() {
		automationService.clickPower(serialNumber);
	}
	
	@Override
	public Dimension getScreenSize() {
		return automationService.getScreenSize(serialNumber);
	}
		
	/**
	 * Returns true whenever the remote call returns normally. A failure reaches the caller as an
	 * exception, not as false.
	 */
	private boolean launch(String bundle, long timeoutMillis, Map<String, Object> dict, boolean relaunch, boolean shouldRetry) {
		automationService.launch(serialNumber, bundle, timeoutMillis, dict, relaunch, shouldRetry);
		return true;		
	}

	@Override
	public void launch(String bundle, long timeout, ArgumentMap args) {

		// relaunch is read from the argument map and passed unchanged on each attempt, alongside
		// the full map from toMap.
		boolean relaunch = args.getBoolean("relaunch");
		
		// the first attempt allows a retry, the second one does not
		for(int tries=1;tries>=0;tries--) {
			if(launch(bundle, timeout, args.toMap(), relaunch, tries>0)) { break; }
		}
	}

	@Override
	public void killApp(String bundleId) {
		automationService.killApp(serialNumber, bundleId);
	}

	@Override
	public String getFrontMostAppDisplayName() {
		return automationService.getFrontMostAppDisplayName(serialNumber);
	}

	@Override
	public void setImageScaleFactor(int value) {
		automationService.setImageScaleFactor(serialNumber, value);
	}

	@Override
	public void performGesture(String gestureName, int value) {
		automationService.performGesture(serialNumber, gestureName, value);
	}

	@Override
	public void resetConnection() {
		automationService.home(serialNumber);
	}

	@Override
	public void reset() {
		automationService.doubleHome(serialNumber);
	}

	@Override
	public String getDeviceName() {
		return automationService.getLocalWiFiAddress(serialNumber);
	}

	@Override
	public String executeCommand(Map<String, Object> map) {
		if (versionCheck.apply(11, 5)) {
			return automationService.unlock(serialNumber, map);
		}
		// Any device for which versionCheck answers false for (11, 5) gets this error instead of a
		// remote call.
		throw new InternalException(null, "Unlock is only supported for DHM version 11.5 or higher.", "INTERNAL_ERROR");
	}
	
	@Override
	public String getDeviceModel() {
		return automationService.getDeviceLockStatus(serialNumber);
	}

	@Override
	public boolean ping() {
		return devicesService.isXCConnectionAvailable(serialNumber);
	}

	@Override
	public void setDumpParameters(String customParameters)
	{
		// Once these parse as valid, they override the configured defaults on every later
		// dump-related call.
		customTraversal.parseParameters(customParameters);
	}

	// custom traversal parameters take precedence over the configured defaults
	private void applyDumpDepthSettings(DumpOptionsBuilder optionsBuilder) {
		// Reloaded on every call, so a settings change applies to the next dump. If neither
		// parameter set is valid, the builder gets no depth limits.
		defaultTraversal.loadFromSettings();
		if (customTraversal.isParametersValid()) {
			setTraversalLimits(optionsBuilder, customTraversal);
		} else if (defaultTraversal.isParametersValid()) {
			setTraversalLimits(optionsBuilder, defaultTraversal);
		}
	}

	private void setTraversalLimits(DumpOptionsBuilder dumpOptionsBuilder, DumpParameters parameters) {
		// Each limit is sent in string form under a fixed key; for example, a max depth of 50
		// becomes maxDepth with value "50".
		dumpOptionsBuilder.addParameter("maxDepth", "" + parameters.getMaxDepth());
		dumpOptionsBuilder.addParameter("maxArrayCount", "" + parameters.getMaxArrayCount());
		dumpOptionsBuilder.addParameter("maxChildren", "" + parameters.getMaxChildren());
		dumpOptionsBuilder.addParameter("traverseFromParentsToChildren", "" + parameters.getTraverseFromParentsToChildren());
	}
	
	@Override
	public String getLocation() {
		return automationService.getLocation(serialNumber);
	}
	
	@Override
	public boolean isDumpSupported() {
		return automationService.isGetLocationSupported(serialNumber);
	}

	@Override
	public void clearLocation() {
		automationService.enableGetLocation(serialNumber);
	}	
	
	@Override
	public Map<UiAutomatorDeviceProp, String> getDeviceProperties() {
		// Always throws; no properties are fetched over the remote connection.
		throw new InternalException(null, "Method getCarrierInfo() is not yet implemented for remote XCAutomation", "INTERNAL_ERROR");
	}

	 
}
