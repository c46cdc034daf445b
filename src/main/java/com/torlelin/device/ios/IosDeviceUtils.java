/*
 * Wraps native ExperideviceLibrary calls and an external run-app tool to query, configure and
 * drive connected iOS devices by udid. Install and uninstall run as tasks on ProcessManager while
 * the caller waits with a timeout and reads any error text from a one-slot array the task fills.
 * Installed-app lists are parsed from plist payloads and kept in applicationsInfoCache for ten
 * minutes; install, uninstall and failed lookups drop a device's entry so the next call reads the
 * device again. deviceLocks is shared with InstallAppTask, syslog reads are serialized on
 * syslogHandlers, and the static initializer registers the native logger before any method runs.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.torlelin.config.AppConfig;
import com.torlelin.device.instrumentation.ios.IpaExtractor;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.executor.ProcessManager;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IosDeviceUtils
{
    /**
     * One scheduler thread runs the timers that end external tool processes: ProcessDestroyTask
     * after three minutes in mountDeveloperImage and ProcessKillTask after 90 seconds in
     * launchAppDirectly.
     */
    private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("ios-utils-"));
    /**
     * Keyed by udid; the left value is the time in milliseconds when the list was stored and the
     * right value is that list. getApplicationsInfo treats entries older than ten minutes as
     * stale.
     */
    private static final Map<String, Pair<Long, List<ApplicationInfo>>> applicationsInfoCache = new ConcurrentHashMap<String, Pair<Long, List<ApplicationInfo>>>(4);
    
    private static boolean debugEnabled = false;
    private static Logger _log = Logger.getLogger(IosDeviceUtils.class);
    
    /**
     * Runs once, when the class is first used. A failure to start the logger only prints a stack
     * trace, so the class still loads; debug output is turned on only when the property equals
     * "true", ignoring case.
     */
    static
    {
    	
    	try
        {
    		// ensureLoggerStarted returns at once if a poller is already registered, so this call
    		// starts at most one.
    		ensureLoggerStarted(true);
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
    	String p =  AppConfig.getInstance().getProperty("ios.debug.ios.device.connection");
    	if("true".equalsIgnoreCase(p))//default off
    	{
    		debugEnabled = true;
    	}
        
        if(debugEnabled)
        {
        	ExperideviceLibrary.set_usb_debug_level(1);
        }
    }

    /**
     * Reads the device info plist through get_device_info and copies three fields into a new map.
     * The map is empty when the native call returns NULL or the payload is not a dictionary, and a
     * field is null when its key is missing. Native errors and parse errors are both rethrown as
     * RuntimeException.
     */
    public static HashMap<String, String> getDeviceProperties(final String udid)
    {
        _log.info("Getting device properties from " + udid);
        final HashMap<String, String> props = new HashMap<String, String>();
        
        Pointer dicPointer = null;
        try
        {

            dicPointer = ExperideviceLibrary.get_device_info(udid, 0);

        }
        catch (Throwable t)
        {

         
            _log.error("Could not get info of device #" + udid, t);
            throw new RuntimeException("Could not get info of device #" + udid, t);
        }
        if (dicPointer != Pointer.NULL)
        {
            // The string is copied into Java before experifree, because the native buffer is
            // released by that call.
            final String payload = dicPointer.getString(0);
            ExperideviceLibrary.experifree(dicPointer);

            try
            {
                final Object parse = PropertyListParser.parse(payload.getBytes("UTF8"));

                if (parse instanceof NSDictionary)
                {
                    final NSDictionary deviceValues = (NSDictionary) parse;

                    props.put("DEVICE_NAME", getPlistString(deviceValues, "DeviceName"));
                    props.put("DEVICE_TYPE", getPlistString(deviceValues, "ProductType"));
                    props.put("PRODUCT_VERSION", getPlistString(deviceValues, "ProductVersion"));
                }
            }
            catch (final Exception e)
            {
                _log.error("Could not parse plist:" + payload, e);
                throw new RuntimeException("Could not parse device information.", e);
            }
        }
        return props;
    }

    /**
     * Uses the same native info call as getDeviceProperties, but only checks whether any info came
     * back; the info is freed unread. A NULL result counts as untrusted, and a native error is
     * thrown instead of returning a value.
     */
    private static boolean isDeviceUntrusted(String udid)
    {
        _log.info("Checking whether device is authorized " + udid);
        boolean untrusted = true;
        Pointer dicPointer = null;
        try
        {

            dicPointer = ExperideviceLibrary.get_device_info(udid, 0);

        }
        catch (Throwable t)
        {

         
            _log.error("Could not get info for device #" + udid, t);
            throw new RuntimeException("Could not get info for device #" + udid, t);
        }
        if (dicPointer != Pointer.NULL)
        {
            ExperideviceLibrary.experifree(dicPointer);
            untrusted = false;
        }
        
        return untrusted;
    }

    private static boolean isDeveloperModeEnabled(final String udid)
    {
        _log.info("Getting device development status from " + udid);
        // Any positive native result means enabled; zero or a negative value means not enabled.
        return ExperideviceLibrary.is_developer_mode_enabled(udid) > 0;
    }

    private static String getPlistString(final NSDictionary deviceValues, final String name)
    {
        final NSObject nsObject = deviceValues.get(name);
        // Returns null for a missing key; otherwise the Java form of the plist value as a string,
        // e.g. an NSNumber 3 becomes "3".
        return nsObject != null ? nsObject.toJavaObject().toString() : null;
    }

    
    /**
     * Holds one lock per udid for installs. Entries are added by getDeviceLock and removed by
     * InstallAppTask, both while synchronized on this map.
     */
    static final ConcurrentHashMap<String, ReentrantLock> deviceLocks = new ConcurrentHashMap<String, ReentrantLock>();

    /**
     * Lookup runs under the map's monitor, the same one InstallAppTask holds when it removes an
     * entry and unlocks, so a lookup and a removal never interleave. A new fair lock, which grants
     * waiting threads in arrival order, is built on every call but is kept only when putIfAbsent
     * finds no entry for the udid.
     */
    static ReentrantLock getDeviceLock(final String udid)
    {
        
        ReentrantLock lock = null;
        synchronized (IosDeviceUtils.deviceLocks)
        {

            final ReentrantLock newLock = new ReentrantLock(true);
            lock = IosDeviceUtils.deviceLocks.putIfAbsent(udid, newLock);

            if (lock == null)
            {
                
                lock = newLock;
            }
        }
        return lock;
    }

    /**
     * Checks that the file exists, then runs InstallAppTask on ProcessManager and waits. The task
     * writes the native error text into ret[0] when the install returns nonzero, so that text is
     * used as the exception message both on a failed wait and after a normal finish. Only a
     * successful install clears the device's cached app list.
     */
    public static void installApplication(String appPath, final String device) 
    {

        _log.info("Installing " + appPath + " on " + device);

    	String appPath1 = appPath;

        final String[] ret = new String[1];
        final File f = new File(appPath1);
        if ( !f.exists())
        {
            throw new RuntimeException(f.getAbsolutePath() + " not found.");
        }

        final Future<?> future = ProcessManager.getInstance().submitCallable("Install to " + device, new InstallAppTask(appPath, device, ret));
        
        try
        {
            // The wait scales with file size at one minute per 5,000,000 bytes, with a floor of
            // five minutes: a 40,000,000-byte file gives 8 minutes, while a 12,000,000-byte file
            // gives 2, raised to 5.
            future.get(Math.max(f.length() / 5000000L, 5L), TimeUnit.MINUTES);
        }
        catch (final Exception e)
        {
            _log.error("Installing " + appPath + " on " + device, e);
            if (ret[0] != null)
            {
                throw new RuntimeException(ret[0]);
            }
            throw new RuntimeException("Failure during installation operation.");
        }
        if (ret[0] != null)
        {
            throw new RuntimeException(ret[0]);
        }

        applicationsInfoCache.remove(device);
    }

    /**
     * Guarded by synchronizing on the map itself. It holds the collector for a udid only while
     * readSyslog is collecting for that device.
     */
    private static final Map<String, SyslogCollector> syslogHandlers = new java.util.HashMap<String, SyslogCollector>();
    /**
     * Set once by ensureLoggerStarted and never cleared.
     */
    private static NativeLogPoller registeredLogger = null;

    /**
     * The whole read runs while holding syslogHandlers, so at most one syslog read runs at a time
     * across all devices. The collector appends to log and is given lastReceived. The loop then
     * checks once a second and stops when the timeout passes or when lastReceived has not moved
     * since the previous check.
     */
    public static void readSyslog(final String udid, final long timeout, final StringBuilder log)
    {

        synchronized (syslogHandlers)
        {
            _log.error("Getting log from " + udid+", timeout: "+timeout );

            long now  = System.currentTimeMillis();
            final AtomicLong lastReceived = new AtomicLong(now);
            final PointerByReference sysLogPtr = new PointerByReference();
            final SyslogCollector consumer = new SyslogCollector(log, lastReceived);

            syslogHandlers.put(udid, consumer);

            // A nonzero return is a failure; the handler entry is removed before throwing, because
            // the finally block below does not cover this path.
            final int ret1 = ExperideviceLibrary.experi_start_syslog(udid, consumer, sysLogPtr);
            if (ret1 != 0)
            {
            	_log.error("Could not get log from device " + udid+", code : "+String.valueOf(ret1) );
                syslogHandlers.remove(udid);
                throw new IllegalStateException("Could not get log from device " + udid);
            }

            // Wraps the native handle returned through sysLogPtr; experi_stop_syslog needs it to
            // end the stream.
            final ExperideviceLibrary.experi_syslog_t sysLog = new ExperideviceLibrary.experi_syslog_t(sysLogPtr.getValue());
            final long till = System.currentTimeMillis() + timeout;
            try
            {
                // Worked case: now and lastReceived both start at T. At the first check
                // lastReceived equals now, so now moves to about T+1s. If nothing arrives in the
                // next second, the second check finds T less than T+1s and breaks. The earliest
                // stop is therefore after about two seconds.
                while (System.currentTimeMillis() < till)
                {
                	
                	ImageStudioHelpers.sleep(1000);
                	if(now > lastReceived.get())
                	{
                		//no syslog from this device since the last check, will stop
                		_log.error("finished get log from device " + udid+", last info received at: "+ new Date(lastReceived.get()));
                		break;
                		
                	}
                	else
                	{
                		now = System.currentTimeMillis();
                	}

                }
            }
            finally
            {

                // The stream is stopped and the handler removed on every exit, including an
                // exception from the sleep.
                ExperideviceLibrary.experi_stop_syslog(sysLog);
                syslogHandlers.remove(udid);

            }
        }

    }


    /**
     * Follows the same pattern as installApplication, but with a fixed five-minute wait.
     * AppUninstallTask receives the udid before the app, and on a failed wait or after a normal
     * finish it reports errors through ret[0]. A successful uninstall clears the device's cached
     * app list.
     */
    public static void uninstallApplication(final String app, final String udid)
    {
        _log.info("Uninstalling " + app + " from " + udid);

        final String[] ret = new String[1];

        final Future<?> future = ProcessManager.getInstance().submitCallable("Uninstall from " + udid, new AppUninstallTask(udid, app, ret));
        try
        {
            future.get(5L, TimeUnit.MINUTES);
        }
        catch (final Exception e)
        {
            _log.error("Uninstalling " + app + " on " + udid, e);
            if (ret[0] != null)
            {
                throw new RuntimeException(ret[0]);
            }
            throw new RuntimeException("Failure during installation operation.");
        }
        if (ret[0] != null)
        {
            throw new RuntimeException(ret[0]);
        }

        applicationsInfoCache.remove(udid);
    }
    
    
    /**
     * Requires developer mode, chooses the run-app tool by operating system (a path relative to
     * the working directory), and confirms the bundle is installed. It then runs the tool; a false
     * result from launchAppDirectly becomes a RuntimeException.
     */
    public static void launchApplication(final String bundleId, final String udid)
    {
    	boolean isApplicationDeveloperEnabled = isDeveloperModeEnabled(udid);
    	if (!isApplicationDeveloperEnabled)
    	{
            throw new RuntimeException("Failure. Device is not configured for development use.");
        }
    	

        File f = null;
        if (OsUtils.isWindows())
        {
            f = new File("bin/native/win32-x86/run-app.exe");

        }
        else
        {
            f = new File("bin/native/darwin/run-app");
        }
    	// com.apple.springboard is exempt from the installed-app check, so it is launched without
    	// consulting the app list.
    	if (!bundleId.equals("com.apple.springboard"))
    	{
    		ensureApplicationInstalled(bundleId, udid);
    	}
    	final File tool = f;
        if ( !tool.exists())
        {
            throw new RuntimeException("Could not find iOS utility.");
        }
        
        if (!launchAppDirectly(bundleId, udid, tool, true))
        {
            throw new RuntimeException("Failure. Could not launch application " + bundleId + ".");
        }

    }
    
    /**
     * Checks whether the udid had a cache entry before reading the list, so a miss can tell a
     * possibly stale cached list apart from a fresh read. On a miss with a prior entry it drops
     * the entry and checks once more. On that retry the key is absent, so the recursion goes at
     * most one level before throwing.
     */
    private static void ensureApplicationInstalled(String bundleId, final String udid)
    {
    	 // containsKey is also true for an entry older than ten minutes. In that case
    	 // getApplicationsInfo has already re-read the device, and a miss still costs one more
    	 // read.
    	 final boolean cacheHit = applicationsInfoCache.containsKey(udid);
    	 final List<ApplicationInfo> apps =  getApplicationsInfo(udid);
    	 for (final ApplicationInfo ai : apps)
         {
             if (ai.bundleId.equals(bundleId))
             {
            	 return;
             }
         }
    	 
    	 
    	 //did not find. 
    	 if(cacheHit)
    	 {
    		 applicationsInfoCache.remove(udid);
    		 ensureApplicationInstalled( bundleId,  udid);//recurred with clear cache
    		 return;
    	 }
    	 
    	 throw new RuntimeException("Application " + bundleId+" is not installed on the device.");
    	 
    }
    
    
    
    /**
     * Returns true at once if developer mode is already on, and false if the device gives no info.
     * Otherwise it picks a disk-image folder in the bin/native/tps archive from the iOS version,
     * extracts the image and its signature to a temporary directory, and mounts them with the
     * run-app tool. Every exception is logged and reported as false, including a null
     * PRODUCT_VERSION, which fails at startsWith.
     */
    public static boolean setupDeveloperMode(final String udid)
    {

        boolean res = false;
        try
        {
        	boolean ideveloper = isDeveloperModeEnabled(udid);
        	
        	
        	if(ideveloper)
        	{
        		return true;
        	}
        	if(isDeviceUntrusted(udid))
        	{
        		
        		_log.warn("Failed to setup developer mode on device "+udid+", device needs to trust this host.");
        		return false;
        	}

            //find out the os version, so we will choose the appropriate file
            HashMap<String, String> devDetails = getDeviceProperties(udid);
            
        	
            File tool = null;
            if (OsUtils.isWindows())
            {
                tool = new File("bin/native/win32-x86/run-app.exe");

            }
            else
            {
                tool = new File("bin/native/darwin/run-app");
            }
            
            final File tps = new File("bin/native/tps");
            
            // If either the archive or the tool is missing, nothing is attempted and the method
            // returns false.
            if(tps.exists() && tool.exists())
            {

                // The checks below map a version to an archive folder, and any later match
                // overrides an earlier one: "7.1.2" gives "7.1", "8.4" gives "8.0", and a version
                // such as "9.0" matches none, leaving the string empty so nothing is mounted.
                String productVersion = devDetails.get("PRODUCT_VERSION");

                String version = "";
                if(productVersion.startsWith("5.0"))
                {
                    version = "5.0";
                }

                if(productVersion.startsWith("5.1"))
                {
                    version = "5.1";
                }

                if(productVersion.startsWith("6.0"))
                {
                    version = "6.0";
                }

                if(productVersion.startsWith("6.1"))
                {
                    version = "6.1";
                }

                if(productVersion.startsWith("7.0"))
                {
                    version = "7.0";
                }

                if(productVersion.startsWith("7.1"))
                {
                    version = "7.1";
                }
                
               
                
               if(productVersion.startsWith("8."))
               {
            	   version = "8.0";
               }
                
               
                if(!version.isEmpty())
                {

                    //extract the dmg image and sign file from the tps
                    try
                    {
                        // The temporary directory is deleted in the finally block whether the
                        // extraction or the mount succeeds or fails.
                        File tempDir = TempFileManager.getInstance().createTempDirectory();
                        try
                        {
                            File imageFile = new File(tempDir, "DeveloperDiskImage.dmg");
                            // Archive entries are addressed as folder/name, e.g.
                            // "6.1/DeveloperDiskImage.dmg".
                            IpaExtractor.extractEntryByName(tps, imageFile, version + "/DeveloperDiskImage.dmg");
                            File signFile = new File(tempDir, "DeveloperDiskImage.dmg.signature");
                            IpaExtractor.extractEntryByName(tps, signFile, version + "/DeveloperDiskImage.dmg.signature");

                            res = mountDeveloperImage(udid, tool, imageFile, signFile);
                        }
                        finally
                        {
                            FileUtils.deleteQuietly(tempDir);
                        }
                    }
                    catch (IOException e)
                    {
                    	 _log.warn("Could not setup developer mode on device " + udid, e);
                    }
                    
                }

            }
          
        }
        catch (final Exception e)
        {
        	_log.warn("Failed to setup developer mode on device "+udid, e);
        }
        return res;

    }
    
    /**
     * Runs the tool with the image, the signature and the udid as arguments, in the tool's own
     * directory and with stderr merged into stdout. Only exit code 0 counts as mounted.
     */
    private static boolean mountDeveloperImage(final String udid, final File tool, File image, File sign) throws IOException
    {
        
        boolean mounted = false;
        final ProcessBuilder bld = new ProcessBuilder(tool.getAbsolutePath(), image.getAbsolutePath(),sign.getAbsolutePath(), udid).directory(tool.getParentFile()).redirectErrorStream(true);
        final Process p = bld.start();
        final ProcessManager processManager = ProcessManager.getInstance();
        processManager.startOrphanMonitor();
        if (p != null)
        {
            // track the process so the shutdown hook can destroy it
            WeakReference<Process> reference = new WeakReference<Process>(p, processManager.processQueue);
            processManager.processes.add(reference);
        }

        // Schedules ProcessDestroyTask on this process for three minutes later. The timer is set
        // before the blocking read below.
        executor.schedule(new ProcessDestroyTask(p), 3L, TimeUnit.MINUTES);
        
        int ret = 1;
        // IOUtils.toString reads until the tool closes its output, so all output is drained before
        // waitFor. This keeps the child from stalling on a full pipe.
        final String out = IOUtils.toString(p.getInputStream());
        try
        {
            // If the wait is interrupted, ret stays at 1 and the result is a failed mount.
            ret = p.waitFor();
        }
        catch (final InterruptedException e)
        {
            // treated as a failed mount
        }
        
        if (ret != 0)
        {
            // Output is logged only on failure, with stderr already merged into it.
            _log.warn("Could not mount image: " + out); 
        }
        else
        {
            mounted = true;
        }
        return mounted;

    }
    
    /**
     * Runs the tool with "home", the bundle id and the udid, and reads merged output one byte at a
     * time. It succeeds as soon as "Process launched" appears. If the output ends without that
     * text, it fails and logs the exit code. An IOException from starting the tool also yields
     * false.
     */
    private static boolean launchAppDirectly(String bundleId, final String udid, File tool, boolean validate)
    {

        boolean res1 = false;

        ProcessBuilder bld;

        try
        {
            bld = new ProcessBuilder(tool.getAbsolutePath(), "home", bundleId, udid).directory(tool.getParentFile()).redirectErrorStream(true);

            {
                final Process p = bld.start();

                // ProcessKillTask runs after 90 seconds unless the launch text is seen first. This
                // bounds the read loop when the tool hangs without output.
                final ScheduledFuture<?> task = executor.schedule(new ProcessKillTask(p), 90L, TimeUnit.SECONDS);
                final InputStream in = p.getInputStream();
                final StringBuilder out = new StringBuilder();
                int c;
                boolean good = false;

                while ((c = in.read()) >= 0)
                {
                    // Each byte becomes one char, which matches the ASCII marker text. Non-ASCII
                    // output appears garbled only in the log.
                    out.append((char) c);
                    if (out.indexOf("Process launched") >= 0)
                    {
                        good = true;
                        // Cancelling the timer leaves the launched tool running. This method does
                        // not wait for it to exit.
                        task.cancel(true);
                        break;
                    }
                }
                if ( !good)
                {
                    // 99999 remains in the log when exitValue throws because the process has not
                    // exited yet.
                    int retCode = 99999;

                    try
                    {
                        retCode = p.exitValue();
                    }
                    catch (Exception e)
                    {
                        // process has not exited yet
                    }

                    _log.warn("could not run app [" + bundleId + "] directly (" + out.toString() + "), return code:" + retCode);
                    _log.warn("OUT:" + out.toString());

                    res1 = false;

                }
                else
                {

                    res1 = true;
                }

            }

        }
        catch (IOException e)
        {
        	_log.warn("could not run app [" + bundleId + "] directly, will use another API.");
        }
        return res1;
    }
    
    public static boolean rebootDevice(String deviceId)
    {
        _log.info("Rebooting device " + deviceId);
        // A native return of 0 means the restart request succeeded; any other value returns false.
        if(ExperideviceLibrary.experi_device_restart(deviceId) ==0)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the cached list if it is under ten minutes old. Otherwise it reads the app plist
     * from the device, trying a whole-document parse first and falling back to
     * parseApplicationsXml on any exception. A NULL payload, or a top level that is not an array,
     * yields an empty list. Only non-empty results are cached, so an empty result triggers a new
     * device read on each call.
     */
    public static List<ApplicationInfo> getApplicationsInfo(final String udid)
    {
        Pair<Long, List<ApplicationInfo>> cachedData =  applicationsInfoCache.get(udid);
        // The cutoff is ten minutes (600,000 ms) before now. An entry stored 9 minutes ago is
        // newer than the cutoff and is reused; one stored 11 minutes ago is read again.
        long to10 = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
        if (cachedData != null
                && cachedData.getLeft() > to10)
        {
            // Every caller within the window receives this same stored LinkedList instance.
            return cachedData.getRight();
        }

        Pointer dicPointer  = ExperideviceLibrary.get_applications_info(udid);
        String payload = null;
        if (dicPointer != Pointer.NULL)
        {
            payload = dicPointer.getString(0);
            ExperideviceLibrary.experifree(dicPointer);
        }
        
        final List<ApplicationInfo> res = new LinkedList<ApplicationInfo>();

        if(payload!=null)
        {
            try
            {
                try
                {
                    final Object parse = PropertyListParser.parse(payload.getBytes("UTF8"));

                    if (parse instanceof NSArray)
                    {
                        final NSArray nsArray = (NSArray) parse;

                        for (final NSObject nsObject : nsArray.getArray())
                        {
                            addApplicationInfo(res, nsObject);
                        }

                    }
                }
                catch (final Exception e)
                {
                	_log.warn("Could not parse application data, will try alternative method", e);
                	// The first parser's exception is passed along so the fallback can rethrow it
                	// if it also finds nothing. The outer catch then wraps it into a
                	// RuntimeException.
                	parseApplicationsXml(payload, res, e );
                }

            }
            catch (final Exception e)
            {
                _log.error("Could not parse plist:" + payload, e);
                throw new RuntimeException("Could not parse applications data from device", e);
            }

            if (!res.isEmpty())
            {
                applicationsInfoCache.put(udid, new ImmutablePair<Long, List<ApplicationInfo>>(System.currentTimeMillis(), res));
            }
        }

        return res;
    }

	/**
	 * Fallback that parses each app dictionary separately, so one bad entry does not lose the
	 * others. It walks the root's children to the first element (the array), then parses each
	 * element child as its own plist document. A root with no element child, or a run that adds
	 * nothing, rethrows the first parser's exception.
	 */
	private static void parseApplicationsXml(String payload, final List<ApplicationInfo> res, Exception e) throws Exception
	{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setIgnoringComments(true);
		dbf.setCoalescing(true);

		// no external dtd
		dbf.setFeature("http://xml.org/sax/features/namespaces", false);
		dbf.setFeature("http://xml.org/sax/features/validation", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// no external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// A single transformer is reused to serialize every fragment, with the XML declaration
		// omitted because one is added back below.
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		
		

		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new ByteArrayInputStream(payload.getBytes("UTF8")));
		NodeList nodes =  doc.getDocumentElement().getChildNodes();//plist
		if(nodes.getLength() > 0)
		{
			 NodeList dicts  = null;
			for (int i = 0 ; i < nodes.getLength(); i++) 
			{
			    Node node = nodes.item(i);
			    if (node.getNodeType() == Node.ELEMENT_NODE) 
			    {
			          dicts = nodes.item(i).getChildNodes();//dict
			          break;
			    }
			}
			
			if(dicts==null)
			{
				// Throwing the original exception means the caller reports the whole-document
				// parse failure, not a fallback detail.
				throw e;
			}
			for (int i = 0 ; i < dicts.getLength(); i++) 
			{
			     Node item = dicts.item(i);
			     
				if ( item.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				Node node = item;
			    Transformer t = transformer;
			    StringWriter sw = new StringWriter();
			    StreamResult result = new StreamResult(sw);
			    DOMSource source = new DOMSource(node);
			    t.transform(source, result);
			    sw.close();
			    String xmlString = sw.toString();
			    // Wrapping the fragment in a declaration, a DOCTYPE and a plist root turns it into
			    // a complete plist document that PropertyListParser can read.
			    xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
			    		"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" + 
			    		"<plist version=\"1.0\">"+xmlString+"</plist>" ;
				try
				{
					NSObject fragment = PropertyListParser.parse(xmlString.getBytes("UTF8"));
					addApplicationInfo(res, fragment);
					
					
				}
				catch(Exception err)
				{
					// A fragment that fails to parse is logged and skipped; the loop continues
					// with the next one.
					_log.warn("can't parse fragment:\n"+xmlString, err);
				}
			}
			
		}
		
		if(res.isEmpty())
		{
			throw e;//original exception
		}
		
	}


    /**
     * Builds one ApplicationInfo from a dictionary and ignores any other object type.
     * String.valueOf turns a missing key into the text "null", not a null reference. An
     * Entitlements value that is not a dictionary, or a URL scheme that is not a string, throws a
     * ClassCastException to the caller.
     */
    private static void addApplicationInfo(final List<ApplicationInfo> res, final NSObject nsObject)
    {
        if (nsObject instanceof NSDictionary)
        {
            final NSDictionary nsDictionary = (NSDictionary) nsObject;

            final String id = String.valueOf(nsDictionary.get("CFBundleIdentifier"));
            final String name = String.valueOf(nsDictionary.get("CFBundleName"));
            final String dispName = String.valueOf(nsDictionary.get("CFBundleDisplayName"));
            final String exec = String.valueOf(nsDictionary.get("CFBundleExecutable"));
            final String path = String.valueOf(nsDictionary.get("Path"));
            
            NSDictionary nsEntitlements = (NSDictionary) nsDictionary.get("Entitlements");
            NSObject ntf = null;
            if (nsEntitlements != null)
            {
                ntf = nsEntitlements.get("get-task-allow");
            }
            // debug is true only when Entitlements contains get-task-allow as an NSNumber whose
            // boolean value is true.
            final boolean debug = ntf != null && ntf instanceof NSNumber && ((NSNumber)ntf).boolValue();
            
            final String version = String.valueOf(nsDictionary.get("CFBundleShortVersionString"));
            final NSObject schemesObj = nsDictionary.get("CFBundleURLTypes");
            LinkedList<String> schemes = new LinkedList<String>();
            // URL schemes are gathered from the CFBundleURLSchemes array of every dictionary in
            // CFBundleURLTypes, in order, into one flat list.
            if (schemesObj != null && (schemesObj instanceof NSArray))
            {
                NSArray nsSchemes = (NSArray) schemesObj;
                for (NSObject node : nsSchemes.getArray())
                {
                    if (node instanceof NSDictionary)
                    {
                        NSDictionary nsScheme = (NSDictionary) node;
                        NSObject innerschemesObj = nsScheme.get("CFBundleURLSchemes");
                        if (innerschemesObj != null && innerschemesObj instanceof NSArray)
                        {
                            NSArray urlSchemes = (NSArray) innerschemesObj;
                            for (NSObject urlScheme : urlSchemes.getArray())
                            {
                                schemes.add(((NSString) urlScheme).getContent());
                            }
                        }
                    }
                }
            }

            res.add(new ApplicationInfo(id, path, debug, version, schemes, name, dispName, exec));
        }
    }
    

    /**
     * Returns the Path of the first app with a matching bundle id. On a miss from a list that had
     * a cache entry, it retries once with the entry removed, as ensureApplicationInstalled does.
     * It returns null if the app is still not found.
     */
    public static String getApplicationPath(final String udid, final String appBundleId)
    {
        boolean cacheHit = applicationsInfoCache.containsKey(udid);
        
        final List<ApplicationInfo> apps =  getApplicationsInfo(udid);
        String path = null;
        for (final ApplicationInfo ai : apps)
        {
            if (ai.bundleId.equals(appBundleId))
            {
                path = ai.path;
                _log.debug(appBundleId+ " is at: "+path);
                break;
            }
        }

        if(path == null)
        {
            if(cacheHit)
            {
                //this application was probably installed recently, and cache is not updated, will retry and re-read value from the device
                applicationsInfoCache.remove(udid);
                path = getApplicationPath(udid, appBundleId);
            }

        }
        return path;
    }
    
    /**
     * Returns null for null input. Otherwise it returns the string form of DeviceModel.parse, or
     * the raw device type when that string is null.
     */
    public static String toDisplayString(final String deviceType)
    {
        if (deviceType == null)
        {
            return null;
        }
        DeviceModel model = DeviceModel.parse(deviceType);
     
        String res = model.toString();
        if (res != null)
        {
            return res;
        }
        return deviceType;
    }
    
    
    /**
     * Synchronized and idempotent: the first call creates and starts the poller and registers it
     * with the native library, and later calls return without action.
     */
    private static synchronized void ensureLoggerStarted(boolean sync)
    {
        if (registeredLogger != null)
        {
            return;
        }
        registeredLogger = new NativeLogPoller();
        registeredLogger.start();
        ExperideviceLibrary.register_logger(registeredLogger);
    }

}
