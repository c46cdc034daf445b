package imagestudio;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.imagestudio.ErrorReporter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The device manager: the devices of the registry (name, type, serial number, state), with a
 * button that opens the selected device's window.
 */
public final class DevicesDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
	private static DevicesDialog instance;

	private static final String[] COLUMNS = { "Name", "Type", "Serial Number", "State" };

	public final JTable table;

	private DevicesDialog(Frame owner, boolean modal) {
		super(owner, modal);
		setTitle("Devices");
		table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return devices().size();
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
				List<AbstractDevice> devices = devices();
				if (row >= devices.size()) {
					return null;
				}
				AbstractDevice device = devices.get(row);
				switch (column) {
				case 0:
					return device.getDeviceInfo().getName();
				case 1:
					return device.getDeviceInfo().getDeviceType();
				case 2:
					return device.getDeviceInfo().getSerialNumber();
				default:
					return device.getState();
				}
			}
		});
		JButton openButton = new JButton("Open");
		openButton.addActionListener(e -> {
			int row = table.getSelectedRow();
			List<AbstractDevice> devices = devices();
			if (row >= 0 && row < devices.size()) {
				try {
					devices.get(row).openDevice();
				} catch (Exception ex) {
					ErrorReporter.getInstance().report(ex);
				}
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(openButton);
		buttons.add(closeButton);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(contentBorder);
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(640, 400);
	}

	private static List<AbstractDevice> devices() {
		List<AbstractDevice> all = DeviceRegistry.getInstance().devices;
		synchronized (all) {
			return new ArrayList<>(all);
		}
	}

	/**
	 * The dialog, made on first use with the given owner and modality; it shows the registry's
	 * devices as they are now.
	 */
	public static synchronized DevicesDialog getInstance(Frame owner, boolean modal) {
		if (instance == null) {
			instance = new DevicesDialog(owner, modal);
		}
		((AbstractTableModel) instance.table.getModel()).fireTableDataChanged();
		return instance;
	}

	/** The dialog, made on first use without an owner and not modal. */
	public static DevicesDialog getInstance() {
		return getInstance(null, false);
	}

	/** The table of the devices. */
	public JTable getDeviceTable() {
		return table;
	}

	/** The name of the device in the selected row, or null when no row is selected. */
	public String getSelectedDeviceName() {
		int row = table.getSelectedRow();
		return row < 0 ? null : (String) table.getValueAt(row, 0);
	}
}
