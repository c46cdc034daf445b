package imagestudio.app.widget.infra;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/** A studio table whose rows are striped: every second unselected row is drawn a little darker. */
public class StyledTable extends BaseTable {

	private static final long serialVersionUID = 1L;

	private static final Color STRIPE = new Color(0xF2F2F2);

	/** The renderer of the striped rows. */
	public static final TableCellRenderer defaultRenderer = new DefaultTableCellRenderer() {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isSelected) {
				c.setBackground(row % 2 == 1 ? STRIPE : table.getBackground());
			}
			return c;
		}
	};

	public StyledTable() {
		setDefaultRenderer(Object.class, defaultRenderer);
	}
}
