package imagestudio.panels;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;

import imagestudio.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.SwingWorker;

/**
 * Saves the device log to a file that the user chooses, showing a loading dialog meanwhile, and
 * then shows the file in the file explorer.
 */
public class DeviceLogActionListener implements ActionListener {
	private final AbstractDevice device;

	public DeviceLogActionListener(AbstractDevice device) {
		this.device = device;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Null means no path was chosen; then nothing is saved.
		final String path = ImageStudioHelpers.chooseLogSavePath(device);
		if (path == null) {
			return;
		}
		final ProgressDialog loadingDialog = ImageStudioHelpers.createLoadingDialog();
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				try {
					ImageStudioHelpers.writeFile(path, device.getLog());
					ImageStudioHelpers.openInExplorer(path);
				} catch (IOException ex) {
					ImageStudioHelpers.showLogError(ex);
				}
				return null;
			}

			@Override
			protected void done() {
				loadingDialog.dispose();
			}
		}.execute();
	}
}
