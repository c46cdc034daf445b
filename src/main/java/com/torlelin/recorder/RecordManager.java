/*
 * Holds the one recording session and drives starting and stopping it. startFromPanel turns the
 * panel's device and app or browser choice into an activity name, URL and flags. It then records
 * the desktop or a device-only session directly, or calls startRecording, which prepares or
 * launches the app for each device type. Each start path wires the same trio: a Recorder, an
 * EventCollector session and a started ScreenRecorder monitor, with the recorder reporting to
 * both. stopRecording halts the monitor and its worker and kills the recorder. It then returns the
 * collected events sorted by time and clears all three fields.
 */
package com.torlelin.recorder;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.LaunchFailException;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import imagestudio.ImageStudioApp;
import imagestudio.Messages;
import imagestudio.ProgressDialog;
import imagestudio.RecordingPanel;
import imagestudio.actions.ActionRunner2;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;
import imagestudio.model.AppSettings;
import imagestudio.model.DeviceState;
import imagestudio.panels.DeviceWindow;
import imagestudio.scriptbuilder.ScriptBuilderAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * The private constructor and the eagerly built static instance make all callers share one set of
 * session fields.
 */
public class RecordManager {
   private static RecordManager instance = new RecordManager();

   private RecordManager() {
   }
   
   public static RecordManager getInstance() {
      return instance;
   }

   /**
    * Collector for the current session's events; it is null when no session is running, and
    * stopRecording drains it.
    */
   EventCollector session = null;
   public Recorder recorder = null;
   /**
    * Screen monitor thread for the session; it is started before the recorder gets it as context,
    * and stopping sets its stop flags and joins it.
    */
   ScreenRecorder monitor = null;
   private static final Logger _log = Logger.getLogger(RecordManager.class);
   /**
    * Set by startFromPanel when a device item, or no recognisable item, is chosen, and cleared by
    * stopRecording; the desktop path leaves it as it was.
    */
   public AbstractDevice selectedDevice;
   /**
    * Set only when startFromPanel takes its BROWSER path; reset at the start of startFromPanel and
    * by stopRecording.
    */
   public boolean browserMode = false;

   public final RecordedEvent[] stopRecording() {
      // Restore the action's short description
      ScriptBuilderAction action = ScriptBuilderAction.getInstance();
      String text = Messages.getString("start.Record.Action.text");
      action.putValue(action.SHORT_DESCRIPTION, text);
      selectedDevice = null;
      browserMode = false;
      // Both stop flags are raised before any join, so neither thread waits on the other. The
      // monitor join has no time limit, while the worker join gives up after 5 seconds, and
      // interruptions are swallowed so the shutdown carries on.
      if (monitor != null) {
         monitor.stop = true;
         monitor.worker.stop = true;
         synchronized (monitor) {
            try {
               monitor.join();
            } catch (InterruptedException e) {
            }
         }
         try {
            monitor.worker.join(5000);
         } catch (InterruptedException e) {
         }
      }

      if (recorder != null) {
         // A recorder that is also a DeviceWindow clears its device's recording flag before it is
         // killed.
         if (recorder instanceof DeviceWindow && ((DeviceWindow)recorder).getDevice() != null)
         {
             ((DeviceWindow)recorder).getDevice().setRecording(false);
         }
         recorder.kill();
      }
     
      // Without a session the result is an empty array, never null, so a second stop also returns
      // an empty array.
      RecordedEvent[] events = new RecordedEvent[0];
      if (session != null) {
         // sort the recorded events
         events = session.events.toArray(new RecordedEvent[0]);
         // Events are ordered by a TimeComparator built from the session. The list is then
         // replaced with an empty one so the old events are not kept.
         Arrays.sort(events, new TimeComparator(session));
         session.events = new ArrayList();
      }

      recorder = null;
      session = null;
      monitor = null;
      return events;
   }

   /**
    * Starts native recording on an Android, iOS or Windows Phone device and returns which kind it
    * was. Any other device, null included, ends in a RuntimeException. Each branch prepares or
    * launches the app first and wires the recorder only after that succeeds, so a launch failure
    * leaves the session fields untouched.
    */
   final DeviceState startRecording(AbstractDevice device, String activityName, String deviceURL, boolean javascriptEnabled,
                             boolean allowRecordNavigation,
                             String instrumented,
                             boolean doNotRestartDeviceSession) {
      if (device != null && !(device instanceof WindowsPhoneDevice)) {
         // The wait of up to 10 seconds happens only when the device is not already Open; Windows
         // Phone devices skip it.
         if (device.getState() != DeviceStatus.Open)
            ActionRunner2.waitForDevice(device, 10000);
      }

    // Offer to install the application when it is missing from the device.
    if (device instanceof AndroidDeviceController && !javascriptEnabled && activityName != null && !activityName.isEmpty()) {
        AndroidDeviceController abstractAndroidDevice = (AndroidDeviceController) device;
        // Each line of the listing names one installed package, and the lines are checked against
        // the activity's package below.
        String result = abstractAndroidDevice.adbShellCommand(10000, "pm list packages");
        // The package part, e.g. "com.foo" of "com.foo/.Main", must match a whole entry of the
        // list. A null shell result skips the install offer.
        String packageName = activityName.split("/")[0];
        if (result != null && Arrays.stream(result.split("\\r?\\n")).map(String::trim)
                .noneMatch(line -> line.endsWith(":" + packageName) || line.endsWith("=" + packageName))) {
            // If the user declines, recording goes on without installing. If they agree, the
            // install runs on an InstallAppWorker behind a progress dialog, and worker.get blocks
            // this thread until it ends. The caught ExecutionException or InterruptedException is
            // rethrown as is through sneakyThrow, without being declared.
            if (ImageStudioHelpers.checkFlag("This application is not installed on the device. Try installing it?", "Application is not installed")) {
                final AbstractDevice device3 = abstractAndroidDevice;
                SwingWorker<Void, Void> worker;
            final ProgressDialog progressDialog = new ProgressDialog(device3.getWindow(), true, false);
           progressDialog.setIndeterminate(true);
           progressDialog.setTitle("Install application...");
           final AppData app = AppRepository.getInstance().getApp(activityName);
           progressDialog.setIndeterminate(true); 
           SwingUtilities.invokeLater(new ShowDialogTask(this, progressDialog));
           worker = new InstallAppWorker(this, progressDialog, device3, app);
           worker.execute();
           try {
              worker.get();
           } catch (Exception e) {
              throw RecordManager.<RuntimeException>sneakyThrow(e);
           }
         }
        }
    }

    if (device instanceof AndroidDeviceController) {
         AndroidDeviceController d = (AndroidDeviceController) device;

         // An empty or null activity skips prepareApp, so no launch or URL flag is set before
         // recording.
         if (activityName != null && !activityName.isEmpty()) {

            prepareApp(d, activityName, javascriptEnabled, deviceURL, doNotRestartDeviceSession);
            
         }

         // The monitor is started before it becomes the recorder's context, and the recorder is
         // started only after both listeners are attached.
         recorder = d.getRecorder();
         session = new EventCollector();
         monitor = new ScreenRecorder(d, true);
         monitor.start();
         recorder.setContext(monitor);
         recorder.addListeners(session, monitor);
         recorder.start(true, allowRecordNavigation);
         
         // A Launch event for the activity is passed through the started recorder, so the session
         // collects it like any other event.
         if (activityName != null && !activityName.equals("")) {
            RecordedEvent e = new RecordedEvent();
            e.eventType = EventType.Launch;
            e.activityName = activityName;
            recorder.onEvent(e);
         }
         d.setRecording(true);
         return DeviceState.ANDROID;
      } else if (device instanceof IosDeviceController) {
         IosDeviceController ios = (IosDeviceController) device;

         try {
            // For JavaScript recording only the URL flag is set, and a null URL sets nothing.
            // Otherwise the activity is launched.
            if (javascriptEnabled) {
               if (deviceURL!=null) {
                  ios.setFlag(deviceURL, doNotRestartDeviceSession, true );
               } 
            } else if (activityName != null && !activityName.isEmpty()) {
               try {
                  ios.launchApp(activityName, true, doNotRestartDeviceSession);
               } catch (LaunchFailException e2) {
                  _log.warn("Could not launch " + activityName + ", will try direct API");
                  // A LaunchFailException leads to one retry with the activity name prefixed by
                  // "task:"; a failure of the retry falls through to the handler below.
                  ios.launchApp("task:" + activityName, true, doNotRestartDeviceSession);
               }
             
            }
         } catch (Exception e1) {
            // Any failure is reported with the app-not-installed message and rethrown as a
            // RuntimeException before any recorder is wired.
            ImageStudioHelpers.reportError(Messages.getString("startRecording.appIsNotInstalled.message"), Messages.getString("startRecording.Dialog.title"));
            throw new RuntimeException("Failed to launch application: " + e1.getMessage());
         }
         recorder = ios.getRecorder();
         session = new EventCollector();
         monitor = new ScreenRecorder(ios, true);
         monitor.start();
         recorder.setContext(monitor);
         recorder.addListeners(session, monitor);
         recorder.start(true, allowRecordNavigation);
         if (activityName != null && !activityName.equals("")) {
            RecordedEvent e = new RecordedEvent();
            e.eventType = EventType.Launch;
            e.activityName = activityName;
            recorder.onEvent(e);
         }

         ios.setRecording(true);
         ios.openDevice();
         
         return DeviceState.IOS;
      } else if (device instanceof WindowsPhoneDevice) {
         WindowsPhoneDevice wp = (WindowsPhoneDevice) device;
         // Set only when this code launches the app, so the Launch event is recorded only in that
         // case.
         boolean doLaunch = false;
         if (activityName != null && !activityName.isEmpty()) {
            // A running app is kept only when doNotRestartDeviceSession is false. With it true, a
            // running app is launched again.
            if (wp.isAppRunning(activityName) && !doNotRestartDeviceSession) {
               ActionRunner2.waitForDevice(wp, 10000);
            } else {
               doLaunch = true;
               launchApp(wp, activityName, javascriptEnabled, deviceURL, doNotRestartDeviceSession);
            }
         } else {
            // With no activity, an instrumented or continue choice requires an instrumented app to
            // be running, or checkInstrumentedApp throws.
            if (RecordingPanel.INSTRUMENTED.equals(instrumented) || RecordingPanel.CONTINUE.equals(instrumented)) {
               checkInstrumentedApp(wp);
            }
         }

         recorder = wp.getRecorder();
         session = new EventCollector();
         monitor = new ScreenRecorder(wp, true);
         monitor.start();
         recorder.setContext(monitor);
         recorder.addListeners(session, monitor);
         recorder.start(true, allowRecordNavigation);
         if (doLaunch) {
            RecordedEvent e = new RecordedEvent();
            e.eventType = EventType.Launch;
            e.activityName = activityName;
            recorder.onEvent(e);
         }
         wp.setRecording(true);
         return DeviceState.WINDOWS_PHONE;
      } else {
         throw new RuntimeException("This device doesn't support native recording");
      }
   }
   
   /**
    * The cast means a device that is not a Windows Phone throws ClassCastException. When
    * requireBrowser(true) holds, it waits up to 10 seconds. Otherwise it reports the device name
    * and throws an InternalException tagged as a user input error.
    */
   static void checkInstrumentedApp(AbstractDevice device) {
      WindowsPhoneDevice wp = (WindowsPhoneDevice)device;
      if (wp.requireBrowser(true)) {
         ActionRunner2.waitForDevice(device, 10000);
      } else {
         String errorMessage = "Cannot start recording. No instrumented application is running on device: " + 
            wp.getDeviceInfo().getName();
         ImageStudioHelpers.reportError(errorMessage, "Start Recording");
         throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
      }
      
   }

   /**
    * Waits for the device, then either sets the URL flag for JavaScript recording or launches the
    * activity. A null URL or activity does nothing past the wait. InterruptedException returns
    * quietly, and any other failure is reported and rethrown as a RuntimeException.
    */
   private static void launchApp(final AbstractDevice d, String activityName, boolean javascriptEnabled,
                                 String deviceURL, boolean doNotLaunchOnDeviceReboot) {
      try {
         ActionRunner2.waitForDevice(d, 10000);
         if (javascriptEnabled) {
            if (deviceURL == null) {
               return;
            }
            d.setFlag(deviceURL, doNotLaunchOnDeviceReboot, true);
         } else {
            if (activityName != null) {
               d.launchApp(activityName, true, doNotLaunchOnDeviceReboot);
            }
         }
      } catch (Exception e1) {
         if (e1 instanceof InterruptedException) {
            return;
         } else {
            ImageStudioHelpers.reportError("Failed to launch the application: " + activityName, "Recording");
            throw new RuntimeException("Failed to launch the application: " + e1.getMessage());
         }
      } 
      
   }
   
   /**
    * Prepares an Android app before recording, avoiding a relaunch when the app is already in
    * front. The cast in the non-direct branch means only AndroidDeviceController devices may reach
    * it.
    */
   private static void prepareApp(final AbstractDevice d, String activityName, boolean javascriptEnabled,
                                 String deviceURL, boolean doNotLaunchOnDeviceReboot) {
      try {
         if (!(d instanceof WindowsPhoneDevice)) {
            if (d.getState() != DeviceStatus.Open)
               ActionRunner2.waitForDevice(d, 10000);
         }
         if (javascriptEnabled) {
            if (deviceURL != null) {
               d.setFlag(deviceURL, doNotLaunchOnDeviceReboot, true);         
            }
         } else {
            if (activityName != null) {
               
               // Direct launch skips the foreground check and passes false as the second launch
               // argument, where the other paths pass true.
               if (ImageStudioApp.useDirectLaunch) {
                  d.launchApp(activityName, false, doNotLaunchOnDeviceReboot);
               } else {
                  AndroidDeviceController ad = (AndroidDeviceController)d;
                  // If boot completes within 1 second, the activity dump is searched; otherwise
                  // the app is launched without checking.
                  if (ad.waitForBoot(1000)) {
                     // Skip the launch when the application is already in front
                     String result = ad.adbShellCommand(20000, "dumpsys activity activities");
                     String curApp = null;
                     // Multiline mode makes $ match at each line end, and only the first
                     // realActivity=package/class line found is used; a null dump leaves curApp
                     // null.
                     Pattern pattern = Pattern.compile("(?m)realActivity=(.*\\/.*)$");
                     Matcher matcher = pattern.matcher(result == null ? "" : result);
                     if (matcher.find(0))
                         curApp = matcher.group(1);
                     // For example, realActivity=com.foo/.Main gives curApp com.foo/.Main, whose
                     // package com.foo is contained in the activity com.foo/.Main, so the app
                     // counts as running.
                     boolean running = curApp != null && !curApp.isEmpty() && activityName.contains(curApp.split("/")[0]);
                     // Even a running app is launched again when doNotLaunchOnDeviceReboot is
                     // true.
                     if (!running || doNotLaunchOnDeviceReboot) d.launchApp(activityName, true, doNotLaunchOnDeviceReboot);
                  } else {
                     d.launchApp(activityName, true, doNotLaunchOnDeviceReboot);
                  }
               }
               
               
            }
         }
         // Every path that did not throw ends with one more wait of up to 10 seconds.
         ActionRunner2.waitForDevice(d, 10000);
      } catch (Exception e1) {
         if (e1 instanceof InterruptedException) {
            return;
         } else {
            // InternalException is rethrown with its own type and message, while other exceptions
            // are wrapped in a RuntimeException that carries only the message.
            if (e1 instanceof InternalException) {
               ImageStudioHelpers.reportError("Failed to launch the application, " + e1.getMessage(), "Recording");
               throw (InternalException)e1;
            }
            ImageStudioHelpers.reportError("Failed to launch the application: " + activityName, "Recording");
            throw new RuntimeException("Failed to launch the application: " + e1.getMessage());
         }
      } 
      
   }

   /**
    * Returns null when there is no device item, no app or browser choice, or device-only mode
    * without a device; otherwise it returns the state reported by the chosen start path.
    */
   DeviceState startFromPanel(RecordingPanel panel) {
      Object deviceObject = panel.deviceCombo.getSelectedItem();
      browserMode = false;
      AbstractDevice d;
      if (deviceObject == null) {
         return null;
      }
      if (deviceObject instanceof AbstractDevice) {
         d = (AbstractDevice) deviceObject;
         selectedDevice = d;
      } else if ("desktop".equalsIgnoreCase(String.valueOf(deviceObject))) {
         recorder = new UIEventRecorder();
         session = new EventCollector();
         monitor = new ScreenRecorder(WindowsDesktopDevice.getInstance(), false);
         monitor.start();
         recorder.setContext(monitor);
         recorder.addListeners(session, monitor);
         recorder.start(false, false);
         return DeviceState.DESKTOP;
      } else {
         // Any other item leaves no device, so the later paths either return null in device-only
         // mode or throw from startRecording.
         d = null;
         selectedDevice = d;
      }

      String activityName;
      String deviceURL;
      String instrumented = null;
      String appName = null;
      boolean javascriptEnabled;

      // The app combo is read only in application mode with the web box unchecked; every other
      // case reads the browser combo.
      if (panel.isApplication()) {
         if (!panel.webCheckBox.isSelected()) {
            appName = (String) panel.appCombo.getSelectedItem();
         } else {
            appName = (String) panel.browserCombo.getSelectedItem();
         }
      } else {
         appName = (String) panel.browserCombo.getSelectedItem();
      }

      // Map web selections to the names handled below
      if (panel.webCheckBox.isSelected()) {
         if (RecordingPanel.CONTINUE_ALT.equals(appName)) {
            appName = RecordingPanel.CONTINUE;
         }
         if ("Chrome (Android 4.1 or higher)".equals(appName)) {
            appName = "Continue Chrome";
         }
         if ("Safari (iOS 7 or higher)".equals(appName)) {
            appName = "Continue Safari";
         }
         // These two checks chain: "Instrumented Application" becomes BROWSER and then, in the
         // next check, INSTRUMENTED, just as a plain BROWSER choice does.
         if ("Instrumented Application".equals(appName)) {
            appName = RecordingPanel.BROWSER;
         }
         if (RecordingPanel.BROWSER.equals(appName)) {
            appName = RecordingPanel.INSTRUMENTED;
         }
      }

      if (appName != null) {
         AppSettings.getInstance().saveSetting("used.app", appName);
      } else {
         // With no app or browser chosen there is nothing to start, as with no device.
         return null;
      }

      String browserName = appName;
      boolean chromeBrowser = browserName.equalsIgnoreCase("Chrome (Android 4.1 or higher)");
      boolean safariBrowser = browserName.equalsIgnoreCase("Safari (iOS 7 or higher)");
      boolean continueFlag = browserName.equalsIgnoreCase(RecordingPanel.CONTINUE)
                             || browserName.equalsIgnoreCase("Continue Chrome")
                             || browserName.equalsIgnoreCase("Continue Safari");
      // The CONTINUE_ALT name and the two browser names also count as browser choices. This
      // matters when the web box is unchecked, because then they were not remapped.
      boolean browserFlag = browserName.equalsIgnoreCase(RecordingPanel.CONTINUE_ALT) ||
                            chromeBrowser || safariBrowser || continueFlag;
      if (browserFlag) {
         deviceURL = panel.urlField.getText().trim();
         if (!deviceURL.toLowerCase().startsWith("http://") && !deviceURL.toLowerCase().startsWith("https://")) {
            deviceURL = "http://" + deviceURL;
         }

         javascriptEnabled = true;
         if (!continueFlag) {
            RecordingPanel.saveUrl(deviceURL);
            if (chromeBrowser) {
               deviceURL = "chrome:" + deviceURL;
            }
            if (safariBrowser) {
               deviceURL = "safari:" + deviceURL;
            }
            activityName = deviceURL.toString();
         } else {
            // This branch is reached only with continueFlag true, so instrumented becomes CONTINUE
            // and both the URL and the activity are cleared.
            if (continueFlag) {
               activityName = null;
               instrumented = RecordingPanel.CONTINUE;
            }
            deviceURL = null;
            activityName = null;
         }
      } else {
         deviceURL = null;
         javascriptEnabled = false;
         // INSTRUMENTED maps to an empty activity, so nothing is launched; any other name is taken
         // as the activity to start.
         if (appName.equalsIgnoreCase(RecordingPanel.INSTRUMENTED)) {
            activityName = "";
            instrumented = RecordingPanel.INSTRUMENTED;
         } else {
            activityName = appName.toString();
         }
      }

      boolean allowRecordNavigation = panel.restartCheckBox.isSelected();
      // Passed on as doNotRestartDeviceSession, so it is true only when the web box is unchecked.
      boolean doLaunch = !panel.webCheckBox.isSelected();

      // With the web box checked, a BROWSER choice was already mapped to INSTRUMENTED, so this
      // branch serves an unchecked box. Recording then starts without an activity, and browserMode
      // is set.
      if (RecordingPanel.BROWSER.equalsIgnoreCase(activityName)) {
         browserMode = true;
         DeviceState deviceState = startRecording(d, null, deviceURL, javascriptEnabled, allowRecordNavigation, instrumented, doLaunch);
         
         return deviceState;

      } else if (RecordingPanel.DEVICE_ONLY.equalsIgnoreCase(activityName)) {
         // Device-only mode launches nothing and starts the recorder with both flags false. A
         // Windows Phone must first have an instrumented app running.
         if (d == null) {
            return null;
         }
         if (d instanceof WindowsPhoneDevice) {
            checkInstrumentedApp(d);
         }
         recorder = d.getRecorder();
         session = new EventCollector();
         monitor = new ScreenRecorder(d, true);
         monitor.start();
         recorder.setContext(monitor);
         recorder.addListeners(session, monitor);
         recorder.start(false, false);
         d.setRecording(true);
         return d.getDeviceState();
      } else {
         return startRecording(d, activityName, deviceURL, javascriptEnabled, allowRecordNavigation, instrumented, doLaunch);
      }
   }

   // Rethrows any throwable unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the original throwable escapes unchanged. The
      // RuntimeException return type only lets callers write throw in front of the call.
      throw (T) thrown;
   }
   
}
