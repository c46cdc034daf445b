/*
 * Listens on the shared event bus for device marker events and, on macOS, brings the application
 * to the front when it is not already frontmost.
 */
package com.torlelin.image.agent.controller.listener;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.appsetup.AppProcessHelper;
import com.torlelin.image.agent.device.DeviceMarker;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.EventBus2;
import com.torlelin.utils.MacAppUtils;
import com.torlelin.utils.OsUtils2;
import com.google.common.eventbus.Subscribe;

public class DeviceEventListener {

    /**
     * Registers in the constructor, so creating an instance is enough to start receiving events.
     */
    public DeviceEventListener() {
        EventBus2.register(this);
    }
    @Subscribe
    public void onEvent(DeviceMarker deviceMarker) {
        // Skipped when the application manager is in use, when not on macOS, or when the to-front
        // behaviour is disabled in configuration.
        if (!AppConfig.useApplicationManager && OsUtils2.isMacOs() &&
            !ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.MAC_TOFRONT_DISABLE)) {
            if (!MacAppUtils.isFrontMostApp(AppConfig.pname)) {
                MacAppUtils.openTarget("./" + AppProcessHelper.getDefaultAppName());
            }
        }
    }
}
