/*
 * Builds a panel split vertically into a search form above and a sortable table of post results
 * below, both sharing one table model that the search panel fills. A right-click menu on the table
 * acts on the selection: viewing, replying, messaging the creator, downloading or resetting file
 * downloads, and passing a post into the search or new-post reference slots. Because the table
 * sorts its rows, each action maps view row indices to model indices before reading a post.
 * Network selection is passed on to the search panel, and the message dialog has to be given
 * through its setter before the private-message item is used.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.PostTemplate;

public class PostPanel extends JPanel implements NetworkSelectInterface {
	private static final long serialVersionUID = 1L;
	private JTable table;
	private PostSearchPanel SearchPanel;
	private PostTableModel PostTableModel;
	/**
	 * Stays null until setMessageDialog is called; the private-message action calls it without a
	 * check.
	 */
	private NewPeerMessageDialog MessageDialog;
	private Main Mn;
	private ProgramManager Manager;
	/**
	 * Create the panel.
	 */
	public PostPanel(Main main) {
		this.Mn = main;
		// Created first so the search panel and the table below share this one instance.
		PostTableModel = new PostTableModel();
		
		setLayout(new BorderLayout(0, 0));
		
		JSplitPane splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);
		
		// The search panel gets the same model, so the results of its queries show up in this
		// table.
		SearchPanel = new PostSearchPanel(Mn, this, PostTableModel);
		splitPane.setLeftComponent(SearchPanel);
		
		JScrollPane scrollPane = new JScrollPane();
		splitPane.setRightComponent(scrollPane);
		// Places the divider 200 pixels from the top, giving the search form that height at first.
		splitPane.setDividerLocation(200);
		
		table = new JTable(PostTableModel);
		// Sorting changes only the view order, which is why every action below converts the
		// selected row through convertRowIndexToModel before asking the model.
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Column sorts are passed to the search panel, which sorts the next query the same way.
		table.getRowSorter().addRowSorterListener(SearchPanel);
		scrollPane.setViewportView(table);
		
		JPopupMenu mnu = new JPopupMenu();
		
		JMenuItem view = new JMenuItem("View");
		mnu.add(view);
		view.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the first selected row is used, even when several rows are selected.
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPost lp = PostTableModel.getPost(r);
					
					if (lp != null) {
						SearchPanel.getNewPostDialog().showPost(lp);
					}
				}
			}
		});
		
		JMenuItem download = new JMenuItem("Download Files");
		mnu.add(download);
		download.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Acts on every selected row; with no selection the array is empty and nothing
				// happens.
				int [] selr = table.getSelectedRows();
				for (int c = 0; c < selr.length; c++) {
					int r = selr[c];
					r = table.convertRowIndexToModel(r);
					LocalPost lp = PostTableModel.getPost(r);
					
					if (lp != null) {
						Mn.getFileHandler().downloadFile(lp, false);
					}
				}

			}
		});
		
		JMenuItem reply = new JMenuItem("Reply");
		mnu.add(reply);
		reply.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPost lp = PostTableModel.getPost(r);

					if (lp != null) {
						SearchPanel.getNewPostDialog().replyToPost(lp);
					}
				} 
			}
		});
		
		JMenuItem priv = new JMenuItem("Send Private Message");
		mnu.add(priv);
		priv.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!table.getSelectionModel().isSelectionEmpty()) {
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					LocalPost lp = PostTableModel.getPost(r);

					if (lp != null) {
						LocalNetwork ln = null;
						// The core database read is done while holding the database object's lock.
						synchronized (Mn.getCoreDB()) {
							ln = Mn.getCoreDB().getLocalNetwork(lp.getPost().getNetworkId());
						}
						if (ln != null) {
							// Passes the signer's peer identifier, the creator name, the network
							// id and the network's title signature; if the network is not found
							// locally, no dialog opens.
							MessageDialog.showDialog(lp.getPost().getSignedDigest().getPeerIdentifier(), lp.getCreator(), lp.getPost().getNetworkId(), ln.getNetwork().getTitleSig());	
						}
					}
				} 
			}
		});
		
		JMenuItem redownload = new JMenuItem("Reset Downloads");
		mnu.add(redownload);
		redownload.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				int [] selr = table.getSelectedRows();
				for (int c = 0; c < selr.length; c++) {
					int r = selr[c];
					r = table.convertRowIndexToModel(r);
					LocalPost lp = PostTableModel.getPost(r);
					
					FileStatus fs = null;
					if (lp != null) {
						// Only posts whose file reference already has a status record are reset;
						// the others are skipped without notice.
						fs = Mn.getCoreDB().getFileStatus(lp.getPost().getNetworkId(), lp.getPost().getFileReferenceDigest());
						if (fs != null) {
							Mn.getFileHandler().reDownloadFile(fs, false);
						}
					}
				}
			}
		});

		JMenuItem searchfile = new JMenuItem("Search Posts of This File");
		mnu.add(searchfile);
		searchfile.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				LocalPost lp = getSelectedPost();
				if (lp != null) {
					// The post becomes the primary reference and a new search runs at once.
					SearchPanel.setPrimaryReference(lp);
					SearchPanel.doSearchPosts();
				}
			}
		});
		
		// One pair of items per reference slot; only the slots the group's template names are
		// shown, because the forms have no label for the others.
		final JMenuItem [] searchref = new JMenuItem[3];
		final JMenuItem [] postref = new JMenuItem[3];
		for (int c = 0; c < 3; c++) {
			// Copying c into a final local gives each listener its own slot number to capture.
			final int slot = c;
			searchref[c] = new JMenuItem();
			mnu.add(searchref[c]);
			searchref[c].addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					LocalPost lp = getSelectedPost();
					if (lp != null) SearchPanel.setReference(slot, lp);
				}
			});
			postref[c] = new JMenuItem();
			mnu.add(postref[c]);
			postref[c].addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					LocalPost lp = getSelectedPost();
					if (lp != null) SearchPanel.setPostReference(slot, lp);
				}
			});
		}
		mnu.addPopupMenuListener(new PopupMenuListener(){
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Runs each time the menu opens, so the labels follow whatever template is chosen
				// in the search panel at that moment.
				PostTemplate t = SearchPanel.getSelectedTemplate();
				for (int c = 0; c < 3; c++) {
					// With no template, or a slot the template leaves unnamed, nv is null and both
					// items for that slot are hidden, so their text reading "as null" is never
					// seen.
					String nv = t == null ? null : t.getRef(c);
					searchref[c].setText("Use in Search as " + nv);
					searchref[c].setVisible(nv != null);
					postref[c].setText("Use in New Post as " + nv);
					postref[c].setVisible(nv != null);
					// The new post's slots exist only while its form is open.
					postref[c].setEnabled(SearchPanel.getNewPostDialog().isVisible());
				}
			}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		table.setComponentPopupMenu(mnu);
	}

	/**
	 * Returns the post under the first selected row, mapped through the sorter, or null when
	 * nothing is selected or the model has no such row.
	 */
	private LocalPost getSelectedPost() {
		if (table.getSelectionModel().isSelectionEmpty()) return null;
		return PostTableModel.getPost(table.convertRowIndexToModel(table.getSelectedRow()));
	}

	@Override
	public void setSelectedNetwork(LocalNetwork network,
			LocalNetworkAuthorization auth) {
		// The panel keeps no network state of its own; the search panel holds it.
		SearchPanel.setSelectedNetwork(network, auth);
	}

	public NewPeerMessageDialog getMessageDialog() {
		return MessageDialog;
	}

	public void setMessageDialog(NewPeerMessageDialog messageDialog) {
		this.MessageDialog = messageDialog;
	}

	public void setManager(ProgramManager manager) {
		Manager = manager;
	}
	
}
