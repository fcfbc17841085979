/*
 * Presents a query result set as a seven-column Swing table of posts: creator, peer rank, subject,
 * date, file name, local file and size. Rows are read from the result set by index on demand, and
 * setPosts swaps in a new set, closing the old one and telling listeners the whole table changed.
 * Row count, post lookup and replacement are synchronized on the model. getSortKey gives, for each
 * column, the index field that queries can sort by.
 */
package org.aldenix.ui;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.PostMessage;
import org.aldenix.filehandler.FileHandler;
import org.aldenix.utilities.HumReadFileSize;

public class PostTableModel  extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	
	private QueryResultsInterface Posts;
	private String [] Columnnames = {"Creator","Peer Rank","Subject","Date","File Name","Local File", "Size"};
	
	@Override
	public String getColumnName(int col) {
        return Columnnames[col];
    }
	
	/**
	 * Index order must match Columnnames. Any other column gives null, meaning no sort field.
	 */
	public String getSortKey(int col) {
		if (col == 0) return DataBaseLuceneIndexer.POST_PEERNICK_STR;
		if (col == 1) return DataBaseLuceneIndexer.POST_PEERRANK;
		if (col == 2) return DataBaseLuceneIndexer.POST_SUBJECT_STR;
		if (col == 3) return DataBaseLuceneIndexer.POST_DATE;
		if (col == 4) return DataBaseLuceneIndexer.POST_FILENAME_STR;
		if (col == 5) return DataBaseLuceneIndexer.POST_LOCAL_FILENAME_STR;
		if (col == 6) return DataBaseLuceneIndexer.POST_FILE_SIZE;
		return null;
	}
	
	/**
	 * These classes let the row sorter order peer rank as numbers and dates by time; every other
	 * column, size included, sorts as text.
	 */
	public Class getColumnClass(int col) {
		if (col == 1) {
			return Long.class;
		} else {
			if (col == 3) {
				return Date.class;
			} else {
				return String.class;					
			}
		}
	}

	@Override
	public int getColumnCount() {
		return Columnnames.length;
	}

	@Override
	public synchronized int getRowCount() {
		if (Posts != null) {
			return Posts.size();
		} else {
			return 0;
		}
	}
	
	public synchronized LocalPost getPost(int r) {
		// An index at or past the end, or a missing result set, gives null instead of an
		// exception.
		if (Posts != null && r < Posts.size()) {
			return (LocalPost)Posts.get(r);
		} else {
			return null;
		}
	}
	
	@Override
	public Object getValueAt(int r, int c) {
		LocalPost lp = getPost(r);
		if (lp != null) {
			// Posts whose message is not a PostMessage show every cell empty.
			if (lp.getPost().getMessage() instanceof PostMessage) {
				PostMessage pm = (PostMessage)lp.getPost().getMessage();
				if (c == 0) {
					return lp.getCreator();
				} else {
					if (c == 1) {
						return lp.getPeerRank();
					} else {
						if (c == 2) {
							return pm.getSubject();
						} else {
							if (c == 3) {
								return lp.getLocalDate();
							} else {
								if (c == 4) {
									return pm.getFileName();
								} else {
									if (c == 5) {
										return lp.getLocalFile();
									} else {
										if (c == 6) {
											// Size is shown only when the message's first string
											// equals the file handler's master value, and then the
											// number is formatted for reading; otherwise the cell
											// is empty.
											if (FileHandler.MASTER_VALUE.equals(pm.getString0())) {
												return HumReadFileSize.fileSize(pm.getNum1());
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	public synchronized void setPosts(QueryResultsInterface posts) {
		if (this.Posts != null) {
			// The old set is closed before being dropped, so the model owns each set it is given;
			// passing null empties the table.
			this.Posts.Close();
		}
		this.Posts = posts;
		fireTableDataChanged();
	}
}
