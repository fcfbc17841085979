/*
 * Backs the public post table with a QueryResultsInterface result and reads each cell from the
 * field map the result returns for a row, not from the post object. It also tracks which model
 * rows count as opened: rows the panel marks through setOpened, and rows whose stored opened flag
 * is true when a cell is read. The renderers installed by insertDateRenderer can then show those
 * rows differently. Replacing the result closes the old one and clears the opened set, because
 * those indices referred to the old rows.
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

public class PublicPostTableModel extends AbstractTableModel implements OpenedInterface {

	private static final long serialVersionUID = 1L;
	private QueryResultsInterface PublicPosts;
	private HashSet<Integer> Opened;
	

	private String[] Columnnames = new String[] {
		"Creator",
		"Peer Rank",
		"Subject",
		"Group",
		"Date Created",
		"Date Received",
	};
	
	/**
	 * Column order here must match Columnnames and getValueAt. For example, column 4 maps to the
	 * creation-date field, and any column outside 0 to 5 returns null.
	 */
	public String getSortKey(int col) {
		if (col == 0) return DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR;
		if (col == 1) return DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK;
		if (col == 2) return DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR;
		if (col == 3) return DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR;
		if (col == 4) return DataBaseLuceneIndexer.PUBLIC_POST_CDATE;
		if (col == 5) return DataBaseLuceneIndexer.PUBLIC_POST_DATE;
		
		return null;
	}
	
	public PublicPostTableModel() {
		Opened = new HashSet<Integer>();
	}
	
	@Override
	public String getColumnName(int col) {
		return Columnnames[col];
	}
	
	/**
	 * Declaring Integer and Date lets the auto-created row sorter order rank and dates by value
	 * instead of as text.
	 */
	@Override
	public Class getColumnClass(int col) {
		if (col == 1) {
			return Integer.class;
		}
		if (col == 4) {
			return Date.class;
		}
		if (col == 5) {
			return Date.class;
		}
		return String.class;
	}
	
	/**
	 * Columns 0 to 3 get the opened-aware renderer and the two date columns get the date renderer.
	 * Each renderer is handed this model so it can query isOpened.
	 */
	public void insertDateRenderer(JTable t) {
		OpenedCellRenderer.insertOpenedIntoTable(t, 0, this);
		OpenedCellRenderer.insertOpenedIntoTable(t, 1, this);
		OpenedCellRenderer.insertOpenedIntoTable(t, 2, this);
		OpenedCellRenderer.insertOpenedIntoTable(t, 3, this);
		DateRenderer.insertDateIntoTable(t, 4, this);
		DateRenderer.insertDateIntoTable(t, 5, this);
	}
	
	public int getColumnCount() {
		return Columnnames.length;
	}
	
	@Override
	public synchronized int getRowCount() {
		if (PublicPosts != null ) {
			return (PublicPosts.size());
		}
		return 0;
	}
	
	public synchronized LocalPublicPost getPublicPost(int r) {
		// An index at or past the result size returns null instead of failing, and the panel's
		// actions check for that.
		if (PublicPosts != null && r < PublicPosts.size()) {
			return (LocalPublicPost)PublicPosts.get(r); 
		}
		return null;
	}
	
	public synchronized Map<String, Object> getTableFields(int r) {
		if (PublicPosts != null && r < PublicPosts.size()) {
			return PublicPosts.getTableFields(r);
		}
		return null;
	}
	
	/**
	 * The row is added even if it is already present, and the update event makes the renderers
	 * repaint just that row.
	 */
	public void setOpened(int r) {
		Opened.add(r);
		fireTableRowsUpdated(r, r);
	}
    
    @Override
    public Object getValueAt(int r, int c) {
    	Map<String, Object> m = getTableFields(r);
    	if (m != null) {
    		// Reading any cell records a stored opened flag. isOpened therefore reflects the
    		// database only for rows that have been rendered.
    		if ((Boolean)m.get(DataBaseLuceneIndexer.PUBLIC_POST_OPENED)) {
    			Opened.add(r);
    		}
    		if (c == 0) {
    			return m.get(DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR);
    		} else if (c == 1) {
    			return m.get(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK);
    		} else if (c == 2) {
    			return m.get(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR);
    		} else if (c == 3) {
    			return m.get(DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR);
    		} else if (c == 4) {
    			return m.get(DataBaseLuceneIndexer.PUBLIC_POST_CDATE);
    		} else if (c == 5) {
    			return m.get(DataBaseLuceneIndexer.PUBLIC_POST_DATE);
    		}
    	}
    	return null;
    }
    
    /**
     * Synchronized with the row readers, so a result is never closed while getRowCount or
     * getPublicPost is using it.
     */
    public synchronized void setPublicPosts(QueryResultsInterface l) {
		if (PublicPosts != null) {
			PublicPosts.Close();
		}
    	PublicPosts = l;
    	Opened.clear();
		fireTableDataChanged();
	}
    
    @Override
    public boolean isOpened(int row) {
    	return Opened.contains(row);
    }
}
