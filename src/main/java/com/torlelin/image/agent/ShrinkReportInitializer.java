/*
 * Decides once, on the first get, whether reports are shrunk, and LazyInitializer caches that
 * Boolean afterwards.
 */
package com.torlelin.image.agent;

import imagestudio.model.AppSettings;

import org.apache.commons.lang3.concurrent.LazyInitializer;

final class ShrinkReportInitializer extends LazyInitializer<Boolean>
{
    ShrinkReportInitializer(final Controller controller) {
    }
    
    // Report shrinking is on unless the setting disables it.
    @Override
    protected final Boolean initialize() {
        // Any value other than true in any case gives true, and so does a missing setting if
        // getSetting returns null, since equalsIgnoreCase(null) is false.
        return !"true".equalsIgnoreCase(AppSettings.getInstance().getSetting("disable.shrink.report"));
    }
}
