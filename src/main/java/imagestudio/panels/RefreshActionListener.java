package imagestudio.panels;

import com.torlelin.device.AbstractDevice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Refreshes the device's screen and state.
 */
public class RefreshActionListener implements ActionListener {
	private final AbstractDevice device;

	public RefreshActionListener(AbstractDevice device) {
		this.device = device;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		device.refresh();
	}
}
