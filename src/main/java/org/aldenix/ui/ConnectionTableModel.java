/*
 * A table model for connections with nickname, bytes received and bytes sent columns. It gets
 * connection updates as an EventInterface listener and changes its list on the Swing event thread.
 * An update adds a new connection, and one whose isOk is false is removed. It ignores every other
 * event.
 */
package org.aldenix.ui;

import java.awt.EventQueue;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.core.EventInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Peer;

public class ConnectionTableModel extends AbstractTableModel implements EventInterface,OpenedInterface{

	private static final long serialVersionUID = 1L;
	private List<ConnectionUpdateInterface> ConnectionList;
	public ConnectionTableModel() {
		super();
		// LinkedList lookups and removals go through equals, so two update objects that are equal
		// count as one row.
		ConnectionList=new LinkedList<ConnectionUpdateInterface>();
	}
	
	private String[] Columnnames=new String[]{"Nickname","Bytes In","Bytes Out"};
	
	public void insertRenderer(JTable table)
	{
		// Columns 1 and 2 hold byte counts, shown through the file-size renderer and reported as
		// Long by getColumnClass.
		FileSizeRenderer.insertFileSizeIntoTable(table, 1, this);
		FileSizeRenderer.insertFileSizeIntoTable(table, 2, this);
	}
	
	@Override
	public String getColumnName(int col) {
		return Columnnames[col];
	}
	@SuppressWarnings({
		"rawtypes",
		"unchecked"
	})
	@Override
	public Class getColumnClass(int col)
	{
		if(col==1||col==2) return Long.class;
		return String.class;
		
	}
	@Override
	public int getColumnCount() {
		return Columnnames.length;
	}

	@Override
	public synchronized int getRowCount() {
		return ConnectionList.size();
	}


	@Override
	public synchronized Object getValueAt(int row, int col) {
		// The row index must be in 0 until getRowCount, or the list throws.
		ConnectionUpdateInterface update=ConnectionList.get(row);
		if(update!=null)
		{
			if(col==0) return update.getPeer().getNickSig();
			if(col==1) return update.getBytesReceived();
			if(col==2) return update.getBytesSent();
		}
		// A null entry, or a column outside 0 to 2, gives an empty cell.
		return null;
	}

	@Override
	public void newPostReceived(LocalPost post) {}
	@Override
	public void newPublicPostReceived(LocalPublicPost post) {}
	@Override
	public void newNetworkReceived(LocalNetwork network) {}
	@Override
	public void newNetworkAuthReceived(LocalNetworkAuthorization auth) {}
	@Override
	public void newPeerReceived(LocalPeer peer) {}
	@Override
	public void newFileDownloaded(FileReference filelist) {}
	@Override
	public void downloadFailed(Object dig) {}

	@Override
	public synchronized void connectionEvent(final ConnectionUpdateInterface connectionUpdate)
	{
		final ConnectionUpdateInterface con=connectionUpdate;
		// The list change runs later on the event thread, after this synchronized method returns.
		// The lock therefore guards only the enqueue, not the list change itself.
		EventQueue.invokeLater(new Runnable(){ 
			public void run(){
				// A connection is added before the isOk check, so one that is no longer ok is
				// added and removed in the same step and never stays listed.
				if(!ConnectionList.contains(con)) ConnectionList.add(con);
				if(!con.isOk()) ConnectionList.remove(con);
				fireTableDataChanged();
			}});
	}

	@Override
	public void connectionFailure(Peer peer) {}

	@Override
	public boolean isOpened(int row) {
		// Every row reports opened, so the renderers given this model draw each row the same way.
		return true;
	}

	
}
