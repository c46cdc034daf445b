/*
 * Runs a live screen, input and app-control session for one iOS device. It talks over one of two
 * channels: a socket to an on-device agent that uses a small binary command protocol, or a
 * ScreenStream image feed paired with a UI automation session. connect(long) opens the socket
 * channel through an InstrumentationClient thread and then starts a ReaderWatchDog;
 * connect(PortType) opens the socket itself and sets the connected flag that connect(long) polls
 * for. When the socket channel fails in non-instrumented UI automation mode, the image feed takes
 * its place. Frames from either channel go through handleCapture, which updates the shared image,
 * size, orientation and readiness fields that getLanguage, touch clamping and device-model
 * detection read. Version, orientation, launch and app queries go through the device bridge and
 * return UTF-16 text; replies to socket queries arrive asynchronously into flag and value fields
 * that the waiting methods poll on this object's monitor.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.utils.Waiter;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.ImageSetting;
import com.torlelin.device.RemoteDeviceManager;
import com.torlelin.device.ScreenRateController;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.AppInfoEndpoint;
import com.torlelin.device.ListenerRegistry;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ios.CloudInstrumentsSession;
import com.torlelin.device.ios.DeviceModel;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.InstrumentsDevice;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.IosScreenImageReader;
import com.torlelin.device.ios.LegacyIosImageReader;
import com.torlelin.device.ios.ScreenStream;
import com.torlelin.device.ios.ScreenshotReader;
import com.torlelin.device.ios.UiAutomation;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.agent.iphone.IosDeviceModel;
import com.torlelin.image.agent.iphone.IphoneAgent;
import com.torlelin.image.agent.iphone.iosbridge.PortType;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.utils.OsUtils2;

import com.torlelin.device.DeviceInfoImpl;
import imagestudio.model.AppSettings;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Plugs into the iPhone agent hierarchy; the ScreenRateController contract is met by
 * setScreenRate, which turns run modes into socket frame-rate commands.
 */
public class IphoneInjector extends IphoneAgent implements ScreenRateController
{
  static Logger _log = Logger.getLogger(IphoneInjector.class);
  static long initialValue = 1L;
  /** Numbers the connection watchdog threads by name. */
  static int watchdogCounter = 0;
  /**
   * Maps view coordinates to device coordinates for touches sent over the socket; it starts as
   * UNKNOWN.
   */
  IosDeviceModel deviceModel = IosDeviceModel.UNKNOWN;
  /**
   * Set only by connect(PortType) once the socket has data; connect(long) waits on it and
   * getLanguage waits for frames only while it is true.
   */
  boolean connected = false;
  /**
   * touchDownX, touchDownY and touchDownTime are recorded by sendTouchBegin in UI automation mode
   * and read back by sendTouchEnd to choose between a tap and a swipe.
   */
  private int touchDownX;
  private int touchDownY;
  private long touchDownTime;
  /**
   * When true, openApplication, fetchInstrumentationVersion and readOrientation prefer the socket
   * protocol or force the bridge path.
   */
  boolean instrumentationEnabled = false;
  long lastFrameTime = -1L;
  boolean interruptRequested = false;
  private boolean nonInstrumented = false;
  DeviceInfoImpl deviceConfig = null;
  /**
   * dumpReceived and dumpData are filled outside getDump; getDump waits on this object until the
   * flag turns true and then clears it.
   */
  boolean dumpReceived = false;
  String dumpData = null;
  /**
   * orientation is held in degrees: 90 and 270 count as landscape, any other value as portrait, as
   * updateOrientationFlag decides.
   */
  boolean orientationRequested = false;
  boolean orientationReceived = false;
  int orientation = 0;
  DeviceBridge bridgeManager = null;
  /**
   * Starts at Integer.MAX_VALUE, so every "version greater than N" gate in this class passes until
   * a real version is stored by fetchInstrumentationVersion.
   */
  int instrumentationVersion = 2147483647;

  /**
   * -1 means a launch is pending; waitForLaunch polls until it turns non-negative and treats only
   * 1 as success. It is volatile because another thread writes it.
   */
  volatile int launchStatus = -1;

  Number[] sizeValues = new Number[2];
  Semaphore frameSemaphore = new Semaphore(0);
  /**
   * Handshake between handleCapture, which sets it for each frame, and getLanguage, which clears
   * it once it has handed out a snapshot.
   */
  AtomicBoolean imageReady = new AtomicBoolean(false);

  InstrumentationClient captureThread = null;
  ReaderWatchDog monitorThread = null;
  AtomicInteger frameCounter = new AtomicInteger(0);
  byte[] dataBuffer = null;
  /**
   * Sizes of the last captured frame. They are 0 until the first frame arrives and feed
   * getPreferredSize, detectDeviceModel and the swipe clamping in sendTouchEnd.
   */
  int screenWidth = 0; int screenHight = 0;

  int[] lookupTable = new int[28];

  /**
   * The base image that delta frames are XOR-merged into; a delta frame that arrives while this is
   * null is dropped and a full update is requested.
   */
  BufferedImage currentImage = null;
  int imageIndex = 0;
  boolean landscape = false;
  /**
   * Set by handleCapture and cleared by resetForAppsChange and close; waitForReady polls it.
   */
  boolean frameReceived = false;
  /**
   * Once close sets this, connect throws, so an injector cannot be reconnected after closing.
   */
  boolean closed = false;
  boolean inBackground = false;
  ScreenViewProvider parent;
  AbstractDevice device;
  /**
   * When this stream is alive, isTitanConnected is true, and touches, orientation and key input
   * switch from the socket to UI automation.
   */
  ScreenStream titanConnection;
  /**
   * Created lazily by getUiAutomation, which also replaces the session once it is no longer alive.
   */
  private InstrumentsDevice uiAutomation;
  boolean uiAutomationMode = false;
  /**
   * While true, getIn and getOut block in one-second sleeps instead of returning a stream.
   */
  volatile boolean reconnecting = false;

  boolean verboseLogging = false;
  /**
   * Read from the ios.reflection.debug setting at the end of each connect; the value is kept as is
   * when the setting is absent.
   */
  boolean reflectionDebug = false;

  /**
   * Only stores its arguments. No channel is opened until init or connect is called.
   */
  public IphoneInjector(DeviceInfoImpl deviceConfig, AbstractDevice device, ScreenViewProvider parent, boolean nonInstrumented, boolean uiAutomationMode, boolean verboseLogging)
  {
    this.device = device;
    this.deviceConfig = deviceConfig;
    this.parent = parent;
    this.nonInstrumented = nonInstrumented;
    this.uiAutomationMode = uiAutomationMode;
    this.verboseLogging = verboseLogging;
  }

  /**
   * Reads an unsigned 16-bit little-endian value: bytes 0x34, 0x12 give 0x34 + (0x12 << 8) =
   * 0x1234 = 4660.
   */
  public static int readShortLE(byte[] data, int offset) {
    int result = data[offset] & 0xFF;
    return result + ((data[offset + 1] & 0xFF) << 8);
  }

  /**
   * Big-endian encoding: 500 (0x000001F4) becomes {0x00, 0x00, 0x01, 0xF4}. Mixing >> and >>>
   * makes no difference here, because each result is cut to one byte.
   */
  private static byte[] intToBytes(int value) {
    byte[] data = new byte[4];

    data[0] = ((byte)(value >> 24));
    data[1] = ((byte)(value >>> 16));
    data[2] = ((byte)(value >>> 8));
    data[3] = ((byte)value);

    return data;
  }
  protected static int readIntLE(int[] data, int offset) {
    // Combines four int slots, each expected to hold one byte value from 0 to 255, as a
    // little-endian int: {1, 0, 0, 0} gives 1 and {0, 1, 0, 0} gives 256.
    return (data[(offset + 3)] << 24) + (data[(offset + 2)] << 16) + (data[(offset + 1)] << 8) + data[offset];
  }
  @Override
  public final boolean isLandscape() {
    return this.landscape;
  }

  @Override
  public final void init(long timeout) {
    connect(timeout);
  }

  /**
   * Order matters: stop the old capture thread, make sure a UI automation session exists if
   * needed, start a new InstrumentationClient, and only then wait for the connected flag and start
   * the watchdog.
   */
  public final void connect(long timeout)
  {
    if (this.closed) {
      throw new IllegalStateException("This injector was already closed.");
    }
    // Only raises the old thread's stop flag without joining it, so the old and new clients can
    // overlap briefly.
    if (this.captureThread != null) {
      this.captureThread.stop = true;
    }
    try
    {
      // The frontmost bundle id is read through the bridge before the UI automation session is
      // opened. After the session is up, that app is relaunched if the session reports a different
      // one in front.
      if ((this.uiAutomationMode) && ((this.uiAutomation == null) || (!this.uiAutomation.isAlive())))
      {
        String bundleID = null;
        try {
          bundleID = getAppInfo(AppInfoEndpoint.BUNDLE_IDENTIFIER);
        } catch (Exception e) {
          _log.warn("Could not retrieve frontmost application.", e);
        }
        boolean uiAutomationConnect = false;
        String errorMessage = null;
        try {
          InstrumentsDevice uiAutomation = getUiAutomation();
          if ((uiAutomation != null) && (uiAutomation.isAlive()))
            uiAutomationConnect = true;
        }
        catch (Exception e)
        {
          _log.error("Could not connection to ui automation - will close the injector.", e);
          errorMessage = e.getMessage();
        }
        // Without a live session, the whole injector is closed and the caller gets an
        // InternalException. The message adds a settings hint only when the cached OS version
        // string starts with "8.".
        if (!uiAutomationConnect) {
          close();
          String version = null;
          DeviceGenericInfo deviceInfo = DeviceInfoCache.getInstance().getDeviceInfo(this.device);
          if (deviceInfo != null) {
            version = deviceInfo.getVersion();
          }
          String message = "Could not support non-instrumented mode. ";
          if (errorMessage != null) {
            message = message + errorMessage + ". ";
          }
          if ((version != null) && (version.startsWith("8."))) {
            message = message + "\nMake sure UIAutomation is enabled on the device under Settings -> Developer -> UiAutomation switch.\n" + "Also make sure that there aren't any pop-ups on the device";
          }
          throw new InternalException(null, message, InternalException.DEVICE_INTERACTION);
        }
        String currentBundleID = this.uiAutomation.getDeviceName();
        if ((bundleID != null) && (!bundleID.isEmpty()) && (currentBundleID != null) && (!currentBundleID.equals(bundleID))) {
          if (this.deviceConfig.isRemote()) {
            IosDeviceController.startIosApp(this.deviceConfig, bundleID);
          } else {
            boolean started = AppLauncher.getInstance(this.deviceConfig.getSerialNumber()).launchApp(bundleID);
            if (started)
              _log.info("Started application " + bundleID + " on " + this.deviceConfig);
            else {
              _log.info("Could not start application " + bundleID + " on " + this.deviceConfig);
            }
          }
        }
      }
      // init can throw IOException when the socket channel cannot be opened. On success the image
      // stream is closed, so the socket channel becomes the active one.
      this.captureThread = new InstrumentationClient(this);
      this.captureThread.init();
      this.captureThread.start();
      if (this.titanConnection != null) {
        this.titanConnection.close();
        this.titanConnection = null;
      }
    } catch (IOException e) {
      this.captureThread = null;
      if ((this.uiAutomationMode) && (this.nonInstrumented)) {
        _log.info("trying to run with no Instrumentation Client");
        if (!getTitanConnection().isAlive()) {
          throw sneakyThrow(e);
        }
        IOUtils.closeQuietly(this.socket);
        this.socket = null;
      }
      else
      {
        throw sneakyThrow(e);
      }
    }
    // Waits in 200 ms steps for connect(PortType) to set the connected flag. A timeout does not
    // throw; the watchdog is started either way.
    long start = System.currentTimeMillis();
    while ((!this.connected) && (System.currentTimeMillis() - start <= timeout))
      try {
        Thread.sleep(200L);
      } catch (InterruptedException ignored) {
      }
    this.monitorThread = new ReaderWatchDog(this);
    this.monitorThread.start();
    String d = AppSettings.getInstance().getProperty("ios.reflection.debug");
    if (d != null)
      this.reflectionDebug = Boolean.parseBoolean(d);
  }

  /**
   * Frame layout: a command byte plus three zero bytes, then a length byte plus three zero bytes,
   * then the payload in reverse order. Only the low byte of the length is sent. Because of the
   * reversal, intToBytes(500) = 00 00 01 F4 goes out as F4 01 00 00, which is little-endian. A
   * null stream sends nothing and logs only when the image stream is not connected. An IOException
   * is rethrown unchecked, which is why callers catch Exception and test for IOException.
   */
  public final void sendCommand(ProtocolCommand command, byte[] content, boolean flush, OutputStream out) {
    byte[] code = { (byte)command.value, 0, 0, 0 };
    if (out == null) {
      if (!isTitanConnected())
        LoggerFactory.getLogger(IphoneInjector.class).warn(new StringBuilder().append("Connection was not init: ").append(command.name()).toString());
      return;
    }try
    {
      out.write(code);

      if ((content == null) || (content.length == 0)) {
        code = new byte[] { 0, 0, 0, 0 };
        out.write(code);
      } else {
        code = new byte[] { (byte)content.length, 0, 0, 0 };
        out.write(code);
        for (int i = content.length - 1; i >= 0; i--) {
          out.write(content[i]);
        }
      }
      if (flush)
        out.flush();
    }
    catch (IOException t) {
      throw sneakyThrow(t);
    }
  }

  private void sendCaptureMode(int mode, OutputStream out) {
    // After reversal the mode byte is the first payload byte on the wire, followed by three zeros.
    sendCommand(ProtocolCommand.SetCaptureMode, new byte[] { 0, 0, 0, (byte)mode }, true, out);
  }

  private void sendQuality(int qualityPercent, OutputStream out) {
    // Accepts only 1 to 99 and throws before anything is written; connect(PortType) turns this
    // throw into a failed connection.
    if ((qualityPercent <= 0) || (qualityPercent >= 100)) {
      throw new IllegalStateException();
    }
    sendCommand(ProtocolCommand.SetQuality, new byte[] { 0, 0, 0, (byte)qualityPercent }, true, out);
  }

  public final void setQuality(int value) {
    // With no socket, sendCommand sends nothing, so the quality change is silently skipped.
    sendQuality(value, getOut());
  }

  private void sendFrameRate(int rate, OutputStream out) {
    sendCommand(ProtocolCommand.SetFrameRate, intToBytes(rate), true, out);
  }

  /**
   * Prefers the socket, then UI automation typing of the single character; the error path is
   * reached only when neither is available.
   */
  public final void sendKey(int charValue) {
    if (getOut() != null)
      sendCommand(ProtocolCommand.KeySend, intToBytes(charValue), true, getOut());
    else if (this.uiAutomationMode)
      getUiAutomation().type(String.format("%c", new Object[] { Character.valueOf((char)charValue) }));
    else
      _log.error("No out stream and version is 6.x");
  }

  /**
   * Sends only the "down" half over the socket and has no UI automation fallback. releaseHome
   * carries the fallback, so in UI automation mode a press/release pair goes home once, on
   * release.
   */
  public final void pressHome()
  {
    if ((getOut() != null) && (!this.nonInstrumented))
      sendCommand(ProtocolCommand.HomeDown, null, true, getOut());
  }

  public final void releaseHome()
  {
    if ((getOut() != null) && (!this.nonInstrumented)) {
      sendCommand(ProtocolCommand.HomeUp, null, true, getOut());
    }
    else if (this.uiAutomationMode)
      simulateHome();
    else
      _log.error("No out stream and non-instrumented mode not enabled");
  }

  @Override
  public final void sendTouchBegin(int x, int y) throws IOException
  {
    // The socket is used whenever the image stream is not alive. In UI automation mode nothing is
    // sent yet; the mapped point and time are kept for sendTouchEnd.
    if (!isTitanConnected())
      sendTouch(ProtocolCommand.TouchBegin, this.deviceModel.toDeviceX(this.landscape, x), this.deviceModel.toDeviceY(this.landscape, y), true);
    else if (this.uiAutomationMode) {
      Point location = new Point(x, y);
      IosDeviceModel model = detectDeviceModel();
      this.touchDownX = model.toDeviceX(this.landscape, location.x);
      this.touchDownY = model.toDeviceY(this.landscape, location.y);
      this.touchDownTime = System.currentTimeMillis();
    }
  }

  @Override
  public final void sendTouchEnd(int x, int y) throws IOException {
    // deviceX and deviceY use the stored deviceModel for the socket path; the UI automation path
    // maps again with the model detected from the current frame size.
    int deviceX = deviceModel.toDeviceX(this.landscape, x);
    int deviceY = deviceModel.toDeviceY(this.landscape, y);
    if (!isTitanConnected())
      sendTouch(ProtocolCommand.TouchEnd, deviceX, deviceY, true);
    else if (this.uiAutomationMode)
    {
      Point point = new Point(x, y);
      IosDeviceModel model = detectDeviceModel();
      int newX = model.toDeviceX(this.landscape, point.x);
      int newY = model.toDeviceY(this.landscape, point.y);
      long duration = System.currentTimeMillis() - this.touchDownTime;

      // Releasing at the press point is a tap if the hold lasted at most 400 ms, and otherwise a
      // swipe in place that lasts as long as the hold, so a 600 ms hold at one point becomes a 600
      // ms swipe from that point to itself.
      if ((newX == this.touchDownX) && (newY == this.touchDownY))
      {
        if (duration > 400L)
          getUiAutomation().swipe(newX, newY, newX, newY, duration);
        else
          getUiAutomation().tap(newX, newY);
      }
      else
      {
        // The end point is kept inside the screen: values of 0 or below become 1, and values past
        // the mapped edge become that edge minus 1. In landscape the stored height is used as the
        // X limit and the stored width as the Y limit.
        if (newX <= 0)
          newX = 1;
        else if (newX > model.toDeviceX(this.landscape, this.landscape ? this.screenHight : this.screenWidth))
        {
          newX = model.toDeviceX(this.landscape, this.landscape ? this.screenHight : this.screenWidth) - 1;
        }
        if (newY <= 0)
          newY = 1;
        else if (newY > model.toDeviceY(this.landscape, this.landscape ? this.screenWidth : this.screenHight))
          newY = model.toDeviceY(this.landscape, this.landscape ? this.screenWidth : this.screenHight) - 1;
        getUiAutomation().swipe(this.touchDownX, this.touchDownY, newX, newY, duration);
      }
    }
  }

  @Override
  public final void sendTouchMove(int x, int y) throws IOException {
    // Always goes to the socket. With no socket the move is dropped, so UI automation swipes are
    // built only from the begin and end points.
    sendTouch(ProtocolCommand.TouchMove, this.deviceModel.toDeviceX(this.landscape, x), this.deviceModel.toDeviceY(this.landscape, y), true);
  }

  /**
   * A tap: touch begin and touch end at one point, with no pause between them.
   */
  public final void tap(int x, int y) throws IOException {
    sendTouchBegin(x, y);
    sendTouchEnd(x, y);
  }

  public final void sendTouch(ProtocolCommand command, int x, int y, boolean flush) {
    // Coordinates are sent as IEEE floats. Content is y bytes then x bytes, each big-endian;
    // sendCommand reverses all eight, so the wire carries x little-endian first and then y. For
    // example x = 1 (1.0f = 0x3F800000) starts the payload with 00 00 80 3F.
    int xBits = Float.floatToRawIntBits(x);
    int yBits = Float.floatToRawIntBits(y);
    byte[] xValues = intToBytes(xBits);
    byte[] yValues = intToBytes(yBits);
    byte[] content = { yValues[0], yValues[1], yValues[2], yValues[3], xValues[0], xValues[1], xValues[2], xValues[3] };

    sendCommand(command, content, flush, getOut());
  }
  public final void openApplication(String title) {
    boolean launched = false;
    // The socket route applies only with instrumentation on, the agent in the foreground and no
    // image stream; it returns after waiting for the launch result.
    if ((this.instrumentationEnabled) && (!this.inBackground) && (!isTitanConnected())) {
      this.launchStatus = -1;
      sendCommandNoStream(ProtocolCommand.OpenApplication, title.getBytes(), true);
      waitForLaunch();
      return;
    }
    // The bridge "launch" command is tried for versions above 360. An exception from the bridge is
    // treated like an "ok" reply; only an explicit non-ok reply throws.
    if (this.instrumentationVersion > 360) {
      String resp = "ok";
      try {
        ByteArrayOutputStream out = sendBridgeCommand("launch", Collections.singletonMap("urlScheme", title));
        resp = new String(out.toByteArray(), "UTF-16");
      } catch (Exception e) {
        resp = "ok";
      }
      if (!"ok".equalsIgnoreCase(resp)) {
        _log.warn("Failure. Cannot launch application.");
        throw new RuntimeException("Failure. Cannot launch application " + title);
      }
      launched = true;
    }
    // The last resort is the socket message. It is refused while instrumentation runs in the
    // background, and an IOException from the write becomes a LaunchFailException with the same
    // text.
    if (!launched) {
      if ((this.instrumentationEnabled) && (this.inBackground)) {
        throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
      }
      _log.debug("Sending Open Application Message");
      this.launchStatus = -1;
      try {
        sendCommandNoStream(ProtocolCommand.OpenApplication, title.getBytes(), true);
      } catch (Exception e) {
        if (!(e instanceof IOException)) {
          throw e;
        }
        throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
      }
      waitForLaunch();
    }
    // Without instrumentation, the socket is closed and the call blocks for up to 30 seconds until
    // a new frame shows the app's screen.
    if (this.instrumentationEnabled) {
      return;
    }
    resetForAppsChange();

    waitForReady(30000L);
  }

  /**
   * Launch results are polled only for versions above 422: up to 60 s in 200 ms steps while an
   * input stream exists, failing unless launchStatus is 1. Any failure then gets a second chance
   * for versions above 360: after 3 s a bridge "version" probe runs, and if the probe answers, the
   * failure is dropped. For versions of 360 or below the failure is swallowed.
   */
  private void waitForLaunch() {
    long start = System.currentTimeMillis();
    try {
      if (this.instrumentationVersion > 422) {
        while ((getIn() != null) && (this.launchStatus < 0) && (System.currentTimeMillis() - start < 60000L)) {
          try {
            Thread.sleep(200L);
          } catch (InterruptedException e) {
            // The interrupt status is restored before breaking out, so the status check below
            // normally reports a failed launch.
            Thread.currentThread().interrupt();
            break;
          }
        }
        if (this.launchStatus != 1)
          throw new LaunchFailException("Failure. Could not launch application.");
      }
    } catch (Exception f) {
      if (this.instrumentationVersion > 360)
        try {
          Waiter.sleep(3000L);
          ByteArrayOutputStream out = sendBridgeCommand("version", Collections.emptyMap());
          if (out != null) {
            Waiter.sleep(1000L);
          }
        }
        catch (Exception g) {
          throw new LaunchFailException("Failure. Could not launch application.");
        }
    }
  }

  @Override
  public final boolean closed() {
    // A live image stream keeps the injector reported as open even after the base agent considers
    // itself closed.
    if ((super.closed()) && (!isTitanConnected())) {
      return true;
    }
    return false;
  }

  /**
   * Closes the socket without nulling it and clears frameReceived, so the following waitForReady
   * waits for a frame taken after the app change; the 2 s sleep comes first.
   */
  public final void resetForAppsChange() {
    try {
      Thread.sleep(2000L);
    } catch (Exception ignored) {
    }
    this.lastFrameTime = -1L;

    if (this.socket != null) {
      _log.warn("Closing socket for apps change.");
      IOUtils.closeQuietly(this.socket);
    }
    this.frameReceived = false;
  }

  final void updateOrientationFlag() {
    this.landscape = ((this.orientation == 90) || (this.orientation == 270));
    _log.debug("landscape is: " + this.landscape + ", foundOrientation: " + this.orientation);
  }

  @Override
  public final void closeApplication() {
    try {
      // Asks the bridge to exit the foreground app. If the bridge call throws and a socket exists,
      // a fixed application title is opened instead; otherwise the failure is only logged.
      ByteArrayOutputStream out = sendBridgeCommand("exit", Collections.emptyMap());
      String resp = new String(out.toByteArray(), "UTF-16");
      if (!"ok".equalsIgnoreCase(resp))
        _log.warn("Failure. Cannot close current application.");
    } catch (Exception e) {
      if (getOut() != null)
        openApplication("experitest");
      else
        _log.warn("Failure. Cannot close current application: " + e.getMessage());
    }
  }

  /**
   * Polls frameReceived every 100 ms for at most 30 s and reports whether a frame arrived.
   */
  private boolean waitForReady(long timeout) {
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() - start <= 30000L) {
      if (this.frameReceived) {
        return true;
      }
      try {
        Thread.sleep(100L);
      } catch (InterruptedException ignored) {
      }
    }
    return false;
  }

  /**
   * Unlike sendCommand, the payload goes out in its given order, the stream is flushed every time,
   * the missing-stream warning is logged whatever the image stream state, and getOut is looked up
   * again for each write. Only the low byte of the length is sent.
   */
  private void sendCommandNoStream(ProtocolCommand command, byte[] content, boolean flush){
    byte[] code = { (byte)command.value, 0, 0, 0 };
    if (getOut() == null) {
      _log.warn(new StringBuilder().append("Connection was not init: ").append(command.name()).toString());
      return;
    }try
    {
      getOut().write(code);

      if ((content == null) || (content.length == 0)) {
        code = new byte[] { 0, 0, 0, 0 };
        getOut().write(code);
      } else {
        code = new byte[] { (byte)content.length, 0, 0, 0 };
        getOut().write(code);
        getOut().write(content);
      }
      getOut().flush();
    } catch (IOException t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Callers decode the returned bytes as UTF-16 text such as "ok" or a number.
   */
  private ByteArrayOutputStream sendBridgeCommand(String baseCommand, Map<String, String> params) { return IosDeviceController.dumpFromBridge(this.bridgeManager, this.deviceConfig.getHost(), baseCommand, params); }


  /**
   * Checks run in order, so earlier rules win. 640x1136 misses the 640x960 rule and matches the
   * later "width 640" rule as IPHONE_4. 1136x640 matches it only when landscape is set. Any side
   * of 1242 or 1125 gives IPHONE_6_PLUS. 768x1024 splits into IPAD_2 or IPAD_1 by the configured
   * model. Sizes that match no rule give UNKNOWN.
   */
  public final IosDeviceModel detectDeviceModel()
  {
    IosDeviceModel model = IosDeviceModel.UNKNOWN;
    if (((this.screenWidth == 640) && (this.screenHight == 960)) || ((this.screenWidth == 960) && (this.screenHight == 640))) {
      return IosDeviceModel.IPHONE_4;
    }
    if ((this.screenWidth == 320) && (this.screenHight == 480)) {
      return IosDeviceModel.IPHONE_3;
    }
    if (((this.screenWidth == 768) && (this.screenHight == 1024)) || ((this.screenWidth == 1024) && (this.screenHight == 768))) {
      if (EnumSet.of(DeviceModel.iPad2_1, DeviceModel.iPad2_2, DeviceModel.iPad2_3, DeviceModel.iPad2_4).contains(DeviceModel.parse(this.deviceConfig.getModel()))) {
        return IosDeviceModel.IPAD_2;
      }
      return IosDeviceModel.IPAD_1;
    }
    if ((this.screenWidth == 2048) && (this.screenHight == 1536)) {
      return IosDeviceModel.IPAD_3;
    }

    if ((this.screenWidth == 1242) || (this.screenHight == 1242) || (this.screenWidth == 1125) || (this.screenHight == 1125)) {
      return IosDeviceModel.IPHONE_6_PLUS;
    }

    if ((this.screenWidth == 1536) && (this.screenHight == 2048)) {
      return IosDeviceModel.IPAD_3;
    }
    if ((this.screenWidth == 640) || ((this.landscape) && (this.screenHight == 640))) {
      return IosDeviceModel.IPHONE_4;
    }

    return model;
  }

  /**
   * Without instrumentation, the bridge reply is parsed and cut to an int, so "431.7" becomes 431.
   * If that fails, or instrumentation is on, a GetVersion request goes over the socket and its
   * reply is not read here.
   */
  final synchronized void fetchInstrumentationVersion() {
    _log.debug("checking instrumentation version");
    if (!this.instrumentationEnabled) {
      try {
        ByteArrayOutputStream out = sendBridgeCommand("version", Collections.emptyMap());
        String resp = new String(out.toByteArray(), "UTF-16");
        this.instrumentationVersion = ((int)Double.parseDouble(resp));
        _log.debug("found instrumentation version " + this.instrumentationVersion);
        return;
      } catch (Exception e) {
        sendCommand(ProtocolCommand.GetVersion, null, true, getOut());
      }
    }
    else
      sendCommand(ProtocolCommand.GetVersion, null, true, getOut());
  }

  public final void setOrientation(int newOrientation)
  {
    // With the image stream alive, only 90 asks for landscape and any other value asks for
    // portrait. The call then polls the device orientation every 100 ms for about 1 s, expecting
    // "1" for portrait and "3" for landscape, and returns whether or not it matched.
    if (isTitanConnected()) {
      getUiAutomation().setLandscape(newOrientation == 90);
      int wantedFlag = newOrientation == 90 ? 1 : 0;
      boolean isExpectedOrientation = false;
      long endTime = System.currentTimeMillis() + 1000L;
      String orientationCommand = "UIATarget.localTarget().deviceOrientation();";
      String portrait = "1";
      String landscape = "3";
      while (true)
      {
        String result = getUiAutomation().getProperty(orientationCommand);
        isExpectedOrientation = ((wantedFlag == 0) && (result.equals(portrait))) || ((wantedFlag != 0) && (result.equals(landscape)));

        if (isExpectedOrientation) {
          break;
        }
        Waiter.sleep(100L);

        if (System.currentTimeMillis() < endTime) {
          continue;
        }
        break;
      }
      return;
    }
    else if (this.instrumentationVersion > 340) {
      try {
        ByteArrayOutputStream out = sendBridgeCommand("orientation", Collections.singletonMap("orientation", String.valueOf(newOrientation)));
        String resp = new String(out.toByteArray(), "UTF-16");
        this.orientation = ((int)Double.parseDouble(resp));
        updateOrientationFlag();
        return;
      } catch (Exception e) {
        _log.error("Cannot execute command.", e);
      }
    }
    _log.debug("Sending Orientation Message");
    try {
      // ChangeOrientation carries no target, so the current orientation is read first and the
      // message is sent only when it differs; after 500 ms the orientation is read again to
      // refresh the cached value.
      readOrientation(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (this.orientation == newOrientation) {
      _log.debug("Orientation is: " + this.orientation);
      return;
    }
    sendCommand(ProtocolCommand.ChangeOrientation, null, true, getOut());
    try {
      Thread.sleep(500L);
    } catch (InterruptedException ignored) {
    }
    try {
      readOrientation(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * With a UI automation session, one retry is made when the dump is null and the session has
   * died, since getUiAutomation reconnects. On the socket path, up to 30 one-second waits are
   * made, and dumpData is returned even on timeout, when it may be stale or null.
   */
  public final String getDump(boolean tryFullAppInfo, boolean coloredDump) throws InterruptedException { String dump = null;
    if (hasUiAutomation())
    {
      dump = getUiAutomation().getDeviceInfo(tryFullAppInfo, coloredDump);
      if ((dump == null) && ((this.uiAutomation == null) || (!this.uiAutomation.isAlive())))
        dump = getUiAutomation().getDeviceInfo(tryFullAppInfo, coloredDump);
    }
    else {
      sendCommand(ProtocolCommand.GetDump, null, true, getOut());
      int i = 0;
      while (i < 30) {
        synchronized (this) {
          wait(1000L);
          if (this.dumpReceived) {
            this.dumpReceived = false;
            break;
          }
          i++;
        }
      }

      dump = this.dumpData;
    }
    return dump;
  }

  public final synchronized int getOrientation()
  {
    // Forced read: the bridge is tried first, then the socket request.
    return readOrientation(true);
  }

  /**
   * The bridge is used when instrumentation is on or the version is above 340; failures fall
   * through to the socket. The socket path waits up to ten times 1 s. Because wait releases this
   * monitor, another thread can set orientationReceived meanwhile. The stored orientation is
   * returned even if no reply came, and an interrupt is rethrown unchecked.
   */
  private synchronized int readOrientation(boolean newForce) {
    if (newForce) {
      if ((this.instrumentationEnabled) || (this.instrumentationVersion > 340))
        try {
          ByteArrayOutputStream out = sendBridgeCommand("orientation", Collections.emptyMap());
          String resp = new String(out.toByteArray(), "UTF-16");
          double ori = Double.parseDouble(resp);
          _log.debug("Orientation is: " + this.orientation);
          this.orientation = ((int)ori);
          updateOrientationFlag();
          return this.orientation;
        } catch (Exception e) {
          _log.warn("Could not get orientation using new API");
        }
    }
    this.orientationRequested = true;
    sendCommand(ProtocolCommand.GetOrientation, null, true, getOut());

    try {
      for (int i = 0; i < 10; i++) {
        synchronized (this) {
          wait(1000L);
          if (this.orientationReceived) {
            this.orientationReceived = false;
            break;
          }
        }
      }
    } catch (InterruptedException e) {
      throw sneakyThrow(e);
    }

    return this.orientation;
  }

  /**
   * Has no effect before connect has created the watchdog.
   */
  public final void setMonitorActive(boolean active) {
    if (this.monitorThread != null)
      this.monitorThread.restartAllowed = active;
  }

  /**
   * Teardown order: hide the overlay, signal and interrupt the watchdog, stop the capture thread
   * (waiting at most 4 s), detach and close the image stream, and close UI automation only if it
   * is a CloudInstrumentsSession. Errors there are logged. The socket and bridge are closed
   * outside the try, so they close even after such errors, and closed is set last.
   */
  @Override
  public final void close() {
    _log.info("Closing injector for " + this.deviceConfig);
    ScreenView screen = this.parent.getView();
    if (screen != null) {
      screen.setShowOverlay(false);
    }
    try {
      if (this.monitorThread != null) {
        this.monitorThread.screenAgent.interruptRequested = true;
        this.monitorThread.interrupt();
      }
      if (this.captureThread != null) {
        this.captureThread.stop = true;
        this.captureThread.join(4000L);
        this.captureThread = null;
      }
      if (this.titanConnection != null) {
        this.titanConnection.setListener(null);
        this.titanConnection.close();
      }
      if ((this.uiAutomation != null) && ((this.uiAutomation instanceof CloudInstrumentsSession))) {
        this.uiAutomation.close();
        this.uiAutomation = null;
      }
    }
    catch (Throwable disconnectError) {
      _log.warn("iOS disconnect" + disconnectError.getMessage(), disconnectError);
    }
    IOUtils.closeQuietly(this.socket);
    if (this.bridgeManager != null) {
      this.bridgeManager.close();
    }
    this.frameReceived = false;
    this.closed = true;
  }

  @Override
  public final Dimension getPreferredSize() {
    // Reports 0x0 until the first frame has set the stored sizes.
    return new Dimension(this.screenWidth, this.screenHight);
  }


  @Override
  public final Snapshot getLanguage(boolean force)
  {
    long start = System.currentTimeMillis();
    // Without force, the current image is accepted at once. With force, the call waits until
    // handleCapture delivers a fresh frame.
    if (!force) {
      this.imageReady.compareAndSet(false, true);
    }
    // The loop runs only while connected, so a disconnected injector returns at once, possibly
    // with a null image. After 15 s it returns the last image if one exists and throws otherwise.
    while ((this.connected) && ((this.currentImage == null) || (!this.imageReady.get())))
    {
      if (System.currentTimeMillis() - start > 15000L) {
        _log.debug("Timeout getting image from the device");

        if (this.currentImage != null)
        {
          return new Snapshot(this.currentImage, this.imageIndex, this.deviceConfig.toString());
        }throw new RuntimeException("Timeout getting image from the device");
      }

      try
      {
        Thread.sleep(20L);
      } catch (InterruptedException ignored) {
      }
    }
    // Clearing the flag makes the next forced call wait for a frame newer than this one.
    this.imageReady.set(false);
    return new Snapshot(this.currentImage, this.imageIndex, this.deviceConfig.toString());
  }

  @Override
  public final int getScreenHeight()
  {
    return this.screenHight;
  }

  @Override
  public final int getAgentInstrumentationVersion(){
    return this.instrumentationVersion;
  }

  /**
   * Home sends only the "down" half; longPressElement sends the "up" half, so the two methods form
   * a press/release pair. Any exception, including a failed device cast for Unlock, yields false.
   */
  @Override
  public final boolean tapElement(HardwareKey key) {
    try {
      if (key == HardwareKey.Home)
        pressHome();
      else if (key == HardwareKey.Lock)
        sendCommand(ProtocolCommand.LockDown, null, true, getOut());
      else if (key == HardwareKey.Unlock)
        ((IPhoneDevice)this.device).unlockScreen(this);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  @Override
  public final boolean longPressElement(HardwareKey key) {
    // Only IOExceptions turn into false; other exceptions propagate. Landscape and Portrait map to
    // setOrientation(90) and setOrientation(0).
    try {
      if (key == HardwareKey.Home)
        releaseHome();
      else if (key == HardwareKey.Lock)
        sendCommand(ProtocolCommand.LockUp, null, true, getOut());
      else if (key == HardwareKey.Landscape)
        setOrientation(90);
      else if (key == HardwareKey.Portrait)
        setOrientation(0);
    }
    catch (Exception e)
    {
      if (!(e instanceof IOException)) {
        throw e;
      }
      return false;
    }
    return true;
  }

  @Override
  public final boolean sendKey(KeyEvent e) {
    try {
      // The typed character is passed as an int code to the single-key sender.
      sendKey(e.getKeyChar());
    }
    catch (Exception e2)
    {
      if (!(e2 instanceof IOException)) {
        throw e2;
      }
      return false;
    }
    return true;
  }

  @Override
  public final boolean releaseKey(KeyEvent e) {
    // 36 is KeyEvent.VK_HOME. A full press/release is sent only when instrumentation is on, and
    // the method reports true in every case.
    if (e.getKeyCode() == 36) {
      try {
        if (this.instrumentationEnabled) {
          pressHome();
          releaseHome();
        }
      } catch (Exception homeError) {
        _log.error("Failed sending HOME massage to device", homeError);
      }
    }
    return true;
  }

  public final void simulateHome()
  {
    _log.info("Simulating HOME button");
    // After resetting the automation session, the front app is checked; the fallback home action
    // runs only when a bundle id other than the springboard one is reported. A null id skips it.
    if (hasUiAutomation()) {
      getUiAutomation().reset();
      Waiter.sleep(1000L);
      String bundleID = getUiAutomation().getDeviceName();
      if ((bundleID != null) && (!bundleID.equals("com.apple.springboard")))
        goHomeFallback();
    }
    else {
      goHomeFallback();
    }
  }

  /**
   * Remote devices go through the device controller, local ones through their instruments
   * connection followed by a 1 s pause.
   */
  public final void goHomeFallback() {
    if (this.deviceConfig.isRemote())
      IosDeviceController.sendHome(this.deviceConfig);
    else {
      InstrumentsConnection.getInstrumentsConnection(this.deviceConfig.getSerialNumber()).sendHome();
      Waiter.sleep(1000L);
    }
  }

  /**
   * An empty id returns false at once. Otherwise the front app is polled every 100 ms for about 3
   * s.
   */
  public final boolean waitForForegroundApp(long timeout, String bundleID) { if (bundleID.isEmpty())
      return false;
    long start = System.currentTimeMillis();
    boolean result = false; while (System.currentTimeMillis() < start + 3000L)
    {
      String bundleIDString = getUiAutomation().getDeviceName();
      if ((bundleIDString != null) && (bundleIDString.equals(bundleID))) {
        result = true;
        break;
      }
      Waiter.sleep(100L);
    }
    return result;
  }

  /**
   * Double-checked creation under this object's monitor: a dead session is closed before a new one
   * is connected, and the signing profile is ensured first. Connection errors propagate to the
   * caller.
   */
  public final InstrumentsDevice getUiAutomation() {
    if ((this.uiAutomation == null) || (!this.uiAutomation.isAlive())) {
      synchronized (this) {
        if ((this.uiAutomation == null) || (!this.uiAutomation.isAlive())) {
          if (this.uiAutomation != null)
            this.uiAutomation.close();
          _log.info("Need to create new UiAutomation to: " + this.deviceConfig.getName());
          IosDeviceController.ensureSigningProfile(this.deviceConfig.getSerialNumber());
          this.uiAutomation = UiAutomation.connect(this.deviceConfig, this.bridgeManager);
        }
      }
    }
    return this.uiAutomation;
  }

  public final boolean hasUiAutomation() {
    // Checks only that a session was created, not that it is alive; callers that then use
    // getUiAutomation get a reconnect if needed.
    if (this.uiAutomation != null) {
      return true;
    }
    return false;
  }

  ScreenStream getTitanConnection() {
    // A new stream is built whenever the old one is missing or dead. Remote agents newer than 8.0
    // get IosScreenImageReader, for example [8, 1] or [9, 0]; [8, 0] or unknown versions get the
    // legacy reader. Local quality stays -1 unless change.local.quality is "true".
    if ((this.titanConnection == null) || (!this.titanConnection.isAlive())) {
      if (this.deviceConfig.isRemote()) {
        AgentConnection agent = RemoteDeviceManager.getInstance().getAgent(this.deviceConfig.getAgentAddress());
        if ((agent.versionParts != null) && ((agent.versionParts[0] > 8) || ((agent.versionParts[0] == 8) && (agent.versionParts[1] > 0))))
          this.titanConnection = new IosScreenImageReader(this.deviceConfig);
        else {
          this.titanConnection = new LegacyIosImageReader(this.deviceConfig);
        }
      }
      else {
        int quality = -1;
        if ("true".equals(AppSettings.getInstance().getProperty("change.local.quality"))) {
          quality = ImageSetting.QUALITY.getValueAsInt(this.deviceConfig);
        }
        this.titanConnection = new ScreenshotReader(this.deviceConfig.getSerialNumber(), quality);
      }
      // Each new stream gets a listener built on this injector, so its frames reach the injector's
      // capture handling.
      this.titanConnection.setListener(new ScreenCaptureListener(this));
      _log.info("Using Titan to connect to " + this.deviceConfig.getSerialNumber());
    }

    return this.titanConnection;
  }

  public final boolean isTitanConnected() {
    if ((this.titanConnection != null) && (this.titanConnection.isAlive())) {
      return true;
    }
    return false;
  }

  /**
   * A null socket gives null. A healthy socket returns its stream directly. Otherwise the method
   * sleeps at least 1 s and keeps sleeping while reconnecting, then returns the stream or wraps
   * the failure in a RuntimeException.
   */
  final InputStream getIn() {
    if (this.socket == null) {
      return null;
    }
    if ((!this.reconnecting) && (this.socket.isConnected()) && (!this.socket.isClosed())) {
      try {
        return this.socket.getInputStream();
      } catch (IOException e) {
        _log.warn(e.getMessage());
      }
    }
    do
    {
      Waiter.sleep(1000L);
    }
    while (this.reconnecting);
    try {
      return this.socket.getInputStream();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  OutputStream getOut(){
    if (this.socket == null) {
      return null;
    }
    // Unlike getIn, this does not check isConnected; a socket that is not closed is used directly.
    if ((!this.reconnecting) && (!this.socket.isClosed())) {
      try {
        return this.socket.getOutputStream();
      } catch (IOException e) {
        _log.warn(e.getMessage());
      }
    }
    do {
      Waiter.sleep(1000L);
    }
    while (this.reconnecting);
    try {
      return this.socket.getOutputStream();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public final void setScreenRate(ScreenRunMode rate) {
    try {
      // RUN, ONCE and RATE_500 all send 500 and PAUSE sends 60000. Modes not listed send nothing.
      switch (rate)
      {
      case RUN:
        sendFrameRate(500, getOut());
        break;
      case PAUSE:
        sendFrameRate(60000, getOut());
        break;
      case ONCE:
        sendFrameRate(500, getOut());
        break;
      case RATE_500:
        sendFrameRate(500, getOut());
        break;
      case RATE_3000:
        sendFrameRate(3000, getOut());
        break;
      }
    }
    catch (Exception e) {
      if (!(e instanceof IOException)) {
        throw e;
      }
      _log.error("could not set screen capture timing");
    }
  }

  @Override
  public final String getAppInfo(AppInfoEndpoint param) {
    // The bridge request is sent before the parameter check, so an unsupported parameter still
    // issues the request and then throws.
    ByteArrayOutputStream out = sendBridgeCommand(param.path, Collections.emptyMap());
    if ((param == AppInfoEndpoint.APP_INFO) || (param == AppInfoEndpoint.BUNDLE_IDENTIFIER) || (param == AppInfoEndpoint.URL_SCHEMES)) {
      try {
        return new String(out.toByteArray(), "UTF-16");
      } catch (Exception e) {
        throw new RuntimeException("Could not get App information (" + param + ") data", e);
      }
    }
    throw new RuntimeException("Unknown App info param: " + param); }

  void connect(PortType channel) throws IOException {
    try {
      // The bridge socket is used only for the "usb" host with a bridge manager; any other host
      // gets a plain TCP socket to the channel's port.
      if (("usb".equals(this.deviceConfig.getHost())) && (this.bridgeManager != null)) {
        try {
          this.socket = this.bridgeManager.openSocket(channel, true);
        } catch (Exception e) {
          throw new IOException(e.getMessage(), e);
        }
      } else {
        String host = this.deviceConfig.getHost();
        this.socket = new Socket(host, channel.port);
      }
      // The receive buffer is enlarged everywhere except on macOS, and reads time out after 180 s.
      if (OsUtils2.isNotMacOs()) {
        this.socket.setReceiveBufferSize(7373400);
      }
      this.socket.setSoTimeout(180000);
      // The setup order is capture mode (3 when ios.use.uikit.api is "true", else 2), then
      // quality, then frame rate, all written before any reply is read.
      String useUikit = AppSettings.getInstance().getConfiguration().getValue("ios.use.uikit.api");
      if ((useUikit != null) && ("true".equalsIgnoreCase(useUikit.trim()))) {
        _log.info("Asking for UIKit API for screen capture");
        sendCaptureMode(3, this.socket.getOutputStream());
      } else {
        sendCaptureMode(2, this.socket.getOutputStream());
      }
      int frameRate = ImageSetting.IMAGE_RATE_IOS.getValueAsInt(this.deviceConfig);
      sendQuality(ImageSetting.QUALITY.getValueAsInt(this.deviceConfig), this.socket.getOutputStream());
      sendFrameRate(frameRate, this.socket.getOutputStream());
      boolean hasData = false;
      // The channel counts as live only if input shows up within 30 polls of 100 ms, about 3 s.
      for (int i = 0; i < 30; i++) {
        if (this.socket.getInputStream().available() > 0) {
          _log.debug("Identify data in bridge: " + channel);
          hasData = true;
          break;
        }
        Thread.sleep(100L);
      }
      if (!hasData) {
        _log.debug("No data for bridge: " + channel);
        throw new Exception("No data found");
      }
      _log.warn("init iPhone done: " + channel.name());
      this.connected = true;
    } catch (Exception e) {
      if (this.bridgeManager != null) {
        this.bridgeManager.closeBridge(channel, this.deviceConfig.getHost());
      }
      if (this.socket != null) {
        IOUtils.closeQuietly(this.socket);
      }
      throw new IOException("Failed to open connection", e);
    }
  }

  void getAppLaunchResult() {
    sendCommand(ProtocolCommand.RequestMonitorApplicationState, null, true, getOut());
  }

  /**
   * Every frame updates the stored size. With the image stream alive, orientation is inferred from
   * the aspect ratio: wider than tall gives landscape with 270, otherwise portrait with 90.
   */
  void handleCapture(boolean delta, BufferedImage image) throws IOException {
    this.screenWidth = image.getWidth();
    this.screenHight = image.getHeight();
    if (isTitanConnected()) {
      if (this.screenWidth > this.screenHight) {
        this.landscape = true;
        this.orientation = 270;
      } else {
        this.landscape = false;
        this.orientation = 90;
      }
    }
    if ((this.currentImage == null) && (delta)) {
      sendCommand(ProtocolCommand.RequestScreenUpdate, null, true, getOut());
      return;
    }
    // The merge walks the current image's size and reads the delta at the same coordinates. The
    // three XORs equal rgb ^ (delta & 0xFFFFFF), leaving alpha untouched: 0xFF102030 with delta
    // 0x00010203 gives 0xFF112233.
    if ((this.currentImage != null) && (delta)) {
      for (int y = 0; y < this.currentImage.getHeight(); y++) {
        for (int x = 0; x < this.currentImage.getWidth(); x++) {
          int rgb = this.currentImage.getRGB(x, y);
          int deltaRgb = image.getRGB(x, y);
          // apply the delta frame to the current image, one color channel at a time
          int merged = rgb ^ (deltaRgb & 0xFF);
          merged = merged ^ (deltaRgb & 0xFF00);
          merged = merged ^ (deltaRgb & 0xFF0000);
          this.currentImage.setRGB(x, y, merged);
        }
      }
    } else {
      // A full frame replaces the base image; a version fetch is triggered only when the version
      // is 0 or below and no image stream is alive.
      if ((this.instrumentationVersion <= 0) && (!isTitanConnected())) {
        fetchInstrumentationVersion();
      } else if (this.instrumentationVersion > Integer.MAX_VALUE) {
        sendCommand(ProtocolCommand.RequestDeltaUpdate, null, true, getOut());
      }
      this.currentImage = image;
    }
    // The index rises for full and delta frames alike, so snapshots from the listeners and from
    // getLanguage share one count.
    this.imageIndex++;
    ListenerRegistry.getInstance().notifyListeners(new Snapshot(this.currentImage, this.imageIndex, this.deviceConfig.toString()));
    this.imageReady.set(true);
    ScreenView screen = this.parent.getView();
    if (screen != null) {
      screen.updateScreen(new Dimension(image.getWidth(), image.getHeight()), this.currentImage, this.landscape);
    }
    this.frameReceived = true;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
