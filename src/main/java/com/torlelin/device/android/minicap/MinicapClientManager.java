/*
 * Keeps at most one MinicapSession per device serial in a map guarded by a read-write lock,
 * launching sessions on demand through MinicapLauncher and handing them out as OrientationSource.
 * acquireClient retries creation until a deadline, and detach removes a session while recording
 * its port for the next launch of that serial. An InactiveClientReaper scheduled at construction
 * stops idle sessions. resetAll clears the running flag so that no new sessions are created, then
 * runs this object's run method in the background to stop every stored session synchronously.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps one minicap client per device serial and periodically stops the idle ones.
 */
class MinicapClientManager implements DisplayProvider, Runnable {

  static final AppLogger LOG = AppLogger.getLogger(MinicapClientManager.class);

  static void ignore(final String logMessage) {
  }

  /**
   * Multiplies a decimal integer string by the factor and rounds to the nearest whole number, so
   * "1080" with 0.5 gives "540"; a non-numeric string throws NumberFormatException.
   */
  static String scale(final String original, final double scaleFactor) {
    return String.valueOf(Math.round(Integer.valueOf(original) * scaleFactor));
  }

  /**
   * Sessions keyed by device serial; every access goes through lock, including the reaper's, which
   * reads this map from another thread.
   */
  final Map<String, MinicapSession> clients = new HashMap<>();

  final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Ports recorded per serial by detach and passed to the launcher; the set for a serial is
   * cleared once a new session for it starts.
   */
  private final MapWithCollection<String, Integer> clientLabels = MapWithCollection.newSetBased(HashSet::new);

  /**
   * Cleared only by resetAll; once false, getOrCreate creates nothing and acquireClient stops
   * retrying.
   */
  private AtomicBoolean running = new AtomicBoolean(true);

  MinicapClientManager() {
    final Runnable task = new InactiveClientReaper(this);
    // The reaper's first run and the gap between later runs both equal the session wait timeout.
    final long intervalMillis = MinicapSession.WAIT_TIMEOUT.toMillis();
    BackgroundExecutor.getInstance().scheduleWithFixedDelay("MinicapClient watchdog", task,
        intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
  }

  /**
   * Stops accepting new clients and stops all existing ones, waiting up to 20 seconds.
   */
  @Override
  public void resetAll() {
    running.set(false);
    final String clsName = getClass().getSimpleName();
    final String logPrefix = clsName + ".perish() ";
    final String logBegin = logPrefix + "has started";
    LOG.debug(() -> logBegin);
    final String threadName = "Minicap perish";
    final Future<?> future = BackgroundExecutor.getInstance().submit(threadName, this);
    final long waitTimeout = 20;
    final TimeUnit waitTimeUnit = TimeUnit.SECONDS;
    try {
      // A timeout does not cancel the future, so the stopping may go on in the background after
      // this method returns.
      future.get(waitTimeout, waitTimeUnit);
      final String logFinished = logPrefix + "has finished";
      LOG.debug(() -> logFinished);
    } catch (final InterruptedException e) {
      final String logInterruped = logPrefix + " has been interrupeted";
      LOG.warn(() -> logInterruped, e);
      // Restores the interrupt flag, which is cleared when future.get throws InterruptedException.
      Thread.currentThread().interrupt();
    } catch (final ExecutionException e) {
      final String logError = logPrefix + " has ended up with an error";
      LOG.warn(() -> logError, e);
    } catch (final TimeoutException e) {
      // Appends the first three letters of the unit name, so the message ends in "20sec".
      final String timeoutLogMessage =
          logPrefix + " has not finished in " + waitTimeout + waitTimeUnit.name().toLowerCase().substring(0, 3);
      LOG.warn(() -> timeoutLogMessage, e);
    }
  }

  @Override
  public void run() {
    Object[] values = null;
    // Copies the sessions under the read lock and stops them only after releasing it, so no lock
    // is held during the synchronous stops; entries are not removed from the map here.
    lock.readLock().lock();
    try {
      values = clients.values().toArray();
    } finally {
      lock.readLock().unlock();
    }
    if (values != null && values.length > 0) {
      for (final Object value : values) {
        // A failing stop is logged and the loop moves on to the remaining sessions.
        try {
          ((MinicapSession) value).stopClient(StopMode.NOW_SYNCHRONEOUSLY);
        } catch (final Throwable t) {
          LOG.warn(() -> "An error occurred while stopping client", t);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrientationSource connectDefault(final String serial) {
    // Returns only an already stored session, or null; it never launches one.
    return ConcurrencyUtils.runLocked(lock.readLock(), () -> clients.get(serial));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OrientationSource connect(String serial, StepReporter config, DisplayConfig displayConfig,
      IDevice android) {
    // No device state is passed when connecting this way.
    return acquireClient(serial, config, displayConfig, android, null);
  }

  private MinicapSession getOrCreate(final String serial, final StepReporter config,
      final DisplayConfig displayConfig, final IDevice adb,
      final DeviceState deviceState) {
    // The write lock is held across the whole launch, so concurrent callers for one serial cannot
    // both create a session, and all other map access waits until the launch ends.
    lock.writeLock().lock();
    try {
      MinicapSession instance = clients.get(serial);
      // An existing session is still returned after resetAll; only the creation of new ones stops.
      if (instance == null && running.get()) {
        instance = createClient(serial, config, displayConfig, adb, deviceState);
        if (instance != null) {
          clients.put(serial, instance);
        }
      }
      return instance;
    } finally {
      lock.writeLock().unlock();
    }
  }

  final OrientationSource acquireClient(final String serial, final StepReporter config,
      final DisplayConfig displayConfig, final IDevice adb,
      final DeviceState deviceState) {
    // Example: a 10 s size timeout with a 2 s retry timeout gives attempts at about 0, 2, 4, 6, 8
    // and 10 s, and the last attempt ends the loop; time spent launching makes the count smaller.
    final long deadLine = System.currentTimeMillis() + displayConfig.getSizeTimeout().toMillis();
    int iteration = 0;
    MinicapSession instance;
    do {
      iteration++;
      instance = getOrCreate(serial, config, displayConfig, adb, deviceState);
      if (instance != null || System.currentTimeMillis() >= deadLine || !running.get()) {
        break;
      }
      Waiter.sleepFor(displayConfig.getRetryTimeout());
    } while (true);
    if (instance == null) {
      // iteration holds the number of attempts made, including the final one.
      LOG.error("Even after ", iteration, " no minicap client could be created for #", serial);
    }
    return instance;
  }

  OrientationSource detach(String serialno, final Integer port) {
    try {
      lock.writeLock().lock();
      // port must not be null; only positive ports are recorded for later launches.
      if (port.intValue() > 0) {
        clientLabels.add(serialno, port);
      }
    } finally {
      lock.writeLock().unlock();
    }
    // The write lock is taken a second time to remove and return the stored session, or null if
    // there was none.
    return ConcurrencyUtils.runLocked(lock.writeLock(), () -> clients.remove(serialno));
  }

  private MinicapSession createClient(final String serial, final StepReporter config,
      final DisplayConfig displayConfig, final IDevice adb,
      final DeviceState deviceState) {
    // The launcher may store a port forwarder here; the finally block closes it whether or not the
    // session started.
    final AtomicReference<PortForwarder> portHolderRef = new AtomicReference<>(null);
    try {
      try {
        final MinicapSession instance = startClient(serial, portHolderRef, config, displayConfig,
            deviceState, adb);
        if (instance != null) {
          // A started session clears the ports recorded for its serial.
          clientLabels.removeAll(serial);
        }
        return instance;
      } catch (NullPointerException e) {
        LOG.warn(() -> "Null pointer exception while setting up a minicap client for device#"  + serial, e);
        return null;
      }
    } finally {
      Funcs.closeQuietly((Closeable) portHolderRef.get(), LOG);
    }
  }

  private MinicapSession startClient(final String serialNo,
      final AtomicReference<PortForwarder> portHolderRef, final StepReporter deviceConfig,
      final DisplayConfig dispConfig,
      final DeviceState deviceState, final IDevice android) {
    // Each call builds a fresh launcher bound to this manager.
    final MinicapLauncher launcher =
        new MinicapLauncher(serialNo, this, deviceConfig, dispConfig);
    final MinicapSession client =
        launcher.start(portHolderRef, deviceState, clientLabels, android);
    return client;
  }

}
