package imagestudio;

import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;

import imagestudio.model.AppSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the objects extracted from a screen, each with a box to keep it, for saving into the open
 * zone (domain). The dialog is modal; after it closes, isConfirmed() tells whether OK was chosen.
 */
public class ExtractObjectsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final int KEEP = 0, IMAGE = 1, NAME = 2;

	private final ArrayList<ImageObject> objects;
	private final DefaultTableModel model;
	private final ImageDomain domain;
	private boolean confirmed = false;
	private boolean cancelled = true;

	public ExtractObjectsDialog(ArrayList<ImageObject> objects) {
		super(owner(), "Extract Objects", ModalityType.APPLICATION_MODAL);
		this.objects = objects;
		this.domain = AppSettings.getInstance().currentDomain;
		model = new DefaultTableModel(new Object[] { "Keep", "Image", "Name" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int column) {
				return column == KEEP ? Boolean.class : column == IMAGE ? ImageIcon.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == KEEP;
			}
		};
		int rowHeight = 16;
		for (ImageObject object : objects) {
			ImageIcon icon = object.getImage() == null ? null : new ImageIcon(object.getImage());
			if (icon != null) {
				rowHeight = Math.max(rowHeight, Math.min(icon.getIconHeight(), 64));
			}
			model.addRow(new Object[] { Boolean.TRUE, icon, object.getName() });
		}
		JTable table = new JTable(model);
		table.setRowHeight(rowHeight);

		JLabel zoneLabel = new JLabel("Zone: " + (domain == null ? "(none open)" : domain.getName()));
		zoneLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		JButton ok = new JButton("OK");
		ok.setEnabled(domain != null);
		ok.addActionListener(e -> close(true));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(zoneLabel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getOwner());
	}

	private static Window owner() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	private void close(boolean ok) {
		confirmed = ok;
		cancelled = !ok;
		dispose();
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** The zone the objects are saved into: the one open in the studio. */
	public ImageDomain getDomain() {
		return domain;
	}

	/** The objects whose box is ticked. */
	public ArrayList<ImageObject> getSelectedObjects() {
		ArrayList<ImageObject> selected = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) {
			if (Boolean.TRUE.equals(model.getValueAt(row, KEEP))) {
				selected.add(objects.get(row));
			}
		}
		return selected;
	}
}
