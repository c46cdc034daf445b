/*
 * Starts a recording off the event thread and closes its progress dialog afterwards. The
 * constructor reads the device selection on the calling thread, so the background step and done
 * both use that snapshot rather than the live combo. The background step first waits for any
 * selected device that is not a Windows Phone, then asks RecordManager to start from the panel.
 * done disposes the dialog and brings the device's window to the front.
 */
package com.torlelin.recorder;

import imagestudio.ProgressDialog;
import imagestudio.RecordingPanel;
import imagestudio.actions.ActionRunner2;
import imagestudio.model.DeviceState;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public final class LaunchRecordingWorker extends SwingWorker<DeviceState, Void> {
    
    private ProgressDialog dialog;
    private Object selectedItem;
    private RecordingPanel panel;
    private RecordManager manager;

    public LaunchRecordingWorker(RecordManager recordManager, ProgressDialog progressDialog,
            RecordingPanel recPanel) {
        this.manager  = recordManager;
        this.dialog = progressDialog;
        this.panel = recPanel;
        this.selectedItem = panel.deviceCombo.getSelectedItem();
    }
    
    private DeviceState performStart() {
        DeviceState deviceState = null;
        try {
            if (selectedItem != null && selectedItem instanceof AbstractDevice
                    && !(selectedItem instanceof WindowsPhoneDevice)) {
                AbstractDevice device = (AbstractDevice)selectedItem;
                // If the device is not ready within 10 seconds, a further 5-second pause follows,
                // and the start is then tried anyway.
                if (!ActionRunner2.waitForDevice(device, 10000)) {
                    Thread.sleep(5000);
                }
            }
            // Any exception from the start is logged, and the result is then null.
            deviceState = manager.startFromPanel(this.panel);
        } catch (Exception e) {
            Logger.getLogger(LaunchRecordingWorker.class).warn("Starting the recording failed", e);
        }
        return deviceState;
    }

    protected final void done() {
        this.dialog.dispose();
        super.done();
        // Windows Phone devices are included here, although the readiness wait skipped them.
        if (selectedItem != null && selectedItem instanceof AbstractDevice) {
            AbstractDevice device = (AbstractDevice)selectedItem;
            if (device.getDeviceWindow() != null) {
                device.getDeviceWindow().toFront();
            }
        }
    }

    @Override
    protected final DeviceState doInBackground() {
        return performStart();
    }


}
