/*
 * Lets the user pair a program name and executable with one or more file extensions, and hands
 * each pair to the ProgramManager given at construction. showExt fills the fields and shows the
 * dialog. The executable path is held only in a label, which showExt or the chooser button fills,
 * and the Set button reads the path back from that label. Set checks the inputs and calls
 * addExtension once per extension, while Cancel only hides the dialog.
 */
package org.aldenix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog used to set the application to use
 * for a certain extension
 *
 */
public class ExtensionDialog extends JDialog 
{
	private static final long serialVersionUID = 1L;
	private JTextField textProgName;
	private JTextField textExtension;
	private JLabel lblProgexectutable;
	private JButton btnSetProgramExecutable;
	private ProgramManager Manager;
	/**
	 * Kept so the anonymous listener below can pass the dialog as the chooser's parent, since this
	 * inside the listener refers to the listener itself.
	 */
	private JDialog ThisDialog = this;
	/**
	 * Directory where the last chooser finished; null until the first chooser closes, so the first
	 * chooser opens at its default location.
	 */
	private File LastDir;
	/**
	 * Create the dialog.
	 */
	public ExtensionDialog(ProgramManager man) 
	{
		Manager = man;
		try 
		{
			// The icon is looked up relative to this class's package; any failure is printed and
			// the dialog carries on with the default icon.
			BufferedImage image = ImageIO.read(getClass().getResource( "resources/ofs2_wiki.png"));
			setIconImage(image);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		setBounds(100, 100, 450, 200);
		// Two columns (labels, then a growing field column) and five rows, matching the cell
		// positions used below.
		getContentPane().setLayout(new MigLayout("", "[][grow]", "[][][][][]"));
		
		JLabel lblProgramName = new JLabel("Program Name");
		getContentPane().add(lblProgramName, "cell 0 0,alignx trailing");
		
		textProgName = new JTextField();
		getContentPane().add(textProgName, "cell 1 0,growx");
		textProgName.setColumns(10);
		
		JLabel lblProgramExecutable = new JLabel("Program Executable");
		getContentPane().add(lblProgramExecutable, "cell 0 1");
		
		lblProgexectutable = new JLabel("progexectutable");
		getContentPane().add(lblProgexectutable, "cell 1 1");
		
		btnSetProgramExecutable = new JButton("Set Program Executable");
		getContentPane().add(btnSetProgramExecutable, "cell 1 2");
		
		btnSetProgramExecutable.addActionListener(new ActionListener() 
		{			
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				JFileChooser chooser = null;
				if(LastDir!=null)
					chooser = new JFileChooser(LastDir);
				else
					chooser = new JFileChooser();
				int returnVal = chooser.showOpenDialog(ThisDialog);
				if(returnVal == JFileChooser.APPROVE_OPTION) 
				{
					File programFile = chooser.getSelectedFile();
					lblProgexectutable.setText(programFile.getPath());
				}
				// Stored even when the chooser is cancelled, so the next chooser opens where the
				// user left off.
				LastDir = chooser.getCurrentDirectory();
			}
		});
		
		JLabel lblExtension = new JLabel("File Extension");
		getContentPane().add(lblExtension, "cell 0 3,alignx trailing");
		
		textExtension = new JTextField();
		getContentPane().add(textExtension, "cell 1 3,growx");
		textExtension.setColumns(10);
		
		JButton btnSet = new JButton("Set");
		getContentPane().add(btnSet, "flowx,cell 1 4");
		
		btnSet.addActionListener(new ActionListener() 
		{			
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				String exec = lblProgexectutable.getText();
				String name = textProgName.getText();
				
				// Each matcher's find succeeds only if its text holds at least one non-whitespace
				// character.
				Pattern pattern = Pattern.compile("\\S+");
				Matcher execMatcher = pattern.matcher(exec);
				Matcher nameMatcher = pattern.matcher(name);
				
				// Leading separators are stripped first so split does not yield an empty first
				// entry; e.g. ".TXT, .log" becomes "TXT, .log" and then {"TXT","log"}. Empty text
				// gives {""}, which the length test below rejects.
				String extensions[] = textExtension.getText().replaceFirst("^\\W+", "").split("\\W+");
				File f = new File(exec);
				
				// The label text must also name an existing file; otherwise nothing happens and
				// the dialog stays open for correction.
				if(execMatcher.find() && nameMatcher.find() && f.exists() && extensions[0].length()>0)
				{
					for(int c=0;c<extensions.length;c++)
					{
						// Extensions are passed in lower case, so "TXT" and "txt" are handed over
						// identically.
						String lowerExt = extensions[c].toLowerCase();
						Manager.addExtension(lowerExt, name, exec);
						setVisible(false);
					}
				}
			}
		});
		
		JButton btnCancel = new JButton("Cancel");
		getContentPane().add(btnCancel, "cell 1 4");
			
		btnCancel.addActionListener(new ActionListener() 
		{			
			@Override
			public void actionPerformed(ActionEvent event) 
			{
				ExtensionDialog.this.setVisible(false);
			}
		});
	}

	/**
	 * Set the parameters that are editable in this dialog
	 * @param ext
	 * @param progname
	 * @param executable
	 */
	public void showExt(String ext, String progname, String executable)
	{
		textProgName.setText(progname);
		textExtension.setText(ext);
		// The label text set here is the path that Set will later read and check.
		lblProgexectutable.setText(executable);
		setVisible(true);
	}
}
