/*
 * A Swing dialog for writing and reading messages to one peer, optionally tied to a group.
 * showDialog opens a blank message to a given peer, viewMessage fills the dialog read-only from a
 * stored post, and reply (from the button or from replyToMessage) turns the shown message into an
 * editable answer to its sender. The Peer, Network and Edit fields are left by whichever of these
 * ran last and are read when Send is pressed. Subject and body are joined with
 * NewPublicPostDialog.SUBJECTBODY before they are stored, and split on that marker again when a
 * message is viewed.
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
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.utilities.BBytes;

public class NewPeerMessageDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private CoreUserInterface CoreUser;
	private JTextField textSubject;
	private JTextArea textMessage;
	private JLabel lblToPeer;
	private JLabel lblFromPeer;
	private JLabel lblDate;
	private JLabel lblNetwork;
	/**
	 * The recipient's identifier. While it is null, pressing Send in edit mode does nothing.
	 */
	private BBytes Peer;
	/**
	 * The group the message belongs to. It may be null, in which case showDialog leaves the group
	 * label empty.
	 */
	private BBytes Network;
	private JButton button;
	/**
	 * When true the button sends the typed text; when false it turns the viewed message into a
	 * reply.
	 */
	private boolean Edit;
	private NewPeerMessageDialog This;
	public NewPeerMessageDialog(final CoreUserInterface coreuser) {
		CoreUser = coreuser;
		This = this;
		try {
			final BufferedImage image = ImageIO.read(getClass().getResource("resources/ofs2_wiki.png"));
			this.setIconImage(image);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		setTitle("Peer Message");
		setBounds(100, 100, 750, 550);
		getContentPane().setLayout(new MigLayout("", "[][grow]", "[][][][][][grow][]"));
		{
			final JLabel lblAboutNetwork = new JLabel("About group:");
			getContentPane().add(lblAboutNetwork, "cell 0 0,alignx trailing");
		}
		{
			lblNetwork = new JLabel("none");
			getContentPane().add(lblNetwork, "flowx,cell 1 0,growx");
		}
		{
			final JLabel lblToPeerLabel = new JLabel("To Peer:");
			getContentPane().add(lblToPeerLabel, "cell 0 1,alignx trailing");
		}
		{
			lblToPeer = new JLabel("none");
			getContentPane().add(lblToPeer, "cell 1 1");
		}
		{
			final JLabel lblNewLabel = new JLabel("From peer:");
			getContentPane().add(lblNewLabel, "cell 0 2,alignx trailing");
		}
		{
			lblFromPeer = new JLabel("none");
			getContentPane().add(lblFromPeer, "cell 1 2");
		}
		{
			final JLabel lblDateLabel = new JLabel("Date:");
			getContentPane().add(lblDateLabel, "cell 0 3,alignx trailing");
		}
		{
			lblDate = new JLabel("none");
			getContentPane().add(lblDate, "cell 1 3");
		}
		{
			final JLabel lblSubject = new JLabel("Subject");
			getContentPane().add(lblSubject, "cell 0 4,alignx trailing");
		}
		{
			textSubject = new JTextField();
			getContentPane().add(textSubject, "cell 1 4,growx");
			textSubject.setColumns(10);
		}
		{
			final JLabel lblMessage = new JLabel("Message");
			getContentPane().add(lblMessage, "cell 0 5,alignx trailing");
		}
		{
			final JScrollPane scrl = new JScrollPane();
			textMessage = new JTextArea();
			textMessage.setColumns(40);
			textMessage.setRows(10);
			textMessage.setLineWrap(true);
			textMessage.setWrapStyleWord(true);
			scrl.setViewportView(textMessage);
			getContentPane().add(scrl, "cell 1 5,grow");
		}
		{
			button = new JButton("Send");
			getContentPane().add(button, "flowx,cell 1 6");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					if (Edit) {
						// With no recipient the click is ignored silently: no warning is shown and
						// the dialog stays open.
						if (Peer != null) {
							final String subject = textSubject.getText();
							final String body = textMessage.getText();
							// Subject and body are checked together: subject "" with body "hi"
							// passes, and a subject and body of only spaces are rejected.
							final Matcher m = Pattern.compile("\\S+").matcher(subject + body);
							// look for at least one non whitespace character in subject or body
							if (m.find()) {
								final StringBuilder sb = new StringBuilder();
								sb.append(subject);
								sb.append(NewPublicPostDialog.SUBJECTBODY);
								sb.append(body);
								// Stored with Peer as the recipient. A null result means the save
								// failed, and the dialog stays open so the text is not lost.
								final LocalPublicPost lp = CoreUser.addLocalPublicPost(Network, sb.toString(), Peer);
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
						}
					} else {
						reply();
					}
				}
			});
		}
		{
			final JButton btnCancel = new JButton("Cancel");
			getContentPane().add(btnCancel, "cell 1 6");
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					setVisible(false);
				}
			});
		}
	}

	public void showDialog(final BBytes peer, final String peerName, final BBytes network, final String networkName) {
		Peer = peer;
		Network = network;
		// A null group blanks the label so the name left from an earlier message is not shown.
		if (Network != null) {
			lblNetwork.setText(networkName);
		} else {
			lblNetwork.setText("");
		}
		lblToPeer.setText(peerName);
		lblFromPeer.setText("you");
		lblDate.setText(new Date().toString());
		textSubject.setText("");
		textSubject.setEditable(true);
		textMessage.setText("");
		textMessage.setEditable(true);
		button.setText("Send");
		Edit = true;
		setVisible(true);
	}

	private void setSubjMsg(final String m) {
		textSubject.setText("");
		textMessage.setText("");
		// split treats the marker as a regex. For "Hi" + marker + "text" it gives ["Hi", "text"].
		// A string with no marker becomes the subject only. Because split drops trailing empty
		// strings, "Hi" + marker gives one part, and the body stays empty. Text after a second
		// marker is not shown.
		final String[] parts = m.split(NewPublicPostDialog.SUBJECTBODY);
		if (parts.length > 0) {
			textSubject.setText(parts[0]);
		}
		if (parts.length > 1) {
			textMessage.setText(parts[1]);
			textMessage.setCaretPosition(0);
		}

	}

	public void viewMessage(final LocalPublicPost lp) {
		if (lp.isPrivateMessage()) {
			// For a private message the decoded text is shown, and it is cast to String for
			// splitting.
			final String m = (String) lp.getDecodedMessage();
			setSubjMsg(m);
		} else {
			// A public post that is still encrypted here gets placeholder text, because the shown
			// code has no readable text for it.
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
		lblToPeer.setText(lp.getToPeer());
		lblFromPeer.setText(lp.getCreator());
		lblDate.setText(lp.getLocalDate().toString());
		lblNetwork.setText(lp.getNetworkTitle());
		// Taken from the post's signature so that a reply is addressed to the sender.
		Peer = lp.getPublicPost().getSignature().getPeerIdentifier();
		Network = lp.getPublicPost().getNetworkId();
		button.setText("Reply");
		Edit = false;
		setVisible(true);
	}

	public void replyToMessage(final LocalPublicPost lp) {
		// viewMessage fills the fields from the post and makes the dialog visible, then reply
		// turns that content into an answer.
		viewMessage(lp);
		reply();
	}

	private void reply() {
		// Replier builds the reply subject and quoted body. The sender name is read from
		// lblFromPeer, so this must run before that label is changed to "you" below.
		textSubject.setText(Replier.getSubjectReply(textSubject.getText()));
		textMessage.setText(Replier.getBodyReply(textMessage.getText(), lblFromPeer.getText()));
		textSubject.setEditable(true);
		textMessage.setEditable(true);
		textMessage.setCaretPosition(0);
		button.setText("Send");
		// The former sender becomes the recipient shown in the To label.
		lblToPeer.setText(lblFromPeer.getText());
		lblFromPeer.setText("you");
		lblDate.setText(new Date().toString());
		Edit = true;
	}
}
