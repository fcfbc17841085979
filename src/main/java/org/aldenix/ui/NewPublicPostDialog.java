/*
 * A Swing dialog for writing and reading public posts. It uses the same view, compose and reply
 * cycle as the peer message dialog, but saves posts with no recipient and with an optional group.
 * SUBJECTBODY is the marker both dialogs use to join the subject and body into one stored string
 * and to split them apart when viewing. The Clear Group button detaches the post from its group by
 * nulling NetworkId; it is enabled only while composing, and showDialog, viewMessage and reply
 * each set that state.
 */
package org.aldenix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.aldenix.core.CoreUserInterface;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.utilities.BBytes;

public class NewPublicPostDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Public and static so NewPeerMessageDialog joins and splits with the same marker. split uses
	 * it as a regular expression.
	 */
	public static String SUBJECTBODY = "<<SUBJECT<>BODY>>";
	private CoreUserInterface CoreUser;
	/**
	 * Null means the post has no group. It is set by showDialog and viewMessage and nulled by
	 * Clear Group.
	 */
	private BBytes NetworkId;
	private JTextField textSubject;
	private JTextArea textMessage;
	private JLabel lblNetwork;
	private JLabel lblPeer;
	private JLabel lblDate;
	private JButton button;
	private NewPublicPostDialog This;
	/**
	 * True while composing (the button posts); false while viewing (the button starts a reply).
	 */
	private boolean Edit;
	private JButton btnClearGroup;
	public NewPublicPostDialog(final CoreUserInterface core) {
		CoreUser = core;
		This = this;
		try {
			final BufferedImage image = ImageIO.read(getClass().getResource("resources/ofs2_wiki.png"));
			this.setIconImage(image);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		setTitle("Public Post");
		setBounds(100, 100, 750, 550);
		getContentPane().setLayout(new MigLayout("", "[][grow]", "[][][][][grow][]"));
		{
			final JLabel lblPeerLabel = new JLabel("Peer:");
			getContentPane().add(lblPeerLabel, "cell 0 0,alignx trailing");
		}
		{
			lblPeer = new JLabel("none");
			getContentPane().add(lblPeer, "cell 1 0");
		}
		{
			final JLabel lblRelatedToNetwork = new JLabel("Related to group:");
			getContentPane().add(lblRelatedToNetwork, "cell 0 1,alignx trailing");
		}
		{
			lblNetwork = new JLabel("none");
			getContentPane().add(lblNetwork, "flowx,cell 1 1,growx");
		}
		{
			final JLabel lblDateLabel = new JLabel("Date:");
			getContentPane().add(lblDateLabel, "cell 0 2,alignx trailing");
		}
		{
			lblDate = new JLabel("none");
			getContentPane().add(lblDate, "cell 1 2");
		}
		{
			final JLabel lblSubject = new JLabel("Subject");
			getContentPane().add(lblSubject, "cell 0 3,alignx trailing");
		}
		{
			textSubject = new JTextField();
			getContentPane().add(textSubject, "cell 1 3,growx");
			textSubject.setColumns(10);
		}
		{
			final JLabel lblMessage = new JLabel("Message");
			getContentPane().add(lblMessage, "cell 0 4,alignx trailing");
		}
		{
			final JScrollPane scrl = new JScrollPane();
			textMessage = new JTextArea();
			textMessage.setColumns(40);
			textMessage.setRows(10);
			textMessage.setLineWrap(true);
			textMessage.setWrapStyleWord(true);
			scrl.setViewportView(textMessage);
			getContentPane().add(scrl, "cell 1 4,grow");
		}
		{
			button = new JButton("Post");
			getContentPane().add(button, "flowx,cell 1 5");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					if (Edit) {
						final String subject = textSubject.getText();
						final String body = textMessage.getText();
						// Subject and body are checked together, so posting succeeds if either has
						// a non-whitespace character.
						final Matcher m = Pattern.compile("\\S+").matcher(subject + body);
						// look for at least one non whitespace character in subject or body
						if (m.find()) {
							final StringBuilder sb = new StringBuilder();
							sb.append(subject);
							sb.append(SUBJECTBODY);
							sb.append(body);
							// The null third argument means the post has no specific recipient. A
							// null result is treated as a failed save, and the dialog stays open.
							final LocalPublicPost lp = CoreUser.addLocalPublicPost(NetworkId, sb.toString(), null);
							if (lp == null) {
								JOptionPane.showMessageDialog(This, "Post could not be saved.  It is probably too long.",
										"Could not save", JOptionPane.WARNING_MESSAGE);
							} else {
								setVisible(false);
							}
						} else {
							JOptionPane.showMessageDialog(This, "You must type either a subject or message.",
									"No Subject or Message", JOptionPane.WARNING_MESSAGE);
						}
					} else {
						reply();
					}
				}
			});

		}
		{
			final JButton btnCancel = new JButton("Cancel");
			getContentPane().add(btnCancel, "cell 1 5");
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					setVisible(false);
				}
			});
		}
		{
			btnClearGroup = new JButton("Clear Group");
			// Added to the same flowing cell as the group label, so it sits beside the group name.
			getContentPane().add(btnClearGroup, "cell 1 1");
			btnClearGroup.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// Resets both the label and the id, so the next post is saved without a group.
					lblNetwork.setText("none");
					NetworkId = null;
				}
			});
		}
	}

	private void setSubjMsg(final String m) {
		// Same splitting as in the peer dialog: "A" + marker + "B" fills the subject with "A" and
		// the body with "B", and a string without the marker fills only the subject.
		final String[] parts = m.split(SUBJECTBODY);
		textSubject.setText("");
		textMessage.setText("");
		if (parts.length > 0) {
			textSubject.setText(parts[0]);
		}
		if (parts.length > 1) {
			textMessage.setText(parts[1]);
			textMessage.setCaretPosition(0);
		}
	}

	public void showDialog(final LocalNetwork ln) {
		textSubject.setText("");
		textSubject.setEditable(true);
		textMessage.setText("");
		textMessage.setEditable(true);
		lblPeer.setText("you");
		lblDate.setText(new Date().toString());
		if (ln != null) {
			// The label shows the network's signed title, and the id is its signature digest,
			// which is the key used when saving.
			lblNetwork.setText(ln.getNetwork().getTitleSig());
			NetworkId = ln.getNetwork().getSignature().getDigest();
		} else {
			lblNetwork.setText("");
			NetworkId = null;
		}
		// Sets "Send" because viewMessage leaves the button reading "Reply"; the label "Post"
		// appears only before the first call.
		button.setText("Send");
		Edit = true;
		btnClearGroup.setEnabled(true);
		setVisible(true);
	}

	public void viewMessage(final LocalPublicPost lp) {
		if (lp.isPrivateMessage()) {
			final String m = (String) lp.getDecodedMessage();
			setSubjMsg(m);
		} else {
			if (lp.getPublicPost().isEncrypted()) {
				textSubject.setText("*Encrypted for someone else*");
				textMessage.setText("*Encrypted for someone else*");
			} else {
				final String m = (String) lp.getPublicPost().getMessage();
				setSubjMsg(m);
			}
		}
		textSubject.setEditable(false);
		textMessage.setEditable(false);
		lblPeer.setText(lp.getCreator());
		lblNetwork.setText(lp.getNetworkTitle());
		lblDate.setText(lp.getLocalDate().toString());
		// Kept from the viewed post so that a reply is saved in the same group.
		NetworkId = lp.getPublicPost().getNetworkId();
		button.setText("Reply");
		Edit = false;
		// Disabled while viewing, so the group of a shown post cannot be cleared.
		btnClearGroup.setEnabled(false);
		setVisible(true);
	}

	public void replyToMessage(final LocalPublicPost lp) {
		// viewMessage loads the post and its group, then reply makes the content editable as an
		// answer.
		viewMessage(lp);
		reply();

	}

	private void reply() {
		textSubject.setText(Replier.getSubjectReply(textSubject.getText()));
		// lblPeer still holds the original creator from viewMessage, so it is read here before it
		// is set to "you" below.
		textMessage.setText(Replier.getBodyReply(textMessage.getText(), lblPeer.getText()));
		textSubject.setEditable(true);
		textMessage.setEditable(true);
		textMessage.setCaretPosition(0);
		lblPeer.setText("you");
		lblDate.setText(new Date().toString());
		button.setText("Send");
		// Re-enabled so the reply can be detached from the group it inherited.
		btnClearGroup.setEnabled(true);
		Edit = true;
	}
	public JButton getBtnClearGroup() {
		return btnClearGroup;
	}

}
