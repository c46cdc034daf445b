/*
 * Drives an iOS device through a test-runner agent by turning most actions (taps, drags, typing,
 * pinches, picker operations, dumps, app launches, button presses) into a one-line JSON command
 * passed to executeCommand. executeCommand checks liveness, serializes callers on commandLock,
 * counts consecutive failures per command name and recovers from timeouts by reinitializing the
 * connection. sendCommand runs the JSON as a CommandTask on a background executor, waits with a
 * padded timeout and unwraps the result, result_dict and status fields of the reply. Screen
 * coordinates are multiplied by a scale factor captured at construction before being sent.
 * Subclasses supply device setup, closing, the front-most app lookup and fallback launching, while
 * init sets the iOS version flag, makes first contact and starts a monitor thread.
 */
package com.torlelin.device.ios;

import com.torlelin.DeviceManager;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.NumberUtils;
import com.torlelin.device.RemoteAgentRegistry;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.appiphone.uinative.NativeHttpClient;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.commands.multitouch.ios.IosGestureBuilder;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.VersionUtils;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public abstract class IosXCAutomationDevice implements DeviceControl {
  
  protected String deviceId;
  protected static final Logger _log = Logger.getLogger(IosXCAutomationDevice.class);
  /**
   * Read once when the class loads; when true, init marks the device alive directly instead of
   * first querying the front-most app.
   */
  public static final boolean connectToPalx = Boolean.parseBoolean(System.getProperty("connect.to.palx", "false"));
  /**
   * Guarded by stateLock; while false, executeCommand returns null without sending anything.
   */
  private boolean alive = false;
  protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
  /**
   * -1 means no scale factor has been saved; reinitConnection only passes it on when it is above
   * -1.
   */
  protected int savedScaleFactor = -1;
  protected Socket socket = null;
  protected String springboardBundleId = "com.apple.springboard";
  protected IosDevice usbBridge;
  protected DeviceInfoImpl deviceInfo;
  /**
   * Milliseconds added on top of every command's own timeout in sendCommand, and also the read
   * timeout of the permanent socket.
   */
  protected int commandTimeout = 20000;
  protected String lastResult = null;
  /**
   * Fair lock held by executeCommand and init around each send, so only one command is in flight
   * per device.
   */
  protected Lock commandLock = new ReentrantLock(true);
  protected long lastCommandTime = System.currentTimeMillis();
  protected volatile boolean closed = false;
  /**
   * Starts at 1 and is incremented before use, so the first command id sent is 2.
   */
  protected AtomicInteger commandCounter = new AtomicInteger(1);
  /**
   * Keyed by command name; guarded by synchronizing on the map itself, not by commandLock.
   */
  protected final Map<String, Integer> failureCounts = new HashMap<>();
  private boolean skipEscapeAttributes = false;
  /**
   * Dump options from settings; secondaryDumpOptions take precedence over these in takeScreenshot
   * when valid.
   */
  DumpParameters primaryDumpOptions = new DumpParameters();
  DumpParameters secondaryDumpOptions = new DumpParameters();
  /**
   * Loaded once per class and shared by all devices; maps a bundle id to its dump mode.
   */
  private static Properties bundleProperties = DeviceManager.getInstance().loadIosDumpProperties();
  private String currentBundleId = null;
  protected String osVersion = null;
  /**
   * Set by init from osVersion; until init runs it stays false, which selects the node-based dump
   * for marked bundles.
   */
  boolean iosVersionAtLeast103 = false;
  // Bundle id of the PaltielX runner app
  public static String runnerBundleId = "com.apple.test.PaltielX-Runner";

  /**
   * Captured once in the constructor from getScaleFactor, so later changes to the device scale do
   * not affect scalePoint.
   */
  private final double scaleFactor;

  public IosXCAutomationDevice(DeviceInfoImpl deviceInfo, String osVersion) {
    this.deviceInfo = deviceInfo;
    this.deviceId = this.deviceInfo.getSerialNumber();
    this.osVersion = osVersion;
    this.scaleFactor = getScaleFactor();
  }
  
  @Override
  public String getDeviceSerialNumber() {
    return this.deviceId;
  }

  public double getScaleFactor2() {
    return scaleFactor;
  }
  
  public void setCurrentBundleId(String bundleId) {
    this.currentBundleId = bundleId;
  }
  
  public String getCurrentBundleId() {
    return this.currentBundleId;
  }
  
  @Override
  public boolean isAlive() {
    stateLock.readLock().lock();
    try {
      return alive;
    } finally {
      stateLock.readLock().unlock();
    }
  }
  
  @Override
  public boolean isPressed(int i) {
    // Button state is not tracked here, so every button reports as not pressed.
    return false;
  }
  
  public void setAlive(boolean alive) {
    stateLock.writeLock().lock();
    try {
      this.alive = alive;
    } finally {
      stateLock.writeLock().unlock();
    }
  }
  
  public String getVersion() {
    return httpGetFromDevice("version");
  }
  
  private String httpGetFromDevice(String url) {
    if (url == null || url.isEmpty()) {
      throw new InternalException(null, "path must not be null or empty ", InternalException.INTERNAL_ERROR);
    }
    NativeHttpClient httpClient = null;
    ByteArrayOutputStream bos = null;
    for (int attempt = 0; attempt < 2; ++attempt) {
      try {
        httpClient = NativeHttpClient.create(usbBridge, Service.INSTRUMENTATION, "usb");
        StringBuilder urlBuilder = new StringBuilder("http://");
        urlBuilder.append(DeviceUtils.toUrlHost(deviceInfo.getHost())).append(":")
            .append(Service.INSTRUMENTATION.getPort()).append('/').append(url);
        String requestUrl = urlBuilder.toString();
        HttpGet get = new HttpGet(requestUrl);
        bos = new ByteArrayOutputStream();
        try {
          final HttpResponse response = httpClient.execute(get);
          int sc = response.getStatusLine().getStatusCode();
          if (sc >= 200 && sc < 300) {
            InputStream is = response.getEntity().getContent();
            int ch;
            while ((ch = is.read()) != -1) {
              bos.write(ch);
            }
            is.close();
          } else if (sc == 404) {
            throw new InternalException(null, "Failde to get Paltielx version", InternalException.USER_INPUT_ERROR);
          } else {
            throw new InternalException(null, response.getStatusLine().toString(), InternalException.DEVICE_INTERACTION);
          }
        } catch (InternalException e) {
          throw e;
        } catch (Exception e) {
          _log.warn("Could not access " + requestUrl, e);
          throw new RuntimeException(e);
        } 
      } catch (Exception e) {
        // Closing here, before the finally block also checks the client, ensures a broken first
        // client is released before the second pass creates its own.
        if (attempt == 0 && httpClient != null) {
          httpClient.close();
          httpClient = null;
        }
        if (attempt == 1) {
          throw e;
        }
      } finally {
        if (httpClient != null) {
          httpClient.close();
          httpClient = null;
        }
        if (bos != null) {
          try {
            bos.close();
          } catch (IOException e) {
            _log.warn(e);
          }
        }
      }
    }
    return bos.toString();
  }
  
  @Override
  public abstract void close();
  
  /**
   * Multiplies and truncates toward zero, e.g. with a factor of 2.0 the point (10, 15) becomes
   * (20, 30), and with 1.5 the point (3, 3) becomes (4, 4) since 4.5 truncates to 4.
   */
  protected Point scalePoint(int xOrig, int yOrig) {
    return new Point(new Double(xOrig * getScaleFactor2()).intValue(),
        new Double(yOrig * getScaleFactor2()).intValue());
  }
  protected Point convert(Point orig) {
    return scalePoint(orig.x, orig.y);
  }
  
  @Override
  public void setTouch(int x, int y, boolean isDown) {
    Point p = scalePoint(x, y);
    _log.debug(String.format("iOS XCAutomation click (%d, %d)", x, y));
    executeCommand(String.format("{\"command\":\"tap\",\"point1\":{\"x\":%d,\"y\":%d}}", p.x, p.y), 1000);
  }

  @Override
  public void setTouchAt(int x, int y, boolean b, int count, int duration, int delay) {
    Point p = scalePoint(x, y);
    // The timeout covers every click plus one second, e.g. 3 clicks of 100 ms with 200 ms between
    // them give 1000 + 3 * 300 = 1900 ms.
    int timeout = 1000 + count * (duration + delay);
    String cmd = "{\"command\":\"repeated_click\",\"point1\":{\"x\":%d,\"y\":%d},\"numOfClicks\":%d,\"downTime\":%d,\"timeBetweenClicks\":%d}";
    _log.debug(String.format("iOS XCAutomation genericMultiClick (%d, %d)", x, y));
    String json = String.format(cmd, p.x, p.y, count, duration, delay);
    executeCommand(json, timeout);
  }

  @Override
  public void type(String text) {
    _log.debug(String.format("iOS XCAutomation type (%s)", text));
    // escapeJson keeps quotes, backslashes and control characters in the text from breaking the
    // hand-built JSON string.
    executeCommand(String.format("{\"command\":\"type\",\"string\":\"%s\"}", StringEscapeUtils.escapeJson(text)), 2000);
  }
  
  @Override
  public String findElement(String javaScript) {
    // Only this one script is recognized; the device orientation 1 maps to "3" and 0 maps to "1",
    // and anything else, including any other script, yields "N/A".
    if ("UIATarget.localTarget().deviceOrientation();".equals(javaScript)) {
      String result = executeCommand("{\"command\":\"orientation\"}", 1000);
      if ("{\"orientation\":1}".equals(result) || "1".equals(result)) {
        return "3";
      } else if ("{\"orientation\":0}".equals(result) || "0".equals(result)) {
        return "1";
      }
    }
    return "N/A";
  }

  @Override
  public String takeScreenshot(DumpOptions dumpRequest) {
    String finalCommand;
    String dumpCommand = "{\"command\":\"dump\"}";
    // Getting the currently active bundleId
    currentBundleId = getDeviceStatus();

    // If request contains a dump commands - uses those dump command parameters instead of the common ones
    primaryDumpOptions.loadParametersFromSettings();

    if (secondaryDumpOptions.isValid()) {
      // escape_attributes is added when skipEscapeAttributes is set or the escape setting is on
      if (skipEscapeAttributes || ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES)) {
        dumpCommand = "{\"command\":\"dump\",\"escape_attributes\":\"true\"," + secondaryDumpOptions.toJson() + "}";
      } else {
        dumpCommand = "{\"command\":\"dump\"," + secondaryDumpOptions.toJson() + "}";
      }
    } else if (primaryDumpOptions.isValid()) {
      // escape_attributes is added when skipEscapeAttributes is set or the escape setting is on
      if (skipEscapeAttributes || ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES)) {
        dumpCommand = "{\"command\":\"dump\",\"escape_attributes\":\"true\"," + primaryDumpOptions.toJson() + "}";
      } else {
        dumpCommand = "{\"command\":\"dump\"," + primaryDumpOptions.toJson() + "}";
      }
    }
    else if (skipEscapeAttributes || ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES)) {
      dumpCommand = "{\"command\":\"dump\",\"escape_attributes\":\"true\"}";
    } else if (StringUtils.isNotEmpty(currentBundleId)) {
      String bundleDumpProperty = bundleProperties.getProperty(currentBundleId);
      if (bundleDumpProperty != null && bundleDumpProperty.equals(ProjectProperty.IOS_NON_INSTRUMENTED_DUMP_NODE_BASED_BUNDLE.toString())) {
        // Bundles marked for node based dump: default dump parameters from iOS 10.3, node based dump below it
        if (DeviceUtils.NODE_DUMP_BUNDLE_ID.equalsIgnoreCase(currentBundleId) && iosVersionAtLeast103) {
          dumpCommand = "{\"command\":\"dump\"," + DumpParameters.getDefaultParameters() + "}";
        } else if (!iosVersionAtLeast103) {
          dumpCommand = "{\"command\":\"dump_node_based\"}";
        }
      }
    }

    finalCommand = addElementTypeProperty(addDumpProperties(dumpRequest, dumpCommand), dumpRequest);
    try {
      return executeCommand(finalCommand, 30000);
    } catch (InternalException e) {
      _log.error("Failed to get dump from XCT (PaltielX), retry.", e);
    }
    // retry once
    return executeCommand(finalCommand, 30000);
  }

  /**
   *
   * if dumpRequest contains any dump properties, we send them to PaltielX
   * dumpRequest properties override keys of the same name in the command
   */
  private String addDumpProperties(DumpOptions dumpRequest, String command) {
    // If the command is not valid JSON or the request options cannot be read, the warning is
    // logged and the command is returned unchanged.
    try {
      JSONObject commandJson = new JSONObject(command);

      JSONObject dumpPropertiesJson = dumpRequest.getOptionAsJson();
      Iterator<String> keyIterator = dumpPropertiesJson.keys();

      while(keyIterator.hasNext()) {
        String nextKey = keyIterator.next();
        commandJson.put(nextKey, dumpPropertiesJson.get(nextKey));
      }

      command = commandJson.toString();
    } catch (Exception e) {
      _log.warn("Failed to add dump properties to command", e);
    }

    return command;
  }

  private String addElementTypeProperty(String command, DumpOptions dumpRequest) {
    // Precedence: an explicit value on the request, then false for NODE_DUMP_BUNDLE_ID, then the
    // configuration string; Boolean.parseBoolean turns a missing or non-"true" value into false.
    boolean addType;
    if (dumpRequest.isIncludeXCElementType() != null) {
      addType = dumpRequest.isIncludeXCElementType();
    } else if (DeviceUtils.NODE_DUMP_BUNDLE_ID.equalsIgnoreCase(currentBundleId)) {
      addType = false;
    } else {
      addType = Boolean.parseBoolean(ImageStudioConfiguration.getInstance2().getString(ProjectProperty.XC_ELEMENT_TYPE_INCLUDE));
    }
    // The property is only sent when the element type should be left out
    if(!addType) {
      try {
        JSONObject commandJson = new JSONObject(command);
        commandJson.put(ProjectProperty.XC_ELEMENT_TYPE_INCLUDE.toString(), "false");
        command = commandJson.toString();
      } catch (Exception e) {
        _log.warn("Failed to add dump properties to command", e);
      }
    }
    return command;
  }

  @Override
  public void swipe(int x, int y, int x2, int y2, long duration, boolean flick, int beforeDragDelay) {
    // Durations are kept within 50 to 10000 ms; the lower bound applies before the no-movement
    // check, so a zero-length swipe becomes a press of at least 50 ms.
    if (duration < 50) {
      duration = 50;
    }
    if (x == x2 && y == y2) {
      // Unscaled coordinates are passed because pressAndHold does its own scaling.
      pressAndHold(x, y, duration);
      return;
    }
    Point p1 = scalePoint(x, y);
    Point p2 = scalePoint(x2, y2);
    duration = Math.min(duration, 10000);
    _log.debug(String.format("iOS XCAutomation swipe (%d, %d) -> (%d,%d) %d", x, y, x2, y2, duration));

    if (beforeDragDelay > 0) {
      // The timeout includes the hold before dragging, e.g. a 500 ms drag with a 300 ms hold waits
      // 500 + 300 + 2000 = 2800 ms.
      executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + duration + ","
              + "\"down_time_before_drag\":" + beforeDragDelay
              + "}", p1.x,p1.y,p2.x,p2.y), duration + beforeDragDelay + 2000);
    } else {
      executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + duration + "}",
            p1.x,p1.y,p2.x,p2.y), duration + 2000);
    }

  }

  @Override
  public void pressAndHold(int x, int y, long duration) {
    Point p = scalePoint(x, y);
    duration = Math.min(duration, 40000);
    _log.debug(String.format("iOS XCAutomation long click (%d, %d) %d millis", x, y, duration));
    long now = System.currentTimeMillis();
    // A long press is sent as a drag to a point one pixel away, since only drag takes a duration
    // here.
    executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" + duration + "}", p.x, p.y, p.x + 1, p.y + 1),
            duration + 2000);
    // Sleeps out whatever part of the duration the command did not use, so the call lasts at least
    // the requested time, e.g. a 3000 ms press whose command returned after 1200 ms sleeps another
    // 1800 ms.
    duration -= (System.currentTimeMillis() - now);
    if (duration > 0) {
      Waiter.sleep(duration);
    }
  }
  
  @Override
  public void setKeyboardShown(boolean isKeyboardShown) {
    // A shown keyboard maps to orientation 0 and a hidden one to 1.
    int orientation = isKeyboardShown ? 0 : 1;
    _log.debug("iOS XCAutomation change orientation " + orientation);
    executeCommand(String.format("{\"command\":\"orientation\",\"orientation\":%d}", orientation), 2000);
  }
  
  @Override
  public String getDeviceState(boolean checkOrientarion) {
    String result;
    if (checkOrientarion) {
      // The extra application_orientation key asks for the orientation of the running application
      // rather than only the device.
      String json = "{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\"}";
      result = executeCommand(json, 2000);
    } else {
      result = executeCommand("{\"command\":\"orientation\"}", 2000);
    }
    return result;
  }

  @Override
  public void dragGesture(boolean start, Point toPoint, Point fromPoint, long speed, boolean alternateGestures) {
    // Two-finger moves are handled by twoFingerGesture; this entry point always throws.
    throw new InternalException(null, "should use pinch(Point,Point,Point,Point,long)",InternalException.INTERNAL_ERROR);
  }

  @Override
  public void twoFingerGesture(Point start1, Point end1, Point start2, Point end2, long duration) {
    // Durations are kept within 1000 to 10000 ms for pinches.
    if (duration < 1000) {
      duration = 1000;
    }
    // When neither finger moves and the two points line up as checked, the gesture collapses to a
    // single tap at the first start point.
    if (start1.x == end1.x && start1.y == end1.y && start2.x == end2.x
            && start2.y == end2.y && start1.x == start2.x && end1.y == end2.y) {
        setTouch(start1.x, start1.y, true);
        return;
    }
    Point realStart1 = scalePoint(start1.x, start1.y);
    Point realEnd1 = scalePoint(end1.x, end1.y);
    Point realStart2 = scalePoint(start2.x, start2.y);
    Point realEnd2 = scalePoint(end2.x, end2.y);
    duration = Math.min(duration, 10000);
    _log.debug(String.format("simulating pinch from (%d,%d)-->(%d,%d) and from (%d,%d)-->(%d,%d)",
                              realStart1.x, realStart1.y, realEnd1.x, realEnd1.y,
                              realStart2.x, realStart2.y, realEnd2.x, realEnd2.y));

    String pinch = "\"command\":\"pinch_command\"";
    String pair1Points = String.format("\"pair1_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}",
            realStart1.x, realStart1.y, realEnd1.x, realEnd1.y);
    String pair2Points = String.format("\"pair2_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}",
            realStart2.x, realStart2.y, realEnd2.x, realEnd2.y);
    executeCommand(String.format("{" + pinch + "," + pair1Points + "," + pair2Points + "," + "\"duration\":%d}", duration), duration + 2000);
  }
  
  @Override
  public void shake() {
  }
  
  protected void setSavedScaleFactor(int scaleFactor) {
    this.savedScaleFactor = scaleFactor;
  }

  @Override
  public void sendKeys(String pickerID, int x, int y, int width, int height, String wheelIndex,
                       String w1GridDatasource, boolean isSendKeysUsingId, boolean isJson) {

    // With isSendKeysUsingId the target is sent as a string value; otherwise w1GridDatasource is
    // parsed as an index, and a non-number becomes 0, as does a non-numeric wheelIndex.
    String withTarget = "{\"command\":\"picker_set_value\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"wheel\":%d,\"class\":\"%s\"," +
            (isSendKeysUsingId ? "\"targetValue\":\"%s\"" : "\"target_index\":\"%d\"") +
            "}";
    String json = String.format(withTarget, x,y,width,height, NumberUtils.NumberParser.toInt(wheelIndex, 0),pickerID,
            isSendKeysUsingId ? w1GridDatasource : NumberUtils.NumberParser.toInt(w1GridDatasource, 0));
    executeCommand(json, 10000);
  }

  @Override
  public void moveWheel(String pickerID, int x, int y, int width, int height, String wheelIndex, int steps, String direction) {
    // On cloud the agent version must be at least 10.3.
    if (deviceInfo.isRemote() && !RemoteAgentRegistry.getInstance().findAgent(deviceInfo.getAgentAddress()).isVersionAtLeast(10, 3)) {
      String errorMessage = "'move picker by steps' is supported on cloud with version 10.3 and higher";
      _log.error(errorMessage);
      throw new OperationFailureException(null, errorMessage);
    }
    // steps is sent as a quoted string and direction gets a "direction_" prefix, e.g. "up" is sent
    // as "direction_up".
    String json = String.format("{\"command\":\"picker_move_by_steps\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"wheel\":%d,\"class\":\"%s\",\"steps\":\"%s\",\"direction\":\"direction_%s\"}",
            x,y,width,height, NumberUtils.NumberParser.toInt(wheelIndex, 0),pickerID,steps,direction);
    executeCommand(json, 10000);
  }

  @Override
  public String[] recognizeText(String pickerID, int x, int y, int width, int height, int wheelIndex) {
    String json = String.format("{\"command\":\"picker_values\",\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d,\"wheel\":%d,\"class\":\"%s\"}",
            x,y,width,height, wheelIndex, pickerID);
    // The reply text is parsed as an object whose "result" member holds the values; any failure,
    // including a null reply when the device is not alive, returns null instead of throwing.
    String result = executeCommand(json, 5000);
    String[] values = null;
    try {
      JsonParser parser = new JsonParser();
      JsonObject resultObject = parser.parse(result).getAsJsonObject();
      JsonElement dataElement = resultObject.get("result");
      Gson gson = new Gson();
      values = gson.fromJson(dataElement, String[].class);
    } catch (Exception e) { //TODO should we report an error?
      _log.warn("Failed to parse data picker values, with message: " + e.getMessage(), e);
    }
    return values;
  }

  public void setQuality(int quality) {
    _log.info("will set image quality to: " + quality);
    executeCommand(String.format("{\"command\":\"set_image_quality\",\"image_quality\":%d}", quality), 2000);
    // The scale factor is sent again right after the quality, so the screenshot side is told the
    // scale on every quality change.
    applyScaleFactor();
  }
  
  @Override
  public String getDeviceTime() {
    // Older remote agents cannot answer this command, so "UNKNOWN" is returned without contacting
    // the device.
    if (deviceInfo.isRemote() && !RemoteAgentRegistry.getInstance().findAgent(deviceInfo.getAgentAddress()).isVersionAtLeast(10, 3)) {
      return "UNKNOWN";
    }
    String time = executeCommand("{\"command\":\"get_device_time\"}", 2000);
    _log.debug(String.format("device time for device id: %s  is: %s", deviceId, time));
    return time;
  }
  
  public void setImageRate(long rate) {
    // Sent when the rate is non-zero and below 30000, or whenever the screenshot client is
    // inactive; e.g. a rate of 0 or 45000 is dropped while screenshots stream.
    if (rate != 0 && rate < 30000 || !ScreenshotClient.isActive(deviceInfo)) {
      _log.info("will set image rate to: " + rate);
      executeCommand(String.format("{\"command\":\"set_image_rate\",\"image_rate_key\":%d}", rate), 2000);
      return;
    }
    _log.warn("Ignoring setImageRate with rate of " + rate + " - value might cause socket timeouts.");
  }
  
  private void pressButton(final DeviceButton button, final Long duration) {
    if (duration != null) {
      _log.debug("will click " + button + " for duration: " + duration);
      // The timeout scales duration by 1000 plus 3 seconds, e.g. a duration of 2 waits 5000 ms.
      executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\",\"duration\":%d}", button.toString(),
              duration), (duration * 1000) + 3000);
    } else {
      _log.debug("will click " + button);
      executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\"}", button.toString()), 3000);
    }
  }

  public void setButtonState(final boolean isUp) {
    if (isUp) {
      pressButton(DeviceButton.UP, null);
    } else {
      pressButton(DeviceButton.DOWN, null);
    }
  }
  
  public void clickPower() {
    _log.debug("will click power");
    String command = String.format("{\"command\":\"device_event\",\"button\":\"%s\"}", "power");
    executeCommand(command, 3000);
  }
  
  public Dimension getScreenSize() {
    try {
      String sizeAsJson = executeCommand("{\"command\":\"get_screen_size\"}", 1000);
      JsonParser parser = new JsonParser();
      JsonObject sizeJson = parser.parse(sizeAsJson).getAsJsonObject();
      int width = sizeJson.get("width").getAsInt();
      int height = sizeJson.get("height").getAsInt();
      // Any failure, including a missing field or a null reply, is logged and turns into a null
      // size.
      return new Dimension(width, height);
    } catch (Exception e) {
        // TODO report error to device
        _log.error("Failed to get screen size from PaltielX - invalid dimensions.");
        return null;
    }

  }

  /**
   * Extra properties are appended as additional JSON fields with Gson-serialized values, e.g.
   * {"a": 1} adds ,"a":1. Known launch error codes become specific exceptions. Returns false only
   * when a retry is allowed and the failure was not the IllegalStateException raised for an
   * exceeded launch counter; otherwise the exception propagates. A null reply from a non-alive
   * device still counts as success.
   */
  protected boolean tryLaunchApplication(String bundleId, long timeout, Map<String, Object> properties, boolean kill, boolean allowRetry) {
    _log.info("Will launch application with bundle ID: " + bundleId);
    try {
      String specialCommands = "";
      Gson gson = new Gson();
      for (Map.Entry<String, Object> entry : properties.entrySet()) {
        String command = ",\"" + entry.getKey() + "\":" + gson.toJson(entry.getValue());
        specialCommands += command;
      }
      if (kill) {
        executeCommand(String.format("{\"command\":\"kill_and_launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}",
                bundleId, timeout, specialCommands), timeout + 2000);
      } else {
        executeCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}",
                bundleId, timeout, specialCommands), timeout + 2000);
      }
      return true;
    } catch (Exception e) {
      if (e.getMessage() != null && e.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=3")) {
        throw new CodeSignatureException(bundleId);
      }
      if (e.getMessage() != null && e.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=4")) {
        throw new InternalException(null, "The application: " + bundleId + " is not installed on the device",
                InternalException.USER_INPUT_ERROR);
      }
      if (allowRetry && !(e instanceof IllegalStateException)) {
        return false;
      } else {
        throw e;
      }
    }

  }
  
  public void launchApplication(String bundleId, long timeout, ArgumentMap params) {
    boolean kill = params.getBoolean("relaunch");
    // Runs at most two attempts: the first allows a retry, the second passes false so its failure
    // is thrown.
    for (int i = 1; i >= 0; i--) {
      if (tryLaunchApplication(bundleId, timeout, params.toMap(), kill, i > 0)) {
        break;
      }
    }
  }



  private void applyScaleFactor() {
    setImageScaleFactor(determineScaleFactor());

  }

  /**
   * Starts from 1, or 2 when forceDoubleScale is set. For remote devices a configured value of
   * exactly 1, 2 or 4 replaces it; other numbers and non-integers are logged and the starting
   * value is kept. Local devices always use the starting value.
   */
  private int determineScaleFactor() {
    int defaultFactor = 1;
    int scaleFactor = resolveScaleFactor(defaultFactor);
    if (deviceInfo.isRemote()) {
      String factor = ImageStudioConfiguration.getInstance2().getString(ProjectProperty.IOS_PALTIELEX_SCREENSHOTER_SCALE_FACTOR);

      if (factor != null && !factor.isEmpty()) {
        try {
          int parsedScaleFactor = Integer.parseInt(factor);
          if (parsedScaleFactor == 1 || parsedScaleFactor == 2 || parsedScaleFactor == 4) {
            scaleFactor = parsedScaleFactor;
            _log.debug("Set scale factor : will use scale factor of : " + scaleFactor);
          }
          else {
            _log.warn("Got scale factor of : " + parsedScaleFactor + " but scale factor can only be 1 / 2 / 4 will use scale factor of : " + scaleFactor);
          }
        } catch (NumberFormatException e) {
          String errorMessage = "Got scale factor of : " + factor + " , but scale factor can only be Integer value(1 / 2 / 4), will use scale factor of : " + scaleFactor;
          _log.warn(errorMessage);
        }
      }
      else {
        _log.debug("Set scale factor : will use scale factor of : " + scaleFactor);
      }
    }
    return scaleFactor;
  }

  private int resolveScaleFactor(int inputScale) {
    if (AgentFlags.forceDoubleScale)
      return 2;

    return inputScale;
  }

  private void setImageScaleFactor(int scaleFactor) {
    _log.info("will set image scale factor to: " + scaleFactor);
    executeCommand(String.format("{\"command\":\"set_image_scale_factor\",\"image_scale_factor_key\":%d}", scaleFactor), 2000);
    // The screenshot client is told the same factor so received images are interpreted at the
    // scale the device now uses.
    ScreenshotClient.setScale(scaleFactor, this.deviceId);
  }

  /**
   * Synchronized in addition to commandLock, so direct callers such as init are serialized too.
   * The timeout is padded with commandTimeout, e.g. 1000 becomes 21000 with the default, and the
   * task gets both the padded and the original values. lastResult is cleared before waiting so a
   * failed wait leaves it null. A JSON reply is unwrapped by preferring result_dict, then result,
   * then the raw text; non-JSON replies are returned as they are.
   */
  protected synchronized String sendCommand(long timeout, String command, int cmdId)
      throws InterruptedException, ExecutionException, TimeoutException {
    timeout += commandTimeout;
    CommandTask commandTask = new CommandTask(this, command, timeout, timeout - commandTimeout);
    String rawResult;
    _log.debug("Sending command :" + cmdId);
    Future<String> future = BackgroundExecutor.getInstance().submit("UIAutomationCommand", commandTask);
    lastResult = null;
    rawResult = future.get(timeout, TimeUnit.MILLISECONDS);
    if (rawResult != null && rawResult.startsWith("{")) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject resultObject = parser.parse(rawResult).getAsJsonObject();
        JsonPrimitive simpleResult = resultObject.getAsJsonPrimitive("result");
        JsonElement resultDict = resultObject.get("result_dict");
        if (resultDict != null) {
          lastResult = resultDict.toString();
        } else if (simpleResult != null) {
          lastResult = simpleResult.getAsString();
        } else {
          lastResult = rawResult;
        }
        // The status check runs after lastResult is set, so the unwrapped value is stored even
        // when the status then throws.
        checkResponseStatus(rawResult, resultObject);
        JsonPrimitive launchCounterPrimitive = resultObject.getAsJsonPrimitive("launchCounter");
        // A launch counter at or above the limit (64 by default) raises IllegalStateException only
        // when the device's registry entry enforces the limit; executeCommand closes the
        // connection on it.
        if (launchCounterPrimitive != null && launchCounterPrimitive.isNumber() &&
            launchCounterPrimitive.getAsInt() >= getLaunchCounterLimit() &&
            DeviceStateRegistry.get(deviceId).isLaunchLimitEnforced()) {
          throw new IllegalStateException("PaltielX state on the device is not stable, due to too much launch operations." );
        }
        
      } catch (IllegalStateException e) {
        _log.error(e.getMessage(), e);
        throw e;
      } catch (InternalException e) {
        throw e;
      } catch (Exception e) {
        _log.error(e.getMessage(), e);
        throw new ExecutionException(e);
      }
    } else {
      lastResult = rawResult;
    }

    return lastResult;
  }
  
  /**
   * Only a string status is checked; a missing or non-string status passes. "true" in any case
   * passes; otherwise an error member gives InternalException, a warn member gives
   * OperationFailureException, and neither gives a generic operation failure.
   */
  private void checkResponseStatus(String result, JsonObject resultObject) {
    JsonPrimitive status = resultObject.getAsJsonPrimitive("status");
    if (status != null && status.isString()) {
      if (status.getAsString().equalsIgnoreCase("true")) {
        return;
      }
      JsonPrimitive error = resultObject.getAsJsonPrimitive("error");
      JsonPrimitive warn = resultObject.getAsJsonPrimitive("warn");
      if (null != error) {
        _log.error("Got error on connection:" + result);
        throw new InternalException(null, error.getAsString(), InternalException.OPERATION_FAILURE);
      } else if (null != warn) {
        _log.warn("Got warning on operation:" + result);
        throw new OperationFailureException(null, warn.getAsString());
      } else {
        _log.warn("Got error on operation - status was false, but severity is unknown. Result was: " + result);
        throw new InternalException(null, "Operation failed.", InternalException.OPERATION_FAILURE);
      }
    }
  }
  
  protected int getLaunchCounterLimit() {
    return 64;
  }

  /**
   * The command name from the JSON keys the failure counter; if the text is not JSON the whole
   * command string is used. Only a TimeoutException leads to a second pass, after
   * reinitConnection; every other outcome returns or throws in the first pass. ExecutionException
   * and InterruptedException return null after closing or restoring the interrupt flag, and two
   * timeouts in a row with successful reinits also return null.
   */
  protected String executeCommand(String command, long timeout) {
    String commandName;
    try {
      commandName = new JsonParser().parse(command).getAsJsonObject().get("command").getAsString();
    } catch (Exception e) {
      _log.error("Command does not look like expected command JSON", e);
      commandName = command;
    }
    // Checked before taking commandLock, so commands on a dead connection return null immediately.
    if (!isAlive()) {
      _log.warn("XCAutomation command will be ignored - no connection to PaltielX.");
      return null;
    }

    String result = null;
    for (int i = 1; i <= 2; i++) {
      try {
        // The lock is taken inside the try so the finally block releases it on every path,
        // including the retry after a timeout.
        commandLock.lock();
        int cmdId = commandCounter.incrementAndGet();
        _log.info("send command: " + command);
        result = sendCommand(timeout, command, cmdId);
        // Any success resets the streak, so only consecutive failures of the same command close
        // the connection.
        resetFailureCount(commandName);
        _log.info("result: " + result);
        break;
      } catch (OperationFailureException e) {
        _log.debug(e);
        // Operation-level failures reach the caller untouched and do not count toward the failure
        // streak.
        throw e;
      } catch (InternalException e) {
        _log.error("XCAutomation command: " + command + " failed!", e);
        // incrementFailureCount returns the new count, giving 1, 2 for consecutive failures. So
        // the connection is closed on the second consecutive failure of the same command.
        if (incrementFailureCount(commandName) > 1) {
          _log.error("Closing connection to XCAutomation for " + deviceId + " after " + 1 + 1
              + " sequential failures in " + commandName, e);
          close();
        }
        // This specific typing timeout is reported as its own exception type so callers can tell
        // it apart.
        if (e.getMessage().contains("Code=14") && e.getMessage().contains("Timed out waiting for key event to complete")) {
          throw new TypingKeyTimedOutException();
        } else {
          throw e;
        }
      } catch (ExecutionException e) {
        _log.error("Closing connection to XCAutomation for " + deviceId + ", " + e.getMessage(), e);
        close();
        break;
      } catch (InterruptedException e) {
        _log.error(deviceId + " XCAutomation " + e.getMessage(), e);
        Thread.currentThread().interrupt();
        break;
      } catch (TimeoutException e) {
        _log.error(deviceId + " XCAutomation " + e.getMessage() + " will ping device side.", e);
        try {
          // Runs while this thread still holds commandLock; both that lock and stateLock are
          // reentrant, so init can take them again without blocking.
          reinitConnection();
        } catch (Throwable t) {
          throw new InternalException(t, "Failed to re initialize XCAutomation after timeout.",
              InternalException.INTERNAL_ERROR);
        }
        // If the reinit left the connection closed, the timed-out command is not retried.
        if (closed) {
          throw new RuntimeException("Command timed out");
        }
      } catch (IllegalStateException e) {
        close();
        throw e;
      } finally {
        commandLock.unlock();
      }
    }
    // Updated only when the loop ends without throwing.
    lastCommandTime = System.currentTimeMillis();
    return result;
  }
  
  private void resetFailureCount(String commandName) {
    synchronized (failureCounts) {
      failureCounts.put(commandName, 0);
    }
  }
  
  /**
   * Returns the new count, 1 for a first failure; if updating the map throws, 1 is returned.
   */
  private int incrementFailureCount(String commandName) {
    int value = 1;
    try {
      synchronized (failureCounts) {
        if (!failureCounts.containsKey(commandName)) {
          failureCounts.put(commandName, 1);
          return failureCounts.get(commandName);
        }
        failureCounts.put(commandName, failureCounts.get(commandName) + 1);
        value = failureCounts.get(commandName);
      }
    } catch (Exception e) {
      _log.warn("Didn't increment failure counter", e);
    }
    return value;
  }
  
  /**
   * Holds the write lock for the whole close-and-init sequence so isAlive callers wait until the
   * connection is rebuilt. closed is cleared only after init returns, so a failing init leaves it
   * as close set it.
   */
  protected void reinitConnection() {
    stateLock.writeLock().lock();
    try {
      _log.info("Reinit of PaltielX connection to " + deviceId);
      close();
      init();
      closed = false;
      if (savedScaleFactor > -1) {
        setSavedScaleFactor(savedScaleFactor);
      }
    } finally {
      stateLock.writeLock().unlock();
    }
  }


  protected abstract void initDevice();

  /**
   * Returns false without sending when the springboard id is already among the given ids; with the
   * default springboardBundleId the array built in init contains it, so init then uses the pid
   * probe. Otherwise it launches the springboard, and on an operation failure mentioning "unknown"
   * tries launchFallbackApp. Only a successful direct launch returns true; a successful fallback
   * is logged as success but still returns false.
   */
  protected boolean launchFrontMostApp(String front[]) {
    if (springboardBundleId != null) {
      for (String f : front) {
        if (springboardBundleId.equals(f)) {
          return false;
        }
      }
      boolean success = false;
      boolean success2 = false;
      Exception exception = null;
      try {
        executeCommand(String.format("{\"command\":\"" + "launch" + "\",\"bundleID\":\"%s\",\"timeout\":%d}", springboardBundleId,
            2000), 4000);
        success = true;
        success2 = true;
      } catch (InternalException e) {
        if (InternalException.OPERATION_FAILURE.equals(e.getCauseId()) &&
            e.getMessage() != null && e.getMessage().toLowerCase().contains("unknown")) {
          success = launchFallbackApp(springboardBundleId);
        }
        exception = e;
      } catch (Exception e) {
        exception = e;
      }
      if (success) {
        _log.info("runLastfrontMostApp " + springboardBundleId + " on " + deviceInfo);
      } else {
        _log.warn("Failed to runLastfrontMostApp " + springboardBundleId + " on " + deviceInfo, exception);
      }
      return success && success2;
    }
    return false;
  }
  
  protected abstract boolean launchFallbackApp(String bundleId);
  
  protected abstract String getFrontMostBundleId() throws IOException;
  
  protected abstract String getClassName();


  //TODO Need a better way to order things.
  protected void init() {
    iosVersionAtLeast103 = VersionUtils.isAtLeast(osVersion, "10.3");

    initDevice();
    String lastAppBundleId = null;
    // Without connectToPalx, alive is not set here and the front-most app id is read instead; an
    // IOException from that lookup is rethrown unchecked.
    if (connectToPalx) {
      setAlive(true);
    } else {
      try {
        lastAppBundleId = getFrontMostBundleId();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    if (!launchFrontMostApp(new String[] { "com.apple.springboard", lastAppBundleId })) {
      try {
        commandLock.lock();
        // A pid probe sent directly through sendCommand bypasses the liveness check and retries,
        // so a dead agent fails init immediately; the connection is closed and the original
        // throwable is rethrown unchanged.
        sendCommand(1000, "{\"command\":\"pid\"}", commandCounter.incrementAndGet());
      } catch (Throwable e) {
        close();
        throw sneakyThrow(e);
      } finally {
        commandLock.unlock();
      }
    }
    new MonitorThread(this, "XCDeviceMonitor " + getClassName() + ": " + deviceId).start();
  }


  @Override
  public void performMultiTouch(List<TouchEvent> multiTouchList) {
    _log.debug("Perform gesture - convert points for UiAutomation.");
    // Each touch point goes through convert, so gestures are scaled the same way as taps and
    // drags.
    List<TouchEvent> convertedEvents = multiTouchList.stream().map(touch -> touch.convert(this::convert)).collect(Collectors.toList());
    _log.debug("iOS - Building gesture to be sent to the device.");
    IosGestureBuilder iosGestureBuilder = IosGestureBuilder.builder();
    convertedEvents.forEach(iosGestureBuilder::addEvent);

    // The timeout is 4000 ms plus the latest event offset, e.g. events ending at 1500 ms give 5500
    // ms, before sendCommand adds commandTimeout.
    int gestureTimeoutInMs = 2000 * 2;
    int baseCommandTimeout = gestureTimeoutInMs + iosGestureBuilder.getMaxOffsetForEventInMs();
    _log.debug("iOS = gesture built. XCAutomation will perform the  gesture. Timeout for command: " + baseCommandTimeout);
    long beforeTime = System.currentTimeMillis();
    try {
        executeCommand(iosGestureBuilder.toJson(), baseCommandTimeout);
    }
    catch (InternalException e) {
      // A busy device is reported as a device-interaction error and a move without a preceding
      // down is rethrown; any other InternalException is dropped and the gesture returns normally.
      if (null != e.getMessage() && e.getMessage().contains("Error Domain=XCTestManagerErrorDomain Code=8")) {
        _log.error(e);
        throw new InternalException(null, "Error - device is busy with a previous operation.", InternalException.DEVICE_INTERACTION);
      }
      else if ("touch-move without touch-down".equals(e.getMessage())) {
        throw e;
      }
    }
    long afterTime = System.currentTimeMillis();
    _log.debug("iOS XCAutomation - perform gesture took " + String.valueOf(afterTime - beforeTime) + "ms.");
  }

  @Override
  public void pressHome() {
    String json = "{\"command\":\"home\"}";
    executeCommand(json, 1000);
  }

  @Override
  public void pressPower() {
    // Sends the double_home command to the device.
    String json = "{\"command\":\"double_home\"}";
    executeCommand(json, 1000);
  }
  
  @Override
  public String getActiveApp() {
    // Sends the local_ip command and returns its unwrapped result.
    String json = "{\"command\":\"local_ip\"}";
    String result = executeCommand(json, 1000);
    return result;
  }

  @Override
  public String getCurrentView() {
    // Sends the get_lock_status command and returns its unwrapped result.
    return executeCommand("{\"command\":\"get_lock_status\"}", 1000);

  }

  protected void openPermanentConnection() {
    try {
      socket = createSocket();
      // Reads on this socket time out after commandTimeout unless readMessage sets a different
      // value for the body.
      socket.setSoTimeout(commandTimeout);
      _log.info("created Paltiel connection");
    } catch (Exception e) {
      _log.warn("Could not create permanent connection to PaltielX on " + deviceId, e);
      _log.error("Closing connection to PaltielX on " + deviceId, e);
      // A failed connect closes the device instead of throwing to the caller.
      close();
    }
  }

  protected Socket createSocket() throws IOException {
    Socket s = usbBridge.openBridgeSocket(Service.XCTEST, true);
    return s;
  }

  /**
   * Returns -1 when there is no open socket. Loops because a read can return fewer than 4 bytes;
   * end of stream before 4 bytes throws EOFException. The bytes are little-endian, e.g. 10 00 00
   * 00 in hex gives 16.
   */
  protected int readMessageLength() throws IOException {
    int pos = 0;
    if (socket == null || socket.isClosed()) {
      return -1;
    }
    byte messageLengthBuffer[] = new byte[4];
    while (pos < messageLengthBuffer.length) { // it might return a number less
                                               // than 4 , if so, we need to
                                               // iterate.
      int read = socket.getInputStream().read(messageLengthBuffer, pos, messageLengthBuffer.length - pos);
      if (read < 0) {
        throw new EOFException("Connection closed while reading message length");
      }
      pos += read;
    }
    return ByteBuffer.wrap(messageLengthBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  protected String readMessage(int readTimeout) {
    try {
      if (socket == null || socket.isClosed()) {
        return "";
      }
      // The length prefix is read under the socket's current timeout; only the body read uses
      // readTimeout, and the previous timeout is restored afterward.
      int messageLength = readMessageLength();
      byte buffer[] = new byte[messageLength];
      int originalTimeout = socket.getSoTimeout();
      socket.setSoTimeout(readTimeout);
      new LittleEndianDataInputStream(socket.getInputStream()).readFully(buffer);
      socket.setSoTimeout(originalTimeout);
      // Decoded with the platform default charset, the same one sendMessage uses to encode.
      return new String(buffer);
    } catch (Throwable e) {
      // Any failure, including checked IOExceptions, is rethrown unchanged without being declared.
      throw sneakyThrow(e);
    }
  }

  /**
   * Frames the message as a 4-byte little-endian length followed by the bytes, e.g. "abc" becomes
   * 03 00 00 00 61 62 63 in hex. Both parts are written in one call. With no open socket the
   * message is dropped silently.
   */
  protected void sendMessage(String message) {
    try {
      if (socket == null || socket.isClosed()) {
        return;
      }
      byte messageAsBytes[] = message.getBytes();
      ByteArrayOutputStream bo = new ByteArrayOutputStream(messageAsBytes.length + 4);
      LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(bo);
      stream.writeInt(messageAsBytes.length);
      stream.write(messageAsBytes);
      socket.getOutputStream().write(bo.toByteArray());

    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * When set, takeScreenshot adds escape_attributes to every dump command whatever the
   * configuration says.
   */
  public void setSkipEscapeAttributes(boolean nonInstrumentedAgent) {
    this.skipEscapeAttributes = nonInstrumentedAgent;
  }

  /**
   * Once these options are valid, takeScreenshot uses them instead of the primary options from
   * settings.
   */
  public void setSecondaryDumpOptions(String j_json) {
    this.secondaryDumpOptions.setParameters(j_json);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so checked exceptions pass through undeclared; the
    // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler sees
    // the path end.
    throw (T) thrown;
  }

}
