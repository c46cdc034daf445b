package com.torlelin.device.android;

import com.torlelin.cloudagent.device.ScreenListener;
import com.torlelin.device.AutomatorKey;
import com.torlelin.device.DeviceMonitorInterface;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.app.DeviceAppBlockEventListener;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.R;
import com.torlelin.utils.Ternary;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

/**
 * Its screen, monitor, listener, app-state and orientation methods match the same-named methods on
 * UiAutomatorScreenMonitor.
 */
public interface UiAutomatorDevice2 {

    boolean clickElement(String locator);

    String getVersion();

    String getStatus();

    void terminate();

    void restart();

    boolean click(int x, int y);

    boolean longClick(int fromX, int fromY, long milSec);

    boolean pressAndHold(int fromX, int fromY, long milSec);

    boolean touchDown(int fromX, int fromY);

    /**
     * The overloads without doubleClick sit beside these; callers pick per gesture.
     */
    boolean touchDown(int fromX, int fromY, boolean doubleClick);

    boolean touchUp(int fromX, int fromY);

    boolean touchUp(int fromX, int fromY, boolean doubleClick);

    boolean touchMove(int toX, int toY);

    boolean touchMove(int toX, int toY, boolean doubleClick);

    String dumpWindowHierarchy();


    void pinch(Point upperLeft, Point upperRight, Point bottomLeft, Point bottomRight,
            int milSec);

    boolean swipe(int fromX, int fromY, int toX, int toY, long steps);

    boolean drag(long pressTime, int fromX, int fromY, int toX, int toY,
				  long moveSteps, boolean isReleaseAfterDrag, Dimension secondFinger);

    Rectangle findElementBounds(String type, String trackOn, int usePartialMatch,
                boolean onlyCompleteElement, boolean onlyIfSelectedState,
                String typeAndIdentifier);

    boolean typeText(String text);


    boolean pressKey(AutomatorKey key, boolean meta, int repeat);

    boolean isReady();

    UiObject[] findObjects(String hierarchicalLocator, boolean dryRun);

    boolean perform(R e2r);

    void waitForIdle();

    void zoom(boolean in, boolean impl, int xOrdY,int time_milSec, int pixelX);

    String runCommand(String... params);

	void loadScript(String fullScreeCode, int loadTimeout, boolean isLocal);

	void setBlockInstractions(BlockInstractions blockInstractions);

	void setAppBlockListener(DeviceAppBlockEventListener listener);

	void setBatteryMonitor(boolean b);

	void stopBatteryMonitor();


	String getInfo();

	OperationResult findImage(String image,int original_width,int original_height,int min_height,int max_height,String is_vertical);

	OperationResult matchImage(String grayScale, int exactMatch, int accuracy, int maxRetries, int displacement,String returnMap);

	OperationResult findByLocation(String location, String containMap, String distancesMap, String offsets);

	OperationResult clickText(String text, String useCenterOffset, String clickWait, String clickPause, String isRegex);

	boolean sendKeyEvent(KeyEvent keyEvent);

	void setQuality(int q);

	void setFlag(int flag);

	void setDelay(int t);

	void setTimeout(int t);

	void setDebugMode(boolean d);

	String getProperty(UiAutomatorDeviceProp property);

	void setProperty(String propName, boolean val);

	boolean isPropertyEnabled(String propName);

	void addMonitor(DeviceMonitorInterface monito);

	void removeMonitor(DeviceMonitorInterface monitor);

	void addScreenListener(ScreenListener screenListener);

	void removeScreenListener(ScreenListener screenListener);

	boolean hasScreenListeners();

	Dimension getScreenSize();

	void setTakeScreenShot(boolean taKEsCreeenShot);

	boolean isTakingScreenShot();

	void setScreenMode(ScreenRunMode mode);

	String getRestrictActivity();

	String getFocusedWindow();

	Ternary getKeyboardState();

	String getCurrentApp();

	String getCurrentActivity();

	int getOrientation();

	boolean hasWatchedItem(ForwardListener listener);

	void addWatchedItem(ForwardListener listener);

	}
