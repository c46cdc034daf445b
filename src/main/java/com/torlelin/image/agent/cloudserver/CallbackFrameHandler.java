/*
 * Relays each STOMP frame received on a subscription to a MessageCallback, requesting String as
 * the payload type from the session's converter.
 */
package com.torlelin.image.agent.cloudserver;

import java.lang.reflect.Type;

import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;

class CallbackFrameHandler implements StompFrameHandler {

    final MessageCallback callback;
    final CloudServerConnection owner;

    CallbackFrameHandler(CloudServerConnection owner, MessageCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public Type getPayloadType(StompHeaders headers) {
        return String.class;
    }

    public void handleFrame(StompHeaders headers, Object payload) {
        // Any exception thrown by the callback is not caught here.
        callback.execute(payload);
    }

}
