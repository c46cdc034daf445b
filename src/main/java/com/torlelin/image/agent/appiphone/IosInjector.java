/*
 * Drives one iOS device for the imaging agent through two channels. One is a socket to on-device
 * instrumentation that carries framed binary commands for touches, keys, orientation, dumps and
 * capture settings. The other, in full-control mode, is a UI automation connection that
 * getUiAutomation creates on first use. Screen frames reach storeScreenImage and publishImage,
 * either from a ScreenshotThread or from a ScreenshotControl client picked by getScreenshotClient;
 * publishImage updates the stored image and fires capture events that getDeviceScreen waits for.
 * connect has to run before input is sent, and ensureConnected runs it again when the
 * instrumentation thread is missing, dead or stopped. close tears everything down, and any later
 * connect throws.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.ScreenConnectionListener.ScreenProviderServiceType;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.ReportLogger;
import com.torlelin.device.MockLocation;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.OperationNotSupportedForVersionException;
import com.torlelin.device.AppInfoKey;
import com.torlelin.device.DeviceSetting;
import com.torlelin.device.DeviceType;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.Orientation;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.ScreenRunModeListener;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.device.ios.IosInstrumentsAutomation;
import com.torlelin.device.ios.RemoteIosXcAutomation;
import com.torlelin.device.ios.ScreenClientImageReader;
import com.torlelin.device.ios.IosScreenReader;
import com.torlelin.device.ios.ScreenSession;
import com.torlelin.device.ios.TitanScreenshotSupplier;
import com.torlelin.device.ios.IosConnectionManager;
import com.torlelin.device.ios.ImageRateController;
import com.torlelin.device.ios.PngImageReader;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.connection.XCAutomationConnection;
import com.torlelin.device.ios.connection.LocalIosXcAutomation;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.screenshot.ScreenshotCache;
import com.torlelin.device.ios.screenshot.ScreenshotControl;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ImageHint;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.commands.multitouch.ios.IosGestureBuilder;
import com.torlelin.image.agent.iphone.InstrumentationClient;
import com.torlelin.image.agent.iphone.IosDeviceModel;
import com.torlelin.image.agent.iphone.SocketDeviceBase;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.logging.LoggerFactory2;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * An injector for iOS devices. The injector communicates with the instrumentation running on the device over a socket
 * and with UI automation. The init method creates the communication socket if needed and waits until the device is
 * connected.
 */
public class IosInjector extends SocketDeviceBase implements ScreenRunModeListener {
	static Logger _log = Logger.getLogger(IosInjector.class);
	private static final int CMD_SPARE_16 = 16;
	private static final int CMD_SPARE_14 = 14;
	private static final int CMD_SPARE_7 = 7;
	private static final int CMD_SPARE_6 = 6;
	private static final int CMD_SPARE_5 = 5;
	private static final int CMD_SPARE_4 = 4;
	private static final int CMD_SPARE_3 = 3;
	private static final int CMD_SPARE_2 = 2;
	private static final int CMD_SPARE_1 = 1;
	private static final int CMD_SPARE_0 = 0;
	
	static long sequenceCounter = 1;
  /**
   * Mapper used by the instrumented touch paths. The full-control paths instead call
   * detectScreenMapper each time, so they follow the current screen size.
   */
  IosDeviceModel screenMapper = IosDeviceModel.UNKNOWN;
	/**
	 * Set by connectService once the socket shows incoming data. connect polls it while waiting,
	 * and getDeviceScreen only waits for frames while it is true.
	 */
	boolean connected = false;
	/**
	 * Start of a full-control touch in mapped device coordinates, recorded by pressAt. touchEnd
	 * compares the release point with it to choose between a tap, a long press and a swipe.
	 */
	int touchStartX, touchStartY;
	long touchStartTime;
	/**
	 * Read by launchApplication, checkInstrumentationVersion and readOrientation to choose between
	 * socket commands and the runCommand channel.
	 */
	boolean instrumentationRunning = false;
	long lastCloseTime = -1;
	boolean unusedFlag = false;
	DeviceInfoImpl deviceInfo = null;
	/**
	 * dumpUi waits on this object's monitor until dumpReceived turns true, clears the flag and
	 * returns dumpText.
	 */
	boolean dumpReceived = false;
	String dumpText = null;
	
	/**
	 * readOrientation sets orientationRequested before sending GetOrientation, then waits for
	 * orientationReceived. orientationDegrees feeds updateLandscapeFlag.
	 */
	boolean orientationRequested = false;
	boolean orientationReceived = false;
	int orientationDegrees = 0;
  /**
   * When the host is "usb", sockets are opened through this bridge. It also supplies screenshot
   * sockets and is closed by close.
   */
  IosDevice agentBridge = null;
	/**
	 * Starts at Integer.MAX_VALUE until checkInstrumentationVersion stores a parsed value, so the
	 * checks "> 340", "> 360" and "> 422" all pass before that.
	 */
	int instrumentationVersion = Integer.MAX_VALUE;
	/**
	 * Holds -1 while a launch is pending. waitForLaunch waits for a non-negative value and accepts
	 * only 1.
	 */
	AtomicInteger launchResult = new AtomicInteger(-1);
	
	/**
	 * requestMonitorData copies both entries once monitorSemaphore is released.
	 */
	Number[] monitorData = new Number[2];
	Semaphore monitorSemaphore = new Semaphore(0);
	/**
	 * Set by every published frame and cleared by getDeviceScreen, so a caller can tell whether a
	 * frame arrived since its last read.
	 */
	private AtomicBoolean imageReady = new AtomicBoolean(false) ;
	/**
	 * ensureConnected reconnects whenever this thread is null, not alive or flagged to stop.
	 */
	InstrumentationThread instrumentationClient = null;
	ScreenshotThread screenshotThread = null;
	AtomicInteger requestCount = new AtomicInteger(0);
	byte[] lastImageBytes = null;
	int[] scratchBuffer = new int[28];
	/**
	 * Incremented once per published frame and passed to every DeviceScreen as its sequence
	 * number.
	 */
	protected int imageIndex = 0;
	/**
	 * Set true by storeScreenImage and false by closeSocketForAppChange and close. waitUntilOpen
	 * polls it.
	 */
	private boolean socketOpen = false;
	/**
	 * Once true, connect throws IllegalStateException, so a closed injector cannot be reopened.
	 */
	boolean closed = false;
	boolean outOfFocus = false;
	protected InjectorContext deviceConnection;
  /**
   * Guards creation and release of screenshotClient. getScreenshotClient and
   * releaseScreenshotClient both lock it, and Java monitors are reentrant, so one may call the
   * other.
   */
  private final Object screenshotLock = new Object();
	/**
	 * When true, input goes through UI automation and tryInstrumentedInput always answers false.
	 */
	private boolean fullControl = false;
	/**
	 * getIn and getOut sleep in one-second steps while this is true.
	 */
	volatile boolean reconnecting = false;
	boolean autoStart = false;
	boolean reflectionDebug = false;
  /**
   * Passed to IosConnectionManager when automation is created. connect sets it true after its
   * first attempt, whatever the outcome.
   */
  private boolean forceUiAutomation;
  /**
   * A fair lock plus a sequence counter. connect uses them to let only one of several concurrent
   * callers do the work.
   */
  private ReentrantLock connectLock = new ReentrantLock(true);
  private AtomicLong connectSequence = new AtomicLong(1);
	/**
	 * Created on first use by getUiAutomation, which replaces a dead instance. Several methods use
	 * this field directly and so need it to exist already.
	 */
	protected com.torlelin.device.ios.connection.IosDevice uiAutomation;
	protected boolean landscape = false;
	/**
	 * Updated from every stored frame after any rotation, so these are the sizes of the displayed
	 * image.
	 */
	protected int screenWidth = 0;
	protected int screenHight = 0;
	protected ScreenshotControl screenshotClient;
  /**
   * Read and written only through the synchronized accessors at the end of the class.
   */
  protected volatile BufferedImage screenImage = null;
	/**
	 * The last front bundle that tryReconnectToFrontApp tried. That bundle is not tried again
	 * until prepareForLaunch clears this field.
	 */
	String lastFrontApp = null;
	static int unusedStaticCounter = 0;

	
	/**
	 * Only stores its arguments. Nothing connects until init or connect is called.
	 */
	public IosInjector(DeviceInfoImpl deviceInfo, InjectorContext injectorContext, boolean fullControl, boolean autoStart, boolean forceUiAutomation) {
	  deviceConnection = injectorContext;
		this.deviceInfo = deviceInfo;
		this.fullControl = fullControl;
		this.autoStart = autoStart;
		this.forceUiAutomation = forceUiAutomation;
	}


	/**
	 * Reads two bytes as an unsigned little-endian value, masking each byte to avoid sign
	 * extension; for example {0x34, 0x12} gives 0x1234, which is 4660.
	 */
	public static int readUInt16LE(byte[] arr, int offset) {
		return (0 + (arr[offset] & 0xFF)) + ((arr[offset+1] & 0xFF)<<8);
	}
	
	/**
	 * Splits an int into four bytes, most significant first, using unsigned shifts; for example
	 * 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] toBigEndianBytes(int integer) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (integer >>> 24);
		bytes[1] = (byte) (integer >>> 16);
		bytes[2] = (byte) (integer >>> 8);
		bytes[3] = (byte) integer;
		return bytes;
	}
	
	/**
	 * Combines four array entries, lowest index as the lowest byte; {1, 0, 0, 0} gives 1. Entries
	 * are added unmasked, so each must already be in 0..255.
	 */
	protected static int packIntLE(int[] arr, int offset) {
		return (arr[offset+3]<<24) + (arr[offset+2]<<16) + (arr[offset+1]<<8) + arr[offset];
	}

	public String getHost() {
		return deviceInfo.getHost();
	}

	@Override
	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Init the injector. Should be call before the injector is used. May be called again if the communication breaks.
	 */
	@Override
	public void init(long timeOut) {
	  // Always asks connect to start UI automation when full control needs it.
	  connect(timeOut, true);
	}

	@SneakyThrows
  public void connect(long timeOut, boolean startUiAutomation) {
    // The sequence is read before taking the lock. A caller that waited while another caller
    // connected sees a changed value and returns at once; for example, if A and B both read 5, A
    // connects and moves it to 6, and B then finds 6 != 5 and returns.
    long myConnectSequence = connectSequence.get();
    connectLock.lock();
    if (connectSequence.getAndIncrement() != myConnectSequence) {
      // another caller connected meanwhile
      connectLock.unlock();
      return;
    }
    try {
      if (closed) {
        throw new IllegalStateException("This injector was already closed.");
      }
      // The old instrumentation thread is told to stop and is joined without a time limit before a
      // new one replaces it.
      if (instrumentationClient != null) {
        instrumentationClient.stop = true;
        instrumentationClient.join();
        instrumentationClient = null;
      }
      
      try {
        try {
          // With startUiAutomation false, as ensureConnected passes, only a new instrumentation
          // thread is started.
          if (startUiAutomation) {
            startInstrumentation();
          } else {
            instrumentationClient = new InstrumentationThread(this);
            instrumentationClient.init();
            instrumentationClient.start();
          }
        } finally { // regardless of iOS version, from here on try using ui automation.
          forceUiAutomation = true;
        }
        
        // Dropping a dead screenshot client lets the next getScreenshotClient build a fresh one.
        if (screenshotClient != null) {
          if (!screenshotClient.isAlive()) {
            releaseScreenshotClient();
          }
        }
      } catch (Exception e) {
        // Only IOException is recovered. @SneakyThrows lets any other checked exception escape
        // unchanged.
        if (!(e instanceof IOException)) {
          throw e;
        }
        instrumentationClient = null;
        // in full control mode on version 7 and above, try to work without the instrumentation client
        if (!fullControl || !(deviceConnection.getDeviceInfo().getVersionNumber() >= 7.0)) {
          throw e;
        }
        _log.info("trying to run with no Instrumentation Client");
        ScreenshotControl client = getScreenshotClient();
        if (!client.isAlive()) {
          throw e;
        }
        closeConnection("trying to run with no Instrumentation Client", true);
      }
      // Polls every two seconds, so the wait can run past timeOut. With the 3000 ms that
      // ensureConnected passes, checks happen at about 0, 2000 and 4000 ms.
      long startWaiting = System.currentTimeMillis();
      while (!connected && System.currentTimeMillis() - startWaiting <= timeOut) {
        Waiter.sleep(2000);
      }

      // The screenshot thread starts unless the device uses a screenshot supplier and is at least
      // 9.0.
      if (!deviceConnection.usesScreenshotSupplier() || !deviceConnection.isVersionAtLeast(9.0)) {
        screenshotThread = new ScreenshotThread(this);
        screenshotThread.start();
      }
      loadReflectionDebugSetting();
    } finally {
      // The early-return path above unlocks by itself; every other path unlocks here.
      connectLock.unlock();
    }
  }

  /**
   * The listener is detached before closing so the old client cannot call back, and the field is
   * cleared so the next getScreenshotClient builds a new one.
   */
  private void releaseScreenshotClient() {
    synchronized (screenshotLock) {
      if (screenshotClient != null) {
        screenshotClient.setListener(null);
        screenshotClient.close();
        screenshotClient = null;
      }
    }
  }

  private void startInstrumentation() {
    // If UI automation fails in full control mode, fail instead of falling back to the instrumentation client
    if (fullControl && !isUiAutomationAlive()) {
      boolean success = false;
      String errorMessage = null;
      try {
        com.torlelin.device.ios.connection.IosDevice automation = getUiAutomation();
        success = automation != null && automation.isAlive();
      } catch (InternalException e) {
        ReportLogger.report(deviceConnection, "\t3.4.6 UI Automation is Enabled", "Failure", e.getMessage());
        throw e;
      } catch (Exception e) {
        _log.error("Could not connect to ui automation - will close the injector.",e);
        errorMessage = e.getMessage();
        if (e.getCause() != null && !Strings.isNullOrEmpty(e.getCause().getMessage())) {
          errorMessage = errorMessage + "\nReason: " +  e.getCause().getMessage();
        }
      } finally {
        // Any failure, the rethrown InternalException included, closes the whole injector, so
        // later connect calls throw.
        if (success==false) {
          close();
        }
      }

      if (!success) {
        ReportLogger.reportStepStart(deviceConnection, "\t3.4.6 UI Automation is Enabled");
        String errormessage = "Could not support non-instrumented mode.";
        if (errorMessage != null) {
          errormessage = errorMessage;
        }
        // The failure is reported only from version 8.0 up, but the InternalException is thrown
        // for every version.
        if (deviceConnection != null && deviceConnection.isVersionAtLeast(8.0)) {
          if (deviceConnection.isVersionAtLeast(9.0)) {
            errormessage += buildAppleIdHint();
          }  else {
            errormessage += "1. Make sure UIAutomation is enabled on the device under:   settings->Developer->UiAutomation switch.\n" +
              "2. make sure that there aren't any   pop-ups on the device\n" +
              "3. make sure you are not using custom keyboard";
          }
          ReportLogger.report(deviceConnection, "\t3.4.6 UI Automation is Enabled", "Failure", errormessage);
        }
        throw new   InternalException(null, errormessage , "DEVICE_INTERACTION");
      }
      refreshLandscapeFromDevice();
      ReportLogger.report(deviceConnection, "\t3.4.6 UI Automation is Enabled", "Success");
    }
    // Attempted in every mode. A failure is only logged, because connect checks the client again
    // later.
    try {
      getScreenshotClient();
    } catch (Exception ex) {
      _log.warn("Could not eagerly start screenshot supplier.", ex);
    }
  }

  /**
   * Uses only the first developer account, and only while logged in. It returns the trust message
   * alone when a trusted profile is found and adds a leading " and " otherwise; exceptions leave
   * the hint empty.
   */
  private String buildAppleIdHint() {
    String ret = "";
    boolean isLoggedIntoDevportal = ProfileInstaller.getInstance().getDeveloperPortal().isLoggedIn();
    List<AppleAccount> accounts = ProfileInstaller.getInstance().getDeveloperPortal().getAccounts();
    if (accounts.size() > 0) {
      AppleAccount acct = accounts.get(0);
      try {
        if (isLoggedIntoDevportal) {
          String trustMsg = "\nMake sure the appleId profile is trusted ( on the device go to Settings->General->Device Management->" + acct.getAppleId() + ")";
          boolean trustedOnDevice = ProfileInstaller.getInstance().getDeveloperPortal().findTrustedProfile(acct) != null;
          ret += trustedOnDevice ? trustMsg : (" \n and " + trustMsg);
        }
      } catch (Exception e) {
      }
    }
    return ret;
  }


  /**
   * Unlike getUiAutomation, never creates or replaces the automation.
   */
  public boolean isUiAutomationAlive() {
    return uiAutomation != null && uiAutomation.isAlive();
  }

  private void loadReflectionDebugSetting() {
		// When the property is absent the current flag is kept. Boolean.parseBoolean gives true
		// only for "true", ignoring case.
		String debug = ImageStudioConfiguration.getInstance2().getProperty3("ios.reflection.debug");
		if (debug != null) {
			reflectionDebug = Boolean.parseBoolean(debug);
		}
	}

	public void sendDebugSettings() {
		// Closes the agent bridges of both UI services on this host, each passed through
		// transform. Without a bridge it does nothing.
		if (agentBridge==null) {
			return;
		}
		agentBridge.closeBridge(transform(Service.UI), deviceInfo.getHost());
		agentBridge.closeBridge(transform(Service.OLD_UI), deviceInfo.getHost());
	
	}

	/**
	 * Write a raw command with integer data to the device
	 */
	@SneakyThrows
	public final void writeCommand(AgentCommand c, byte[] commandData, boolean flush,
			OutputStream out) {
		// Frames each command as four header bytes (the command value, then three zeros), then
		// four length bytes with only the low byte set, then the payload. Only the low 8 bits of
		// the length are sent, so payloads must stay below 256 bytes. ensureConnected runs first
		// and may reconnect.
		ensureConnected();
		byte[] data = new byte[4 + 4];
		data[0] = (byte) c.getValue();
		data[1] = data[2] = data[3] = 0;
		int cur = 4;
		int len;
		// With no output stream the command is dropped. A warning is logged only when no live
		// screenshot client exists.
		if (out == null) {
			if (!isScreenshotClientReady()) {
				LoggerFactory2.getLogger(IosInjector.class).warn(
						"Connection was not init: " + c.name());
			}
			return;
		}

		out.write(data, 0, cur);

		if (commandData == null || commandData.length == 0) {
			len = 0;
			data[0] = (byte) len;
			data[1] = data[2] = data[3] = 0;
			out.write(data, 0, 4);
		} else {
			len = commandData.length;
			data[0] = (byte) len;
			data[1] = data[2] = data[3] = 0;
			out.write(data, 0, 4);
			// The payload is written last byte first, which turns big-endian arguments into
			// little-endian on the wire; for example sendCaptureMode(2) builds {0,0,0,2} and sends
			// 2,0,0,0.
			for (int i = len - 1; i >= 0; i--) {
				out.write(commandData[i]);
			}
		}

		if (flush)
			out.flush();
	}

	public final void sendCaptureMode(int mode, OutputStream os) {
		// The mode goes in the lowest byte, so after reversal it arrives as a little-endian int.
		// connectService passes 3 or 2 depending on ios.use.uikit.api.
		byte[] bytes = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) mode };
		writeCommand(AgentCommand.SetCaptureMode, bytes, true, os);
	}

	public final void sendQuality(int quality, OutputStream os) {
		// Values outside 1..100 throw IllegalStateException before anything is sent.
		if (quality < 1 || quality > 100) {
			throw new IllegalStateException();
		}
		byte[] bytes = new byte[] { (byte) 0, (byte) 0, (byte) 0,
				(byte) quality };
		writeCommand(AgentCommand.SetQuality, bytes, true, os);
	}

	public final void setQuality(int quality) {
		// Sends the quality over the instrumentation socket, while applyQuality hands it to the
		// screenshot client instead.
		sendQuality(quality, getOut());
	}

	public final void applyQuality(int quality) {
		getScreenshotClient().setQuality(quality);
	}

	public final void sendFrameRate(int frameRate, OutputStream os) {
		// Sends the full four-byte value; 500 becomes {0,0,0x01,0xF4} and goes out as F4 01 00 00.
		writeCommand(AgentCommand.SetFrameRate, toBigEndianBytes(frameRate), true, os);
	}

	
	
	@Override
  public void typeChar(int c) {
		super.typeChar(c);
    // Outside full control the character goes over the socket as a four-byte KeySend; in full
    // control it is typed through UI automation.
    if (!isFullControl()) {
			writeCommand(AgentCommand.KeySend, toBigEndianBytes(c), true, getOut());
    } else if (fullControl) {
      getUiAutomation().type(String.format("%c", (char) c));
    } else {
			_log.error("No out stream and version is 6.x");
		}
	}
	
  public void typeText(String text, long delay) {

		ensureConnected();
    // With a delay each character is sent separately with a pause after it. Without one, full
    // control types the whole string in one call, and other modes send it character by character.
    if (delay > 0) {
      for (char c : text.toCharArray()) {

        typeChar(c);
				Waiter.sleep(delay);
			}
		} else {
			if (isFullControl()) {
        getUiAutomation().type(text);
      }else if(!isFullControl()) {
        char c[] = text.toCharArray();
				for (int i = 0; i < c.length; i++) {
					typeChar(c[i]);
				}
			} else {
        _log.error("No out stream and version is 6.x");
      }
		}
	}

	@Override
	public void longPress() {
		super.longPress();
  	
			// Refused when a live screenshot client exists or getVersionNumber() is above 6.0.
			if (isScreenshotClientReady() || deviceInfo.getVersionNumber() > 6.0) {
				throw new UnsupportedOperationException("Low level homedown button event is not supported for this platform");
			}
			// Sends HomeDown over the socket. releaseKey maps a Home key release here.
			writeCommand(AgentCommand.HomeDown, null, true, getOut());
	
	}
	
	@Override
	public void doubleTap() {
		super.doubleTap();
		// Waits up to ten seconds for the home screen. pressKey maps a Home key press here.
		simulateHome(TimeUnit.SECONDS.toMillis(10));
	}

	@Override
	public void pinchIn() {
		super.pinchIn();
		// Sends LockDown; releaseKey maps the Lock key here, and pressPower follows it with
		// pinchOut.
		writeCommand(AgentCommand.LockDown, null, true, getOut());
	}

	@Override
	public void pinchOut() {
		super.pinchOut();
		// Sends LockUp; pressKey maps the Lock key here.
		writeCommand(AgentCommand.LockUp, null, true, getOut());
	}

	/**
	 * The power button: LockDown then LockUp.
	 */
	public void pressPower() {
		pinchIn();
		pinchOut();
	}

	public void disconnect() {
		writeCommand(AgentCommand.Disconnect, null, true, getOut());
		
	}

	/**
	 * Touch down at point (x, y)
	 * 
	 * @param x
	 * @param y
	 */
	@Override
	public void pressAt(int x, int y) {
		super.pressAt(x, y);
		// The instrumented path sends the raw point, converted by toScreenCoordinates from 9.0 up
		// but not passed through screenMapper. A force touch uses a fixed force of 400.
		if (tryInstrumentedInput()) {
      if (deviceConnection.isForceTouchEnabled()) {
        forceTouchBegin(x, y, 400);
			} else {
        if (deviceConnection.isVersionAtLeast(9.0)) {
          Point screenPoint = toScreenCoordinates(new Point(x, y));
          x = screenPoint.x;
          y = screenPoint.y;
        }
        sendTouch(AgentCommand.TouchBegin, x, y, true);
			}
		} else if (fullControl) {
			// In full control nothing is sent yet. The mapped start point and time are stored for
			// touchEnd.
			Point p = new Point(x, y);
			IosDeviceModel mapper = detectScreenMapper();
			touchStartX = mapper.getX(landscape, p.x);
			touchStartY = mapper.getY(landscape, p.y);
			touchStartTime = System.currentTimeMillis();
		}

	}

  /**
   * Maps through screenMapper with no toScreenCoordinates step and calls no base-class hook,
   * unlike the move and up variants below.
   */
  public void touchDownInstrumented(int x, int y) {
    _log.debug("Will perform touchDown via Instrumentation at point(" + x + ", " + y + ")");
    int ix = screenMapper.getX(landscape, x);
    int iy = screenMapper.getY(landscape, y);
    sendTouch(AgentCommand.TouchBegin, ix, iy, true);
  }

  public void touchMoveInstrumented(int x, int y) {
    super.moveTo(x, y);
    _log.debug("Will perform touchMove to point: (" + x + ", " + y + ") via Instrumentation");
    int ix = screenMapper.getX(landscape, x);
    int iy = screenMapper.getY(landscape, y);
    sendTouch(AgentCommand.TouchMove, ix, iy, true);
  }

	public void touchUpInstrumented(int x, int y) {
		super.releaseAt(x, y);
    _log.debug("Will perform touchUp via Instrumentation at point(" + x + ", " + y + ")");
    int ix = screenMapper.getX(landscape, x);
    int iy = screenMapper.getY(landscape, y);
    sendTouch(AgentCommand.TouchEnd, ix, iy, true);
	}

	public void forceTouchBegin(int x, int y, int force) {
		ensureConnected();
		// Converts to screen coordinates from 9.0 up but does not map through screenMapper, unlike
		// forceTouchMove.
		if (isIos9OrLater()) {
			Point screen = toScreenCoordinates(new Point(x, y));
			x = screen.x;
			y = screen.y;
		}
		sendForceTouch(AgentCommand.ForceTouchBegin, x, y, force, true);
	}

	/**
	 * Release at point (x, y)
	 * 
	 * @param x
	 * @param y
	 */
	@Override
	public void releaseAt(int x, int y) {
		// doLongPress true with press 100 means a full-control press held past 400 ms becomes a
		// long press lasting the whole hold time.
		touchEnd(x, y, true, 100);
	}

	public void touchEnd(int x, int y, boolean doLongPress, int press) {
		super.releaseAt(x, y);
		int ix = screenMapper.getX(landscape, x);
		int iy = screenMapper.getY(landscape, y);
		if (tryInstrumentedInput()) {
			// From 9.0 up the point is converted first and then mapped, replacing the mapping done
			// above.
			if (deviceConnection.isVersionAtLeast(9.0)) {
				Point screen = toScreenCoordinates(new Point(x, y));
				x = screen.x;
				y = screen.y;
        ix = screenMapper.getX(landscape, x);
				iy = screenMapper.getY(landscape, y);
			}
			sendTouch(AgentCommand.TouchEnd, ix, iy, true);
		} else if (fullControl) {
			Point p = new Point(x, y);
			IosDeviceModel mapper = detectScreenMapper();
			ix = mapper.getX(landscape, p.x);
			iy = mapper.getY(landscape, p.y);
			long now = System.currentTimeMillis();
			long elapsed = now - touchStartTime;
			// The release counts as a tap or long press only when the mapped point equals the
			// start exactly; any other point becomes a swipe from the start.
			if (ix == touchStartX && iy == touchStartY) {
				if (elapsed > 400) { 
					if(doLongPress)
					  getUiAutomation().longPress(ix, iy, elapsed);
					else{
						// Without doLongPress the long press lasts press - 400 ms, with 100 ms as
						// the least; press 1000 gives 600, and press 300 gives 100.
						if((press-400)<0)
							getUiAutomation().longPress(ix, iy, 100);
						else
						  getUiAutomation().longPress(ix, iy, press-400);
					}
				} else {
					getUiAutomation().touch(ix, iy, this.landscape);
				}
			} else {
        int x1 = touchStartX;
        int y1 = touchStartY;
        int x2 = ix;
        int y2 = iy;
        // The swipe end is clamped between 1 and one less than the mapped screen edge, using
        // height as the x edge in landscape. If that edge maps to 414, an x2 of 500 becomes 413.
        if (x2 < 1) {
          x2 = 1;
        } else if (x2 > mapper.getX(landscape, landscape ? getScreenHeight() : getScreenWidth())) {
          x2 = mapper.getX(landscape, landscape ? getScreenHeight() : getScreenWidth()) - 1;
        }
        if (y2 < 1) {
          y2 = 1;
        } else if (y2 > mapper.getY(landscape, landscape ? getScreenWidth() : getScreenHeight())) {
          y2 = mapper.getY(landscape, landscape ? getScreenWidth() : getScreenHeight()) - 1;
        }
				getUiAutomation().swipe(x1, y1, x2, y2, elapsed, this.landscape, 0);
			}
		}
	}


	public void pressAndRelease(int x, int y, boolean doLongPress, int press) {
		try {
			pressAt(x, y);
		} catch (Exception e) {
			if (!(e instanceof IOException)) {
				throw e;
			}
			_log.error("TouchBegin failed in Injector class");
		}
		if (tryInstrumentedInput()) {
			Waiter.sleep(press);
		} else {
			// The 401 ms wait makes the full-control hold exceed touchEnd's 400 ms threshold, so
			// the release becomes a long press of press - 400 ms; press 1500 gives 1100.
			Waiter.sleep(401);
		}
		try {
			touchEnd(x, y, false, press);
		} catch (Exception e) {
			if (!(e instanceof IOException)) {
				throw e;
			}
			_log.error("TouchEnd failed in Injector class");
		}
	}
	
	public void tapAt(Point p) {
		// Remote devices need an agent of at least 11.2, and local ones always pass. The mapped
		// point goes to the automation's clearTextAt through the field, so automation must already
		// exist.
		if (deviceInfo.isRemote()) {
		  requireVersion(11, 2);
    }
		Point ip = mapPointObject(p);
    uiAutomation.clearTextAt(ip);
	}

  public void closeKeyboard() {
    // Same gate and same direct field use as tapAt, with an 11.0 minimum.
    if (deviceInfo.isRemote()) {
      requireVersion(11, 0);
    }
    uiAutomation.closeKeyboard();
  }

  public void toggleKeyboard() {
    if (deviceInfo.isRemote()) {
      requireVersion(11, 0);
    }
    uiAutomation.toggleKeyboardConnection();
  }

  public void clearSafariCache() {
    if (deviceInfo.isRemote()) {
      requireVersion(11, 2);
    }
    uiAutomation.clearSafariCache();
  }

  public void touchEndAt(int x, int y) {
		// Always uses the instrumentation socket, whatever the control mode.
		ensureConnected();
		int ix = screenMapper.getX(landscape, x);
		int iy = screenMapper.getY(landscape, y);
		if (deviceConnection.isVersionAtLeast(9.0)) {
			Point screen = toScreenCoordinates(new Point(x, y));
			x = screen.x;
			y = screen.y;
      ix = screenMapper.getX(landscape, x);
			iy = screenMapper.getY(landscape, y);
		}
		sendTouch(AgentCommand.TouchEnd, ix, iy, true);
	}

	public void swipe(int x1, int y1, int x2, int y2, long ms, int steps) {
		// Acts only in full control and is silently ignored otherwise. Both ends are mapped before
		// the swipe.
		if (fullControl) {
			ensureConnected();
			IosDeviceModel mapper = detectScreenMapper();
			int ix1 = mapper.getX(landscape, x1);
			int iy1 = mapper.getY(landscape, y1);
			x1 = ix1;
			y1 = iy1;
			int ix2 = mapper.getX(landscape, x2);
			int iy2 = mapper.getY(landscape, y2);
			x2 = ix2;
			y2 = iy2;

			getUiAutomation().swipe(x1, y1, x2, y2, ms, this.landscape, steps);
		}
	}

	@Override
	public void hoverAt(int x, int y) {
		// A hover becomes a plain tap, because alreadyTouched is false.
		clickAt(x, y, 0, 100, 100, false);
	}

	public void touchAt(int x, int y, int variance, int loopcount, int time) {
		// Passes variance, loop count and time through to the automation's touchAt.
		clickAt(x, y, variance, loopcount, time, true);
	}

	/**
	 * Given a screen point (x, y) click at this point. Mapping is performed.
	 */
	private void clickAt(int x, int y, int touchSlop, int numberOfXEvents,
			int timeForxEvent, boolean alreadyTouched) {
		super.hoverAt(x, y);

		_log.debug("Click on x: "
      + x
      + ", y: "
      + y
      + ", xr: "
      + screenMapper.getRx(landscape)
      + ", xy: "
      + screenMapper.getRy(landscape));

    int ix = screenMapper.getX(landscape, x);
		int iy = screenMapper.getY(landscape, y);
		if (tryInstrumentedInput()) {
			if (deviceConnection.isVersionAtLeast(9.0)) {
        Point screen = toScreenCoordinates(new Point(x, y));
        x = screen.x;
        y = screen.y;
        ix = screenMapper.getX(landscape, x);
        iy = screenMapper.getY(landscape, y);
			}
			// TouchBegin is written without flushing so that both touch commands leave in one
			// flush.
			sendTouch(AgentCommand.TouchBegin, ix, iy, false);
			sendTouch(AgentCommand.TouchEnd, ix, iy, true);
		} else if (fullControl) {
			IosDeviceModel mapper = detectScreenMapper();
      ix = mapper.getX(false, ix);
			iy = mapper.getY(false, iy);
			if (alreadyTouched) {
				getUiAutomation().touchAt(ix, iy, this.landscape, touchSlop,
						numberOfXEvents, timeForxEvent);
			} else {
				getUiAutomation().touch(ix, iy, this.landscape);
			}
		}
	}

	/**
	 * Click on (x, y) for a long time
	 * 
	 * @param x
	 * @param y
	 */
	public void longClick(int x, int y) {
		_log.debug("Long Click on x: "
      + x
      + ", y: "
      + y
      + ", xr: "
      + screenMapper.getRx(landscape)
      + ", xy: "
      + screenMapper.getRy(landscape));
		ensureConnected();
		int ix = screenMapper.getX(landscape, x);
		int iy = screenMapper.getY(landscape, y);
		// The instrumented path sends one LongClick command. Full control long-presses for 1000
		// ms.
		if (tryInstrumentedInput()) {

			if (deviceConnection.isVersionAtLeast(9.0)) {
        Point screen = toScreenCoordinates(new Point(x, y));
        x = screen.x;
        y = screen.y;
        ix = screenMapper.getX(landscape, x);
        iy = screenMapper.getY(landscape, y);
			}
      sendTouch(AgentCommand.LongClick, ix, iy, true);
		} else if (fullControl) {
      Point p = new Point(x, y);
      IosDeviceModel mapper = detectScreenMapper();
      ix = mapper.getX(landscape, p.x);
			iy = mapper.getY(landscape, p.y);
      getUiAutomation().longPress(ix, iy, 1000);
		}

	}

	public void pinchLegacy(boolean outward, Point p1, Point p2) {
    ensureConnected();
    // The caller's points are changed in place to mapped coordinates before a 1500 ms pinch.
    if (fullControl) {
      IosDeviceModel mapper = detectScreenMapper();

      int screenX = mapper.getX(landscape, p1.x);
      int screenY = mapper.getY(landscape, p1.y);
      p1.x = screenX;
      p1.y = screenY;

      screenX = mapper.getX(landscape, p2.x);
      screenY = mapper.getY(landscape, p2.y);
      p2.x = screenX;
      p2.y = screenY;

      getUiAutomation().pinchLegacy(outward, p1, p2, 1500, this.landscape);
    } else {
      throw new InternalException(null, "This operation supported only in non-instrumented mode", "DEVICE_INTERACTION");
    }
  }

  public void pinch(Point p1, Point p2, Point p3, Point p4, long duration) {
    ensureConnected();
    if (fullControl) {
      // All four points are mapped in place, and any null point throws instead.
      if (p1 != null && p2 != null && p3 != null && p4 != null) {
        IosDeviceModel mapper = detectScreenMapper();

        int screenX = mapper.getX(landscape, p1.x);
        int screenY = mapper.getY(landscape, p1.y);
        p1.x = screenX;
        p1.y = screenY;

        screenX = mapper.getX(landscape, p2.x);
        screenY = mapper.getY(landscape, p2.y);
        p2.x = screenX;
        p2.y = screenY;

        screenX = mapper.getX(landscape, p3.x);
        screenY = mapper.getY(landscape, p3.y);
        p3.x = screenX;
        p3.y = screenY;

        screenX = mapper.getX(landscape, p4.x);
        screenY = mapper.getY(landscape, p4.y);
        p4.x = screenX;
        p4.y = screenY;

        getUiAutomation().pinch(p1, p2, p3, p4, duration);
      } else {
        throw new InternalException(null, "Could not parse null point", "INTERNAL_ERROR");
      }
    } else {
      throw new InternalException(null, "This operation supported only in non-instrumented mode", "DEVICE_INTERACTION");
    }
  }

	public void setLocation(String longitude, String latitude){
		    ensureConnected();
		    // Only full control can set a location; otherwise InternalException is thrown.
		    if (fullControl) {
		    	getUiAutomation().setLocation(longitude, latitude);
			} else {
			    throw new InternalException(null, "This operation supported only in non-instrumented mode", "OPERATION_FAILURE");
			}
	}
	
	public void shake() {
    ensureConnected();
    if (fullControl) {
      getUiAutomation().shake();
    } else {
      throw new InternalException(null, "This operation supported only in non-instrumented mode", "DEVICE_INTERACTION");
    }
  }

	
	/**
	 * Given a screen point (x, y) move the touch point to that Point. Mapping
	 * is performed.
	 */
	@Override
	public void moveTo(int x, int y) {
    if (tryInstrumentedInput()) {
      super.moveTo(x, y);
      // The force path passes the unconverted point to forceTouchMove, which does its own
      // conversion and mapping.
      if (deviceConnection.isForceTouchEnabled()) {
			forceTouchMove(x, y, 400);
      } else {
        if (deviceConnection.isVersionAtLeast(9.0)) {
          Point screen = toScreenCoordinates(new Point(x, y));
          x = screen.x;
          y = screen.y;
        }
      int ix = screenMapper.getX(landscape, x);
      int iy = screenMapper.getY(landscape, y);
			sendTouch(AgentCommand.TouchMove, ix, iy, true);
			}
		} else {
			// With no socket, tryInstrumentedInput has already queued a background reconnect, and
			// this move is dropped.
			_log.trace("Cannot connect to instrumentation client");
		}
	}

	public void forceTouchMove(int x, int y, int force) {
		ensureConnected();
		// Unlike forceTouchBegin, this also maps through screenMapper before sending.
		if (deviceConnection.isVersionAtLeast(9.0)) {
			Point screen = toScreenCoordinates(new Point(x, y));
			x = screen.x;
			y = screen.y;
		}
		int ix = screenMapper.getX(landscape, x);
		int iy = screenMapper.getY(landscape, y);
		sendForceTouch(AgentCommand.ForceTouchMove, ix, iy, force, true);
	}

	public void sendTouch(AgentCommand touch, int x, int y, boolean flush) {
		// Coordinates go out as IEEE float bit patterns. The payload holds y then x, big-endian,
		// and writeCommand's reversal turns it into x then y, little-endian; x = 100 becomes
		// 100.0f, which is 0x42C80000 and is sent as 00 00 C8 42.
		int xBits = Float.floatToRawIntBits(x);
		int yBits = Float.floatToRawIntBits(y);
		byte[] xBytes = toBigEndianBytes(xBits);
		byte[] yBytes = toBigEndianBytes(yBits);
		writeCommand(touch, new byte[] { yBytes[0], yBytes[1], yBytes[2], yBytes[3], xBytes[0],
				xBytes[1], xBytes[2], xBytes[3] }, flush, getOut());
	}

  public void sendForceTouch(AgentCommand touch, int x, int y, int force, boolean flush) {
		// Twelve payload bytes hold force, y and x. After reversal they arrive as little-endian
		// floats in the order x, y, force.
		int xBits = Float.floatToRawIntBits(x);
		int yBits = Float.floatToRawIntBits(y);
		int zForce = Float.floatToRawIntBits(force);
		byte[] xBytes = toBigEndianBytes(xBits);
		byte[] yBytes = toBigEndianBytes(yBits);
		byte[] forceBytes = toBigEndianBytes(zForce);
		writeCommand(touch, new byte[] { forceBytes[0], forceBytes[1], forceBytes[2], forceBytes[3], yBytes[0],
				yBytes[1], yBytes[2], yBytes[3], xBytes[0], xBytes[1], xBytes[2], xBytes[3] }, flush,
				getOut());
  }

  protected boolean isFullControl() {
    return fullControl;
  }

  public void launchApplication(String bundleID) {
    boolean launched = false;
    // The direct socket route is used only while instrumentation runs in the foreground and no
    // live screenshot client exists.
    if (instrumentationRunning && !outOfFocus && !isScreenshotClientReady()) {
      launchResult.set(-1);
      sendRaw(AgentCommand.OpenApplication, bundleID.getBytes(), true);
      waitForLaunch();
    } else {
      // getInstrumentationVersion() returns instrumentationVersion, so this branch runs for versions above
      // 360, including the initial Integer.MAX_VALUE. The reply must decode to "ok", or
      // LaunchFailException is thrown.
      if (getInstrumentationVersion() > 360) {

        String s = null;
        try {
          ByteArrayOutputStream out = runCommand("launch", Collections.singletonMap("urlScheme", bundleID));
          s = new String(out.toByteArray(), "UTF-16");

        } catch (Exception ex) {
          // treated as a launch failure below
        }
        if ("ok".equalsIgnoreCase(s)) {
          launched = true;
        } else {
          _log.warn("Failure. Cannot launch application.");
          throw new LaunchFailException("Failure. Cannot launch application " + bundleID);
        }
      }
      // Reached when the version is 360 or lower. Launching is refused while the agent runs in the
      // background, and an IOException while sending becomes LaunchFailException.
      if (!launched) {
        if (instrumentationRunning && outOfFocus) {
          throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
        }
        _log.debug("Sending Open Application Message");
        launchResult.set(-1);
        try {
          sendRaw(AgentCommand.OpenApplication, bundleID.getBytes(), true);
        } catch (Exception e) {
          if (!(e instanceof IOException)) {
            throw e;
          }
          throw new LaunchFailException("Failure. Cannot launch application while agent is running in background.");
        }
        waitForLaunch();
      }
      if (instrumentationRunning) {
        return;
      }
      // Without instrumentation the socket is closed, and the method waits up to 30 s for the next
      // stored frame to set socketOpen again.
      closeSocketForAppChange();
      waitUntilOpen(30000);
    }
  }


  private void waitForLaunch() {
    // Wait for status
    long startWating = System.currentTimeMillis();
    try {
      // Versions up to 422 do not wait for a launch status at all.
      if (instrumentationVersion <= 422) {
        return;
      }
      // Polls every 200 ms for up to 60 s while an input stream exists and no result has arrived.
      // An interrupt restores the interrupt flag and ends the wait.
      while (getIn() != null && launchResult.get() < 0 && System.currentTimeMillis() - startWating < 60000) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      if (launchResult.get() != 1) {
        throw new LaunchFailException("Failure. Could not launch application.");
      }
    } catch (Exception e) {
      // Any exception from the wait, the LaunchFailException above included, leads here. From
      // version 361 up the method waits, then probes "version", and throws only if that probe
      // fails.
      if (getInstrumentationVersion() > 360) {
        try {
          Waiter.sleep(3000);
          ByteArrayOutputStream out = runCommand("version", Collections.emptyMap());
          if (null != out) {
            Waiter.sleep(1000);
          }
        } catch (Exception ex) {
          throw new LaunchFailException("Failure. Could not launch application.");
        }
      }
    }
  }

  @Override
  public boolean closed() {
    // Counts as closed only while no live screenshot client remains, since frames can still arrive
    // through that client.
    return super.closed() && !isScreenshotClientReady();
  }

  public void closeSocketForAppChange() {
    // Waits two seconds before closing. Clearing socketOpen makes waitUntilOpen wait for the next
    // frame.
    Waiter.sleep(2000);
    lastCloseTime = -1;
    closeConnection("Closing socket for apps change.", false);
    socketOpen = false;
  }

	final void updateLandscapeFlag() {
		// 90 and 270 degrees mean landscape; 0, 180 and any other value mean portrait.
		landscape = (orientationDegrees == 90 || orientationDegrees == 270)
				? true : false;
		_log.debug("landscape is: "
      + landscape
      + ", foundOrientation: "
      + orientationDegrees);
	}

  @Override
  public void refreshState() {
    try {
      // Asks the instrumentation to exit the current application; a reply other than "ok" is only
      // logged.
      ByteArrayOutputStream out = runCommand("exit", Collections.emptyMap());
      String s = new String(out.toByteArray(), "UTF-16");
      if (!"ok".equalsIgnoreCase(s)) {
        _log.warn("Failure. Cannot close current application.");
      }
    } catch (Exception ex) {
      // If the command fails while a socket exists, a fixed application identifier is launched
      // through launchApplication instead.
      if (getOut() != null) {
        launchApplication("experitest");
      } else {
        _log.warn("Failure. Cannot close current application: " + ex.getMessage());
      }
    }
  }

  /**
	 * Wait for a limited time until the communication is open
	 * 
	 * @param timeout
	 * @return true if it open, false otherwise
	 */
	public boolean waitUntilOpen(long timeout) {
		long start = System.currentTimeMillis();
		// Polls every 100 ms. Interrupts are ignored and polling goes on until the timeout.
		while (System.currentTimeMillis() - start <= timeout) {
			if (isOpen()) {
				return true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	public boolean isInstrumentationRunning() {
		return instrumentationRunning;
	}

	public boolean isOutOfFocus() {
		return outOfFocus;
	}

	@SneakyThrows
	public void sendRaw(AgentCommand c, byte[] commandData, boolean flush) {
		// Uses the same header framing as writeCommand, but the payload goes out in its given
		// order, not reversed. launchApplication sends the bundle id from getBytes this way, so
		// the id must stay under 256 bytes.
		ensureConnected();
		byte[] data = new byte[4 + 4];
		data[0] = (byte) c.getValue();
		data[1] = data[2] = data[3] = 0;
		int cur = 4;
		int len;
		if (getOut() == null) {
			_log.warn("Connection was not init: " + c.name());
			return;
		}
		getOut().write(data, 0, cur);

		if (commandData == null || commandData.length == 0) {
			len = 0;
			data[0] = (byte) len;
			data[1] = data[2] = data[3] = 0;
			getOut().write(data, 0, 4);
		} else {
			len = commandData.length;
			data[0] = (byte) len;
			data[1] = data[2] = data[3] = 0;
			getOut().write(data, 0, 4);
			getOut().write(commandData, 0, len);
		}

		if (flush)
			getOut().flush();
	}

	public boolean isOpen() {
		return socketOpen;
	}

  protected ByteArrayOutputStream runCommand(String param, Map<String,String> params) {
    // Goes through InstrumentationClient on the OLD_UI service, separately from the command
    // socket.
    return InstrumentationClient.getFromInstrumentation(agentBridge, this.getHost(), param, params, transform(Service.OLD_UI));
  }

	@SneakyThrows
	void connectService(Service s) {
		try {
			// After opening, the receive buffer is enlarged except on macOS and the read timeout
			// is set to three minutes.
			openSocket(s, true);
			
			if (OsUtils2.isNotMacOs()) {
				setReceiveBufferSize(7373400);
			}
			setSoTimeout(3 * 60 * 1000);
			String useUiApi = DeviceSelection.getInstance().getSettings().getProperty("ios.use.uikit.api");
			if ( useUiApi != null && "true".equalsIgnoreCase(useUiApi.trim()) ) {
				_log.info("Asking for UIKit API for screen capture");
				// Capture mode, quality and frame rate go straight to the socket stream before
				// connected is set.
				sendCaptureMode(3, getSocketOutputStream());
			} else {
				sendCaptureMode(2, getSocketOutputStream());
			}
			int imageRate = DeviceSetting.IMAGE_RATE_IOS.readAsIntProperty(deviceInfo);
			sendQuality(DeviceSetting.QUALITY_IOS.readAsIntProperty(deviceInfo), getSocketOutputStream());
      sendFrameRate(imageRate, getSocketOutputStream());
			
			boolean hasData = false;
			// Waits up to 30 × 100 ms, about three seconds, for incoming data. A silent socket
			// counts as a failed connection.
			for (int i = 0; i < 30; i++) {
				if (getSocketInputStream().available() > 0) {
					_log.debug("Identify data in bridge: " + s);
					hasData = true;
					break;
				}
				Thread.sleep(100);
			}
			if (!hasData) {
				_log.debug("No data for bridge: " + s);
				throw new Exception("No data found");
			}
			_log.warn("init iPhone done: " + s.name());
			connected = true;
		} catch (Exception e) {
	    // On any failure the bridge for this service and the connection are closed, and the error
	    // is rethrown wrapped in IOException.
	    if (agentBridge!=null){
	    	agentBridge.closeBridge(s, getHost());
	    }
			closeConnection(e.getMessage(), false);
			throw new IOException("Failed to open connection", e);
		}
	}

	private void openSocket(Service s, boolean waitForConnection) throws IOException {
		// The "usb" host with a bridge opens through the bridge; any other host gets a plain TCP
		// socket to the service's port.
		if ("usb".equals(getHost()) && agentBridge != null) {
			try {
			setSocket(agentBridge.openBridgeSocket(s, waitForConnection));
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		} else {
			setSocket(new Socket(getHost(), s.getPort()));
		}
	}

	public IosDeviceModel detectScreenMapper() {
		// Tries exact screen sizes first and device models last; an unmatched case returns
		// UNKNOWN. For example 640x1136 skips the size checks until screenWidth == 640, then
		// yields IPHONE_6 for the iPhone7_2 or iPhone8_1 models and IPHONE_4 otherwise, and
		// 750x1334 with model iPhone9_1 falls through to IPHONE_4.
		IosDeviceModel mapper = IosDeviceModel.UNKNOWN;
		if (screenWidth == 640 && screenHight == 960) {
			mapper = IosDeviceModel.IPHONE_4;
		} else if (screenWidth == 960 && screenHight == 640)
    {
      mapper = IosDeviceModel.IPHONE_4;
    } else if (screenWidth == 320 && screenHight == 480)
    {
      mapper = IosDeviceModel.IPHONE_3;
    } else if ((screenWidth == 768 && screenHight == 1024) || (screenWidth == 1024 && screenHight == 768))
		{
			if (EnumSet
					.of(com.torlelin.device.ios.IosDeviceModel.iPad2_1, com.torlelin.device.ios.IosDeviceModel.iPad2_2,
							com.torlelin.device.ios.IosDeviceModel.iPad2_3, com.torlelin.device.ios.IosDeviceModel.iPad2_4)
					.contains(deviceInfo.getIosModel())) {
        mapper = IosDeviceModel.IPAD_2;
      } else {
        mapper = IosDeviceModel.IPAD_1;
      }
    } else if (screenWidth == 2048 && screenHight == 1536) {
      mapper = IosDeviceModel.IPAD_3;
    } else if (screenWidth == 1242 || screenHight == 1242 || screenWidth == 1125 || screenHight == 1125) {
      mapper = IosDeviceModel.IPHONE_6_PLUS;
    } else if (screenWidth == 1536 && screenHight == 2048) {
      mapper = IosDeviceModel.IPAD_3;
    } else if (screenWidth == 640 || (isLandscape() && screenHight == 640)) {
      if (EnumSet.of(com.torlelin.device.ios.IosDeviceModel.iPhone7_2,com.torlelin.device.ios.IosDeviceModel.iPhone8_1).contains(deviceInfo.getIosModel())){
        mapper = IosDeviceModel.IPHONE_6;
      } else {
        mapper = IosDeviceModel.IPHONE_4;
      }
		} else
			if (EnumSet
					.of(com.torlelin.device.ios.IosDeviceModel.iPhone9_1, com.torlelin.device.ios.IosDeviceModel.iPhone9_3,com.torlelin.device.ios.IosDeviceModel.iPhone10_1,com.torlelin.device.ios.IosDeviceModel.iPhone10_4)
					.contains(deviceInfo.getIosModel())) {
        mapper = IosDeviceModel.IPHONE_4;
      } else if (EnumSet
					.of(com.torlelin.device.ios.IosDeviceModel.iPhone9_2, com.torlelin.device.ios.IosDeviceModel.iPhone9_4)
					.contains(deviceInfo.getIosModel())) {
        mapper = IosDeviceModel.IPHONE_6_PLUS;
      } else if (EnumSet
					.of(com.torlelin.device.ios.IosDeviceModel.iPad7_1, com.torlelin.device.ios.IosDeviceModel.iPad7_2,
							com.torlelin.device.ios.IosDeviceModel.iPad7_3, com.torlelin.device.ios.IosDeviceModel.iPad7_4)
					.contains(deviceInfo.getIosModel())) {
        mapper = IosDeviceModel.IPAD_3;
      }
		return mapper;
	}

	void storeScreenImage(boolean orientationRefreshNeeded,
			BufferedImage image) {
		// Fix Rotation of screen image, if needed
		if (isScreenshotClientReady()) {
			// With a screenshot client, a landscape image is rotated by 270 only when
			// getVersionNumber() is at least 9.0 and the image isn't marked not to rotate. Below
			// 9.0, orientation is guessed from the image size instead.
			if (!(deviceConnection.getDeviceInfo().getVersionNumber() < 9.0)
					&& !Boolean.FALSE.equals(ImageHint.ROTATE_IN_LANDSCAPE.getFromImage(image))) {
				if (landscape) {
					image = ImageUtils.rotate(image, Rotation._270);
				}
			} else {
				// The guess reads the size stored from the previous frame, because the new size is
				// recorded only afterwards.
				guessOrientationFromSize();
			}
		}
		
    // The size is taken after any rotation and also written to the device info as "WIDTHxHEIGHT".
    screenWidth = image.getWidth();
		screenHight = image.getHeight();
		deviceConnection.getDeviceInfo().setScreenSize(screenWidth + "x" + screenHight);
		// The orientation flag is passed on as publishImage's delta marker.
		publishImage(image, orientationRefreshNeeded);
		socketOpen = true;

	}

	private void guessOrientationFromSize() {
		// A wider frame means landscape at 270 degrees; otherwise portrait is recorded with 90
		// degrees.
		if (screenWidth > screenHight) {
			landscape = true;
			orientationDegrees = 270;
		} else {
			landscape = false;
			orientationDegrees = 90;
		}
	}

	final void requestMonitorState() {
		byte[] data = null;
		writeCommand(AgentCommand.RequestMonitorApplicationState, data, true,
				getOut());
	}

	final synchronized void checkInstrumentationVersion() {
		_log.debug("checking instrumentation version");
		// Only when instrumentation is not running, the version is read through runCommand, parsed
		// as a double and truncated, so "423.5" gives 423.
		if (!instrumentationRunning) {
			try {
				ByteArrayOutputStream out = runCommand("version", Collections.emptyMap());
				String s = new String(out.toByteArray(), "UTF-16");
				double v = Double.parseDouble(s);
				instrumentationVersion = (int) v;
				_log.debug("found instrumentation version " + instrumentationVersion);
				return;
			} catch (Exception ex) {
				// if does not work or not running, send through channel
			}
		}
		// When instrumentation is running or the command fails, GetVersion goes over the socket,
		// and its reply is not read here.
		byte[] data = null;
		writeCommand(AgentCommand.GetVersion, data, true, getOut());

	}

	int xorPixel(int image_data, int drawing_data) {
		// The alpha mask keeps all 32 bits of the image pixel, and only the low 24 bits of the
		// drawing pixel are XORed in. For example 0xFF102030 with 0xAA0000FF gives 0xFF1020CF.
		int val = 0;
		int alpha_mask = 0xFFFFFFFF;
		int rgb_mask = 0x00FFFFFF;

		val = image_data & alpha_mask;
		val ^= (drawing_data & rgb_mask);
		return val;
	}

	private void publishImage(final BufferedImage screenImage, boolean delta) {
		
		// A delta with no base image cannot be applied, so a full update is requested and the
		// frame is dropped without counting or firing an event.
		if(getScreenImage()==null && delta){
			byte[] data = null;
			writeCommand(AgentCommand.RequestScreenUpdate, data, true , getOut());
			return;
		}
		
		if (getScreenImage() != null && delta) {
			// apply the delta image onto the current screen image
			for (int y = 0; y < getScreenImage().getHeight(); y++) {
				for (int x = 0; x < getScreenImage().getWidth(); x++) {
					final int rgb = xorPixel(getScreenImage().getRGB(x, y),
							screenImage.getRGB(x, y));
					getScreenImage().setRGB(x, y, rgb);
				}
			}
		} else {

			// The version is checked only when it is below 1 and no screenshot client is live.
			if (instrumentationVersion < 1 && !isScreenshotClientReady()) {
				checkInstrumentationVersion();
			} else if (instrumentationVersion > Integer.MAX_VALUE) {
				byte[] data = null;
				writeCommand(AgentCommand.RequestDeltaUpdate, data, true, getOut());
			}
			setScreenImage(screenImage);
		}
		// Counting, marking the frame ready and firing the event happen after every applied or
		// stored frame.
		imageIndex++;
    imageReady.set(true);
    DeviceEventBus.INSTANCE.fireNewCaptureEvent(new DeviceScreen(getScreenImage(), imageIndex, deviceConnection));
	}

	/**
	 * Sets the device orientation.
	 * 
	 * @param orientation orientation in degrees
	 */
  public void setOrientation(int orientation) {
		ensureConnected();
		// Outside full control the command's reply is parsed as degrees and stored, and errors are
		// only logged.
		if (!isFullControl()) {
			try {
				ByteArrayOutputStream out = runCommand("orientation", Collections.singletonMap("orientation", "" + orientation));
				String s = new String(out.toByteArray(), "UTF-16");
				double v = Double.parseDouble(s);
				orientationDegrees = (int) v;
				updateLandscapeFlag();
        return;
      } catch (Exception e) {
        _log.error("Cannot execute command.", e);
        return;
      }
    }
    // Full control passes whether the request differs from 90 to the automation's setFlag, then
    // waits for the change.
    getUiAutomation().setFlag(orientation != 90);
    // From getVersionNumber() 9.0 up, a request for 90 is stored as 0 degrees and any other value
    // as 90.
    if (isIos9OrLater()) {
      orientationDegrees = orientation == 90 ? 0 : 90;
    }
    waitForOrientation(orientation == 90);
  }

  private boolean isIos9OrLater() {
    return deviceConnection.getDeviceInfo().getVersionNumber() >= 9.0;
  }

  public void clickVolume(boolean flg) {
    if (isFullControl()) {
      if (isIos9OrLater()) {
        getUiAutomation().clickVolume(flg);
      } else {
        throw new InternalException(null, "This feature is supported only on iOS version 9 and above", "USER_INPUT_ERROR");
      }
    } else {
      throw new InternalException(null, "This feature is supported only on Full control mode", "USER_INPUT_ERROR");
    }
  }

  public void clickVolumeDown() {
    if (isFullControl()) {
      if (isIos9OrLater()) {
        getUiAutomation().clickVolumeDown();
        // Only on emulators below 11.0, the method pauses two seconds after the press.
        if (!deviceConnection.isVersionAtLeast(11.0) && deviceInfo.isEmulator()) {
          Waiter.sleep(2000);
        }
      } else {
        throw new InternalException(null, "This feature is supported only on iOS version 9 and above", "USER_INPUT_ERROR");
      }
    } else {
      throw new InternalException(null, "This feature is supported only on Full control mode", "USER_INPUT_ERROR");
    }
  }

  /**
   * Waits up to a second for UI automation to report the requested orientation, then updates the landscape flag.
   */
  private void waitForOrientation(boolean portrait) {
    String status;
    String orientationPortraitStr = "1";
    String orientationLandscapeStr = "3";
    long waitForChange = System.currentTimeMillis() + 1000;
    do {
      if (isIos9OrLater()) {
        status = getUiAutomation().getStatus(false);
      } else {
        status = getUiAutomation().runScript("UIATarget.localTarget().deviceOrientation();");
      }
      // Stops early when a non-portrait request reads "1" or a portrait request reads "3";
      // otherwise polls every 100 ms for about one second.
      boolean shouldExit = ((!portrait && status.equals(orientationPortraitStr))
        || (portrait && status.equals(orientationLandscapeStr)));
      if (shouldExit) {
        break;
      }
      Waiter.sleep(100);
    } while (System.currentTimeMillis() < waitForChange);
    // Landscape ends up true for any final status other than "1", a timed-out read included.
    landscape = !orientationPortraitStr.equals(status);
  }

  private void refreshLandscapeFromDevice() {
    String orientationStr = null;
    // Changes the flag only when automation is alive and the version is at least 9.0; the status
    // "1" means landscape here.
    if (isUiAutomationAlive() && isIos9OrLater()) {
      orientationStr = getUiAutomation().getStatus(true);
      if (orientationStr != null && orientationStr.equalsIgnoreCase("1")) {
        landscape = true;
      } else {
        landscape = false;
      }
    }
  }

  @SneakyThrows
  public void setAuthResult(MockAuthenticationResponse response, int appearance) {
    // Android-type responses are rejected before any command is sent.
    if (DeviceType.ANDROID.equals(response.getType())) {
      throw new InternalException(null, "The authentication response selected is not supported for iOS", "USER_INPUT_ERROR");
    }
    ByteArrayOutputStream out = runCommand("setAuthResult", ImmutableMap.of("result", "" + response.getAuthenticationResponseCode(), //
      "delay", "" + appearance));
    String s = new String(out.toByteArray(), "UTF-16");
    _log.debug("Authentication reply is set to: " + s);
    // An empty reply or one starting with "false" is an error, thrown unchecked through
    // @SneakyThrows.
    if (s == null || s.isEmpty() || s.startsWith("false")) {
      throw new Exception("Got unexpected response from application: " + "\"" + s + "\"");
    }
  }

  public String dumpUi(DumpOptions options)
    throws InterruptedException {
    // isUiAutomationReady creates automation as a side effect, so this branch runs whenever
    // creation succeeds.
    if (isUiAutomationReady()) {
      String dumpXml = getUiAutomation().dump(options);
      // A null dump from a dead automation triggers exactly one retry, which getUiAutomation
      // recreates first.
      if (dumpXml == null && (uiAutomation == null || !uiAutomation.isAlive())) {
        //dump returned null so wait for ui automation re-creation, Then try one more time.
        dumpXml = getUiAutomation().dump(options);
      }
      return dumpXml;
    } else {
      byte[] data = null;
      int counter = 0;
      // The socket path waits up to 30 one-second waits for a notify with dumpReceived set. On
      // timeout it returns whatever dumpText holds.
      writeCommand(AgentCommand.GetDump, data, true, getOut());
      while (counter < 30) {
        synchronized (this) {
          wait(1000);
          if (dumpReceived) {
            dumpReceived = false;
            break;
          }
        }
        counter++;
      }
      return dumpText;
    }
  }

  public void setEscapeDumpAttributes(boolean isToEscape) {
    if (isIos9OrLater()) {
      // The flag can be set only on a live XCAutomationConnection. Remote devices log instead of
      // throwing, and local ones throw.
      if (isUiAutomationAlive() && getUiAutomation() instanceof XCAutomationConnection) {
        ((XCAutomationConnection) getUiAutomation()).setForceEscapeAttributes(isToEscape);
      } else {
        if (deviceInfo.isRemote()) {
          _log.error("setEscapeDumpAttributes is Deprecated");
        } else {
          throw new InternalException(null, "IosXcAutomation is not initialized ", "USER_INPUT_ERROR");
        }
      }
    } else {
      throw new InternalException(null, "This property is supported starting from iOS 9  ", "USER_INPUT_ERROR");
    }
  }

  public void setUiScript(String script) {
		getUiAutomation().setDumpParameters(script);
	}

	/**
	 * Gets the orientation of the device from UI Automation side.
	 */
	public Orientation getDeviceOrientation() {
    Orientation ret = Orientation.PORTRAIT;
    // Only full control from 9.0 up. The status "1" means LANDSCAPE and any other reply means
    // PORTRAIT.
    if (isFullControl() && isIos9OrLater()) {
			String orientation = "1";
			orientation = getUiAutomation().getStatus(true);
			if ("1".equals(orientation)) {
				ret = Orientation.LANDSCAPE;
			}
		} else {
			throw new InternalException(null, "Available from iOS 9 and on non instrumented mode.", "INTERNAL_ERROR");
		}

		return ret;
	}

	public synchronized int getOrientation() {
		return readOrientation(true);
	}

	@SneakyThrows
	public synchronized int readOrientation(boolean useNewAPI) {
		// The command route is tried first when instrumentation runs or the version is above 340,
		// including the initial Integer.MAX_VALUE.
		if (useNewAPI && (instrumentationRunning || getInstrumentationVersion() > 340)) {
			try {
				ByteArrayOutputStream out = runCommand("orientation", Collections.emptyMap());
				String s = new String(out.toByteArray(), "UTF-16");
				double v = Double.parseDouble(s);
				_log.debug("Orientation is: "
          + orientationDegrees);
				orientationDegrees = (int) v;
				updateLandscapeFlag();
				return orientationDegrees;
			} catch (Exception e) {
				// failed using new API, try old API via channel.
				_log.warn("Could not get orientation using new API");
			}
		}
		// The fallback sends GetOrientation and waits up to ten one-second waits. On timeout the
		// previously stored degrees are returned.
		orientationRequested = true;
		byte[] data = null;
		writeCommand(AgentCommand.GetOrientation, data, true, getOut());
		int counter = 0;
		while (counter < 10) {
			synchronized (this) {
				wait(1000);
				if (orientationReceived) {
					orientationReceived = false;
					break;
				}
			}
			counter++;
		}
		return orientationDegrees;
	}

	public Number[] requestMonitorData() throws InterruptedException {
		// A fresh zero-permit semaphore for each request means a release left over from an earlier
		// request cannot end this wait. The method returns null after ten seconds.
		monitorSemaphore = new Semaphore(0);
		byte[] data = null;
		writeCommand(AgentCommand.RequestMonitorData, data, true, getOut());
		if (!monitorSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
			return null;
		} else {
			return new Number[] { monitorData[0], monitorData[1] };
		}
	}

	public void setScreenshotMode(boolean capturing) {
		if (screenshotThread != null) {
			screenshotThread.setCapturing(capturing);
      // Outside full control a capture is also requested at once when capturing turns on.
      if (capturing && !isFullControl()) {
				screenshotThread.requestCapture();
			}
		}


  }

  @Override
  public void close() {
    _log.info("Closing injector for " + deviceInfo);
    // Listeners are told about the disconnect before any teardown starts.
    DeviceEventBus.INSTANCE.fireNewConectionEvent(deviceConnection, false);
    try {
      if (screenshotThread != null) {
        screenshotThread.finish();
      }
      if (instrumentationClient != null) {
        instrumentationClient.stop = true;
        // Waits at most four seconds for the instrumentation thread, unlike connect, which waits
        // without a limit.
        instrumentationClient.join(4000);
        instrumentationClient = null;
      }
  
      releaseScreenshotClient();

      // Only these two automation types are closed and cleared. A LocalIosXcAutomation is kept but
      // has its image rate set to 0.
      if (uiAutomation != null && (uiAutomation instanceof IosInstrumentsAutomation || uiAutomation instanceof RemoteIosXcAutomation)
      ) {
        uiAutomation.close();
        uiAutomation = null;
      }

      if (this.uiAutomation instanceof LocalIosXcAutomation) {
        try {
          uiAutomation.setImageRate(0);
        } catch (Exception ex) {
          _log.warn("Closing Injector: Could not set Image rate to 0 on device with UDID: " + deviceInfo.getSerialNumber(), ex);
        }
      }

	    // Remote devices tell their agent that syslog collection and the screenshot supplier
	    // stopped, each failure only logged; local devices release their screen session.
	    if (deviceInfo.isRemote()) {
	    	String[] parts = RemoteAgentManager.splitHostAndPort(this.deviceInfo.getAgentHost());
	    	IosDevicesService ref = AgentManagementClientFactory.createIosService(
	    		parts[0], Integer.parseInt(parts[1]), parts[2], 30000, deviceInfo.isSecured());
	    	try {
	    		ref.stopSyslogCollection(deviceInfo.getSerialNumber());
		} catch (Exception e) {
			_log.warn("Failed to tell agent that syslog collection has stopped", e);
		}
	    	try {
	    		ref.onScreenshotSupplierConnectionStop(deviceInfo.getSerialNumber(),
	    				ScreenProviderServiceType.IOS_PALTIELX);
		} catch (Exception e) {
			_log.warn("Failed to tell agent that screenshot connection has stopped", e);
		}
	    } else {
	    	ScreenSession.release(deviceInfo.getSerialNumber());
	    }
	} catch (Throwable t) {
	    _log.warn("iOS disconnect"+t.getMessage(), t);
	}

		closeConnection(null, false);
		if (agentBridge != null) {
			agentBridge.close();
		}

		socketOpen = false;
		closed = true;

	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(screenWidth, screenHight);
	}

   
  @Override
  public DeviceScreen getDeviceScreen(boolean always) {
    long startedWating = System.currentTimeMillis();
    // always false makes an image already stored count as ready. always true clears readiness so
    // the method waits for a newly published frame.
    if (!always) {
      imageReady.compareAndSet(false, true);
    }
    if (always) {
      imageReady.set(false);
    }
    // Waits only while connected, in 20 ms steps. After 15 s it returns the last image, or throws
    // when there is none; when not connected it returns at once, possibly with a null image.
    while (connected && ((getScreenImage() == null || !imageReady.get()))) {
      long currWaitTime = System.currentTimeMillis() - startedWating;
      if (currWaitTime > 15000) {
        _log.debug("Timeout getting image from the device");
        if (getScreenImage() != null) {
          return new DeviceScreen(getScreenImage(), imageIndex, deviceConnection);
        } else {
          throw new RuntimeException("Timeout getting image from the device");
        }
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException exception) {
      }

    }
    imageReady.set(false);

    return new DeviceScreen(getScreenImage(), imageIndex, deviceConnection);

  }

	/**
	 * Get screen width
	 * 
	 * @return width of the device screen
	 */
	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Get screen height
	 * 
	 * @return height of the device screen
	 */
	@Override
	public int getScreenHeight() {
		return screenHight;
	}

	/**
	 * Identify that the injector is capable to capture image directly from the
	 * device
	 * 
	 * @return always true
	 */
	public boolean isDirect() {
		return true;
	}

  public void setAgentBridge(IosDevice agentBridge) {
		this.agentBridge = agentBridge;
	}

	@Override
	public int getInstrumentationVersion() {
		return instrumentationVersion;
	}

	public void ensureConnected() {
		// Reconnects with a 3 s wait and without starting UI automation.
		if(instrumentationClient == null || !instrumentationClient.isAlive() || instrumentationClient.stop){
			connect(3000, false);
		}
  }
  
	public MockLocation getMockLocation() {
		// Needs agent 11.4 on remote devices. The automation's reply must be JSON with numeric
		// latitude and longitude fields.
		requireVersion(11, 4);
		JSONObject location = new JSONObject(uiAutomation.getLocation());
		return new MockLocation(location.getDouble("latitude"), location.getDouble("longitude"));
	}
  
  public boolean isLocationSupported() {
    if (!isVersionSupported(11, 4)) {
      return false;
    }
    // Past the version gate, support follows the automation's isDumpSupported.
    boolean useXCAutomation = uiAutomation.isDumpSupported();
    return useXCAutomation;
  }
	
	public void resetLocation() {
		requireVersion(11, 4);
		uiAutomation.clearLocation();
	}

  @Override
  public boolean releaseKey(DeviceKey deviceKey) {
    super.releaseKey(deviceKey);
    try {
      // Home maps to longPress, Lock to pinchIn and Unlock to the "{unlock}" key sequence; other
      // keys return false. IOException returns false, and other exceptions propagate.
      if (deviceKey == DeviceKey.Home) {
        longPress();
        return true;
      } else if (deviceKey == DeviceKey.Lock) {
        pinchIn();
        return true;
      } else if (deviceKey == DeviceKey.Unlock) {
        unlockDevice();
        return true;
      }
      return false;
    } catch (Exception e) {
      if (!(e instanceof IOException)) {
        throw e;
      }
      return false;
    }
  }

  private void unlockDevice() {
    ensureConnected();
    deviceConnection.sendKeys("{unlock}", null, -1, false, -1, -1);
  }

  @Override
  public boolean pressKey(DeviceKey deviceKey) {
    super.pressKey(deviceKey);
    try {
      // Home maps to doubleTap and Lock to pinchOut; other keys return false.
      if (deviceKey == DeviceKey.Home) {
        doubleTap();
        return true;
      } else if (deviceKey == DeviceKey.Lock) {
        pinchOut();
        return true;
      }
      return false;
    } catch (Exception e) {
      if (!(e instanceof IOException)) {
        throw e;
      }
      return false;
    }
  }

  public boolean sendKeyEvent(KeyEvent event) {
    ensureConnected();
    try {
      typeChar(event.getKeyChar());
      return true;
    } catch (Exception e) {
      if (!(e instanceof IOException)) {
        throw e;
      }
      _log.error("An error occurred while sending the typed key " + event.getKeyChar(), e);
      return false;
    }
  }

  @Override
  public boolean handleKey(KeyEvent event) {
    super.handleKey(event);
    // Home is forwarded only while instrumentation runs, as HomeDown followed by the home-screen
    // simulation. Failures are logged, and the key is always reported as handled.
    if (event.getKeyCode() == KeyEvent.VK_HOME) {
      try {
        if (isInstrumentationRunning()) {
          longPress();
          doubleTap();
        }
      } catch (Exception e) {
        _log.error("Failed sending HOME massage to device", e);
      }
    }
    return true;
  }

  public void doubleHome() {
    ensureConnected();
    if (isUiAutomationReady()) {
      getUiAutomation().reset();
    }
  }

  private void simulateHome(long waitFor) {
    _log.info("Simulating HOME button");
    // Resets the automation connection. With a positive wait, it checks at least once after a
    // one-second sleep, so simulateHomeShort's 100 ms still sleeps a full second.
    getUiAutomation().resetConnection();
    long maxTime = System.currentTimeMillis() + waitFor;
    if (waitFor > 0) {
      do {
        Waiter.sleep(1000);
      } while (!isSpringboardFront() && System.currentTimeMillis() < maxTime);
    }
    refreshLandscapeFromDevice();
  }

  public boolean isSpringboardFront() {
    // True when the automation's getDeviceUdid reply equals the springboard identifier, ignoring
    // case.
    String udid = getUiAutomation().getDeviceUdid();
    if (udid != null && udid.equalsIgnoreCase("com.apple.springboard")) {
      return true;
    }
    return false;
  }

  public void simulateHomeShort() {
    simulateHome(100);
  }

  /*
   * Waits until the front most application is the given bundle id or the time is up.
   * On an error, waits a short while and returns false.
   */
	public boolean waitForFrontApp(long timeOut, String bundleId) {

		// can't refresh anything for missing id!
		if (bundleId == null || bundleId.isEmpty()) {
			return false;
		}
		long start = System.currentTimeMillis(); // time called
		long currWaitTime = start;
		long leastStopTime = start + timeOut; // time to stop
		try {
			while (currWaitTime < leastStopTime) {
        String s = null;
        // Full control asks the automation's getDeviceUdid, and other modes ask the
        // instrumentation for the bundle identifier; polling runs every 100 ms until timeOut.
        if (fullControl) {
          s = getUiAutomation().getDeviceUdid();
        } else {
          s = getDeviceId(AppInfoKey.BUNDLE_IDENTIFIER);
				}

        // get frontmost app and check if it's who we're waiting for
        if (s != null && s.equals(bundleId)) {
					return true;
				}
				Waiter.sleep(100);
				currWaitTime = System.currentTimeMillis();
			}
			return false;
		} catch (Exception e) {
			// when having an exception - wait for short timeOut
			_log.warn("Couldn't Decide the front most application", e);
			// After an error it sleeps for 500 ms or the time left, whichever is shorter, then
			// returns false.
			long timeLeft = leastStopTime - System.currentTimeMillis();
			if (timeLeft > 0) {
				Waiter.sleep(Math.min(500, timeLeft));
			}
		}
		return false;
	}


  public com.torlelin.device.ios.connection.IosDevice getUiAutomation() {
    // Double-checked under this object's monitor, the same monitor the synchronized methods use,
    // so those wait while a slow creation or reboot runs.
    if (uiAutomation == null || !uiAutomation.isAlive()) {
      synchronized (this) {
        if (uiAutomation == null || !uiAutomation.isAlive()) {
          if (uiAutomation != null) {
            uiAutomation.close();
          }
          _log.info("Need to create new UiAutomation to: " + deviceInfo.getName());
          boolean reconnectedForRebootRequest = false;

          // Below getVersionNumber() 9.0 a provisioning profile is ensured first.
          if (!isIos9OrLater()) {
            // Below 9.0 a provisioning profile is ensured before connecting.
            IosAppUtils.ensureProvisioningProfile(deviceInfo.getSerialNumber());
          }
          while (true) {
            try {
              uiAutomation = IosConnectionManager.getInstance().getConnection(deviceInfo, agentBridge, forceUiAutomation);
              break;
            } catch (DeviceNeedsRecoveryException ex) {
              _log.error("Could not create uiAutomation for  due to DeviceNeedsRecoveryException. Handling it, ", ex);
              // Only a reboot suggestion is handled, and only once per creation while no reboot is
              // in progress; the device reboots with a 240 s wait and the connection is retried.
              if (ex.suggestedRecoveryMethod != DeviceNeedsRecoveryException.DeviceRecoveryMethod.Reboot) {
                throw ex;
              }
              if (!deviceConnection.isRebootInProgress() && !reconnectedForRebootRequest) {
                reconnectedForRebootRequest = true;
                deviceConnection.rebootAndWait(240000L);
              } else {
                throw ex;
              }
            } catch (InternalException e) {
              throw e;
            }
            catch (Throwable e) {
              // Errors other than InternalException are wrapped so callers see a single exception
              // type.
              throw new InternalException(e, "Failed to connect to XCAutomation.", "INTERNAL_ERROR");
            }
          }
        }

      }
    }
    return uiAutomation;
  }

  public void sendTextInput(String label, int index, int timeout, int queryType, int findFlags, String value) {
    ensureConnected();
    // Passes "SEND_TEXT" as the operation; listFindInput passes "LIST_FIND" in the same slot.
    getUiAutomation().operate(label, index, timeout, queryType, findFlags, "SEND_TEXT", value);
  }

  public void listFindInput(String text, int index, int timeout, int queryType, int scrollAction, String value) {
    ensureConnected();
    getUiAutomation().operate(text, index, timeout, queryType, scrollAction, "LIST_FIND", value);
  }

  /**
   * Taps the centre of the element whose frame (device points) is given; type and text name it in
   * the log.
   */
  public void tapElement(String type, int x, int y, int width, int height, String text) {
    ensureConnected();
    _log.debug("Tap on " + type + " " + text);
    // The centre uses integer division; x 10 with width 101 taps x 60.
    getUiAutomation().touch(x + width / 2, y + height / 2, this.landscape);
  }

  /**
   * Presses the centre of the element for one second, as longClick does.
   */
  public void longPressElement(String type, int x, int y, int width, int height, String text) {
    ensureConnected();
    _log.debug("Long press on " + type + " " + text);
    getUiAutomation().longPress(x + width / 2, y + height / 2, 1000);
  }

  /**
   * True unless UI automation reports the device locked (an unreadable state counts as on).
   */
  public boolean isScreenOn() {
    String lockState = getUiAutomation().getDeviceModel();
    // Replies not starting with "{" count as on. A JSON object counts as off only when its "state"
    // field is exactly "locked".
    if (lockState == null || !lockState.startsWith("{")) {
      return true;
    }
    Map<?, ?> state = new com.google.gson.Gson().fromJson(lockState, Map.class);
    return !"locked".equals(state.get("state"));
  }

  /**
   * Wakes the device through the UI automation's unlock command (no passcode).
   */
  public void turnScreenOn() {
    getUiAutomation().executeCommand(new java.util.HashMap<String, Object>());
  }

  /**
   * True when the instrumentation agent (Paltiel) is not reachable, so the application socket is
   * used instead.
   */
  public boolean isPaltielAbsent() {
    return !instrumentationRunning;
  }

  /**
   * Forgets the last front application tried, so that the one about to be launched is tried again.
   */
  public void prepareForLaunch() {
    lastFrontApp = null;
  }

  /**
   * Tries to reach the instrumentation of the application just launched.
   */
  public void onAppLaunched() {
    // Runs only outside full control, where the instrumentation socket matters.
    if (!isFullControl()) {
      tryReconnectToFrontApp();
    }
  }

  public boolean isUiAutomationReady() {
    // Calls getUiAutomation and so creates automation if needed; a failed creation throws instead
    // of returning false.
    return getUiAutomation()!=null;
  }
  
  private void reportScreenshotStart(DeviceInfoImpl deviceInfo) {
    try {
      // Failures are only logged, so a screenshot client still starts when the agent cannot be
      // told.
      String[] parts = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
      IosDevicesService ref = AgentManagementClientFactory.createIosService(
        parts[0], Integer.parseInt(parts[1]), parts[2], 30000, deviceInfo.isSecured());
      ref.onScreenshotSupplierConnectionStart(deviceInfo.getSerialNumber(),
        ScreenProviderServiceType.IOS_PALTIELX);
    } catch (Exception e) {
      _log.warn("Failed to tell agent that screenshot connection has started", e);
    }
  }

  public void verifyScreenshotSupplier() {
		// Creates the client if needed and throws InternalException when none is live afterwards.
		ScreenshotControl client = getScreenshotClient();
		if (client == null || !client.isAlive()) {
			_log.error("Failed to get screenshot supplier");  
      throw new InternalException(null, "Failed to get screenshot supplier", "INTERNAL_ERROR");
		}
	}
	
	final ScreenshotControl getScreenshotClient() {
		synchronized (screenshotLock) {
			if (screenshotClient == null || !screenshotClient.isAlive()) {
        releaseScreenshotClient();
        // A remote device needs its agent registered; if it still cannot be found,
        // IllegalStateException is thrown.
        if (deviceInfo.isRemote()) {
          CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
          try {
			if (agent == null) {
				RemoteAgentManager.getInstance().addAgent(deviceInfo.getAgentHost(), deviceInfo.isSecured());
				agent = RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
			}
          } catch (Exception e) {
		_log.error("Cannot add remote agent for device: " + deviceInfo.getSerialNumber());
          }
          if (agent == null) {
	          throw new IllegalStateException("Can not access DHM for remote device " + deviceInfo.getSerialNumber());
          }
          // With image caching, the property chooses between IosScreenReader and a cached client
          // that falls back to IosScreenReader. Otherwise the agent version chooses
          // ScreenClientImageReader or PngImageReader.
          if (agent.supportsIosImageCaching()) {
            if (!ImageStudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX)) {
              screenshotClient = new IosScreenReader(deviceInfo);
            } else {
              if (agent.isVersionAbove9_4() && isIos9OrLater() && isFullControl()) {
                refreshScreenshotQuality();
              }
              if (screenshotClient == null || !screenshotClient.isAlive()) {
                screenshotClient = new IosScreenReader(deviceInfo);
              }
            }
          } else if (agent.isVersionAbove8_0()) {
            screenshotClient = new ScreenClientImageReader(deviceInfo);
          } else {
            screenshotClient = new PngImageReader(deviceInfo);
          }
          reportScreenshotStart(deviceInfo);
        } else {
          createUsbScreenshotClient();
        }
        // Every new client gets a fresh ScreenshotListener bound to this injector.
        screenshotClient.setListener(new ScreenshotListener(this));
        
        _log.info("Using " + screenshotClient.getClass() + " to connect to " + deviceInfo.getSerialNumber());
		}
  			return screenshotClient;
		}
  }

	private void createUsbScreenshotClient() {
		int quality = DeviceSetting.QUALITY_IOS.readAsIntProperty(deviceInfo); 
		// Tries the cached client first and falls back to TitanScreenshotSupplier, built from
		// serial, version and quality, when that client is missing or dead.
		createPaltielXClient(quality);
		if(screenshotClient == null || !screenshotClient.isAlive()){
			releaseScreenshotClient();
			screenshotClient = TitanScreenshotSupplier.create(deviceInfo.getSerialNumber(),Double.valueOf(deviceInfo.getVersionNumber()),
					quality);
		}
	}

  private void refreshScreenshotQuality() {
    int imageQuality = DeviceSetting.QUALITY_IOS.readAsIntProperty(deviceInfo);
    createPaltielXClient(imageQuality);
  }

 
  private void createPaltielXClient(int imageQuality) {
    // Acts only from 9.0 up in full control. With the property off it leaves the field null so
    // callers fall back.
    if (isIos9OrLater() && isFullControl()) {
      if (!ImageStudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX)) {
        screenshotClient = null;
      } else if (isIos9OrLater() && isFullControl()) {
        try {
          com.torlelin.device.ios.connection.IosDevice automation = getUiAutomation();
          if (automation == null || !automation.isAlive()) {
            // A second getUiAutomation call replaces an automation that died since the first.
            automation = getUiAutomation(); // in case previous ui automation crashed
          }
          releaseScreenshotClient();
            // The old client is released before the cache builds one from the socket supplier, the
            // automation and an ImageRateController started with 50.
            screenshotClient = ScreenshotCache.getOrCreate(screenshotSocketSupplier(), deviceInfo, automation, new ImageRateController(50, deviceInfo).get());
          automation.setQuality(imageQuality);
          _log.debug("Using PaltielXScreenshotClient for device:" + deviceInfo.toString());
        } catch (Exception e) {
          _log.error("Failed to use  PaltielXScreenshotClient to connect to " + deviceInfo.getSerialNumber() + " with exception" + e
            + "Will use Titan.");
          // Any failure leaves the field null, which makes createUsbScreenshotClient use Titan and
          // getScreenshotClient use IosScreenReader.
          screenshotClient = null; //Will Fallback to Titan.
        }
      }
    }
  }


  private Supplier<Socket> screenshotSocketSupplier() {
    // Remote agents of version 10.9 or later not using the http API stream frames through the
    // agent. Otherwise emulators connect to the agent host at the XCTEST_IMAGES port, and devices
    // use the bridge.
    if (deviceInfo.isRemote()) {
      final boolean agentSupportsScreenStream = RemoteAgentManager.getInstance().isAgentVersion(
		      deviceInfo.getAgentHost(),"10.9");
      final boolean httpApi = ImageStudioConfiguration.getInstance2().getString(ProjectProperty.CLOUD_REMOTE_API_TYPE).equals("http");
      
      if (agentSupportsScreenStream && !httpApi) {
        return this::openScreenStreamSocket;
      }
      return () -> {
        try {
          if (deviceInfo.isEmulator()) {
            // The agent host is expected as "host:port"; both parts are taken from splitting on
            // ":".
            String host = this.deviceInfo.getAgentHost().split(":")[0];
            int port = Integer.parseInt(this.deviceInfo.getAgentHost().split(":")[1]);
            return new AgentTargetedSocketFactory(host, port, false, deviceInfo.getSerialNumber())
              .createSocket(host, Service.XCTEST_IMAGES.getPort());
          } else {
			return agentBridge.getBridgeSocket(Service.XCTEST_IMAGES);
          }
        } catch (Exception e) {
          throw new InternalException(e, "Failed to create connection with Screenshot supplier", "DEVICE_INTERACTION");
        }
      };
    } else {
      return () -> {
        try {
		return agentBridge.getBridgeSocket(Service.XCTEST_IMAGES);
        } catch (Exception e) {
          throw new InternalException(e, "Failed to create connection with Screenshot supplier", "DEVICE_INTERACTION");
        }
      };
    }
  }

  private Socket openScreenStreamSocket() {
    try {
      CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
      String[] parts = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
      int p = Integer.parseInt(parts[1]);
      boolean secured = agent.isSecured();
      IosDevicesService ref = AgentManagementClientFactory.createIosService(
        parts[0], p, parts[2], 30000, secured);
      // Each stream gets a random session id, which ScreenStreamSocket keeps along with the
      // service client.
      String sessionId = UUID.randomUUID().toString();
      InputStream is = ref.startScreenStream(deviceInfo.getSerialNumber(), sessionId);
      return new ScreenStreamSocket(this, is, ref, sessionId);
    } catch (Exception e) {
      throw new InternalException(e, "Failed to create connection with Screenshot supplier", "DEVICE_INTERACTION");
    }
  }

  public boolean isScreenshotClientReady() {
    return screenshotClient != null && screenshotClient.isAlive();
  }

  public void setDeviceMap(Map<String, Object> map) {
    requireVersion(10, 8);
    uiAutomation.handleAllAlerts(map);
  }

  public void setDeviceMapAlt(Map<String, Object> map) {
    requireVersion(10, 9);
		uiAutomation.setAlertsHandlingRules(map);
	}

  public void activateVoiceAssistance(String text) {
    requireVersion(11, 2);
    uiAutomation.activateVoiceAssistance(text);
  }

  /**
   * Waits while the connection is being re-established.
   *
   * @return Input stream of the current socket, or null if there is no socket.
   */
  final InputStream getIn() {
    if (isSocketNull()) return null;
    // The fast path needs a connected, open socket and no reconnect in progress.
    if (!reconnecting && isSocketConnected() && !isSocketClosed()) {
      try {
        return getSocketInputStream();
      } catch (IOException e) {
        _log.warn(e.getMessage());
      }
    }
    // Otherwise sleeps at least one second and keeps sleeping while reconnecting, then returns the
    // stream, wrapping IOException unchecked.
    do {
      Waiter.sleep(1000);
    } while (reconnecting);
    try {
      return getSocketInputStream();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Waits while the connection is being re-established.
   *
   * @return Output stream of the current socket, or null if there is no socket.
   */
  private OutputStream getOut() {
    if (isSocketNull()) return null;
    // Unlike getIn, the fast path does not require the socket to be connected.
    if (!reconnecting && !isSocketClosed()) {
      try {
        return getSocketOutputStream();
      } catch (IOException e) {
        _log.warn(e.getMessage());
      }
    }
    do {
      Waiter.sleep(1000);
    } while (reconnecting);
    try {
      return getSocketOutputStream();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean tryInstrumentedInput() {

    if (isFullControl()) {
      return false;
    }
    OutputStream out = getOut();
    if (out != null) {
      return true;
    } else {
      // With no output stream a background instrumentation attempt is queued and false is
      // returned, so the current input is dropped.
      BackgroundExecutor.getInstance().submitNamedTask(
          "Try Instrumentation " + deviceInfo.getSerialNumber(), new TryInstrumentationTask(this));
      return false;
    }
  }

  final boolean tryReconnectToFrontApp() {
    String frontmostApp;
    if (deviceInfo.isRemote()) {
      IosDevicesService ref = null;
      try {
        String[] parts = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
        int p = Integer.parseInt(parts[1]);
        boolean secured = deviceInfo.isSecured();
        ref = AgentManagementClientFactory.createIosService(parts[0], p, parts[2], 30000, secured);
        frontmostApp = ref.getCurrentFrontMostApp(deviceInfo.getSerialNumber());
      } catch (Exception ex) {
        // If the agent query fails, a platform-prefixed placeholder is used, which the check below
        // skips.
        frontmostApp = "com.apple";
      } finally {
        if (ref != null) {
          AgentManagementClientFactory.closeClient(ref);
        }
      }
    } else {
      InstrumentsConnection conn = InstrumentsConnection.getInstrumentsConnection(deviceInfo.getSerialNumber());
      frontmostApp = conn.getCurrentBundleId();
    }

    // Skips the bundle tried last and any platform bundle; the bundle is recorded before init, so
    // it is not retried even when init fails.
    if (!frontmostApp.equals(lastFrontApp) && !frontmostApp.startsWith("com.apple.")) {
      lastFrontApp = frontmostApp;
      try {
        _log.info("Try to init connection to instrumentation. Last bundle id: " + lastFrontApp);
        init(5000);
        // Success is reported, and lastFrontApp cleared, only when the socket is null after init.
        if (isSocketNull()) {
          _log.info("Init connection to " + lastFrontApp + " succeeded");
          lastFrontApp = null;
          return true;
        }
      } catch (Exception e) {
        _log.warn("Init connection to " + lastFrontApp + " failed", e);
      }
      _log.info("Init connection to " + lastFrontApp + " failed");
    }
    return false;
  }

  @Override
  public void onScreenRunMode(ScreenRunMode runMode) {
    try {
      // RUN, ONCE and RATE_500 send 500, PAUSE sends 60000 and RATE_3000 sends 3000. IOException
      // is only logged.
      switch (runMode) {
        case RUN:
          sendFrameRate(500,getOut());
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
    } catch (Exception e) {
      if (!(e instanceof IOException)) {
        throw e;
      }
      _log.error("could not set screen capture timing");
    }
  }

  /**
   * Sends the script to the UIAutomation instrumentation.
   * 
   * @param script Command in the JavaScript API
   * @return The result that is sent back from the instrumentation, or a message if UIAutomation is not available.
   */
  public String evaluateUiScript(String script) {
    // isUiAutomationReady creates the automation when needed, so the fallback text appears only
    // when creation returns null.
    if (isUiAutomationReady()) {
      return getUiAutomation().runScript(script);
    } else {
      return "UIAutomation not available.";
    }
  }

  @Override
  public String getDeviceId(AppInfoKey key) {
    ByteArrayOutputStream out = null;

    // The command is sent for every key before the key is checked, so a key outside the five
    // accepted still costs a round trip before it throws.
    out = runCommand(key.getParam(), Collections.emptyMap());

    if (key == AppInfoKey.APP_INFO || key == AppInfoKey.BUNDLE_IDENTIFIER || key == AppInfoKey.URL_SCHEMES
      || key == AppInfoKey.BUNDLE_VERSION || key == AppInfoKey.BUNDLE_VERSION_STR) {
      try {
        return new String(out.toByteArray(), "UTF-16");
      } catch (Exception ex) {
        throw new RuntimeException("Could not get App information (" + key + ") data", ex);
      }
    } else {
      throw new RuntimeException("Unknown App info param: " + key);
    }
  }

  /**
   * Asks the instrumentation whether the current view has appeared.
   */
  public boolean isViewDidAppear() {
    ByteArrayOutputStream out = runCommand("viewDidAppear", Collections.emptyMap());
    try {
      // Boolean.parseBoolean gives true only for a "true" reply, ignoring case.
      return Boolean.parseBoolean(new String(out.toByteArray(), "UTF-16"));
    } catch (Exception ex) {
      throw new RuntimeException("Could not get information : isViewLoaded ", ex);
    }
  }


  /*
    Returns true if the UIElement at this point is 'valid' (i.e. can dispatch events to it).
    Returns false if the UIElement at this point is 'invalid' (i.e. it cannot dispatch events to it).
    Returns true when UI automation is not available.
  */

  public boolean isElementValidAtPoint(int x, int y, boolean normalizeForm) {
    if (!isUiAutomationReady()) {
      return true;
    } else {
      // For example (10, 20, true) runs "isElementValidAtPoint({x:10, y:20}, true);", and any
      // reply containing status":true counts as valid.
      String script = String.format("isElementValidAtPoint({x:%d, y:%d}, %s);", x, y, normalizeForm ? "true" : "false");
      String result = getUiAutomation().runScript(script);
      boolean ret = result.contains("status\":true");
      return ret;
    }
  }

  public boolean setNonSleepingMode(boolean isNonSleeping) {
    // The flag goes into the command name as a query string, for example
    // "nonSleepingMode?key=true".
    ByteArrayOutputStream out = runCommand("nonSleepingMode?key=" + isNonSleeping, Collections.emptyMap());
    try {
      return Boolean.parseBoolean(new String(out.toByteArray(), "UTF-16"));
    } catch (Exception ex) {
      throw new RuntimeException("Could not set the application to non sleeping mode :" + isNonSleeping, ex);
    }
  }

  public void setScreenTimeout(long screenTimeout) {
    // Creates the screenshot client if none is live.
    this.getScreenshotClient().setTimeout(screenTimeout);
  }

  @Override
  public void handleMultiTouch(List<TouchEvent> events) {
    super.handleMultiTouch(events);
    if (null == events || events.isEmpty()) {
      throw new InternalException(null, "Missing gesture events to perform.", "INTERNAL_ERROR");
    }

    if (!isFullControl()) {
      throw new InternalException(null, "Gestures are only supported in full-control mode.", "USER_INPUT_ERROR");
    }

    if (!isIos9OrLater()) {
      throw new InternalException(null, "This feature is supported only on iOS version 9 and above", "USER_INPUT_ERROR");
    }

    _log.debug("Perform gesture - convert coordinates to device coordinates.");
    // Points are first mapped through detectScreenMapper and then converted by the automation.
    List<TouchEvent> deviceEvents = events.stream().map(event -> event.convert(this::mapPointObject)).collect(Collectors.toList());

    _log.debug("Perform gesture - convert points for UiAutomation.");
    List<TouchEvent> uiEvents = deviceEvents.stream().map(event -> event.convert(getUiAutomation()::convert)).collect(Collectors.toList());

    _log.debug("iOS - Building gesture to be sent to the device.");
    IosGestureBuilder builder = IosGestureBuilder.builder();
    uiEvents.forEach(builder::addEvent);

    int defaultTimeout = 4000;
    // The timeout is 4000 ms plus the latest event offset; events reaching 1200 ms give 5200.
    int timeout = defaultTimeout + builder.getMaxOffsetForEventInMs();

    _log.debug("iOS = gesture built. XCAutomation will perform the  gesture. Timeout for command: " + timeout);
    getUiAutomation().performGesture(builder.toJson(), timeout);
  }

  private void requireVersion(int major, int minor) {
    // Throws OperationNotSupportedForVersionException when the agent is too old; local devices
    // always pass.
    if (!isVersionSupported(major, minor)) {
      throw new OperationNotSupportedForVersionException("Operation is not supported on cloud with version prior to " + major + "." + minor);
    }
  }

  public boolean isVersionSupported(int major, int minor) {
    // A remote agent that is neither found nor registrable throws InternalException instead of
    // returning false.
    if (!deviceInfo.isRemote()) {
      return true;
    }
    final CloudAgentClient client = Optional.ofNullable(RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost())).orElseGet(() -> {
      try {
        RemoteAgentManager.getInstance().addAgent(deviceInfo.getAgentHost(), deviceInfo.isSecured());
        return RemoteAgentManager.getInstance().findAgent(deviceInfo.getAgentHost());
      } catch (Exception ex) {
        _log.error("Can't verify operation is supported on cloud agent");
        return null;
      }
    });
    if (null == client) {
      throw new InternalException(null, "Can't verify operation is supported on cloud agent", "INTERNAL_ERROR");
    }
    return client.isVersionAtLeast(major,minor);

  }

  private Point mapPoint(int x, int y) {
    // Uses the current screen size's mapper with the present orientation.
    IosDeviceModel mapper = detectScreenMapper();
    return new Point(mapper.getX(landscape, x), mapper.getY(landscape, y));
  }

  private Point mapPointObject(Point toMap) {
    return mapPoint(toMap.x, toMap.y);
  }

  @Override
  public Screen captureFrame(boolean refresh) {
    // refresh true waits for a frame published after this call.
    return getDeviceScreen(refresh);
  }

  /**
   * Synchronized on this injector, the monitor getUiAutomation holds while creating automation, so
   * image access waits during a slow creation.
   */
  protected synchronized BufferedImage getScreenImage() {
    return screenImage;
  }

  protected synchronized void setScreenImage(BufferedImage screenImage) {
    this.screenImage = screenImage;
  }
}
