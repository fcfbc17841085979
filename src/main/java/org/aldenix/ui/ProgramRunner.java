package org.aldenix.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Starts an external program on a file, in the given working folder, and drains its output on its
 * own thread. A program that cannot be started is only logged.
 */
public class ProgramRunner implements Runnable {

	private String Program;
	private String FileName;
	private String WorkDir;

	public ProgramRunner(String program, String file, String workdir) {
		Program = program;
		FileName = file;
		WorkDir = workdir;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		try {
			ProcessBuilder pb = new ProcessBuilder(Program, FileName);
			pb.directory(new File(WorkDir));
			pb.redirectErrorStream(true);
			InputStream is = pb.start().getInputStream();
			byte[] buf = new byte[1024];
			while (is.read(buf) >= 0) {
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
