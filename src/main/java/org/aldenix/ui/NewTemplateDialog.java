/*
 * Collects a new post template from a scrollable form and hands it to a TemplateTableModel. The
 * constructor builds one row per optional field: a check box that enables it and a text box that
 * holds its text, plus a Name row and a label naming the target network. The caller must use
 * showDialog, which records the network digest in NetworkId and then shows the window. The Create
 * button then runs createNewTemplate, which copies each enabled field into a PostTemplate and
 * passes it to the model's saveNewTemplate. Both buttons only hide the dialog, so its entries and
 * check box states carry over to the next showDialog on the same instance.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.utilities.BBytes;

/**
 * Each optional template field has a check box, which decides whether the field is written, and a
 * text box, which holds its value; the two are paired by their shared suffix.
 */
public class NewTemplateDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JTextField textBool0;
	private JTextField textBool1;
	private JTextField textBool2;
	private JTextField textBool3;
	private JTextField textBool4;
	private JTextField textBool5;
	private JTextField textBool6;
	private JTextField textBool7;
	private JTextField textBool8;
	private JTextField textBool9;
	private JTextField textNum4;
	private JTextField textNum5;
	private JTextField textNum6;
	private JTextField textNum7;
	private JTextField textNum8;
	private JTextField textNum9;
	private JTextField textDouble0;
	private JTextField textDouble1;
	private JTextField textDouble2;
	private JTextField textDouble3;
	private JTextField textDouble4;
	private JTextField textDouble5;
	private JTextField textDouble6;
	private JTextField textDouble7;
	private JTextField textDouble8;
	private JTextField textDouble9;
	private JTextField textString1;
	private JTextField textString2;
	private JTextField textString3;
	private JTextField textString4;
	private JTextField textString5;
	private JTextField textString6;
	private JTextField textString7;
	private JTextField textRef1;
	private JTextField textRef2;
	private JTextField textName;
	private JCheckBox chckbxBool0;
	private JCheckBox chckbxBool1;
	private JCheckBox chckbxBool2;
	private JCheckBox chckbxBool3;
	private JCheckBox chckbxBool4;
	private JCheckBox chckbxBool5;
	private JCheckBox chckbxBool6;
	private JCheckBox chckbxBool7;
	private JCheckBox chckbxBool8;
	private JCheckBox chckbxBool9;
	private JCheckBox chckbxNum4;
	private JCheckBox chckbxNum5;
	private JCheckBox chckbxNum6;
	private JCheckBox chckbxNum7;
	private JCheckBox chckbxNum8;
	private JCheckBox chckbxNum9;
	private JCheckBox chckbxDouble0;
	private JCheckBox chckbxDouble1;
	private JCheckBox chckbxDouble2;
	private JCheckBox chckbxDouble3;
	private JCheckBox chckbxDouble4;
	private JCheckBox chckbxDouble5;
	private JCheckBox chckbxDouble6;
	private JCheckBox chckbxDouble7;
	private JCheckBox chckbxDouble8;
	private JCheckBox chckbxDouble9;
	private JCheckBox chckbxString1;
	private JCheckBox chckbxString2;
	private JCheckBox chckbxString3;
	private JCheckBox chckbxString4;
	private JCheckBox chckbxString5;
	private JCheckBox chckbxString6;
	private JCheckBox chckbxString7;
	private JCheckBox chckbxRef1;
	private JCheckBox chckbxRef2;
	private JLabel networkLbl;
	/**
	 * Digest of the target network's signature, set by showDialog and stamped onto every template
	 * that createNewTemplate builds; it stays null until showDialog has run once.
	 */
	private BBytes NetworkId;
	/**
	 * Model passed to the constructor; createNewTemplate hands each finished template to its
	 * saveNewTemplate and does nothing else with it.
	 */
	private TemplateTableModel Model;
	private JLabel lblForNetwork;

	/**
	 * Create the dialog.
	 */
	public NewTemplateDialog(TemplateTableModel t) {
		
		Model = t;
		// The size and position are fixed; the 40-odd form rows do not fit in 550 pixels, so the
		// scroll pane added below carries them and the user scrolls down to reach the Double, Ref
		// and button rows.
		setBounds(100, 100, 330, 550);
		setTitle("New Post Template");
		getContentPane().setLayout(new BorderLayout(0, 0));
		{
			JScrollPane scrollPane = new JScrollPane();
			getContentPane().add(scrollPane, BorderLayout.CENTER);
			{
				JPanel panel = new JPanel();
				scrollPane.setViewportView(panel);
				// Two columns: labels and check boxes go in column 0, and text boxes in column 1,
				// which grows to take the spare width. Every component is placed with an explicit
				// "cell column row", so the number of row specs given here does not cap the rows
				// used; cells reach row 47.
				panel.setLayout(new MigLayout("", "[][grow,right]", "[][][][][][][][][][][][][]"));

				JLabel lblName = new JLabel("Name");
				panel.add(lblName, "cell 0 0,alignx trailing");

				textName = new JTextField();
				panel.add(textName, "cell 1 0,growx");
				textName.setColumns(10);

				JLabel lblEnable = new JLabel("Enable Field");
				panel.add(lblEnable, "cell 0 1");

				JLabel lblDescription = new JLabel("Description");
				panel.add(lblDescription, "cell 1 1,alignx left");

				// Placeholder text "none" stays until showDialog replaces it with the network
				// title and a shortened id.
				lblForNetwork = new JLabel("For Network");
				panel.add(lblForNetwork, "cell 0 2");

				networkLbl = new JLabel("none");
				panel.add(networkLbl, "cell 1 2,alignx left");

				// Bool rows fill cells 3 to 12. String rows start at 14, Num at 27, Double at 33,
				// Ref at 44 and the buttons at 47, so rows 13, 21 to 26, 43 and 46 hold nothing.
				// Only Num4 to Num9 and String1 to String7 exist, matching the setters used in
				// createNewTemplate.
				chckbxBool0 = new JCheckBox("Bool0");
				panel.add(chckbxBool0, "cell 0 3");

				textBool0 = new JTextField();
				panel.add(textBool0, "cell 1 3,growx");
				textBool0.setColumns(10);

				chckbxBool1 = new JCheckBox("Bool1");
				panel.add(chckbxBool1, "cell 0 4");

				textBool1 = new JTextField();
				panel.add(textBool1, "cell 1 4,growx");
				textBool1.setColumns(10);

				chckbxBool2 = new JCheckBox("Bool2");
				panel.add(chckbxBool2, "cell 0 5");

				textBool2 = new JTextField();
				panel.add(textBool2, "cell 1 5,growx");
				textBool2.setColumns(10);

				chckbxBool3 = new JCheckBox("Bool3");
				panel.add(chckbxBool3, "cell 0 6");

				textBool3 = new JTextField();
				panel.add(textBool3, "cell 1 6,growx");
				textBool3.setColumns(10);

				chckbxBool4 = new JCheckBox("Bool4");
				panel.add(chckbxBool4, "cell 0 7");

				textBool4 = new JTextField();
				panel.add(textBool4, "cell 1 7,growx");
				textBool4.setColumns(10);

				chckbxBool5 = new JCheckBox("Bool5");
				panel.add(chckbxBool5, "cell 0 8");

				textBool5 = new JTextField();
				panel.add(textBool5, "cell 1 8,growx");
				textBool5.setColumns(10);

				chckbxBool6 = new JCheckBox("Bool6");
				panel.add(chckbxBool6, "cell 0 9");

				textBool6 = new JTextField();
				panel.add(textBool6, "cell 1 9,growx");
				textBool6.setColumns(10);

				chckbxBool7 = new JCheckBox("Bool7");
				panel.add(chckbxBool7, "cell 0 10");

				textBool7 = new JTextField();
				panel.add(textBool7, "cell 1 10,growx");
				textBool7.setColumns(10);

				chckbxBool8 = new JCheckBox("Bool8");
				panel.add(chckbxBool8, "cell 0 11");

				textBool8 = new JTextField();
				panel.add(textBool8, "cell 1 11,growx");
				textBool8.setColumns(10);

				chckbxBool9 = new JCheckBox("Bool9");
				panel.add(chckbxBool9, "cell 0 12");

				textBool9 = new JTextField();
				panel.add(textBool9, "cell 1 12,growx");
				textBool9.setColumns(10);


				chckbxString1 = new JCheckBox("String1");
				panel.add(chckbxString1, "cell 0 14");

				textString1 = new JTextField();
				panel.add(textString1, "cell 1 14,growx");
				textString1.setColumns(10);

				chckbxString2 = new JCheckBox("String2");
				panel.add(chckbxString2, "cell 0 15");

				textString2 = new JTextField();
				panel.add(textString2, "cell 1 15,growx");
				textString2.setColumns(10);

				chckbxString3 = new JCheckBox("String3");
				panel.add(chckbxString3, "cell 0 16");

				textString3 = new JTextField();
				panel.add(textString3, "cell 1 16,growx");
				textString3.setColumns(10);

				chckbxString4 = new JCheckBox("String4");
				panel.add(chckbxString4, "cell 0 17");

				textString4 = new JTextField();
				panel.add(textString4, "cell 1 17,growx");
				textString4.setColumns(10);

				chckbxString5 = new JCheckBox("String5");
				panel.add(chckbxString5, "cell 0 18");

				textString5 = new JTextField();
				panel.add(textString5, "cell 1 18,growx");
				textString5.setColumns(10);

				chckbxString6 = new JCheckBox("String6");
				panel.add(chckbxString6, "cell 0 19");

				textString6 = new JTextField();
				panel.add(textString6, "cell 1 19,growx");
				textString6.setColumns(10);

				chckbxString7 = new JCheckBox("String7");
				panel.add(chckbxString7, "cell 0 20");

				textString7 = new JTextField();
				panel.add(textString7, "cell 1 20,growx");
				textString7.setColumns(10);

				chckbxNum4 = new JCheckBox("Num4");
				panel.add(chckbxNum4, "cell 0 27");

				textNum4 = new JTextField();
				panel.add(textNum4, "cell 1 27,growx");
				textNum4.setColumns(10);

				chckbxNum5 = new JCheckBox("Num5");
				panel.add(chckbxNum5, "cell 0 28");

				textNum5 = new JTextField();
				panel.add(textNum5, "cell 1 28,growx");
				textNum5.setColumns(10);

				chckbxNum6 = new JCheckBox("Num6");
				panel.add(chckbxNum6, "cell 0 29");

				textNum6 = new JTextField();
				panel.add(textNum6, "cell 1 29,growx");
				textNum6.setColumns(10);

				chckbxNum7 = new JCheckBox("Num7");
				panel.add(chckbxNum7, "cell 0 30");

				textNum7 = new JTextField();
				panel.add(textNum7, "cell 1 30,growx");
				textNum7.setColumns(10);

				chckbxNum8 = new JCheckBox("Num8");
				panel.add(chckbxNum8, "cell 0 31");

				textNum8 = new JTextField();
				panel.add(textNum8, "cell 1 31,growx");
				textNum8.setColumns(10);

				chckbxNum9 = new JCheckBox("Num9");
				panel.add(chckbxNum9, "cell 0 32");

				textNum9 = new JTextField();
				panel.add(textNum9, "cell 1 32,growx");
				textNum9.setColumns(10);

				chckbxDouble0 = new JCheckBox("Double0");
				panel.add(chckbxDouble0, "cell 0 33");

				textDouble0 = new JTextField();
				panel.add(textDouble0, "cell 1 33,growx");
				textDouble0.setColumns(10);

				chckbxDouble1 = new JCheckBox("Double1");
				panel.add(chckbxDouble1, "cell 0 34");

				textDouble1 = new JTextField();
				panel.add(textDouble1, "cell 1 34,growx");
				textDouble1.setColumns(10);

				chckbxDouble2 = new JCheckBox("Double2");
				panel.add(chckbxDouble2, "cell 0 35");

				textDouble2 = new JTextField();
				panel.add(textDouble2, "cell 1 35,growx");
				textDouble2.setColumns(10);

				chckbxDouble3 = new JCheckBox("Double3");
				panel.add(chckbxDouble3, "cell 0 36");

				textDouble3 = new JTextField();
				panel.add(textDouble3, "cell 1 36,growx");
				textDouble3.setColumns(10);

				chckbxDouble4 = new JCheckBox("Double4");
				panel.add(chckbxDouble4, "cell 0 37");

				textDouble4 = new JTextField();
				panel.add(textDouble4, "cell 1 37,growx");
				textDouble4.setColumns(10);

				chckbxDouble5 = new JCheckBox("Double5");
				panel.add(chckbxDouble5, "cell 0 38");

				textDouble5 = new JTextField();
				panel.add(textDouble5, "cell 1 38,growx");
				textDouble5.setColumns(10);

				chckbxDouble6 = new JCheckBox("Double6");
				panel.add(chckbxDouble6, "cell 0 39");

				textDouble6 = new JTextField();
				panel.add(textDouble6, "cell 1 39,growx");
				textDouble6.setColumns(10);

				chckbxDouble7 = new JCheckBox("Double7");
				panel.add(chckbxDouble7, "cell 0 40");

				textDouble7 = new JTextField();
				panel.add(textDouble7, "cell 1 40,growx");
				textDouble7.setColumns(10);

				chckbxDouble8 = new JCheckBox("Double8");
				panel.add(chckbxDouble8, "cell 0 41");

				textDouble8 = new JTextField();
				panel.add(textDouble8, "cell 1 41,growx");
				textDouble8.setColumns(10);

				chckbxDouble9 = new JCheckBox("Double9");
				panel.add(chckbxDouble9, "cell 0 42");

				textDouble9 = new JTextField();
				panel.add(textDouble9, "cell 1 42,growx");
				textDouble9.setColumns(10);

				chckbxRef1 = new JCheckBox("Ref1");
				panel.add(chckbxRef1, "cell 0 44");

				textRef1 = new JTextField();
				panel.add(textRef1, "cell 1 44,growx");
				textRef1.setColumns(10);

				chckbxRef2 = new JCheckBox("Ref2");
				panel.add(chckbxRef2, "cell 0 45");

				textRef2 = new JTextField();
				panel.add(textRef2, "cell 1 45,growx");
				textRef2.setColumns(10);

				// Order matters: the template is built and saved before the dialog hides. If
				// saveNewTemplate throws an unchecked exception, setVisible(false) is skipped and
				// the dialog stays open with its entries intact.
				JButton savebutton = new JButton("Create template");
				panel.add(savebutton, "cell 1 47");
				savebutton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						createNewTemplate();
						setVisible(false);
					}
				});

				JButton cancelbutton = new JButton("Cancel");
				// Both buttons share cell 1 47, so MigLayout lays them side by side in that one
				// cell: Create first, then Cancel.
				panel.add(cancelbutton, "cell 1 47");
				// Cancel discards nothing: the dialog is only hidden, not disposed, and its text
				// boxes and check boxes are not cleared, so the same entries appear if showDialog
				// is called again.
				cancelbutton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						setVisible(false);
					}
				});

			}
		}
	}

	/**
	 * show the dialog
	 */
	public void showDialog(LocalNetwork network){
		
		// NetworkId must be set before the dialog becomes visible, because the Create button that
		// reads it can only be pressed once the dialog is shown.
		NetworkId = network.getNetwork().getSignature().getDigest();
		// The label shows the title followed by the first ten characters of the digest's string
		// form, e.g. "Main (a1b2c3d4e5)". The toString() result must be at least ten characters
		// long, or substring throws StringIndexOutOfBoundsException before the dialog is shown.
		String lbl = network.getNetwork().getTitle()+" ("+NetworkId.toString().substring(0,10)+")";
		networkLbl.setText(lbl);
		// The dialog is not made modal here, so with JDialog's default non-modal setting this call
		// returns at once and the caller does not wait for Create or Cancel.
		setVisible(true);
	}

	/**
	 * build the template from the enabled fields and save it through the model
	 */
	private void createNewTemplate()
	{
		// Fields whose check box is cleared are never set, so they keep whatever value a fresh
		// PostTemplate starts with; checking a box with an empty text box instead writes the empty
		// string.
		PostTemplate p = new PostTemplate();
		p.setNetworkId(NetworkId);
		// The name is always copied, even when the text box is empty, since it has no enabling
		// check box and is not validated.
		p.setTemplateName(textName.getText());
		// Each block copies the raw text of one text box only when its check box is ticked. Bool,
		// Num and Double entries are passed on as strings here, and no parsing or range check is
		// made in this dialog. The blocks are independent of one another, so their order, which
		// starts with Ref and differs from the on-screen order, has no effect on the result.
		if(chckbxRef1.isSelected())
			p.setRef1(textRef1.getText());
		if(chckbxRef2.isSelected())
			p.setRef2(textRef2.getText());
		if(chckbxBool0.isSelected())
			p.setBool0(textBool0.getText());
		if(chckbxBool1.isSelected())
			p.setBool1(textBool1.getText());
		if(chckbxBool2.isSelected())
			p.setBool2(textBool2.getText());
		if(chckbxBool3.isSelected())
			p.setBool3(textBool3.getText());
		if(chckbxBool4.isSelected())
			p.setBool4(textBool4.getText());
		if(chckbxBool5.isSelected())
			p.setBool5(textBool5.getText());
		if(chckbxBool6.isSelected())
			p.setBool6(textBool6.getText());
		if(chckbxBool7.isSelected())
			p.setBool7(textBool7.getText());
		if(chckbxBool8.isSelected())
			p.setBool8(textBool8.getText());
		if(chckbxBool9.isSelected())
			p.setBool9(textBool9.getText());
		if(chckbxString1.isSelected())
			p.setString1(textString1.getText());
		if(chckbxString2.isSelected())
			p.setString2(textString2.getText());
		if(chckbxString3.isSelected())
			p.setString3(textString3.getText());
		if(chckbxString4.isSelected())
			p.setString4(textString4.getText());
		if(chckbxString5.isSelected())
			p.setString5(textString5.getText());
		if(chckbxString6.isSelected())
			p.setString6(textString6.getText());
		if(chckbxString7.isSelected())
			p.setString7(textString7.getText());
		if(chckbxNum4.isSelected())
			p.setNum4(textNum4.getText());
		if(chckbxNum5.isSelected())
			p.setNum5(textNum5.getText());
		if(chckbxNum6.isSelected())
			p.setNum6(textNum6.getText());
		if(chckbxNum7.isSelected())
			p.setNum7(textNum7.getText());
		if(chckbxNum8.isSelected())
			p.setNum8(textNum8.getText());
		if(chckbxNum9.isSelected())
			p.setNum9(textNum9.getText());
		if(chckbxDouble0.isSelected())
			p.setDouble0(textDouble0.getText());
		if(chckbxDouble1.isSelected())
			p.setDouble1(textDouble1.getText());
		if(chckbxDouble2.isSelected())
			p.setDouble2(textDouble2.getText());
		if(chckbxDouble3.isSelected())
			p.setDouble3(textDouble3.getText());
		if(chckbxDouble4.isSelected())
			p.setDouble4(textDouble4.getText());
		if(chckbxDouble5.isSelected())
			p.setDouble5(textDouble5.getText());
		if(chckbxDouble6.isSelected())
			p.setDouble6(textDouble6.getText());
		if(chckbxDouble7.isSelected())
			p.setDouble7(textDouble7.getText());
		if(chckbxDouble8.isSelected())
			p.setDouble8(textDouble8.getText());
		if(chckbxDouble9.isSelected())
			p.setDouble9(textDouble9.getText());
		
		// The template is handed to the model only after every enabled field has been copied into
		// it. The dialog keeps no reference to p afterwards, so each press of Create builds and
		// saves a separate template, even when nothing on the form has changed.
		Model.saveNewTemplate(p);
	}
}
