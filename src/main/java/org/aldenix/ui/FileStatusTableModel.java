package org.aldenix.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.aldenix.db.so.FileStatus;
import org.aldenix.filehandler.FileStatusEventInterface;

/**
 * Table model to display file transfer status in table
 * 
 *
 */
public class FileStatusTableModel extends AbstractTableModel implements FileStatusEventInterface, OpenedInterface {
	/** Serialization class version  */
	private static final long serialVersionUID = 1L;

	/** Application logger */
	public static final Logger Log = Logger.getLogger(FileStatusTableModel.class.getName());

	/** File status list */
	private HashMap<File,FileStatus> StatusList;

	/** List of files in the list */
	private List<File> Files;

	/** Main application class */
	private Main main;

	/** Names for the columns in the table */
	private String[] Columnnames = new String[] {
			"File", "Digest", "Progress", "Pieces downloaded", "Pieces known", "Total pieces", "Size", "Priority", "Date Started"
	};

	/**
	 * Standard constructor
	 * 
	 * @param mainApp Main application class
	 */
	public FileStatusTableModel(Main mainApp) {
		// Statuses are added through fireStatusEvent, so rows appear only after the event queue
		// runs; right after construction the table still shows zero rows.
		main=mainApp;
		StatusList = new HashMap<File,FileStatus>();
		Files = new LinkedList<File>();

		// add existing files
		List<FileStatus> fl = main.getCoreDB().getFileStatusList();
		for(FileStatus f : fl) {
			fireStatusEvent(f);
		}
	}

	/**
	 * Insert progress bar cell renderer in specified table column 
	 * 
	 * @param t Table to use
	 */
	public void insertProgressIntoTable(JTable t) {
		// Index 2 must stay the "Progress" column, the only one whose values are FileStatus
		// objects.
		TableColumn col = t.getColumnModel().getColumn(2);
		col.setCellRenderer(new ProgressCellRenderer());
	}

	/**
	 * Progress bar renderer
	 *
	 */
	public class ProgressCellRenderer extends JProgressBar implements TableCellRenderer {
		/** Serialization class version  */
		private static final long serialVersionUID = 1L;

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			if(value instanceof FileStatus) {
				FileStatus status = (FileStatus)value;
				Log.info(new StringBuilder("File status: ").append(status.getNumberPartsPresent()).append(" / ").append(status.getNumberParts()).toString());
				// A total of zero parts means the size is not yet known, so the bar runs
				// indeterminate instead of using a maximum of zero.
				if(status.getNumberParts()==0) {
					setIndeterminate(true);
				} else {
					// Counts are clamped to the int range before the cast so it cannot wrap to a
					// negative number.
					int total = (int) Math.min(status.getNumberParts(), Integer.MAX_VALUE);
					int progress = (int) Math.min(status.getNumberPartsPresent(), Integer.MAX_VALUE);
					setMaximum(total);
					// Capped at the total, so a present count above it still shows a full bar.
					setValue(Math.min(progress, total));
					setIndeterminate(false);
				}

				return this;
			}

			// Only column 2 supplies FileStatus values; any other value gets no component.
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int col) {
		return Columnnames[col];
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override
	public Class getColumnClass(int col) {
		// These classes must agree with getValueAt: column 2 yields the FileStatus for the
		// renderer, and priority (7) is returned as text.
		if(col==2)
			return FileStatus.class;

		if(col==3 || col==4 || col==5 || col==6) {
			return Long.class;
		}

		if(col==8) {
			return Date.class;
		}

		return String.class;
	}

	/**
	 * Add "date started" and file size renderers to the specified table.
	 * 
	 * @param t Table to add the renderers to
	 */
	public void insertDateRenderer(JTable t) {
		// Indices 8 and 6 are the "Date Started" and "Size" columns.
		DateRenderer.insertDateIntoTable(t, 8, this);
		FileSizeRenderer.insertFileSizeIntoTable(t, 6, this);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return Columnnames.length;
	}

	/**
	 * Remove the specified file from the table
	 * 
	 * @param f File to remove
	 */
	public synchronized void removeFile(File f) {
		Files.remove(f);
		StatusList.remove(f);
		// Unlike removeStatus, this also asks the file handler to remove the file itself.
		main.getFileHandler().removeFile(f);
		fireTableDataChanged();
	}

	/**
	 * Remove the specified file's status information from the table
	 * 
	 * @param f File to remove
	 */
	public synchronized void removeStatus(File f) {
		Files.remove(f);
		StatusList.remove(f);
		// Only the status is cleared in the file handler; the file itself is not removed.
		main.getFileHandler().clearFileStatus(f);
		fireTableDataChanged();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public synchronized int getRowCount() {
		return Files.size();
	}

	/**
	 * Return file status at specified row.  Synchronized since data can change. 
	 * 
	 * @param r Row to get info for
	 * @return File status at specified row
	 */
	public synchronized FileStatus getFileStatus(int r) {
		// The check runs under the lock because rows may be removed between getRowCount and this
		// call; a missing row yields null.
		if(r < Files.size()) {
			File f = Files.get(r);
			return StatusList.get(f);
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int r, int c) {
		FileStatus s = getFileStatus(r);

		if(s!=null) {
			if(c==0) {
				return s.getFile().getPath();
			}
			if(c==1) {
				// Shows only the first 10 characters of the digest text, so that text must be at
				// least 10 long.
				return s.getCompleteDigest().toString().substring(0, 10);
			}
			if(c==2) {
				return s;
			}
			if(c==3) {
				return s.getNumberPartsPresent();
			}
			if(c==4) {
				return s.getPiecePostsFound();
			}
			if(c==5) {
				return s.getNumberParts();
			}
			if(c==6) {
				return s.getTotalFileSize();
			}
			if(c==7) {
				return Long.toString(s.getPriority());
			}
			if(c==8) {
				return s.getRequestDate();
			}
		}

		return null;
	}

	/**
	 * Find current index of specified file
	 * 
	 * @param fs File to find
	 * @return Index in table of the specified file, or -1 if not present
	 */
	private int findCurrentIndex(File fs) {
		int idx = Files.indexOf(fs);

		if(idx!=-1) {
			return idx;
		}

		return -1;
	}

	/**
	 * Add new/updated status to table
	 * 
	 * @param fs New/updated status
	 */
	private synchronized void handleStatusEvent(FileStatus fs) {
		// A newer status for the same file replaces the old one in place.
		StatusList.put(fs.getFile(), fs);

		int oldidx = findCurrentIndex(fs.getFile());
		int oldsize = getRowCount();

		// New files are appended, so existing rows keep their indices; an index or size change
		// therefore means a new row.
		if(!Files.contains(fs.getFile()))
			Files.add(fs.getFile());

		int newidx = findCurrentIndex(fs.getFile());
		int newsize = getRowCount();

		if(oldidx!=newidx || oldsize!=newsize) {
			fireTableDataChanged();
		} else {
			if(newidx<newsize)
				fireTableRowsUpdated(newidx, newidx);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.aldenix.filehandler.FileStatusEventInterface#fireStatusEvent(org.aldenix.db.so.FileStatus)
	 */
	@Override
	public synchronized void fireStatusEvent(FileStatus nfs) {
		// Model changes and table events happen on the event thread, whatever thread reports the
		// status.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				handleStatusEvent(nfs);
			}
		});
	}

	/**
	 * Remove any status entries for completed files
	 */
	public synchronized void removeCompleted() {
		// Removal goes through the iterator so the list can shrink while it is being walked.
		Iterator<File> i = Files.iterator();
		while(i.hasNext()) {
			File f = i.next();
			FileStatus fs = StatusList.get(f);
			// A status with zero parts also counts as complete here, because 0 never exceeds the
			// present count.
			if(fs!=null && fs.getNumberParts()<=fs.getNumberPartsPresent()) {
				StatusList.remove(f);
				i.remove();
			}
		}

		fireTableDataChanged();
	}
	
	/* (non-Javadoc)
	 * @see org.aldenix.ui.OpenedInterface#isOpened(int)
	 */
	@Override
	public boolean isOpened(int row) {
		// assume everything is opened
		return true;
	}
}
