/*
 * Timer task run by AppPropertiesWatcher each second. It rereads app.properties only when the
 * watcher has flagged a change since the last run.
 */
package com.torlelin.appconfig;

import java.util.TimerTask;

class ReloadTask extends TimerTask {
    final AppPropertiesWatcher watcher;

    ReloadTask(AppPropertiesWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        // Checking and clearing in one atomic step means an event arriving during the reload is
        // not lost.
        if (this.watcher.changed.compareAndSet(true, false)) {
            try {
                this.watcher.configuration.loadProperties();
            } catch (Exception e) {
                AppConfiguration._log.error("Can't read app.properties", e);
            }
        }

    }
}
