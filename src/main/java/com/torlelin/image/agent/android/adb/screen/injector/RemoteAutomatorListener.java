/*
 * Connects to a remote agent for one device serial number and runs up to two background readers. A
 * monitor stream updates orientation, foreground package and activity, and an optional screen
 * stream hands decoded images to pollImage through a single-slot queue. The constructor builds the
 * agent service client and socket factory. init then starts the monitor reader and, if asked, the
 * screen reader, each after fetching its port from the agent service on first use. Each reader has
 * its own reentrant lock, so restarts, enabling, disabling and closing of the same reader don't
 * interleave. The shared stopped flag, set by close, ends the reader loops and makes offerImage
 * and pollImage return.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.ListenerRegistry;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.MonitorRegistry;

import java.awt.image.BufferedImage;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;

public class RemoteAutomatorListener {

  private static final int CONNECT_TIMEOUT_MS = 60000;
  public static final String READ_TIMEOUT = "read timeout";

  private final StepReporter reporter;
  final String serialNumber;
  final String host;
  final AndroidDevicesService agentService;
  final DeviceMonitor monitor;
  /**
   * Set by close and checked by both reader loops, the handshake wait, offerImage and pollImage.
   */
  AtomicBoolean stopped=new AtomicBoolean(false);
  /**
   * Capacity one keeps at most a single frame waiting, so a slow consumer gets a recent image
   * rather than a backlog.
   */
  private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<>(1);
  SocketFactory socketFactory;
  static Logger log = LoggerFactory2.getLogger(RemoteAutomatorListener.class);
  /**
   * Starts at -1, so the first monitor sample reporting any other orientation counts as a change
   * and notifies listeners.
   */
  final AtomicInteger currentOrientation=new AtomicInteger(-1);
  volatile String currentPackage;
  volatile String currentActivity;
  private final Lock screenLock = new ReentrantLock();
  private final Lock monitorLock = new ReentrantLock();

  ListenerRegistry listenerManager = new ListenerRegistry();
  private UiAutomatorScreenThread screenListenerThread;
  private UiAutomatorMonitorThread monitorListenerThread;

  /**
   * Both ports are cached after the first agent lookup; restarting a reader reuses them.
   */
  Integer imagesPort = null;
  Integer monitorPort = null;

  public RemoteAutomatorListener(String host, int port, String servicePath, boolean isSecured, String serialNumber, StepReporter stepReporter) {
    this.serialNumber=serialNumber;
    this.host = host;
    this.reporter = stepReporter;
    log.debug("create RemoteAutomatorListener for " + serialNumber);
    this.agentService = AgentManagementClientFactory
        .createAndroidService(host, port, servicePath, CONNECT_TIMEOUT_MS, isSecured);
    this.monitor = MonitorRegistry.getInstance().getMonitor(serialNumber);
    socketFactory = AgentManagementClientFactory.getRemoteAgentSocketFactory(host, port, servicePath, isSecured);
    log.trace("create RemoteAutomatorListener complete on " + host + " port: " + port + " for " + this.serialNumber);
  }

  public void init(boolean registerImageListener) {
    log.trace("init RemoteAutomatorListener for " + this.serialNumber);
    initMonitorListener();
    if (registerImageListener) {
      registerScreenListener();
    }
    log.trace("init RemoteAutomatorListener complete for " + this.serialNumber);
  }

  private void initMonitorListener() {
    try {
      monitorLock.lock();
      if (this.monitorPort == null) {
        monitorPort = this.agentService.getUiautomatorMonitorServicePort();
      }

      reporter.startStep("3. Init uiautomator monitor listener");
      // The old reader is terminated, closing its socket, before a replacement opens a new
      // connection.
      if (monitorListenerThread != null) {
        monitorListenerThread.terminate();
      }
      // The thread's constructor connects and handshakes synchronously, so a connection failure
      // surfaces here and is rethrown as InternalException after the step is marked failed.
      monitorListenerThread = new UiAutomatorMonitorThread(this);
      monitorListenerThread.setName("uiautomator monitor remote listener " + this.serialNumber);
      monitorListenerThread.start();
      reporter.endStep("3. Init uiautomator monitor listener", "Success");

    } catch (Exception e) {
      reporter.failStep("3. Init uiautomator monitor listener", "Failure", e);
      String failMsg = "Failed to init remote uiautomator monitor listener connection";
      log.error(failMsg, e);
      throw new InternalException(null, failMsg, "INTERNAL_ERROR");
    }
    finally {
      monitorLock.unlock();
    }
  }

  private void registerScreenListener() {
    try {
      screenLock.lock();
      if (this.imagesPort == null) {
        imagesPort = this.agentService.getUiautomatorImagesServicePort();
      }

      // Reporter calls in this method are skipped when no StepReporter was supplied.
      if (reporter != null) {
        reporter.startStep("4. Init uiautomator screen listener");
      }
      if (screenListenerThread != null) {
        screenListenerThread.terminate();
      }
      screenListenerThread = new UiAutomatorScreenThread(this);
      screenListenerThread.setName("uiautomator screen reader remote listener " + this.serialNumber);
      screenListenerThread.start();
      if (reporter != null) {
        reporter.endStep("4. Init uiautomator screen listener", "Success");
      }
    } catch (Exception e) {
      if (reporter != null) {
        reporter.failStep("4. Init uiautomator screen listener", "Failure", e);
      }
      String failMsg = "Failed to init remote uiautomator listener connection";
      log.error(failMsg, e);
      throw new InternalException(null, failMsg, "INTERNAL_ERROR");
    }
    finally {
      screenLock.unlock();
    }
  }

  /**
   * Tries 50 ms offers for up to one second, returning early once stopped. If the slot is still
   * full after that, it empties the queue and offers once more, so the newest frame replaces the
   * unconsumed one. Meanwhile the calling reader thread is blocked.
   */
  final void offerImage(BufferedImage image){
    try
    {
      long timeout = System.currentTimeMillis() + 1000L;
      do {
        if (stopped.get())
          return;
        boolean res = imageQueue.offer(image, 50L, TimeUnit.MILLISECONDS);
        if (res)
          return;
      }
      while (System.currentTimeMillis() < timeout);
      log.warn("Failed to offer new image. Retrying..");
      imageQueue.clear(); // Drop the image still waiting in the queue.
      imageQueue.offer(image, 50L, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e)
    {
      log.error("interruptablePut() is interrupted", e);
    }
  }

  /**
   * Polls in 50 ms slices until an image arrives. It returns null when the timeout passes, when
   * the listener stops, or when interrupted, in which case the interrupt flag is restored. For
   * example, a 200 ms timeout gives about four or five polls, and a timeout of 0 still waits one
   * slice.
   */
  public BufferedImage pollImage(long timeout) {
    long start = System.currentTimeMillis();

    while (!stopped.get()) {
      try {
        BufferedImage buffImg = imageQueue.poll(50, TimeUnit.MILLISECONDS);
        if (buffImg != null) {
          return buffImg;
        } else {
          if (System.currentTimeMillis() > start + timeout) {
            log.debug("Have not recieve a new screenshot during " + timeout + "ms");
            return null;
          }
        }
      } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
    }

    return null;
  }

  public void close() {
    log.info("Closing remote automator listener for " + serialNumber);
    // Set before terminating the readers, so a failing read cannot start a reconnect through
    // handleFailure while shutdown proceeds.
    this.stopped.set(true);
    try {
      monitorLock.lock();
      if (monitorListenerThread != null){
        log.trace("terminate monitorListenerThread");
        monitorListenerThread.terminate();
        monitorListenerThread = null;
      }
    }
    finally {
      monitorLock.unlock();
    }
    try {
      screenLock.lock();
      if (screenListenerThread!=null){
        log.trace("terminate screenListenerThread");
        screenListenerThread.terminate();
        screenListenerThread = null;
      }
    }
    finally {
      screenLock.unlock();
    }
  }


  /**
   * Returns the live counter itself, so callers see later updates and can also change it.
   */
  public AtomicInteger getCurrentOrientation() {
    return currentOrientation;
  }

  public String getCurrentAppPackage() {
    return currentPackage;
  }

  public String getCurrentAppActivity() {
    return currentActivity;
  }


  /**
   * Enabling registers only when no live screen thread exists. The lock is reentrant, so the nested
   * registerScreenListener can take it again.
   */
  public void setScreenListeningEnabled(boolean enabled) {
    try {
      screenLock.lock();
      if (!enabled) {
        if (screenListenerThread != null) {
          screenListenerThread.terminate();
          screenListenerThread = null;
        }
      } else {
        // A reader that has exited, for example after a failed reconnect, is not alive and gets
        // replaced.
        if (screenListenerThread == null || !screenListenerThread.isAlive()) {
          registerScreenListener();
        }
      }
    }
    finally {
      screenLock.unlock();
    }
  }


  /**
   * Returns false for a null listener or when the registry rejects the registration.
   */
  public boolean addListener(ForwardListener listener) {
    return listenerManager != null && listener != null && listenerManager.register(listener);
  }

  public void removeListener(ForwardListener listener) {
    if (listenerManager != null && listener != null) {
      listenerManager.unregister(listener);
    }
  }

}
