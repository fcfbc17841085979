/*
 * Backs the peer table with a closable query result, showing nickname, introduction, rank,
 * creation date and received date for each row. Rows are fetched by index from the result on
 * demand; setPeers closes the old result, stores the new one and notifies the table. getSortKey
 * translates a column index into the index field the database sorts on, so its order must match
 * ColumnNames and getValueAt.
 */
package org.aldenix.ui;

import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalPeer;

public class PeerTableModel extends AbstractTableModel implements OpenedInterface {

	private static final long serialVersionUID = 1L;
	private QueryResultsInterface Peers;
	private String [] ColumnNames = {"Nickname", "Introduction", "Rank", "Date Created", "Date Received"};
	public String getSortKey(int col) { //this will return the SortWord which can be understood by the index.
		if (col == 0)
			return DataBaseLuceneIndexer.PEER_NICKNAME_STR;
		else if (col == 1)
			return DataBaseLuceneIndexer.PEER_INTRO_STR;
		else if (col == 2)
			return DataBaseLuceneIndexer.PEER_RANK;
		else if (col == 3)
			return DataBaseLuceneIndexer.PEER_CDATE;
		else if (col == 4)
			return DataBaseLuceneIndexer.PEER_DATE;
		// Any column outside 0 to 4 yields null, the same as no sort key.
		return null;
	}
	@Override
	public String getColumnName(int col) {		
		return ColumnNames[col];
	}
	/**
	 * Rank as Integer and the dates as Date let the row sorter compare them as values rather than
	 * as text.
	 */
	@Override
	public Class getColumnClass(int col) {
		//rank
		if (col == 2)
			return Integer.class;
		//Date.class
		else if (col == 3 || col == 4)
			return Date.class;
		return String.class;
	}
	/**
	 * Both date columns get the renderer, with this model passed in as its OpenedInterface.
	 */
	public void insertDateRenerer(JTable t) {
		DateRenderer.insertDateIntoTable(t, 3, this);
		DateRenderer.insertDateIntoTable(t, 4, this);
	}
	@Override
	public int getColumnCount() {
		return ColumnNames.length;
	}
	@Override
	synchronized public int getRowCount() {
		if (Peers != null)
			return Peers.size();
		return 0;
	}
	synchronized public LocalPeer getPeer(int r) {
		// A row at or beyond the result size returns null instead of reading the result.
		if (Peers != null && r < Peers.size()) {
			return (LocalPeer)Peers.get(r);
		}
		return null;
	}
	@Override
	public Object getValueAt(int r, int c) {
		LocalPeer lp = getPeer(r);
		// A missing peer makes every cell of that row null.
		if (lp != null) {
			if (c == 0)
				return lp.getPeer().getNickSig();
			else if (c == 1)
				return lp.getPeer().getIntroduction();
			else if (c == 2)
				return lp.getRank();
			else if (c == 3)
				return lp.getPeer().getRDate();
			else if (c == 4)
				return lp.getLocalDate();		
		}
		return null;
	}
	public synchronized void setPeers(QueryResultsInterface p) {
		// Closes the old result before dropping it; a null p leaves the table empty, since
		// getRowCount then returns 0.
		if (Peers != null)
			Peers.Close();
		Peers = p;
		fireTableDataChanged();
	}
	@Override
	public boolean isOpened(int row) {
		return true;
	}

	
}
