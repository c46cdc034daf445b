package imagestudio;

import com.torlelin.device.ios.profile.ProvisionProfileUtils;
import com.torlelin.imagestudio.ErrorReporter;

import imagestudio.actions.StudioAction;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Imports an iOS developer profile: the provisioning profile, the signing key (p12) and its
 * password, chosen by the user, are installed for signing.
 */
public final class ImportIosDeveloperProfileAction extends StudioAction {
	private static final long serialVersionUID = 1L;
	private static final ImportIosDeveloperProfileAction instance = new ImportIosDeveloperProfileAction();

	private ImportIosDeveloperProfileAction() {
		super(Messages.getString("importIosDeveloperProfile.Dialog.title"), "ImportIosDeveloperProfileAction");
	}

	public static ImportIosDeveloperProfileAction getInstance() {
		return instance;
	}

	@Override
	public void performAction(ActionEvent event) {
		String title = Messages.getString("importIosDeveloperProfile.Dialog.title");
		File profile = choose(title + ": provisioning profile", "Provisioning profile", "mobileprovision");
		if (profile == null) {
			return;
		}
		File signingKey = choose(title + ": signing key", "Signing key", "p12");
		if (signingKey == null) {
			return;
		}
		JPasswordField password = new JPasswordField();
		if (JOptionPane.showConfirmDialog(null, password, "Password of " + signingKey.getName(),
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		try {
			ProvisionProfileUtils.importProfile(profile, signingKey, new String(password.getPassword()));
			JOptionPane.showMessageDialog(null, "The developer profile was imported.", title, JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
	}

	private static File choose(String title, String description, String extension) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
		return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
