/*
 * A Swing dialog with two modes, chosen by the Edit flag: showDialog clears and unlocks the fields
 * so the user can create a group, and viewNetwork fills them read-only from an existing
 * LocalNetwork. The one action button checks Edit when it is clicked. In create mode it checks the
 * title, asks the core user to add the network, gives the network a "blank" post template and
 * opens the template dialog. In view mode it passes the network's creator, digest and title to the
 * peer message dialog, so that dialog must be set through setNewPeerMessageDialog before the
 * button is pressed.
 */
package org.aldenix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.PostTemplate;

public class NewNetworkDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Gives access to the core user, which creates networks and templates and supplies the user's
	 * own nickname.
	 */
	private Main Mn;
	private NewPeerMessageDialog NewPeerMessageDialog;
	private JLabel lblCreator;
	private JTextField textTitle;
	private JTextArea textComment;
	private JButton btnCreateNetwork;
	/**
	 * True after showDialog (create mode) and false after viewNetwork (view mode); the action
	 * button's listener branches on it at click time.
	 */
	private boolean Edit;
	/**
	 * Set only by viewNetwork and read only in view mode, so it holds the network that was last
	 * shown.
	 */
	private LocalNetwork SelectedNetwork;
	/**
	 * Kept as the JOptionPane parent because inside the anonymous listeners `this` is the
	 * listener, not the dialog.
	 */
	private NewNetworkDialog This;
	private NewTemplateDialog NewTemplateDialog;
	private JCheckBox chckbxPublic;
	public NewNetworkDialog(Main main) {
		Mn = main;
		This = this;
		try {
			final BufferedImage image = ImageIO.read(getClass().getResource("resources/ofs2_wiki.png"));
			this.setIconImage(image);
		} catch (final Exception e) {
			// If the icon fails to load, the stack trace is printed and the dialog is still built,
			// just without the icon.
			e.printStackTrace();
		}
		// Built once and reused after each group is created, so each new group is handed to the
		// same template dialog.
		NewTemplateDialog = new NewTemplateDialog(new TemplateTableModel(Mn));
		setTitle("Group");
		setBounds(100, 100, 600, 400);
		// Column 0 holds the labels and column 1 stretches for the fields; the fourth row (the
		// description) takes any extra height.
		getContentPane().setLayout(new MigLayout("", "[][grow]", "[][][][grow][]"));
		{
			final JLabel lblCreatorLabel = new JLabel("Creator:");
			getContentPane().add(lblCreatorLabel, "cell 0 0,alignx trailing");
		}
		{
			lblCreator = new JLabel("none");
			getContentPane().add(lblCreator, "cell 1 0");
		}
		{
			chckbxPublic = new JCheckBox("Public");
			getContentPane().add(chckbxPublic, "cell 1 1");
		}
		{
			final JLabel lblTitle = new JLabel("Title");
			getContentPane().add(lblTitle, "cell 0 2,alignx trailing");
		}
		{
			textTitle = new JTextField();
			getContentPane().add(textTitle, "cell 1 2,growx");
			textTitle.setColumns(10);
		}
		{
			final JLabel lblDescription = new JLabel("Description");
			getContentPane().add(lblDescription, "cell 0 3");
		}
		{
			final JScrollPane scrl = new JScrollPane();
			textComment = new JTextArea();
			textComment.setColumns(30);
			textComment.setRows(10);
			textComment.setWrapStyleWord(true);
			textComment.setLineWrap(true);
			scrl.setViewportView(textComment);
			getContentPane().add(scrl, "cell 1 3,grow");
		}
		{
			btnCreateNetwork = new JButton("Create Group");
			getContentPane().add(btnCreateNetwork, "flowx,cell 1 4");
			btnCreateNetwork.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					if (Edit) {
						final String name = textTitle.getText();
						// find succeeds if the name has any non-whitespace character: "   " is
						// rejected, but " a " is accepted and passed on with its spaces kept.
						final Matcher m = Pattern.compile("\\S+").matcher(name);
						// look for at least one non whitespace character in name
						if (m.find()) {
							final LocalNetwork ln= Mn.getCoreUser().addLocalNetwork(name, NewNetworkDialog.this.textComment.getText(),chckbxPublic.isSelected());
							// A null result is taken to mean the save failed, so the dialog stays
							// open with what the user typed.
							if (ln!=null){
								final PostTemplate pt= new PostTemplate();
								pt.setTemplateName("blank");
								// The template is stored under the new network's signature digest,
								// so the template dialog opens with at least this one entry.
								Mn.getCoreUser().addPostTemplate(ln.getNetwork().getSignature().getDigest(), pt);
								NewTemplateDialog.showDialog(ln);
								setVisible(false);
							}else{
								JOptionPane.showMessageDialog(This, "The group could not be saved.  The description is probably too long.",
										"Group not saved", JOptionPane.WARNING_MESSAGE);
							}
						} else {
							JOptionPane.showMessageDialog(This, "Please name the group.",
									"No Group Name", JOptionPane.WARNING_MESSAGE);
						}
					} else {
						// View mode opens a new message to the group's creator, passing the
						// creator's peer identifier, the creator name, the network digest and the
						// signed title.
						NewPeerMessageDialog.showDialog(SelectedNetwork.getNetwork().getSignature().getPeerIdentifier(),
								SelectedNetwork.getCreator(),SelectedNetwork.getNetwork().getSignature().getDigest(),SelectedNetwork.getNetwork().getTitleSig());
						setVisible(false);
					}
				}
			});
		}
		{
			final JButton btnCancel = new JButton("Cancel");
			getContentPane().add(btnCancel, "cell 1 4");
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					setVisible(false);
				}
			});
		}
	}
	public void viewNetwork(final LocalNetwork ln){
		SelectedNetwork=ln;
		Edit=false;
		btnCreateNetwork.setText("Message Creator");
		lblCreator.setText(ln.getCreator());
		textTitle.setText(ln.getNetwork().getTitle());
		textTitle.setEditable(false);
		// Reset first so that a null public flag shows as unchecked instead of keeping the state
		// of the previously viewed network.
		chckbxPublic.setSelected(false);
		if(ln.getNetwork().getPublic()!=null){
		chckbxPublic.setSelected(ln.getNetwork().getPublic());
		}
		chckbxPublic.setEnabled(false);
		textComment.setText(ln.getNetwork().getDescription());
		textComment.setEditable(false);
		// Moves the caret to the start so the scroll pane shows the beginning of a long
		// description.
		textComment.setCaretPosition(0);
		setVisible(true);
	}
	public void showDialog() {
		Edit=true;
		// In create mode the creator is always the local user, shown by the user's signed
		// nickname.
		final String me = Mn.getCoreUser().getMyPeerData().getPeer().getPeer().getNickSig();
		btnCreateNetwork.setText("Create Group");
		lblCreator.setText(me);
		textTitle.setText("");
		textTitle.setEditable(true);
		// Re-enabled here because viewNetwork disables the checkbox and makes both text fields
		// read-only.
		chckbxPublic.setEnabled(true);
		chckbxPublic.setSelected(false);
		textComment.setText("");
		textComment.setEditable(true);
		setVisible(true);
	}
	public NewPeerMessageDialog getNewPeerMessageDialog() {
		return NewPeerMessageDialog;
	}
	public void setNewPeerMessageDialog(final NewPeerMessageDialog newPeerMessageDialog) {
		NewPeerMessageDialog = newPeerMessageDialog;
	}
	public JCheckBox getChckbxPublic() {
		return chckbxPublic;
	}
	
}
