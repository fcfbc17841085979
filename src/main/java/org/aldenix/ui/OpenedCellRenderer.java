package org.aldenix.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a cell in bold while its row is not yet opened, and plain once it is.
 */
public class OpenedCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private OpenedInterface Opened;

	public OpenedCellRenderer(OpenedInterface o) {
		Opened = o;
	}

	public static void insertOpenedIntoTable(JTable t, int colidx, OpenedInterface o)
	{
		TableColumn col = t.getColumnModel().getColumn(colidx);
		col.setCellRenderer(new OpenedCellRenderer(o));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isselected, boolean hasfocus, int row, int col)
	{
		Component c = super.getTableCellRendererComponent(table, value, isselected, hasfocus, row, col);
		// The models keep the opened state by model row, and the tables sort.
		boolean opened = Opened.isOpened(table.convertRowIndexToModel(row));
		c.setFont(c.getFont().deriveFont(opened ? Font.PLAIN : Font.BOLD));
		return c;
	}
}
