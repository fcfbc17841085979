/*
 * Shows the dialogs for granting a peer access to the selected group and hands the chosen
 * authority level to the core's signPeer. The caller sets the current authorization and peer
 * through the setters, then calls sign. The levels offered depend on the signer's own sign
 * authority in that authorization.
 */
package org.aldenix.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.NetworkAuthorization;

public class SignDialogs {

	private Main Mn;
	private Component Parent;
	private LocalNetworkAuthorization CurAuth;
	private LocalPeer Peer;
	
	public SignDialogs(Main m, Component parent){
		Mn=m;
		Parent=parent;
	}
	
	/**
	 * With no authorization selected a warning is shown. With an authorization but no peer, the
	 * method returns without showing any dialog.
	 */
	public void sign(){
		if(CurAuth!=null){
			if(Peer!=null){
				// A CANSIGN holder can only grant NOSIGN, so a yes/no confirmation is enough.
				if (CurAuth.getNetworkAuthorization().getSignAuthority()==NetworkAuthorization.CANSIGN) {
					int v = JOptionPane
							.showConfirmDialog(
									Parent,
									"Are you sure you want to grant this person authorization?\nIt cannot be revoked, and they will not be able to grant\nothers authorization.",
									"Grant access", JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE);
					
					// JOptionPane gives YES_OPTION and OK_OPTION the same value, 0, so this
					// matches the Yes button. No, or closing the dialog, grants nothing.
					if(v==JOptionPane.OK_OPTION)
						Mn.getCoreUser().signPeer(CurAuth.getNetworkAuthorization().getNetworkId(), Peer, NetworkAuthorization.NOSIGN);

				} else if (CurAuth.getNetworkAuthorization().getSignAuthority()==NetworkAuthorization.CANGIVESIGNAUTH) {
					// The order of these labels maps to NOSIGN, CANSIGN and CANGIVESIGNAUTH in the
					// checks below.
					Object[] options = {
							"Allow Access (No signing authority)",
							"Grant signing authority",
							"Grant super authority (Can grant signing authority)" };
					Object v = JOptionPane
							.showInputDialog(
									Parent,
									"Are you sure you want to grant this person authorization?\nIt cannot be revoked or changed later!",
									"Grant access", JOptionPane.WARNING_MESSAGE, null,
									options, options[0]);
					
					// showInputDialog returns null on cancel, which equals none of the options, so
					// nothing is signed.
					if(options[0].equals(v))
						Mn.getCoreUser().signPeer(CurAuth.getNetworkAuthorization().getNetworkId(), Peer, NetworkAuthorization.NOSIGN);
					if(options[1].equals(v))
						Mn.getCoreUser().signPeer(CurAuth.getNetworkAuthorization().getNetworkId(), Peer, NetworkAuthorization.CANSIGN);
					if(options[2].equals(v))
						Mn.getCoreUser().signPeer(CurAuth.getNetworkAuthorization().getNetworkId(), Peer, NetworkAuthorization.CANGIVESIGNAUTH);
					
				} else {
					// Reached for any sign authority other than CANSIGN or CANGIVESIGNAUTH.
					JOptionPane.showMessageDialog(Parent, "You cannot grant authorization", "Not authorized", JOptionPane.WARNING_MESSAGE);
				}
			}
		}else{
			JOptionPane.showMessageDialog(Parent, "A group must be selected first.\nUse the Group tab." , "Not authorized", JOptionPane.WARNING_MESSAGE);
		}
	}

	public Main getMn() {
		return Mn;
	}

	public void setMn(Main mn) {
		Mn = mn;
	}

	public Component getParent() {
		return Parent;
	}

	public void setParent(Component parent) {
		Parent = parent;
	}

	public LocalNetworkAuthorization getCurAuth() {
		return CurAuth;
	}

	public void setCurAuth(LocalNetworkAuthorization curAuth) {
		CurAuth = curAuth;
	}

	public LocalPeer getPeer() {
		return Peer;
	}

	public void setPeer(LocalPeer peer) {
		Peer = peer;
	}
	
	
}
