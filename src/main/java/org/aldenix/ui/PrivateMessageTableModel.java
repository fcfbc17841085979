/*
 * Backs the message table with the results of a public-post query. Each of the seven columns is
 * read from the field map that the query results give for a row, and getSortKey maps the same
 * columns to index field names so the panel can pass a sort order back into a search. The Opened
 * set holds model row indexes that should be drawn as opened. It is filled when a row's stored
 * opened flag is read during rendering, or explicitly through setOpened. Loading a new result set
 * closes the old one, forgets the opened rows and redraws the whole table.
 */
package org.aldenix.ui;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalPublicPost;

public class PrivateMessageTableModel extends AbstractTableModel implements
		OpenedInterface {

	private static final long serialVersionUID = 1L;
	/**
	 * Current query results, or null until setPrivateMessages is first called; while it is null,
	 * every row lookup returns null and the table shows no rows.
	 */
	private QueryResultsInterface PublicPosts;
	/**
	 * Model (not view) row indexes drawn as opened; the indexes only make sense for the current
	 * PublicPosts.
	 */
	private HashSet<Integer> Opened;

	/**
	 * Follows the same column order as getValueAt, so a header click on column 3 maps to the
	 * subject field; columns outside 0 to 6 give null.
	 */
	public String getSortKey(int col){
		if(col == 0)
			return DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR;
		if(col == 1)
			return DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK;
		if(col == 2)
			return DataBaseLuceneIndexer.PUBLIC_POST_TOPEER_STR;
		if(col == 3)
			return DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR;
		if(col == 4)
			return DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR;
		if(col == 5)
			return DataBaseLuceneIndexer.PUBLIC_POST_CDATE;
		if(col == 6)
			return DataBaseLuceneIndexer.PUBLIC_POST_DATE;
		return null;
	}
	
	public PrivateMessageTableModel() {
		super();
		Opened = new HashSet<Integer>();
	}

	/**
	 * The array length sets the column count, and its positions must line up with getColumnClass,
	 * getSortKey and getValueAt.
	 */
	private String[] Columnnames = { "From","Peer Rank", "To","Subject", "Group", "Date Created",
			"Date Received" };

	@Override
	public String getColumnName(int col) {
		return Columnnames[col];
	}

	@Override
	public Class getColumnClass(int col) {
		// Peer rank is typed Integer so the table sorter compares it numerically; columns 5 and 6
		// are Dates for the date renderer.
		if(col == 1)
			return Integer.class;
		if (col == 5 || col == 6)
			return Date.class;
		return String.class;
	}

	/**
	 * Columns 0 to 4 get the opened-aware renderer and columns 5 and 6 get the date renderer; each
	 * one is handed this model so it can ask isOpened.
	 */
	public void insertDateRenderer(JTable t) {
		OpenedCellRenderer.insertOpenedIntoTable(t, 0, this);
		OpenedCellRenderer.insertOpenedIntoTable(t, 1, this);
		OpenedCellRenderer.insertOpenedIntoTable(t, 2, this);
		OpenedCellRenderer.insertOpenedIntoTable(t, 3, this);
		OpenedCellRenderer.insertOpenedIntoTable(t, 4, this);
		DateRenderer.insertDateIntoTable(t, 5, this);
		DateRenderer.insertDateIntoTable(t, 6, this);
	}

	@Override
	public int getColumnCount() {
		return Columnnames.length;
	}

	@Override
	public synchronized int getRowCount() {
		if (PublicPosts != null)
			return PublicPosts.size();
		return 0;
	}

	public synchronized LocalPublicPost getPrivateMessage(int r) {
		// Yields null when nothing is loaded or when r is at or past the end of the results.
		if (PublicPosts != null && r < PublicPosts.size()) {
			return (LocalPublicPost) PublicPosts.get(r);
		}
		return null;
	}

	public synchronized Map<String, Object> getTableFields(int r) {
		if (PublicPosts != null && r < PublicPosts.size()) {
			return PublicPosts.getTableFields(r);
		}
		return null;
	}

	public synchronized void setOpened(int r) {
		Opened.add(r);
		// Repaints only this row, so its renderers pick up the new opened state.
		this.fireTableRowsUpdated(r, r);
	}

	@Override
	public Object getValueAt(int r, int c) {
		Map<String, Object> m = getTableFields(r);
		if (m != null) {
			// Rows whose stored flag is already true are added to Opened lazily, as they are
			// rendered, rather than when the results are loaded.
			Boolean b = (Boolean) m.get(DataBaseLuceneIndexer.PUBLIC_POST_OPENED);
			if (b.booleanValue() == true)
				Opened.add(r);
			if (c == 0)
				return m.get(DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR);
			if (c == 1)
				return m.get(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK);
			if (c == 2)
				return m.get(DataBaseLuceneIndexer.PUBLIC_POST_TOPEER_STR);
			if (c == 3)
				return m.get(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR);
			if (c == 4)
				return m.get(DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR);
			if (c == 5)
				return m.get(DataBaseLuceneIndexer.PUBLIC_POST_CDATE);
			if (c == 6)
				return m.get(DataBaseLuceneIndexer.PUBLIC_POST_DATE);
		}
		return null;
	}

	public synchronized void setPrivateMessages(QueryResultsInterface l) {
		// The previous results are closed before they are replaced, so each result set is closed
		// once when it is swapped out.
		if (PublicPosts != null)
			PublicPosts.Close();
		// Old row indexes would point at unrelated rows in the new results, so they are dropped.
		Opened.clear();
		PublicPosts = l;
		this.fireTableDataChanged();
	}

	@Override
	public boolean isOpened(int row) {
		return Opened.contains(row);
	}
}
