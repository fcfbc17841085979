/*
 * Shows a search area above a table of networks. Searches read the text box and minimum-rank
 * spinner, query the core database and load the results into the table model. Choosing a row
 * passes that network to the main GUI. Sorting a column only records the sort key and direction,
 * which take effect on the next search.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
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

import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.so.LocalNetwork;

/**
 * Application panel for searching and selecting networks
 * 
 *
 */
public class GroupPanel extends JPanel implements RowSorterListener {
	/** Serialization class version  */
	private static final long serialVersionUID = 1L;

	/** Split panel separating search and table components */
	private JSplitPane splitPane;

	/** Search panel */
	private JPanel panel_1;

	/** Search button */
	private JButton btnSearch_1;

	/** Panel holding table of search results */
	private JPanel panel_2;

	/** Scroll pane for table of results */
	private JScrollPane scrollPane_2;

	/** Table displaying search results */
	private JTable table_2;

	/** Minimum group rank label */
	private JLabel lblRank;

	/** Search text box */
	private JTextField textGrpSearch;

	/** Minimum group rank spinner */
	private JSpinner spinnerMinGroup;
	
	/** Search results table model */
	private NetworkTableModel TableModel;
	
	/** Table keyword to sort on */
	private String SortKeyWord;
	
	/** True for ascending */
	private boolean SortAsc;
	
	/** Button to bring up dialog to create new group */
	private JButton btnNewGroup;
	
	/** Dialog for creating new groups */
	private NewNetworkDialog Dialog;
	
	/** Main application reference */
	private Main main;

	/**
	 * Standard constructor
	 * 
	 * @param mainApp Main application reference
	 */
	public GroupPanel(Main mainApp) {
		main = mainApp;
		setLayout(new BorderLayout(0, 0));
		
		// The dialog is built once here and reused each time the New Group button is pressed.
		Dialog = new NewNetworkDialog(main);
		
		splitPane = new JSplitPane();
		splitPane.setPreferredSize(new Dimension(100, 2));
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane);
		
		panel_1 = new JPanel();
		splitPane.setLeftComponent(panel_1);
		// One growing column. The "flowx" constraint lets several components share a cell side by
		// side, so the label, spinner and search button all sit in cell 0 1.
		panel_1.setLayout(new MigLayout("", "[grow]", "[][]"));
		
		textGrpSearch = new JTextField();
		panel_1.add(textGrpSearch, "flowx,cell 0 0,growx");
		textGrpSearch.setColumns(10);
		
		lblRank = new JLabel("Min Rank");
		panel_1.add(lblRank, "flowx,cell 0 1");
		
		// Starts at 5 with range 0 to 999 and step 1. Because the bounds are ints, getValue
		// returns an Integer, which doSearch relies on when it casts.
		SpinnerModel model = new SpinnerNumberModel(5,0,999,1);
		spinnerMinGroup = new JSpinner(model);
		panel_1.add(spinnerMinGroup, "cell 0 1");
		
		btnSearch_1 = new JButton();
		// If the icon resource cannot be read, the exception is discarded and the button is left
		// with neither icon nor text.
		try {
			Image img = ImageIO.read(getClass().getResource("resources/search.png"));
			btnSearch_1.setIcon(new ImageIcon(img));
		} catch (Exception ex) {}
		btnSearch_1.setBorder(null);
		panel_1.add(btnSearch_1, "cell 0 1");
		
		btnSearch_1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSearch();
			}
		});
		
		btnNewGroup = new JButton("New Group");
		panel_1.add(btnNewGroup, "flowx,cell 0 2");
		btnNewGroup.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				Dialog.showDialog();
			}
		});
		
		panel_2 = new JPanel();
		splitPane.setRightComponent(panel_2);
		panel_2.setLayout(new BorderLayout(0, 0));
		panel_2.setPreferredSize(new Dimension(100, 2));
		
		scrollPane_2 = new JScrollPane();
		scrollPane_2.setPreferredSize(new Dimension(100, 2));
		panel_2.add(scrollPane_2, BorderLayout.CENTER);
		
		TableModel = new NetworkTableModel();
		TableModel.setSimpleMode(true);
		table_2 = new JTable(TableModel);
		table_2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table_2.setShowGrid(false);
		table_2.setIntercellSpacing(new Dimension(0, 0));
		table_2.setFillsViewportHeight(true);
		table_2.setColumnSelectionAllowed(false);
		// The auto row sorter must be enabled first, because getRowSorter on the next line only
		// returns the sorter created by this call.
		table_2.setAutoCreateRowSorter(true);
		table_2.getRowSorter().addRowSorterListener(this);
		
		scrollPane_2.setViewportView(table_2);
		
		table_2.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				// Selection events also fire when the selection is cleared, and those events are
				// skipped.
				if(!table_2.getSelectionModel().isSelectionEmpty()) {
					int r = table_2.getSelectedRow();
					// The view row is converted to a model row because the sorter may reorder the
					// rows. For example, view row 0 after a descending sort can be model row 7.
					r = table_2.convertRowIndexToModel(r);
					LocalNetwork ln = TableModel.getNetwork(r);
					if(ln!=null) {
						main.getGui().setNewNetwork(ln);
					}
				}
			}
		});
		
		// The first search runs before any sort has been chosen. At that point SortKeyWord is null
		// and SortAsc is false.
		doSearch();
	}
	
	/**
	 * Calls the search routine directly
	 */
	public void doSearch() {
   		// The filters are fixed here: subscribed networks only, both public and private, and
   		// effectively no limit on the number of results.
   		int max=Integer.MAX_VALUE;
   		String s=textGrpSearch.getText();
   		int r=(Integer) spinnerMinGroup.getValue();
   		QueryResultsInterface qr;
   		boolean subscribed = true;
   		boolean notsubscribed = false;
   		boolean ispub = true;
   		boolean ispriv = true;

   		// The inverse of SortAsc is passed. Before any sort, SortAsc is false, so true is sent.
   		qr = main.getCoreDB().getDBQuery().searchNetworks(s,SortKeyWord,subscribed,notsubscribed,ispub,ispriv,max,!SortAsc,r);
   		TableModel.setNetworks(qr);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.RowSorterListener#sorterChanged(javax.swing.event.RowSorterEvent)
	 */
	@Override
	public void sorterChanged(RowSorterEvent e) {
		// store sorting order for subsequent searches
		List<? extends RowSorter.SortKey> sl = e.getSource().getSortKeys();
		// Only the primary sort key is stored. If the sort keys are cleared (empty list), the
		// previously stored key and direction are kept.
		if(sl.size()>0) {
			RowSorter.SortKey sk = sl.get(0);
			SortKeyWord = TableModel.getSortKey(sk.getColumn());
			// Any order other than ASCENDING, including UNSORTED, is stored as not ascending.
			SortAsc = sk.getSortOrder().equals(SortOrder.ASCENDING);
		}
	}
}
