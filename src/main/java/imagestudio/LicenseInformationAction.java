package imagestudio;

import com.torlelin.License.LicenseManager;
import com.torlelin.licenseutil.LicenseInfo;

import imagestudio.actions.StudioAction;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Shows the licence state: the product version, whether a licence is active and the features
 * that it grants.
 */
public final class LicenseInformationAction extends StudioAction {
	private static final long serialVersionUID = 1L;
	private static final LicenseInformationAction instance = new LicenseInformationAction();

	private LicenseInformationAction() {
		super(Messages.getString("license.Information.Action.text"), "LicenseInformationAction");
	}

	public static LicenseInformationAction getInstance() {
		return instance;
	}

	@Override
	public void performAction(ActionEvent event) {
		LicenseManager manager = LicenseManager.getInstance();
		StringBuilder text = new StringBuilder();
		text.append("Version: ").append(LicenseInfo.getInstance().getProductVersion()).append('\n');
		if (manager.active) {
			text.append("License: active\nFeatures: ").append(manager.getAllFeatures());
		} else {
			text.append("License: not licensed");
		}
		JOptionPane.showMessageDialog(null, text.toString(), Messages.getString("license.Information.Action.text"),
				JOptionPane.INFORMATION_MESSAGE);
	}
}
