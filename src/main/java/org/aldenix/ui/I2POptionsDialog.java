/*
 * Shows a scrolling form with one widget per option key, loads it from a Properties object held by
 * Main, and writes edits back on Save. The constructor only builds and places the widgets.
 * showDialog first resets every widget to a hard-coded default, then overlays values read by
 * setFromProperties through the tolerant getString, getBoolean and getInteger readers, and only
 * then makes the dialog visible. Save calls setPropertiesFromGui, which turns each widget back
 * into a string property, asks Main to persist the result and warns that a restart is needed.
 * Cancel only hides the dialog, so unsaved edits are lost when showDialog next reloads the
 * widgets.
 */
package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class I2POptionsDialog extends JDialog {

	/**
	 * Supplies the options Properties and persists them; showDialog() dereferences it without a
	 * check, while saveButton does nothing when it or its Properties is null.
	 */
	private Main	Mn;
	private static final long	serialVersionUID	= 1L;
	/**
	 * Text fields are saved as typed: host and port are always written, even when empty, while
	 * username, password and nickname are removed from the Properties when blank.
	 */
	private JTextField			host;
	private JTextField			port;
	private JTextField			username;
	private JTextField			password;
	private JTextField			nickname;
	
	private JCheckBox			ssl;
	private JCheckBox			gzip;
	private JCheckBox			reduceonidle;
	private JCheckBox			closeonidle;
	
	private JCheckBox			encryptleaseset;
	private JCheckBox			dontpublishleaseset;
	private JCheckBox			fastreceive;
	private JSpinner			reducequantity;
	/**
	 * Unlike the other spinners, which hold Integers, this one holds a String taken from a fixed
	 * list.
	 */
	private JSpinner			messagereliability;

	private JSpinner			inboundquantity;
	private JSpinner			inboundlength;
	private JSpinner			inboundvariance;
	private JSpinner			inboundbackupquantity;
	private JSpinner			inboundiprestriction;
	private JCheckBox			inboundallowzerohop;
	
	private JSpinner			outboundquantity;
	private JSpinner			outboundlength;
	private JSpinner			outboundvariance;
	private JSpinner			outboundbackupquantity;
	private JSpinner			outboundiprestriction;
	private JSpinner			outboundpriority;
	private JCheckBox			outboundallowzerohop;
	
	private JSpinner			cryptotagstosend;
	private JSpinner			cryptolowtagthreshold;
	private JCheckBox			shouldbundlereplyinfo;
	/**
	 * Create the dialog.
	 */
	public I2POptionsDialog(Main m) {
		// Mn is only stored here; the widgets hold no loaded values until showDialog fills them.
		this.Mn = m;

		try {
			// The resource path is relative to this class's package. A missing image makes
			// getResource return null and ImageIO.read throw; that is caught and printed, so the
			// dialog is still built, just without an icon.
			BufferedImage image = ImageIO.read(getClass().getResource("resources/ofs2_wiki.png"));
			this.setIconImage(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The form is taller than this 650-pixel window, which is why the panel sits inside a
		// scroll pane.
		setBounds(100, 100, 450, 650);

		JScrollPane scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel panel = new JPanel();
		scrollPane.setViewportView(panel);

		// Two columns: labels on the left, widgets in the growing right column. Each constraint
		// below reads "cell column row", and checkboxes sit in column 1 with their key as their
		// own text.
		panel.setLayout(new MigLayout("", "[][grow]",
		        "[][][][][][][][][][][][][][][][][][][][][][][][][][][][][][][]"));

		JLabel lblNewLabel = new JLabel("i2cp.tcp.host");
		panel.add(lblNewLabel, "cell 0 0,alignx trailing");

		host = new JTextField();
		panel.add(host, "cell 1 0,growx");
		host.setColumns(10);

		JLabel lblNewLabel_1 = new JLabel("i2cp.tcp.port");
		panel.add(lblNewLabel_1, "cell 0 1,alignx trailing");

		port = new JTextField();
		panel.add(port, "cell 1 1,growx");
		port.setColumns(10);

		JLabel lblIcpusername = new JLabel("i2cp.username");
		panel.add(lblIcpusername, "cell 0 2,alignx trailing");

		username = new JTextField();
		panel.add(username, "cell 1 2,growx");
		username.setColumns(10);

		JLabel lblIcppassword = new JLabel("i2cp.password");
		panel.add(lblIcppassword, "cell 0 3,alignx trailing");

		password = new JTextField();
		panel.add(password, "cell 1 3,growx");
		password.setColumns(10);

		ssl = new JCheckBox("i2cp.SSL");
		panel.add(ssl, "cell 1 4");

		gzip = new JCheckBox("i2cp.gzip");
		panel.add(gzip, "cell 1 5");

		reduceonidle = new JCheckBox("i2cp.reduceOnIdle");
		panel.add(reduceonidle, "cell 1 6");

		closeonidle = new JCheckBox("i2cp.closeOnIdle");
		panel.add(closeonidle, "cell 1 7");

		encryptleaseset = new JCheckBox("i2cp.encryptLeaseSet");
		panel.add(encryptleaseset, "cell 1 8");

		dontpublishleaseset = new JCheckBox("i2cp.dontPublishLeaseSet");
		panel.add(dontpublishleaseset, "cell 1 9");

		fastreceive = new JCheckBox("i2cp.fastReceive");
		panel.add(fastreceive, "cell 1 10");

		JLabel lblIcpreducequantity = new JLabel("i2cp.reduceQuantity");
		panel.add(lblIcpreducequantity, "cell 0 11,alignx right");

		// Each spinner gets its own SpinnerNumberModel, whose bounds limit the arrow buttons.
		// SpinnerNumberModel.setValue does not clamp, so a stored number outside the range, set by
		// showDialog or setFromProperties, is shown and later saved unchanged.
		SpinnerModel model = new SpinnerNumberModel(1, 1, 5, 1); // initial,min,max,step
		reducequantity = new JSpinner(model);
		panel.add(reducequantity, "cell 1 11");

		JLabel lblIcpmessagereliability = new JLabel("i2cp.messageReliability");
		panel.add(lblIcpmessagereliability, "cell 0 12,alignx right");

		// A stored i2cp.messageReliability is matched to these strings ignoring case; any other
		// value leaves the default shown, because SpinnerListModel.setValue rejects it.
		String[] msgreliablity = { "BestEffort", "none" };
		// The list model starts on its first entry. showDialog switches it to "none" before
		// loading, so "none" is what an unmatched stored value leaves in place.
		SpinnerListModel realiabilitymodel = new SpinnerListModel(msgreliablity);

		messagereliability = new JSpinner(realiabilitymodel);
		panel.add(messagereliability, "cell 1 12");

		JLabel lblInboundnickname = new JLabel("inbound.nickname");
		panel.add(lblInboundnickname, "cell 0 13,alignx right");

		nickname = new JTextField();
		panel.add(nickname, "cell 1 13,growx");
		nickname.setColumns(10);

		JLabel lblInboundquantity = new JLabel("inbound.quantity");
		panel.add(lblInboundquantity, "cell 0 14,alignx right");

		model = new SpinnerNumberModel(1, 1, 16, 1); // initial,min,max,step
		inboundquantity = new JSpinner(model);
		panel.add(inboundquantity, "cell 1 14");

		JLabel lblNewLabel_2 = new JLabel("inbound.length");
		panel.add(lblNewLabel_2, "cell 0 15,alignx right");

		model = new SpinnerNumberModel(1, 0, 7, 1); // initial,min,max,step
		inboundlength = new JSpinner(model);
		panel.add(inboundlength, "cell 1 15");

		JLabel lblInboundlengthvariance = new JLabel("inbound.lengthVariance");
		panel.add(lblInboundlengthvariance, "cell 0 16,alignx right");

		model = new SpinnerNumberModel(1, -7, 7, 1); // initial,min,max,step
		inboundvariance = new JSpinner(model);
		panel.add(inboundvariance, "cell 1 16");

		JLabel lblInboundbackupquantity = new JLabel("inbound.backupQuantity");
		panel.add(lblInboundbackupquantity, "cell 0 17,alignx right");

		model = new SpinnerNumberModel(1, 0, 16, 1); // initial,min,max,step
		inboundbackupquantity = new JSpinner(model);
		panel.add(inboundbackupquantity, "cell 1 17");

		JLabel lblInboundiprestriction = new JLabel("inbound.IPRestriction");
		panel.add(lblInboundiprestriction, "cell 0 18,alignx right");

		model = new SpinnerNumberModel(1, 0, 4, 1); // initial,min,max,step
		inboundiprestriction = new JSpinner(model);
		panel.add(inboundiprestriction, "cell 1 18");

		inboundallowzerohop = new JCheckBox("inbound.allowZeroHop");
		panel.add(inboundallowzerohop, "cell 1 19");

		JLabel lblOutboundquantity = new JLabel("outbound.quantity");
		panel.add(lblOutboundquantity, "cell 0 20,alignx right");

		model = new SpinnerNumberModel(1, 0, 16, 1); // initial,min,max,step
		outboundquantity = new JSpinner(model);
		panel.add(outboundquantity, "cell 1 20");

		JLabel lblOutboundlength = new JLabel("outbound.length");
		panel.add(lblOutboundlength, "cell 0 21,alignx right");

		model = new SpinnerNumberModel(1, 0, 7, 1); // initial,min,max,step
		outboundlength = new JSpinner(model);
		panel.add(outboundlength, "cell 1 21");

		JLabel lblOutboundlengthvariance = new JLabel("outbound.lengthVariance");
		panel.add(lblOutboundlengthvariance, "cell 0 22");

		model = new SpinnerNumberModel(1, -7, 7, 1); // initial,min,max,step
		outboundvariance = new JSpinner(model);
		panel.add(outboundvariance, "cell 1 22");

		JLabel lblOutboundbackupquantity = new JLabel("outbound.backupQuantity");
		panel.add(lblOutboundbackupquantity, "cell 0 23,alignx right");

		model = new SpinnerNumberModel(1, 1, 16, 1); // initial,min,max,step
		outboundbackupquantity = new JSpinner(model);
		panel.add(outboundbackupquantity, "cell 1 23");

		JLabel lblOutboundiprestriction = new JLabel("outbound.IPRestriction");
		panel.add(lblOutboundiprestriction, "cell 0 24,alignx right");

		model = new SpinnerNumberModel(1, 0, 4, 1); // initial,min,max,step
		outboundiprestriction = new JSpinner(model);
		panel.add(outboundiprestriction, "cell 1 24");

		JLabel lblOutboundpriority = new JLabel("outbound.priority");
		panel.add(lblOutboundpriority, "cell 0 25,alignx right");

		// Priority is centred on zero, from -25 to 25, and its initial 0 equals the default
		// applied on every load.
		model = new SpinnerNumberModel(0, -25, 25, 1); // initial,min,max,step
		outboundpriority = new JSpinner(model);
		panel.add(outboundpriority, "cell 1 25");

		outboundallowzerohop = new JCheckBox("outbound.allowZeroHop");
		panel.add(outboundallowzerohop, "cell 1 26");

		JLabel lblCryptotagstosend = new JLabel("crypto.tagsToSend");
		panel.add(lblCryptotagstosend, "cell 0 27,alignx right");

		// Initial 40 and 30 equal the defaults used by showDialog and setFromProperties, so a
		// fresh dialog and a load with missing keys show the same numbers.
		model = new SpinnerNumberModel(40, 1, 128, 1); // initial,min,max,step
		cryptotagstosend = new JSpinner(model);
		panel.add(cryptotagstosend, "cell 1 27");

		JLabel lblCryptolowtagthreshold = new JLabel("crypto.lowTagThreshold");
		panel.add(lblCryptolowtagthreshold, "cell 0 28");

		model = new SpinnerNumberModel(30, 1, 128, 1); // initial,min,max,step
		cryptolowtagthreshold = new JSpinner(model);
		panel.add(cryptolowtagthreshold, "cell 1 28");

		shouldbundlereplyinfo = new JCheckBox("shouldBundleReplyInfo");
		panel.add(shouldbundlereplyinfo, "cell 1 29");

		JButton btnSave = new JButton("Save");
		// flowx makes cell 1 30 flow horizontally, so Cancel, added to the same cell, sits beside
		// Save instead of taking a new cell.
		panel.add(btnSave, "flowx,cell 1 30");
		btnSave.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveButton();
			}

		});

		JButton btnCancel = new JButton("Cancel");
		panel.add(btnCancel, "cell 1 30");
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Nothing is written to the Properties. The dialog object and its widgets are kept
				// and reused by the next showDialog.
				setVisible(false);
			}

		});
	}

	public void showDialog() {
		// Fetches the Properties from Main on every call, so changes made to them elsewhere appear
		// the next time the dialog opens; Mn must be non-null here.
		showDialog(Mn.getI2PProperties());
	}

	private void saveButton() {
		// When Mn or its Properties is null, nothing happens: no save, no message, and the dialog
		// stays visible.
		if (Mn != null && Mn.getI2PProperties() != null) {
			setPropertiesFromGui(Mn.getI2PProperties());
			// The widgets are first written into the Properties, then Main is asked to persist
			// them. The modal warning blocks until dismissed, and only then does the dialog hide.
			Mn.saveProperties();
			JOptionPane.showMessageDialog(this, "You must restart for changes to take effect.",
			        "Restart Required", JOptionPane.WARNING_MESSAGE);
			setVisible(false);
		}
	}

	private void showDialog(Properties props) {
		// Resets every widget before loading, so no value from an earlier showing survives. This
		// matters for message reliability, where an unmatched stored value keeps whatever is
		// currently selected. props must be non-null, since the readers call getProperty on it
		// directly.
		host.setText("127.0.0.1");
		port.setText("7654");
		username.setText("");
		password.setText("");
		nickname.setText("OFS");

		ssl.setSelected(false);
		gzip.setSelected(true);
		reduceonidle.setSelected(false);
		closeonidle.setSelected(false);
		encryptleaseset.setSelected(false);
		dontpublishleaseset.setSelected(false);
		fastreceive.setSelected(false);
		reducequantity.setValue(1);
		messagereliability.setValue("none");
		inboundquantity.setValue(2);
		inboundlength.setValue(2);
		inboundvariance.setValue(0);
		inboundbackupquantity.setValue(0);
		inboundiprestriction.setValue(2);
		inboundallowzerohop.setSelected(true);
		outboundquantity.setValue(2);
		outboundlength.setValue(2);
		outboundvariance.setValue(0);
		outboundbackupquantity.setValue(0);
		outboundiprestriction.setValue(2);
		outboundpriority.setValue(0);
		outboundallowzerohop.setSelected(true);
		cryptotagstosend.setValue(40);
		cryptolowtagthreshold.setValue(30);
		shouldbundlereplyinfo.setSelected(true);

		setFromProperties(props);

		setVisible(true);
	}

	private String getString(Properties p, String k, String def) {
		// Returns the stored text exactly, including an empty or whitespace-only value; def is
		// used only when the key is absent.
		String r = p.getProperty(k);
		if (r != null) {
			return r;
		}
		return def;
	}

	private boolean getBoolean(Properties p, String k, boolean def) {
		String v = p.getProperty(k);

		if (v != null) {
			try {
				// Boolean.valueOf yields true only for "true" in any letter case, so a stored
				// "yes" or "1" reads as false rather than def; def applies only when the key is
				// missing.
				return Boolean.valueOf(v).booleanValue();
			} catch (Exception e) {
				return def;
			}
		}

		return def;
	}

	private int getInteger(Properties p, String k, int def) {
		String v = p.getProperty(k);

		if (v != null) {
			try {
				// Integer.valueOf rejects anything that is not a plain decimal int, such as " 2",
				// "2.0" or a value above 2147483647, and falls back to def. For example,
				// i2cp.tcp.port=76x4 is shown as 7654.
				return Integer.valueOf(v).intValue();
			} catch (Exception e) {
				return def;
			}
		}

		return def;
	}

	private void setNullOrString(Properties p, String key, String v) {
		if (v != null) {
			// Keeps the key only if v has at least one non-whitespace character, and then stores v
			// untrimmed. " bob " is saved with its spaces, while "" or "   " removes the key, so
			// the next load falls back to that key's default.
			Matcher m = Pattern.compile("\\S+").matcher(v);
			if (m.find()) {
				p.setProperty(key, v);
				return;
			}
		}

		p.remove(key);
	}

	private String getBool(JCheckBox j) {
		// Produces the exact spellings that getBoolean parses, so a checkbox state survives a save
		// and reload unchanged.
		if (j.isSelected()) {
			return "true";
		} else {
			return "false";
		}
	}

	private void setPropertiesFromGui(Properties p) {
		// Host and port are stored as typed. A port that is not an integer is later shown as 7654,
		// because setFromProperties reads it through getInteger.
		p.setProperty("i2cp.tcp.host", host.getText());
		p.setProperty("i2cp.tcp.port", port.getText());

		setNullOrString(p, "i2cp.username", username.getText());
		setNullOrString(p, "i2cp.password", password.getText());
		setNullOrString(p, "inbound.nickname", nickname.getText());

		// boolean
		p.setProperty("i2cp.SSL", getBool(ssl));
		p.setProperty("i2cp.gzip", getBool(gzip));
		p.setProperty("i2cp.reduceOnIdle", getBool(reduceonidle));
		p.setProperty("i2cp.closeOnIdle", getBool(closeonidle));

		p.setProperty("i2cp.encryptLeaseSet", getBool(encryptleaseset));
		p.setProperty("i2cp.dontPublishLeaseSet", getBool(dontpublishleaseset));
		p.setProperty("i2cp.fastReceive", getBool(fastreceive));

		// Number spinner values are Integers, so toString gives plain decimal text that getInteger
		// reads back; for example, a variance of -2 is stored as "-2".
		p.setProperty("i2cp.reduceQuantity", reducequantity.getValue().toString());
		// The list holds Strings, so this stores "BestEffort" or "none" in exactly that casing,
		// whatever casing was read.
		p.setProperty("i2cp.messageReliability", messagereliability.getValue().toString());

		p.setProperty("inbound.quantity", inboundquantity.getValue().toString());
		p.setProperty("inbound.length", inboundlength.getValue().toString());
		p.setProperty("inbound.lengthVariance", inboundvariance.getValue().toString());
		p.setProperty("inbound.backupQuantity", inboundbackupquantity.getValue().toString());
		p.setProperty("inbound.IPRestriction", inboundiprestriction.getValue().toString());

		p.setProperty("inbound.allowZeroHop", getBool(inboundallowzerohop));

		p.setProperty("outbound.quantity", outboundquantity.getValue().toString());
		p.setProperty("outbound.length", outboundlength.getValue().toString());
		p.setProperty("outbound.lengthVariance", outboundvariance.getValue().toString());
		p.setProperty("outbound.backupQuantity", outboundbackupquantity.getValue().toString());
		p.setProperty("outbound.IPRestriction", outboundiprestriction.getValue().toString());
		p.setProperty("outbound.priority", outboundpriority.getValue().toString());

		p.setProperty("outbound.allowZeroHop", getBool(outboundallowzerohop));

		p.setProperty("crypto.tagsToSend", cryptotagstosend.getValue().toString());
		p.setProperty("crypto.lowTagThreshold", cryptolowtagthreshold.getValue().toString());

		p.setProperty("shouldBundleReplyInfo", getBool(shouldbundlereplyinfo));
	}

	private void setFromProperties(Properties p) {
		// Each missing or unparsable key falls back to the same default that showDialog has just
		// applied; message reliability is the exception and is matched against the list instead.
		host.setText(getString(p, "i2cp.tcp.host", "127.0.0.1"));
		// The port makes a round trip through int, so a stored "07654" is shown as "7654".
		port.setText(Integer.toString(getInteger(p, "i2cp.tcp.port", 7654)));

		// The empty defaults for username and password match setNullOrString, which removes those
		// keys when they are blank.
		username.setText(getString(p, "i2cp.username", ""));
		password.setText(getString(p, "i2cp.password", ""));
		nickname.setText(getString(p, "inbound.nickname", "OFS"));

		// boolean values
		ssl.setSelected(getBoolean(p, "i2cp.SSL", false));
		gzip.setSelected(getBoolean(p, "i2cp.gzip", true));
		reduceonidle.setSelected(getBoolean(p, "i2cp.reduceOnIdle", false));
		closeonidle.setSelected(getBoolean(p, "i2cp.closeOnIdle", false));

		encryptleaseset.setSelected(getBoolean(p, "i2cp.encryptLeaseSet", false));
		dontpublishleaseset.setSelected(getBoolean(p, "i2cp.dontPublishLeaseSet", false));
		fastreceive.setSelected(getBoolean(p, "i2cp.fastReceive", false));

		// spinner
		reducequantity.setValue(getInteger(p, "i2cp.reduceQuantity", 1));
		String rel = getString(p, "i2cp.messageReliability", "none");
		// The loop does not stop after a match; since the two list entries differ even ignoring
		// case, at most one can match.
		for (Object o : ((SpinnerListModel) messagereliability.getModel()).getList()) {
			if (o.toString().equalsIgnoreCase(rel)) {
				messagereliability.setValue(o);
			}
		}

		inboundquantity.setValue(getInteger(p, "inbound.quantity", 2));
		inboundlength.setValue(getInteger(p, "inbound.length", 2));
		inboundvariance.setValue(getInteger(p, "inbound.lengthVariance", 0));
		inboundbackupquantity.setValue(getInteger(p, "inbound.backupQuantity", 0));
		inboundiprestriction.setValue(getInteger(p, "inbound.IPRestriction", 2));

		inboundallowzerohop.setSelected(getBoolean(p, "inbound.allowZeroHop", true));

		outboundquantity.setValue(getInteger(p, "outbound.quantity", 2));
		outboundlength.setValue(getInteger(p, "outbound.length", 2));
		outboundvariance.setValue(getInteger(p, "outbound.lengthVariance", 0));
		outboundbackupquantity.setValue(getInteger(p, "outbound.backupQuantity", 0));
		outboundiprestriction.setValue(getInteger(p, "outbound.IPRestriction", 2));
		outboundpriority.setValue(getInteger(p, "outbound.priority", 0));

		outboundallowzerohop.setSelected(getBoolean(p, "outbound.allowZeroHop", true));

		cryptotagstosend.setValue(getInteger(p, "crypto.tagsToSend", 40));
		cryptolowtagthreshold.setValue(getInteger(p, "crypto.lowTagThreshold", 30));

		shouldbundlereplyinfo.setSelected(getBoolean(p, "shouldBundleReplyInfo", true));
	}

	/**
	 * The getters hand out the live components, so a caller can read or change the form directly;
	 * such changes are overwritten by the next showDialog.
	 */
	public JTextField getHost() {
		return host;
	}

	public JTextField getPort() {
		return port;
	}

	public JTextField getUsername() {
		return username;
	}

	public JTextField getPassword() {
		return password;
	}

	public JCheckBox getSsl() {
		return ssl;
	}

	public JCheckBox getGzip() {
		return gzip;
	}

	public JCheckBox getReduceonidle() {
		return reduceonidle;
	}

	public JCheckBox getCloseonidle() {
		return closeonidle;
	}

	public JCheckBox getEncryptleaseset() {
		return encryptleaseset;
	}

	public JCheckBox getDontpublishleaseset() {
		return dontpublishleaseset;
	}

	public JCheckBox getFastreceive() {
		return fastreceive;
	}

	public JSpinner getReducequantity() {
		return reducequantity;
	}

	public JSpinner getMessagereliability() {
		return messagereliability;
	}

	public JTextField getNickname() {
		return nickname;
	}

	public JSpinner getInboundquantity() {
		return inboundquantity;
	}

	public JSpinner getInboundlength() {
		return inboundlength;
	}

	public JSpinner getInboundvariance() {
		return inboundvariance;
	}

	/**
	 * Despite the shorter name, this returns the inbound backup-quantity spinner; the outbound one
	 * is returned by getOutboundbackupquantity.
	 */
	public JSpinner getBackupquantity() {
		return inboundbackupquantity;
	}

	public JSpinner getInboundiprestriction() {
		return inboundiprestriction;
	}

	public JCheckBox getInboundallowzerohop() {
		return inboundallowzerohop;
	}

	public JSpinner getOutboundquantity() {
		return outboundquantity;
	}

	public JSpinner getOutboundlength() {
		return outboundlength;
	}

	public JSpinner getOutboundvariance() {
		return outboundvariance;
	}

	public JSpinner getOutboundbackupquantity() {
		return outboundbackupquantity;
	}

	public JSpinner getOutboundiprestriction() {
		return outboundiprestriction;
	}

	public JSpinner getOutboundpriority() {
		return outboundpriority;
	}

	public JCheckBox getOutboundallowzerohop() {
		return outboundallowzerohop;
	}

	public JSpinner getCryptotagstosend() {
		return cryptotagstosend;
	}

	public JSpinner getCryptolowtagthreshold() {
		return cryptolowtagthreshold;
	}

	public JCheckBox getShouldbundlereplyinfo() {
		return shouldbundlereplyinfo;
	}
}
