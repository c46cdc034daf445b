package imagestudio.model;

import com.torlelin.image.ImageDomain;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The zones (domains) of the open project as a table: name and number of objects.
 */
public final class DomainTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final DomainTableModel instance = new DomainTableModel();

	private static final String[] COLUMNS = { "Zone", "Objects" };

	private DomainTableModel() {
	}

	public static DomainTableModel getInstance() {
		return instance;
	}

	private static List<ImageDomain> domains() {
		return DomainRepository.getInstance().getDomains();
	}

	@Override
	public int getRowCount() {
		return domains().size();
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
		List<ImageDomain> domains = domains();
		if (row >= domains.size()) {
			return null;
		}
		ImageDomain domain = domains.get(row);
		return column == 0 ? domain.getName() : Integer.valueOf(domain.getAllObjects().size());
	}
}
