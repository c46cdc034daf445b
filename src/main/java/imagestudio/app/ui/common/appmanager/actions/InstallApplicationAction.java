package imagestudio.app.ui.common.appmanager.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.utils.Dialogs;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Installs an application file (.apk or .ipa) that the user chooses on the device. The button is
 * disabled while the install runs.
 */
public class InstallApplicationAction implements Runnable {
	private final JButton button;
	private final AbstractDevice device;

	public InstallApplicationAction(JButton button, AbstractDevice device) {
		this.button = button;
		this.device = device;
	}

	@Override
	public void run() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Applications (*.apk, *.ipa)", "apk", "ipa"));
		if (chooser.showOpenDialog(button) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File file = chooser.getSelectedFile();
		button.setEnabled(false);
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				device.findPackageActivity(file.getAbsolutePath(), false, null);
				return null;
			}

			@Override
			protected void done() {
				button.setEnabled(device.isActive());
				try {
					get();
				} catch (Exception e) {
					Throwable cause = e.getCause() != null ? e.getCause() : e;
					Dialogs.showError("Failed to install " + file.getName() + ": " + cause.getMessage(), "Install Application");
				}
			}
		}.execute();
	}
}
