/*
 * Records one extension mapping, closes the manager, reopens it from the same folder and checks
 * that the mapping was persisted and is found from a file name.
 */
package org.aldenix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramManagerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void programMappingIsSavedInNodeFolderAndFoundByLastExtension() throws Exception {
		ProgramManager m = new ProgramManager(dir.getRoot().getPath());
		m.addExtension("gz", "Archiver", "/usr/bin/archiver");
		m.close();

		ProgramManager again = new ProgramManager(dir.getRoot().getPath());
		assertEquals(1, again.getRowCount());
		// The mapping was added as "gz", yet "backup.tar.GZ" matches, so lookup uses only the last
		// extension and ignores case.
		ProgramManager.Program p = again.findProgramForFile("backup.tar.GZ");
		assertEquals("Archiver", p.Name);
		assertEquals("/usr/bin/archiver", p.Program);
		// A name with no extension finds no program.
		assertNull(again.findProgramForFile("README"));
	}
}
