/*
 * Keeps one native instruments session per device id in a static cache and funnels calls into the
 * native library through a fair reentrant lock. getInstrumentsConnection builds a connection and
 * replaces any cached one that has been closed. startInstruments may run only once per connection,
 * and below OS 9 it also starts the background monitor, which closes the connection whenever it
 * exits. Many native wrappers close the connection when the call fails, so later calls fail
 * checkClosed and the next lookup builds a fresh session. Process lists arrive as keyed-archive
 * plists, are decoded into ProcessInfo records sorted by pid and filtered by the kill helpers;
 * resource usage samples arrive on a native callback and are handed out one at a time.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceNeedsRecoveryException.DeviceRecoveryMethod;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for experi IOS library.
 *
 */
public class InstrumentsConnection {

   /**
    * Default target bundle and one of the fixed keys in the display-name map.
    */
   public static final String SPRINGBOARD_BUNDLE_ID = "com.apple.springboard";
   // @formatter:off
   static Logger _log = LoggerFactory.getLogger(InstrumentsConnection.class);
   /**
    * Keyed by device id and read or written only inside the two synchronized static methods, which
    * guard this plain HashMap.
    */
   private static Map<String, InstrumentsConnection> cache = new HashMap<>();
   /**
    * Configuration keys starting with this prefix, in any case, add display-name entries; the
    * remainder of the key becomes the bundle id.
    */
   public static final String NOTIFICATION_WHITELIST_PREFIX = "ios.app.notification.whitelist.";
   /**
    * Configuration keys starting with this prefix, in any case, add ignored bundles; the remainder
    * of the key becomes the bundle id.
    */
   public static final String NOTIFICATION_BLACKLIST_PREFIX = "ios.app.notification.blacklist.";
   /**
    * Filled once at class initialization from a BundleNameMap; keys are lower case, so lookups
    * need lower-cased ids.
    */
   final static Map<String, String> appNames = new ConcurrentHashMap<>(new BundleNameMap());
   /**
    * Filled once at class initialization from NotificationBlacklist and wrapped so single calls
    * are synchronized; entries are lower case.
    */
   final static Set<String> ignoredNotificationBundles = Collections.synchronizedSet(new NotificationBlacklist());

   /**
    * The field keeps the callback handed to create_instruments reachable for as long as this
    * connection is.
    */
   private InstrumentsMessageHandler instrumentsCallback;
   String deviceId;
   /**
    * Native session handle written by create_instruments; every library call below passes it.
    */
   ExperideviceLibrary.experi_instruments_t instrumentsHandle;
   InstrumentsListener outputCallback; // callback to invoke on instrument
										// command results

   private ReentrantLock lock = new ReentrantLock(true);
   /**
    * Goes from false to true once and never back; getAndSet in close lets only the first caller do
    * the teardown.
    */
   AtomicBoolean closed = new AtomicBoolean(false);
   /**
    * Set only after run_instruments returns 0; it decides whether close cleans the native handle.
    */
   private boolean started = false;

   /**
    * Null until setCurrentBundleId runs; read and written under the instance monitor.
    */
   private String currentBundleId = null;
   /**
    * Starts as SpringBoard; read and written under the instance monitor.
    */
   private String targetBundleId = SPRINGBOARD_BUNDLE_ID;
   /**
    * Read once at class initialization; any case of true passes 1 to create_instruments, anything
    * else or a missing property passes 0.
    */
   private static final int debugInstruments = "true".equalsIgnoreCase(AppConfiguration.getInstance().getProperty3( "ios.debug.instruments.connection")) ? 1 : 0;
   /**
    * Picks OS-specific setup: versions from 8.0 get the xcode6 and ios8 modes, and from 9 the
    * monitor task starts in the constructor instead of in startInstruments.
    */
   private final double osVersion;

   /**
    * Latest sample not yet taken; replaced by each callback and cleared by
    * takeResourceUsageSample, always under resourceUsageLock.
    */
   private ResourceUsageSample lastResourceUsage = null;
   private final Object resourceUsageLock = new Object();
   /**
    * Time of the last callback, or of the start of monitoring before the first one arrives; null
    * while monitoring is off, which turns the stability check off.
    */
   private Date lastResourceUsageTime = null;

   /**
    * Synchronized on the class, so concurrent callers for one device get the same instance. A
    * device flagged as rebooting is rejected with DeviceInRebootException before the cache is
    * read.
    */
   public synchronized static InstrumentsConnection getInstrumentsConnection(String deviceId) {
      String message;
      if (IosUtils.isRebooting(deviceId)) {
         message = "InstrumentsConnectionWrapper::getInstrumentsConnection() was called when device is in reboot phase. rejecting the call.";
         _log.error(message);
         throw new DeviceInRebootException(message);
      }
      InstrumentsConnection retVal = cache.get(deviceId);
      // A closed entry is rebuilt; if the constructor throws, the closed entry stays cached and
      // the exception reaches the caller.
      if(retVal == null || retVal.isClosed()) {
          retVal = new InstrumentsConnection(deviceId);
          cache.put(deviceId, retVal);
      }
      return retVal;
   }

   /**
    * After this, the next getInstrumentsConnection for the same device builds a fresh connection.
    */
   public synchronized static void removeConnection(String deviceId) {
       // The removal and the close both happen under the class lock, so lookups for every device
       // wait until close returns, which can include its one-second sleep.
       InstrumentsConnection connection = cache.remove(deviceId);
       if (connection != null) {
            connection.close();
       }
   }

   /**
    * The instance monitor used by these bundle accessors is separate from the ReentrantLock that
    * guards native calls.
    */
   public synchronized String getCurrentBundleId() {
      return currentBundleId;
   }

   public void setCurrentBundleId(String _currentBundleId) {
      // A null or empty id is still stored below; the exception is thrown and caught only to log
      // the caller's stack trace.
      if(_currentBundleId == null || _currentBundleId.isEmpty()) {
          _log.warn("setCurrentBundleID for null or empty string.");
          try {
              throw new Exception();
          } catch (Exception e) {
              _log.warn("stacktrace", e);
          }
      }
      synchronized(this) {
          currentBundleId = _currentBundleId;
      }
   }

   public synchronized String getTargetBundleId() {
      return targetBundleId;
   }

   public synchronized void setTargetBundleId(String targetBundleId) {
      this.targetBundleId = targetBundleId;
   }

   /**
    * Developer mode is set up first, and a failure aborts construction before any native session
    * exists; create_instruments returns 0 on success and writes the handle into out.
    */
   private InstrumentsConnection(String _deviceId) {
      super();
      deviceId = _deviceId;

      if (!IosDeviceUtils.setupDeveloperMode(_deviceId)) {
         throw new IllegalStateException("Could not setup development mode on device " + _deviceId);
      }

      PointerByReference out = new PointerByReference();
      // The handler receives this instance and must exist before create_instruments, which takes
      // it as an argument.
      instrumentsCallback = new InstrumentsMessageHandler(this);
      int res = ExperideviceLibrary.create_instruments(_deviceId, debugInstruments, instrumentsCallback, out);
      if (res != 0) {
         throw new RuntimeException("Instruments connection error: " + res);
      }

      instrumentsHandle = new ExperideviceLibrary.experi_instruments_t(out.getValue());
      osVersion = IosUtils.getProductVersionNumber(_deviceId);
      // isAtLeast decides the mode switches from the version read after the handle exists.
      if (NumberUtils.isAtLeast(osVersion, 8.0)) {
         ExperideviceLibrary.enable_xcode6_mode(instrumentsHandle);
         ExperideviceLibrary.enable_ios8_mode(instrumentsHandle);
      }
      // Only the exact lower-case string true turns auto-restart on; any other value or a missing
      // property turns it off explicitly.
      if ("true".equals(AppConfiguration.getInstance().getProperty3("dtservicehub.auto.restart"))) {
         ExperideviceLibrary.enable_restart_dtservicehub(instrumentsHandle);
      } else {
         ExperideviceLibrary.disable_restart_dtservicehub(instrumentsHandle);
      }
      _log.info("created instruments connection handle for " + _deviceId);
      // From OS 9 the monitor starts with the connection; its task closes the connection when
      // monitor_instruments_connection returns, so the next lookup builds a new session.
      if (NumberUtils.isAtLeast(osVersion, 9)) {
         ExperideviceLibrary.enable_xcode6_mode(instrumentsHandle);
         ExperideviceLibrary.enable_ios8_mode(instrumentsHandle);
         BackgroundExecutor.getInstance().submitNamedTask("Instruments for " + _deviceId,
            new InstrumentsMonitorTask(this));
         _log.info("started monitoring instruments connection handle for " + _deviceId);
      }
   }

   public boolean isClosed() {
      return closed.get();
   }

   /**
    * Runs at most once. It cleans the native handle, after a one-second pause, only when
    * instruments were never started and the OS is below 9; otherwise it only sets the closed flag.
    */
   public void close() {
      lock.lock();
      try {
         if (closed.getAndSet(true)) {
            // already closed
            return;
         }
         if (!started && !NumberUtils.isAtLeast(osVersion, 9) ) {
            Waiter.sleep(1000);
            _log.info("cleaning instruments connection handle for " + deviceId);
            ExperideviceLibrary.clean_instruments(instrumentsHandle);
         }
      } finally {
         lock.unlock();
      }
   }

   public boolean isInitialized() {
      return started;
   }

   /**
    * Throws IllegalStateException; enqueueAutomationCommand and sendHome catch it and close, while
    * the other wrappers let it propagate.
    */
   private void checkClosed() {
      if (isClosed()) {
         throw new IllegalStateException("This connection to [" + deviceId + "] has already been closed.");
      }
   }

   /**
    * Failures, including a closed connection, are logged and end in close rather than being
    * rethrown. close takes the same reentrant lock, so calling it while holding the lock does not
    * deadlock.
    */
   public void enqueueAutomationCommand(String commandPlistContent) {
      lock.lock();
      try {
         checkClosed();
         ExperideviceLibrary.enqueue_automation_command(instrumentsHandle, commandPlistContent);
      } catch (Throwable t) {
         _log.warn(t.getMessage(), t);
         close();
      } finally {
         lock.unlock();
      }
   }

   /**
    * A second call or a null callback throws before any process is touched. Stray test and
    * splashboardd processes are killed first, then run_instruments gets one retry after two
    * seconds.
    */
   public void startInstruments(String bundleId, String targetBundleId, final InstrumentsListener _outputCallback) {
      lock.lock();
      try {
         checkClosed();
         if (started) {
            throw new IllegalStateException("This connection has already been started.");
         }
         if (_outputCallback == null) {
            throw new RuntimeException("Output call back can not be null.");
         }

         // Both helpers call getRunningProcesses, which locks the same ReentrantLock; this thread
         // already holds it and re-enters.
         killTestProcesses();
         killSplashboardProcesses();

         String appPath = IosDeviceUtils.getApplicationPath(deviceId, bundleId);
         int successfulStart;
         try {
             // An exception from the native call closes the connection and is rethrown unchanged.
             successfulStart = ExperideviceLibrary.run_instruments(instrumentsHandle, bundleId, targetBundleId, appPath);
         } catch(Exception e) {
             _log.warn(e.getMessage(), e);
             close();
             throw e;
         }
         // A first return of, say, 5 leads to a 2000 ms wait and one more attempt; only a second
         // non-zero code closes the connection and throws.
         if (successfulStart != 0) {
            // try again
            int sleepTime = 2000;
            _log.info("Call to run instruments failed with code " + successfulStart + ". Will wait " + sleepTime + " and try again.");
            Waiter.sleep(sleepTime);
            successfulStart = ExperideviceLibrary.run_instruments(instrumentsHandle, bundleId, targetBundleId, appPath);
            if (successfulStart != 0) {
               close();
               throw new RuntimeException("Instruments creation error: " + successfulStart);
            }
         }
         // started and the callback are set only after a zero return, so a failed start leaves the
         // connection closed and never marked started.
         started = true;
         outputCallback = _outputCallback;
         // Below OS 9 the monitor is submitted only now, after a successful start; from 9 the
         // constructor already did it.
         if (!NumberUtils.isAtLeast(osVersion, 9)) {
            ExperideviceLibrary.enable_xcode6_mode(instrumentsHandle);
            ExperideviceLibrary.enable_ios8_mode(instrumentsHandle);
            BackgroundExecutor.getInstance().submitNamedTask("Instruments for " + deviceId,
               new InstrumentsMonitorTask(this));
            _log.info("started monitoring instruments connection handle for " + deviceId);
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * Same pattern as enqueueAutomationCommand: any failure is logged and closes the connection
    * without reaching the caller.
    */
   public void sendHome(){
	   lock.lock();
	   try{
		   checkClosed();
		   ExperideviceLibrary.send_home(instrumentsHandle);
	   } catch(Throwable t){  
	        _log.warn(t.getMessage(), t);
	        close();
	   } finally{
		   lock.unlock();         
	   }
   }
   /**
    * Parses the native plist string under the lock and frees the native buffer in finally, even if
    * parsing fails. Only an Error from the native call closes the connection; parse failures are
    * logged and yield an empty list, and the method never returns null.
    */
   public List<ProcessInfo> getRunningProcesses() {
      Collection<ProcessInfo> list = null;
      Pointer ptr = null;
      lock.lock();
      try {
         checkClosed();

         try {
            ptr = ExperideviceLibrary.instrumens_get_running_processes(instrumentsHandle);
         } catch (Error t) {
            _log.warn(t.getMessage(), t);
            close();
            throw t;
         }
         if (ptr != null) {
            // getString(0) reads a NUL-terminated string from the start of the native buffer,
            // before finally frees it.
            String plistContent = ptr.getString(0);
            try {
               final NSObject parsedObject = PropertyListParser.parse(plistContent.getBytes());

               // Any other top-level type leaves list null, which sortProcessesByPid turns into an
               // empty list.
               if (parsedObject instanceof NSArray) {
                  NSArray array = (NSArray) parsedObject;
                  list = parseProcessList(array);
               }
            } catch (Exception e) {
               _log.error("Error parsing plist.", e);
            }
         }
      } finally {
         if (ptr != null) {
            ExperideviceLibrary.experifree(ptr);
         }
         lock.unlock();
      }
      List<ProcessInfo> retList = sortProcessesByPid(list);
      _log.debug("Retrieved processes from " + deviceId + "\n" + StringUtils.join(retList.toArray(), '\t'));
      return retList;
   }

   /**
    * Returns whatever the native lookup gives; killApp treats values below 1 as not running. Any
    * Throwable closes the connection and is rethrown.
    */
   public int getProcessIdForBundle(String bundle) {
      lock.lock();
      try {
         checkClosed();

         return ExperideviceLibrary.processIdentifierForBundleIdentifier(instrumentsHandle, bundle);
      } catch(Throwable t){
    	  _log.warn(t.getMessage(), t);
    	  close();
          throw t;
      } finally{
		   lock.unlock();
	   }

   }

   /**
    * The plist is a keyed archive flattened into one array: element 1 holds NS.objects, a list of
    * CF$UID references, and each reference indexes back into the same array. For example, an entry
    * {CF$UID = 7} makes element 7 the process dictionary.
    */
   private static Collection<ProcessInfo> parseProcessList(NSArray array) {
      LinkedList<ProcessInfo> list = new LinkedList<>();

      final NSObject objectsObj = array.objectAtIndex(1); // Assumes that the first object in the union is the list of objects
      if (objectsObj instanceof NSDictionary) {
         NSDictionary objects = (NSDictionary) objectsObj;
         final NSObject serialList = objects.get("NS.objects"); // Assumes that the NS.objects object with the list is inside the first object
         if (serialList instanceof NSArray) {
            NSArray processObjects = (NSArray) serialList;
            for (int i = 0; i < processObjects.count(); i++) {
               ProcessInfo process = parseProcessReference(array, processObjects.objectAtIndex(i));
               if (process != null) {
                  // in case we have nulls for some reason
                  list.add(process);
               }
            }
         }
      }
      return list;
   }

   /**
    * Returns null unless the reference is a dictionary holding a numeric CF$UID; that number is
    * used directly as an index into the archive array.
    */
   private static ProcessInfo parseProcessReference(NSArray array, NSObject processRefObj) {
      ProcessInfo process = null;
      if (processRefObj instanceof NSDictionary) {
         final NSObject uid = ((NSDictionary)processRefObj).objectForKey("CF$UID");
         if (uid instanceof NSNumber) {
            final NSObject processObj = array.objectAtIndex(((NSNumber)uid).intValue());
            process = parseProcess(array, processObj);
         }
      }
      return process;
   }

   /**
    * Copies into a new list sorted ascending by pid; a null collection gives an empty list, so
    * callers never see null.
    */
   private static List<ProcessInfo> sortProcessesByPid(Collection<ProcessInfo> processCollection) {
       if (processCollection != null) {
           List<ProcessInfo> processList = new ArrayList<>(processCollection);
           processList.sort(Comparator.comparingInt(o -> o.pid));
           return processList;
       } else {
           return new ArrayList<>(0);
       }
   }

    /**
     * Kills every splashboardd and each debugserver that is not followed, in pid order, by
     * XCTRunner or LaunchAgent before the next debugserver. A debugserver whose pid is one above
     * XCTRunner's is never marked. For pids 100 debugserver, 101 XCTRunner, 102 debugserver and
     * 200 debugserver, only 200 is killed.
     */
    public void killDebugServerProcesses() {
      boolean killFlag = false;
      Collection<ProcessInfo> list = getRunningProcesses();
      ArrayList<Integer> pids = new ArrayList<>();
       if (list != null) {
           ProcessInfo previousProcess = null;
           int xctrunnerPid = 0;
           for (ProcessInfo process : list) {
               if(process.name.equals("debugserver")){
                   if(previousProcess != null){
                       pids.add(previousProcess.pid);
                   }
                   if(process.pid != xctrunnerPid + 1){
                       previousProcess = process;
                   }
               }
               switch (process.name) {
                   case "splashboardd":
                       pids.add(process.pid);
                       break;
                   case "XCTRunner":
                       previousProcess = null;
                       xctrunnerPid = process.pid;
                       break;
                   case "LaunchAgent":
                       previousProcess = null;
                       break;
               }
           }
           // The last debugserver left marked at the end of the list is added here.
           if(previousProcess != null){
               pids.add(previousProcess.pid);
           }
           // The list is read before the lock is taken, so processes can change in between. The
           // kills run under the lock, and the loop stops at the first one that throws.
           lock.lock();
           try {
               checkClosed();

               for (Integer pid : pids) {
                   killPid(pid);
                   killFlag = true;
               }
           } finally {
               lock.unlock();
           }
       }
      if (killFlag) {
         Waiter.sleep(500);
      }
   }

   /**
    * Kills processes named exactly splashboardd using the same list-then-lock pattern as
    * killProcessesNamed.
    */
   public void killSplashboardProcesses() {
      boolean killFlag = false;
      Collection<ProcessInfo> list = getRunningProcesses();
      ArrayList<Integer> pids = new ArrayList<>();
      if (list != null) {
         for (ProcessInfo process : list) {
            if (process.name.equals("splashboardd")) {
               pids.add(process.pid);
            }
         }
         lock.lock();
         try {
            checkClosed();

            for (Integer pid : pids) {
               killPid(pid);
               killFlag = true;
            }
         } finally {
            lock.unlock();
         }
      }
      if (killFlag) {
         Waiter.sleep(500);
      }
   }



   /**
    * Each kill is wrapped separately, so a failing pid is logged and the rest are still tried;
    * pids below 2 are skipped by killProcessIfValid.
    */
   public void killAllRunningApps() {
        Map<String, ProcessInfo> bundleIdToProc = getRunningAppsByBundleId();
        _log.debug("killAllRunningApps: Apps to kill: " + bundleIdToProc.values());
        bundleIdToProc.values().forEach( p -> {
            try {
                killProcessIfValid(p.pid);
            } catch (Exception e) {
                _log.error("Failed to kill " + p, e);
            }
       });
   }

    /**
     * Matches running application processes to installed apps by path. An app claims a process
     * when its path plus slash plus the process name ends with the process's realAppName path. For
     * example, app /x/Foo.app with process Foo at /x/Foo.app/Foo matches.
     */
    public Map<String, ProcessInfo> getRunningAppsByBundleId() {
        List<AppInfo> applicationDetails = IosUtils.getApplicationsInfo(deviceId);
        // Apps missing a path or bundle id, or whose id contains either excluded substring, take
        // no part in matching.
        List<AppInfo> installedApps = applicationDetails.stream()
           .filter(Objects::nonNull)
           .filter(app -> app.getPath() != null)
           .filter(app -> app.getBundleId() != null)
           .filter(app -> !app.getBundleId().contains("com.torlelin.Cyder"))
           .filter(app -> !app.getBundleId().contains("com.apple.test.PaltielX-Runner"))
           .collect(Collectors.toList());

        Collection<ProcessInfo> runningProcesses = getRunningProcesses();
        // Each process takes the first matching app; if two processes match the same bundle id,
        // toMap throws IllegalStateException.
        return runningProcesses.stream()
           .filter(Objects::nonNull)
           .filter(process -> process.isApplication)
           .filter(process -> process.path != null)
           .collect(Collectors.toList())
           .stream()
           .map(process ->
              installedApps.stream()
                 .filter(app -> app.getPath().concat("/" + process.name).endsWith(process.path))
                 .map(app -> Pair.of(app.getBundleId(), process))
                 .findFirst()
                 .orElse(null))
           .filter(Objects::nonNull)
           .collect(Collectors.toMap(Pair::getKey, Pair::getValue));

    }

    /**
     * Only pids above 1 are killed; 0 from a failed lookup, 1 and negatives are just logged. A
     * null pid throws when unboxed.
     */
    public void killProcessIfValid(Integer pid) {
        if (pid > 1) {
            killPid(pid);
        } else {
            _log.warn("Failed to kill pid: " + pid + ", Trying to kill procress with pid < 1 " );
        }
    }

    /**
     * Does not take the lock itself. Only an Error from the native call closes the connection and
     * is rethrown; checkClosed's IllegalStateException passes through without a close.
     */
    private void killPid(Integer pid) {
        try {
            checkClosed();
            ExperideviceLibrary.killPid(instrumentsHandle, pid);
        } catch(Error t) {
            _log.warn(t.getMessage(), t);
            close();
            throw t;
        }
    }

    /**
     * Walks processes in pid order and marks each named test process plus testmanagerd. A
     * debugserver whose pid is exactly one below a marked test process, other than testmanagerd,
     * is marked too. For 300 debugserver and 301 XCTRunner both are killed; for 299 debugserver
     * and 301 XCTRunner only 301 is.
     */
    public void killTestProcesses() {
        List<ProcessInfo> list = getRunningProcesses();
        Map<Integer, String> pids = new HashMap<>();
        if (list != null) {
           ProcessInfo previousProcess = null;
            for (ProcessInfo process : list) {
              switch (process.name) {
               case "PaltielY":
               case "Paltiel":
               case "ScriptAgent":
               case "XCTRunner":
               case "Cyder":
                  if(previousProcess != null && previousProcess.pid == (process.pid - 1) && previousProcess.name.contains("debugserver")){
                      pids.put(previousProcess.pid, previousProcess.name);
                  }
                  // fall through
               case "testmanagerd":
                  // Keying by pid drops duplicates, and the HashMap makes the kill order
                  // independent of pid order.
                  pids.put(process.pid, process.name);
                  break;
               }

               previousProcess = process;
             }
             // Each kill is logged with its name and runs under the lock, and the first failure
             // ends the loop.
             lock.lock();
             try {
                 checkClosed();
                 for (Map.Entry<Integer,String> processEntry: pids.entrySet()) {
                    _log.info("Killing process with pid: " + processEntry.getKey() + " name: " + processEntry.getValue());
                    killPid(processEntry.getKey());
                 }

             } finally {
                 lock.unlock();
             }
        }
    }

    /**
     * NS.keys and NS.objects are parallel lists of CF$UID references, each resolved through the
     * archive array into a key string and a value. Only isApplication, name, pid and realAppName
     * with the expected types are read, with realAppName going into path. One such attribute is
     * enough to count as valid, so a returned process can still have a null name or zero pid.
     */
    private static ProcessInfo parseProcess(NSArray array, NSObject processObj) {
      ProcessInfo process = new ProcessInfo();
      boolean valid = false;
      if (processObj instanceof NSDictionary) {
         final NSDictionary processDic = (NSDictionary) processObj;
         final NSObject valuesObj = processDic.objectForKey("NS.objects");
         final NSObject attributesObj = processDic.objectForKey("NS.keys");
         if ((valuesObj instanceof NSArray) && (attributesObj instanceof NSArray)) {
            final NSArray values = (NSArray) valuesObj;
            final NSArray attributes = (NSArray) attributesObj;
            for (int i = 0; i < attributes.count(); i++) { // we assume that the arrays are size sync'd
              // A reference of an unexpected type throws ClassCastException, which
              // getRunningProcesses catches, so the whole list comes back empty.
              String attributeKey = ((NSString) array.objectAtIndex(((NSNumber) ((NSDictionary) attributes.objectAtIndex(i))
                    .objectForKey("CF$UID")).intValue())).getContent();
              final NSObject finalValue = array.objectAtIndex(((NSNumber) ((NSDictionary) values.objectAtIndex(i))
                    .objectForKey("CF$UID")).intValue());
              if ("isApplication".equals(attributeKey) && finalValue instanceof NSNumber) {
                 valid = true;
                 process.isApplication = ((NSNumber)finalValue).boolValue();
              } else if ("name".equals(attributeKey) && finalValue instanceof NSString) {
                 valid = true;
                 process.name = ((NSString)finalValue).getContent();
              } else if ("pid".equals(attributeKey) && finalValue instanceof NSNumber) {
                 valid = true;
                 process.pid = ((NSNumber)finalValue).intValue();
              } else if ("realAppName".equals(attributeKey) && finalValue instanceof NSString) {
                 valid = true;
                 process.path = ((NSString)finalValue).getContent();
              }
            }
         }
      }
      return valid ? process : null;
   }

   /**
    * Kill app with bundleId, return true on kill of app.
    *
    * @param bundleId the bundle id of the app to kill
    */
   public boolean killApp(String bundleId) {
      // Asks natively for the pid first; if that is below 1, falls back to the first running
      // process whose path starts with the app's install path. Returns false when nothing was
      // found to kill.
      int pid = getProcessIdForBundle(bundleId);
      if (pid < 1) {
         final String bundlePath = IosDeviceUtils.getApplicationPath(deviceId, bundleId);
         if (bundlePath != null) {
            List<ProcessInfo> processes = getRunningProcesses();
            for (ProcessInfo p : processes) {
               if (p.path != null && p.path.startsWith(bundlePath)) {
                  pid = p.pid;
                  break;
               }
            }
         }
      }
      if (pid > 0) {
         lock.lock();
         try {
            // killPid does not lock, so the lock is taken around it here.
            killPid(pid);
         } finally {
            lock.unlock();
         }
         Waiter.sleep(1000); // give ios a chance to shutdown the app
         // After the one-second wait the bundle is looked up again; true means no pid is reported
         // for it any more.
         pid = getProcessIdForBundle(bundleId);
         return pid < 1;
      }
      return false;
   }

   /**
    * Kill processes with the given name.
    *
    * @param processName The process name
    */
   public void killProcessesNamed(String processName) {
      // Matches the name exactly and case-sensitively, kills all matches under one lock hold, and
      // pauses half a second only if a kill was sent.
      boolean killFlag = false;
      Collection<ProcessInfo> list = getRunningProcesses();
      ArrayList<Integer> pids = new ArrayList<>();
      if (list != null) {
         for (ProcessInfo process : list) {
            if (process.name.equals(processName)) {
               pids.add(process.pid);
            }
         }
         lock.lock();
         try {
            checkClosed();

            for (Integer pid : pids) {
               killPid(pid);
               killFlag = true;
            }
         } finally {
            lock.unlock();
         }
      }
      if (killFlag) {
         Waiter.sleep(500);
      }
   }

	/**
	 * Unlike most wrappers, the energy sampling calls run without the lock and do not close the
	 * connection on failure.
	 */
	public void enableEnergySampling(int pid){
		checkClosed();
		_log.debug("enable energy sampling for ios device " + deviceId + " on pid "+ pid );
		ExperideviceLibrary.enable_sampling_pid(instrumentsHandle, pid);
	}
	public String sampleEnergyAttributes(int pid){
		checkClosed();
		// Pointer.NULL means no sample; otherwise the string is copied out before the native
		// buffer is freed, so the returned value does not depend on the buffer.
		Pointer ptr = ExperideviceLibrary.sample_energy_attributes_of_pid(instrumentsHandle, pid);
		if(ptr == Pointer.NULL){
			throw new InternalException(null, "Didn't get a sample for pid " + pid + " from device " + deviceId, "INTERNAL_ERROR"); 
		}
		String plistContent = ptr.getString(0);
		ExperideviceLibrary.experifree(ptr);
		_log.trace("got energy sample for ios device " + deviceId + " on pid "+ pid +", sample:\n" + plistContent);
		return plistContent;
	}
	public void disableEnergySampling(int pid){
		checkClosed();
		_log.debug("disable energy sampling for ios device " + deviceId + " on pid "+ pid );
		ExperideviceLibrary.disable_sampling_pid(instrumentsHandle, pid);
	}
	
   /**
    * Non-null from startResourceUsageMonitoring until stopResourceUsageMonitoring;
    * isResourceUsageMonitoring and the stability check depend on it.
    */
   private ExperideviceLibrary.on_resource_usage_message resourceUsageListener;
   
   /**
    * Restarts monitoring if already on, registers the callback, then blocks up to 10 seconds for
    * the first message. The one-slot queue and alreadyAdded flag let only the first callback wake
    * the waiting thread; later messages only replace the stored sample. A timeout or interrupt is
    * only logged, so the method returns either way.
    */
   public synchronized void startResourceUsageMonitoring() {
      if (isResourceUsageMonitoring()) {
         stopResourceUsageMonitoring();
      }
      final BlockingQueue<Object> dummyNotifierQueue = new LinkedBlockingQueue<>(1);
      final AtomicBoolean alreadyAdded = new AtomicBoolean(false);
      
      // Held in a field so the JNA callback is not garbage collected while native code still calls
      // it. It runs on a native thread and stores the sample under resourceUsageLock.
      resourceUsageListener = usageXml -> {
         final String str = usageXml.getString(0);
         try {
            _log.trace("Got resource usage message from " + deviceId);
            final ResourceUsageSample sample = new ResourceUsageSample(Calendar.getInstance().getTime(), str);
            synchronized (resourceUsageLock) {
               lastResourceUsage = sample;
            }
            // Written outside resourceUsageLock; checkResourceUsageStability reads it to tell
            // whether messages still arrive.
            lastResourceUsageTime = sample.time;
            if (!alreadyAdded.getAndSet(true)) {
               dummyNotifierQueue.add(new Object());
            }
         } catch (Throwable t) {
            _log.error("There was an error while processing data for resource usage of iOS device " + deviceId, t);
         }
      };
      checkClosed();
      
      ExperideviceLibrary.start_resource_usage_info(instrumentsHandle, resourceUsageListener);
      // Seeds the timestamp so the stability check gives monitoring 10 seconds from now before it
      // can fail.
      lastResourceUsageTime = Calendar.getInstance().getTime();
      
      Object firstMessage = null;
      try {
         _log.debug("Waiting for first resource_usage message");
         final int waitSecs = 10;
         firstMessage = dummyNotifierQueue.poll(waitSecs, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         _log.warn("Interrupted while waiting for first resource_usage message", e);
      }
      if (firstMessage == null) {
         _log.error("We still didn't get the first resource_usage message! This probably means getCounter will fail.");
      }
   }
   
   /**
    * Does nothing unless monitoring is on. If the last message, or the start time, is more than 10
    * seconds old, it asks for a reboot through DeviceNeedsRecoveryException. A last message at t
    * passes a check at t+9 s and throws at t+11 s.
    */
   public void checkResourceUsageStability() {
      if (resourceUsageListener != null && lastResourceUsageTime != null) {
         final Calendar cutoffTime = Calendar.getInstance();
         // Assume the connection is lost if we didn't get any message in the last 10 seconds
         cutoffTime.add(Calendar.SECOND, -10);
         if (lastResourceUsageTime.before(cutoffTime.getTime())) {
            final DeviceRecoveryMethod rebootRecoveryMethod = DeviceRecoveryMethod.Reboot;
            final String resourceUsageCheckFailed = "Instruments connection to DTServiceHub seems to be unstable. This state prevents some resource usage monitoring capabilities, and may cause other unexpected behaviours.";
            throw new DeviceNeedsRecoveryException(rebootRecoveryMethod, resourceUsageCheckFailed);
         }
      }
   }
   
   /**
    * On a closed connection checkClosed throws before anything is cleared; otherwise clearing the
    * listener and timestamp switches the stability check off.
    */
   public synchronized void stopResourceUsageMonitoring() {
      checkClosed();
      ExperideviceLibrary.stop_resource_usage_info(instrumentsHandle);
      resourceUsageListener = null;
      lastResourceUsageTime = null;
   }
   
   public boolean isResourceUsageMonitoring() {
      return resourceUsageListener != null;
   }
   
   /**
    * Hands out each sample at most once by returning a clone and clearing the stored one, so a
    * second call before the next callback returns null. If cloning fails the method returns null
    * but the sample stays stored.
    */
   public ResourceUsageSample takeResourceUsageSample() {
      synchronized (resourceUsageLock) {
      if (lastResourceUsage == null) {
         return null;
      }
      
      ResourceUsageSample copy = null;
      try {
         copy = (ResourceUsageSample)lastResourceUsage.clone();
      } catch (CloneNotSupportedException e) {
         return null;
      }
      lastResourceUsage = null;
      return copy;
      }
   }

}
