/*
 * Drives one iOS device through an agent object that is created lazily: most input and screen
 * methods first call reconnect, which finds or builds a bridge for the device's serial, creates
 * the agent, starts its reader and marks the device Open or Ready. Taps, drags and typed text
 * become touch, key and command calls on that agent, with landscape coordinates rotated first,
 * while screen grabs become snapshots that fall back to a disconnected picture. Shell work such as
 * reading properties and installing the on-device packages goes over SSH, through the bridge's
 * tunnel port when a bridge exists, and the tunnel is closed afterwards. The fields agent,
 * controlObject, mirrorWindow and running are shared by these paths, and close and disconnect
 * clear them so the next call rebuilds.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.InputController;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.android.adb.screen.injector.FrameListener;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.agent.appiphone.TouchRecorder;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.image.agent.iphone.iosbridge.PortType;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.utils.Callback;

import imagestudio.ImageStudioApp;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.app.controller.ApplicationController;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.imagestudio.model.FileUtils;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import systemobject.terminal.Prompt;

public class IosDevice extends IosDeviceController implements FrameListener {
    /**
     * Mirror window opened by isReady. reconnect re-attaches a new agent to it and disconnect
     * detaches it. setInstrumented and getAndroidScreen do nothing useful while it is null.
     */
    private IPhoneScreenWindow mirrorWindow = null;
    /**
     * Shared by all instances and loaded once by the static block. getScreen draws it when no
     * agent is available. It stays null if the resource cannot be read.
     */
    private static BufferedImage disconnectedImage = null;
    /**
     * Two pairs of package file names. deployAgent uses the 1.5-6 display server and the 1.1-22
     * HID support when iosNewer8 is true, and the other two otherwise. Each name is both a
     * classpath resource next to this class and the file name passed to dpkg on the device.
     */
    private static String displayServerPackage15 = "com.torlelin.displayserver_1.5-1_iphoneos-arm.deb";
    private static String hidSupportPackage10 = "ch.ringwald.hidsupport_1.0-1_iphoneos-arm.deb";
    private static String displayServerPackage16 = "com.torlelin.displayserver_1.5-6_iphoneos-arm.deb";
    private static String hidSupportPackage11 = "ch.ringwald.hidsupport_1.1-22_iphoneos-arm.deb";
    /**
     * Host that "usb" hosts resolve to in resolveHost. The static block replaces it with the
     * project property ios.bridge.host when that property is set.
     */
    private static String bridgeHost = "127.0.0.1";
    /**
     * Set true only after reconnect has started an agent's reader, and cleared by close.
     * updateStatus uses it to decide whether to reconnect.
     */
    private boolean running = false;
    /**
     * Login for the SSH sessions. The constructor replaces these defaults with the ios.user and
     * ios.password settings when they exist.
     */
    public String user = "root";
    private String password = "alpine";
    /**
     * Last image taken by getScreen. It is kept so that a later disconnected snapshot can show the
     * old screen with the disconnected picture drawn over its top-left corner.
     */
    private BufferedImage lastScreenImage = null;

    static {
        try {
            // A missing or unreadable resource only prints the trace, leaving the image null.
            disconnectedImage = ImageIO.read(IosDevice.class.getResourceAsStream("/imagestudio/resources/Disconnected.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String host = AppSettings.getInstance().getProject().getProperty("ios.bridge.host");
        if (host != null) {
            bridgeHost = host;
        }
    }

    /**
     * Depth-first search that returns the first directory whose name ends in ".app", or null when
     * none is found. It checks dir itself first, then its children in the order listFiles returns
     * them. Plain files are never descended into.
     */
    public static File findAppBundle(File dir) {
        if (dir.getName().endsWith(".app")) return dir;
        for (File item : dir.listFiles()) {
            if (item.isDirectory()) {
                File res = findAppBundle(item);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    public IosDevice(DeviceInfoImpl deviceInfo) {
        super(deviceInfo);
        // The device starts Offline. A non-usb host moves it to Unknown, which isOnline treats as
        // online. A device whose bridge is already found and connected then moves to Ready, so the
        // later rule overrides the earlier one.
        setState(DeviceStatus.Offline);
        if (getSetting("ios.user") != null) user = getSetting("ios.user");
        if (getSetting("ios.password") != null) password = getSetting("ios.password");

        if (!"usb".equals(deviceInfo.getHost())) {
            setState(DeviceStatus.Unknown);
        }
        if (deviceInfo.getSerialNumber() != null) {
            setControlObject(IosDeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber()));
            if (controlObject != null && ((DeviceBridge) controlObject).connected)
                setState(DeviceStatus.Ready);
        }
        System.err.println("Device created: " + deviceInfo);
    }

    /**
     * Any host beginning with "usb", in any case, is reached through the local bridge host, and
     * other hosts are returned unchanged. For example, "USB-1" gives bridgeHost and "device1"
     * gives "device1".
     */
    public static String resolveHost(String host) {
        if (host.toLowerCase().startsWith("usb")) {
            return bridgeHost;
        }
        return host;
    }

    @Override
    public String getPlatformName() {
        return "IOS";
    }

    @Override
    public boolean isOnline() {
        // Open, Ready and Unknown count as online; Offline and Error do not.
        if (getState() == DeviceStatus.Open || getState() == DeviceStatus.Ready || getState() == DeviceStatus.Unknown) return true;
        return false;
    }

    public boolean isConnected2() {
        return true;
    }

    @Override
    public boolean updateStatus(Object filter, boolean canRecover) {
        // The filter becomes the new bridge, and an existing agent is pointed at it. reconnect
        // only builds an agent when none exists, so with a live agent this call only rewires the
        // bridge.
        setControlObject(filter);
        if (agent != null) {
            ((IosDeviceAgent) agent).bridgeClient = (DeviceBridge) controlObject;
        }
        if (running) reconnect();
        return true;
    }

    @Override
    public void disconnect() {
        // The agent is closed before the field is cleared, and the window is detached so that it
        // stops using the closed agent.
        super.disconnect();
        if (((IosDeviceAgent) agent) != null)
            ((IosDeviceAgent) agent).close();
        setState(DeviceStatus.Offline);
        setControlObject(null);
        agent = null;
        if (mirrorWindow != null) mirrorWindow.attach(null, null);
    }


    @Override
    public void setInstrumented(boolean nativeMode) {
        // Without a mirror window, neither the window nor this device's nativeMode flag changes.
        if (mirrorWindow != null) {
            mirrorWindow.nativeMode = nativeMode;
            this.nativeMode = nativeMode;
        }
    }

    @Override
    public boolean isReady() {
        // If openScreen succeeds with a factory from the registry, the mirror window below is
        // never built.
        if (openScreen(UiPortRegistry.getInstance().createFactory(this))) {
            return true;
        }
        try {
            // When this check returns false, the device is marked Ready and the method returns
            // without building a window.
            if (!checkItunesForUsb(deviceInfo.getHost())) {
                setState(DeviceStatus.Ready);
                return true;
            }
            initWebkitIfSafari();
            setState(DeviceStatus.Open);
            mirrorWindow = new IPhoneScreenWindow(this);
            mirrorWindow.attach((IosDeviceAgent) agent, this);
            mirrorWindow.setTitle(deviceInfo.toString());
            setWindow(mirrorWindow);
            mirrorWindow.device = this;
            mirrorWindow.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
            // The window is shown unless the application runs in background mode without the
            // option to show windows there.
            mirrorWindow.setVisible(ImageStudioApp.backgroundMode == false || (ImageStudioApp.backgroundMode && ImageStudioApp.showWindowsInBackground));
            long sTime = System.currentTimeMillis();
            // wait up to 10 seconds for the mirror window to get its size
            while ((System.currentTimeMillis() - sTime) < 10000 && !mirrorWindow.sized) {
                Thread.sleep(200);
            }
        } catch (Exception e) {
            // Any failure while opening the window marks the device Error, yet the method still
            // loads the click interval and returns true.
            setState(DeviceStatus.Error);
        }
        loadClickInterval();
        return true;
    }

    @Override
    public void close() {
        super.close();
        closeWebkitClient();
        // Errors from closing the agent are swallowed, so the bridge, window and flags below are
        // still reset.
        if (((IosDeviceAgent) agent) != null) {
            try {
                ((IosDeviceAgent) agent).close();
            } catch (Throwable e) {
                System.out.println("Socket already closed");
            }
        }
        if ((DeviceBridge) controlObject != null) ((DeviceBridge) controlObject).close();
        mirrorWindow = null;
        agent = null;
        running = false;
    }

    @Override
    public void tap(String region, int size, int x, int y, int count, boolean noInertia, int duration) {
        // A zero count returns before any wait, reconnect or click-time mark.
        if (count == 0) return;
        waitBeforeClick();
        reconnect();
        try {
            // in landscape the coordinates are rotated into the device's portrait frame
            if (((IosDeviceAgent) agent).landscape) {
                // Example for a phone with screenWidth 320: a landscape tap at (400, 100) becomes
                // x = 320 - 100 = 220 and y = 400. An iPad uses screenHight instead of
                // screenWidth.
                int tmp = y;
                if (isIpad()) {
                    y = x;
                    x = ((IosDeviceAgent) agent).screenHight - tmp;
                } else {
                    y = x;
                    x = ((IosDeviceAgent) agent).screenWidth - tmp;
                }
            }
            for (int i = 0; i < count; i++) {
                // A duration of exactly 100 ms uses the agent's single click. Any other value
                // sends a touch begin, holds for that many milliseconds, then sends a touch end.
                // Each of the count repetitions does the same.
                if (duration != 100) {
                    ((IosDeviceAgent) agent).sendTouchBegin(x, y);
                    Thread.sleep(duration);
                    ((IosDeviceAgent) agent).sendTouchEnd(x, y);
                } else {
                    ((IosDeviceAgent) agent).onSingleClick(x, y);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        markClickTime();
    }

    @Override
    public void setMonitoring(String bundleId, boolean data, boolean url) {
        // The webkit client is closed before the agent starts monitoring the bundle. The app is
        // launched first only when url is true.
        reconnect();
        closeWebkitClient();
        try {
            if (url) launchApplication(bundleId);
            ((IosDeviceAgent) agent).startMonitoring(bundleId);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public  ArrayList<String> listZoneNames() {
        return null;
    }

    public int getElementCount() {
         return -1;
    }

    @Override
    public void selectElement(String region, int size) {
    
    }

    /**
     * Sends the bundle id to the agent as a raw string, then pauses for one second. An interrupt
     * during the pause is ignored.
     */
    @Override
    public void launchApplication(String bundleId) throws IOException {
        ((IosDeviceAgent) agent).sendRawString(bundleId);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void setZoneRectangle(String region, int size, int count, int location, int duration) {

    }

    @Override
    public void drag(int pressure, int startX, int startY, int endX, int endY, long duration) {
        waitBeforeClick();
        reconnect();
        try {
            // in landscape the coordinates are rotated into the device's portrait frame
            if (((IosDeviceAgent) agent).landscape) {
                // Both points are rotated the same way as in tap, and the end point gets its own
                // rotation by reusing tmp.
                int tmp = startY;
                if (isIpad()) {
                    startY = startX;
                    startX = ((IosDeviceAgent) agent).screenHight - tmp;
                    tmp = endY;
                    endY = endX;
                    endX = ((IosDeviceAgent) agent).screenHight - tmp;
                } else {
                    startY = startX;
                    startX = ((IosDeviceAgent) agent).screenWidth - tmp;
                    tmp = endY;
                    endY = endX;
                    endX = ((IosDeviceAgent) agent).screenWidth - tmp;
                }
                System.out.println(startX + "," + startY + "," + endX + "," + endY);
            }
            int i = 0;
            // Steps are truncated to whole pixels, so the moves can stop short of the end point.
            // For example, startX 0 and endX 105 give dx 10, moves at 0, 10, ..., 100, and the
            // final touch end at 105.
            int dx = (int) ((endX - startX) / 10.0);
            int dy = (int) ((endY - startY) / 10.0);
            ((IosDeviceAgent) agent).sendTouchBegin(startX, startY);
            // A positive pressure holds the finger still for that many milliseconds, both before
            // the moves and before lifting.
            if (pressure > 0) {
                try {
                    Thread.sleep(pressure);
                } catch (InterruptedException e) {
                }
            }
            // Eleven moves are sent, for i from 0 through 10, and each is followed by a pause of
            // duration / 10 milliseconds.
            while (i <= 10) {
                ((IosDeviceAgent) agent).sendTouchMove(startX + i * dx, startY + i * dy);
                try {
                    Thread.sleep(duration / 10);
                } catch (InterruptedException e) {
                }
                i++;
            }
            if (pressure > 0) {
                try {
                    Thread.sleep(pressure);
                } catch (InterruptedException e) {
                }
            }
            ((IosDeviceAgent) agent).sendTouchEnd(endX, endY);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        markClickTime();
    }

    /**
     * Runs command as one shell line over a fresh SSH session, adding a space and param when param
     * is non-empty. It then waits up to 30 seconds for the "#" prompt and returns the collected
     * output.
     */
    @Override
    public String getElementProperty(String command, String param) {
        IPhoneCommandSender sshSession = null;
        try {
            sshSession = openSshSession();
            Thread.sleep(1000);
            sshSession.sendString(command + (param != null && !param.isEmpty() ? (" " + param) : "") + "\r\n", false);
            sshSession.waitForPrompt(30000);
            String res = sshSession.getResult();

            sshSession.disconnect();
            return res;
        } catch (Exception e) {
            // On failure the session is closed and the error is reported, then a generic exception
            // replaces the cause.
            if (sshSession != null) sshSession.disconnect();
            ErrorReporter.getInstance().report(e);
         throw new RuntimeException("Failed to run command");
        } finally {
            // The bridge's SSH tunnel is closed on both the success and the failure path.
            if ((DeviceBridge) controlObject != null)
                ((DeviceBridge) controlObject).closeBridge(PortType.ssh, getHost());
        }
    }

    @Override
    public void sendText(String text, String type, int modifiers, boolean repeat, int delay, int sleep) {
        // Empty text does nothing, not even a reconnect.
        if (text.isEmpty()) return;
        reconnect();
        // A "{event:name}" text replays a recorded event file instead of typing, and the match is
        // case-insensitive. For "{event:login}", the substring from index 7 up to the last
        // character gives "login", which is read from events/login.event in the project directory.
        if (text.toLowerCase().startsWith("{event:")) {
            String eventName = text.substring(7, text.length() - 1);
            File eventsDir = new File(AppSettings.getInstance().getProject().getProjectDir(), "events");
            File file = new File(eventsDir, eventName + ".event");
            try {
                // The canonical path check rejects names that resolve outside the events folder,
                // such as ones containing "../", with the same not-found message as a missing
                // file.
                if (!isInsideFolder(eventsDir, file)) throw new RuntimeException("File: " + file.getAbsolutePath() + " is not found");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (!file.exists()) throw new RuntimeException("File: " + file.getAbsolutePath() + " is not found");
            try {
                TouchRecorder.getInstance().replayEvents(file, agent);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        // Tokens are matched on the lower-cased copy, so "{HOME}" works like "{home}". Ordinary
        // characters are sent from the original text to keep their case.
        String temp = text.toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            try {
                // Every character position, including the start of each token, waits 200 ms first.
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                // A character with this value is skipped without sending anything and without the
                // sleep after it.
                if (text.charAt(i) == 65535) continue;
                if (temp.startsWith("{power}", i)) {
                    ((IosDeviceAgent) agent).pressLock();
                    if (delay > 0) Thread.sleep(delay);
                    ((IosDeviceAgent) agent).releaseLock();
                    // Each token advances i by its length minus one, and the loop's i++ adds the
                    // last step. "{power}" is 7 characters, so i += 6 moves past it.
                    i += 6;
                } else if (temp.startsWith("{esc}", i)) {
                    i += 4;
                } else if (temp.startsWith(SpecialKey.WEB_BACK.keyText.toLowerCase(), i)) {
                    goBack();
                    i += SpecialKey.WEB_BACK.keyText.length() - 1;
                } else if (temp.startsWith("{home}{home}", i)) {
                    ((IosDeviceAgent) agent).pressHome();
                    ((IosDeviceAgent) agent).releaseHome();
                    ((IosDeviceAgent) agent).pressHome();
                    ((IosDeviceAgent) agent).releaseHome();
                    // The double-home token is tested before the single one because "{home}" is
                    // its prefix and would otherwise match first. Its 12 characters are skipped
                    // with i += 11.
                    i += 11;
                } else if (temp.startsWith("{home}", i)) {
                    ((IosDeviceAgent) agent).pressHome();
                    // A positive delay holds the button for that long, and a single home press
                    // also waits one second after release.
                    if (delay > 0) Thread.sleep(delay);
                    ((IosDeviceAgent) agent).releaseHome();
                    i += 6 - 1;
                    Thread.sleep(1000);
                } else if (temp.startsWith("{landscape}", i)) {
                    ((IosDeviceAgent) agent).setLandscape(true);
                    // The landscape and portrait tokens end the whole call, so any text after them
                    // is not sent.
                    Thread.sleep(200);
                    return;
                } else if (temp.startsWith("{portrait}", i)) {
                    ((IosDeviceAgent) agent).setLandscape(false);
                    Thread.sleep(200);
                    return;
                } else if (temp.startsWith("{bksp}", i)) {
                    ((IosDeviceAgent) agent).sendKey('\b');
                    i += 5;
                } else if (temp.startsWith("{show_notification}", i)) {
                    ((IosDeviceAgent) agent).sendCommand(IosCommand.ShowNotificationCenter, null, true);
                    i += "{show_notification}".length() - 1;
                } else if (temp.startsWith("{hide_notification}", i)) {
                    ((IosDeviceAgent) agent).sendCommand(IosCommand.HideNotificationCenter, null, true);
                    i += "{hide_notification}".length() - 1;
                } else if (temp.charAt(i) == 8) {
                    ((IosDeviceAgent) agent).sendKey('\b');
                } else if (temp.startsWith("{enter}", i)) {
                    ((IosDeviceAgent) agent).sendKey('\n');
                    i += 6;
                } else if (temp.startsWith("{closekeyboard}", i)) {
                    stopAll();
                    // "{closekeyboard}" calls stopAll. Raw characters 8 and 10 in the text are
                    // sent as backspace and newline keys, just like the {bksp} and {enter} tokens.
                    i += 14;
                } else if (temp.charAt(i) == 10) {
                    ((IosDeviceAgent) agent).sendKey('\n');
                } else {
                    ((IosDeviceAgent) agent).sendKey(text.charAt(i));
                }
                // The sleep argument is a pause after each sent item. Any failure stops the typing
                // and is rethrown.
                if (sleep > 0) Thread.sleep(sleep);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The base path gets a trailing separator before the prefix test, so a sibling such as
     * "events2/x" is not taken as being inside "events".
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    @Override
    public Snapshot getScreen(boolean noScale) {
        reconnect();
        // Without an agent, the last real frame is reused with the disconnected picture painted
        // onto it, which changes that cached image in place. With no earlier frame, the picture
        // alone is returned.
        if (agent == null) {
            if (lastScreenImage != null) {
                lastScreenImage.getGraphics().drawImage(disconnectedImage, 0, 0, null);
                return new Snapshot(lastScreenImage, -1, deviceInfo.toString());
            } else {
                return new Snapshot(disconnectedImage, -1, deviceInfo.toString());
            }
        }
        try {
            Snapshot ret = new Snapshot(((IosDeviceAgent) agent), noScale, 500);
            lastScreenImage = ret.image;
            return ret;
        } catch (Exception e) {
            // That internal error type passes through unwrapped, while other failures are wrapped
            // in a RuntimeException.
            if (e instanceof SeeTestInternalError) throw ((SeeTestInternalError) e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing while an agent exists. Otherwise it builds an agent from the device's host and
     * info, wires in the bridge, and starts its reader. If any step fails, the agent is closed and
     * cleared, so the next call tries again from scratch.
     */
    public void reconnect() {
        if (agent == null) {
            if ((DeviceBridge) controlObject == null)
                setControlObject(IosDeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber()));
            // In that cloud mode, a remote device with no bridge, or with a local one, gets a new
            // bridge aimed at its remote address. The text before the colon is the host and the
            // text after it is the port number.
            if (com.torlelin.image.agent.cloud.CloudDevice.CLOUD_MODE == com.torlelin.image.agent.cloud2.StateConstants.STATE_1 && this.getDeviceInfo().isRemote()) {
                if ((DeviceBridge) controlObject == null || ((DeviceBridge) controlObject).isLocal()) {
                    String[] split = getDeviceInfo().getRemoteAddress().split(":");
                    String host = split[0];
                    int port = Integer.parseInt(split[1]);
                    DeviceBridge bridge = new DeviceBridge(0, 0, deviceInfo.getSerialNumber(), 0, Boolean.FALSE);
                    bridge.setAddress(host, port);
                    setControlObject(bridge);
                }
            }
            agent = new IosDeviceAgent(deviceInfo.getHost(), deviceInfo);
            ((IosDeviceAgent) agent).putInjector("device", this);
            ((IosDeviceAgent) agent).bridgeClient = (DeviceBridge) controlObject;
            // Only the model parsed as iPad2_1 sets the agent's ipad2 flag.
            if (DeviceModel.parse(deviceInfo.getModel()) == DeviceModel.iPad2_1) ((IosDeviceAgent) agent).ipad2 = true;
            try {
                // A failed reader start is retried once after closing the agent. A second failure
                // falls through to the outer handler.
                try {
                    ((IosDeviceAgent) agent).startReader();
                } catch (Exception e) {
                    ((IosDeviceAgent) agent).close();
                    ((IosDeviceAgent) agent).startReader();
                }
                if (mirrorWindow != null) mirrorWindow.attach((IosDeviceAgent) agent, this);
                // A visible window makes the device Open; otherwise it becomes Ready.
                if (isWindowVisible()) {
                    setState(DeviceStatus.Open);
                } else {
                    setState(DeviceStatus.Ready);
                }
                running = true;
            } catch (Exception e) {
                ((IosDeviceAgent) agent).close();
                agent = null;
                // A missing port on the device is reported with a message saying the on-device
                // agent is not running. Other errors are wrapped as they are.
                if (e instanceof PortNotFoundOnDeviceException)
                    throw new RuntimeException("It looks like as if the jailbroken agent is not running on this device.\nPlease check that SSH is installed on the device and re-deploy the agent.");
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Installs the two device packages over SSH and reboots the device, reporting seven status
     * steps, numbered 0 through 6, against a progress maximum of 6. A cancel seen between stages
     * returns at once, and the finally block still closes the session and the bridge's SSH tunnel.
     */
    public void deployAgent(Callback cb, boolean iosNewer8) {
        int step = 0;
        IPhoneCommandSender cmdSender = null;
        try {
            if (cb != null) {
                if (cb.isCancelled()) return;
                cb.setProgress(step, 6);
                cb.setStatusText(step++, "Connecting...");
            }
            try {
                cmdSender = openSshSession();
            } catch (Exception e) {
                // A failed SSH connection is reported and the method returns quietly, without the
                // exception that the later steps throw.
                ImageStudioHelpers.reportError(e.getMessage(), "iPhone Connect Error");
                e.printStackTrace();
                return;
            }

            Thread.sleep(1000);

            if (cb != null) {
                if (cb.isCancelled()) return;
                cb.setStatusText(step++, "Check for previous installation");
            }

            // Creating the directory and changing into it lets the later dpkg commands use bare
            // package file names. The output of both commands is read and dropped.
            cmdSender.sendString("mkdir /experitest\r\n", false);
            cmdSender.waitForPrompt(10000);
            cmdSender.getResult();
            Thread.sleep(1000);
            cmdSender.sendString("cd /experitest\r\n", false);
            cmdSender.waitForPrompt(10000);
            cmdSender.getResult();
            Thread.sleep(1000);


            if (cb != null) {
                if (cb.isCancelled()) return;
                cb.setStatusText(step++, "Deploy package");
            }
            Connection conn = cmdSender.getConnection();
            SCPClient scp = conn.createSCPClient();
            // The temporary file only locates the system temp folder. Each package is extracted
            // there under its own name and copied to the device with mode 0600, then the local
            // copies are deleted.
            File infile = File.createTempFile("infile", "deb");
            File deb = new File(infile.getParentFile(), iosNewer8 ? displayServerPackage16 : displayServerPackage15);
            FileUtils.saveInputStreamToFile(getClass().getResourceAsStream("/com/torlelin/image/agent/iphone/" + (iosNewer8 ? displayServerPackage16 : displayServerPackage15)), deb);
            scp.put(deb.getAbsolutePath(), deb.length(), "/experitest", "0600");
            File hidDeb = new File(infile.getParentFile(), iosNewer8 ? hidSupportPackage11 : hidSupportPackage10);
            FileUtils.saveInputStreamToFile(getClass().getResourceAsStream("/com/torlelin/image/agent/iphone/" + (iosNewer8 ? hidSupportPackage11 : hidSupportPackage10)), hidDeb);
            scp.put(hidDeb.getAbsolutePath(), hidDeb.length(), "/experitest", "0600");
            deb.delete();
            hidDeb.delete();
            infile.delete();

            if (cb != null) {
                if (cb.isCancelled()) return;
                cb.setStatusText(step++, "Uninstall existing package");
            }

            // Both packages are removed first with their output ignored, so a missing earlier
            // install does not stop the deploy.
            cmdSender.sendString("dpkg -r com.torlelin.displayserver\r\n", false);
            cmdSender.waitForPrompt(10000);

            Thread.sleep(1000);
            cmdSender.getResult();

            cmdSender.sendString("dpkg -r ch.ringwald.hidsupport\r\n", false);
            cmdSender.waitForPrompt(10000);
            Thread.sleep(1000);

            cmdSender.getResult();

            if (cb != null) {
                if (cb.isCancelled()) return;
                cb.setStatusText(step++, "Install package");
            }

            // HID support is installed before the display server, and only the display server's
            // output is inspected.
            cmdSender.sendString("dpkg -i " + (iosNewer8 ? hidSupportPackage11 : hidSupportPackage10) + "\r\n", false);
            cmdSender.waitForPrompt(10000);
            Thread.sleep(1000);
            cmdSender.getResult();


            Thread.sleep(3 * 1000);
            cmdSender.sendString("dpkg -i " + (iosNewer8 ? displayServerPackage16 : displayServerPackage15) + "\r\n", false);
            cmdSender.waitForPrompt(10000);
            Thread.sleep(1000);
            String res = cmdSender.getResult();
            Thread.sleep(3 * 1000);
            // A message that mobile substrate is missing becomes its own error. Otherwise, any
            // "error" or "failed" in the output, in any case, fails the deploy.
            if (res != null && res.contains("Package mobilesubstrate is not installed")) {
                throw new Exception("Please install mobile substrate package on the device");
            }

            if (res.toLowerCase().contains("error") || res.toLowerCase().contains("failed")) {
                throw new Exception("Deploy agent failed: " + res);
            }

            if (cb != null) {
                if (cb.isCancelled()) return;
                cb.setStatusText(step++, "Reboot");
            }

            cmdSender.sendString("cd /sbin\r\n", false);
            cmdSender.waitForPrompt(10000);
            cmdSender.getResult();
            Thread.sleep(2000);
            // The reboot command is sent without waiting for a prompt. Clearing cmdSender
            // afterwards keeps the finally block from disconnecting a second time.
            cmdSender.sendString("reboot\r\n", false);
            Thread.sleep(2000);
            cmdSender.disconnect();
            cmdSender = null;
            if (cb == null) return;
            if (cb.isCancelled()) return;
            cb.setStatusText(step++, "Done");
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            throw new RuntimeException("Failed to deploy application");
        } finally {
            if (cmdSender != null) cmdSender.disconnect();
            if ((DeviceBridge) controlObject != null) ((DeviceBridge) controlObject).closeBridge(PortType.ssh, getHost());
        }
    }

    @Override
    public boolean accept(String serialNumber) {
        // Serial numbers starting with "ios:" in any case are accepted, and null is rejected.
        if (serialNumber != null && serialNumber.toLowerCase().startsWith("ios:"))
            return true;
        return false;
    }

    /**
     * Forwards its arguments in order to sendText with delay -1 and sleep 0. As a result, name is
     * parsed for tokens like any typed text, and the key hold delays are skipped.
     */
    public void launchApp(String name, String param, int moreParams, boolean send) {
        sendText(name, param, moreParams, send, -1, 0);
    }

    @Override
    public Dimension getScreenBoundsSize() {
        if (agent != null) {
            return ((IosDeviceAgent) agent).getPreferredSize();
        }
        return null;
    }

    @Override
    public Originator getOriginator() {
        return Originator.IPHONE;
    }

    /**
     * The caller owns the returned session and must disconnect it, and the callers in this class
     * also close the bridge's SSH tunnel afterwards.
     */
    private IPhoneCommandSender openSshSession() {
        // Without a bridge the default SSH port is used; with a bridge, its tunnel port for this
        // host is used.
        int port = PortType.ssh.port;
        if ((DeviceBridge) controlObject != null) {
            port = ((DeviceBridge) controlObject).getTunnelPort(PortType.ssh, getHost());
        }
        IPhoneCommandSender sshSession = new IPhoneCommandSender(resolveHost(deviceInfo.getHost()), user, password, -1, -1, false, port);
        // A command counts as finished when the "#" shell prompt appears, and waitForPrompt relies
        // on this.
        Prompt promt = new Prompt();
        promt.setCommandEnd(true);
        promt.setPrompt("#");
        ArrayList<Prompt> prompts = new ArrayList<Prompt>();
        prompts.add(promt);
        sshSession.setPrompts(prompts);
        try {
            sshSession.connect();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Output collected during the first two seconds after connecting is read and printed
        // before the session is returned.
        sshSession.waitForPrompt(2000);
        System.out.println(sshSession.getResult());
        return sshSession;
    }

    public InetSocketAddress createForwardAddress(int port, int reconnectCount, String serial) {
        return null;
    }

    @Override
    public String getDeviceLog(long id) {
        throw new RuntimeException("This operation is not supported on this device.");
    }

    @Override
    public void clearAllSms() {
        throw new RuntimeException("This operation is not supported on this device.");
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.IOS;
    }

    @Override
    public boolean applicationClose(String packageName) {
        // The package name goes to the agent as a raw string, the same call that launchApplication
        // uses. An IOException gives false.
        reconnect();
        try {
            ((IosDeviceAgent) agent).sendRawString(packageName);
            return true;
        } catch (IOException e) {
            //ignore
            return false;
        }
    }

    @Override
    public boolean isLandscape() {
        // Reconnects first so that the landscape flag comes from a live agent.
        reconnect();
        return ((IosDeviceAgent) agent).landscape;
    }

    @Override
    public void onFrame(Dimension imageSize, BufferedImage image, boolean needToGetSize) {

    }

    /**
     * Monitoring of browserBundle starts either way, but the browser is launched only when enabled
     * is true.
     */
    @Override
    protected void relaunchBrowser(boolean enabled) {
        setMonitoring(browserBundle, false, enabled);
    }

    public IphoneAgent getInjector() {
        return (IosDeviceAgent) agent;
    }

    @Override
    public void setLandscape(boolean enabled) {

    }

    @Override
    public ScreenImagePanel getAndroidScreen() {
        if (mirrorWindow == null) return null;
        return mirrorWindow.getScreenPanel();
    }

    @Override
    public Object getControlObject() {
        return (DeviceBridge) controlObject;
    }

    public boolean isConfigured() {
        return true;
    }

    public boolean pinch(boolean out, int hold, int x, int y) {
        throw new RuntimeException("pinch is not supported on this device");
    }

    public void onBrowserLost() {
    }

    /** Reconnects to the device. */
    @Override
    public void reboot() {
        // An existing agent makes this call do nothing, so no reboot is sent to the device.
        reconnect();
    }

    public String getDevicePrefix() {
        return "ios:";
    }

    @Override
    public String[] getDeviceLogLines(long id) {
        return null;
    }

    @Override
    public SocketDeviceBase getAgent() {
        return agent;
    }

    /**
     * A key event goes to the device through the agent.
     */
    @Override
    public boolean sendKey(KeyEvent e) {
        // No reconnect happens here, so this relies on an agent created by an earlier call.
        return ((IosDeviceAgent) agent).sendKey(e);
    }

}
