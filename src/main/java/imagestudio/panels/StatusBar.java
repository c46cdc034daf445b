package imagestudio.panels;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JLabel;

/**
 * The status line of a device window: shows every status that is on at once ("In Object Spy",
 * "In non-instrumented mode", ...), in the order they were added.
 */
public class StatusBar extends JLabel {

	private static final long serialVersionUID = 1L;

	private final Set<String> statuses = new LinkedHashSet<String>();

	public synchronized void addStatus(String status) {
		if (statuses.add(status)) {
			refresh();
		}
	}

	public synchronized void removeStatus(String status) {
		if (statuses.remove(status)) {
			refresh();
		}
	}

	private void refresh() {
		setText(statuses.isEmpty() ? " " : String.join(" | ", statuses));
		repaint();
	}
}
