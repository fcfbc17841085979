/*
 * Builds a panel that lists file-extension-to-program mappings held by a ProgramManager and lets
 * the user add, edit or remove them. The manager, created from the base directory, is both the
 * table's model and the object the ExtensionDialog edits, so changes made in the dialog or by the
 * Remove item all go through it. The popup items and the top button all open that one dialog,
 * either blank for a new entry or filled from the selected row.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 
 * Program table manager that allows a user to set external programs to open files with different extensions.
 *
 */
public class ProgramPanel extends JPanel {


	private static final long serialVersionUID = 1L;
	private ExtensionDialog ExtDialog;
	private ProgramManager Manager;
	private JTable Table;
	/**
	 * @wbp.parser.constructor
	 */
	public ProgramPanel(String basedir) throws Exception {
		Manager = new ProgramManager(basedir);
		ExtDialog = new ExtensionDialog(Manager);
		
		setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);
		
		Table = new JTable(Manager);
		Table.setShowGrid(false);
		Table.setIntercellSpacing(new Dimension(0, 0));
		Table.setFillsViewportHeight(true);
		scrollPane.setViewportView(Table);
		
		
		JPopupMenu mnu = new JPopupMenu();
		JMenuItem add = new JMenuItem("Add File Extension");
		mnu.add(add);
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Three empty strings open the dialog blank. They follow the same extension, name,
				// program order that the edit item fills from a row.
				ExtDialog.showExt("","","");
			}
		});
		JMenuItem edit = new JMenuItem("Edit/Add File Extension");
		mnu.add(edit);
		edit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Table.getSelectionModel().isSelectionEmpty()) {
					int r = Table.getSelectedRow();
					// Maps the selected view row to the manager's row. No row sorter is set on
					// this table, so the two match now, but the conversion keeps the lookup right
					// if one is added.
					r = Table.convertRowIndexToModel(r);
					ProgramManager.Program p = Manager.getRow(r);
					ExtDialog.showExt(p.Extension, p.Name, p.Program);
				}
			}
		});
		JMenuItem del = new JMenuItem("Remove");
		mnu.add(del);
		del.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Table.getSelectionModel().isSelectionEmpty()) {
					int r = Table.getSelectedRow();
					r = Table.convertRowIndexToModel(r);
					ProgramManager.Program p = Manager.getRow(r);
					// Removal is keyed by the row's extension, not by its index.
					Manager.removeProgramExtension(p.Extension);
				}
			}
		});
		
		Table.setComponentPopupMenu(mnu);
		
		
		JButton btnAddProgram = new JButton("Add Program File Extension");
		add(btnAddProgram, BorderLayout.NORTH);
		btnAddProgram.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExtDialog.showExt("","","");
			}
		});
	}

	public ProgramManager getManager() {
		return Manager;
	}
}
