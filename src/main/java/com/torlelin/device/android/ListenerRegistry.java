/*
 * Keeps a duplicate-free list of ForwardListeners and broadcasts progress and finish events to
 * them. After close, register adds nothing and returns false until reopen is called. close
 * notifies the current listeners but leaves them registered.
 */
package com.torlelin.device.android;

import com.torlelin.device.ForwardListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {
    /**
     * A copy-on-write list lets forEach run outside the lock while other threads register or
     * unregister.
     */
    private final List<ForwardListener> listeners = new CopyOnWriteArrayList<ForwardListener>();
    private boolean alive = true;


    public boolean register(ForwardListener listener) {
        synchronized (this) {
            if (alive) {
                // Duplicates are detected by equals and skipped.
                if (!listeners.contains(listener))
                    listeners.add(listener);
            }
            return alive;
        }
    }

    public void unregister(ForwardListener listener) {
        listeners.remove(listener);
    }

    public void setOrientation(int value) {
        // A value of -1 is dropped and never broadcast.
        if (value==-1)
             return;
            
    	listeners.forEach(t -> t.onProgress(value));
    }

    public void close() {
        synchronized (this) {
            this.alive = false;
        }
        listeners.forEach(t -> t.onFinished());
    }

    public synchronized void reopen() {
        this.alive = true;
    }
}
