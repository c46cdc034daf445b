/*
 * Controls mock locations on an Android device through adb shell commands. applyLocation installs
 * a helper APK at most once per instance and makes sure the device lets that package supply mock
 * locations. After that, setLocation and clearLocation start the helper's service with intent
 * extras. Static helpers, usable without an instance, grant the mock location permission and
 * switch single location providers on or off. They use different settings commands below Android
 * 6.0 and from 6.0 on.
 */
package com.torlelin.device.android;

import com.torlelin.device.MockLocation;
import com.torlelin.device.MockLocationHolder;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Waiter;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockLocationController implements MockLocationHolder {
    public static final String MOCK_LOCATION_PACKAGE = "com.data.locs";
    public static final String LOCATION_PROVIDERS_SETTING = "location_providers_allowed";
    private final ShellService shellService;

    private final double androidVersion;
    /**
     * Set only after tryInstall returns without an exception, so later applyLocation calls on this
     * instance skip the install.
     */
    private AtomicBoolean apkInstalled = new AtomicBoolean(false);
    private static Logger _log = LoggerFactory.getLogger(MockLocationController.class);

    public MockLocationController(ShellService shellService, double androidVersion) {
        this.shellService = shellService;
        this.androidVersion = androidVersion;
    }


    @Override
    public void setLocation(MockLocation mockLocation) {
        try {
            Waiter.sleep(500L);
            String intentCmd = "--user 0 -n " + MOCK_LOCATION_PACKAGE +
                    "/.MockLocationService " +
                    " --es %s %s --es %s %f --es %s %f";
            // %f writes six decimals using the JVM's default locale, e.g. a latitude of 32.1
            // becomes 32.100000.
            String stringIntent = String.format(intentCmd,
                    "Action", "SetMockLocation",
                    "IntentMockLatitude", mockLocation.latitude(),
                    "IntentMockLongitude", mockLocation.longitude());

            // The text is split on spaces into separate arguments, so each formatted value must
            // contain no space.
            shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.AM.START_SERVICE,stringIntent.split(" "));
        } catch (Exception e) {
            _log.error("Internal exception: " , e);
            throw new InternalException(e, "Failed to send a mock location ", "INTERNAL_ERROR");
        }
    }

    @Override
    public void clearLocation() {
        try {
            Waiter.sleep(500L);
            String intentCmd = "--user 0 -n " + MOCK_LOCATION_PACKAGE +
                    "/.MockLocationService --es %s %s";
            String stringIntent = String.format(intentCmd, "Action", "ClearMockLocation");
            shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.AM.START_SERVICE,stringIntent.split(" "));
        } catch (Exception e) {
            _log.error("Internal exception: " , e);
            throw new InternalException(e, "Failed to send clear location ", "INTERNAL_ERROR");
        }
    }

    @Override
    public MockLocation getMockLocation() {
        // Throws on every call, whatever the Android version.
        throw new UnsupportedOperationException("getLocation is not supported for devices version 4.4 or lower");
    }

    @Override
    public boolean hasLocation() {
        // True from Android 4.4 on, e.g. 4.3 gives false and 4.4 gives true.
        return androidVersion >= 4.4;
    }

    @Override
    public void applyLocation() {
        installMockLocationApp();
        // The helper package is installed before the permission is granted to it.
        allowMockLocation(this.androidVersion,this.shellService, MOCK_LOCATION_PACKAGE);
    }

    public static void allowMockLocation(double androidVersion, ShellService shellService, String mockLocationPackage) {
        IADBCommand command = null, getCmd = null;
        String[] param = null, getPram = null;
        String success = null, sucMsg = null;

        // Below 6.0 the secure setting mock_location is checked for 1; from 6.0 the package's
        // app-op is checked for the text MOCK_LOCATION: allow.
        if (androidVersion < 6.0) {
            command = ADBCommand.Shell.Settings.Put.SECURE;
            param = new String[]{"mock_location", "1"};
            getCmd = ADBCommand.Shell.Settings.Get.SECURE;
            getPram = new String[]{"mock_location"};
            success = "1";
            sucMsg = "Failed to set mock location. Please enable the option 'Developer options -> Allow mock locations' at the devices settings";
        } else {
            command = ADBCommand.Shell.AppOps.SET;
            param = new String[]{mockLocationPackage, "android:mock_location", "allow"};
            getCmd = ADBCommand.Shell.AppOps.GET;
            getPram = new String[]{mockLocationPackage, "android:mock_location"};
            success = "MOCK_LOCATION: allow";
            sucMsg = "Failed to set mock location. Please enable the option 'Developer options -> " +
                    "select " + mockLocationPackage + " as your mock location app' at the devices settings";
        }
        try {
            // Reads the current state first and writes only if the success text is missing; a null
            // read skips both the write and the recheck.
            String result = shellService.adbShellWithDefaultTimeout(getCmd,getPram);

            if(result != null  && !result.contains(success)) {
                shellService.adbShellWithDefaultTimeout(command,param);
                result = shellService.adbShellWithDefaultTimeout(getCmd,getPram);
                // Still missing after the write: the exception carries the settings hint, but the
                // catch below wraps it into the DEVICE_INTERACTION error, keeping it as the cause.
                if(result != null && !result.contains(success)) {
                    throw new InternalException(null, sucMsg, "OPERATION_FAILURE");
                }
            }
        } catch (Exception e) {
            throw new InternalException(e, "Failed to allow mock location", "DEVICE_INTERACTION");
        }
    }

    private void installMockLocationApp() {
        if(!apkInstalled.get()) {
            // The APK is looked up by a fixed file name in the adb directory.
            File apk = new File(AndroidDeviceUtils.getAdbDir(), "MockLocationsProvider.apk");
            ApkInstaller.tryInstall(shellService, apk.getAbsolutePath(), true, 30000L, false);
            apkInstalled.set(true);
        }
    }

    public static void setLocationProvider(LocationProvider locationProvider, boolean isOn, double androidVersion, ShellService shellService) {
        String currentLocations = getLocationProviders(shellService);

        // This is a substring test on the comma-separated value. A failed read throws before this
        // test is reached.
        boolean isProviderExist = currentLocations.contains(locationProvider.value());
        // Acts only when the wanted state differs from what the substring test found; otherwise it
        // just logs at debug level.
        if(isOn && !isProviderExist) {
            //add the provider
            String[] args;
            // Below 6.0 the whole list is written: an empty list becomes just the requested
            // provider, and any non-empty list becomes gps,network.
            if (androidVersion < 6.0) {
                if (currentLocations.isEmpty()) {
                    args = new String[]{LOCATION_PROVIDERS_SETTING, locationProvider.value()};
                    shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.Settings.Put.SECURE,args);
                } else {
                    args = new String[]{LOCATION_PROVIDERS_SETTING, "gps,network"};
                }
            } else {
                // From 6.0 a value of +name adds one provider to the list instead of rewriting all
                // of it.
                args = new String[]{LOCATION_PROVIDERS_SETTING, "+" + locationProvider.value()};
            }
            shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.Settings.Put.SECURE,args);
        } else if(!isOn && isProviderExist) {
                //remove the provider
            String[] args;
            if(androidVersion < 6.0) {
                LocationProvider newLocationProvider;
                // Below 6.0 the list is rewritten to what remains: turning network off while gps
                // is listed leaves gps, and the reverse; otherwise NO_LOCATION_SERVICES's value is
                // written.
                if (locationProvider.equals(LocationProvider.NETWORK) && currentLocations.contains(LocationProvider.GPS.value())) {
                    newLocationProvider = LocationProvider.GPS;
                } else if (locationProvider.equals(LocationProvider.GPS) && currentLocations.contains(LocationProvider.NETWORK.value())) {
                    newLocationProvider = LocationProvider.NETWORK;
                } else {
                    newLocationProvider = LocationProvider.NO_LOCATION_SERVICES;
                }
                args = new String[]{LOCATION_PROVIDERS_SETTING,newLocationProvider.value()};
            } else {
                // From 6.0 a value of -name removes just this provider.
                args = new String[]{LOCATION_PROVIDERS_SETTING, "-" + locationProvider.value()};

            }
            shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.Settings.Put.SECURE,args);
        } else {
            _log.debug(locationProvider.value() + " service is already " + ((isOn)?"on":"off"));
        }
    }

    /**
     * @return the list of location providers running on the Android device.
     */
    private static String getLocationProviders(ShellService shellService) {
        try {
            // On any failure this logs and throws an InternalException.
            String result = shellService.adbShellWithDefaultTimeout(ADBCommand.Shell.Settings.Get.SECURE,new String[]{LOCATION_PROVIDERS_SETTING}).trim();
            return result;
        }
        catch (Exception e) {
            _log.error("Failed to get location services running on the device", e);
            throw new InternalException(e, "Failed to get location services running on the device", "DEVICE_INTERACTION");
        }
    }

}
