/*
 * Buffers properties per session ID and applies them on flushSession. The owning controller's
 * setPropertyInt receives them in insertion order, and the session is then forgotten.
 * addSessionProperty creates a session's buffer on first use.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;

class SessionPropertyStore {
    private LinkedHashMap<String, SessionProperties> sessions;
    final Controller controller;

    SessionPropertyStore(Controller controller) {
        this.controller = controller;
        sessions = new LinkedHashMap<>();
    }

    private SessionProperties findSession(String sessionId) {
        if (sessions.containsKey(sessionId)) {
            return sessions.get(sessionId);
        }
        return null;
    }

    public void addSessionProperty(String sessionId, String key, String value) {
        if (!sessions.containsKey(sessionId)) {
            sessions.put(sessionId, new SessionProperties(this));
        }
        sessions.get(sessionId).addProperty(key, value);
    }

    final void flushSession(String sessionId) {
        SessionProperties session = findSession(sessionId);
        // Flushing an unknown or already flushed session does nothing.
        if (session == null) {
            return;
        }
        // One fresh status object is passed to every setPropertyInt call of this flush.
        CommandStatus bag = new CommandStatus();
        for (String key : session.getPropertyNames()) {
            controller.setPropertyInt(bag, key, session.getValue(key), false);
        }
        // Removal comes after the loop, so a second flush of the same ID does nothing until new
        // properties are added.
        sessions.remove(sessionId);
    }

}
