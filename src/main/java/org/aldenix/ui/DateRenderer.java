/*
 * A table cell renderer that shows Date values as their toString text. It keeps the look the
 * OpenedCellRenderer parent gives from the row's opened state.
 */
package org.aldenix.ui;

import java.awt.Component;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class DateRenderer extends OpenedCellRenderer {

	private static final long serialVersionUID = 1L;
	
	public DateRenderer(OpenedInterface opened) {
		super(opened);
	}

	/**
	 * colidx is an index in the table's column model, so this should run before the user moves
	 * columns.
	 */
	public static void insertDateIntoTable(JTable table,int colidx,OpenedInterface opened)
	{
		TableColumn col=table.getColumnModel().getColumn(colidx);
		col.setCellRenderer(new DateRenderer(opened));
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value,boolean isselected,boolean hasfocus,int row,int col)
	{
		Component c=super.getTableCellRendererComponent(table, value, isselected, hasfocus, row, col);
		// Only Date values drawn into a JLabel have their text replaced; any other value or
		// component keeps what the parent rendered.
		if(value instanceof Date&&JLabel.class.isAssignableFrom(c.getClass()))
		{
			Date d=(Date)value;
			JLabel jl=(JLabel)c;
			jl.setText(d.toString());
		}
		return c;
	}

}
