/*
 * Builds a reusable, read-only view of a peer made of labels and an introduction area, which
 * showPeer fills and shows each time it is called. The message button passes the shown peer's
 * identity and nickname signature to the message dialog given at construction, then hides this
 * dialog.
 */
package org.aldenix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.so.LocalPeer;

/**
 * Shows a peer read-only, with a button to send it a private message.
 */
public class ViewPeerDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private NewPeerMessageDialog MessageDialog;
	private LocalPeer SelectedPeer;
	private JLabel lblNickname;
	private JLabel lblIdentity;
	private JLabel lblRank;
	private JLabel lblReceived;
	private JLabel lblLastConnection;
	private JTextArea textIntro;

	public ViewPeerDialog(NewPeerMessageDialog d) {
		MessageDialog = d;
		setTitle("Peer");
		setBounds(100, 100, 600, 350);
		// Two columns, labels then values, with the value column growing. Of the seven rows, row 5
		// grows so the introduction area takes the spare height, and row 6 holds both buttons side
		// by side through flowx.
		getContentPane().setLayout(new MigLayout("", "[][grow]", "[][][][][][grow][]"));
		getContentPane().add(new JLabel("Nickname:"), "cell 0 0,alignx trailing");
		lblNickname = new JLabel();
		getContentPane().add(lblNickname, "cell 1 0");
		getContentPane().add(new JLabel("Identity:"), "cell 0 1,alignx trailing");
		lblIdentity = new JLabel();
		getContentPane().add(lblIdentity, "cell 1 1");
		getContentPane().add(new JLabel("Rank:"), "cell 0 2,alignx trailing");
		lblRank = new JLabel();
		getContentPane().add(lblRank, "cell 1 2");
		getContentPane().add(new JLabel("Received:"), "cell 0 3,alignx trailing");
		lblReceived = new JLabel();
		getContentPane().add(lblReceived, "cell 1 3");
		getContentPane().add(new JLabel("Last connection:"), "cell 0 4,alignx trailing");
		lblLastConnection = new JLabel();
		getContentPane().add(lblLastConnection, "cell 1 4");
		getContentPane().add(new JLabel("Introduction"), "cell 0 5");
		JScrollPane scrl = new JScrollPane();
		textIntro = new JTextArea();
		textIntro.setEditable(false);
		textIntro.setWrapStyleWord(true);
		textIntro.setLineWrap(true);
		scrl.setViewportView(textIntro);
		getContentPane().add(scrl, "cell 1 5,grow");
		JButton btnMessage = new JButton("Send Private Message");
		getContentPane().add(btnMessage, "flowx,cell 1 6");
		btnMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Reads SelectedPeer, so it depends on showPeer having run before the button is
				// clicked.
				MessageDialog.showDialog(SelectedPeer.getPeer().getIdentity(), SelectedPeer.getPeer().getNickSig(), null, "");
				setVisible(false);
			}
		});
		JButton btnClose = new JButton("Close");
		getContentPane().add(btnClose, "cell 1 6");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Hides the dialog rather than disposing of it, so the same dialog and its
				// components are reused by the next showPeer.
				setVisible(false);
			}
		});
	}

	public void showPeer(LocalPeer p) {
		SelectedPeer = p;
		lblNickname.setText(p.getPeer().getNickSig());
		lblIdentity.setText(p.getPeer().getIdentity().toString());
		lblRank.setText(Integer.toString(p.getRank()));
		// String.valueOf turns a null date into the text "null" instead of throwing.
		lblReceived.setText(String.valueOf(p.getLocalDate()));
		lblLastConnection.setText(String.valueOf(p.getLastConnectionTime()));
		textIntro.setText(p.getPeer().getIntroduction());
		// Moves the caret to the start so that a long introduction shows from its first line
		// rather than from where setText left the caret.
		textIntro.setCaretPosition(0);
		setVisible(true);
	}
}
