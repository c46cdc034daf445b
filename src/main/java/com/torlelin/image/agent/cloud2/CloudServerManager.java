/*
 * Holds the one shared connection to a cloud device server and answers device, user and license
 * queries against it. The constructor restores the saved server under the write lock and then
 * starts a daemon thread running MonitorTask, which calls collectStatusChanges every 30 seconds.
 * configureServer is the only shown writer of connections. It keeps one entry keyed by the server
 * data's string form: either a live CloudDeviceManager or the EMPTY placeholder plus a failure
 * time, which is retried later through ReconnectTask on the executor. Reserve and release calls go
 * through the connection named by a CloudDevice's sessionId and then notify the listeners.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.image.agent.iphone.iosbridge.BridgeEndpoint;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.iphone.iosbridge.MuxProtocolHandler;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.OsUtils;

import com.torlelin.image.agent.cloud2.CloudServerData;
import com.torlelin.device.DeviceInfoImpl;
import imagestudio.ImageStudioApp;
import imagestudio.model.AppSettings;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CloudServerManager {

    public static Logger _log = Logger.getLogger(CloudServerManager.class);
    /**
     * Evaluates to 300000 ms. A server stored as EMPTY at time t gets a reconnect attempt on the
     * first status scan where now - t exceeds 300000.
     */
    private static long STALE_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(5,
            TimeUnit.MINUTES);
    /**
     * Created eagerly, so the first use of the class loads the saved server and starts the monitor
     * thread.
     */
    private static CloudServerManager INSTANCE = new CloudServerManager();
    public CloudServerStore store;
    /**
     * Sorted by server name, so getFirstServerName returns the smallest key. A value of
     * CloudDeviceManager.EMPTY marks a server whose connection could not be built.
     */
    public Map<String, CloudDeviceManager> connections;
    /**
     * Plain HashMap. It is written inside configureServer under the write lock and read in
     * collectStatusChanges under the read lock.
     */
    public Map<String, Long> lastFailureTimes;
    /**
     * A set, so adding the same listener twice has no effect. Iteration works on a snapshot, so
     * listeners can be added while a notification is running.
     */
    public Collection<CloudServerListener> listeners;
    /**
     * Unbounded cached pool that runs the ReconnectTask jobs submitted by collectStatusChanges.
     */
    private ExecutorService executor = Executors
            .newCachedThreadPool(new NamedThreadFactory("RemoteDevicesLogicWorker"));
    /**
     * The write lock guards changes to the connection entry, and the read lock guards scans over
     * it. The write lock is reentrant, so configureServer can take it again while the constructor
     * already holds it.
     */
    public ReadWriteLock lock = new ReentrantReadWriteLock(false);

    private CloudServerManager() {
        this.store = new CloudServerStore();
        this.connections = new ConcurrentSkipListMap();
        this.lastFailureTimes = new HashMap();
        this.listeners = new CopyOnWriteArraySet();

        this.lock.writeLock().lock();

        try {
            CloudServerData savedServer;
            if ((savedServer = this.store.getData()) != null) {
                try {
                    // persist is false because the data has just been read from the store.
                    this.configureServer(savedServer, false);
                } catch (Exception e) {
                    // Logging instead of rethrowing lets the singleton be built even when the
                    // saved server cannot be restored.
                    _log.warn(e.getMessage(), e);
                }
            }
        } finally {
            this.lock.writeLock().unlock();
        }

        Thread monitor;
        (monitor = new Thread(new MonitorTask(this), "Monitor Cloud Servers"))
                .setDaemon(true);
        // Daemon, so it does not keep the JVM alive. It starts only after the lock is released.
        monitor.start();
    }

    /**
     * Fills the two caller-supplied maps with the servers whose connected state flipped since the
     * previous scan. For an EMPTY entry it queues a reconnect once the stale timeout has passed. A
     * failed reconnect records a fresh failure time through configureServer, which starts the
     * five-minute wait again.
     */
    void collectStatusChanges(Map<String, CloudDeviceManager> connected,
                              Map<String, CloudDeviceManager> disconnected) {
        this.lock.readLock().lock();

        try {
            Iterator iterator = this.connections.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry entry;
                CloudDeviceManager connection;
                if ((connection = (CloudDeviceManager) (entry = (Entry) iterator.next())
                        .getValue()) == CloudDeviceManager.EMPTY) {
                    String serverName = (String) entry.getKey();
                    // configureServer records a failure time whenever it stores EMPTY, so this
                    // lookup finds one for every placeholder it created.
                    Long failureTime = (Long) this.lastFailureTimes.get(entry.getKey());
                    // Retry servers that failed long enough ago
                    if (System.currentTimeMillis() - failureTime
                            .longValue() > STALE_TIMEOUT_MILLIS) {
                        this.executor.submit(new ReconnectTask(this, serverName));
                    }
                } else {
                    // The stored flag is read before checkConnection runs. A server is reported
                    // only when the fresh result differs from it, for example false then true goes
                    // into connected.
                    boolean wasConnected = connection.connected;
                    boolean isConnected = connection.checkConnection().isConnected();
                    if (wasConnected != isConnected) {
                        if (isConnected) {
                            connected.put((String) entry.getKey(), connection);
                        } else {
                            disconnected.put((String) entry.getKey(), connection);
                        }
                    }
                }
            }
        } finally {
            this.lock.readLock().unlock();
        }

    }

    public final List<String> getServerNames() {
        // Returns a copy in sorted key order, so callers can keep it after the map is replaced.
        return new ArrayList(this.connections.keySet());
    }

    public final String getFirstServerName() {
        List names;
        // Returns null when no server is configured. getAllDevices passes that null on, and
        // getAgentDevices turns it into an empty list.
        return (names = this.getServerNames()).size() > 0
                ? (String) names.get(0)
                : null;
    }

    public static CloudServerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Configures and persists the server, then notifies the listeners with getConnection's result,
     * which is null when the connection failed. On success the listeners are called twice, because
     * configureServer also notifies them.
     */
    public final void addServer(CloudServerData serverData) {
        this.configureServer(serverData, true);
        this.notifyListeners(serverData.toString(),
                this.getConnection(serverData.toString()));
    }

    /**
     * A null name throws InternalException. An unknown name or the EMPTY placeholder both give
     * null, so callers must check the result.
     */
    public final CloudDeviceManager getConnection(String serverName) {
        if (serverName != null) {
            CloudDeviceManager connection;
            return (connection = (CloudDeviceManager) this.connections.get(serverName)) == CloudDeviceManager.EMPTY
                    ? null
                    : connection;
        } else {
            throw new InternalException(null,
                    "Cloud Server is not configured",
                    InternalException.USER_INPUT_ERROR);
        }
    }

    /**
     * Both arguments are ignored; each listener just receives onServerChanged.
     */
    private void notifyListeners(String serverName, CloudDeviceManager connection) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            CloudServerListener listener;
            (listener = (CloudServerListener) iterator.next()).onServerChanged();
        }

    }

    /**
     * Replaces whatever server was configured with this one, under the write lock. If building the
     * CloudDeviceManager throws anything, the entry becomes EMPTY with the current time as its
     * failure time. Null data throws IllegalArgumentException. Listeners are notified only after a
     * successful build, and they are called while the write lock is still held.
     */
    void configureServer(CloudServerData serverData, boolean persist) {
        this.lock.writeLock().lock();

        try {
            if (serverData != null) {
                // Starts as the placeholder, so any failure in the block below leaves EMPTY in
                // place.
                CloudDeviceManager connection = CloudDeviceManager.EMPTY;

                try {
                    CloudServerData hostSource = serverData;
                    String host = serverData.host;
                    CloudServerData portSource = serverData;
                    String port = String.valueOf(serverData.port);
                    CloudServerData userSource = serverData;
                    String userName = serverData.userName;
                    CloudServerData passwordSource = serverData;
                    String password = serverData.password;
                    CloudServerData ownerSource = serverData;
                    connection = new CloudDeviceManager(host, port, userName, password,
                            serverData.secure);
                    this.notifyListeners(serverData.toString(), connection);
                    _log.info("Added cloud server at " + serverData);
                } catch (Throwable e) {
                    _log.warn(e.getMessage(), e);
                }

                if (connection == CloudDeviceManager.EMPTY) {
                    this.lastFailureTimes.put(serverData.toString(),
                            Long.valueOf(System.currentTimeMillis()));
                }

                // Clearing first is what keeps a single server in the map; the previous connection
                // is dropped.
                this.connections.clear();
                this.connections.put(serverData.toString(), connection);
                // Persistence happens even when the connection failed, so the next start retries
                // the same server.
                if (persist) {
                    CloudServerStore currentStore = this.store;
                    CloudServerData savedData = serverData;
                    CloudServerStore target;
                    (target = currentStore).data = savedData;
                    target.store();
                }

                return;
            }

            throw new IllegalArgumentException("No server data was found");
        } finally {
            this.lock.writeLock().unlock();
        }

    }

    /**
     * Searches linearly through the filtered online list from getDevices. It returns null when no
     * device has that id, including when getDevices returned an empty list after an error.
     */
    public final CloudServerDeviceInfo getDevice(String serverName, String deviceId) {
        String server = serverName;
        CloudServerManager self = this;
        Collection devices;
        Iterator iterator = (devices = this.getDevices(serverName, true)).iterator();

        CloudServerDeviceInfo device;
        do {
            if (!iterator.hasNext()) {
                return null;
            }
        } while (!(device = (CloudServerDeviceInfo) iterator.next()).getDeviceId()
                .equals(deviceId));

        return device;
    }

    /**
     * Any failure gives null, including the NullPointerException raised when getConnection returns
     * null.
     */
    public final CloudServerUserInfo getUser(String serverName) {
        try {
            String userName = parseUser(serverName);
            CloudDeviceManager connection = this.getConnection(serverName);
            CloudDeviceManager current = connection;
            String user = userName;
            return connection.facade.getCurrentUser();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the third colon-separated field, so "a:b:c" gives "c". Fewer than three fields or a
     * null name cause an exception that is caught and turned into null.
     */
    public static String parseUser(String serverName) {
        try {
            String user;
            return (user = serverName.split(":")[2]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps only devices whose status is "online". On a Windows host it drops "Windows Phone"
     * devices, and in the cloud edition it drops both those and watches. getConnection runs
     * outside the try, so a null name still throws InternalException. A missing connection,
     * however, fails inside the try and gives an empty list.
     */
    public final Collection<CloudServerDeviceInfo> getDevices(String serverName,
                                                              boolean forceRefresh) {
        CloudDeviceManager connection = this.getConnection(serverName);

        try {
            CloudDeviceManager current = connection;
            Collection devices = connection.facade
                    .getDevices(System.currentTimeMillis());
            LinkedList result = new LinkedList();
            Iterator iterator = devices.iterator();

            while (iterator.hasNext()) {
                CloudServerDeviceInfo device;
                if ((device = (CloudServerDeviceInfo) iterator.next()).getDeviceStatus()
                        .equals("online")) {
                    if (OsUtils.isWindows() && device.getDeviceType()
                            .equalsIgnoreCase("Windows Phone")) {
                        continue;
                    }

                    if (ImageStudioApp.isCloudEdition()
                            && (device.getDeviceType()
                            .equalsIgnoreCase("Windows Phone")
                            || DeviceCategory.fromName(
                            device.getDeviceCategory()) == DeviceCategory.WATCH)) {
                        continue;
                    }

                    result.add(device);
                }
            }

            return result;
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return new ArrayList();
        }
    }

    /**
     * Keeps devices whose status is "online", "unauthorized" or "error", with no platform
     * filtering. Unlike getDevices, a failure here is wrapped in RuntimeException instead of
     * becoming an empty list.
     */
    public final Collection<CloudServerDeviceInfo> getOfflineDevices(
            String serverName, boolean forceRefresh) {
        CloudDeviceManager connection = this.getConnection(serverName);

        try {
            CloudDeviceManager current = connection;
            Collection devices = connection.facade
                    .getDevices(System.currentTimeMillis());
            LinkedList result = new LinkedList();
            Iterator iterator = devices.iterator();

            while (iterator.hasNext()) {
                CloudServerDeviceInfo device;
                if ((device = (CloudServerDeviceInfo) iterator.next())
                        .getDeviceStatus().equals("online")
                        || device.getDeviceStatus().equals("unauthorized")
                        || device.getDeviceStatus().equals("error")) {
                    result.add(device);
                }
            }

            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Treats the session token from checkConnection as the server version; no token means access
     * is denied without asking the server. A server in the 0.0 to 8.3 range (by VersionUtil) is
     * allowed locally unless the client is restricted. Otherwise the caller's map is given the
     * restriction flag, product name and product version, and the server decides.
     */
    public final CloudServerLicenseInfo checkLicense(String serverName,
                                                     Map<String, String> parameters) {
        CloudDeviceManager connection;
        ServerSession session;
        String version;
        if ((version = (session = (connection = this.getConnection(serverName)).checkConnection()).token)
                == null) {
            return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
        } else {
            boolean oldServer = VersionUtil.isInRange(version, "0.0", "8.3");
            ClientRestrictions.getInstance();
            boolean restricted = ClientRestrictions.isRestricted();
            if (oldServer && !restricted) {
                return CloudServerLicenseInfo.LICENSE_ACCESS_ALLOWED;
            } else {
                ClientRestrictions.getInstance();
                parameters.put("isRestrictedClient",
                        String.valueOf(ClientRestrictions.isRestricted()));
                // Settings are loaded just before the product name is read from them.
                AppSettings.load();
                parameters.put("productName", AppSettings.getProductName());
                parameters.put("productVersion",
                        LicenseManager3.getInstance().getVersion());
                return connection.checkLicense(parameters);
            }
        }
    }

    /**
     * Unlike getDevices, this applies no status filter: every device the connection lists is
     * returned. Errors are logged and give an empty list.
     */
    private Collection<CloudServerDeviceInfo> fetchDevices(String serverName) {
        CloudDeviceManager connection = this.getConnection(serverName);

        try {
            return connection.getDevices();
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return new ArrayList();
        }
    }

    /**
     * Returns the first device whose serial number equals the given one. A null serial never
     * matches, so it yields null.
     */
    private static AbstractDevice findDevice(List<AbstractDevice> devices,
                                             String serialNumber) {
        Iterator iterator = devices.iterator();

        AbstractDevice device;
        do {
            if (!iterator.hasNext()) {
                return null;
            }
            device = (AbstractDevice) iterator.next();
        } while (serialNumber == null || !serialNumber.equals(
                device.getDeviceInfo().getSerialNumber()));

        return device;
    }

    /**
     * Turns the server's device list into CloudDevice objects, applying the same platform filters
     * as getDevices. Each one is tagged with serverName as its session id, which reserveDevice and
     * releaseDevice later use to find the connection. A null name gives an empty list without
     * contacting any server.
     */
    public final Collection<CloudDevice> getAgentDevices(String serverName) {
        List result = new LinkedList();
        if (serverName == null) {
            return result;
        } else {
            Collection remoteDevices = this.fetchDevices(serverName);
            DeviceRegistry registry;
            List localDevices = (registry = DeviceRegistry.getInstance()).devices;
            Iterator iterator = remoteDevices.iterator();

            while (true) {
                while (iterator.hasNext()) {
                    CloudServerDeviceInfo info = (CloudServerDeviceInfo) iterator.next();
                    AbstractDevice localDevice;
                    if ((OsUtils.isWindows() && info.getDeviceType()
                            .equalsIgnoreCase("Windows Phone"))
                            || ImageStudioApp.isCloudEdition() && (
                            info.getDeviceType()
                                    .equalsIgnoreCase("Windows Phone")
                                    || DeviceCategory.fromName(
                                    info.getDeviceCategory())
                                    == DeviceCategory.WATCH)) {
                        continue;
                    } else {
                        // An agent host h with port 9000 gives "h:9000".
                        String agentAddress = info.getAgentHost() + ":"
                                + info.getAgentPort();
                        DeviceInfoImpl deviceInfo;
                        // The remote device id is matched against local serial numbers. On a
                        // match, the local DeviceInfoImpl is reused so both views share one
                        // object.
                        if ((localDevice = findDevice(localDevices, info.getDeviceId()))
                                != null) {
                            deviceInfo = localDevice.getDeviceInfo();
                        } else {
                            String deviceType = info.getDeviceType();
                            // Maps "Android" to ANDROID, "iOS" to IOS and "Windows Phone" to WP8;
                            // any other type string gives UNKNOWN.
                            deviceInfo = new DeviceInfoImpl(null,
                                    info.getDeviceId(),
                                    "Android".equals(deviceType) ? DeviceType.ANDROID
                                            : ("iOS".equals(deviceType)
                                            ? DeviceType.IOS
                                            : ("Windows Phone".equals(deviceType)
                                            ? DeviceType.WP8
                                            : DeviceType.UNKNOWN)));
                        }

                        result.add(new CloudDevice(deviceInfo, null, info,
                                agentAddress, serverName));
                    }
                }

                // The outer while (true) runs only once, because the method returns as soon as the
                // inner loop ends.
                return result;
            }
        }
    }

    /**
     * Returns false if the listener was already registered.
     */
    public final boolean addListener(CloudServerListener listener) {
        return this.listeners.add(listener);
    }

    private void notifyDeviceUpdated(DeviceInfoImpl device) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            CloudServerListener listener;
            (listener = (CloudServerListener) iterator.next()).onDeviceReserved(device);
        }

    }

    /**
     * Builds a separate connection only to test the given data; it is never stored in connections.
     * Any failure, whether in the constructor or the check, returns a DISCONNECTED session with no
     * token.
     */
    public static ServerSession createConnection(CloudServerData serverData) {
        try {
            CloudServerData hostSource = serverData;
            String host = serverData.host;
            CloudServerData portSource = serverData;
            String port = String.valueOf(serverData.port);
            CloudServerData userSource = serverData;
            String userName = serverData.userName;
            CloudServerData passwordSource = serverData;
            String password = serverData.password;
            CloudServerData ownerSource = serverData;
            CloudDeviceManager connection;
            return (connection = new CloudDeviceManager(host, port, userName, password,
                    serverData.secure)).checkConnection();
        } catch (Exception e) {
            return new ServerSession(ErrorCode.DISCONNECTED, null);
        }
    }

    /**
     * Does nothing if the device's server has no live connection. Otherwise it writes the new
     * owner (the connection's user and host) and the time window into cloudInfo before calling the
     * server. The flag and the reserved notification follow only after the server accepts.
     */
    public final void reserveDevice(CloudDevice cloudDevice, DateTime start,
                                    DateTime end) {
        CloudDevice target = cloudDevice;
        CloudDeviceManager connection;
        if ((connection = this.getConnection(cloudDevice.sessionId)) != null) {
            CloudDevice deviceSource = cloudDevice;
            DeviceInfoImpl deviceInfo = cloudDevice.device;
            CloudDevice infoSource = cloudDevice;
            CloudServerDeviceInfo cloudInfo;
            cloudInfo = cloudDevice.cloudInfo;
            DateTime previousStart = cloudInfo.getOwnershipStart();
            DateTime previousEnd = cloudInfo.getOwnershipEnd();
            cloudInfo.setOwnershipStart(start);
            cloudInfo.setOwnershipEnd(end);
            CloudServerDeviceInfo info = cloudInfo;
            CloudDeviceManager current = connection;
            ClientRestrictions.getInstance().refresh();
            // The previous owner and times are saved here so the catch block can put them back if
            // the server rejects the reservation.
            String previousOwner = cloudInfo.getOwnerUsername();
            String previousHost = cloudInfo.getOwnerHost();
            CloudDeviceManager owner = connection;
            cloudInfo.setOwnerUsername(connection.username);
            cloudInfo.setOwnerHost(connection.hostName);
            cloudInfo.setCurrentTimeInMillis((new DateTime()).getMillis());
            try {
                connection.facade.reserveDevice(cloudInfo.getDeviceId(),
                        cloudInfo.getOwnerUsername(), cloudInfo.getOwnerHost(),
                        cloudInfo.getOwnershipStart(), cloudInfo.getOwnershipEnd(),
                        System.currentTimeMillis());
            } catch (Exception e) {
                // Restore the previous ownership when the reservation fails
                cloudInfo.setOwnerUsername(previousOwner);
                cloudInfo.setOwnerHost(previousHost);
                cloudInfo.setOwnershipStart(previousStart);
                cloudInfo.setOwnershipEnd(previousEnd);
                throw e;
            }

            // Set only after the server call returns, so a failed reservation leaves the local
            // flag unchanged.
            deviceInfo.setReserved(true);
            this.notifyDeviceUpdated(deviceInfo);
        }

    }

    /**
     * Matches the device's serial number case-insensitively against the first server's agent
     * devices and releases the first match. If nothing matches, it throws RuntimeException.
     */
    public final void removeRemoteDevice(AbstractDevice device) {
        if (!device.getDeviceInfo().isRemote()) {
            throw new IllegalArgumentException("Not a remote device");
        } else {
            Collection devices;
            Iterator iterator = (devices = this.getAllDevices()).iterator();

            while (iterator.hasNext()) {
                CloudDevice cloudDevice;
                if (device.getDeviceInfo().getSerialNumber().equalsIgnoreCase(
                        (cloudDevice = (CloudDevice) iterator.next()).device
                                .getSerialNumber())) {
                    this.releaseDevice(cloudDevice);
                    return;
                }
            }

            throw new RuntimeException(
                    "Could not find device " + device.getDeviceInfo());
        }
    }

    public final Collection<CloudDevice> getAllDevices() {
        // The list is copied, so callers get a list the manager does not reuse.
        return new ArrayList(
                this.getAgentDevices(INSTANCE.getFirstServerName()));
    }

    /**
     * Does nothing if the device's server has no live connection. If the server release throws,
     * the reserved flag stays set and no listener is called.
     */
    public final void releaseDevice(CloudDevice cloudDevice) {
        CloudDevice target = cloudDevice;
        CloudDeviceManager connection;
        if ((connection = this.getConnection(cloudDevice.sessionId)) != null) {
            CloudDevice source;
            source = cloudDevice;
            DeviceInfoImpl deviceInfo = cloudDevice.device;
            source = cloudDevice;
            connection.releaseDevice(cloudDevice.cloudInfo);
            deviceInfo.setReserved(false);
            DeviceInfoImpl released = deviceInfo;
            CloudServerManager self = this;
            Iterator iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                CloudServerListener listener;
                (listener = (CloudServerListener) iterator.next())
                        .onDeviceReleased(released);
            }

        }
    }

    /**
     * Does not register the listener. It only calls onServerChanged once for each live (non-EMPTY)
     * entry, under the read lock.
     */
    public final void addListenerForStatus(CloudServerListener listener) {
        this.lock.readLock().lock();

        try {
            Iterator iterator = this.connections.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry entry;
                if ((entry = (Entry) iterator.next())
                        .getValue() != CloudDeviceManager.EMPTY) {
                    entry.getKey();
                    entry.getValue();
                    listener.onServerChanged();
                }
            }

        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Only remote devices are updated, from the connection's ownership check on the serial number.
     * A missing connection is logged, while a null server name still throws from getConnection.
     */
    public final void updateReservedStatus(String serverName, DeviceInfoImpl device) {
        if (device.isRemote()) {
            CloudDeviceManager connection;
            if ((connection = this.getConnection(serverName)) != null) {
                device.setReserved(
                        connection.isOwnedDevice(device.getSerialNumber()));
            } else {
                _log.warn("could not update reserved status for device " + device);
            }
        }
    }

    /**
     * First asks the device bridge at host and port directly: it sends a listen request and
     * returns the deviceID from the first attach message whose serial matches. A plain socket is
     * used, with a 30 s connect timeout, when no factory is given. If no match arrives within the
     * 30 s window, it falls back to the first cloud server's iOS device id. Any throwable is
     * passed on unchanged.
     */
    public static int resolveIosDeviceId(String host, int port, String serialNumber,
                                         SocketFactory socketFactory) {
        try {
            Socket socket;
            if (socketFactory != null) {
                socket = socketFactory
                        .createSocket(host, port);
            } else {
                (socket = new Socket()).connect(new InetSocketAddress(host, port),
                        30000);
            }

            try {
                MuxProtocolHandler handler = new MuxProtocolHandler(socket);
                long startTime = System.currentTimeMillis();
                handler.sendListenRequest();

                // Wait for the attach message of the requested device
                Map message;
                // The window is checked only between reads. If a read blocks for its full 30000 ms
                // timeout, the total wait can approach 60 s.
                while (System.currentTimeMillis() - startTime < 30000L) {
                    if ((message = handler.readWithTimeout(30000)) != null
                            && handler.attachedType.equals(message.get("messageType"))) {
                        DeviceBridge device = (DeviceBridge) message
                                .get("USBMuxDevice");
                        if (device.serialNumber.equals(serialNumber)) {
                            return device.deviceID;
                        }
                    }
                }
            } finally {
                // Runs on both the early return and the timeout, so the socket is closed before
                // the fallback queries the server.
                socket.close();
            }

            CloudServerManager manager = INSTANCE;
            String serverName = INSTANCE.getFirstServerName();
            CloudServerDeviceInfo info;
            // An unknown serial makes getDevice return null, which causes a NullPointerException,
            // and a non-numeric id fails in parseInt. Both are rethrown.
            String iosDeviceId = (info = manager.getDevice(serverName, serialNumber))
                    .getIosDeviceId();
            return Integer.parseInt(iosDeviceId);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is. The
        // RuntimeException return type lets callers write throw rethrow(e), which the compiler
        // treats as ending the path.
        throw (T) thrown;
    }
}
