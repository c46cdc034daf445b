package imagestudio.panels.buttons;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;

/**
 * A button that several parties may disable, each for its own reason: it is enabled again only
 * when every reason is removed, and its tooltip tells the reasons meanwhile.
 */
public class DisablingButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final Set<String> reasons = new LinkedHashSet<String>();
	private String toolTip;

	public void addDisablingReason(String reason) {
		reasons.add(reason);
		update();
	}

	public void removeDisablingReason(String reason) {
		reasons.remove(reason);
		update();
	}

	@Override
	public void setToolTipText(String text) {
		toolTip = text;
		update();
	}

	private void update() {
		super.setEnabled(reasons.isEmpty());
		super.setToolTipText(reasons.isEmpty() ? toolTip : String.join(", ", reasons));
	}
}
