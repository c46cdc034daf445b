package imagestudio.app.widget.infra;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/** The base of the studio's tables: whole rows are selected, several at a time, and no grid is drawn. */
public class BaseTable extends JTable {

	private static final long serialVersionUID = 1L;

	public BaseTable() {
		setRowSelectionAllowed(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setShowGrid(false);
		setFillsViewportHeight(true);
	}
}
