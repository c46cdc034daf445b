/*
 * Keeps the local device list in step with a cloud server, using both polling and push updates.
 * start registers this singleton as a device listener and, unless working only locally, schedules
 * a repeating connectivity check. When that check sees a new connection, it registers with the
 * agent, builds the periodic monitors and applies cached device info. When it sees a
 * disconnection, it cancels the monitors and runs each monitor action once. Device records from
 * the cache or from pushed messages go through updateDeviceInfo, which maps cloud status and
 * reservation to a local DeviceStatus. Device listener events recompute the MonitorState of every
 * monitor held in the shared scheduledTasks list.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.DeviceFactory;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceInfoUpdater;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.ios.IosAppUtils;
import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.network.NetworkConditions;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * A single-constant enum, so MONITOR is the one instance and its constructor runs once, when the
 * enum is first loaded.
 */
public enum CloudServerMonitor implements DeviceListener, CloudServerListener {
    MONITOR;

    protected static final Logger log = Logger.getLogger(CloudServerMonitor.class);
    // * this status indicates that a reservation of the device is in progress *//
    private final Long STATUS_RESERVATION_IN_PROGRESS = 10L;
    /**
     * Values stored per device serial in hshEndReservationWarnings. 10 is set from outside through
     * setStatusReservationInProgressForDevice, 20 (the local firstWarning) is set after the first
     * toast, and 30 after the second. Each toast therefore appears at most once until the value is
     * put back to 10.
     */
    private final Long STATUS_SECOND_WARNING_DISPLAYED =30L;

    /**
     * Keys looked up in the cloud server configuration map by updateSupportSettings. An absent key
     * reads as null, which Boolean.parseBoolean turns into false.
     */
    private final String PROPERTY_SUPPORT_MESSAGE_ENABLED = "device-support-message-enabled";
    private final String PROPERTY_SUPPORT_MESSAGE_CONTENT = "device-support-message-content";
    private final String CONFIG_IMPORT_APK_FROM_CLOUD = "import-apk-from-cloud-device";
    private final String CONFIG_DEVICE_RELEASE_WITHOUT_CLEANUP_ENABLED = "device-release-without-cleanup-enabled";

    // -- Polling Scheduler ----------------------------- //

    private final int MONITOR_CLOUD_CONNECTIVITY_INTERVAL= ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.MONITOR_CLOUD_CONNECTIVITY_INTERVAL);
    /**
     * Each interval is read once, when the enum is created. The time unit is chosen where each
     * monitor is built: milliseconds for connectivity, devices, user, SIM card, NV profiles,
     * applications and license access, seconds for configuration, and minutes for license
     * expiration and device interactions.
     */
    private final int POLLING_USER_INFO_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_USER_INFO_INTERVAL);
    private final int POLLING_DEVICES_INFO_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_DEVICES_INFO_INTERVAL);
    private final int POLLING_CONFIGURATION_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_CONFIGURATION_INTERVAL);
    private final int POLLING_SIM_CARD_INFO_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_SIM_CARD_INFO_INTERVAL);
    private final int POLLING_NV_PROFILES_INFO_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_NV_PROFILES_INFO_INTERVAL);
    private final int POLLING_APPLICATIONS_INFO_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_APPLICATIONS_INFO_INTERVAL);
    private final int POLLING_LICENSE_ACCESS_INFO_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_LICENSE_ACCESS_INFO_INTERVAL);
    private final int POLLING_LICENSE_EXPIRATION_INFO_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.POLLING_LICENSE_EXPIRATION_INFO_INTERVAL);

    private final int UPDATE_DEVICE_INTERACTIONS_INTERVAL = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.UPDATE_DEVICE_INTERACTIONS_INTERVAL);
    /**
     * Minutes before the reservation end at which showReservationWillEndSoonWarning shows its
     * first and second toast. The second value is checked first there, so it is expected to be the
     * smaller window.
     */
    private final int FIRST_WARNING_TIME_IN_MINUTES = getWarningTimeInMinutes(ProjectProperty.DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_FIRST_WARNING_IN_MINUTES);
    private final int SECOND_WARNING_TIME_IN_MINUTES= getWarningTimeInMinutes(ProjectProperty.DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_SECOND_WARNING_IN_MINUTES);


    /**
     * Counts calls to checkIterationsConditions. Value 0 is the first iteration, so both periodic
     * actions fire on the very first update.
     */
    private long countMonitorIterations = 0L;
    /**
     * True while waiting for a connection and false while connected.
     * monitorCloudServerConnectivity acts only when this flag agrees with the cache's connected
     * flag, so each connect or disconnect transition is handled exactly once.
     */
    private boolean shouldGetConnectivityInfo = true;

    /**
     * Written by updateSupportSettings from the cloud configuration and reset by
     * setNoCloudServerDefined on disconnection.
     */
    private boolean isSupportMessageEnabled=false;
    private boolean isImportAPKFromCloudEnabled=false;
    private String supportMessageContent="";

    /**
     * Every periodic monitor created while connected. Adding, clearing and state changes lock on
     * this list, because the connectivity task and device listener callbacks can reach it from
     * different threads.
     */
    private List<ScheduledMonitor> scheduledTasks = new ArrayList<>();

    /**
     * Subscribes to cloud server events as soon as the singleton exists, before start is called.
     */
    CloudServerMonitor() {
        CloudServerClient.getInstance().addListener(this);
    }

    /**
     * Reservation warning state per device serial, using the STATUS values above. A concurrent map
     * is used because it is written both by the reservation code and by the update paths.
     */
    private Map<String, Long> hshEndReservationWarnings = new ConcurrentHashMap<>();

    /**
     * Device events only trigger rescheduleMonitors. Without this registration, monitor states
     * would not follow devices being added, removed or changing status.
     */
    public void start() {
        DeviceManager.getInstance().addDeviceListener(this);
        if (!CloudServerLogic.workOnlyLocally) {
            scheduleMonitorCloudConnectivity();
        }
    }

    /**
     * The initial delay of 0 runs the first connectivity check immediately.
     */
    private void scheduleMonitorCloudConnectivity() {
        BackgroundExecutor.getInstance().scheduleNamedRepeating("Monitor Cloud Server Connectivity", this::monitorCloudServerConnectivity,
                0L, MONITOR_CLOUD_CONNECTIVITY_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Called once per connection from handleCloudConnection. It fills scheduledTasks, then sets
     * every task to NoDevices; rescheduleMonitors later replaces that state based on the actual
     * devices.
     */
    private void scheduledMonitorTasks() {
        synchronized (scheduledTasks) {
            if (CloudServerLogic.getSessionInstance().isAgentConnected()) {
                CloudServerConnection connection = CloudServerConnection.getInstance();
                if (AppConfig.useApplicationManager) {
                    // With an agent connection, device info arrives as pushed messages, so a
                    // single poll of user and device info is done here in place of a periodic
                    // device monitor.
                    connection.subscribeDevice(DeviceSelection.getInstance().getSelectedDevice(), this::monitorCloudServerDeviceInfo);
                } else {
                    connection.subscribeAllDevices(this::monitorCloudServerDeviceInfo);
                }
                CloudCacheHolder.CACHE.pollUserInfo();
                CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(false);
            } else {
                // Without an agent connection, device info is polled periodically instead of
                // pushed.
                scheduledTasks.add(scheduleCloudServerDevicesInfoMonitor());
            }

            // In application manager mode, only device info and SIM card monitoring are set up.
            if (!AppConfig.useApplicationManager) {
                scheduledTasks.add(scheduleCloudServerApplicationMonitor());
                scheduledTasks.add(scheduleCloudServerConfigurationMonitor());
                scheduledTasks.add(scheduleCloudServerLicenseExpirationMonitor());
                scheduledTasks.add(scheduleCloudServerLicenseAccessMonitor());
                scheduledTasks.add(scheduleCloudServerUserInfoMonitor());
                scheduledTasks.add(scheduleCloudServerNvProfilesMonitor());
                scheduledTasks.add(scheduleUpdateDeviceInteractions());
            }
        }
        // Runs outside the first lock because addToScheduledTasks takes the same lock itself.
        scheduleCloudServerDevicesSimCardInfoMonitor();
        synchronized (scheduledTasks) {
            scheduledTasks.forEach(task -> task.setState(MonitorState.NoDevices));
        }
        log.info("Cloud server monitors scheduled");
    }

    private void addToScheduledTasks(ScheduledMonitor monitorTask) {
        synchronized (scheduledTasks) {
            scheduledTasks.add(monitorTask);
        }
    }

    /**
     * Recomputes monitor states right away, so a monitor added later starts in the same state as
     * the others.
     */
    protected void addAndReschedule(ScheduledMonitor monitorTask) {
        addToScheduledTasks(monitorTask);
        rescheduleMonitors();
        log.info("Added " + monitorTask.getMonitorType() + "to scheduled monitors");
    }

    /**
     * cancel(false) lets a run already in progress finish.
     */
    protected void removeTask(ScheduledMonitor task) {
        scheduledTasks.remove(task);
        task.getFuture().cancel(false);
    }

    /**************** Create scheduled tasks ********************/
    protected ScheduledMonitor scheduleCloudServerDevicesInfoMonitor() {
        // The device info monitor receives the polling interval and twice that value. The other
        // monitors pass a single interval.
        return new ScheduledMonitor(MonitorType.DeviceInfo, this::monitorCloudServerDevicesInfo, POLLING_DEVICES_INFO_INTERVAL, POLLING_DEVICES_INFO_INTERVAL*2, POLLING_DEVICES_INFO_INTERVAL*2, TimeUnit.MILLISECONDS);
    }

    private ScheduledMonitor scheduleCloudServerConfigurationMonitor() {
        return new ScheduledMonitor(MonitorType.ServerConfig, this::monitorCloudServerConfiguration, POLLING_CONFIGURATION_INTERVAL, TimeUnit.SECONDS);
    }

    private ScheduledMonitor scheduleCloudServerApplicationMonitor() {
        return new ScheduledMonitor(MonitorType.Applications, this::monitorCloudServerApplication, POLLING_APPLICATIONS_INFO_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private ScheduledMonitor scheduleCloudServerLicenseExpirationMonitor() {
        return new ScheduledMonitor(MonitorType.LicenseExpiration, this::monitorCloudServerLicenseExpiration, POLLING_LICENSE_EXPIRATION_INFO_INTERVAL, TimeUnit.MINUTES);
    }

    private ScheduledMonitor scheduleCloudServerLicenseAccessMonitor() {
        return new ScheduledMonitor(MonitorType.LicenseAccess, this::monitorCloudServerLicenseAccess, POLLING_LICENSE_ACCESS_INFO_INTERVAL, POLLING_LICENSE_ACCESS_INFO_INTERVAL, POLLING_LICENSE_ACCESS_INFO_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private ScheduledMonitor scheduleCloudServerUserInfoMonitor() {
        return new ScheduledMonitor(MonitorType.UserInfo, this::monitorCloudServerUserInfo, POLLING_USER_INFO_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private ScheduledMonitor scheduleCloudServerNvProfilesMonitor() {
        return new ScheduledMonitor(MonitorType.NVProfile, this::monitorCloudServerNvProfiles, POLLING_NV_PROFILES_INFO_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Nothing is added when the SIM card component is disabled, so the disconnect path's cleanup
     * has nothing to cancel for it.
     */
    private void scheduleCloudServerDevicesSimCardInfoMonitor() { //conditional scheduling if SimCard module is enabled
        if(isSimCardServiceEnable()) {
            addToScheduledTasks(new ScheduledMonitor(MonitorType.SimCardInfo, this::monitorCloudServerDevicesSimCardInfo, POLLING_SIM_CARD_INFO_INTERVAL, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * This monitor is started here before being returned, unlike the other factory methods shown.
     */
    private ScheduledMonitor scheduleUpdateDeviceInteractions(){
        ScheduledMonitor job = new ScheduledMonitor(MonitorType.DeviceInteraction, this::updateDeviceInteractions, UPDATE_DEVICE_INTERACTIONS_INTERVAL, TimeUnit.MINUTES);
        job.start();
        return job;
    }

    /**************** Periodic scheduled tasks ********************/
    private void monitorCloudServerConnectivity() {
        // Example: the cache reports connected while shouldGetConnectivityInfo is true, so the
        // connection is handled. On the next tick both are "connected" and nothing happens. When
        // the cache then reports disconnected while the flag is false, the disconnection is
        // handled.
        boolean connectedToCloudServer = CloudCacheHolder.CACHE.isConnectedToCloudServer();
        if (establishConnectionToCloud(connectedToCloudServer)) {
            handleCloudConnection();
        } else if (disconnectedFromCloud(connectedToCloudServer)) {
            handleCloudDisconnection();
        }
    }

    private boolean establishConnectionToCloud(boolean connectedToCloudServer) {
        return connectedToCloudServer && shouldGetConnectivityInfo;
    }

    private boolean disconnectedFromCloud(boolean connectedToCloudServer) {
        return !connectedToCloudServer && !shouldGetConnectivityInfo;
    }

    /**
     * Order matters. Connectivity info is polled first, then the agent session is registered,
     * because scheduledMonitorTasks checks isAgentConnected to choose between push and polling.
     * Monitor states are computed last, once the tasks and device info exist.
     */
    private void handleCloudConnection() {
        log.info("Start monitoring cloud server");
        pollCloudServerAdditionalInfo();
        try {
            // A failed registration is only logged, and setup continues in polling mode.
            CloudServerLogic.getSessionInstance().registerWithAgent();
        } catch (Throwable e) {
            log.error("Error in initWebsocketSession", e);
        }
        scheduledMonitorTasks();
        com.torlelin.imagestudio.StudioMonitor.getInstance().startMonitor();
        updateDevicesInfoFromCache();
        rescheduleMonitors();
        // Cleared last, so a failure earlier in this method leaves the flag true and the next tick
        // retries the whole setup.
        shouldGetConnectivityInfo = false;
    }

    /**
     * Cancels with interruption and empties the list before the one-off monitor runs, so no
     * scheduled run overlaps them. The flag is reset so a later reconnection is handled again.
     */
    private void handleCloudDisconnection() {
        log.info("Stop monitoring cloud server");
        setNoCloudServerDefined();
        synchronized (scheduledTasks) {
            scheduledTasks.forEach(t -> t.getFuture().cancel(true));
            scheduledTasks.clear();
        }
        // Each monitor action is run once directly, so caches and device states reflect the
        // disconnected server, such as remote devices being marked offline.
        updateMonitorsCloudDisconnected();
        CloudServerConnection.getInstance().disconnect();
        shouldGetConnectivityInfo = true;
    }

    /**
     * Passes true to the poll unless running under the application manager, then applies the cache
     * to local devices.
     */
    public void monitorCloudServerDevicesInfo() {
        CloudCacheHolder.CACHE.pollCloudServerDevicesInfo(!AppConfig.useApplicationManager);
        updateDevicesInfoFromCache();
    }

    /**
     * Callback for pushed updates. A null payload becomes the text "null", which fails to yield a
     * JSON object and is only logged by updateDeviceInfoFromChangeList.
     */
    private void monitorCloudServerDeviceInfo(Object deviceInfo) {
        updateDeviceInfoFromChangeList(String.valueOf(deviceInfo));
    }

    private void monitorCloudServerConfiguration() {
        CloudCacheHolder.CACHE.pollCloudServerConfiguration();
        updateCloudServerConfiguration();
    }

    private void monitorCloudServerApplication() {
        CloudApplicationsSynchronizer.getInstance().reload();
    }

    private void monitorCloudServerLicenseExpiration() {
        CloudCacheHolder.CACHE.pollCloudServerLicenseExpiration();
    }

    /**
     * The polled client access is handed straight to the license manager on every run.
     */
    private void monitorCloudServerLicenseAccess() {
        LicenseManager3.getInstance().updateClientAccess(CloudCacheHolder.CACHE.pollCloudServerClientAccess());
    }

    private void monitorCloudServerUserInfo() {
        CloudCacheHolder.CACHE.pollUserInfo();
    }

    private void monitorCloudServerNvProfiles() {
        NetworkConditions.getInstance().refreshProfiles();
    }

    /**
     * Rechecks the SIM card flag, because the disconnect path calls this even when no SIM card
     * monitor was scheduled.
     */
    private void monitorCloudServerDevicesSimCardInfo() {
        if(isSimCardServiceEnable()) {
            CloudCacheHolder.CACHE.pollCloudServerDevicesSimCardInfo();
        }
    }

    private void updateDeviceInteractions() {
        DeviceInteractions.getInstance().update();
    }

    /**
     * Stops the studio monitor first, then runs every monitor action in turn.
     */
    private void updateMonitorsCloudDisconnected() {
        com.torlelin.imagestudio.StudioMonitor.getInstance().stopMonitor();
        monitorCloudServerDevicesInfo();
        monitorCloudServerConfiguration();
        monitorCloudServerApplication();
        monitorCloudServerLicenseExpiration();
        monitorCloudServerLicenseAccess();
        monitorCloudServerUserInfo();
        monitorCloudServerNvProfiles();
        monitorCloudServerDevicesSimCardInfo();
        updateDeviceInteractions();
    }

    private void pollCloudServerAdditionalInfo() {
        CloudCacheHolder.CACHE.pollCloudServerConnectivityInfo();
    }

    /**************** Scheduled tasks logic ********************/
    private void updateDevicesInfoFromCache() {
        // Called by the device info monitor, after connection and when a cloud server is added.
        // Every exception is caught, so a failure never cancels the repeating task that called it.
        logForGrid("update device info from cache");
        try {
            // Advances the iteration counter before anything can fail, so periodic actions keep
            // their schedule even when the update throws.
            checkIterationsConditions();
            Map<Device, CloudServerDeviceInfo> devices = getMatchingDevices();
            logForGrid("Found Matching devices: " + devices.size());

            devices.forEach(this::updateDeviceInfo);
            // Remote devices with no cached cloud info are disconnected after the matched ones
            // have been updated.
            disconnectOfflineDevices(getRegisterDevicesIds(devices));
        } catch (Exception ex) {
            log.warn("Could not update devices info from cache cloud server devices.", ex);
        } catch (Throwable ex) {
            log.debug("Throwable was thrown from cloud server update devices info from cache.", ex);
        }
    }

    /**
     * A message is either one device object containing "deviceId" or an object whose values are
     * device objects. If one entry fails to parse, the rest of that message is skipped and the
     * error is logged.
     */
    private void updateDeviceInfoFromChangeList(String JSONChangeList) {
        try {
            JsonElement messageObject = new JsonParser().parse(JSONChangeList);
            JsonObject devicesObject = messageObject.getAsJsonObject();

            if (devicesObject.has("deviceId")) {
                handleSingleUpdateElement(devicesObject);
            } else {
                devicesObject.entrySet().forEach(entry -> {
                    handleSingleUpdateElement(entry.getValue().getAsJsonObject());
                });
            }
        } catch (Exception e) {
            log.error("Failed to parse info from cloud server web socket update [" + JSONChangeList + "]", e);
        }
    }

    private void handleSingleUpdateElement(JsonObject deviceUpdate) {
        // DateTime fields arrive as epoch milliseconds and are read with getAsLong. A new Gson
        // instance is built for each element.
        CloudServerDeviceInfo cloudUpdateDeviceInfo = new GsonBuilder()
                .registerTypeAdapter(DateTime.class,
                        (JsonDeserializer<DateTime>) (json, typeOfT, context) -> new DateTime(json.getAsLong()))
                .create().fromJson(deviceUpdate, CloudServerDeviceInfo.class);

        logForGrid("Got update for device " + cloudUpdateDeviceInfo.getDeviceId() + ". status: " + cloudUpdateDeviceInfo.getDeviceStatus());

        // Local devices are looked up by serial number, which must equal the cloud deviceId.
        // Unknown devices only update the cache, so a later poll can match them.
        Device localDevice = getRegisterDevices(DeviceManager.getInstance().getDevices()).get(cloudUpdateDeviceInfo.getDeviceId());
        if (localDevice != null) {
            logForGrid("Found device " + localDevice + " in device manager. Updating.");
            CloudCacheHolder.CACHE.updateDeviceInfo(localDevice.getDeviceInfo(), cloudUpdateDeviceInfo); // update the cache
            updateDeviceInfo(localDevice, cloudUpdateDeviceInfo); // update live device
        } else {
            CloudCacheHolder.CACHE.updateDeviceInfo(cloudUpdateDeviceInfo);
        }
    }

    /**
     * Example: iterations 0, 60 and 120 log a trace line, while only 0, 9600 and 19200 notify
     * about expiring iOS profiles.
     */
    private void checkIterationsConditions() {
        if (countMonitorIterations % 60 == 0) {
            log.trace("Monitor devices that are connected to cloud server. Iteration: " + countMonitorIterations);
        }
        if (countMonitorIterations % 9600 == 0) {
            IosAppUtils.notifyExpiringProfiles();
        }
        countMonitorIterations++;
    }

    private void setNoCloudServerDefined() {
        supportMessageContent = "";
        isSupportMessageEnabled = false;
    }

    private void updateCloudServerConfiguration() {
        updateSupportSettings(CloudCacheHolder.CACHE.getCloudServerConfiguration());
    }

    /**
     * A null map or any other failure disables release without cleanup. The support and APK import
     * fields then keep their previous values.
     */
    private void updateSupportSettings(Map<String, String> cloudServerConfig) {
        try {
            String value = cloudServerConfig.get(CONFIG_DEVICE_RELEASE_WITHOUT_CLEANUP_ENABLED);
            // A missing or empty value is treated as "false".
            if(value == null || value.isEmpty()){value="false";}
            DeviceReleaseSettings.setReleaseWithoutCleanupEnabled(Boolean.parseBoolean(value));
            isSupportMessageEnabled = Boolean.parseBoolean(cloudServerConfig.get(PROPERTY_SUPPORT_MESSAGE_ENABLED));
            supportMessageContent = cloudServerConfig.get(PROPERTY_SUPPORT_MESSAGE_CONTENT);
            isImportAPKFromCloudEnabled = Boolean.parseBoolean(cloudServerConfig.get(CONFIG_IMPORT_APK_FROM_CLOUD));
        } catch (Throwable tr) {
            DeviceReleaseSettings.setReleaseWithoutCleanupEnabled(false);
        }
    }

    /**
     * Keys are local devices and values are their cached cloud info. The filter drops serials with
     * no cached entry, because Collectors.toMap rejects null values.
     */
    public Map<Device, CloudServerDeviceInfo> getMatchingDevices() {
        return getRegisterDevices(DeviceManager.getInstance().getDevices()).entrySet().stream()
                .filter(isMatchDeviceInfo())
                .collect(Collectors.toMap(Map.Entry::getValue, getCloudServerDeviceInfo()));
    }

    private Function<Map.Entry<String, Device>, CloudServerDeviceInfo> getCloudServerDeviceInfo() {
        return entry -> CloudCacheHolder.CACHE.getCloudServerDeviceInfo(entry.getKey());
    }

    private Predicate<Map.Entry<String, Device>> isMatchDeviceInfo() {
        return entry -> CloudCacheHolder.CACHE.getCloudServerDeviceInfo(entry.getKey()) != null;
    }

    /**
     * Online data is copied into the device info for every device, but the rest applies only to
     * remote devices. tryReserve(false) decides whether the device is reserved, and the cloud
     * status then selects offline disconnection, an error status, reserved-for-me setup, or a
     * release path.
     */
    public void updateDeviceInfo(Device device, CloudServerDeviceInfo deviceInfoToUpdate) {
        // Both comparisons ignore case. Any status other than "online" or "offline" goes to
        // setNonOnlineStatus.
        final boolean offline = "offline".equalsIgnoreCase(deviceInfoToUpdate.getDeviceStatus());
        final boolean online = "online".equalsIgnoreCase(deviceInfoToUpdate.getDeviceStatus());

        logForGrid("Update device info for device: " + device + ". Status: " + deviceInfoToUpdate.getDeviceStatus());
        if (online) {
            DeviceFactory.updateFromCloudInfo(device.getDeviceInfo(), deviceInfoToUpdate);
            DeviceInfoUpdater.applyCloudInfo(device.getDeviceInfo(), deviceInfoToUpdate);
        }
        if (!device.getDeviceInfo().isRemote()) {  // Only handle remote devices!
            return;
        }
        setAudioSupported(device, deviceInfoToUpdate);

        // The tryReserve result is stored as the reserved flag and reused below, so the warning
        // and status branches see the same answer.
        boolean changedReservedStatus = device.tryReserve(false);
        device.getDeviceInfo().setReserved(changedReservedStatus);
        // Read before the status is changed, because the admin message depends on the state before
        // the release.
        boolean releasedByAdmin = isDeviceReleaseByAdmin(device);
        showReservationWillEndSoonWarning(deviceInfoToUpdate, device, changedReservedStatus);

        if (changedReservedStatus) {
            log.debug("Updating deviceInfo : " + deviceInfoToUpdate.toString());
        }

        if (offline) {
            disconnectDevice(device);
        } else if (!online) {
            setNonOnlineStatus(device, deviceInfoToUpdate);
        } else if (changedReservedStatus) {
            setStatusReservedForMe(device);
            // A reserved Android device gets device control initialised, and an Open one is also
            // rebooted.
            if (device.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
                ((AndroidDeviceController) device).initDeviceControl();
                if (device.getState() == DeviceStatus.Open) {
                    log.debug("Will init injector for: " + device.getDeviceInfo().getSerialNumber());
                    device.reboot();
                }
            }
        } else {
            setDeviceStatus(device, releasedByAdmin);
        }
    }

    private void logForGrid(String message) {
        if (AppConfig.useApplicationManager) {
            log.debug("GRID DEBUG: " + message);
        }
    }

    /**
     * Keys are serial numbers. Collectors.toMap throws IllegalStateException when two devices
     * share a serial, which the callers shown catch and log.
     */
    private Map<String, Device> getRegisterDevices(List<Device> deviceList) {
        return deviceList.stream().collect(Collectors.toMap(o -> o.getDeviceInfo().getSerialNumber(), o -> o));
    }

    private Set<String> getRegisterDevicesIds(Map<Device, CloudServerDeviceInfo> devices) {
        return devices.keySet().stream().map(o -> o.getDeviceInfo().getSerialNumber()).collect(Collectors.toSet());
    }

    /**
     * The admin release message appears only when the cloud flags an admin release and the device
     * was actually Open or Ready.
     */
    private void setDeviceStatus(Device device, boolean releasedByAdmin) {
        boolean released = changeDeviceStatus(device);
        if (releasedByAdmin && released) {
            showAdminsReleaseMessage(device);
        }
    }

    /**
     * Returns true when an Open or Ready device was disconnected. The status then becomes InUse
     * when device.isReserved() is true, otherwise Unreserved.
     */
    private boolean changeDeviceStatus(Device device) {
        boolean loadedNewPage = device.isReserved();
        boolean released = false;
        // deviceDisconnect leaves the state unchanged, so the state checks below still see Open or
        // Ready.
        if (device.getState() == DeviceStatus.Open || device.getState() == DeviceStatus.Ready) {
            deviceDisconnect(device);
            released = true;
        }
        // Android devices that are not reserved and not already Unreserved or Offline notify the
        // ADB bridge of the release, once per transition.
        if (!loadedNewPage
                && !device.getState().equals(DeviceStatus.Unreserved)
                && !device.getState().equals(DeviceStatus.Offline)
                && DeviceType.ANDROID.equals(device.getDeviceType())) {
            AdbBridgeManager.getInstance().onDeviceReleased(device.getDeviceInfo());
        }
        DeviceStatus newStatus = (loadedNewPage) ? DeviceStatus.InUse : DeviceStatus.Unreserved;
        setDeviceStatus(device, newStatus);
        return released;
    }

    /**
     * An Open device is left alone. Otherwise a device with a screen becomes Open and one without
     * a screen becomes Ready.
     */
    private void setStatusReservedForMe(Device device) {
        if (device.getState() != DeviceStatus.Open) {
            if (device.getDeviceScreen() != null) {
                setDeviceStatus(device, DeviceStatus.Open);
            } else {
                setDeviceStatus(device, DeviceStatus.Ready);
            }
        }
    }

    private void showAdminsReleaseMessage(Device device) {
        Dialogs.showMessage("Device " + device.getDeviceInfo().getName() + " released by cloud admin", "");
    }

    private boolean isDeviceReleaseByAdmin(Device device) {
        return CloudCacheHolder.CACHE.isDeviceReleasedByAdmin(device.getDeviceInfo().getSerialNumber());
    }

    /**
     * "unauthorized" maps to Unauthorized, "error" maps to Error, and any other unknown status
     * maps to Offline.
     */
    private void setNonOnlineStatus(Device device, CloudServerDeviceInfo deviceInfoToUpdate) {
        if ("unauthorized".equalsIgnoreCase(deviceInfoToUpdate.getDeviceStatus())) {
            setDeviceStatus(device, DeviceStatus.Unauthorized);
        } else if ("error".equalsIgnoreCase(deviceInfoToUpdate.getDeviceStatus())) {
            setDeviceStatus(device, DeviceStatus.Error);
        } else {
            setDeviceStatus(device, DeviceStatus.Offline);
        }
    }

    /**
     * Any exception while reading audio support, such as unboxing a null, sets audio to
     * unsupported.
     */
    private void setAudioSupported(Device device, CloudServerDeviceInfo deviceInfoToUpdate) {
        try {
            device.setAudioSupported(deviceInfoToUpdate.getAudioSupport());
        } catch (Exception e) {
            device.setAudioSupported(false);
        }
    }

    /**
     * The serial set holds only devices that had cached cloud info in this update.
     */
    private void disconnectOfflineDevices(Set<String> serialList) {
        logForGrid("Disconnecting offline devices");
        DeviceManager.getInstance().getDevices().forEach(device -> disconnectOfflineDevice(serialList, device));
    }

    private void disconnectOfflineDevice(Set<String> serialList, Device device) {
        final String serialNumber = device.getDeviceInfo().getSerialNumber();
        // Local devices are never disconnected here.
        if (!device.getDeviceInfo().isRemote()) {
            return;
        }
        if (!serialList.contains(serialNumber)) {
            logForGrid("Disconnecting offline devices: Found device to disconnect: " + device);
            disconnectDevice(device);
        }
    }

    /**
     * Acts only for a reserved, Open device. Example with a first window of 10 minutes and a
     * second of 3: with the end at 12:08, a check at 12:00 gives a first warning time of 12:10,
     * later than the end, so the first toast shows and the status becomes 20. A check at 12:06
     * gives a second warning time of 12:09, so the second toast shows and the status becomes 30.
     */
    private void showReservationWillEndSoonWarning(CloudServerDeviceInfo cloudServerDeviceInfo, Device device, boolean deviceReserved) {
        Long firstWarning = 20L;
        String deviceId = device.getDeviceInfo().getSerialNumber();
        String deviceName = device.getDeviceInfo().getName();

        if (deviceReserved && device.getState() == DeviceStatus.Open) {
            DateTime now = new DateTime();
            DateTime reservationEndTime = cloudServerDeviceInfo.getOwnershipEnd();
            DateTime secondWarningTime = now.plus(TimeUnit.MINUTES.toMillis(SECOND_WARNING_TIME_IN_MINUTES));
            DateTime firstWarningTime = now.plus((TimeUnit.MINUTES.toMillis(FIRST_WARNING_TIME_IN_MINUTES)));
            Long endReservationWarningStatus = hshEndReservationWarnings.get(deviceId);

            // The second window is tested first, so a device that enters it straight from status
            // 10 gets only the second toast.
            if (secondWarningTime.isAfter(reservationEndTime.getMillis())) {
                if (STATUS_RESERVATION_IN_PROGRESS.equals(endReservationWarningStatus) || firstWarning.equals(endReservationWarningStatus)) {
                    showReservedDeviceToast(deviceName, SECOND_WARNING_TIME_IN_MINUTES);
                    hshEndReservationWarnings.put(deviceId, STATUS_SECOND_WARNING_DISPLAYED);
                }
            } else if (firstWarningTime.isAfter(reservationEndTime.getMillis()) && STATUS_RESERVATION_IN_PROGRESS.equals(endReservationWarningStatus)) {
                showReservedDeviceToast(deviceName, FIRST_WARNING_TIME_IN_MINUTES);
                hshEndReservationWarnings.put(deviceId, firstWarning);
            }
        }
    }

    private void showReservedDeviceToast(String deviceName, int timeInMinutes) {
        Dialogs.getInstance().showToast("Reservation of device: " + deviceName + " will end in less than " +
                timeInMinutes + " minutes", ToastLength.LENGTH_DEVICE_RESERVATION_WILL_END_SOON);
    }

    /**
     * Used when releasing Open or Ready devices, so the caller can set InUse or Unreserved
     * afterwards. Errors are logged and swallowed.
     */
    private void deviceDisconnect(Device device) {
        try { //for cleanup disconnect, without changing the status
            log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber()+" without status change");
            device.disconnect();
            AdbBridgeManager.disconnectDevice(device.getDeviceInfo());
        }catch (Throwable t){
            log.warn("Cannot disconnect device: "+device.getDeviceInfo().getSerialNumber()+" without status change");
        }
    }

    /**
     * Already offline devices are skipped, so repeated polls do not disconnect them again. The
     * status is set to Offline before the actual disconnect.
     */
    private void disconnectDevice(Device device) {
        try {
            if (device.getState() != DeviceStatus.Offline) {
                log.debug("Disconnect device: " + device.getDeviceInfo().getSerialNumber());
                setDeviceStatus(device, DeviceStatus.Offline);
                device.disconnect();
                AdbBridgeManager.disconnectDevice(device.getDeviceInfo());
            }
        } catch (Throwable ex) {
            log.warn("Cannot disconnect device: " + device.getDeviceInfo().getSerialNumber());
        }
    }

    /**
     * Does nothing when the status is unchanged, so releaseReservation runs only on a transition
     * into Open or Ready.
     */
    private void setDeviceStatus(Device device, DeviceStatus newStatus) {
        DeviceStatus currentStatus = device.getState();
        if (!currentStatus.equals(newStatus)) {
            device.setState(newStatus);
            if (shouldStartScreenReader(device, newStatus)) {
                device.releaseReservation();
            }
        }
    }

    /**
     * Requires all three: the new status is Ready or Open, AppConfig is disabled or the device is
     * connected, and the cache reports client access.
     */
    private boolean shouldStartScreenReader(Device device, DeviceStatus newStatus) {
        return isDeviceIsOpenOrReady(newStatus) && isReflectionDialogOpen(device) && CloudCacheHolder.CACHE.isClientHaveAccess();
    }

    private boolean isReflectionDialogOpen(Device device) {
        return AppConfig.isDisabled() || device.isConnected();
    }

    private boolean isDeviceIsOpenOrReady(DeviceStatus status) {
        return DeviceStatus.Ready.equals(status) || DeviceStatus.Open.equals(status);
    }

    public boolean isSupportMessageEnabled() {
        return isSupportMessageEnabled;
    }

    public String getSupportMessage() {
        return supportMessageContent;
    }

    public boolean isImportAPKFromCloudEnabled() { return isImportAPKFromCloudEnabled;}

    /**
     * Arms the reservation ending warnings for a device. Until this is called,
     * showReservationWillEndSoonWarning shows nothing for it.
     */
    public void setStatusReservationInProgressForDevice(String deviceId) {
        hshEndReservationWarnings.put(deviceId, STATUS_RESERVATION_IN_PROGRESS);
    }

    private Integer getWarningTimeInMinutes(ProjectProperty propertyName) {
        return ImageStudioConfiguration.getInstance().getIntProperty(propertyName);
    }

    /**
     * Requires the flag to be enabled and the content to be non-empty, because the content can be
     * null when the configuration lacks it.
     */
    public boolean showSupportMessage() {
        return isSupportMessageEnabled && supportMessageContent != null && !supportMessageContent.isEmpty();
    }

    //** Listener callbacks **//
    @Override
    public void cloudServerAdded(String sessionID, CloudServerLogic cs) {
        // Applies cached info to local devices right away, without waiting for the next poll.
        updateDevicesInfoFromCache();
    }

    @Override
    public void cloudServerRemoved(String sessionID, CloudServerLogic cs) {
    }

    @Override
    public void cloudServerDeviceReserved(DeviceInfoImpl deviceDescriptor) {
    }

    @Override
    public void cloudServerDeviceReleased(DeviceInfoImpl deviceDescriptor) {
    }

    @Override
    public void deviceStatusChange(Device device, DeviceStatus newStatus) {
        // Every add, remove or status change recomputes the state of all monitors.
        rescheduleMonitors();
    }

    @Override
    public void deviceEdited(Device device) {
    }

    @Override
    public void deviceAdded(Device device) {
        rescheduleMonitors();
    }

    @Override
    public void deviceRemoved(Device device) {
        rescheduleMonitors();
    }

    @Override
    public void stopRecording(Device device) {
    }

    private boolean isSimCardServiceEnable() {
        return ImageStudioConfiguration.getInstance().getBooleanProperty(ProjectProperty.SIM_CARD_SERVICE_COMPONENT_ENABLE);
    }

    /**
     * Example: no remote devices gives NoDevices. Two remote devices, neither reservable, give
     * NoReservation. One reservable device while connected gives Live. In application manager mode
     * the states are left as they are.
     */
    private void rescheduleMonitors() {
        if (AppConfig.useApplicationManager) {
            log.info("Grid node will not reschedule cloud monitors.");
            return;
        }

        boolean foundAnyRemote = false;
        boolean foundAnyReserveable = false;
        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (!device.getDeviceInfo().isRemote()) {
                continue;
            }
            foundAnyRemote = true;
            // The loop stops at the first reservable remote device. When the cloud server is not
            // connected, no device counts as reservable, so the result is NoReservation or
            // NoDevices.
            if (CloudServerController.CONTROLLER.isConnectedToCloudServer() && device.tryReserve(false)) {
                foundAnyReserveable = true;
                break;
            }
        }
        MonitorState state = MonitorState.NoReservation;
        if (!foundAnyRemote) {
            state = MonitorState.NoDevices;
        } else if (foundAnyReserveable) {
            state = MonitorState.Live;
        }

        final MonitorState finalState = state;
        synchronized (scheduledTasks) {
            scheduledTasks.forEach(t -> t.setState(finalState));
        }
    }
}
