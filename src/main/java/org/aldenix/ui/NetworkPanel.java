/*
 * Shows groups in a sortable, single-selection table with a search field, a selected-group label
 * and buttons to refresh, create and search groups. A search goes through the core database and
 * hands its result set to NetworkTableModel, which the table reads row by row. A right-click menu
 * acts on the selected row, mapping the view row to a model row first. From there it opens the
 * view dialog, the creator-message dialog or the public-post dialog, selects the group everywhere,
 * or subscribes or unsubscribes. The message and public-post dialogs are not built here; they come
 * in through the setters after construction.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.Peer;

/**
 * As a NetworkSelectInterface, the panel is handed the selected group and shows its title in
 * lblSelected.
 */
public class NetworkPanel extends JPanel implements NetworkSelectInterface {

	private static final long serialVersionUID = 1L;
	private JTable table;
	private JTextField textField;
	private NetworkTableModel Model;
	private JLabel lblSelected;
	private NewNetworkDialog Dialog;
	private NewPeerMessageDialog MessageDialog;
	private NewPublicPostDialog PublicMessageDialog;

	private Main Mn;

	/**
	 * Reads the search text and replaces the model's result set with the matches; the constructor
	 * also calls it once at its end.
	 */
	public void doSearch() {
		String s = textField.getText();

		QueryResultsInterface qr;

		// All groups, subscribed or not, public or not, of any rank. The search is capped at
		// 100000 results. The model closes the previous result when it receives the new one.
		qr = Mn.getCoreDB().getDBQuery().searchNetworks(s, null, true, true, true, true, 100000, false, 0);
		Model.setNetworks(qr);
	}

	/**
	 * Create the panel.
	 */
	public NetworkPanel(Main m) {
		Mn = m;
		setLayout(new BorderLayout(0, 0));

		JSplitPane splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);

		Model = new NetworkTableModel();

		table = new JTable(Model);

		// The row sorter reorders only the view, so every menu handler maps the selected row back
		// through convertRowIndexToModel before asking the model.
		table.setAutoCreateRowSorter(true);
		scrollPane.setViewportView(table);

		JPanel panel = new JPanel();
		splitPane.setLeftComponent(panel);
		// Column 0 holds the labels; row 0 flows the selected-group label and the Update and
		// Create buttons into cell 1 0, and row 1 flows the search field and Search button into
		// cell 1 1.
		panel.setLayout(new MigLayout("", "[][grow]", "[][][]"));

		JLabel lblCurrentlySelected = new JLabel("Currently Selected:");
		panel.add(lblCurrentlySelected, "cell 0 0,alignx trailing");

		lblSelected = new JLabel("none");
		panel.add(lblSelected, "flowx,cell 1 0,growx");

		JLabel lblSearch = new JLabel("Search");
		panel.add(lblSearch, "cell 0 1,alignx trailing");

		textField = new JTextField();
		panel.add(textField, "flowx,cell 1 1,growx");
		textField.setColumns(10);
		Dialog = new NewNetworkDialog(Mn);
		// MessageDialog is still null at this point; setMessageDialog later passes the real dialog
		// on to Dialog.
		Dialog.setNewPeerMessageDialog(MessageDialog);

		JButton btnUpdate = new JButton("Update Groups");
		btnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only triggers the updater; this handler does not re-run doSearch.
				Mn.getUpdater().updateNetworksNow();
			}
		});
		panel.add(btnUpdate, "cell 1 0");

		JButton btnCreateNewNework = new JButton("Create New Group");
		panel.add(btnCreateNewNework, "cell 1 0");
		btnCreateNewNework.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Dialog.showDialog();
			}
		});

		JButton btnSearch = new JButton("Search");
		panel.add(btnSearch, "cell 1 1");
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSearch();
			}
		});

		JPopupMenu netmenu = new JPopupMenu();

		JMenuItem info = new JMenuItem("View");
		netmenu.add(info);

		info.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Nothing happens when no row is selected, or when the row lies past the end of
				// the current result set, where getNetwork gives null.
				if (!table.getSelectionModel().isSelectionEmpty()) {
					// view that network
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalNetwork ln = Model.getNetwork(r);
					if (ln != null) {

						Dialog.viewNetwork(ln);
					}
				}

			}
		});

		JMenuItem msg = new JMenuItem("Send Message to creator");
		netmenu.add(msg);

		msg.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalNetwork ln = Model.getNetwork(r);
					if (ln != null) {
						// Addresses the peer identifier from the group's signature and passes the
						// creator, the signature digest and the title.
						MessageDialog.showDialog(ln.getNetwork().getSignature()
								.getPeerIdentifier(), ln.getCreator(), ln
								.getNetwork().getSignature().getDigest(),
								ln.getNetwork().getTitleSig());
					}
				}

			}
		});

		JMenuItem pub = new JMenuItem("Send Public Message");
		pub.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalNetwork ln = Model.getNetwork(r);
					if (ln != null) {
						// Uses whichever dialog was last given to setPublicMessageDialog.
						PublicMessageDialog.showDialog(ln);
					}
				}

			}
		});
		netmenu.add(pub);

		JMenuItem sel = new JMenuItem("Select Group");
		sel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalNetwork ln = Model.getNetwork(r);
					if (ln != null) {
						// Set that network for everywhere.
						Peer mp = Mn.getCoreDB().getMyPeerData().getPeer()
								.getPeer();
						// Selecting works only if the local peer holds an authorization for the
						// group, which is looked up by the group's signature digest. A public group
						// has no authorization records and needs none.
						LocalNetworkAuthorization lna = Mn.getCoreDB()
								.getNetworkAuth(
										ln.getNetwork().getSignature()
												.getDigest(), mp.getIdentity());
						// Boolean.TRUE.equals treats a null public flag as not public, so such a
						// group still needs an authorization. For a public group, lna may be null
						// when it is passed on.
						if (lna != null || Boolean.TRUE.equals(ln.getNetwork().getPublic())) {
							Mn.getGui().setNewNetwork(ln, lna);
						} else {
							JOptionPane.showMessageDialog(table,
									"You are not authorized for that network.",
									"Not authorized", JOptionPane.WARNING_MESSAGE);

						}

					}
				}

			}
		});
		netmenu.add(sel);

		// Joining a group, or leaving it: a private group needs my authorization in it first.
		for (final boolean join : new boolean[] { true, false }) {
			JMenuItem subs = new JMenuItem(join ? "Subscribe" : "Unsubscribe");
			subs.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					if (!table.getSelectionModel().isSelectionEmpty()) {
						LocalNetwork ln = Model.getNetwork(table.convertRowIndexToModel(table.getSelectedRow()));
						if (ln != null && join) {
							Mn.getCoreUser().subscribe(ln.getNetwork().getSignature().getDigest());
						} else if (ln != null) {
							Mn.getCoreUser().unsubscribe(ln.getNetwork().getSignature().getDigest());
						}
					}
				}
			});
			netmenu.add(subs);
		}

		table.setComponentPopupMenu(netmenu);

		// With single selection, getSelectedRow is the only row any menu handler acts on.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Runs a first search with the still-empty text field, so the table holds a result set
		// before the user searches.
		doSearch();

	}

	@Override
	public void setSelectedNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		// Only the title is shown; auth is not used here.
		lblSelected.setText(network.getNetwork().getTitleSig());

	}

	public NewPeerMessageDialog getMessageDialog() {
		return MessageDialog;
	}

	public void setMessageDialog(NewPeerMessageDialog messageDialog) {
		MessageDialog = messageDialog;
		// Hands the same instance to NewNetworkDialog, replacing the null it got in the
		// constructor.
		Dialog.setNewPeerMessageDialog(MessageDialog);
	}

	public NewPublicPostDialog getPublicMessageDialog() {
		return PublicMessageDialog;
	}

	public void setPublicMessageDialog(NewPublicPostDialog publicMessageDialog) {
		PublicMessageDialog = publicMessageDialog;
	}

}
