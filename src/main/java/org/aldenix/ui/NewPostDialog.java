/*
 * Builds a Swing dialog whose form is generated from a PostTemplate, used both to compose a new
 * post and to show an existing post read-only before switching to a reply. showDialog rebuilds the
 * whole scrollable panel on each call and nulls every optional widget field first, so a null field
 * means the current template does not define that slot. savePost, reply and showPost each check
 * those fields for null before touching them. The Edit flag is shared by the Post/Reply button and
 * the Attach/Download button, which act differently depending on it. showPost must run showDialog
 * first, then fill in values and disable editing; reply turns editing back on.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.utilities.BBytes;

public class NewPostDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so the last directory chosen in the file chooser is shared by every instance of this
	 * dialog and reused as the chooser's start directory.
	 */
	private static File FileDir;

	/**
	 * Holds the dialog itself so the anonymous listeners can pass it as the chooser's parent
	 * component.
	 */
	private NewPostDialog ThisDialog;
	/**
	 * Files the user has picked, imported only when savePost runs; each new selection, Remove, or
	 * a new showDialog call replaces or clears it.
	 */
	private List<File> AttachedFiles;
	/**
	 * Label in the File row, rebuilt by each showDialog; it shows either the linked post's file
	 * name or a summary of the selected files.
	 */
	private JLabel AssociatedFile;
	/**
	 * Shows the creator of a displayed post, or "you" while composing; reply passes its text to
	 * Replier before resetting it.
	 */
	private JLabel textFromPeer;
	
	private LocalPost LinkedPost; // this is if we are attaching an existing file
	
	private JTextField textSubject;
	private JTextArea textComment;
	
	/**
	 * Each checkbox is created only when the template names that boolean slot, and is null
	 * otherwise.
	 */
	private JCheckBox chckbxBool0,chckbxBool1,chckbxBool2,chckbxBool3,chckbxBool4;
	private JCheckBox chckbxBool5,chckbxBool6,chckbxBool7,chckbxBool8,chckbxBool9;
	/**
	 * Maps an index from 0 to 9 to the matching checkbox; any other index, or a slot the template
	 * lacks, gives null, so callers must check for null.
	 */
	private JCheckBox getBool(int i) {
		if (i==0) return chckbxBool0;
		if (i==1) return chckbxBool1;
		if (i==2) return chckbxBool2;
		if (i==3) return chckbxBool3;
		if (i==4) return chckbxBool4;
		if (i==5) return chckbxBool5;
		if (i==6) return chckbxBool6;
		if (i==7) return chckbxBool7;
		if (i==8) return chckbxBool8;
		if (i==9) return chckbxBool9;
		return null;
	}
	
	/**
	 * Up to eight free-text fields, one for each string slot the template defines.
	 */
	private JTextField textString0,textString1,textString2,textString3;
	private JTextField textString4,textString5,textString6,textString7;
	
	/**
	 * Same index lookup as getBool, for indices 0 to 7.
	 */
	private JTextField getString(int i) {
		if (i==0) return textString0;
		if (i==1) return textString1;
		if (i==2) return textString2;
		if (i==3) return textString3;
		if (i==4) return textString4;
		if (i==5) return textString5;
		if (i==6) return textString6;
		if (i==7) return textString7;
		return null;
	}
	
	/**
	 * Text fields for the integer slots; savePost parses their text as Long values.
	 */
	private JTextField textNum0,textNum1,textNum2,textNum3,textNum4;
	private JTextField textNum5,textNum6,textNum7,textNum8,textNum9;
	
	private JTextField getNum(int i) {
		if (i==0) return textNum0;
		if (i==1) return textNum1;
		if (i==2) return textNum2;
		if (i==3) return textNum3;
		if (i==4) return textNum4;
		if (i==5) return textNum5;
		if (i==6) return textNum6;
		if (i==7) return textNum7;
		if (i==8) return textNum8;
		if (i==9) return textNum9;
		return null;
	}
	
	/**
	 * Text fields for the decimal slots; savePost parses their text as Double values.
	 */
	private JTextField textDouble0,textDouble1,textDouble2,textDouble3,textDouble4;
	private JTextField textDouble5,textDouble6,textDouble7,textDouble8,textDouble9;
	
	private JTextField getDouble(int i) {
		if (i==0) return textDouble0;
		if (i==1) return textDouble1;
		if (i==2) return textDouble2;
		if (i==3) return textDouble3;
		if (i==4) return textDouble4;
		if (i==5) return textDouble5;
		if (i==6) return textDouble6;
		if (i==7) return textDouble7;
		if (i==8) return textDouble8;
		if (i==9) return textDouble9;
		return null;
	}
	
	/**
	 * Reference digests for up to three reference slots; they are set by setReference or showPost
	 * and cleared by the Clear buttons or by showDialog.
	 */
	private BBytes Ref0, Ref1, Ref2;
	private JLabel lblRefName0,lblRefName1,lblRefName2;
	private JLabel lblRef0,lblRef1,lblRef2;
	
	/**
	 * Its viewport is swapped for a freshly built panel on every showDialog call, so the dialog's
	 * old form is discarded as a whole.
	 */
	private JScrollPane MasterScrollPane;
	/**
	 * Post holding the PostTemplate that drives the form; its digest and network id are used when
	 * saving.
	 */
	private LocalPost TemplatePost;
	
	private Main Main;
	private PostSearchPanel SearchPanel;
	private JButton button;
	private JButton attach;
	private JButton remove;
	private JButton searchRef0;
	private JButton clrRef0;
	private JButton searchRef1;
	private JButton clrRef1;
	private JButton searchRef2;
	private JButton clrRef2;
	
	/**
	 * True while composing, false while a post is only being shown. It selects whether the main
	 * button saves or starts a reply, and whether the file button attaches or downloads.
	 */
	private boolean Edit;
		
	
	
	/**
	 * Builds only the empty dialog shell; no form exists until showDialog or showPost is called.
	 */
	public NewPostDialog(Main main, PostSearchPanel searchpanel) {
		
		SearchPanel = searchpanel;
		Main = main;
		
		this.ThisDialog = this;
		AttachedFiles = new LinkedList<File>();
		
		// A missing or unreadable icon resource is printed and ignored, so the dialog still opens
		// without an icon.
		try {
			BufferedImage img = ImageIO.read(getClass().getResource("resources/ofs2_wiki.png"));
			setIconImage(img);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setTitle("New Post");
		setBounds(100, 100, 750, 550);
		MasterScrollPane = new JScrollPane();
		getContentPane().add(MasterScrollPane, BorderLayout.CENTER);
			
	}

	/**
	 * Builds a fresh form for the template's message and shows the dialog in composing mode. ref
	 * is an existing post whose file this new post will point to, and netname is shown as the
	 * group. The label and input rows are laid out in a fixed order: template, group, sender,
	 * file, subject, comment, booleans, strings, integers, decimals, references, then buttons.
	 */
	public void showDialog(final LocalPost templatepost, LocalPost ref, String netname) {
		TemplatePost = templatepost;

		// Returns without building or showing anything if the post is null, has no message, or its
		// message is not a PostTemplate.
		if (TemplatePost == null) return;
		if (TemplatePost.getPost().getMessage() == null) return;
		if (!(TemplatePost.getPost().getMessage() instanceof PostTemplate)) return;
		PostTemplate template = (PostTemplate) TemplatePost.getPost().getMessage();
		LinkedPost = ref;
		
		// Always starts in composing mode; showPost switches back to read-only after this method
		// returns.
		Edit = true;
		AttachedFiles.clear();
		
		// Nulling all slot widgets is needed because later code treats non-null as "the template
		// defines this slot". Without it, widgets from a previously shown template would still be
		// read by savePost.
		chckbxBool0 = null;chckbxBool1 = null;chckbxBool2 = null;chckbxBool3 = null;chckbxBool4 = null;
		chckbxBool5 = null;chckbxBool6 = null;chckbxBool7 = null;chckbxBool8 = null;chckbxBool9 = null;
		textString0 = null;textString1 = null;textString2 = null;textString3 = null;
		textString4 = null;textString5 = null;textString6 = null;textString7 = null;
		textNum0 = null;textNum1 = null;textNum2 = null;textNum3 = null;textNum4 = null;
		textNum5 = null;textNum6 = null;textNum7 = null;textNum8 = null;textNum9 = null;
		textDouble0 = null;textDouble1 = null;textDouble2 = null;textDouble3 = null;textDouble4 = null;
		textDouble5 = null;textDouble6 = null;textDouble7 = null;textDouble8 = null;textDouble9 = null;
		Ref0 = null;Ref1 = null;Ref2 = null;
		lblRef0 = null;lblRef1 = null;lblRef2 = null;
		
		// replace middle of window
		
		JPanel panel = new JPanel();
		// Replaces the previous form, so listeners and widgets from an earlier call no longer
		// appear.
		MasterScrollPane.setViewportView(panel);
		// Column 0 holds captions and column 1 grows to fill the width; row 5, the comment area,
		// takes the extra height.
		panel.setLayout(new MigLayout("", "[][grow]", "[][][][][][grow][]"));

		// add basic fields
		JLabel templateLabel = new JLabel("Template:");
		panel.add(templateLabel, "cell 0 0");

		JLabel templateNameLabel = new JLabel(template==null?"":template.getTemplateName());
		panel.add(templateNameLabel, "cell 1 0");

		JLabel groupLabel = new JLabel("Group:");
		panel.add(groupLabel, "cell 0 1");

		JLabel groupNameLabel = new JLabel(template==null?"":netname);
		panel.add(groupNameLabel, "cell 1 1");

		// The file name is shown only when the linked post has a file reference digest and a
		// PostMessage with a non-null file name.
		AssociatedFile = new JLabel("");
		if (LinkedPost!=null) 
		if (LinkedPost.getPost().getFileReferenceDigest()!=null)
		if (LinkedPost.getPost().getMessage() instanceof PostMessage) {
			PostMessage pm = (PostMessage) LinkedPost.getPost().getMessage();
			if (pm.getFileName()!=null) AssociatedFile.setText(pm.getFileName());
		}
		
		attach = new JButton("Attach files");
		// In composing mode it opens a multi-select file chooser; otherwise it downloads the
		// linked post's file and hides the dialog.
		attach.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				if (Edit) {
					JFileChooser chooser = null; 
					if (FileDir != null) { 
						chooser = new JFileChooser(FileDir); 
					}
					else { 
						chooser = new JFileChooser(); 
					}
					chooser.setMultiSelectionEnabled(true);
				    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				    int returnVal = chooser.showDialog(ThisDialog, "Attach");
				    if(returnVal == JFileChooser.APPROVE_OPTION) {
						// A new approved selection replaces earlier picks instead of adding to
						// them; cancelling the chooser leaves the earlier selection unchanged.
						AttachedFiles.clear();
						StringBuilder sb = new StringBuilder();
						File [] fl = chooser.getSelectedFiles();
						sb.append(Integer.toString(fl.length));
						sb.append(" files selected: ");
						for (int c=0;c<fl.length;c++) {
							AttachedFiles.add(fl[c]); // the file will be imported when the post is saved

							// Only the first file is named and each further file adds a dot. For
							// example, picking a.txt, b.txt and c.txt gives "3 files selected:
							// a.txt..".
							if (c<1) {
								sb.append(fl[c].getName());
							} else {
								sb.append(".");
							}
						}
						// Dropping the linked post means savePost takes the file-import path and
						// no longer copies the linked post's reference.
						LinkedPost = null;
						// Stored in the static field, so the next chooser in any instance of this
						// dialog opens in this directory.
						FileDir = chooser.getCurrentDirectory();
						AssociatedFile.setText(sb.toString());
					} 
				} else {
					// download file
					if (LinkedPost != null) {
						// Used only in read-only mode, where LinkedPost is the displayed post.
						Main.getFileHandler().downloadFile(LinkedPost, false);
						setVisible(false);
					}
				}
			}
		});
		
		JLabel lblFrom = new JLabel("FromPeer");
		panel.add(lblFrom, "cell 0 2");
		
		textFromPeer = new JLabel("you");
		panel.add(textFromPeer, "cell 1 2,growx,aligny top");
		

		JLabel lblFile = new JLabel("File");
		panel.add(lblFile, "cell 0 3");
		// The attach button, remove button and file label are all added to cell 1 3, so they share
		// that cell.
		panel.add(attach,"cell 1 3");

		remove = new JButton("Remove file");
		// Clears both the pending files and the linked post, so the saved post carries no file or
		// reference from either.
		remove.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				AssociatedFile.setText("");
				AttachedFiles.clear();
				LinkedPost=null;
			}
		});
		panel.add(remove,"cell 1 3");

		panel.add(AssociatedFile, "cell 1 3");
		
		JLabel lblSubject = new JLabel("Subject");
		panel.add(lblSubject, "cell 0 4");

		textSubject = new JTextField();
		panel.add(textSubject, "cell 1 4,growx,aligny top");
		textSubject.setColumns(10);

		JLabel lblComment = new JLabel("Comment");
		panel.add(lblComment, "cell 0 5");

		JScrollPane scrollPaneComment = new JScrollPane();
		panel.add(scrollPaneComment, "cell 1 5,grow");

		textComment = new JTextArea();
		textComment.setColumns(40);
		textComment.setRows(20);
		textComment.setWrapStyleWord(true);
		textComment.setLineWrap(true);
		scrollPaneComment.setViewportView(textComment);

		// add bools after comment

		int row=6; int boolsused=0;

		// Checkboxes are packed three to a row starting at row 6. row advances before a slot
		// whenever boolsused is a multiple of 3, including 0. With all ten slots, slots 0 to 2 use
		// row 6, 3 to 5 row 7, 6 to 8 row 8 and slot 9 row 9. If the template has no boolean
		// slots, row is advanced on each of the nine checks.
		if (template.getBool0()!=null) {
			chckbxBool0 = new JCheckBox(template.getBool0());
			panel.add(chckbxBool0, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool1()!=null) {
			chckbxBool1 = new JCheckBox(template.getBool1());
			panel.add(chckbxBool1, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool2()!=null) {
			chckbxBool2 = new JCheckBox(template.getBool2());
			panel.add(chckbxBool2, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool3()!=null) {
			chckbxBool3 = new JCheckBox(template.getBool3());
			panel.add(chckbxBool3, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool4()!=null) {
			chckbxBool4 = new JCheckBox(template.getBool4());
			panel.add(chckbxBool4, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool5()!=null) {
			chckbxBool5 = new JCheckBox(template.getBool5());
			panel.add(chckbxBool5, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool6()!=null) {
			chckbxBool6 = new JCheckBox(template.getBool6());
			panel.add(chckbxBool6, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool7()!=null) {
			chckbxBool7 = new JCheckBox(template.getBool7());
			panel.add(chckbxBool7, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool8()!=null) {
			chckbxBool8 = new JCheckBox(template.getBool8());
			panel.add(chckbxBool8, "cell 1 " + row);
			boolsused++;
		}
		if (boolsused%3==0) row++; if (template.getBool9()!=null) {
			chckbxBool9 = new JCheckBox(template.getBool9());
			panel.add(chckbxBool9, "cell 1 " + row);
			boolsused++;
		}
		// Moves past the last checkbox row so the string fields start on a new row.
		row ++;
		
		// Each defined string, integer and decimal slot gets its own row, with the template's text
		// as the caption in column 0; undefined slots take no row.
		if (template.getString0()!=null) {
			JLabel lbl = new JLabel(template.getString0());
			panel.add(lbl, "cell 0 " + row);
			textString0 = new JTextField();
			panel.add(textString0, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getString1()!=null) {
			JLabel lbl = new JLabel(template.getString1());
			panel.add(lbl, "cell 0 " + row);
			textString1 = new JTextField();
			panel.add(textString1, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getString2()!=null) {
			JLabel lbl = new JLabel(template.getString2());
			panel.add(lbl, "cell 0 " + row);
			textString2 = new JTextField();
			panel.add(textString2, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getString3()!=null) {
			JLabel lbl = new JLabel(template.getString3());
			panel.add(lbl, "cell 0 " + row);
			textString3 = new JTextField();
			panel.add(textString3, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getString4()!=null) {
			JLabel lbl = new JLabel(template.getString4());
			panel.add(lbl, "cell 0 " + row);
			textString4 = new JTextField();
			panel.add(textString4, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getString5()!=null) {
			JLabel lbl = new JLabel(template.getString5());
			panel.add(lbl, "cell 0 " + row);
			textString5 = new JTextField();
			panel.add(textString5, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getString6()!=null) {
			JLabel lbl = new JLabel(template.getString6());
			panel.add(lbl, "cell 0 " + row);
			textString6 = new JTextField();
			panel.add(textString6, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getString7()!=null) {
			JLabel lbl = new JLabel(template.getString7());
			panel.add(lbl, "cell 0 " + row);
			textString7 = new JTextField();
			panel.add(textString7, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		
		if (template.getNum0()!=null) {
			JLabel lbl = new JLabel(template.getNum0());
			panel.add(lbl, "cell 0 " + row);
			textNum0 = new JTextField();
			panel.add(textNum0, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum1()!=null) {
			JLabel lbl = new JLabel(template.getNum1());
			panel.add(lbl, "cell 0 " + row);
			textNum1 = new JTextField();
			panel.add(textNum1, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum2()!=null) {
			JLabel lbl = new JLabel(template.getNum2());
			panel.add(lbl, "cell 0 " + row);
			textNum2 = new JTextField();
			panel.add(textNum2, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum3()!=null) {
			JLabel lbl = new JLabel(template.getNum3());
			panel.add(lbl, "cell 0 " + row);
			textNum3 = new JTextField();
			panel.add(textNum3, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum4()!=null) {
			JLabel lbl = new JLabel(template.getNum4());
			panel.add(lbl, "cell 0 " + row);
			textNum4 = new JTextField();
			panel.add(textNum4, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum5()!=null) {
			JLabel lbl = new JLabel(template.getNum5());
			panel.add(lbl, "cell 0 " + row);
			textNum5 = new JTextField();
			panel.add(textNum5, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum6()!=null) {
			JLabel lbl = new JLabel(template.getNum6());
			panel.add(lbl, "cell 0 " + row);
			textNum6 = new JTextField();
			panel.add(textNum6, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum7()!=null) {
			JLabel lbl = new JLabel(template.getNum7());
			panel.add(lbl, "cell 0 " + row);
			textNum7 = new JTextField();
			panel.add(textNum7, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum8()!=null) {
			JLabel lbl = new JLabel(template.getNum8());
			panel.add(lbl, "cell 0 " + row);
			textNum8 = new JTextField();
			panel.add(textNum8, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getNum9()!=null) {
			JLabel lbl = new JLabel(template.getNum9());
			panel.add(lbl, "cell 0 " + row);
			textNum9 = new JTextField();
			panel.add(textNum9, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		
		if (template.getDouble0()!=null) {
			JLabel lbl = new JLabel(template.getDouble0());
			panel.add(lbl, "cell 0 " + row);
			textDouble0 = new JTextField();
			panel.add(textDouble0, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble1()!=null) {
			JLabel lbl = new JLabel(template.getDouble1());
			panel.add(lbl, "cell 0 " + row);
			textDouble1 = new JTextField();
			panel.add(textDouble1, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble2()!=null) {
			JLabel lbl = new JLabel(template.getDouble2());
			panel.add(lbl, "cell 0 " + row);
			textDouble2 = new JTextField();
			panel.add(textDouble2, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble3()!=null) {
			JLabel lbl = new JLabel(template.getDouble3());
			panel.add(lbl, "cell 0 " + row);
			textDouble3 = new JTextField();
			panel.add(textDouble3, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble4()!=null) {
			JLabel lbl = new JLabel(template.getDouble4());
			panel.add(lbl, "cell 0 " + row);
			textDouble4 = new JTextField();
			panel.add(textDouble4, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble5()!=null) {
			JLabel lbl = new JLabel(template.getDouble5());
			panel.add(lbl, "cell 0 " + row);
			textDouble5 = new JTextField();
			panel.add(textDouble5, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble6()!=null) {
			JLabel lbl = new JLabel(template.getDouble6());
			panel.add(lbl, "cell 0 " + row);
			textDouble6 = new JTextField();
			panel.add(textDouble6, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble7()!=null) {
			JLabel lbl = new JLabel(template.getDouble7());
			panel.add(lbl, "cell 0 " + row);
			textDouble7 = new JTextField();
			panel.add(textDouble7, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble8()!=null) {
			JLabel lbl = new JLabel(template.getDouble8());
			panel.add(lbl, "cell 0 " + row);
			textDouble8 = new JTextField();
			panel.add(textDouble8, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}
		if (template.getDouble9()!=null) {
			JLabel lbl = new JLabel(template.getDouble9());
			panel.add(lbl, "cell 0 " + row);
			textDouble9 = new JTextField();
			panel.add(textDouble9, "cell 1 " + row + ",growx,aligny top");
			row ++;
		}

		// Each defined reference slot gets a caption built from the template's text, a value label
		// starting at "none", a search button and a clear button, all sharing column 1 of one row.
		if (template.getRef0()!=null) {
			lblRefName0 = new JLabel("is a " + template.getRef0() + " of: ");
			panel.add(lblRefName0, "cell 0 " + row);

			lblRef0 = new JLabel("none");
			panel.add(lblRef0, "cell 1 " + row + ",growx");

			searchRef0 = new JButton("Search for");
			panel.add(searchRef0, "cell 1 " + row);
			searchRef0.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Searching does nothing until a reference is set; the digest is handed to the
					// search panel.
					if (Ref0!=null) SearchPanel.searchPrimaryPost(Ref0);
				}
			});
			
			clrRef0 = new JButton("Clear");
			panel.add(clrRef0, "cell 1 " + row);
			row ++;
			// row is advanced before this listener is attached, but the listener uses no row
			// value, so the order does not matter.
			clrRef0.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Ref0 = null;
					lblRef0.setText("none");
				}
			});
			
		}
		if (template.getRef1()!=null) {
			lblRefName1 = new JLabel("is a " + template.getRef1() + " of: ");
			panel.add(lblRefName1, "cell 0 " + row);

			lblRef1 = new JLabel("none");
			panel.add(lblRef1, "cell 1 " + row + ",growx");

			searchRef1 = new JButton("Search for");
			panel.add(searchRef1, "cell 1 " + row);
			searchRef1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (Ref1!=null) SearchPanel.searchPrimaryPost(Ref1);
				}
			});

			clrRef1 = new JButton("Clear");
			panel.add(clrRef1, "cell 1 " + row);
			row ++;
			clrRef1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Ref1 = null;
					lblRef1.setText("none");
				}
			});
			
		}
		if (template.getRef2()!=null) {
			lblRefName2 = new JLabel("is a " + template.getRef2() + " of: ");
			panel.add(lblRefName2, "cell 0 " + row);

			lblRef2 = new JLabel("none");
			panel.add(lblRef2, "cell 1 " + row + ",growx");

			searchRef2 = new JButton("Search for");
			panel.add(searchRef2, "cell 1 " + row);
			searchRef2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (Ref2!=null) SearchPanel.searchPrimaryPost(Ref2);
				}
			});

			clrRef2 = new JButton("Clear");
			panel.add(clrRef2, "cell 1 " + row);
			row ++;
			clrRef2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Ref2 = null;
					lblRef2.setText("none");
				}
			});
			
			
		}
		
		button = new JButton("Post");
		panel.add(button, "cell 1 " + row);
		// In composing mode it hides the dialog only when saving succeeds, so a failed save keeps
		// the user's input. In read-only mode it switches this same dialog into reply mode.
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				if (Edit) {
					if (savePost()) {
						setVisible(false);
					}
				} else {
					reply();
				}
			}
		});
		
		JButton canc = new JButton("Cancel");
		panel.add(canc, "cell 1 " + row);
		canc.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				setVisible(false);
			}
		});

		// Shown here in composing mode; showPost later changes the same widgets to read-only.
		setVisible(true);
		
	}

	/**
	 * Turns the read-only form back into an editable one and restores the composing button labels.
	 * Subject and body are rewritten by Replier from the shown post's subject, body and sender.
	 * TemplatePost and LinkedPost stay those of the shown post, so a reply saved without new files
	 * carries the shown post's file reference unless Remove file is pressed.
	 */
	private void reply() {
		Edit = true;
		
		button.setText("Post");
		attach.setText("Attach files");
		remove.setEnabled(true);
		if (clrRef0!=null) clrRef0.setEnabled(true);
		if (clrRef1!=null) clrRef1.setEnabled(true);
		if (clrRef2!=null) clrRef2.setEnabled(true);
		
		textSubject.setText(Replier.getSubjectReply(textSubject.getText()));
		textSubject.setEditable(true);
		textComment.setText(Replier.getBodyReply(textComment.getText(), textFromPeer.getText()));
		textComment.setEditable(true);
		textComment.setCaretPosition(0);
		// Must come after the body is built, because the body rewrite reads the original sender
		// from this label.
		textFromPeer.setText("you");
		
		JCheckBox cb; JTextField f;
		// Bounds match the slot counts: ten booleans, eight strings, ten integers, ten decimals;
		// null slots are skipped.
		for (int c=0;c<10;c++) { cb = getBool(c); if (cb!=null) cb.setEnabled(true); }
		for (int c=0;c<8;c++) { f = getString(c); if (f!=null) f.setEditable(true); }
		for (int c=0;c<10;c++) { f = getNum(c); if (f!=null) f.setEditable(true); }
		for (int c=0;c<10;c++) { f = getDouble(c); if (f!=null) f.setEditable(true); }
	}
	
	/**
	 * Builds a PostMessage from the form and stores it. It returns false only when the store step
	 * reports failure, so the caller keeps the dialog open. With no template post there is nothing
	 * to save, and it returns true.
	 */
	private boolean savePost() {
		if (TemplatePost==null) return true;
		
		PostMessage pm = new PostMessage();
		pm.setSubject(textSubject.getText());
		pm.setComment(textComment.getText());
		
		// Only reference slots that were actually set are written to the message.
		if (Ref0!=null) pm.setRef0(new BBytes(Ref0));
		if (Ref1!=null) pm.setRef1(new BBytes(Ref1));
		if (Ref2!=null) pm.setRef2(new BBytes(Ref2));
		
		// Only widgets the template created are read, so slots it does not define stay unset in
		// the message.
		if (chckbxBool0!=null) pm.setBool0(chckbxBool0.isSelected());
		if (chckbxBool1!=null) pm.setBool1(chckbxBool1.isSelected());
		if (chckbxBool2!=null) pm.setBool2(chckbxBool2.isSelected());
		if (chckbxBool3!=null) pm.setBool3(chckbxBool3.isSelected());
		if (chckbxBool4!=null) pm.setBool4(chckbxBool4.isSelected());
		if (chckbxBool5!=null) pm.setBool5(chckbxBool5.isSelected());
		if (chckbxBool6!=null) pm.setBool6(chckbxBool6.isSelected());
		if (chckbxBool7!=null) pm.setBool7(chckbxBool7.isSelected());
		if (chckbxBool8!=null) pm.setBool8(chckbxBool8.isSelected());
		if (chckbxBool9!=null) pm.setBool9(chckbxBool9.isSelected());
		
		if (textString0!=null) pm.setString0(textString0.getText());
		if (textString1!=null) pm.setString1(textString1.getText());
		if (textString2!=null) pm.setString2(textString2.getText());
		if (textString3!=null) pm.setString3(textString3.getText());
		if (textString4!=null) pm.setString4(textString4.getText());
		if (textString5!=null) pm.setString5(textString5.getText());
		if (textString6!=null) pm.setString6(textString6.getText());
		if (textString7!=null) pm.setString7(textString7.getText());
		
		// Text that Long.valueOf cannot parse, including an empty field, throws and is swallowed,
		// so that slot is simply left unset. For example, "12" stores 12, while "12a" or "" stores
		// nothing.
		if (textNum0!=null) try { pm.setNum0(Long.valueOf(textNum0.getText())); } catch (Exception e) {}
		if (textNum1!=null) try { pm.setNum1(Long.valueOf(textNum1.getText())); } catch (Exception e) {}
		if (textNum2!=null) try { pm.setNum2(Long.valueOf(textNum2.getText())); } catch (Exception e) {}
		if (textNum3!=null) try { pm.setNum3(Long.valueOf(textNum3.getText())); } catch (Exception e) {}
		if (textNum4!=null) try { pm.setNum4(Long.valueOf(textNum4.getText())); } catch (Exception e) {}
		if (textNum5!=null) try { pm.setNum5(Long.valueOf(textNum5.getText())); } catch (Exception e) {}
		if (textNum6!=null) try { pm.setNum6(Long.valueOf(textNum6.getText())); } catch (Exception e) {}
		if (textNum7!=null) try { pm.setNum7(Long.valueOf(textNum7.getText())); } catch (Exception e) {}
		if (textNum8!=null) try { pm.setNum8(Long.valueOf(textNum8.getText())); } catch (Exception e) {}
		if (textNum9!=null) try { pm.setNum9(Long.valueOf(textNum9.getText())); } catch (Exception e) {}
		
		// Same rule for decimals: text that Double.valueOf cannot parse leaves the slot unset.
		if (textDouble0!=null) try { pm.setDouble0(Double.valueOf(textDouble0.getText())); } catch (Exception e) {}
		if (textDouble1!=null) try { pm.setDouble1(Double.valueOf(textDouble1.getText())); } catch (Exception e) {}
		if (textDouble2!=null) try { pm.setDouble2(Double.valueOf(textDouble2.getText())); } catch (Exception e) {}
		if (textDouble3!=null) try { pm.setDouble3(Double.valueOf(textDouble3.getText())); } catch (Exception e) {}
		if (textDouble4!=null) try { pm.setDouble4(Double.valueOf(textDouble4.getText())); } catch (Exception e) {}
		if (textDouble5!=null) try { pm.setDouble5(Double.valueOf(textDouble5.getText())); } catch (Exception e) {}
		if (textDouble6!=null) try { pm.setDouble6(Double.valueOf(textDouble6.getText())); } catch (Exception e) {}
		if (textDouble7!=null) try { pm.setDouble7(Double.valueOf(textDouble7.getText())); } catch (Exception e) {}
		if (textDouble8!=null) try { pm.setDouble8(Double.valueOf(textDouble8.getText())); } catch (Exception e) {}
		if (textDouble9!=null) try { pm.setDouble9(Double.valueOf(textDouble9.getText())); } catch (Exception e) {}
		
		// Records the template post's digest in the message; showPost later uses this value to
		// look the template up again.
		pm.setUseTemplate(new BBytes(TemplatePost.getPost().getSignedDigest().getDigest()));
		
		if (AttachedFiles.size()>0) {
			// add files and save the post
			boolean failed=false;
			// Every file is inserted with the same message, and failures are OR-ed together, so
			// one failure makes the save fail while the remaining files are still attempted.
			for (int c=0;c<AttachedFiles.size();c++) {
				failed |= !Main.getFileHandler().insertFile(TemplatePost.getPost().getNetworkId(), AttachedFiles.get(c), pm);
			}
			if (failed) {
				JOptionPane.showMessageDialog(this, "Message could not be saved.  It is probably too long.\nThis has nothing to do with the file size.  There were ", "Message not saved", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		} else {
			// add post with out file
			BBytes ref = null;
			// With no new files, a linked post supplies its file reference digest. If its message
			// is a PostMessage, its file name, ref 0, string 0 and integers 0 to 3 replace
			// whatever the form put in those slots.
			if (LinkedPost!=null) {
				ref = LinkedPost.getPost().getFileReferenceDigest();
				if (LinkedPost.getPost().getMessage() instanceof PostMessage) {
					PostMessage lpm = (PostMessage) LinkedPost.getPost().getMessage();
					pm.setFileName(lpm.getFileName());
					pm.setRef0(lpm.getRef0());
					pm.setString0(lpm.getString0());
					pm.setNum0(lpm.getNum0());
					pm.setNum1(lpm.getNum1());
					pm.setNum2(lpm.getNum2());
					pm.setNum3(lpm.getNum3());
				}
			}

			// A null result is treated as a failed save; the warning is shown and the dialog stays
			// open.
			LocalPost lp = Main.getCoreUser().addLocalPost(TemplatePost.getPost().getNetworkId(), pm, ref);
			if (lp==null) {
				JOptionPane.showMessageDialog(this, "Message could not be saved.  It is probably too long.", "Message not saved", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows a stored post read-only using its own template. It returns silently if the message is
	 * not a PostMessage, or if the template post or network cannot be found. It calls showDialog
	 * to rebuild the form, then fills in the values, disables editing, and relabels the buttons
	 * for reply and download.
	 */
	public void showPost(final LocalPost lp) {
		if (!(lp.getPost().getMessage() instanceof PostMessage)) return;
		PostMessage pm = (PostMessage) lp.getPost().getMessage();
		LocalPost temppost = null;
		LocalNetwork nt = null;
		if (pm!=null) {
			// Both lookups run while holding the core database object's lock, so they happen
			// together under the same lock.
			synchronized (Main.getCoreDB()) {
				temppost = Main.getCoreDB().getPost(pm.getUseTemplate());
				nt = Main.getCoreDB().getLocalNetwork(lp.getPost().getNetworkId());
			}
		}
		if (pm==null) return;
		if (temppost==null) return;
		if (nt==null) return;

		// show the post, but we won't let the user edit anything.
		showDialog(temppost,lp,nt.getNetwork().getTitleSig());

		// Set only after showDialog has run, because showDialog rebuilds every widget and would
		// discard values written earlier.
		textFromPeer.setText(lp.getCreator());
		
		textSubject.setText(pm.getSubject());
		textSubject.setEditable(false);
		
		textComment.setText(pm.getComment());
		textComment.setEditable(false);
		textComment.setCaretPosition(0);
		
		JCheckBox cb; JTextField f;
		
		// Each getter is called with the same index as the widget, so values land in the slots the
		// template defines; slots without widgets are ignored.
		for (int c=0;c<10;c++) { cb = getBool(c); if (cb!=null) { cb.setSelected(pm.getBool(c)); cb.setEnabled(false); } }
		for (int c=0;c<8;c++) { f = getString(c); if (f!=null) { f.setText(pm.getString(c)); f.setEditable(false); } }
		for (int c=0;c<10;c++) { f = getNum(c); if (f!=null) { f.setText(Long.toString(pm.getNum(c))); f.setEditable(false); } }
		for (int c=0;c<10;c++) { f = getDouble(c); if (f!=null) { f.setText(Double.toString(pm.getDouble(c))); f.setEditable(false); } }

		// ref
		if (pm.getRef0()!=null) {
			// A stored reference is shown only if the template defines that slot; the label gives
			// the first ten characters of the digest's string form.
			if (lblRef0!=null) {
				Ref0 = pm.getRef0();
				lblRef0.setText("(" + Ref0.toString().substring(0, 10) + ")");
			}
		}
		if (pm.getRef1()!=null) {
			if (lblRef1!=null) {
				Ref1 = pm.getRef1();
				lblRef1.setText("(" + Ref1.toString().substring(0, 10) + ")");
			}
		}
		if (pm.getRef2()!=null) {
			if (lblRef2!=null) {
				Ref2 = pm.getRef2();
				lblRef2.setText("(" + Ref2.toString().substring(0, 10) + ")");
			}
		}
		
		
		// Set last, because showDialog has just switched Edit back to true.
		Edit = false;
		
		remove.setEnabled(false);
		button.setText("Reply");
		attach.setText("Download");
		if (clrRef0!=null) clrRef0.setEnabled(false);
		if (clrRef1!=null) clrRef1.setEnabled(false);
		if (clrRef2!=null) clrRef2.setEnabled(false);
		
		
		setVisible(true);

	}
	
	/**
	 * Shows the post read-only and then immediately switches it to reply mode, so the reply text
	 * is derived from the shown post.
	 */
	public void replyToPost(final LocalPost lp) {
		showPost(lp);
		reply();
	}
	
	/**
	 * Called from outside to fill reference slot 0, 1 or 2 with a chosen post. Nothing happens for
	 * other numbers, or when the post has no file reference digest. The label shows the file name,
	 * if the message is a PostMessage, followed by the first twenty characters of the digest in
	 * brackets. The matching label exists only when the current template defines that slot.
	 */
	public void setReference(int num, LocalPost lp) {
		if (num==0) if (lp.getPost().getFileReferenceDigest()!=null) { 
			Ref0 = lp.getPost().getFileReferenceDigest();
			StringBuilder label = new StringBuilder();
			if (lp.getPost().getMessage() instanceof PostMessage) {
				PostMessage pm = (PostMessage) lp.getPost().getMessage();
				label.append(pm.getFileName());
				label.append(" ");
			}
			label.append("(");
			label.append(lp.getPost().getFileReferenceDigest().toString().substring(0,20));
			label.append(")");
			lblRef0.setText(label.toString()); 
		}
		// Same steps as slot 0, writing Ref1 and lblRef1.
		if (num==1) if (lp.getPost().getFileReferenceDigest()!=null) { 
			Ref1 = lp.getPost().getFileReferenceDigest();
			StringBuilder label = new StringBuilder();
			if (lp.getPost().getMessage() instanceof PostMessage) {
				PostMessage pm = (PostMessage) lp.getPost().getMessage();
				label.append(pm.getFileName());
				label.append(" ");
			}
			label.append("(");
			label.append(lp.getPost().getFileReferenceDigest().toString().substring(0,20));
			label.append(")");
			lblRef1.setText(label.toString());
		}
		// Same steps as slot 0, writing Ref2 and lblRef2.
		if (num==2) if (lp.getPost().getFileReferenceDigest()!=null) { 
			Ref2 = lp.getPost().getFileReferenceDigest();
			StringBuilder label = new StringBuilder();
			if (lp.getPost().getMessage() instanceof PostMessage) {
				PostMessage pm = (PostMessage) lp.getPost().getMessage();
				label.append(pm.getFileName());
				label.append(" ");
			}
			label.append("(");
			label.append(lp.getPost().getFileReferenceDigest().toString().substring(0,20));
			label.append(")");
			lblRef2.setText(label.toString());
		}
	}
	
}
