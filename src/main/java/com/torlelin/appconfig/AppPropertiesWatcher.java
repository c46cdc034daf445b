/*
 * Keeps the in-memory settings in step with app.properties. It runs as a daemon thread that blocks
 * on a WatchService for the configuration folder and marks the shared flag when the file is
 * created or modified. A daemon Timer runs ReloadTask every second and reloads only when the flag
 * is set, so a burst of events leads to one reload per tick. An I/O failure or an interrupt ends
 * the loop and cancels the timer, after which no more reloads happen.
 */
package com.torlelin.appconfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

class AppPropertiesWatcher extends Thread {
    /**
     * Set here on file events and cleared by ReloadTask with compareAndSet, so a change seen
     * during a reload is kept for the next tick.
     */
    AtomicBoolean changed = new AtomicBoolean(false);
    final AppConfiguration configuration;

    AppPropertiesWatcher(AppConfiguration configuration) {
        super("Configuration properties reader");
        this.configuration = configuration;
        // As a daemon, the thread does not keep the JVM running.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        Timer timer = new Timer("AppPropReadTimer", true);
        // The first check runs one second after start, then once every second.
        timer.scheduleAtFixedRate(new ReloadTask(this), 1000L, 1000L);
        File file = new File(AppConfiguration.getConfigurationFile(), "app.properties");
        // A WatchService registers folders, not single files, so the parent folder is watched and
        // events are filtered by file name below.
        Path dir = file.getParentFile().toPath();

        try {
            WatchService watcher = dir.getFileSystem().newWatchService();
            Throwable ex = null;

            try {
                dir.register(watcher, new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE});
                while (true) {
                    // Blocks until events arrive. An interrupt from AppConfiguration.stop surfaces
                    // here as InterruptedException.
                    WatchKey key = watcher.take();
                    synchronized (configuration.propertiesLock) {
                        for (WatchEvent<?> event : key.pollEvents()) {
                            // OVERFLOW events carry no usable file name and are skipped, as are
                            // events for any other file in the folder.
                            if (!event.kind().equals(StandardWatchEventKinds.OVERFLOW) && ((Path) event.context()).getFileName().toString().equals(file.getName())) {
                                try {
                                    this.changed.set(true);
                                } catch (Exception e) {
                                    AppConfiguration._log.error("Can't read app.properties", e);
                                }
                            }
                        }

                        // Without reset the key stops delivering events, and the loop would block
                        // forever.
                        key.reset();
                    }
                }
            } catch (Throwable t) {
                ex = t;
                throw t;
            } finally {
                if (watcher != null) {
                    if (ex != null) {
                        try {
                            watcher.close();
                        } catch (Throwable t) {
                            ex.addSuppressed(t);
                        }
                    } else {
                        watcher.close();
                    }
                }
            }
        } catch (IOException e) {
            AppConfiguration._log.error("Unexpected error on PropertiesReader: ", e);
            timer.cancel();
        } catch (InterruptedException e) {
            AppConfiguration._log.error("Unexpected interruption on PropertiesReader: ", e);
            this.configuration.readerThread = null;
            timer.cancel();
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }

    }
}
