package com.torlelin.device;

import com.torlelin.image.Snapshot;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A central repository for all notifications about snapshots received. Singleton instances of this
 * class maintain a list of all event listeners to which messages will be notified when calling
 * {@link #notifyListeners(Snapshot)}.
 *
 */
public final class ListenerRegistry {
    // The singleton instance
    private static ListenerRegistry instance = new ListenerRegistry();

    /**
     * Retrieves a reference to the singleton instance of this class.
     *
     * @return a reference to the single instance of {@link ListenerRegistry}.
     */
    public static ListenerRegistry getInstance() {
        return instance;
    }

    // The list of image listeners registered with this class
    private ConcurrentHashMap<Object, ImageListener> listeners = new ConcurrentHashMap<>();

    // Private constructor for creating the singleton instance
    private ListenerRegistry() {
    }

    /**
     * One listener per key; an equal key replaces the earlier listener. ConcurrentHashMap rejects
     * null keys and values with NullPointerException.
     */
    public void addListener(Object controller, ImageListener listener) {
        listeners.put(controller, listener);
    }

    public void removeListener(Object controller) {
        listeners.remove(controller);
    }

    /**
     * Notifies all registered listeners of a new image snapshot received.
     */
    public void notifyListeners(Snapshot snapshot) {
        ImageListener listener;

        // Iterates a weakly consistent view, so listeners added or removed meanwhile may or may
        // not be called; an exception from one listener stops the remaining ones.
        for (ImageListener listenerRemote : listeners.values()) {
            listener = listenerRemote;

            if (listener != null) {
                listener.onImageReceived(snapshot);
            }
        }
    }
}
