/*
 * Shows peers in a table under a search bar with a text query, a minimum-rank spinner and a result
 * cap, and offers a popup menu to view, message, grant group authorization to, or rank the
 * selected peers. doSearch gathers the text, the remembered sort column and order, the cap and the
 * rank into one database peer query and hands the results to the table model; the constructor runs
 * it once at the end. Clicking a column header sorts the loaded rows, and sorterChanged records
 * that column and order for the next search. The selected network and its authorization arrive
 * through setSelectedNetwork, while the message and view dialogs are supplied through setters and
 * used by the menu and double-click handlers.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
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
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.utilities.BBytes;

public class PeerPanel extends JPanel implements NetworkSelectInterface, RowSorterListener {
	
	private static final long serialVersionUID = 1L;
	private JTextField textField;
	private JTextField textMax;
	private PeerTableModel Model;
	private Main Mn;
	private JTable table;
	private JLabel lblSelected;
	private LocalNetwork CurNetwork;  //Selected network by user.
	private LocalNetworkAuthorization CurAuth; //my auth for current network.
	private NewPeerMessageDialog PeerMessageDialog;
	private SignDialogs SignDialogs;
	private ViewPeerDialog PeerDialog;
	private JSpinner spinner;
	private PeerRankDialog rankDialog;
	/**
	 * Index field name from PeerTableModel.getSortKey for the primary sort column; stays null
	 * until the user sorts, and is passed to searchPeers as it is.
	 */
	private String SortKeyWord;
	/**
	 * Remembered sort direction; searchPeers receives its negation, so an ascending header sort
	 * sends false.
	 */
	private boolean SortAsc;
	
	/**
	 * Re-fill table with peeers
	 */
	public void doSearch() {
		// Fallback cap; if textMax holds text such as "abc" or is empty, the parse throws, the
		// empty catch swallows it and 1000 is kept.
		int max = 1000;
		try {
			max = Integer.valueOf(textMax.getText());
		} catch (Exception ex) { }
		// The spinner uses an integer SpinnerNumberModel, so the cast holds and the value lies
		// between 0 and 999.
		int r = (Integer)spinner.getValue();
		QueryResultsInterface qr = Mn.getCoreDB().getDBQuery().searchPeers(textField.getText(), SortKeyWord, max, !SortAsc, r);
		// The model closes the previous result set before it takes this one.
		Model.setPeers(qr);
	}
	/**
	 * Create the panel.
	 */
	public PeerPanel(Main m) {
		Mn = m;
		Model = new PeerTableModel();
		rankDialog = new PeerRankDialog(Mn);
		// With no sort column yet, the first search sends a null sort key.
		SortKeyWord = null;
		SortAsc = true;
		setLayout(new BorderLayout(0, 0));
		JSplitPane splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);
		JPanel panel = new JPanel();
		splitPane.setLeftComponent(panel);
		// Two columns, the second growing; row 0 holds the group label and the update button, row
		// 1 the search controls.
		panel.setLayout(new MigLayout("", "[][grow]", "[][][]"));
		
		JLabel lblSel = new JLabel("Selected group:");
		panel.add(lblSel, "cell 0 0");
		
		lblSelected = new JLabel("none");
		panel.add(lblSelected, "flowx,cell 1 0,growx");
		
		JButton btnUpdatePeersNow = new JButton("Update Peers Now");
		panel.add(btnUpdatePeersNow, "cell 1 0,alignx right");
		btnUpdatePeersNow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Mn.getCoreUser().updatePeers(Updater.DEFAULT_PRIORITY);
			}
		});
		
		JLabel lblSearch = new JLabel("Search");
		panel.add(lblSearch, "cell 0 1,alignx trailing");
		
		textField = new JTextField();
		panel.add(textField, "flowx,cell 1 1,growx");
		textField.setColumns(10);
		JLabel lblMinPeerRank = new JLabel("Min peer rank");
		panel.add(lblMinPeerRank, "cell 1 1");
		// Minimum rank starts at 5, ranges from 0 to 999 and steps by 1.
		SpinnerModel model = new SpinnerNumberModel(5, 0, 999, 1);
		spinner = new JSpinner(model);
		panel.add(spinner, "cell 1 1");
		
		JLabel lblMax = new JLabel("Max results");
		panel.add(lblMax, "cell 1 1");
		
		textMax = new JTextField("1000");
		textMax.setColumns(6);
		panel.add(textMax, "cell 1 1");
		JButton btnSearch = new JButton("Search");
		panel.add(btnSearch, "cell 1 1");
		btnSearch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				doSearch();
			}
		});
		
		JScrollPane scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);
		
		table = new JTable(Model);
		// Columns 3 and 4 hold dates and get the date renderer.
		Model.insertDateRenerer(table);
		// The sorter reorders only the rows already loaded; the listener below carries the choice
		// into later database searches.
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().addRowSorterListener(this); //so searches use the selected sort column and order.
		
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setFillsViewportHeight(true);
		table.addMouseListener(new MouseListener() {			
			@Override
			public void mouseReleased(MouseEvent arg0) {
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// On a double-click, rowAtPoint gives -1 for a point below the last row, which the
				// viewport-filling table can receive, so such clicks open nothing.
				if (e.getClickCount() > 1) {
					int row = table.rowAtPoint(new Point(e.getX(), e.getY()));					
					if (row >= 0)
						openPeer(row);
				}
			}
		});
		
		scrollPane.setViewportView(table);
		
		SignDialogs = new SignDialogs(Mn, table);
		
		JPopupMenu mnu = new JPopupMenu();
		JMenuItem view = new JMenuItem("View");
		mnu.add(view);
		view.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					// This is a view index; openPeer converts it to a model index.
					int r = table.getSelectedRow();
					openPeer(r);
				}
			}
		});
		JMenuItem pmsg = new JMenuItem("Send Private Message");
		pmsg.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					// Sorting reorders the view, so the row must be converted before reading the
					// model.
					r = table.convertRowIndexToModel(r);
					LocalPeer peer = Model.getPeer(r);
					// getPeer returns null for a row past the end of the current results.
					if (peer != null) 
						PeerMessageDialog.showDialog(peer.getPeer().getIdentity(), peer.getPeer().getNickSig(), null, "");
				}
			}
		});
		mnu.add(pmsg);
		
		JMenuItem sgn = new JMenuItem("Grant Group Authorization");
		mnu.add(sgn);
		sgn.addActionListener(new ActionListener() {
			//Create authorization
			@Override
			public void actionPerformed(ActionEvent arg0) {
				//is peer selected, and do we have authorization for the group?
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPeer peer = Model.getPeer(r);
					if (CurAuth != null) {//allow this.
						// The authorization and the peer are handed over before sign() is called.
						SignDialogs.setCurAuth(CurAuth);
						SignDialogs.setPeer(peer);
						SignDialogs.sign();
					} else {//not authorized.
						JOptionPane.showMessageDialog(table, "You are not authorized to grant access.", "Not Authorized", JOptionPane.WARNING_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(table, "Select a peer first.", "No peer selected", JOptionPane.WARNING_MESSAGE);
				}				
			}
		});
		
		JMenuItem rnk = new JMenuItem("Set Rank");
		mnu.add(rnk);
		rnk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					// Handles a multi-row selection, collecting each selected peer's identity in
					// view order for one rank dialog.
					int[] selr = table.getSelectedRows();
					List<BBytes> plst = new LinkedList<>();
					for (int i = 0; i < selr.length; i++) {
						int r = selr[i];
						r = table.convertRowIndexToModel(r);
						LocalPeer peer = Model.getPeer(r);
						plst.add(peer.getPeer().getIdentity());
					}
					rankDialog.showDialog(plst);					
				} else {
					JOptionPane.showMessageDialog(table, "Select a peer first.", "No peer selected", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		table.setComponentPopupMenu(mnu);
		
		// Fills the table on creation using the defaults: cap 1000, rank 5, no sort key.
		doSearch();
	}
	
	/**
	 * Takes a view row index, converts it to the model index and shows the peer if one exists
	 * there.
	 */
	private void openPeer(int r) {
		r = table.convertRowIndexToModel(r);					
		LocalPeer peer = Model.getPeer(r);
		if (peer != null) 
			PeerDialog.showPeer(peer);
	}
	@Override
	public void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		// auth may be null; the Grant menu item then shows the not-authorized warning.
		CurNetwork = network;
		CurAuth = auth;
		lblSelected.setText(CurNetwork.getNetwork().getTitleSig());
	}

	public NewPeerMessageDialog getPeerMessageDialog() {
		return PeerMessageDialog;
	}

	public void setPeerMessageDialog(NewPeerMessageDialog peerMessageDialog) {
		PeerMessageDialog = peerMessageDialog;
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

	@Override
	public void sorterChanged(RowSorterEvent e) {
		// Only the first sort key is used; an empty list leaves the previous key and direction in
		// place.
		List<? extends RowSorter.SortKey> sl = e.getSource().getSortKeys();
		if (sl.size() > 0) {
			RowSorter.SortKey sk = sl.get(0);
			// The key's column is a model index, mapped to an index field name; no search runs
			// here, so the change takes effect on the next search.
			SortKeyWord = Model.getSortKey(sk.getColumn());
			SortAsc = sk.getSortOrder().equals(SortOrder.ASCENDING);
		}		
	}
}
