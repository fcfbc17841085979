/*
 * A panel that shows a live connection table; its model registers with the main object's event
 * source, so connection events add and remove rows.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ConnectionPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JTable table;
	private Main Mn;
	
	/**
	 * Create the panel.
	 */
	public ConnectionPanel(Main main) {
		Mn=main;
		setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);
		
		// The table has no row sorter, so rows appear in the order the model stores them.
		ConnectionTableModel model=new ConnectionTableModel();
		table = new JTable(model);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setFillsViewportHeight(true);
		model.insertRenderer(table);
		scrollPane.setViewportView(table);
		
		// Without this registration the model never gets connectionEvent calls and the table stays
		// empty.
		Mn.getEvent().addEventListener(model);
	}
	
}
