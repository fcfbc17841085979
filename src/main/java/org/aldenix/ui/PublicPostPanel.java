/*
 * Shows public posts found by a core database search in a sortable table and offers actions on the
 * selected post. The Search button reads the search text, minimum peer rank, result limit and
 * hide-opened flag, then hands the query result to PublicPostTableModel. The sort column and
 * direction it sends are the ones sorterChanged last recorded from the table header. Viewing or
 * replying marks a post opened, saves it while holding the core database lock, and tells the model
 * to redraw that row. The post, peer-message and peer-view dialogs are not built here and must be
 * set through their setters before the matching actions run.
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

/**
 * 
 * Tab to show all the downloaded public posts sorted by various parameters.
 * 
 *
 */
public class PublicPostPanel extends JPanel implements RowSorterListener, NetworkSelectInterface {

	
	private static final long serialVersionUID = 1L;
	private JTable table;
	private JTextField textField;
	private JTextField textMax;
	private PublicPostTableModel Model;
	private NewPublicPostDialog Dialog;
	private NewPeerMessageDialog PeerMsgDialog;
	private ViewPeerDialog PeerDialog;
	/**
	 * Group set by setSelectedNetwork. Grant access falls back to it when a post carries no
	 * network id.
	 */
	private LocalNetwork SelectedNetwork;
	private Main Mn;
	private SignDialogs SignDialogs;
	private JSpinner spinner;
	private PeerRankDialog rankDialog;
	private JCheckBox chckbxHideOpened;
	/**
	 * Index field name for the first sort key, taken from the model's getSortKey. It stays null
	 * until a column header is clicked, and the search then passes null.
	 */
	private String SortKeyWord;
	/**
	 * Direction of that sort key. The search call receives its negation, so before any header
	 * click it passes true.
	 */
	private boolean SortAsc;
	private JLabel lblGroup;

	/**
	 * @wbp.parser.constructor
	 */
	public PublicPostPanel(final Main m) { 
		Mn = m;
		Model = new PublicPostTableModel();
		rankDialog = new PeerRankDialog(Mn);
		setLayout(new BorderLayout(0, 0));
		
		JSplitPane splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		splitPane.setLeftComponent(panel);
		panel.setLayout(new MigLayout("", "[][grow]", "[][][]"));
		
		JLabel lblSelectedGroup = new JLabel("Selected group:");
		panel.add(lblSelectedGroup, "cell 0 0");
		
		lblGroup = new JLabel("none");
		panel.add(lblGroup, "flowx,cell 1 0,growx");
		
		JButton btnUpdatePublicPosts = new JButton("Update Public Posts");
		panel.add(btnUpdatePublicPosts, "cell 1 0,alignx right");
		btnUpdatePublicPosts.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				Mn.getUpdater().updatePublicPostsNow();
			}
		});
		
		JButton btnNewButton = new JButton("Post");
		panel.add(btnNewButton, "cell 1 0,alignx right");
		btnNewButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				Dialog.showDialog(null);
			}
		});
		
		JLabel lblSearch = new JLabel("Search");
		panel.add(lblSearch, "cell 0 1,alignx trailing");
		
		textField = new JTextField();
		panel.add(textField, "flowx,cell 1 1,growx");
		textField.setColumns(10);
		
		JLabel lblMinPeerRank = new JLabel("Min peer rank");
		panel.add(lblMinPeerRank, "cell 1 1");
		
		// Minimum peer rank starts at 5, ranges from 0 to 999 and steps by 1.
		SpinnerModel model = new SpinnerNumberModel(5, 0, 999, 1);
		spinner = new JSpinner(model);
		panel.add(spinner, "cell 1 1");
		
		JLabel lblmax = new JLabel("Max results");
		panel.add(lblmax, "cell 1 1");
		
		// Starts at 1000, the same value the search uses when the text is not a number.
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
				int max = 1000;
				// Any parse failure keeps the default, so text such as "abc" or an empty field
				// searches with 1000.
				try {
					max = Integer.valueOf(textMax.getText());
				} catch (Exception e1) {
				}
				
				String terms = textField.getText();
				// The cast holds because a SpinnerNumberModel built from int values holds Integer
				// values.
				int r = (Integer)spinner.getValue();
				QueryResultsInterface qr = Mn.getCoreDB().getDBQuery().searchPublicPosts(terms, false, SortKeyWord, max, !SortAsc, r, chckbxHideOpened.isSelected());
				// The model closes the previous result before switching, so the old result must
				// not be used after this.
				Model.setPublicPosts(qr);
				
			}
		});
		
		JScrollPane scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);
		
		table = new JTable(Model);
		
		Model.insertDateRenderer(table);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setFillsViewportHeight(true);
		// The auto-created sorter reorders only the rows already loaded. Listening to it lets the
		// next search ask the database for the same order.
		table.setAutoCreateRowSorter(true);
		table.getRowSorter().addRowSorterListener(this);
		// Single selection means every getSelectedRow and getSelectedRows call below yields at
		// most one row.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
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
				if (e.getClickCount() > 1) {
					// rowAtPoint returns a view index, and openPost converts it to the model index
					// itself.
					int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
					// clicks on the empty area below the rows give -1
					if (row >= 0) {
						openPost(row);
					}
				}
			}
		});
		scrollPane.setViewportView(table);
		

		// SignDialogs gets the table, which the grant action fills with a peer and an
		// authorization before it signs.
		SignDialogs = new SignDialogs(Mn, table);
		
		JPopupMenu mnu = new JPopupMenu();
		JMenuItem view = new JMenuItem("View");
		mnu.add(view);
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					// Passes the view index unconverted, because openPost performs the conversion.
					openPost(r);
				}
			}
		});
		
		JMenuItem reply = new JMenuItem("Reply");
		mnu.add(reply);
		reply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPublicPost lp = Model.getPublicPost(r);
					if (lp != null) {
						Dialog.replyToMessage(lp);
						if (!lp.isOpened()) {
							lp.setOpened(true);
							synchronized (Mn.getCoreDB()) {
								Mn.getCoreDB().saveLocalPublicPost(lp);
							}
							// The opened set is keyed by model rows, so the converted index r is
							// passed rather than the view row.
							Model.setOpened(r);
						}
					}
				}
			}
		});
		
		JMenuItem grantacs = new JMenuItem("Grant Peer Group Access");
		mnu.add(grantacs);
		grantacs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					BBytes sn = null;
					
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPublicPost lp = Model.getPublicPost(r);
					
					if (lp == null) {
						JOptionPane.showMessageDialog(table, "No message selected.", "No message selected", JOptionPane.WARNING_MESSAGE);
						return;
					}
					// The post's own network id wins. The selected group's signature digest is
					// used only when the post has none. With neither available, the user gets a
					// warning and nothing is signed.
					sn = lp.getPublicPost().getNetworkId();
					if (sn == null && SelectedNetwork != null) {
						sn = SelectedNetwork.getNetwork().getSignature().getDigest();
					}
					if (sn == null) {
						JOptionPane.showMessageDialog(table, "No group is selected.", "No Group", JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					// Looks up the post author's peer and this node's authorization for the group
					// under the core database lock. sign runs after the lock is released.
					synchronized (Mn.getCoreDB()) {
						BBytes me = Mn.getCoreDB().getMyPeerData().getPeer().getPeer().getIdentity();
						SignDialogs.setPeer(Mn.getCoreDB().getPeer(lp.getPublicPost().getSignature().getPeerIdentifier()));
						SignDialogs.setCurAuth(Mn.getCoreDB().getNetworkAuth(sn, me));
					}
					SignDialogs.sign();
				} else {
					JOptionPane.showMessageDialog(table, "Select a message first.", "No message selected", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		JMenuItem viewpeer = new JMenuItem("View peer info");
		mnu.add(viewpeer);
		viewpeer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPublicPost lp = Model.getPublicPost(r);
					if (lp != null) {
						// Unknown authors give a null peer, and then nothing is shown.
						LocalPeer peer = Mn.getCoreDB().getPeer(lp.getPublicPost().getSignature().getPeerIdentifier());
						if (peer != null) {
							PeerDialog.showPeer(peer);
						}
					}
				}
			}
		});
		
		JMenuItem sendpriv = new JMenuItem("Send private message");
		mnu.add(sendpriv);
		sendpriv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPublicPost lp = Model.getPublicPost(r);
					if (lp != null) {
						PeerMsgDialog.replyToMessage(lp);
					}
				}
			}
		});
		
		JMenuItem rnk = new JMenuItem("Set Peer Rank");
		mnu.add(rnk);
		rnk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					// Collects the identity of each selected post's author. Authors not found
					// locally are skipped, so the dialog may open with an empty list.
					int[] selr = table.getSelectedRows();
					List<BBytes> plst = new LinkedList<BBytes>();
					for (int i = 0; i < selr.length; i++) {
						int r = selr[i];
						r = table.convertRowIndexToModel(r);
						LocalPublicPost lp = Model.getPublicPost(r);
						if (lp != null) {
							LocalPeer peer = Mn.getCoreDB().getPeer(lp.getPublicPost().getSignature().getPeerIdentifier());
							if (peer != null) plst.add(peer.getPeer().getIdentity());
						}
					}
					rankDialog.showDialog(plst);
				}
			}
		});
		
		table.setComponentPopupMenu(mnu);
		
	}
	
	/**
	 * Opens a public post for viewing
	 */
	private void openPost(int r) {
		// Takes a view index. Both the double-click handler and the View item rely on this
		// conversion.
		r = table.convertRowIndexToModel(r);
		LocalPublicPost lp = Model.getPublicPost(r);
		if (lp != null) {
			Dialog.viewMessage(lp);
			if (!lp.isOpened()) {
				lp.setOpened(true);
				synchronized (Mn.getCoreDB()) {
					Mn.getCoreDB().saveLocalPublicPost(lp);
				}
				Model.setOpened(r);
			}
		}
	}
	
	public NewPublicPostDialog getDialog() {
		return Dialog;
	}
	
	public void setDialog(NewPublicPostDialog dialog) {
		this.Dialog = dialog;
	}

	public ViewPeerDialog getPeerDialog() {
		return PeerDialog;
	}

	public void setPeerDialog(ViewPeerDialog peerDialog) {
		PeerDialog = peerDialog;
	}

	public NewPeerMessageDialog getPeerMsgDialog() {
		return PeerMsgDialog;
	}

	public void setPeerMsgDialog(NewPeerMessageDialog peerMsgDialog) {
		PeerMsgDialog = peerMsgDialog;
	}
	
	public JSpinner getSpinner() {
		return spinner;
	}

	public JCheckBox getChckbxHideOpened() {
		return chckbxHideOpened;
	}

	@Override
	public void sorterChanged(RowSorterEvent e) {
		// Only the first sort key counts. When the sorter clears its keys, the list is empty and
		// the previous key and direction are kept.
		List<? extends RowSorter.SortKey> sl = e.getSource().getSortKeys();
		if (sl.size() > 0) {
			RowSorter.SortKey sk = sl.get(0);
			SortKeyWord = Model.getSortKey(sk.getColumn());
			SortAsc = sk.getSortOrder().equals(SortOrder.ASCENDING);
		}
	}

	@Override
	public void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		SelectedNetwork = network;
		// A null network leaves the label showing the last group, or "none" if no group was ever
		// selected.
		if (SelectedNetwork != null)
			lblGroup.setText(SelectedNetwork.getNetwork().getTitleSig());
	}

	public JLabel getLblGroup() {
		return lblGroup;
	}
}
