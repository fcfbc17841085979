/*
 * Shows the downloads known to the application's file handler and lets the user act on them. The
 * top half of a vertical split sets the default download directory and default priority; each
 * change goes to the file handler and is then saved through Main's properties. The bottom half is
 * a sortable table backed by a FileStatusTableModel, which is registered as a listener on the file
 * handler. Double-clicks and the popup menu convert view rows to model rows, look up each
 * FileStatus, and pass it to the file handler or the model. Opening a file and retitling the Open
 * item both use the ProgramManager, which is only assigned through setManager, so setManager must
 * run before a row is selected or opened.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.so.FileStatus;

/**
 * The panel used to provide the user with an interface
 * that shows file status
 *
 */
public class FileStatusPanel extends JPanel 
{
	private static final long serialVersionUID = 1L;
	private JLabel lblDownloadDir;
	private JTextField textField;
	private JTable table;
	/**
	 * Supplies the file handler, the network properties, property saving and the node directory
	 * used in this panel.
	 */
	private Main Mn;
	private FileStatusTableModel Model;
	private JButton btnRemoveCompleted;
	private JMenuItem OpenItem;
	/**
	 * Starts null and is assigned only by setManager.
	 */
	private ProgramManager Manager;

	/**
	 * Create the panel.
	 */
	public FileStatusPanel(Main m) 
	{
		Mn = m;
		setLayout(new BorderLayout(0, 0));
		
		JSplitPane splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(splitPane, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		splitPane.setLeftComponent(panel);
		panel.setLayout(new MigLayout("", "[][][][][grow]", "[]"));
		
		JButton btnSetDownloadDir = new JButton("Set Download Dir");
		panel.add(btnSetDownloadDir, "cell 0 0");
		
		btnSetDownloadDir.addActionListener(new ActionListener() 
		{			
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
				int v = chooser.showOpenDialog(panel);
				if(v==JFileChooser.APPROVE_OPTION)
				{
					File f = chooser.getSelectedFile();
					// The handler is updated first, then the property is set and saved so the
					// choice is kept across restarts; the label changes last.
					Mn.getFileHandler().setDefaultDownloadDir(f);
					Mn.getNetProperties().setProperty(Main.DOWNLOAD_DEFAULT_DIR, f.getPath());
					Mn.saveProperties();
					lblDownloadDir.setText(f.getPath());
				}
			}
		});
		
		
		// Reads the handler's current default directory at construction, so that directory must
		// already be non-null when the panel is built.
		lblDownloadDir = new JLabel(Mn.getFileHandler().getDefaultDownloadDir().getPath());
		panel.add(lblDownloadDir, "cell 1 0");
		
		JLabel lblDefaultPriority = new JLabel("Default Priority");
		panel.add(lblDefaultPriority, "cell 3 0,alignx trailing");
		
		textField = new JTextField();
		panel.add(textField, "flowx,cell 4 0");
		textField.setColumns(10);
		// The field starts with the handler's current default priority; Set Priority reads its
		// text back as a long.
		textField.setText(Long.toString(Mn.getFileHandler().getDefaultPriority()));
		
		JButton btnSetPriority = new JButton("Set Priority");
		panel.add(btnSetPriority, "cell 4 0");
		
		btnSetPriority.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				try
				{
					// Text that is not a whole number, such as "5x", makes Long.valueOf throw, and
					// the catch leaves the handler and the saved properties unchanged.
					long pr = Long.valueOf(textField.getText());
					Mn.getFileHandler().setDefaultPriority(pr);
					Mn.getNetProperties().setProperty(Main.DOWNLOAD_DEFAULT_PRIORITY, Long.toString(pr));
					Mn.saveProperties();
				} catch(Exception e)
				{
				}
			}
		});
		
		final JPanel panel_1 = new JPanel();
		splitPane.setRightComponent(panel_1);
		panel_1.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		panel_1.add(scrollPane, BorderLayout.CENTER);
		
		// The model is built before the table so its date and progress renderers can be installed
		// on that table; as a handler listener it receives the handler's events.
		Model = new FileStatusTableModel(Mn);
		table = new JTable(Model);
		Model.insertDateRenderer(table);
		Mn.getFileHandler().addEventListener(Model);
		// With a row sorter, view row numbers can differ from model row numbers, which is why
		// every handler below calls convertRowIndexToModel.
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setFillsViewportHeight(true);
		table.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseClicked(MouseEvent e) 
			{
				// Only double-clicks (or faster repeats) open a file; openFile takes a view row
				// and converts it itself.
				if(e.getClickCount()>1)
				{
					int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
					// a click below the last row gives no row
					if(row>=0)
						openFile(row);
				}
			}
			@Override
			public void mouseEntered(MouseEvent event) {}
			
			@Override
			public void mouseExited(MouseEvent event) {}
			
			@Override
			public void mousePressed(MouseEvent event) {}
			
			@Override
			public void mouseReleased(MouseEvent event) {}
		});
		
		Model.insertProgressIntoTable(table);
		
		scrollPane.setViewportView(table);
		
		btnRemoveCompleted = new JButton("Remove Complete");
		panel.add(btnRemoveCompleted, "cell 4 0");
		
		btnRemoveCompleted.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				Model.removeCompleted();
			}
		});
		
		JPopupMenu mn = new JPopupMenu();
		OpenItem = new JMenuItem("Open");
		mn.add(OpenItem);
		
		OpenItem.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				// getSelectedRow returns the first selected view row, so with several rows
				// selected only that one is opened.
				if(!table.getSelectionModel().isSelectionEmpty())
				{
					int r = table.getSelectedRow();
					openFile(r);
				}
			}
		});
		
		JMenuItem prior = new JMenuItem("Change Priorities");
		mn.add(prior);
		
		prior.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				int selr[] = table.getSelectedRows();
				if(selr.length>0)
				{
					// Boxed Integers 0 to 10; options[1] (priority 1) is preselected, and the cast
					// below relies on every option being an Integer.
					Object options[] = {0,1,2,3,4,5,6,7,8,9,10};
					
					Object v = JOptionPane.showInputDialog(table, "Select new priority.\nLarger number means downloaded first.\nZero will pause.", "Change Priority", JOptionPane.WARNING_MESSAGE, null, options, options[1]);
					// showInputDialog returns null when the user cancels, and then nothing
					// changes.
					if(v!=null)
					{
						long vl = ((Integer)v).longValue();
						// All selected rows are resolved to FileStatus objects in a first pass;
						// the second pass acts only on those collected objects, so it does not
						// read row indices again.
						FileStatus[] fsl = new FileStatus[selr.length];
						for(int c=0;c<selr.length;c++)
						{
							int r = selr[c];
							r = table.convertRowIndexToModel(r);
							fsl[c] = Model.getFileStatus(r);
						}
						for(int c=0;c<selr.length;c++)
						{
							if(fsl[c]!=null)
								Mn.getFileHandler().changePriority(fsl[c].getFile(), vl);
						}	
					}
				}
			}
			});
		
		JMenuItem pause = new JMenuItem("Pause Downloads");
		mn.add(pause);
		
		pause.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				int selr[] = table.getSelectedRows();
				if(selr.length>0)
				{
					// Pausing sets priority 0, the same value the Change Priorities dialog
					// describes as pausing, so raising the priority later resumes the download.
					int v = JOptionPane.showConfirmDialog(table, "Pause Download?\nTo resume change the priority.", "Pause", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(v==JOptionPane.YES_OPTION)
					{
						FileStatus[] fsl = new FileStatus[selr.length];
						for(int c=0;c<selr.length;c++)
						{
							int r = selr[c];
							r = table.convertRowIndexToModel(r);
							fsl[c] = Model.getFileStatus(r);
						}
						for(int c=0;c<selr.length;c++)
						{
							if(fsl[c]!=null)
								Mn.getFileHandler().changePriority(fsl[c].getFile(), 0L);
						}	
					}
				}
			}
			});
		
		JMenuItem re = new JMenuItem("Reset download");
		mn.add(re);
		re.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				int selr[] = table.getSelectedRows();
				if(selr.length>0)
				{
					// Same two-pass collection as above; Reset passes false to reDownloadFile,
					// while Deep download below passes true.
					FileStatus[] fsl = new FileStatus[selr.length];
					for(int c=0;c<selr.length;c++)
					{
						int r = selr[c];
						r = table.convertRowIndexToModel(r);
						fsl[c] = Model.getFileStatus(r);
					}
					for(int c=0;c<selr.length;c++)
					{
						if(fsl[c]!=null)
							Mn.getFileHandler().reDownloadFile(fsl[c], false);
					}	
				}
			}
		});
		
		JMenuItem deep = new JMenuItem("Deep download");
		mn.add(deep);
		deep.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				int selr[] = table.getSelectedRows();
				if(selr.length>0)
				{
					FileStatus[] fsl = new FileStatus[selr.length];
					for(int c=0;c<selr.length;c++)
					{
						int r = selr[c];
						r = table.convertRowIndexToModel(r);
						fsl[c] = Model.getFileStatus(r);
					}
					for(int c=0;c<selr.length;c++)
					{
						if(fsl[c]!=null)
							Mn.getFileHandler().reDownloadFile(fsl[c], true);
					}
				}
			}
		});
		
		JMenuItem rmstatus = new JMenuItem("Remove File Status");
		mn.add(rmstatus);
		rmstatus.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				int selr[] = table.getSelectedRows();
				if(selr.length>0)
				{
					FileStatus[] fsl = new FileStatus[selr.length];
					for(int c=0;c<selr.length;c++)
					{
						int r = selr[c];
						r = table.convertRowIndexToModel(r);
						fsl[c] = Model.getFileStatus(r);
					}
					// Only removes the entry from the model; unlike Delete Files, it asks for no
					// confirmation.
					for(int c=0;c<fsl.length;c++)
					{
						if(fsl[c]!=null)
							Model.removeStatus(fsl[c].getFile());
					}
				}
			}
		});
		
		JMenuItem delete = new JMenuItem("Delete Files");
		mn.add(delete);
		
		delete.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				int selr[] = table.getSelectedRows();
				if(selr.length>0)
				{
					// Deletion goes through Model.removeFile and happens only after an explicit
					// Yes.
					int v = JOptionPane.showConfirmDialog(table, "FILE WILL REALLY BE\n!!DELETED!!\nARE YOU SURE?", "DELETE", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(v==JOptionPane.YES_OPTION)
					{
						FileStatus[] fsl = new FileStatus[selr.length];
						for(int c=0;c<selr.length;c++)
						{
							int r = selr[c];
							r = table.convertRowIndexToModel(r);
							fsl[c] = Model.getFileStatus(r);
						}
						
						for(int c=0;c<fsl.length;c++)
						{
							if(fsl[c]!=null)
								Model.removeFile(fsl[c].getFile());
						}	
					}
				}
			}
		});
		
		table.setComponentPopupMenu(mn);
		
		// Retitles the Open item after the program the manager finds for the first selected row.
		// It falls back to plain "Open" when there is no status, the file is missing, or no
		// program matches. An empty selection leaves the title unchanged.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() 
		{
			public void valueChanged(ListSelectionEvent event) 
			{
				if(!table.getSelectionModel().isSelectionEmpty())
				{
					int r = table.getSelectedRow();
					r = table.convertRowIndexToModel(r);
					FileStatus fs = Model.getFileStatus(r);
					
					boolean setup = false;
					if(fs!=null)
					{
						File f = fs.getFile();
						if(f!=null && f.exists())
						{
							ProgramManager.Program prog = Manager.findProgramForFile(f.getPath());
							if(prog!=null)
							{
								if(OpenItem!=null)
								{
									OpenItem.setText("Open file with " + prog.Name);
									setup = true;
								}
							}
						}
					}
					if(!setup)
					{
						OpenItem.setText("Open");
					}
				}
			}
		});
	}
	/**
	 * Opens a file given a table row
	 * @param r
	 */
	private void openFile(int r) 
	{
		// The caller passes a view index, which is converted here. Nothing happens unless the
		// status exists, its file exists on disk, and the manager finds a program for the file's
		// path.
		r = table.convertRowIndexToModel(r);
		FileStatus fs = Model.getFileStatus(r);
		if(fs!=null)
		{
			if(fs.getFile()!=null && fs.getFile().exists())
			{
				ProgramManager.Program prog = Manager.findProgramForFile(fs.getFile().getPath());
				if(prog!=null)
				{
					// The runner receives the program, the file path and the node directory path;
					// the object is not kept after construction.
					new ProgramRunner(prog.Program, fs.getFile().getPath(), Mn.getNodeDir().getPath());
				}
			}
		}
	}
	public JLabel getLblDownloadDir() {
		return lblDownloadDir;
	}
	/**
	 * Replaces the manager that the selection listener and openFile consult on their next use.
	 */
	public void setManager(ProgramManager manager)
	{
		Manager = manager;		
	}
}
