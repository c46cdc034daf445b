/*
 * Session callbacks for the cloud STOMP connection, built by connect with the same settings it
 * used. Protocol errors and successful connects are only logged. A transport error asks the owning
 * CloudServerConnection to reconnect with the stored settings, which it does only when its own
 * guards allow.
 */
package com.torlelin.image.agent.cloudserver;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

class CloudSessionHandler extends StompSessionHandlerAdapter {

    final String url;
    final String host;
    final String port;
    final String username;
    final String password;
    final boolean secure;
    final String projectName;
    final boolean useToken;

    final CloudServerConnection owner;

    /**
     * isSsl is kept as secure and handed back unchanged to reconnect.
     */
    CloudSessionHandler(CloudServerConnection owner, String url, String host, String port, String username, String password, boolean isSsl, String projectName, boolean useToken) {

        this.owner = owner;
        this.url = url;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.secure = isSsl;
        this.projectName = projectName;
        this.useToken = useToken;
    }

    public void afterConnected(StompSession session, StompHeaders headers) {

        CloudServerConnection.log.info("Connected to cloud websocket " + url);
    }

    public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {

        CloudServerConnection.log.error("WebSocket error", exception);
    }

    public void handleTransportError(StompSession session, Throwable exception) {

        CloudServerConnection.log.error("WebSocket transport error", exception);
        // Runs for every transport error; repeated errors don't stack attempts, because reconnect
        // admits one caller at a time through its reconnecting flag.
        owner.reconnect(host, port, username, password, secure, projectName, useToken);
    }

}
