package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.MockLocationHolder;
import com.torlelin.device.ScreenRunModeListener;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.AndroidWebElement;
import com.torlelin.device.android.ImageProvider;
import com.torlelin.device.android.UiObject;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Ternary;

import java.awt.Dimension;

/**
 * Combines image capture, device control, mock location and screen run-mode callbacks into one
 * injector contract. Input, streaming, element lookup and lifecycle are declared here.
 */
public interface AutomatorInjector extends ImageProvider, AndroidDeviceControl, MockLocationHolder, ScreenRunModeListener {
	void close();

	void startStream(int quality, int rate, int port, int display, int skip, long timeout, boolean landscape, Dimension mSourceResolution);

	void configureStream(String host, int port, boolean isProxy);

	String getLog();

	void setDevicePath(String value);

	boolean checkRegion(int x, int y, boolean minusOne);

	void setWindowSize(int maxWidth);

	void setQuality(int quality);

	void setFrameSkip(int frameSkip);

	boolean isVisibleAt(int x, int y, boolean fullVisible);

	void sendTouchMove(int x, int y);

	String getManufacturer();

	/**
	 * By default shell commands are refused with OPERATION_FAILURE. An implementation that allows
	 * them must override this.
	 */
	@Override
	default public String runShell(String... cmd) {
		throw new InternalException(null, "Running adb via UiAutomator is not allowed", "OPERATION_FAILURE");
	}

	AndroidWebElement findElement(String by, String value, int index);

	void configure(boolean debugMode, boolean crossApp, int appTabIndex, int quality, int skipFrames);

	void setScreenRefreshFlag(boolean refreshFlag);

	void sendSwipe(int x, int y, int dx, int dy, int stepsNum);

	void setAutoRotate(boolean value);

	void stopBatteryMonitor();

	String getDeviceState();

	boolean resetLocationTo(String newLoc);

	@Override
	Ternary getAvailability();

	void tapAfter(int count, int delayBetweenTaps, long fingerId);

	void setScrollPosition(int x, int y);

	void sendTap(int x, int y, int fingerId);

	void sendTouchDown(int x, int y);

	UiObject[] findUiObjects(String selector, boolean firstMatch);

	void sendTouchUp(int x, int y);

	OperationResult getProperties(ViewNode node, String[] args);

	/**
	 * Kept alongside getProperties, which takes the same node and a property-name array.
	 */
	@Deprecated
	OperationResult getPropertiesLegacy(ViewNode node, String[] names);

	OperationResult getNodeInfo(ViewNode node, String[] names);

	OperationResult getNodeText(ViewNode node, String... propertyNames);

	void resetState();

	void releaseDevice();

	/**
	 * stopScreenMonitor and wakeScreen match the public methods of BaseAutomatorInjector. A
	 * subclass of it that implements this interface gets both without further code.
	 */
	void stopScreenMonitor();

	/**
	 * In BaseAutomatorInjector this throws OPERATION_FAILURE when no screen monitor is running.
	 */
	void wakeScreen();

	String getTitle();

	String getSource();

	boolean isUrlValid(String url);

	void setFlags(Boolean commandInjectionEnabled, boolean animationsEnabled);

	void restart();

	void setPackage(String defaultUiObjectSourcePackage);

	String getPackageName();

	void setBlockHandler(BlockInstractions blockInstractions);

	Dimension getResolution();

	Boolean isLocked();

	void setNamedFlag(String flagName, boolean value);

	boolean isAppSupported(String pkg);

	boolean isEnabled();

	void clearCache();

	void setDebugMode(boolean enabled);

	void setInjectorMode(String mode);

	Double getVersion();

}
