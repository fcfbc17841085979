/*
 * Lists the saved search queries of the current network as a one-column table of query names. The
 * list is reloaded from the core database after each save, delete or network change. Until
 * setSelectedNetwork has run, the list stays null and the table shows no rows.
 */
package org.aldenix.ui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.SearchQuery;

public class QueryTableModel extends AbstractTableModel implements NetworkSelectInterface {

	private static final long serialVersionUID = 1L;
	private Main Mn;
	private List<SearchQuery> Queries;
	private LocalNetwork CurNetwork;
	
	public QueryTableModel(Main m) {
		Mn = m;
	}
	
	/**
	 * Queries without a network are not saved. The reload uses the saved query's own network,
	 * which can differ from CurNetwork.
	 */
	public synchronized void saveSearchQuery(SearchQuery s) {
		if (s.Network != null) {
			Mn.getCoreDB().saveSearchQuery(s);
			Queries = Mn.getCoreDB().getSearchQuerys(s.Network);
			fireTableDataChanged();
		}
	}
	
	/**
	 * r indexes the current list in model order. After deleting, the list is refreshed through
	 * setSelectedNetwork, and only if a network has been selected.
	 */
	public synchronized void deleteSearchQuery(int r) {
		if (Queries != null) {
			SearchQuery sq = Queries.get(r);
			if (sq != null) {
				Mn.getCoreDB().deleteSearchQuery(sq);
				if (CurNetwork != null) {
					setSelectedNetwork(CurNetwork, null);
				}
			}
		}
	}
	
	@Override
	public String getColumnName(int c) {
		return "Queries";
	}
	
	@Override
	public int getColumnCount() {
		return 1;
	}
	
	@Override
	public synchronized int getRowCount() {
		if (Queries != null) {
			return Queries.size();
		}
		return 0;
	}
	
	public synchronized SearchQuery getSearchQuery(int r) {
		if (Queries != null && r < Queries.size()) {
			return Queries.get(r);
		}
		return null;
	}
	
    
    @Override
    public Object getValueAt(int r, int c) {
    	SearchQuery s = getSearchQuery(r);
    	if (s != null) {
    		return s.QueryName;
    	}
    	return null;
    }

	@Override
	public synchronized void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		CurNetwork = network;
		// Queries are looked up by the network's signature digest, the same key used for s.Network
		// when saving.
		Queries = Mn.getCoreDB().getSearchQuerys(network.getNetwork().getSignature().getDigest());
		fireTableDataChanged();
	}
    

}
