/*
 * A Swing panel for picking a subscribed network and managing the peers tied to it. The top strip
 * holds the selected-group label, search box, min-rank spinner and buttons that ask the updater to
 * refresh. Below it, the networks table sits on the left, and the right side splits into an
 * authorizations table above and a subscriptions table below. doSearch is the one refresh path. It
 * fills the networks table from a query built from the search text, the spinner and the last
 * column sort, then fills both peer tables for CurNetwork. Popup actions on the peer tables change
 * ranks or bad flags, then schedule a delayed doSearch.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.DataBaseLuceneIndexer;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.SubscriptionQueryResultsList;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.utilities.BBytes;

/**
 * Listens to the networks table's row sorter so a click on a column header is remembered and used
 * by the next doSearch query.
 */
public class AuthorizationPanel extends JPanel implements NetworkSelectInterface,RowSorterListener
{

	private static final long serialVersionUID = 1L;
	
	private NetworkTableModel MyNetModel;
	private NetworkAuthTableModel OtherAuths;
	private SubscriptionTableModel SubModel;
	private ViewPeerDialog PeerDialog;
	private Main Mn;
	private JTable table;
	private JTable table_1;
	private JTable subtable;
	/**
	 * The network whose authorizations and subscriptions are shown; it stays null until a row is
	 * selected or setSelectedNetwork is called, and while null doSearch leaves both peer tables
	 * untouched.
	 */
	private LocalNetwork CurNetwork;
	private JLabel lblNetwork;
	private JTextField textField;
	/**
	 * Set from outside through setMessageDialog; the "Send private message" actions dereference
	 * it, so it must be set before those menus are used.
	 */
	private NewPeerMessageDialog MessageDialog;
	private JSpinner spinner;
	/**
	 * Column key from MyNetModel.getSortKey and its direction, captured in sorterChanged; until a
	 * header is clicked they stay null and false.
	 */
	private String SortKeyWord;
	private boolean SortAsc;
	
	/**
	 * Create the panel.
	 */
	public AuthorizationPanel(final Main main) {
		Mn=main;
		
		MyNetModel=new NetworkTableModel();
		OtherAuths=new NetworkAuthTableModel(Mn.getCoreDB());
		SubModel=new SubscriptionTableModel();
		MyNetModel.setSimpleMode(true);
		setLayout(new BorderLayout(0, 0));
		
		// A vertical split whose top part is the search strip (panel_1) and bottom part is the
		// tables; with VERTICAL_SPLIT, "left" means top and "right" means bottom.
		JSplitPane splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		splitPane.setRightComponent(panel);
		panel.setLayout(new BorderLayout(0, 0));
		
		JSplitPane splitPane_1 = new JSplitPane();
		panel.add(splitPane_1, BorderLayout.CENTER);
		
		JScrollPane scrollPane = new JScrollPane();
		splitPane_1.setLeftComponent(scrollPane);
		
		table = new JTable(MyNetModel);
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setFillsViewportHeight(true);
		// The auto-created sorter exists only after setAutoCreateRowSorter(true) above, so this
		// line must come after it.
		table.getRowSorter().addRowSorterListener(this);
		
		scrollPane.setViewportView(table);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(!table.getSelectionModel().isSelectionEmpty())
				{
					int r=table.getSelectedRow();
					// The sorter may reorder rows, so the view index must be mapped to a model
					// index before looking up the network.
					r=table.convertRowIndexToModel(r);
					CurNetwork=MyNetModel.getNetwork(r);
					// Only non-null networks are passed on to the main GUI; selecting a row does
					// not itself call doSearch.
					if(CurNetwork!=null) Mn.getGui().setNewNetwork(CurNetwork);
				}
			}
		});
		
		JSplitPane splitPaneAuthSub = new JSplitPane();
		splitPaneAuthSub.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane_1.setRightComponent(splitPaneAuthSub);
		splitPane_1.setDividerLocation(200);
		
		JScrollPane scrollPaneSubs = new JScrollPane();
		splitPaneAuthSub.setRightComponent(scrollPaneSubs);
		// The authorizations table sits on top at 100 pixels and subscriptions fill the rest
		// below.
		splitPaneAuthSub.setDividerLocation(100);
		subtable = new JTable(SubModel);
		SubModel.insertDateRenderer(subtable);
		subtable.setAutoCreateRowSorter(true);
		subtable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		subtable.setShowGrid(false);
		subtable.setIntercellSpacing(new Dimension(0, 0));
		subtable.setFillsViewportHeight(true);
		
		scrollPaneSubs.setViewportView(subtable);
		
		JPopupMenu submnu=new JPopupMenu();
		
		JMenuItem subsendmessage=new JMenuItem("Send private message");
		submnu.add(subsendmessage);
		subsendmessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(!subtable.getSelectionModel().isSelectionEmpty())
				{
					// In this multi-selection table, getSelectedRow gives only the first selected
					// row, so messaging and peer viewing act on one peer even when several are
					// selected.
					int r=subtable.getSelectedRow();
					r=subtable.convertRowIndexToModel(r);
					LocalSubscribe ls=SubModel.getSubscription(r);
					if(ls!=null) MessageDialog.showDialog(ls.getSubscription().getSignature().getPeerIdentifier(), ls.getCreator(), ls.getSubscription().getNetworkID(), ls.getNetworkName());
				}
				
			}
		});
		
		JMenuItem subviewpeer=new JMenuItem("View peer info");
		submnu.add(subviewpeer);
		subviewpeer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(!subtable.getSelectionModel().isSelectionEmpty())
				{
					int r=subtable.getSelectedRow();
					r=subtable.convertRowIndexToModel(r);
					LocalSubscribe ls=SubModel.getSubscription(r);
					if(ls!=null)
					{
						// The subscription holds only the peer identifier, so the full peer is
						// looked up in the core database; when the lookup returns null, nothing is
						// shown.
						LocalPeer peer=Mn.getCoreDB().getPeer(ls.getSubscription().getSignature().getPeerIdentifier());
						// PeerDialog is set through setPeerDialog and must be set before this menu
						// is used.
						if(peer!=null) PeerDialog.showPeer(peer);
					}
				}
			}
		});
		

		JMenuItem rank=new JMenuItem("Set Peer Group Rank");
		submnu.add(rank);
		rank.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				int[] selr=subtable.getSelectedRows();

			 	if(selr.length>0)
			 	{
				 	Object[] options=new Object[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};
				 	// Offers ranks 0 to 20, with options[1], the value 1, preselected; a cancelled
				 	// dialog returns null and nothing changes.
				 	Object v=JOptionPane.showInputDialog(subtable, "Select new rank.\nHigher number means more trusted.\n", "Set Rank", JOptionPane.WARNING_MESSAGE, null, options, options[1]);	
				 	if(v!=null)
				 	{
					 	for(int c=0;c<selr.length;c++)
					 	{
					 		int r=selr[c];
					 		r=subtable.convertRowIndexToModel(r);
					 		LocalSubscribe ls=SubModel.getSubscription(r);
						 	if(ls!=null)
						 	{
						 		// The chosen option is an Integer from the array above, unboxed
						 		// and widened to the long the update call takes.
						 		long vl=(Integer)v;
						 		Mn.getCoreUser().updatePeerNetworkRank(ls.getSubscription().getNetworkID(), ls.getSubscription().getSignature().getPeerIdentifier(), vl);
						 	}
					 	}
					 	// One delayed refresh runs after all selected rows are updated, not one
					 	// per row.
					 	delayUpdate();
					}
			 	}
			}
		});

		
		JMenuItem markbad=new JMenuItem("Mark peer as bad");
		submnu.add(markbad);
		markbad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				int[] selr=subtable.getSelectedRows();
			 	if(selr.length>0)
			 	{
				 	// Only YES applies the change; NO or closing the dialog leaves every selected
				 	// peer as it was.
				 	int v=JOptionPane.showConfirmDialog(subtable, "Are you sure you want to set the selected peers as bad?\nAll peers granted access by these peers will\nalso be marked bad and all their posts will be\ndeleted!  Consider using peer rank instead if\nyou are not sure.", "Mark Bad", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);	
				 	if(v==JOptionPane.YES_OPTION)
				 	{
					 	for(int c=0;c<selr.length;c++)
					 	{
					 		int r=selr[c];
					 		r=subtable.convertRowIndexToModel(r);
					 		LocalSubscribe ls=SubModel.getSubscription(r);
						 	if(ls!=null)
						 	{
						 		Mn.getCoreUser().setBadPeer(ls.getSubscription().getNetworkID(), ls.getSubscription().getSignature().getPeerIdentifier());
						 	}
					 	}
					 	delayUpdate();
				 	}
			 	}
			}
		});

		JMenuItem markgood=new JMenuItem("Mark peer as good");
		submnu.add(markgood);
		// Unlike rank and bad marking, this runs without a confirmation dialog.
		markgood.addActionListener(new ActionListener() {			 
			public void actionPerformed(ActionEvent event) {
				int[] selr=subtable.getSelectedRows();
			 	if(selr.length>0)
			 	{
				 	for(int c=0;c<selr.length;c++)
				 	{
				 		int r=selr[c];
				 		r=subtable.convertRowIndexToModel(r);
				 		LocalSubscribe ls=SubModel.getSubscription(r);
					 	if(ls!=null)
					 	{
					 		Mn.getCoreUser().unsetBadPeer(ls.getSubscription().getNetworkID(), ls.getSubscription().getSignature().getPeerIdentifier());
					 	}
				 	}
				 	delayUpdate();
			 	}
			}
		});

		subtable.setComponentPopupMenu(submnu);
		
		JScrollPane scrollPane_1 = new JScrollPane();
		splitPaneAuthSub.setLeftComponent(scrollPane_1);
		
		table_1 = new JTable(OtherAuths);
		OtherAuths.insertDateRenderer(table_1);
		table_1.setAutoCreateRowSorter(true);
		table_1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table_1.setShowGrid(false);
		table_1.setIntercellSpacing(new Dimension(0, 0));
		table_1.setFillsViewportHeight(true);
		
		scrollPane_1.setViewportView(table_1);
		
		JPopupMenu mnu=new JPopupMenu();
		
		JMenuItem sendmessage=new JMenuItem("Send private message");
		mnu.add(sendmessage);
		sendmessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(!table_1.getSelectionModel().isSelectionEmpty())
				{
					int r=table_1.getSelectedRow();
					r=table_1.convertRowIndexToModel(r);
					LocalNetworkAuthorization auth=OtherAuths.getNetworkAuth(r);
					
					if(auth!=null) MessageDialog.showDialog(auth.getNetworkAuthorization().getPeerId(), auth.getPeerNickSig(), auth.getNetworkAuthorization().getNetworkId(),auth.getNetworkTitle());
				}
			}
		});
		
		JMenuItem viewpeer=new JMenuItem("View peer info");
		mnu.add(viewpeer);
		viewpeer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(!table_1.getSelectionModel().isSelectionEmpty())
				{
					int r=table_1.getSelectedRow();
					r=table_1.convertRowIndexToModel(r);
					LocalNetworkAuthorization auth=OtherAuths.getNetworkAuth(r);
					if(auth!=null)
					{
						LocalPeer peer=Mn.getCoreDB().getPeer(auth.getNetworkAuthorization().getSignature().getPeerIdentifier());
						if(peer!=null) PeerDialog.showPeer(peer);
					}
				}
			}
		});
		
		table_1.setComponentPopupMenu(mnu);
		
		JPanel panel_1 = new JPanel();
		splitPane.setLeftComponent(panel_1);
		// Two columns, the second growing; rows 0 and 1 each pack several components into column 1
		// through the "flowx" cells below.
		panel_1.setLayout(new MigLayout("", "[][grow]", "[][][]"));
		
		JLabel lblSelectedGroup = new JLabel("Selected group:");
		panel_1.add(lblSelectedGroup, "cell 0 0");
		
		JLabel lblSearch = new JLabel("Search");
		panel_1.add(lblSearch, "cell 0 1,alignx trailing");
		
		textField = new JTextField();
		panel_1.add(textField, "flowx,cell 1 1,growx");
		textField.setColumns(10);
		
		JLabel lblMinPeerRank = new JLabel("Min peer rank");
		panel_1.add(lblMinPeerRank, "cell 1 1");
		
		// Minimum peer rank defaults to 5, ranges 0 to 999 in steps of 1; doSearch passes it to
		// the network query.
		SpinnerModel model = new SpinnerNumberModel(5, 0, 999, 1);
		spinner = new JSpinner(model);
		panel_1.add(spinner, "cell 1 1");
		
		JButton btnSearch = new JButton("Search");
		panel_1.add(btnSearch, "cell 1 1");
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doSearch();
			}
		});
		
		lblNetwork = new JLabel("none");
		panel_1.add(lblNetwork, "flowx,cell 1 0,growx");
		
		JButton btnRefreshLists = new JButton("Update Auths");
		panel_1.add(btnRefreshLists, "cell 1 0");
		
		btnRefreshLists.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Mn.getUpdater().updateNetworkAuthsNow();
			}
		});
		
		JButton btnUpdateSubscriptions = new JButton("Update Subscriptions");
		panel_1.add(btnUpdateSubscriptions, "cell 1 0");
		
		btnUpdateSubscriptions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Mn.getUpdater().updateSubscriptionsNow();
			}
		});

		// Must come last, because doSearch reads textField and spinner, which are created just
		// above.
		doSearch();
	}
	
	/**
	 * Sleeps DataBaseLuceneIndexer.COMMITDELAY milliseconds on a new thread, then queues doSearch
	 * on the event thread; the Swing tables are only touched from that thread. If the sleep is
	 * interrupted, no refresh runs.
	 */
	private void delayUpdate()
	{
		Thread t=new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(DataBaseLuceneIndexer.COMMITDELAY);
					EventQueue.invokeLater(new Runnable(){
						@Override
						public void run() {
							doSearch();
						}});
				} catch (InterruptedException e) {
				}
			}});
		t.start();
	}
	
	public void doSearch()
	{
		// Integer.MAX_VALUE is passed as the result limit.
		int max=Integer.MAX_VALUE;
		String s=textField.getText();
		int r=(Integer)spinner.getValue();
		boolean subscribed=true;
		boolean notsubscribed=false;
		boolean ispub=true;
		boolean ispriv=true;
		// The sort direction is passed inverted, and SortKeyWord may still be null if no header
		// has been clicked yet.
		QueryResultsInterface qr=Mn.getCoreDB().getDBQuery().searchNetworks(s,SortKeyWord,subscribed,notsubscribed,ispub,ispriv,max,!SortAsc,r);
		MyNetModel.setNetworks(qr);
		if(CurNetwork!=null)
		{
			// The network's signature digest is the key for both the authorization query and the
			// subscription list.
			BBytes netid=CurNetwork.getNetwork().getSignature().getDigest();
			qr=Mn.getCoreDB().getDBQuery().queryNetworkAuths(netid);
			OtherAuths.setNetworkAuths(qr);
			
			List<LocalSubscribe> sublist=Mn.getCoreDB().getAllNetworkSubscriptions(netid);
			SubModel.setSubscriptions(new SubscriptionQueryResultsList(sublist));

		}
	}

	@Override
	public void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		CurNetwork=network;
		// A null network leaves the label showing the previous title, but doSearch still runs and
		// refreshes the networks table.
		if(CurNetwork!=null) lblNetwork.setText(CurNetwork.getNetwork().getTitleSig());
		doSearch();
	}
	
	public NewPeerMessageDialog getMessageDialog() {
		return MessageDialog;
	}

	public void setMessageDialog(NewPeerMessageDialog messageDialog) {
		MessageDialog = messageDialog;
	}

	public ViewPeerDialog getPeerDialog() {
		return PeerDialog;
	}

	public void setPeerDialog(ViewPeerDialog peerDialog) {
		PeerDialog = peerDialog;
	}

	public JSpinner getSpinner() {
		return spinner;
	}

	/**
	 * Only the primary sort key is kept; the next doSearch, not this method, applies it.
	 */
	@Override
	public void sorterChanged(RowSorterEvent e) {
		List<? extends RowSorter.SortKey> sl=e.getSource().getSortKeys();
		// An empty key list, such as after the sort is cleared, keeps the previous key and
		// direction.
		if(sl.size()>0)
		{
			RowSorter.SortKey sk=sl.get(0);
			SortKeyWord=MyNetModel.getSortKey(sk.getColumn());
			SortAsc=sk.getSortOrder().equals(SortOrder.ASCENDING);
		}
	}
}
