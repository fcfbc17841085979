/*
 * A Swing form shows the local peer's nickname, introduction and identity along with its network
 * settings, lets the user edit and save those settings, and exports or imports peer files. The
 * constructor lays out a two-column grid, wires the listeners and then calls setFromProperties to
 * fill the fields from Main's net properties and the core database's own-peer record. Save Changes
 * runs saveToProperties, which writes the fields back to the same properties object only after a
 * Yes. Undo Changes reruns setFromProperties. The radio buttons call updateHostEdittable, which
 * reloads the host text and locks the field in I2P mode.
 */
package org.aldenix.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.aldenix.db.so.MyPeerDataSO;

/**
 * This panel shows and edits the local peer data and network settings
 */
public class PeerIdentityPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField nicknameField;
	private JTextField introductionField;
	private JTextField hostField;
	private JTextField portField;
	private JTextField proxyHostField;
	private JTextField proxyPortField;
	private JTextField externalPortField;
	private JRadioButton useI2pButton;
	private JRadioButton useProxyButton;
	private JRadioButton openButton;
	/**
	 * Every method except the constructor's I2POptionsDialog creation checks this for null before
	 * use, so the panel can be built and filled without it.
	 */
	private Main Mn;
	private JLabel lblIdent;
	private JTextField postUpdateField;
	private JTextField networkUpdateField;
	private JTextField networkAuthUpdateField;
	private JTextField publicPostUpdateField;
	private JTextField peerUpdateField;
	/**
	 * Inside the anonymous listeners `this` is the listener, so this reference supplies the panel
	 * as the file chooser's parent component.
	 */
	private PeerIdentityPanel ThisPanel;
	private I2POptionsDialog I2PDialog;
	/**
	 * When set, both file choosers open in this directory; while it is null they open in the
	 * chooser's default directory.
	 */
	private File FileDir;
	private JTextField textSubscription;

	public PeerIdentityPanel(final Main main)
	{
		Mn = main;

		ThisPanel = this;

		I2PDialog = new I2POptionsDialog(Mn);

		// Column one holds labels and column two grows to take the fields; the 19 row slots match
		// cells 0 through 18 used below.
		this.setLayout(new MigLayout("", "[][grow]", "[][][][][][][][][][][][][][][][][][][]"));

		final JLabel lblNickname = new JLabel("Nickname");
		this.add(lblNickname, "cell 0 0,alignx trailing");

		nicknameField = new JTextField();
		this.add(nicknameField, "cell 1 0,growx");
		nicknameField.setColumns(10);

		final JLabel lblIntroduction = new JLabel("Introduction");
		this.add(lblIntroduction, "cell 0 1,alignx trailing");

		introductionField = new JTextField();
		this.add(introductionField, "cell 1 1,growx");
		introductionField.setColumns(10);

		final JLabel lblIdentity = new JLabel("Identity");
		this.add(lblIdentity, "cell 0 2,alignx trailing");

		lblIdent = new JLabel("ident");
		this.add(lblIdent, "cell 1 2");

		final JLabel lblConnectivity = new JLabel("Connectivity");
		this.add(lblConnectivity, "cell 0 3,alignx trailing");

		// The group lets at most one mode button be selected. None is selected until
		// setFromProperties finds a stored mode matching one of the three.
		final ButtonGroup group = new ButtonGroup();
		useI2pButton = new JRadioButton("Use I2P");
		group.add(useI2pButton);
		// "flowx" makes later components added to cell 1 3 sit beside this one on the same row, so
		// all three mode buttons share one line.
		this.add(useI2pButton, "flowx,cell 1 3");

		useProxyButton = new JRadioButton("Use Proxy");
		group.add(useProxyButton);
		this.add(useProxyButton, "cell 1 3");

		openButton = new JRadioButton("Open");
		group.add(openButton);
		this.add(openButton, "cell 1 3");

		final JLabel lblHostnameip = new JLabel("Hostname/IP");
		this.add(lblHostnameip, "cell 0 4,alignx trailing");

		hostField = new JTextField();
		this.add(hostField, "cell 1 4,growx");
		hostField.setColumns(10);

		// every connectivity choice decides whether the host field may be edited
		final ActionListener hostListener = new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				updateHostEdittable();

			}};
		useI2pButton.addActionListener(hostListener);
		useProxyButton.addActionListener(hostListener);
		openButton.addActionListener(hostListener);

		final JLabel lblPort = new JLabel("Port");
		this.add(lblPort, "cell 0 5,alignx trailing");

		portField = new JTextField();
		this.add(portField, "cell 1 5,growx");
		portField.setColumns(10);

		final JLabel lblExternalPort = new JLabel("External Port");
		this.add(lblExternalPort, "cell 0 6,alignx trailing");

		externalPortField = new JTextField();
		this.add(externalPortField, "cell 1 6,growx");
		externalPortField.setColumns(10);

		final JLabel lblProxyAddress = new JLabel("Proxy address");
		this.add(lblProxyAddress, "cell 0 7,alignx trailing");

		proxyHostField = new JTextField();
		this.add(proxyHostField, "cell 1 7,growx");
		proxyHostField.setColumns(10);

		final JLabel lblProxyPort = new JLabel("Proxy port");
		this.add(lblProxyPort, "cell 0 8,alignx trailing");

		proxyPortField = new JTextField();
		this.add(proxyPortField, "cell 1 8,growx");
		proxyPortField.setColumns(10);

		final JLabel lblPostUpdatePeriod = new JLabel("Post update (hours)");
		this.add(lblPostUpdatePeriod, "cell 0 9,alignx trailing");

		postUpdateField = new JTextField();
		this.add(postUpdateField, "cell 1 9,growx");
		postUpdateField.setColumns(10);

		final JLabel lblNetworkUpdatehours = new JLabel("Net update (hours)");
		this.add(lblNetworkUpdatehours, "cell 0 10,alignx trailing");

		networkUpdateField = new JTextField();
		this.add(networkUpdateField, "cell 1 10,growx");
		networkUpdateField.setColumns(10);

		final JLabel lblNetauthUpdatehours = new JLabel("NetAuth update (hours)");
		this.add(lblNetauthUpdatehours, "cell 0 11,alignx trailing");

		networkAuthUpdateField = new JTextField();
		this.add(networkAuthUpdateField, "cell 1 11,growx");
		networkAuthUpdateField.setColumns(10);

		final JLabel lblPubprivUpdatehours = new JLabel("Pub/Priv update (hours)");
		this.add(lblPubprivUpdatehours, "cell 0 12,alignx trailing");

		publicPostUpdateField = new JTextField();
		this.add(publicPostUpdateField, "cell 1 12,growx");
		publicPostUpdateField.setColumns(10);

		final JLabel lblPeerUpdatehours = new JLabel("Peer update (hours)");
		this.add(lblPeerUpdatehours, "cell 0 13,alignx trailing");

		peerUpdateField = new JTextField();
		this.add(peerUpdateField, "cell 1 13,growx");
		peerUpdateField.setColumns(10);

		final JLabel lblSubscriptionUpdatehours = new JLabel("Subscription update (hours)");
		this.add(lblSubscriptionUpdatehours, "cell 0 14,alignx trailing");

		textSubscription = new JTextField();
		// This is the only field that also aligns to the top of its row; its value is saved under
		// SUB_UPDATE_PERIOD.
		this.add(textSubscription, "cell 1 14,growx,aligny top");
		textSubscription.setColumns(10);

		final JButton btnEditIpProperties = new JButton("Edit I2P Properties");
		this.add(btnEditIpProperties, "cell 1 15");

		btnEditIpProperties.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The dialog is created once in the constructor, so each click reopens the same
				// instance.
				I2PDialog.showDialog();

			}});

		final JButton btnSaveChanges = new JButton("Save Changes");
		// With "flowx", Undo Changes shares this cell and appears to the right of Save Changes.
		this.add(btnSaveChanges, "flowx,cell 1 16");

		btnSaveChanges.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveToProperties();
			}});

		final JButton btnUndoChanges = new JButton("Undo Changes");
		this.add(btnUndoChanges, "cell 1 16");

		btnUndoChanges.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				setFromProperties();
			}});

		final JButton btnSavePeerData = new JButton("Save Peer Data");
		this.add(btnSavePeerData, "flowx,cell 1 17");

		btnSavePeerData.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser chooser = null;
				if (FileDir != null)
				{
					chooser = new JFileChooser(FileDir);
				}else
				{
					chooser = new JFileChooser();
				}

				// Cancelling or closing the dialog returns a value other than APPROVE_OPTION, so
				// nothing is written.
				final int returnVal = chooser.showSaveDialog(ThisPanel);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					final File savefile = chooser.getSelectedFile();
					if (Mn != null)
					{
						// savePeerData runs before the peer file is written to the chosen path.
						Mn.savePeerData();
						Mn.getCoreUser().writePeerFile(savefile.getPath());
					}

				}

			}});

		final JButton btnLoadPeersFrom = new JButton("Load Peers");
		this.add(btnLoadPeersFrom, "cell 1 17");

		final JLabel lblVersion = new JLabel("Version: " + Main.CURRENT_VERSION);
		this.add(lblVersion, "cell 1 18");

		btnLoadPeersFrom.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {

				JFileChooser chooser = null;
				if (FileDir != null)
				{
					chooser = new JFileChooser(FileDir);
				}else
				{
					chooser = new JFileChooser();
				}

				final int returnVal = chooser.showOpenDialog(ThisPanel);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					final File peerfile = chooser.getSelectedFile();
					// A name typed for a file that does not exist is ignored without any message.
					if (Mn != null && peerfile != null && peerfile.exists())
					{
						Mn.loadPeerSeeds(peerfile);
					}

				}

			}

		});

		// This call must come last, because setFromProperties writes into every field and button
		// created above.
		setFromProperties();
	}

	private void saveToProperties()
	{
		if (Mn != null)
		{
			// The fields go into a copy, which replaces the settings only when the save is confirmed.
			final Properties p = new Properties();
			p.putAll(Mn.getNetProperties());


			// Since the group allows only one selection, at most one of these three writes
			// NETWORKMODE. If none is selected, the mode copied from the current properties is
			// kept.
			if (useI2pButton.isSelected())
			{
				p.setProperty(Main.NETWORKMODE, Main.NETWORK_I2P);
			}

			if (useProxyButton.isSelected())
			{
				p.setProperty(Main.NETWORKMODE, Main.NETWORK_SOCKS);
			}

			if (openButton.isSelected())
			{
				p.setProperty(Main.NETWORKMODE, Main.NETWORK_NAKED);
			}

			// Values are stored as raw text with no number check. For example, clearing the port
			// field saves an empty string for NETWORK_PORT.
			p.setProperty(Main.NETWORK_HOST, hostField.getText());

			p.setProperty(Main.NETWORK_PORT, portField.getText());

			p.setProperty(Main.SOCKS_HOST, proxyHostField.getText());

			p.setProperty(Main.SOCKS_PORT, proxyPortField.getText());

			p.setProperty(Main.NETWORK_EXTERNAL_PORT, externalPortField.getText());

			p.setProperty(Main.PEER_NICKNAME, nicknameField.getText());

			p.setProperty(Main.PEER_INTRO, introductionField.getText());

			p.setProperty(Main.POST_UPDATE_PERIOD, postUpdateField.getText());

			p.setProperty(Main.SUB_UPDATE_PERIOD, textSubscription.getText());

			p.setProperty(Main.NETWORK_UPDATE_PERIOD, networkUpdateField.getText());

			p.setProperty(Main.NETWORKAUTH_UPDATE_PERIOD, networkAuthUpdateField.getText());

			p.setProperty(Main.PUBLICPOST_UPDATE_PERIOD, publicPostUpdateField.getText());

			p.setProperty(Main.PEER_UPDATE_PERIOD, peerUpdateField.getText());

			// Answering No leaves the settings as they were, so Undo Changes shows the stored values.
			final int v = JOptionPane.showConfirmDialog(this, "Are you sure you want to save?", "Save Changes", JOptionPane.YES_NO_OPTION);

			if (v == JOptionPane.YES_OPTION)
			{
				// putAll only adds or replaces keys, and p already holds every old key, so no
				// setting is removed by a save.
				Mn.getNetProperties().putAll(p);
				Mn.saveProperties();
				Mn.savePeerData();

				JOptionPane.showMessageDialog(this, "You must restart for changes to take effect.", "Restart Required", JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Each stored property overwrites its field only when the key is present. A field whose key is
	 * absent keeps its current text, so Undo does not clear unsaved edits in such a field.
	 */
	private void setFromProperties()
	{

		MyPeerDataSO mp = null;
		if (Mn != null)
		{
			// If Mn or the own-peer record is null, the nickname, introduction and identity keep
			// their previous text, which is "ident" for the label at first.
			mp = Mn.getCoreDB().getMyPeerData();
		}

		if (mp != null)
		{
			nicknameField.setText(mp.getPeer().getPeer().getNickname());
			introductionField.setText(mp.getPeer().getPeer().getIntroduction());
			lblIdent.setText(mp.getPeer().getPeer().getIdentity().toString());
		}

		if (Mn != null)
		{

			String mode = Mn.getNetProperties().getProperty(Main.NETWORKMODE);
			if (mode != null)
			{


				// A mode string that matches none of the three constants leaves the button
				// selection as it was.
				if (mode.equals(Main.NETWORK_I2P))
				{
					useI2pButton.setSelected(true);
				}
				if (mode.equals(Main.NETWORK_SOCKS))
				{
					useProxyButton.setSelected(true);
				}
				if (mode.equals(Main.NETWORK_NAKED))
				{
					openButton.setSelected(true);
				}
			}

			String host = Mn.getNetProperties().getProperty(Main.NETWORK_HOST);
			if (host != null)
			{
				hostField.setText(host);
			}

			String port = Mn.getNetProperties().getProperty(Main.NETWORK_PORT);
			if (port != null)
			{
				portField.setText(port);
			}

			String s = Mn.getNetProperties().getProperty(Main.SOCKS_HOST);
			if (s != null)
			{
				proxyHostField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.SOCKS_PORT);
			if (s != null)
			{
				proxyPortField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.NETWORK_EXTERNAL_PORT);
			if (s != null)
			{
				externalPortField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.POST_UPDATE_PERIOD);
			if (s != null)
			{
				postUpdateField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.NETWORK_UPDATE_PERIOD);
			if (s != null)
			{
				networkUpdateField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.NETWORKAUTH_UPDATE_PERIOD);
			if (s != null)
			{
				networkAuthUpdateField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.PUBLICPOST_UPDATE_PERIOD);
			if (s != null)
			{
				publicPostUpdateField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.PEER_UPDATE_PERIOD);
			if (s != null)
			{
				peerUpdateField.setText(s);
			}

			s = Mn.getNetProperties().getProperty(Main.SUB_UPDATE_PERIOD);
			if (s != null)
			{
				textSubscription.setText(s);
			}

		}

		// This repeats updateHostEdittable's locking rule without reloading the host text, because
		// the host was already set from the properties just above.
		if (useI2pButton.isSelected())
		{
			hostField.setEditable(false);
		}else
		{
			hostField.setEditable(true);
		}

	}

	/**
	 * Both branches reset the host text to the stored NETWORK_HOST, so clicking any mode button
	 * discards a host typed since the last save. Only editability differs: the field is locked
	 * while I2P is selected and editable otherwise.
	 */
	private void updateHostEdittable()
	{
		if (useI2pButton.isSelected())
		{
			if (Mn != null)
			{
				hostField.setText(Mn.getNetProperties().getProperty(Main.NETWORK_HOST));
			}
			hostField.setEditable(false);
		}else
		{
			if (Mn != null)
			{
				hostField.setText(Mn.getNetProperties().getProperty(Main.NETWORK_HOST));
			}
			hostField.setEditable(true);
		}
	}

	/**
	 * These getters return the live components, so a caller that changes them changes what this
	 * panel shows and saves.
	 */
	public JRadioButton getRdbtnUseIp() {
		return useI2pButton;
	}

	public JTextField getTextField_2() {
		return hostField;
	}

	public JRadioButton getRdbtnUseProxy() {
		return useProxyButton;
	}

	public JRadioButton getRdbtnOpen() {
		return openButton;
	}

	public JLabel getLblIdent() {
		return lblIdent;
	}
}
