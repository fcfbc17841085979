/*
 * Presents one group's subscribers as rows of a JTable, reading each row lazily from a query
 * result set that it holds and closes when replaced. The column classes, the column names and
 * getValueAt share one index scheme, and the two Date columns get the date renderer.
 */
package org.aldenix.ui;

import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalSubscribe;

/**
 * Table model over the subscribers of one group, as LocalSubscribe rows.
 */
public class SubscriptionTableModel extends AbstractTableModel implements OpenedInterface {

	private static final long serialVersionUID = 1L;
	private QueryResultsInterface Subscriptions;

	private String[] Columnnames = new String[] { "Subscriber", "Group", "Peer Rank", "Marked bad", "Files", "Date Created", "Date Received"};

	@Override
	public String getColumnName(int col) {
		return Columnnames[col];
	}

	@Override
	public Class getColumnClass(int col) {
		// Typed columns let JTable sort and render the rank and the file count as numbers and the
		// marked-bad flag as a check box; these indexes must match Columnnames.
		if (col == 2 || col == 4) {
			return Long.class;
		}
		if (col == 3) {
			return Boolean.class;
		}
		if (col == 5 || col == 6) {
			return Date.class;
		}
		return String.class;
	}

	public void insertDateRenderer(JTable t)
	{
		DateRenderer.insertDateIntoTable(t, 5, this);
		DateRenderer.insertDateIntoTable(t, 6, this);
	}

	@Override
	public int getColumnCount() {
		return Columnnames.length;
	}

	@Override
	public synchronized int getRowCount() {
		if (Subscriptions != null) {
			return Subscriptions.size();
		}
		return 0;
	}

	public synchronized LocalSubscribe getSubscription(int r) {
		// A row past the end gives null, and getValueAt then returns null for every column of that
		// row.
		if (Subscriptions != null && r < Subscriptions.size()) {
			return (LocalSubscribe)Subscriptions.get(r);
		}
		return null;
	}

	@Override
	public Object getValueAt(int r, int c) {
		LocalSubscribe ls = getSubscription(r);
		if (ls != null) {
			if (c == 0) {
				return ls.getCreator();
			}
			if (c == 1) {
				return ls.getNetworkName();
			}
			if (c == 2) {
				return ls.getPeerRank();
			}
			if (c == 3) {
				return ls.isMarkedBad();
			}
			if (c == 4) {
				return ls.getNumberOfFiles();
			}
			if (c == 5) {
				return ls.getSubscription().getRDate();
			}
			if (c == 6) {
				return ls.getLocalDate();
			}
		}
		return null;
	}

	/**
	 * The model owns the results and closes the previous set when replaced.
	 */
	public synchronized void setSubscriptions(QueryResultsInterface l) {
		if (Subscriptions != null) {
			Subscriptions.Close();
		}
		Subscriptions = l;
		fireTableDataChanged();
	}

	/**
	 * Every row counts as opened, so the opened renderer shows subscriptions in plain type.
	 */
	@Override
	public boolean isOpened(int row) {
		return true;
	}
}
