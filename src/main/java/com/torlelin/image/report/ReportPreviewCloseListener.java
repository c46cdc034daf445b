package com.torlelin.image.report;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the report preview panel and perform the needed deallocations,
 * namely, of the used image.
 */
final class ReportPreviewCloseListener extends WindowAdapter {
    /** The preview dialog. */
    private ReportPreviewDialog dialog;
    /** The step index in the table. */
    private int stepIndex;
    
    private AbstractDevice device;
    /**
     * Constructor.
     * @param dialog the preview dialog.
     * @param stepIndex the step index corresponding to the preview image
     * @param device the device whose screenshot is shown
     */
    ReportPreviewCloseListener(ReportPreviewDialog dialog, int stepIndex,AbstractDevice device) {
        this.dialog = dialog;
        this.stepIndex = stepIndex;
        this.device=device;
    }

    /**
     * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
     */
    @Override
	public final void windowClosed(WindowEvent evt) {
        // Drops the dialog's image reference so the screenshot memory can be reclaimed.
        dialog.image = null;
        DeviceRegistry.getInstance().removeListener(dialog);
        try {
            ReportStep step =
                ManualReportManager.getInstance().getEntry(stepIndex);
            // Afterwards the step holds no screenshot for this device. Failures, such as a missing
            // step or device entry, are ignored.
            step.devices.get(device.getDeviceInfo().getSerialNumber()).setOverlay(null);
            
        } catch (Exception e) {
            //ignore
        }
        try {
            // Removes the resize listener and this listener itself, so neither keeps a reference
            // to the dialog.
            dialog.removeComponentListener(dialog.resizeListener);
            dialog.removeWindowListener(this);
        } catch (Exception e) {
            //ignore
        }
        // Only a request for collection, made right after the image references are dropped.
        System.gc();
    }
}
