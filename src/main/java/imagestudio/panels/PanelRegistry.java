package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * The devices panel of the studio: its table shows the registry's devices with their
 * multiplier role; the selected row is the default device.
 */
public final class PanelRegistry {
	private static final PanelRegistry instance = new PanelRegistry();

	private static final String[] COLUMNS = { "Device", "Role" };

	private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return devices().size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			List<AbstractDevice> devices = devices();
			if (row >= devices.size()) {
				return null;
			}
			AbstractDevice device = devices.get(row);
			return column == 0 ? device.getDeviceInfo().getName() : device.role;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	private int selectedRow = -1;

	private PanelRegistry() {
	}

	public static PanelRegistry getInstance() {
		return instance;
	}

	private static List<AbstractDevice> devices() {
		List<AbstractDevice> all = DeviceRegistry.getInstance().devices;
		synchronized (all) {
			return new ArrayList<>(all);
		}
	}

	public TableModel getModel() {
		return model;
	}

	public synchronized void setSelectedRow(int row) {
		this.selectedRow = row;
	}

	/**
	 * The name of the selected device, else of the only device, else null.
	 */
	public synchronized String getDefaultDeviceName() {
		List<AbstractDevice> devices = devices();
		if (selectedRow >= 0 && selectedRow < devices.size()) {
			return devices.get(selectedRow).getDeviceInfo().getName();
		}
		return devices.size() == 1 ? devices.get(0).getDeviceInfo().getName() : null;
	}
}
