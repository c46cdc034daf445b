/*
 * Declares the contract that every device object offers on top of ScreenshotSource: lifecycle
 * (init, refresh, reset, close, restart, reboot), session and state access, element and text
 * lookup, input through clicks, keys and selection, and screen geometry and orientation. It also
 * covers licences, logs, properties and audio playback and recording. Only supportsNodes has a
 * body here, so each implementation supplies all other behaviour and any call order it needs.
 * AndroidDevice extends this interface with Android-specific operations.
 */
package com.torlelin.device;

import com.torlelin.geometry.ElementBounds;
import com.torlelin.image.ScreenshotSource;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.elements.ElementArea;
import com.torlelin.imagestudio.ImageStudioListener;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseStatus;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.view.tree.UiDump;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.tuple.Pair;

public interface Device extends ScreenshotSource {
	void mockAuthentication(MockAuthenticationResponse response, int paramInt);

	void initDevice();

	void refreshState();

	void resetState();

	boolean isReady();

	DeviceSession getSession();

	boolean clickArea(Rectangle paramRectangle, ElementArea paramA,
			boolean paramBoolean);

	/**
	 * Two launch overloads: the second adds a long argument. AndroidDevice adds a five-argument
	 * form that returns the same LaunchResult.
	 */
	LaunchResult launch(String paramString, boolean paramBoolean);

	LaunchResult launch(String paramString,
			boolean paramBoolean, long paramLong);

	@Override
	boolean findText(String paramString, boolean paramBoolean);

	@Override
	DeviceType getDeviceType();

	/**
	 * The default accepts any node set, even an empty one, without looking at it. An
	 * implementation must override it to turn nodes down.
	 */
	default boolean supportsNodes(Set<DeviceNode> nodes) {
		return true;
	}

	@Override
	void runCommand(String paramString, ArgumentMap paramCommandParams);

	DeviceCategory getDeviceCategory();

	void close();

	void restart();

	StepLogger getStepLogger();

	DeviceConfig getDeviceConfig();

	DeviceInfo getDeviceInfo();

	double getScreenScale();

	ScreenHandle getScreenHandle();

	/**
	 * setState and getState form a pair over DeviceState; nothing in this interface ties them to
	 * any order of calls.
	 */
	void setState(DeviceState paramao);

	boolean checkElement(String paramString);

	boolean checkText(String paramString);

	boolean select(Object paramObject, boolean paramBoolean);

	DeviceState getState();

	boolean isConnected();

	void disconnect();

	Object getControlObject();

	boolean checkHealth() throws Exception;

	boolean isLocked();

	/**
	 * pause and resume are declared as a pair; what carries over between them is up to each
	 * implementation.
	 */
	void pause();

	void resume();

	String getFullName();

	InputListener getInputListener();

	boolean sendKey(KeyEvent paramKeyEvent);

	Object findElementAt(Point paramPoint,
			UiDump paramUiDump);

	boolean isKeyboardVisible();

	boolean isScreenOn();

	int getOrientation();

	boolean isPortrait();

	Object getElementAt(Point paramPoint);

	List<Object> getLicenses(boolean paramBoolean, ProgressReporter licenseUtil);

	int getPort();

	void setTimeout(long paramLong);

	long getTimeout();

	void setPortrait(boolean portrait);

	boolean isReserved();

	boolean release(boolean force);

	void refresh();

	boolean isBusy();

	void setTokenized(boolean tokenized);

	boolean isInitialized();

	String getModel();

	String getLog();

	String getDeviceProperty(String paramString);

	boolean isMonitoringCrashes();

	void setMonitorCrashes(boolean monitorCrashes);

	@Override
	boolean isAvailable();

	void setProperty(String paramString1, String paramString2);

	void clearLogs();

	boolean isAudioSupported();

	boolean isVideoSupported();

	InetAddress getAddress();

	boolean hasCapability(DeviceCapability capability);

	String getVersionName();

	UiDump getUiDump(long duration, long period);

	ElementBounds getBounds(Object element, UiDump tree, int alignment);

	boolean isRecording();

	boolean isStreaming();

	boolean isSupported(String paramString);

	Object getDriver();

	String getFeatureValue(ProjectProperty featureKey);

	boolean isStarted();

	void reboot();

	boolean isLocal();

	int getFeatureLevel(ProjectProperty paramFeatureKey);

	Object getNativeDriver();

	/**
	 * pressKey, keyDown and keyUp each take a HardwareKey and return a boolean, whereas sendKey
	 * takes an AWT KeyEvent.
	 */
	boolean pressKey(HardwareKey paramHardwareKey);

	boolean keyDown(HardwareKey paramHardwareKey);

	boolean keyUp(HardwareKey paramHardwareKey);

	void setStepLogger(StepLogger paramR);

	Pair<LicenseStatus, String> getLicense();

	void shutdownServices();

	int getApiLevel();

	void setListener(ImageStudioListener paraml);

	Lock getLock();

	UiDump getLastDump();

	int getScreenWidth();

	int getScreenHeight();

	int getScreenDensity();

	int getRotation();

	void setSuppressAlerts(boolean noSuppress);

	void setSuppressPopups(boolean noSuppress);

	/**
	 * Audio playback and recording each come as start/stop pairs, with matching queries
	 * isAudioPlaying and isAudioRecording.
	 */
	void startAudioPlay(String audioDevice);

	boolean isAudioPlaying();

	boolean isAudioRecording();

	void stopAudioPlay();

	String getAudioDevice();

	void setSpeaker(int speaker);

	void setVoiceSource(int voiceSource);

	boolean isAudioAvailable();

	void startAudioRecording(String recordingFile);

	Date getStartTime();

	void stopAudioRecording();

	String getNotes();

	void setNotes(String paramString);
}
