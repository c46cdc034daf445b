/*
 * Keeps the one process-wide STOMP session to the cloud server over a SockJS client with a plain
 * WebSocket transport, together with the destination-to-callback subscriptions made on it. connect
 * builds the URL and authorization headers and waits for the session. subscribe records each
 * callback before registering it, so reconnect, called by the session handler on transport errors,
 * can replay every subscription after connecting again. disconnect closes the session and forgets
 * all subscriptions. connect, disconnect and subscribe are synchronized, and reconnect uses an
 * atomic flag so only one recovery runs at a time.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

public class CloudServerConnection {

    final static Logger log = Logger.getLogger(CloudServerConnection.class);

    /**
     * Created eagerly at class load; all callers share this one connection.
     */
    private static CloudServerConnection INSTANCE = new CloudServerConnection();

    public static CloudServerConnection getInstance() {
        return INSTANCE;
    }

    private StompSession stompSession;
    private WebSocketHttpHeaders headers;
    /**
     * Filled by subscribe, replayed by reconnect and replaced with an empty map by disconnect.
     */
    private Map<String, MessageCallback> subscriptions = new HashMap<>();
    /**
     * True while a reconnect runs; compareAndSet lets only one thread in.
     */
    private AtomicBoolean reconnecting = new AtomicBoolean(false);

    public synchronized void connect(String host, String port, String username, String password, boolean isSsl, String projectName, boolean useToken) {

        try {
            String url = (isSsl ? "wss://" : "ws://") + host + ":" + port + "/cloudserver";
            List<Transport> transports = new ArrayList<>(1);
            StandardWebSocketClient standardWebSocketClient = new StandardWebSocketClient();
            if (isSsl) {
                // The context goes under the Tomcat WebSocket client's SSL_CONTEXT user property,
                // which that client reads when opening a secure connection.
                SSLContext sslContext = GlobalTrustConf.instance().getSslContext();
                standardWebSocketClient.getUserProperties().put("org.apache.tomcat.websocket.SSL_CONTEXT", sslContext);
            }
            transports.add(new WebSocketTransport(standardWebSocketClient));
            SockJsClient sockJsClient = new SockJsClient(transports);
            WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
            stompClient.setMessageConverter(new MappingJackson2MessageConverter());
            CloudSessionHandler sessionHandler = new CloudSessionHandler(this, url, host, port, username, password, isSsl, projectName, useToken);
            headers = new WebSocketHttpHeaders();
            // With a token the password argument itself is sent as the Bearer value; otherwise a
            // Basic credential is built from username and password.
            headers.add("Authorization", (useToken ? "Bearer " : "Basic ") + buildAuthorization(username, password, useToken));
            // Proxy credentials are added only when both proxy system properties are set, and
            // always as Basic.
            if (System.getProperty("http.proxyUser") != null && System.getProperty("http.proxyPassword") != null) {
                headers.add("Proxy-Authorization", "Basic " + buildAuthorization(System.getProperty("http.proxyUser"),
                        System.getProperty("http.proxyPassword"), false));
            }
            // The project header is sent only with Basic authentication and a non-empty name.
            if (!useToken && projectName != null && !projectName.isEmpty()) {
                headers.add("ProjectName", "id:" + projectName);
            }
            ListenableFuture<StompSession> cloudSession = stompClient.connect(url,
                    headers, sessionHandler);
            // Blocks up to 30 seconds; a timeout or any other failure is only logged, so
            // stompSession keeps its previous value and callers must check isConnected.
            stompSession = cloudSession.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("Error connecting to websocket", e);
        }
    }

    public synchronized void disconnect() {

        if (isConnected()) {
            stompSession.disconnect();
        }
        stompSession = null;
        // Subscriptions are dropped too, so a later reconnect has nothing to replay.
        subscriptions = new HashMap<>();
        log.info("disconnected from websocket");
    }

    /**
     * Runs only when the CloudServerLogic session is connected, this websocket is not, and no
     * other reconnect is in progress.
     */
    final void reconnect(String host, String port, String username, String password, boolean isSsl, String projectName, boolean useToken) {

        if (CloudServerLogic.getSessionInstance().isConnected() && !isConnected()
                && reconnecting.compareAndSet(false, true)) {
            try {
                log.info("Attempting to recover websocket connection");
                // The monitor obtained here is added before connecting and removed only after a
                // successful reconnect, so on failure it stays scheduled.
                ScheduledMonitor oldMonitor = CloudServerMonitor.MONITOR.scheduleCloudServerDevicesInfoMonitor();
                try {
                    CloudServerMonitor.MONITOR.addAndReschedule(oldMonitor);
                    connect(host, port, username, password, isSsl, projectName, useToken);
                    synchronized (this) {
                        // subscribe puts the same keys back, which does not change the map's
                        // structure during the iteration; if connect left no session, subscribe
                        // throws and the catch below disconnects.
                        subscriptions.forEach(this::subscribe);
                    }
                    if (isConnected()) {
                        CloudServerMonitor.MONITOR.removeTask(oldMonitor);
                        CloudServerMonitor.MONITOR.monitorCloudServerDevicesInfo();
                        log.info("Successfully recovered websocket connection");
                    }
                } catch (Exception e) {
                    log.error("Could not recover websocket connection. Scheduled device info polling", e);
                    disconnect();
                }
            } finally {
                // Cleared in finally so a later transport error can start a new attempt even after
                // a failure.
                reconnecting.set(false);
            }
        }
    }

    public boolean isConnected() {

        return stompSession != null && stompSession.isConnected();
    }

    public void subscribeAllDevices(MessageCallback callback) {

        subscribe(TopicDestination.ALL_DEVICES.destination, callback);
    }

    public void subscribeDevice(String deviceId, MessageCallback callback) {

        subscribe(TopicDestination.SINGLE_DEVICE.destination + deviceId, callback);
    }

    /**
     * Throws InternalException before a session exists. The callback is stored before subscribing,
     * so it is kept for replay even if the session call fails.
     */
    synchronized void subscribe(String destination, MessageCallback callback) {

        if (stompSession == null) {
            throw new InternalException(null, "Websocket session has not been initialized", "INTERNAL_ERROR");
        }
        subscriptions.put(destination, callback);
        stompSession.subscribe(destination, new CallbackFrameHandler(this, callback));
        log.info("Subscribed to " + destination);
    }

    private String buildAuthorization(String username, String password, boolean useToken) {
        if (useToken) {
            return password;
        } else {
            return buildBasicCredential(username, password);
        }
    }

    private static String buildBasicCredential(String username, String password) {
        String passwordString = null;
        try {
            // A password that fails to decrypt is used as given, so both encrypted and plain
            // passwords are accepted.
            passwordString = EncryptUtils.decrypt(password, "<encryption-key>");
        } catch (Exception e) {
            passwordString = password;
        }
        String usernameAndPassword = username + ":" + passwordString;
        // For example, "user" with a plain "pw" gives "dXNlcjpwdw=="; getBytes uses the platform
        // default charset.
        return Base64.getEncoder().encodeToString(usernameAndPassword.getBytes());
    }

}
