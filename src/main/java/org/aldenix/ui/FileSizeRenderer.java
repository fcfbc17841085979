package org.aldenix.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.aldenix.utilities.HumReadFileSize;

/**
 * A Cell Renderer that converts values that relate to
 * file sizes
 *
 */
public class FileSizeRenderer extends OpenedCellRenderer
{
	private static final long serialVersionUID = 1L;

	public FileSizeRenderer(OpenedInterface o)
	{	//This shouldn't really need anything
		super(o);
	}
	/**
	 * Inserts this renderer onto the given column in the given table
	 * @param t
	 * @param colidx
	 */
	static public void insertFileSizeIntoTable(JTable t, int colidx, OpenedInterface o)
	{
		// colidx indexes the table's column model, and a value out of range throws from getColumn.
		TableColumn col = t.getColumnModel().getColumn(colidx);
		FileSizeRenderer f = new FileSizeRenderer(o);
		col.setCellRenderer(f);
	}
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isselected, boolean hasfocus, int row, int col) 
	{
		Component c = super.getTableCellRendererComponent(table, value, isselected, hasfocus, row, col);
		// Only Long values are rewritten, and only when the parent returned a JLabel. Every other
		// value keeps the parent's rendering.
		if(value instanceof Long && JLabel.class.isAssignableFrom(c.getClass()))
		{
			Long d = (Long)value;
			JLabel jl = (JLabel)c;
			
			jl.setText(HumReadFileSize.fileSize(d));
		}
		return c;
	}
}
