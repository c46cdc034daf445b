/*
 * Drives a UI automation process on an Android device over adb and a forwarded socket. Start-up
 * runs once: it kills an earlier process and pushes the jar unless this serial was prepared in
 * this JVM and the device MD5 matches. It then launches on three consecutive ports and waits for
 * its id in logcat and its port in netstat. Each command is one JSON line written under a lock and
 * answered by one JSON line whose "result" string is returned. A second socket feeds a
 * ScreenStream whose image queue captureScreen reads. Gesture, key and typing methods build on
 * sendCommand, and failures are rethrown unchecked through sneakyThrow.
 */
package com.torlelin.device;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.ImageHolder;
import com.torlelin.image.tree.UiNode;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jsystem.utils.FileUtils;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class UiAutomatorDriver implements ScreenRateController {
  /**
   * Package-visible so AutomatorExitThread can log through it.
   */
  static Logger _log = com.torlelin.logging.LoggerFactory.getLogger(UiAutomatorDriver.class);
  /**
   * Set only as the last step of a successful startAutomator, so any failure leaves a later init
   * free to start over.
   */
  private boolean initialized = false;
  /**
   * Command channel; null until startAutomator connects and again after close, and
   * sendCommandWithResponseFlag refuses to send while it is null or closed.
   */
  private Socket socket = null;
  private BufferedWriter commandWriter = null;

  private BufferedReader responseReader = null;
  

  /**
   * Held across each write and its matching read so that two threads cannot take each other's
   * response lines.
   */
  private final Lock socketLock = new ReentrantLock();


  /**
   * Static across all drivers in the JVM: serials that had the jar pushed. waitForAutomatorPorts
   * removes a serial on timeout, which forces a push on the next start.
   */
  private static HashSet<String> preparedSerials = new HashSet<String>();
  /**
   * Per-serial time in milliseconds of the latest close.
   */
  private static HashMap<String, Long> lastClosedTimes = new HashMap<String, Long>();

  private String remoteDir = "/data/local/tmp/";
  private static String uiAutomatorJarName = "UIAutomator.jar";
  /**
   * Cached once computed; it stays null when hashing fails, so each later call tries again.
   */
  private static String localJarMd5 = null;
 

  private ScreenStream screenCollector;

  /**
   * When true, swipeWithSteps hands off to the plain swipe command instead of building a point
   * path.
   */
  boolean useSimpleSwipe = false;

  private AndroidDeviceController device;
  /**
   * Fresh random UUID for each start attempt. It is given to the launcher and then searched for in
   * logcat, so that only this attempt's start is recognised.
   */
  private String id;
  
  
  public UiAutomatorDriver(AndroidDeviceController device) {
    this.device = device;
  }

  /**
   * Any throwable from the first start is logged, then after one second startAutomator is tried
   * once more. A second failure propagates to the caller.
   */
  public final void init() {
	  try{
    if (initialized) {
      return;
    }
   
    _log.debug("init Automator" + device.getDeviceInfo().getSerialNumber());
    startAutomator();
	  }catch(Throwable t){
		  _log.debug(t.getMessage());
		  ImageStudioHelpers.sleep(1000);
		  _log.debug("reInit Automator");
		  startAutomator();
	  }
	  
  }

  /**
   * Synchronized, and it checks initialized again, so callers racing through init start the
   * automator only once.
   */
  private synchronized void startAutomator() {
   try {
    if (initialized) {
      return;
    }
    
    id = UUID.randomUUID().toString();
    
    try {
    	// Output is split on whitespace and the second field is taken as the PID, e.g. "shell 1234
    	// ..." gives 1234. Only the first field pair of the whole output is used, and any failure
    	// here is only logged.
    	String output = device.runAdb("shell", "ps", "|", "grep", "uiautomator");
    	_log.info("found uiautomator process - " + output);
    	if (output!=null && !output.isEmpty()){
    		String[] items = output.split("\\s+");
    		if (items != null && items.length > 2){
    			int pid = Integer.parseInt(items[1]);
    	    	_log.info("old uiautomator process is " + pid);
    	    	if (pid > 0){
    	    		device.runAdb("shell", "kill",items[1]);
    	    	}
    		}
    	}
    } catch (Exception e) {
    	_log.warn("cannot kill old uiautomator process",e);
    }
    
	// A push is skipped only if this serial is already prepared and both hashes match, ignoring
	// case. A null device hash forces a push, and so does a null local hash, because
	// equalsIgnoreCase(null) is false.
	boolean reinstallUiAutomator = true;
	if (preparedSerials.contains(device.getDeviceInfo().getSerialNumber())) {
		String localMd5 = localJarMd5();
		String deviceMd5 = deviceJarMd5();
		reinstallUiAutomator = deviceMd5 == null || !deviceMd5.equalsIgnoreCase(localMd5);
	}

    if (reinstallUiAutomator) {
      device.pushUiAutomation(uiAutomatorJarName);
      preparedSerials.add(device.getDeviceInfo().getSerialNumber());
    }

  	// Three consecutive ports: the base one carries the screen stream, base+1 carries commands and
  	// base+2 goes to the launcher. For example, a free 9000 gives 9000, 9001 and 9002.
  	int automatorPort = AndroidDeviceUtils.waitForFreePort(device, true);
	int automatorCommandPort = automatorPort + 1;
    UiAutomatorLauncher uiAutomatorLauncher = new UiAutomatorLauncher(device, automatorPort, automatorCommandPort, automatorPort + 2,id,this);
    uiAutomatorLauncher.start();
    
	
	  // Polls logcat lines tagged "Auto" once a second for this attempt's id. After 50 s with no
	  // match it throws a DEVICE_INTERACTION InternalException.
	  long st = System.currentTimeMillis();

	  while (true) {
		  if (System.currentTimeMillis() - st > 50000 ) {
			  String msg = "cannot initialize "+id+" uiautomator";
			  _log.warn(msg);
			  throw new InternalException(null, msg, InternalException.DEVICE_INTERACTION);
		  }
		  String res = device.runAdb("shell", "logcat", "-d", "-s", "Auto");
		  if (res.contains(id)){
			  break;
		  }
		  ImageStudioHelpers.sleep(1000);
	  }
	 
    // The netstat wait clock starts only after the logcat check succeeds. It allows 8 s, or 16 s
    // for remote devices.
    long startWaitTime = System.currentTimeMillis();
    long waitTimeout = 8000;
    if (device.getDeviceInfo().isRemote()){
    	waitTimeout = 16000;
    }

    waitForAutomatorPorts(automatorPort, uiAutomatorLauncher, startWaitTime, waitTimeout);
     
    InetSocketAddress automatorSocketAddress = device.getAdbForwarder().openForward(-1, automatorCommandPort, "ui_automator_command");
    _log.debug("create port forward to automator: " + automatorSocketAddress);
    // Drops any socket left from an earlier attempt before replacing it.
    IOUtils.closeQuietly(socket);
    socket = device.getAdbForwarder().connect(automatorSocketAddress, 0);
    commandWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    responseReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    _log.debug("Init socket to automator: " + automatorSocketAddress);
    
    // If this forward cannot be opened, openPortForward closes the command socket already
    // connected above.
    Socket screenCollectorSocket = openPortForward(automatorPort, "ui_automator_screen");
    // Rotation angle from the "image.angle" device property; if it is missing or not a number, it
    // stays 0.
    int angle = 0;
	try{
		angle = Integer.parseInt(device.getDeviceProperty("image.angle"));
	} catch (Exception e){ 
		// keep the default angle
	}
    screenCollector = new ScreenStream(screenCollectorSocket, angle, device.getDeviceInfo());
    _log.debug("Start collecting screen");
    // The rotation listener is registered only when the Android version is above 4.1.
    if (device.getAndroidVersion() > 4.1){
    	// register the device to the rotation state changes
    	screenCollector.rotationState.addListener(device.screenInjectorSettings);
    }
    initialized  = true;
   } catch (Throwable t) {
     // The original throwable leaves unchanged; writing throw here just gives the catch block a
     // terminating statement.
     throw sneakyThrow(t);
   }
  }

  /**
   * Opens an adb forward to the given device port and connects a socket to it. It is used for the
   * screen stream.
   */
  private Socket openPortForward(int automatorPort, String connectionName) {
    InetSocketAddress automatorSocketAddressScreen;
	try {
		automatorSocketAddressScreen = device.getAdbForwarder().openForward(-1, automatorPort, connectionName);
	} catch (InternalException ex) {
		IOUtils.closeQuietly(socket);
		throw ex;
	}
    
    _log.debug("create port forward to automator: " + automatorSocketAddressScreen);
    return device.getAdbForwarder().connect(automatorSocketAddressScreen, 0);
  }

  /**
   * Runs netstat every 500 ms, each call with a 10 s limit, until the output text contains the
   * port number; a null result counts as not yet. When the timeout passes, it forgets the serial
   * so the jar is pushed again, interrupts the launcher and throws.
   */
  private void waitForAutomatorPorts(int automatorPort, UiAutomatorLauncher uiAutomatorLauncher, long startWaitTime, long waitTimeout) {
	String result;

	while ((result = device.runAdbTimeout(10000, "shell", "netstat")) == null ||
	        !result.contains(String.valueOf(automatorPort))) {
	  if (System.currentTimeMillis() - startWaitTime > waitTimeout) {
	    preparedSerials.remove(device.getDeviceInfo().getSerialNumber());
	    uiAutomatorLauncher.interrupt();
		throw new RuntimeException("automator is not running (ports are not open)");
	  }
	  ImageStudioHelpers.sleep(500);
	}
  }


  /**
   * Hashes bin/adb/UIAutomator.jar under the process working directory.
   */
  private static String localJarMd5() {
    if (localJarMd5!=null){
    	return localJarMd5;
    }
    File folder = new File(System.getProperty("user.dir"), "bin");
    folder = new File(folder, "adb");
    File file = new File(folder, uiAutomatorJarName);
    try {
      localJarMd5 = FileUtils.getMD5(file);
    } catch (Exception e) {
      return null;
    }
    return localJarMd5;
  }

  /**
   * Takes the first whitespace-separated field of the device's md5 output and drops a single
   * leading '0', e.g. "0abc  /data/..." gives "abc". Any failure yields null, which makes
   * startAutomator push the jar.
   */
  private String deviceJarMd5() {
    String result = null;
    try {
      result = device.runAdb("shell", "md5", remoteDir + uiAutomatorJarName).split("\\s+")[0];
      if (result.startsWith("0")) {
        result = result.substring(1);
      }
    } catch (Exception e) {
      _log.error("Can't run uiautomator md5 on the device", e);
      result = null;
    }
    return result;
  }
  
  @Override
  public final void setScreenRate(ScreenRunMode screenMode){
	  try {
		  screenCollector.setScreenMode(screenMode);
	  } catch (Throwable t) {
		  throw sneakyThrow(t);
	  }
  }

  /**
   * The screen stream is stopped first. Exit is sent on a separate thread and waited for at most 2
   * s, and the socket is then closed and nulled in any case, so an unresponsive device cannot
   * block close.
   */
  public final void close() {
	_log.info("Stop Screen Collection");
	if (screenCollector != null){
		screenCollector.stop();
	}
	Thread exitThread = new AutomatorExitThread(this);
	exitThread.start();
	try {
		// An interrupt during the wait is swallowed and the socket is still closed.
		exitThread.join(2000);
	} catch (InterruptedException e) {

	}finally{
		try {
			if (socket!=null){
				socket.close();
				socket = null;
			}
		} catch (Exception e) {

		}
	}
    lastClosedTimes.put(device.getDeviceInfo().getSerialNumber(), System.currentTimeMillis());
  }

  /**
   * If "click.useUiAutomatorClick" is "true", a method-style click with "i:"-typed coordinates is
   * sent. Otherwise performClick is sent with the coordinates plus three values from
   * "click.value".
   */
  public final boolean click(int x, int y) {
	_log.info("Automator click at x: " + x +", y: "+y);
    init();
    String clickUsingUIAutomator = device.getDeviceProperty("click.useUiAutomatorClick");
	String response;
	if (clickUsingUIAutomator != null && clickUsingUIAutomator.equalsIgnoreCase("true")){
		response = sendCommand(true, "click", "i:" + String.valueOf(x), "i:" + String.valueOf(y));
	} else {
		String clickSetting = device.getDeviceProperty("click.value");
		String[] clickValues = {"1","1","0.5"};
		// && binds before ||, so with no property the defaults stay and have length 3. A property
		// such as "2,3" splits into 2 values, so the defaults are used instead.
		if (clickSetting != null && (clickValues = clickSetting.split(",")) == null || clickValues.length < 3){
			_log.warn("cannot get click values, will use the default values.");
			clickValues = new String[]{"1","1","0.5"};
		}
		response = sendCommand(false, "performClick", String.valueOf(x), String.valueOf(y),clickValues[0],clickValues[1],clickValues[2]);
	}
    // Any response other than "true" triggers a 500 ms long click, and true is returned either
    // way.
    if ("true".equalsIgnoreCase(response)) {
    	return true;
    } else {
      _log.error("Failed to perform click");
      // fall back to a long click
      longClick(x, y, 500);
      return true;
    }
  }

  public final boolean longClick(int x, int y, long time) {
    init();
    String response = sendCommand(false, "longClick", String.valueOf(x), String.valueOf(y), String.valueOf(time));
    // Unlike click, the check here is case-sensitive; only the exact response "true" counts as
    // success.
    return "true".equals(response);
  }

  public final boolean touchDown(int x, int y) {
    init();
    String response = sendCommand(false, "touchDown", String.valueOf(x), String.valueOf(y));
    return "true".equals(response);
  }

  public final boolean touchUp(int x, int y) {
    init();
    String response = sendCommand(false, "touchUp", String.valueOf(x), String.valueOf(y));
    return "true".equals(response);
  }

  public final boolean touchMove(int x, int y) {
    init();
    String response = sendCommand(false, "touchMove", String.valueOf(x), String.valueOf(y));
    return  "true".equals(response);
  }


  public final UiNode dumpUiTree() {
    init();
    String xml = sendCommand(false, "newDump");
    // The newDump response is parsed by Gson as JSON, and the raw string is also kept on the
    // returned element.
    AndroidAutomatorNode root = new Gson().fromJson(xml, AndroidAutomatorNode.class);
    return new AndroidAutomatorElement(null, root, xml);
  }

  public final boolean swipe(int x, int y, int x2, int y2, long time) {
    init();
    // Method-style call, so each argument carries the "i:" prefix.
    String response = sendCommand(true, "swipe", "i:" + String.valueOf(x), "i:" + String.valueOf(y), "i:" + String.valueOf(x2), "i:" + String.valueOf(y2), "i:" + String.valueOf(time));
    return "true".equals(response);
  }

  public final boolean swipeWithSteps(long steps, int x, int y, int x2, int y2, long time, boolean manyTouches,Dimension screenDimension) {
	  _log.debug("Automator swipe from x: " + x +", y: "+y);
	  // Half the given time is used, or 5 when half is 0 or less, e.g. time 1 gives 0 and then 5.
	  // The simple path relies on swipe to call init.
	  long stepTime = time / 2;
	  if (stepTime <= 0)
		  stepTime = 5;
	  if (useSimpleSwipe) {
		  return swipe(x,y,x2,y2,stepTime);
	  } else {
		  init();
		  // Non-positive step counts become 5. buildSwipePath divides steps by 100, so any count
		  // below 100 adds no hold points at the start.
		  if(steps <=0){
			  steps = 5;
		  }
		  String path = buildSwipePath(x, y, x2, y2, steps, stepTime,manyTouches,screenDimension);
		  String response = sendCommand(false, "swipe2", path);
		  return "true".equals(response);
	  }
  }


	/**
	 * Builds hold points plus a moving run plus fixed trailing points, all as JSON. Example: steps
	 * 5 and stepTime 500 from (0,0) to (100,0) give 0 holds, 5 moving steps and a delta of 20. The
	 * array has 11 entries: x = 0,20,40,60,80,100, and then 100 five more times.
	 */
	private String buildSwipePath(int x, int y, int x2, int y2, long steps, long stepTime, boolean manyTouches,Dimension screenDimension) {
		Point beginPoint = new Point(x, y);

		int millisecondTimeTillNextTouches = 100;
		int durationSteps = (int)(steps / millisecondTimeTillNextTouches); // this is the number of touches on the same point

		int movingSteps = (int)(stepTime / millisecondTimeTillNextTouches);
		if (movingSteps == 0){
			movingSteps = 1 ;
		}
		// Integer division, so the moving run can stop short of (x2, y2) when the distance is not
		// a multiple of movingSteps. The trailing points then repeat where the run stopped.
		int departX = (x2 - x) / movingSteps;
		int departY = (y2 - y) / movingSteps;
		int beforeAfterSwipe = 3; // extra touches padding the moving part of the swipe
		Point[] allPoints = new Point[durationSteps + movingSteps + (2 * beforeAfterSwipe)];
		int i = 0;
		while (i < durationSteps) {
			allPoints[i++] = beginPoint;
		}
		int currentSwipeX = x;
		int currentSwipeY = y;


		while (i < allPoints.length - beforeAfterSwipe) {
			Point currentPoint = new Point(currentSwipeX, currentSwipeY);
			allPoints[i++] = currentPoint;
			// The moving loop stops after filling index length-6, so it writes movingSteps+1
			// points from the start to start + movingSteps*delta. The last five slots repeat that
			// final position.
			if (i == allPoints.length - beforeAfterSwipe - 2) {
				break;
			}
			currentSwipeX += departX;
			currentSwipeY += departY;
		}

		while (i < allPoints.length) {
			Point currentPoint = new Point(currentSwipeX, currentSwipeY);
			allPoints[i++] = currentPoint;
		}
		// Every hold entry is the same beginPoint object; clamping it again each time gives the
		// same result.
		for (Point point: allPoints){
			point.x = clampCoordinate(point.x,true,screenDimension);
			point.y = clampCoordinate(point.y,false,screenDimension);
		}
		return new Gson().toJson(allPoints);
	}


	/**
	 * Negative values become 0 and values above the width or height become that size, e.g. x =
	 * 1200 on a 1080-wide screen gives 1080. The upper bound is inclusive.
	 */
	private static int clampCoordinate(int value,boolean checkX,Dimension screenSize){
		if (value < 0){
			return 0;
		}
		int other = checkX ? screenSize.width : screenSize.height;
		return value > other ? other : value;
	}
	
 
  
  public final String sendCommand(boolean method, String command, String... args) {
    return sendCommandWithResponseFlag(method, command, true, args);
  }


  /**
   * Sends {"response":"true"|"false","command":...,"params":[...]}. With method set, the command
   * is "method" and the first param is "method:"+name. A "shell" only in position 0 is dropped,
   * e.g. runAdbCommand("shell","ls") sends ["ls"].
   */
  public final String sendCommandWithResponseFlag(boolean method, String command, boolean isResponseNeeded, String... args) {
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonParams = new JSONArray();
    int paramPosition = 0;
    
    
    jsonObject.put("response", String.valueOf(isResponseNeeded));
    
    if (method) {
      jsonObject.put("command", "method");
      jsonParams.put(paramPosition++, "method:" + command);
    } else {
      jsonObject.put("command", command);
    }
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        if (i!=0 || !("shell".equals(args[i]))) {
          jsonParams.put(paramPosition++, args[i]);
        }
      }
    }
    jsonObject.put("params", jsonParams);
    // sending request
    try {

      // This check runs before the lock is taken.
      if ((socket == null) ||(socket.isClosed())){
        throw new RuntimeException("The ui automation socket is closed.");
      }

      socketLock.lock();
      try {
        commandWriter.write(jsonObject.toString() + "\n");
        commandWriter.flush();
        
        // Without a requested response, null is returned right after the flush and nothing is
        // read.
        if (!isResponseNeeded){
        	return null;
        }

        // A null line means the stream has ended, and null is returned. Otherwise the line must be
        // JSON with a string "result", or org.json throws and the exception is rethrown.
        String response = responseReader.readLine();
        if (response == null) {
          _log.debug("UIAutomator reader get Null value");
          return null;
        }


        JSONObject responseJson = new JSONObject(response);
        return responseJson.getString("result");
      }
      finally
      {
        socketLock.unlock();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public final Rectangle identifyRect(String locatorType, String locator, int index,
      boolean isClick, boolean isSendtext, String textToSend) {
    String cmd = "identify";
    // Text is encoded only for send-text. In every other case null goes through String.valueOf and
    // is sent as the string "null".
    textToSend = isClick ? null : (isSendtext? com.torlelin.utils.EncryptUtils.encode(textToSend): null);
    cmd = cmd + (isClick? "_click" : ((isSendtext)? "_sendtext":""));
    String res = this.sendCommand(false, cmd, locatorType,locator,Integer.toString(index),String.valueOf(textToSend));
    

    if (res == null) {
      throw new RuntimeException("Failed to identify element: " + locator);
    }
    if (res.startsWith("error:") || res.contains("object not exists")) {
      throw new RuntimeException(res);
    } else {
      // Parsed as the Rectangle constructor arguments x, y, width and height, e.g. "10,20,100,50".
      String[] bounds = res.split("\\,");
      return new Rectangle(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
    }
  }

	/**
	 * Waits in 50 ms polls, for about 10 s, for the reader to be running; if it never runs, the
	 * holder is returned with no image. Otherwise it blocks on the queue until a frame arrives.
	 */
	public final ImageHolder captureScreen(long timeout){
	  ImageHolder ih = new ImageHolder();

	  BufferedImage image;
	  ImageReaderThread imageReader = screenCollector.imageReader;
	  long currentTimeMillis = System.currentTimeMillis();
	  boolean locked;
	  // wait up to 10 seconds for the image reader to start
	  while (true){
		  if (imageReader.running){
			  locked = true;
			  break;
		  }
		  ImageStudioHelpers.sleep(50);
		  if (System.currentTimeMillis() - currentTimeMillis > 10000){
			  locked = false;
			  break;
		  }
	  }
	  if (!locked){
		  return ih;
	  }
	  try{
		  image = screenCollector.imageReader.imageQueue.take();
	  } catch(InterruptedException ie){
	      // Restores the interrupt flag before converting it to a STOP_BY_USER InternalException.
	      Thread.currentThread().interrupt();
	      throw new InternalException(ie,
	              "Sleep was interrupted", InternalException.STOP_BY_USER);
	      
	  }
	  ih.image = image;
	
	  return ih;	
	}

  private boolean sendKeyEvent(KeyStroke2 keyStroke, boolean longPress) {
    long st = System.currentTimeMillis();
    try {
      // longPress fills the response-needed slot. When it is false, no reply is read, null comes
      // back, and the method returns false.
      String response = sendCommandWithResponseFlag(false, "pressKeyCode", longPress,
    		  String.valueOf(keyStroke.keyCode), String.valueOf(keyStroke.metaState));
      return "true".equals(response);
    } finally {
      _log.debug("Operation time: " + (System.currentTimeMillis() - st));
    }
  }

  /**
   * Sends the key, retrying for up to one second.
   */
  private boolean sendKeyWithRetry(KeyAction keyAction, long maxTimeMillis) {
		// Tries again every 200 ms. The first failed attempt that ends more than 1 s after the
		// start returns false.
		long st = System.currentTimeMillis();
		while (!sendKey(keyAction)) {
			_log.error("fail to send key, will retry soon");
			if (System.currentTimeMillis() - st > 1000) {
				_log.error("send key timeout");
				return false;
			}
			ImageStudioHelpers.sleep(200);
		}
	  return true;
  }

  
  /**
   * Each KeyAction maps to a method-style command. Any exception, including the one for an
   * unsupported key, is printed and turned into false.
   */
  private boolean sendKey(KeyAction keyAction) {
    try {
      switch (keyAction) {
        case BACK:
          return "true".equals(sendCommand(true, "pressBack"));
        case WAKE:
          return "true".equals(sendCommand(true, "wakeUp"));
        case ENTER:
          return "true".equals(sendCommand(true, "pressEnter"));
        case MENU:
          return "true".equals(sendCommand(true, "pressMenu"));
        case HOME:
          return "true".equals(sendCommand(true, "pressHome"));
        case DEL:
          return "true".equals(sendCommand(true, "pressDelete"));
        case DOWN:
          return "true".equals(sendCommand(true, "pressDPadDown"));
        case LEFT:
          return "true".equals(sendCommand(true, "pressDPadLeft"));
        case UP:
          return "true".equals(sendCommand(true, "pressDPadUp"));
        case RIGHT:
          return "true".equals(sendCommand(true, "pressDPadRight"));
        case RECENT_APPS:
        	return "true".equals(sendCommand(true, "pressRecentApps"));
        case NOTIFICATION:
            return "true".equals(sendCommand(true, "openNotification"));
        case SETTINGS:
          return "true".equals(sendCommand(true, "openQuickSettings"));
        default:
          throw new RuntimeException("Unsupported key: " + keyAction);
      }
    } catch (Exception e) {
    	e.printStackTrace();
      return false;
    }
  }

 private void waitForIdle() {
	try {
		// Failures are ignored; this only spaces out the home key sequence.
		sendCommand(true, "waitForIdle");
	} catch (Exception e) {
    }
 }
  
  public final String runAdbCommand(String ...args){
	  return sendCommand(false, "runADBCommand", args);
  }
  
  /**
   * Brace tokens are matched case-insensitively at position i. i then jumps by the token length
   * minus one, because the loop adds one, e.g. "{esc}" has 5 characters so i += 4. Any other
   * character is parsed in its original case and sent alone.
   */
  public final void typeText(String text, boolean longPress) {
    String lowerText = text.toLowerCase();
    boolean ret;
    for (int i = 0; i < text.length(); i++) {
      if (lowerText.startsWith("{esc}", i)) {
        i += 4;
        ret = sendKeyWithRetry(KeyAction.BACK, 1000);
      } else if (lowerText.startsWith("{wake}", i)) {
          i += 5;
          ret = sendKey(KeyAction.WAKE);
      } 
      else if(lowerText.startsWith("{pinchin}", i)){
    	  i += 8;
    	  // Two pointers on the middle column start at a quarter and three quarters of the height
    	  // and end at the centre. For a 1080x1920 frame that is x 540, moving from y 480 and 1440
    	  // to 960.
    	  ImageHolder ih = captureScreen(10000);
    	  if(ih.image != null){
              int y_temp = ih.image.getHeight() / 2;
              int x1 = ih.image.getWidth() / 2;
              try {
                  sendCommandWithResponseFlag(false, "performTwoPointerGesture", false, 
                          String.valueOf(x1), //x1
                          String.valueOf(y_temp / 2), //y1
                          String.valueOf(x1), //x2
                          String.valueOf(y_temp + y_temp / 2), //y2
                          String.valueOf(x1), //goalx1
                          String.valueOf(y_temp), //goaly1
                          String.valueOf(x1), // goalx2
                          String.valueOf(y_temp), // goaly2
                             "20");
                  
              } catch (Exception e) {
            	e.printStackTrace();
              }
    	  }
      }
      else if (lowerText.startsWith("{enter}", i)) {
        i += 6;
        ret = sendKeyWithRetry(KeyAction.ENTER, 1000);
      } else if (lowerText.startsWith("{f2}", i)) {
        i += 3;
        ret = sendKeyWithRetry(KeyAction.MENU, 1000);
      } else if (lowerText.startsWith("{menu}", i)) {
        i += 5;
        ret = sendKeyWithRetry(KeyAction.MENU, 1000);
      } else if (lowerText.startsWith("{recent_apps}", i)) {
          i += 12;
          ret = sendKeyWithRetry(KeyAction.RECENT_APPS, 1000);
      } else if (lowerText.startsWith("{home}", i)) {
        i += 5;
    	// The home key press is placed between two idle waits.
    	waitForIdle();
        ret = sendKeyWithRetry(KeyAction.HOME, 1000);
        if(!ret){
        	_log.error("");
        	ImageStudioHelpers.sleep(500);
        }
        waitForIdle();
      } else if (lowerText.startsWith("{left}", i)) {
        i += 5;
        ret = sendKeyWithRetry(KeyAction.LEFT, 1000);
      } else if (lowerText.startsWith("{right}", i)) {
        i += 6;
        ret = sendKeyWithRetry(KeyAction.RIGHT, 1000);
      } else if (lowerText.startsWith("{up}", i)) {
        i += 3;
        ret = sendKeyWithRetry(KeyAction.UP, 1000);
      } else if (lowerText.startsWith("{down}", i)) {
        i += 5;
        ret = sendKeyWithRetry(KeyAction.DOWN, 1000);
      } else if (lowerText.startsWith("{bksp}", i)) {
        i += 5;
        ret = sendKeyWithRetry(KeyAction.DEL, 1000);
      } else if (lowerText.startsWith("\b",i))
      {
        ret = sendKeyWithRetry(KeyAction.DEL, 1000);
      }
      else if(lowerText.startsWith("{paste}", i)) {
    	  try {
    		 ret = sendKeyEvent(KeyStroke2.parse("{paste}"), longPress);
    	  } catch (Exception e) {
    		e.printStackTrace();
    	  }
    	  // {paste} and {switch} end the whole call, so any text after them is not typed.
    	  return;
      }
      else if (lowerText.startsWith("{switch}", i)) {
    	  try {
    		 ret = sendKeyEvent(KeyStroke2.parse("{switch}"), longPress);
    	  } catch (Exception e) {
    		e.printStackTrace();
    	  }
    	  return;
      }
      else if (lowerText.startsWith("{notification}", i)) {
    	  i += 13;
          ret = sendKeyWithRetry(KeyAction.NOTIFICATION, 1000);
      } 
      else if (lowerText.startsWith("{settings}", i)) {
    	  i += 9;
    	  ret = sendKeyWithRetry(KeyAction.SETTINGS, 1000);
      } 
      else {
        try {
          ret = sendKeyEvent(KeyStroke2.parse(text.substring(i, i + 1)), longPress);
          _log.debug("KEY return " + ret);
        } catch (Exception e) {
          _log.error("", e);
        }
      }
    }
  }

	public final boolean setOrientation(String direction) {
		boolean ret;
		_log.info("Automator set Orientation to " + direction);
		try {
			init();
			String response = "false";

			// Only "{portrait}" and "{landscape}" are accepted, ignoring case. Anything else keeps
			// "false", and any exception also yields false.
			if (direction.equalsIgnoreCase("{portrait}")) {
				response = sendCommand(false, "portrait");
			} else if (direction.equalsIgnoreCase("{landscape}")) {
				response = sendCommand(false, "landscape");
			} else {
				_log.warn(direction + " orientation is not supported");
			}
			if ("true".equalsIgnoreCase(response)) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (Exception e) {
			_log.error("failed to set orientation to " + direction, e);
			ret = false;
		}
		return ret;
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable propagates unchanged. The
		// RuntimeException return type lets callers write throw sneakyThrow(t), and the method
		// never returns.
		throw (T) thrown;
	}

}
