/*
 * A one-column table model of post template names for the selected network. setSelectedNetwork
 * loads the list from the database and remembers the network, refresh reloads it, and
 * saveNewTemplate stores a template through the core and then reloads. Each of these replaces the
 * whole list and fires a data-changed event. Access to the list is synchronized, so row counts and
 * lookups never see it half replaced.
 */
package org.aldenix.ui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.PostTemplate;

public class TemplateTableModel extends AbstractTableModel implements NetworkSelectInterface {

	private static final long serialVersionUID = 1L;
	private Main Mn;
	private List<PostTemplate> Templates;
	private LocalNetwork CurNetwork;
	private LocalNetworkAuthorization CurAuth;
	
	public TemplateTableModel(Main m){
		Mn = m;
	}
	
	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int c) {
		return "Templates";
	}

	@Override
	public synchronized int getRowCount() {
		if(Templates!=null)
			return Templates.size();
		return 0;
	}
	
	public synchronized PostTemplate getTemplate(int r){
		// A row past the end, for example after a reload shrank the list, gives null instead of
		// throwing.
		if(Templates!=null && r<Templates.size())
			return Templates.get(r);
		return null;
	}

	@Override
	public Object getValueAt(int r, int c) {
		PostTemplate p = getTemplate(r);
		if(p!=null)
			return p.getTemplateName();
		return null;
	}
	
	public synchronized void saveNewTemplate(PostTemplate t){
		// A template without a network id is silently not saved.
		if(t.getNetworkId()!=null){
			Mn.getCoreUser().addPostTemplate(t.getNetworkId(), t);
			// The list is read again from the database for the template's own network, not
			// appended to in memory.
			Templates = Mn.getCoreDB().getPostTemplates(t.getNetworkId());
			fireTableDataChanged();
		}
	}

	@Override
	public synchronized void setSelectedNetwork(LocalNetwork network,
			LocalNetworkAuthorization auth) {
		CurNetwork = network;
		CurAuth = auth;
		// Templates are looked up by the digest of the network's signature.
		Templates = Mn.getCoreDB().getPostTemplates(network.getNetwork().getSignature().getDigest());
		fireTableDataChanged();
	}

	public synchronized void refresh(){
		// Does nothing until a network has been selected.
		if(CurNetwork!=null)
			setSelectedNetwork(CurNetwork,CurAuth);
	}
	
}
