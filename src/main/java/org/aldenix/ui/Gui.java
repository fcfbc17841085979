package org.aldenix.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.utilities.BBytes;

/**
 * GUI class for AldeNix application.
 * 
 * The Graphical User Interface is assembled in this class.
 * This includes panels from many classes and dialogs.
 * 
 *
 */
public class Gui {

	/** Reference to main application class */
	private Main main;

	/** New Peer Message dialog */
	private NewPeerMessageDialog NewPeerMessageDialog;

	/** New Public Post dialog */
	private NewPublicPostDialog NewPublicMessageDialog;
	
	/** List of network listeners */
	private List<NetworkSelectInterface> NetworkListeners;

	/**
	 * Add frame & components to reflect latest data from main/model
	 * 
	 * @param mainApp Main application object
	 * @throws Exception Thrown if creation of anything fails
	 */
	public Gui(Main mainApp ) throws Exception {
		
		// use Nimbus look & feel if it's available
		try {
		    // The look and feel is set before any component is built, so every panel uses it; if
		    // Nimbus is absent or fails, the default stays.
		    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
		        if ("Nimbus".equals(info.getName())) {
		            UIManager.setLookAndFeel(info.getClassName());
		            break;
		        }
		    }
		} catch (Exception ex) {
			
		}
		
		main = mainApp;
		NetworkListeners = new LinkedList<NetworkSelectInterface>();
		// One instance of each dialog is shared by all panels below.
		NewPublicMessageDialog = new NewPublicPostDialog(main.getCoreUser());
		NewPeerMessageDialog = new NewPeerMessageDialog(main.getCoreUser());
		ViewPeerDialog viewpeerdialog = new ViewPeerDialog(NewPeerMessageDialog);
		
		JFrame frame = new JFrame("AldeNix");
		frame.setBounds(100, 100, 980, 700);
		// Closing this window ends the whole application.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout(0, 0));

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		frame.getContentPane().add(tabbedPane);
		
		try {
			// A missing frame icon is only logged; the frame keeps the default icon.
			BufferedImage image = ImageIO.read(getClass().getResource("resources/ofs2_wiki.png"));
			frame.setIconImage(image);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// setup main panes
		
		PublicPostPanel pubpost = new PublicPostPanel(main);
		pubpost.setDialog(NewPublicMessageDialog);
		pubpost.setPeerDialog(viewpeerdialog);
		pubpost.setPeerMsgDialog(NewPeerMessageDialog);
		NetworkPanel netpan = new NetworkPanel(main);
		netpan.setMessageDialog(NewPeerMessageDialog);
		netpan.setPublicMessageDialog(NewPublicMessageDialog);
		
		AuthorizationPanel authpan = new AuthorizationPanel(main);
		authpan.setMessageDialog(NewPeerMessageDialog);
		authpan.setPeerDialog(viewpeerdialog);
		
		PeerPanel peerpan = new PeerPanel(main);
		peerpan.setPeerMessageDialog(NewPeerMessageDialog);
		peerpan.setPeerDialog(viewpeerdialog);
		
		PostPanel postpan = new PostPanel(main);
		postpan.setMessageDialog(NewPeerMessageDialog);
		
		PrivatePanel privpan = new PrivatePanel(main);
		privpan.setDialog(NewPeerMessageDialog);
		privpan.setPeerDialog(viewpeerdialog);
		// Listeners are notified in this order when a network is selected.
		addNetworkSelectListener(privpan);
		addNetworkSelectListener(pubpost);
		addNetworkSelectListener(netpan);
		addNetworkSelectListener(peerpan);
		addNetworkSelectListener(postpan);
		addNetworkSelectListener(authpan);
		
		// setup program panel
		ProgramPanel progpan = new ProgramPanel(main.getNodeDir().getPath());
		// The program panel's manager is shared with the post and file status panels, so progpan
		// must be built first.
		postpan.setManager(progpan.getManager());
		
		// setup file status panel
		FileStatusPanel fspan = new FileStatusPanel(main);
		fspan.setManager(progpan.getManager());
		
		// display all panes
		tabbedPane.add(""			,new PeerIdentityPanel(main));
		tabbedPane.add(""			,peerpan);
		tabbedPane.add(""			,pubpost);
		tabbedPane.add(""			,privpan);
		tabbedPane.add(""			,netpan);
		tabbedPane.add(""			,authpan);
		tabbedPane.add(""			,postpan);
		tabbedPane.add(""			,new ConnectionPanel(main));
		tabbedPane.add(""			,fspan);
		tabbedPane.add(""			,progpan);
		
		// add icons
		try {
			// All icons share one try block: the first resource that fails to load leaves it and
			// every later tab without an icon or tooltip.
			Image img = ImageIO.read(getClass().getResource("resources/settings.png"));
			tabbedPane.setIconAt(0, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(0, "Settings");
			
			img = ImageIO.read(getClass().getResource("resources/peers.png"));
			tabbedPane.setIconAt(1, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(1, "Peers");
			
			img = ImageIO.read(getClass().getResource("resources/public.png"));
			tabbedPane.setIconAt(2, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(2, "Public Messages");
			
			img = ImageIO.read(getClass().getResource("resources/private.png"));
			tabbedPane.setIconAt(3, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(3, "Private Messages");
			
			img = ImageIO.read(getClass().getResource("resources/groups.png"));
			tabbedPane.setIconAt(4, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(4, "Groups");
			
			img = ImageIO.read(getClass().getResource("resources/authorizations.png"));
			tabbedPane.setIconAt(5, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(5, "Group Authorizations");
			
			img = ImageIO.read(getClass().getResource("resources/posts.png"));
			tabbedPane.setIconAt(6, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(6, "Group Posts");
			
			img = ImageIO.read(getClass().getResource("resources/connections.png"));
			tabbedPane.setIconAt(7, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(7, "Connections");
			
			img = ImageIO.read(getClass().getResource("resources/fileprogress.png"));
			tabbedPane.setIconAt(8, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(8, "File Progress");
			
			img = ImageIO.read(getClass().getResource("resources/programs.png"));
			tabbedPane.setIconAt(9, new ImageIcon(img));
			tabbedPane.setToolTipTextAt(9, "Programs");

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The frame is shown on the event thread only after every tab has been built.
		EventQueue.invokeLater(new Runnable() {
		    public void run() {
		        frame.setVisible(true);
		    }
		});
	}
	
	/**
	 * Add a listener for network selections 
	 * 
	 * @param i Implementer of the network select interface
	 */
	public void addNetworkSelectListener(NetworkSelectInterface i) {
		synchronized (NetworkListeners) {
			NetworkListeners.add(i);
		}
	}

	/**
	 * Set new network in GUI, with my authorization in it (null when I hold none).
	 * 
	 * @param network Network to show info for in GUI
	 */
	public void setNewNetwork(LocalNetwork network) {
		BBytes myid = main.getCoreDB().getMyPeerData().getPeer().getPeer().getIdentity();
		setNewNetwork(network, main.getCoreDB().getNetworkAuth(network.getNetwork().getSignature().getDigest(), myid));
	}

	/**
	 * Set new network in GUI.
	 * 
	 * @param network Network to show info for in GUI
	 * @param auth My authorization in that network
	 */
	public void setNewNetwork(LocalNetwork network, LocalNetworkAuthorization auth) {
		// Listeners are called on a copy made under the lock and outside it, so a listener may
		// register another without deadlock; one added during a dispatch is first notified on the
		// next.
		List<NetworkSelectInterface> r = new LinkedList<NetworkSelectInterface>();
		synchronized (NetworkListeners) {
			r.addAll(NetworkListeners);
		}
		
		for(NetworkSelectInterface n : r) {
			n.setSelectedNetwork(network, auth);
		}
	}
	
	/**
	 * Returns dialog for sending peer messages
	 * 
	 * @return New peer message dialog
	 */
	public NewPeerMessageDialog getNewPeerMessageDialog() {
		return NewPeerMessageDialog;
	}
	
	/**
	 * Returns dialog for sending public messages
	 * 
	 * @return New public post dialog
	 */
	public NewPublicPostDialog getNewPublicMessageDialog() {
		return NewPublicMessageDialog;
	}
}// end Gui class
