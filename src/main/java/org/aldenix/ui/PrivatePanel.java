/*
 * Shows a panel for searching public posts and acting on them. The upper half holds the search
 * controls and the lower half a table backed by PrivateMessageTableModel. The Search button builds
 * a query from the terms, the minimum peer rank, the result limit, the hide-opened box and the
 * sort column last chosen in the table header, then hands the results to the model.
 * Double-clicking a row, or using View or Reply from the popup menu, opens the post in the message
 * dialog and marks it opened. The popup menu also offers signing group access for the post's
 * author, showing peer info and setting peer ranks. Both dialogs must be injected through
 * setDialog and setPeerDialog before those actions run.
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
import javax.swing.JCheckBox;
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
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.utilities.BBytes;

public class PrivatePanel extends JPanel implements RowSorterListener, NetworkSelectInterface{

	private static final long serialVersionUID = 1L;
	private JTextField textField;
	private JTextField textMax;
	private JTable table;
	/**
	 * Injected through setDialog; View, Reply and double-click all call it, so it must be set
	 * before the user can reach them.
	 */
	private NewPeerMessageDialog Dialog;
	private ViewPeerDialog PeerDialog;
	private PrivateMessageTableModel Model;
	private Main Mn;
	private SignDialogs SignDialogs;
	private JSpinner spinner;
	private PeerRankDialog rankDialog;
	private JCheckBox chckbxHideOpened;
	/**
	 * Index field name of the column last sorted in the table header, or null until a sort
	 * happens; it is only applied on the next Search.
	 */
	private String SortKeyWord;
	private boolean SortAsc;
	/**
	 * Last group passed to setSelectedNetwork; Grant Peer Group Access falls back to it when a
	 * post carries no network id.
	 */
	private LocalNetwork SelectedNetwork;
	private JLabel lblGroup;

	/**
	 * Create the panel.
	 */
	public PrivatePanel(Main m) {
		Mn = m;
		Model = new PrivateMessageTableModel();
		rankDialog = new PeerRankDialog(Mn);
		SortKeyWord = null;
		SortAsc = false;
		setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);

		JPanel panel = new JPanel();
		splitPane.setLeftComponent(panel);
		panel.setLayout(new MigLayout("", "[][grow]", "[][]"));

		JLabel lblSelectedGroup = new JLabel("Selected group:");
		panel.add(lblSelectedGroup, "cell 0 0");
		
		lblGroup = new JLabel("none");
		panel.add(lblGroup, "flowx,cell 1 0,growx");

		JButton btnUpdateMessages = new JButton("Update Messages");
		panel.add(btnUpdateMessages, "cell 1 0,alignx right");
		btnUpdateMessages.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Mn.getUpdater().updatePublicPostsNow();
			}
		});

		JLabel lblSearch = new JLabel("Search");
		panel.add(lblSearch, "cell 0 1,alignx trailing");

		textField = new JTextField();
		panel.add(textField, "flowx,cell 1 1,growx");
		textField.setColumns(10);
		
		JLabel lblMinPeerRank = new JLabel("Min peer rank");
		panel.add(lblMinPeerRank, "cell 1 1");
		
		// The rank filter starts at 5 and can run from 0 to 999 in steps of 1.
		SpinnerModel model = new SpinnerNumberModel(5,0,999,1);
		spinner = new JSpinner(model);
		panel.add(spinner, "cell 1 1");
		
		JLabel lblmax = new JLabel("Max results");
		panel.add(lblmax, "cell 1 1");
		
		textMax = new JTextField("1000");
		textMax.setColumns(6);
		panel.add(textMax, "cell 1 1");
		
		chckbxHideOpened = new JCheckBox("Hide opened");
		panel.add(chckbxHideOpened, "cell 1 1");

		JButton btnSearch = new JButton("Search");
		panel.add(btnSearch, "cell 1 1");
		btnSearch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A blank or non-numeric limit leaves the default of 1000 instead of failing the
				// search; for example, "abc" searches with 1000.
				int max = 1000;
				try{
					max = Integer.valueOf(textMax.getText());
				}catch(Exception e2){
				}
				String terms = textField.getText();
				int r = (Integer) spinner.getValue();
				// The header sort is passed in with SortAsc inverted, so the database orders the
				// results the same way the table was sorted.
				QueryResultsInterface qr = Mn.getCoreDB().getDBQuery()
						.searchPublicPosts(terms, true, SortKeyWord, max, !SortAsc, r,chckbxHideOpened.isSelected());
				Model.setPrivateMessages(qr);
			}
		});

		JScrollPane scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);

		table = new JTable(Model);
		Model.insertDateRenderer(table);
		// The auto-created sorter only reorders rows on screen; this panel listens to it so that
		// the next query uses the same order.
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().addRowSorterListener(this);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		// Single selection means the multi-row loop in Set Peer Rank sees at most one row.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		table.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					// rowAtPoint gives a view index; openPost converts it to a model index before
					// looking up the post.
					int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
					// clicks below the last row give -1
					if (row >= 0) {
						openPost(row);
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
		});
		scrollPane.setViewportView(table);

		SignDialogs = new SignDialogs(Mn, table);

		JPopupMenu mnu = new JPopupMenu();
		JMenuItem vi = new JMenuItem("View");
		mnu.add(vi);
		vi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					openPost(r);
				}
			}
		});

		JMenuItem rp = new JMenuItem("Reply");
		mnu.add(rp);
		rp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					// The selected index is in view order, so it is converted before it goes to
					// the model; after sorting, the two orders differ.
					r = table.convertRowIndexToModel(r);
					LocalPublicPost lp = Model.getPrivateMessage(r);
					if (lp != null) {
						Dialog.replyToMessage(lp);
						if (!lp.isOpened()) {
							lp.setOpened(true);
							// Saves go through the shared core database object while holding its
							// lock, the same pattern openPost uses.
							synchronized (Mn.getCoreDB()) {
								Mn.getCoreDB().saveLocalPublicPost(lp);
							}
							Model.setOpened(r);
						}
					}
				}
			}
		});
		
		JMenuItem grantacs = new JMenuItem("Grant Peer Group Access");
		mnu.add(grantacs);
		grantacs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					BBytes sn = null;
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPublicPost lp = Model.getPrivateMessage(r);
					if (lp == null) {
						JOptionPane.showMessageDialog(table,
								"No message selected.", "No message selected",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					// The post's own network id is preferred, and the panel's selected group is
					// used only when the post has none.
					sn = lp.getPublicPost().getNetworkId();

					if (sn == null && SelectedNetwork != null) {
						sn = SelectedNetwork.getNetwork().getSignature().getDigest();
					}

					if (sn == null) {
						JOptionPane.showMessageDialog(table,
								"No group is selected.", "No Group",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					// The own identity, the author's peer record and the own authorization for
					// that group are read in one locked block, so they come from a single view of
					// the database; signing then runs outside the lock.
					synchronized (Mn.getCoreDB()) {
						BBytes me = Mn.getCoreDB().getMyPeerData().getPeer()
								.getPeer().getIdentity();
						SignDialogs.setPeer(Mn.getCoreDB().getPeer(
								lp.getPublicPost().getSignature().getPeerIdentifier()));
						SignDialogs.setCurAuth(Mn.getCoreDB().getNetworkAuth(sn, me));
					}
					SignDialogs.sign();
				} else {
					JOptionPane.showMessageDialog(table,
							"Select a message first.",
							"No message selected",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		JMenuItem viewpeer = new JMenuItem("View peer info");
		mnu.add(viewpeer);
		viewpeer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPublicPost lp = Model.getPrivateMessage(r);
					if(lp != null){
						LocalPeer peer = Mn.getCoreDB().getPeer(lp.getPublicPost().getSignature().getPeerIdentifier());
						if(peer != null){
							PeerDialog.showPeer(peer);
						}
					}
				}
			}
		});

		JMenuItem rnk = new JMenuItem("Set Peer Rank");
		mnu.add(rnk);
		rnk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int[] selr = table.getSelectedRows();
					List<BBytes> plst = new LinkedList<BBytes>();
					for (int i = 0; i < selr.length; i++) {
						int r = selr[i];
						r = table.convertRowIndexToModel(r);
						LocalPublicPost lp = Model.getPrivateMessage(r);
						if (lp != null) {
							// Posts whose author is not in the local peer store are skipped, so
							// the dialog may receive an empty list.
							LocalPeer peer = Mn.getCoreDB().getPeer(lp.getPublicPost().getSignature().getPeerIdentifier());
							if (peer != null){
								plst.add(peer.getPeer().getIdentity());
							}
						}
					}
					rankDialog.showDialog(plst);
				}
			}
		});
	
		table.setComponentPopupMenu(mnu);
				
	}

	/**
	 * Takes a view row index. The post is marked opened, saved and repainted only the first time,
	 * so reopening an opened post writes nothing.
	 */
	private void openPost(int r) {
		r = table.convertRowIndexToModel(r);
		LocalPublicPost lp = Model.getPrivateMessage(r);
		if (lp != null) {
			Dialog.viewMessage(lp);
			if (!lp.isOpened()) {
				lp.setOpened(true);
				synchronized(Mn.getCoreDB()){
					Mn.getCoreDB().saveLocalPublicPost(lp);
				}
				Model.setOpened(r);
			}
		}
	}

	public NewPeerMessageDialog getDialog() {
		return Dialog;
	}

	public void setDialog(NewPeerMessageDialog dialog) {
		this.Dialog = dialog;
	}

	public ViewPeerDialog getPeerDialog() {
		return PeerDialog;
	}

	public void setPeerDialog(ViewPeerDialog peerDialog) {
		this.PeerDialog = peerDialog;
	}
	
	public JSpinner getSpinner(){
		return spinner;
	}
	
	public JCheckBox getChckbxHideOpened(){
		return chckbxHideOpened;
	}

	@Override
	public void sorterChanged(RowSorterEvent e) {
		List<? extends RowSorter.SortKey> sl = e.getSource().getSortKeys();
		if(sl.size() > 0){
			RowSorter.SortKey sk = sl.get(0);
			SortKeyWord = Model.getSortKey(sk.getColumn());
			SortAsc = sk.getSortOrder().equals(SortOrder.ASCENDING);
		}
	}

	@Override
	public void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		SelectedNetwork = network;
		// A null group leaves the label showing the previous group's title.
		if(SelectedNetwork!=null){
			lblGroup.setText(SelectedNetwork.getNetwork().getTitleSig());
		}
	}
	
	public JLabel getLblGroup(){
		return lblGroup;
	}
}
