/*
 * Serves a group query result as table rows. The full view has four columns, while the simple view
 * has one column showing only the title. setNetworks swaps in a new result set and closes the old
 * one. Row count and row lookup synchronize on the model, as setNetworks does, so each of them
 * sees one result set at a time.
 */
package org.aldenix.ui;

import javax.swing.table.AbstractTableModel;

import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;

public class NetworkTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private QueryResultsInterface Networks;
	private boolean SimpleMode;

	private String[] Columnnames = { "Title", "Description", "Creator",
			"Your Authorization" };

	public String getColumnName(int col) {
		if (SimpleMode)
			return "Groups";
		return Columnnames[col];
	}

	/**
	 * Index order must match Columnnames; in simple mode the one column is the title.
	 */
	public String getSortKey(int col) {
		// Maps a column to the index field it sorts on; for example, column 2 gives the creator
		// field, and columns above 3 give null.
		if (SimpleMode || col == 0)
			return DataBaseLuceneIndexer.NETWORK_TITLE_STR;
		if (col == 1)
			return DataBaseLuceneIndexer.NETWORK_DESCRIPTION_STR;
		if (col == 2)
			return DataBaseLuceneIndexer.NETWORK_CREATOR_STR;
		if (col == 3)
			return DataBaseLuceneIndexer.NETWORK_AUTH;
		return null;
	}

	public Class getColumnClass(int col) {
		return String.class;
	}

	public int getColumnCount() {
		if (SimpleMode)
			return 1;
		return Columnnames.length;
	}

	public synchronized int getRowCount() {
		if (Networks != null) {
			return Networks.size();
		}
		return 0;
	}

	public synchronized LocalNetwork getNetwork(int r) {
		// Rows at or past the result size give null, which getValueAt and the panel's handlers
		// treat as no row.
		if (Networks == null || r >= Networks.size())
			return null;
		return (LocalNetwork) Networks.get(r);
	}

	public Object getValueAt(int r, int c) {
		LocalNetwork ln = getNetwork(r);
		if (ln != null) {
			if (SimpleMode) {
				return ln.getNetwork().getTitleSig();
			}
			Network n = ln.getNetwork();
			if (c == 0)
				return n.getTitleSig();
			if (c == 1)
				return n.getDescription();
			if (c == 2)
				return ln.getCreator();
			if (c == 3) {
				// An unauthorized row shows an empty cell, and an authorization level other than
				// the three below gives null.
				if (!ln.isAuthorized())
					return "";
				if (ln.getAuthorization() == NetworkAuthorization.NOSIGN)
					return "Authorized";
				if (ln.getAuthorization() == NetworkAuthorization.CANSIGN)
					return "Grant Authorized";
				if (ln.getAuthorization() == NetworkAuthorization.CANGIVESIGNAUTH)
					return "Super Authorized";
			}
		}
		return null;

	}

	public synchronized void setNetworks(QueryResultsInterface lst) {
		if (Networks != null) {
			Networks.Close();
		}
		Networks = lst;
		// Fires a full data change so the table reads the row count and cells again.
		this.fireTableDataChanged();
	}

	public boolean isSimpleMode() {
		return SimpleMode;
	}

	public void setSimpleMode(boolean simpleMode) {
		SimpleMode = simpleMode;
	}

}
