package com.torlelin.image.report;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceListener2;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;

import imagestudio.actions.StudioAction;
import imagestudio.app.controller.ApplicationController;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The dialog for previewing the screenshot for a given step.
 */
public final class ReportPreviewDialog extends JDialog implements DeviceListener2{
    /** The current image. */
    BufferedImage image = null;
    /** The original size of the image. */
    Dimension imageSize = null;
    /** The size of the dialog after it was last packed. */
    Dimension originalSize;
    /** The image's aspect ratio (width/height) */
    double aspectRatio;
    /** The content panel. */
    JPanel contentPanel;
    /** The label for the image.  */
    JLabel label;
    /** The index of the step corresponding to the preview image. */
    private int stepIndex;
    /** The screenshot resize listener */
    ComponentAdapter resizeListener;
    
    private AbstractDevice device;
    
    /**
     * Constructor.
     * @param stepIndex The index of the step corresponding to the preview image.
     * @param device The device whose screenshot is shown.
     */
    public ReportPreviewDialog(int stepIndex,AbstractDevice device) {
        super(ApplicationController.getInstance().getFrame());
        // Registered for device events here. The close listener unregisters it in windowClosed.
        DeviceRegistry.getInstance().addListener(this);
        this.device=device;
        this.stepIndex = stepIndex;
        setIconImage(StudioAction.loadIcon("/imagestudio/resources/ProductIcon_M_16x16").getImage());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(true);
        ReportStep step = (ManualReportManager.getInstance()).getEntry(stepIndex);
        // The step must hold an entry for this device's serial number, with a screenshot. The
        // close listener clears that screenshot.
        this.image = step.devices.get(device.getDeviceInfo().getSerialNumber()).getAnnotatedImage();
        imageSize = new Dimension(image.getWidth(), image.getHeight());
        // Width over height, e.g. 1080x1920 gives 0.5625.
        aspectRatio = ((double)image.getWidth()) / image.getHeight();
        label = new JLabel(new ImageIcon(image));
        
        label.setMinimumSize(imageSize);
        contentPanel = new JPanel();

        contentPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        contentPanel.add(label);
        setContentPane(contentPanel);
        pack();
        // The packed size is the baseline the resize listener compares against.
        originalSize = getSize();
        
        
        addWindowListener(new ReportPreviewCloseListener(this, stepIndex, device));
        // The resize listener ignores its first event.
        addComponentListener(resizeListener = new PreviewResizeListener(this));
        
    	double scaleFactor = 0.90;

    	try {
        	// The dialog is sized to the device's screen component when one is available. Any
        	// failure falls back to 90% of the display height at the image's aspect ratio.
        	Dimension resolution = device.getWindow().getScreenPanel().getSize();
        	setSize(resolution);
        	
        } catch (Exception e) {
        	double height = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
            // For a 1080-pixel display and ratio 0.5625 this gives 972 high and 546 wide.
            setSize((int) (height * scaleFactor * aspectRatio), (int) (height * scaleFactor));
        }    	
    }

	/**
	 * Added, removed and status-change events are ignored. Only refresh updates the dialog.
	 */
	@Override
	public void onDeviceAdded(AbstractDevice device) {
	}

	@Override
	public void onDeviceRemoved(AbstractDevice device) {
	}

	@Override
	public void onDeviceStatusChanged(AbstractDevice device, DeviceStatus deviceStatus) {
	}

	@Override
	public void onRefresh() {
		// Re-applies the title computed live by getTitle, so changes to the device name show after
		// a refresh.
		setTitle(getTitle());
	}

	@Override
	public String getTitle() {
		ReportStep step = ManualReportManager.getInstance().getEntry(stepIndex);
        int index = 0;
        String reportDialogTitle = "";
        ManualReportManager mgr = ManualReportManager.getInstance();
        // The row is found by command id, using stepIndex, and shown 1-based.
        index = mgr.tableModel.findRowByCommandId(stepIndex) + 1;
        reportDialogTitle = "Step " + index + ": " + step.getDescription() + ". Device: " + device.getDeviceInfo().getName();

        return reportDialogTitle;
	}


}
