/*
 * Keeps the mapping from file extension to external program and exposes it as a three-column
 * table. Three collections are loaded from program.xml in the base directory on construction, and
 * a JVM shutdown hook writes them back in the same order. Extensions maps an extension to an
 * executable, ProgNames maps an executable to its display name, and ExtList fixes the row order.
 * findProgramForFile and getRow both join these maps into a Program value.
 */
package org.aldenix.ui;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ProgramManager extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private String BaseDir;
	/**
	 * Keyed by executable, not extension, so extensions that share one executable also share its
	 * display name, and the last name added wins.
	 */
	private HashMap<String, String> ProgNames;
	/**
	 * Row order for the table; each extension appears once because addExtension only appends keys
	 * that are new.
	 */
	private List<String> ExtList;
	private HashMap<String, String> Extensions;

	public ProgramManager(final String path) throws Exception {
		BaseDir = path;
		File f = new File(BaseDir + File.separator + "program.xml");
		if (f.exists()) {
			// Objects are read in the same order close writes them; changing one side without the
			// other would cast the wrong map.
			XMLDecoder d = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)));
			ProgNames = (HashMap<String, String>) d.readObject();
			Extensions = (HashMap<String, String>) d.readObject();
			ExtList = (List<String>) d.readObject();
			d.close();
		} else {
			ProgNames = new HashMap<String, String>();
			Extensions = new HashMap<String, String>();
			ExtList = new LinkedList<String>();
		}
		
		// Saving runs when the JVM exits normally, so changes made during a session persist
		// without an explicit close call.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run(){
				close();
			}
		});
	}

	public void close() {
		try {
			File f = new File(BaseDir + File.separator + "program.xml");
			XMLEncoder e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)));
			e.writeObject(ProgNames);
			e.writeObject(Extensions);
			e.writeObject(ExtList);
			e.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public synchronized Program findProgramForFile(String file) {
		// The text after the last dot, lowercased, is the key: "Report.PDF" looks up "pdf". A name
		// with no dot, or ending in a dot like "file.", splits to one part and returns null.
		String[] splt = file.split("\\.");
		if (splt.length > 1) {
			String ext = splt[splt.length - 1];
			ext = ext.toLowerCase();
			String prog = Extensions.get(ext);
			if (prog != null) {
				String name = ProgNames.get(prog);
				if (name != null) {
					Program p = new Program();
					p.Extension = ext;
					p.Name = name;
					p.Program = prog;
					return p;
				}
			}
		}
		return null;
	}

	public synchronized void addExtension(String ext, String name, String program) {
		// Re-adding an existing extension keeps its row position and only replaces its program.
		if (!Extensions.containsKey(ext)) {
			ExtList.add(ext);
		}
		Extensions.put(ext, program);
		ProgNames.put(program, name);
		fireTableDataChanged();
	}

	public synchronized void removeProgramExtension(String ext) {
		// The executable's display name stays in ProgNames after its extension is removed.
		Extensions.remove(ext);
		ExtList.remove(ext);
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int col) {
		if (col == 0)
			return "Extension";
		if (col == 1)
			return "Program Name";
		if (col == 2)
			return "Program Executable";
		return null;
	}

	@Override
	public Class getColumnClass(int col) {
		return String.class;
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public synchronized int getRowCount() {
		// Matches ExtList's length because every add and remove updates both collections.
		return Extensions.size();
	}

	public class Program {
		public String Extension;
		public String Name;
		public String Program;
	}

	public synchronized Program getRow(int r) {
		// An index outside ExtList throws rather than returning null.
		String ext = ExtList.get(r);
		if (ext != null) {
			String prog = Extensions.get(ext);
			if (prog != null) {
				String name = ProgNames.get(prog);
				if (name != null) {
					Program p = new Program();
					p.Extension = ext;
					p.Name = name;
					p.Program = prog;
					return p;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized Object getValueAt(int r, int c) {
		Program p = getRow(r);
		if (p != null) {
			if (c == 0)
				return p.Extension;
			if (c == 1)
				return p.Name;
			if (c == 2)
				return p.Program;
		}
		return null;
	}

}
