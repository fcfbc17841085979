package org.aldenix.ui;

import java.util.List;

import javax.swing.JOptionPane;

import org.aldenix.utilities.BBytes;

/**
 * Asks for a new global rank and sets it for the given peers.
 */
public class PeerRankDialog {

	private Main Mn;

	public PeerRankDialog(Main m) {
		Mn = m;
	}

	public void showDialog(List<BBytes> peerIds) {
		Object[] options = new Object[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};
		// Returns null when the dialog is cancelled or closed, and then nothing is changed.
		Object v = JOptionPane.showInputDialog(null, "Select new rank.\nHigher number means more trusted.\n", "Set Rank", JOptionPane.WARNING_MESSAGE, null, options, options[5]);
		if (v != null) {
			for (BBytes id : peerIds) {
				Mn.getCoreUser().updatePeerRank(id, (Integer)v);
			}
		}
	}
}
