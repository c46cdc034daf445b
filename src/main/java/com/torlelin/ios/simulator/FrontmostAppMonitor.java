package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppNotification;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Follows the notification file that the SpringBoard hook of a simulator appends to: one JSON
 * object a line, with the fields of an {@link AppNotification}. Each notification goes to the
 * listeners; the last application that came to the foreground is the frontmost one.
 */
public class FrontmostAppMonitor implements AutoCloseable {
    private static final Logger log = Logger.getLogger(FrontmostAppMonitor.class);
    private static final long POLL_INTERVAL_MS = 200;

    private final String udid;
    private final String filePath;
    private final Set<Consumer<AppNotification>> listeners = new CopyOnWriteArraySet<>();
    private final Gson gson = new Gson();
    private final Thread reader;
    private volatile boolean running = true;
    private volatile AppNotification frontmost;

    public FrontmostAppMonitor(String udid, String filePath) {
        this.udid = udid;
        this.filePath = filePath;
        this.reader = new Thread(this::follow, "Frontmost app monitor " + udid);
        reader.setDaemon(true);
        reader.start();
    }

    public void addListener(Consumer<AppNotification> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<AppNotification> listener) {
        listeners.remove(listener);
    }

    public AppNotification getFrontmostApplication() {
        return frontmost;
    }

    private void follow() {
        long position = 0;
        StringBuilder partial = new StringBuilder();
        while (running) {
            try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
                if (file.length() < position) {
                    // The file was written anew: start from its beginning.
                    position = 0;
                    partial.setLength(0);
                }
                if (file.length() > position) {
                    byte[] bytes = new byte[(int) (file.length() - position)];
                    file.seek(position);
                    file.readFully(bytes);
                    position += bytes.length;
                    partial.append(new String(bytes, StandardCharsets.UTF_8));
                    int newline;
                    while ((newline = partial.indexOf("\n")) >= 0) {
                        String line = partial.substring(0, newline).trim();
                        partial.delete(0, newline + 1);
                        if (!line.isEmpty()) {
                            onLine(line);
                        }
                    }
                }
            } catch (IOException e) {
                log.trace("Simulator " + udid + " - notification file " + filePath + " is not readable yet", e);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void onLine(String line) {
        AppNotification notification;
        try {
            notification = gson.fromJson(line, AppNotification.class);
        } catch (JsonParseException e) {
            log.warn("Simulator " + udid + " - unreadable application notification: " + line, e);
            return;
        }
        if (notification == null || notification.bundleId == null || notification.foreground == null) {
            return;
        }
        if (notification.isForeground()) {
            frontmost = notification;
        }
        for (Consumer<AppNotification> listener : listeners) {
            listener.accept(notification);
        }
    }

    @Override
    public void close() {
        running = false;
        reader.interrupt();
    }
}
