package imagestudio.panels;

import imagestudio.model.DomainTableModel;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The zones panel: the zones of the open project with the number of objects in each.
 */
public class DomainPanel extends Panel {
	private static final long serialVersionUID = 1L;

	public final JTable table = new JTable(DomainTableModel.getInstance());

	public DomainPanel() {
		super("Zones");
		add(new JScrollPane(table), BorderLayout.CENTER);
	}
}
