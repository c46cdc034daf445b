package imagestudio;

import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The application manager: the applications of the repository, with buttons to import an
 * application file and to remove the selected one.
 */
public final class ApplicationManagerDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
	private static ApplicationManagerDialog instance;

	private static final String[] COLUMNS = { "Name", "Package", "Version", "Type" };

	public final JTable table;

	private ApplicationManagerDialog() {
		super(null, false);
		setTitle("Application Manager");
		table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return AppRepository.getInstance().size();
			}

			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			@Override
			public Object getValueAt(int row, int column) {
				List<AppData> apps = AppRepository.getInstance().getApplications();
				if (row >= apps.size()) {
					return null;
				}
				AppData app = apps.get(row);
				switch (column) {
				case 0:
					return app.getDisplayName();
				case 1:
					return app.getPackageName();
				case 2:
					return app.getVersionName();
				default:
					return app.getDeviceType();
				}
			}
		});
		JButton importButton = new JButton("Import...");
		importButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				AppRepository.getInstance().importApp(file, null);
				((AbstractTableModel) table.getModel()).fireTableDataChanged();
			}
		});
		JButton removeButton = new JButton("Remove");
		removeButton.addActionListener(e -> {
			int row = table.getSelectedRow();
			if (row >= 0) {
				AppRepository.getInstance().removeApplication(row);
				((AbstractTableModel) table.getModel()).fireTableDataChanged();
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(importButton);
		buttons.add(removeButton);
		buttons.add(closeButton);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(contentBorder);
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(640, 400);
	}

	public static synchronized ApplicationManagerDialog getInstance() {
		if (instance == null) {
			AppRepository.getInstance().load();
			instance = new ApplicationManagerDialog();
		}
		return instance;
	}
}
