/*
 * Presents network authorizations, held as a closable query result, as rows of a Swing table. In
 * normal mode it reports six columns, from group title through received date. In Simple mode it
 * reports two: the group's creator, looked up through the database interface, and the group title.
 * setNetworkAuths swaps in new results, closing the old ones, and tells the table to reload; row
 * access is synchronized with that swap.
 */
package org.aldenix.ui;

import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.NetworkAuthorization;

public class NetworkAuthTableModel extends AbstractTableModel implements OpenedInterface {

	private static final long						serialVersionUID	= 1L;
	/**
	 * Null until setNetworkAuths is called, and the model reports zero rows until then.
	 */
	private QueryResultsInterface					NetworkAuths;
	private DataBaseCoreInterface 					CoreDB;
	/**
	 * When true, only the first two columns are reported and they get their own headings.
	 */
	private boolean									Simple;
	
	public NetworkAuthTableModel(DataBaseCoreInterface db) {
		CoreDB = db;
	}
	
	private String[] Columnnames = new String[] { "Group","Peer","Authority", "Granted by", "Date Created", "Date Received"};
	
	@Override
	public String getColumnName(int col) { 
		if(Simple)
		{
			if(col == 0)
				return "Creator";
			if(col==1)
				return "Your Groups";
		}
		return Columnnames[col]; 
	}
	
	@Override
	public Class getColumnClass(int col) {
		// Columns 4 and 5 carry Date values, so insertDateRenderer can attach date renderers to
		// them.
		if(col==4 || col == 5)
		{
			return Date.class;
		}
		return String.class;
	}
	
	public void insertDateRenderer(JTable t)
	{
		DateRenderer.insertDateIntoTable(t, 4, this);
		DateRenderer.insertDateIntoTable(t, 5, this);
	}

	@Override
	public int getColumnCount() {
		if(Simple)
			return 2;
		return Columnnames.length;
	}

	@Override
	public synchronized int getRowCount() {
		if (NetworkAuths != null) {
			return NetworkAuths.size();
		}
		return 0;
	}
	
	public synchronized LocalNetworkAuthorization getNetworkAuth(int r) {
		// A row past the end gives null, which getValueAt passes on as a null cell; every element
		// is cast to LocalNetworkAuthorization.
		if (NetworkAuths != null && r < NetworkAuths.size()) {
			return (LocalNetworkAuthorization)NetworkAuths.get(r);
		}
		return null;
	}

	@Override
	public Object getValueAt(int r, int c) {
		LocalNetworkAuthorization ln = getNetworkAuth(r);
		if (ln != null) {
			if(Simple)
			{
				if(c==0)
				{
					// Each call in Simple mode does a database lookup, resolving the
					// authorization's network id to its LocalNetwork.
					LocalNetwork net = CoreDB.getLocalNetwork(ln.getNetworkAuthorization().getNetworkId());
					return net.getCreator();
				}
				if(c==1)
				{
					return ln.getNetworkTitle();
				}
			}
			if (c == 0) {
				return ln.getNetworkTitle();
			}
			if (c == 1) {
				return ln.getPeerNickSig();
			}
			if (c == 2) {
				// A sign authority other than these three constants fails every later column
				// check, and the cell is null.
				int auth = ln.getNetworkAuthorization().getSignAuthority();
				if (auth == NetworkAuthorization.NOSIGN) {
					return "Cannot sign";
				}
				if (auth == NetworkAuthorization.CANSIGN) {
					return "Can sign";
				}
				if (auth == NetworkAuthorization.CANGIVESIGNAUTH) {
					return "Can give signing auth";
				}
			}
			if (c == 3) {
				return ln.getSignerNickSig();
			}
			if (c == 4) {
				return ln.getNetworkAuthorization().getRDate();
			}
			if (c == 5) {
				return ln.getLocalDate();
			}
		}
		return null;
	}

	public synchronized void setNetworkAuths(QueryResultsInterface l) {
		// The model owns the results it holds: the previous set is closed before the new one
		// replaces it.
		if (NetworkAuths != null) {
			NetworkAuths.Close();
		}
		NetworkAuths = l;
		fireTableDataChanged();
	}

	public boolean isSimple() {
		return Simple;
	}

	public void setSimple(boolean simple) {
		Simple = simple;
	}

	@Override
	public boolean isOpened(int row) {
		// Every row is reported as opened.
		return true;
	}
	
}
