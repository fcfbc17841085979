/*
 * Implements this peer's user-facing operations on top of a local database (CoreDB), a crypto
 * helper, a clock and a communications layer (CoreCom). Most operations take the CoreDB monitor,
 * then read or build records, sign new items with this peer's private signing key, and save them.
 * They then either push the items through CoreCom or flag peers, subscriptions, authorizations or
 * file references for request, and usually call CoreCom.requestReady() after the lock is released.
 * Per-owner counters (post, network, public-post, authorization and subscription numbers) are
 * read, incremented and saved under that lock. The collaborators arrive through setters and are
 * dereferenced without checks, while Event is optional and always null-checked.
 */
package org.aldenix.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.aldenix.com.ComConnectionInterface;
import org.aldenix.db.DataBaseCoreInterface;
import org.aldenix.db.QueryResultsInterface;
import org.aldenix.db.TimeInterface;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.CryptoDataBaseInterface;
import org.aldenix.security.KeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.DumbMIME;
import org.aldenix.utilities.FileUtils;

public class CoreUserImpl implements CoreUserInterface {
	public static final Logger Log = Logger.getLogger(CoreUserImpl.class.getName());
	
	/**
	 * Rank stamped on records that belong to this peer: its own LocalPeer, networks it creates,
	 * its public posts and its own subscription records. Other peers' placeholder subscriptions
	 * get 10 instead.
	 */
	public static int MY_RANK = 100;
	/**
	 * Serves as both the store and the monitor every method locks on, so it must be set before any
	 * operation runs; synchronizing on a null field throws NullPointerException.
	 */
	private DataBaseCoreInterface CoreDB;
	private CryptoDataBaseInterface Crypto;
	private TimeInterface Time;
	/**
	 * Optional listener for finished downloads and newly stored peers; every use checks for null
	 * first.
	 */
	private EventInterface Event;
	private CoreComInterface CoreCom;
	private File TemplateDir;
	
	@Override
	public void downloadFile(BBytes network, BBytes digest, File f, long offset, long size, boolean template, long priority) {
		synchronized (CoreDB) {
			// A miss builds a new reference that is saved only when a download is requested, so
			// the early returns hand an unsaved reference to the Event.
			FileReference fr = CoreDB.getFile(network, digest, f, offset, size);
			System.out.println("downloadFile fr: " + fr);
			if (fr == null) {
				Log.info("FileReference did not already exist.  Creating.");
				// create
				fr = new FileReference();
				fr.setNetworkId(new BBytes(network));
				fr.setUnsignedDigest(new BBytes(digest));
				fr.setLocalDate(Time.getTime());
				fr.setOffset(offset);
				fr.setSize(size);
				fr.setFile(new File(f.getPath()));
			} else {
				Log.info("FileReference already existed.");
			}
			// now check for existing data
			File of = fr.getFile();
			System.out.println("downloadFile fr: " + of.getPath() + " exists: " + of.exists());
			if (of != null && of.exists()) {
				Log.info("File already existed.  Checking if it's already got the correct data.");
				// Re-hashes the region on disk instead of trusting the stored reference, because
				// the file may have changed since the reference was recorded.
				BBytes tdig = Crypto.digestFile(of, offset, size);
				System.out.println("checkdig : " + tdig.equals(digest));
				if (tdig.equals(digest)) {
					Log.info("The existing file already had the correct data.");
					if (Event != null) {
						Event.newFileDownloaded(fr);
					}
					return;
				}
			}
			// does a copy exist elsewhere already?
			List <FileReference> fr2 = CoreDB.getFiles(network, digest);
			for (FileReference of2 : fr2) {
				File tf2 = of2.getFile();
				if (tf2.exists()) {
					BBytes tdig = Crypto.digestFile(tf2, of2.getOffset(), of2.getSize());
					// The size must also match, so the copy fills exactly the requested region. A
					// candidate holding the same digest over a different size is passed over.
					if (tdig.equals(digest) && of2.getSize() == size) {
						try {
							FileUtils.copyFile(tf2, of, of2.getOffset(), offset, size);
							Log.info("Copied from another file already in the network.");
							if (Event != null) {
								Event.newFileDownloaded(fr);
							}
							return;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			Log.info("The file does not exist, or the data is not correct.  Request download.");
			// Clearing the dispatched flag together with setting requested marks this reference as
			// pending again, even if an earlier request for it was already dispatched.
			fr.setUserRequested(true);
			fr.setUserRequestDispatched(false);
			fr.setUserRequestTime(Time.getTime());
			fr.setUserRequestPriority(priority);
			CoreDB.saveFileReference(fr);
		}
		// Called outside the CoreDB lock, and reached only after a request was saved.
		CoreCom.requestReady();
	}

	@Override
	public void updatePeers(long priority) {
		synchronized (CoreDB) {
			BBytes me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
			List<LocalPeer> plst = CoreDB.getLocalPeers();
			Iterator<LocalPeer> i = plst.iterator();
			while (i.hasNext()) {
				LocalPeer lp = i.next();
				// Skips our own LocalPeer, because the peer list also holds this node's own
				// record.
				if (!lp.getPeer().getIdentity().equals(me)) {
					lp.setRequestPeers(true);
					lp.setRequestPeersPriority(priority);
					lp.setRequestPeersTime(Time.getTime());
					CoreDB.saveLocalPeer(lp);
				}
			}
		}
		CoreCom.requestReady();
	}

	@Override
	public void updateNetworks(long priority) {
		synchronized (CoreDB) {
			BBytes me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
			List<LocalPeer> lst = CoreDB.getLocalPeers();
			Iterator<LocalPeer> i = lst.iterator();
			while (i.hasNext()) {
				LocalPeer lp = i.next();
				if (!lp.getPeer().getIdentity().equals(me)) {
					lp.setRequestNetworks(true);
					lp.setRequestNetworksDispatched(false);
					lp.setRequestNetworksPriority(priority);
					CoreDB.saveLocalPeer(lp);
				}
			}
		}
		CoreCom.requestReady();
	}

	@Override
	public void updatePublicPosts(long priority) {
		synchronized (CoreDB) {
			BBytes me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
			List<LocalPeer> lst = CoreDB.getLocalPeers();
			Iterator<LocalPeer> i = lst.iterator();
			while (i.hasNext()) {
				LocalPeer lp = i.next();
				if (!lp.getPeer().getIdentity().equals(me)) {
					lp.setRequestPublicPosts(true);
					lp.setRequestPublicPostsDispatched(false);
					lp.setRequestPublicPostsPriority(priority);
					CoreDB.saveLocalPeer(lp);
				}
			}
		}
		CoreCom.requestReady();
	}

	@Override
	public void updateNetworkAuths(long priority) {
		synchronized (CoreDB) {
			BBytes me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
			List <LocalSubscribe> lslst = CoreDB.getPeerNetworkSubscriptions(me);
			for (LocalSubscribe ls : lslst) {
				BBytes networkid  = ls.getSubscription().getNetworkID();
				LocalNetworkAuthorization myauth = CoreDB.getNetworkAuth(networkid, me);
				if (myauth != null) {
					List<LocalSubscribe> allpeers = CoreDB.getAllNetworkSubscriptions(networkid);
					for (LocalSubscribe op : allpeers) {
						// Subscribers marked bad by setBadPeer are left out, so nothing more is
						// requested for them.
						if (!op.isMarkedBad()) {
							BBytes pid = op.getSubscription().getSignature().getPeerIdentifier();
							LocalNetworkAuthorization l = CoreDB.getNetworkAuth(networkid, pid);
							// Subscribers that have no authorization record in this network are
							// skipped, and so is our own record.
							if (l != null && !l.getNetworkAuthorization().getPeerId().equals(me)) {
								l.setRequestAuths(true);
								l.setRequestAuthsDispatched(false);
								l.setRequestAuthsPriority(priority);
								CoreDB.saveLocalNetworkAuth(l);
							}
						}
					}
				}
			}
		}
		CoreCom.requestReady();
	}


	@Override
	public void updatePosts(long priority) {
		synchronized (CoreDB) {
			MyPeerDataSO mydata = CoreDB.getMyPeerData();	
			BBytes myid = mydata.getPeer().getPeer().getIdentity();
			List <LocalSubscribe> mysubs = CoreDB.getPeerNetworkSubscriptions(myid);
			Log.info("mysubs.size(): " + mysubs.size());
			for (LocalSubscribe ls : mysubs) {
				Log.info("ls.getSubscription().isSubscribe(): " + ls.getSubscription().isSubscribe());
				if (ls.getSubscription().isSubscribe()) {
					BBytes netid = ls.getSubscription().getNetworkID();
					List <LocalSubscribe> othersubs = CoreDB.getAllNetworkSubscriptions(netid);
					Log.info("othersubs.size(): " + othersubs.size());
					for (LocalSubscribe os : othersubs) {
						if (!os.isMarkedBad()) {
							BBytes opeer = os.getSubscription().getSignature().getPeerIdentifier();
							// Our own subscription appears in the network-wide list too, and is
							// skipped here.
							if (!myid.equals(opeer)) {
								Log.info("Set requestPosts");
								os.setRequestPosts(true);
								os.setRequestPostsDispatched(false);
								os.setRequestPostsPriority(priority);
								CoreDB.saveLocalSubscription(os);
							}
						}
					}
				}
			}
		}
		CoreCom.requestReady();
	}

	@Override
	public LocalPost addLocalPost(BBytes networkid, Object message, BBytes fileref) {
		synchronized (CoreDB) {
			MyPeerDataSO mp = getMyPeerData();
			BBytes peerid = mp.getPeer().getPeer().getIdentity();
			LocalSubscribe na = null;
			LocalPost lp = null;
			na = CoreDB.getSubscription(networkid, peerid);
			if (na == null) {
				return null;
			}
			Post p = new Post();
			if (fileref != null) {
				p.setFileReferenceDigest(new BBytes(fileref));
			}
			p.setMessage(message);
			p.setNetworkId(new BBytes(networkid));
			p.setPosterHasFile(false);
			p.setRDate(Time.getTime());
			if (!FileUtils.validatePost(p)) {
				return null;
			}
			// passed validation, save the new post
			// first, get a new post number for this network
			long number = na.getLastPostNumber();
			number++;
			na.setLastPostNumber(number);
			CoreDB.saveLocalSubscription(na);
			p.setPostNumber(number);
		
			// does the file exist with the correct data?
			if (fileref != null) {
				// Walks the references until one re-hashes to fileref, and refreshes the Exists
				// flag of each reference it inspects along the way. References after the first
				// match are left unchecked.
				List <FileReference> frl = CoreDB.getFiles(networkid, fileref);
				Iterator <FileReference> i = frl.iterator();
				boolean filefound = false;
				while (i.hasNext() && !filefound) {
					FileReference fr = i.next();
					if (fr.getFile() != null && fr.getFile().exists()) {
						if (Crypto.digestFile(fr.getFile(), fr.getOffset(), fr.getSize()).equals(fileref)) {
							filefound = true;
							if (!fr.isExists()) {
								fr.setExists(true);
								CoreDB.saveFileReference(fr);
							}
						} else {
							if (fr.isExists()) {
								fr.setExists(false);
								CoreDB.saveFileReference(fr);
							}
						}
					} else {
						if (fr.isExists()) {
							fr.setExists(false);
							CoreDB.saveFileReference(fr);
						}
					}
				}
				// Our PeerHasFile record takes this post's number as its last message.
				// resetHasFileRecords later applies a post only when its number is greater than
				// that last message.
				if (filefound) {
					p.setPosterHasFile(true);
					PeerHasFile ph = CoreDB.getPeerHasFile(networkid, peerid, fileref);
					if (ph == null) {
						ph = new PeerHasFile();
						ph.setDigest(new BBytes(fileref));
						ph.setNetworkId(new BBytes(networkid));
						ph.setPeerId(new BBytes(peerid));
						ph.setPeerHasFile(true);
						ph.setLastMessage(p.getPostNumber());
						CoreDB.savePeerHasFile(ph);
					} else {
						if (!ph.isPeerHasFile()) {
							ph.setPeerHasFile(true);
							ph.setLastMessage(p.getPostNumber());
							CoreDB.savePeerHasFile(ph);
						}
					}
					
				} else {
					// set file false
					PeerHasFile ph = CoreDB.getPeerHasFile(networkid, peerid, fileref);
					if (ph != null) {
						ph.setPeerHasFile(false);
						ph.setLastMessage(p.getPostNumber());
						CoreDB.savePeerHasFile(ph);
					}
				}
			}
			// Signing happens after postNumber and posterHasFile are final, so the signature
			// covers them.
			Crypto.signPost(p, mp.getPeer().getPeer().getIdentity(),  mp.getKeySet().getPrivateSigningKey());
			lp = new LocalPost();
			lp.setPeerRank(na.getPeerRank());
			lp.setCreator(mp.getPeer().getPeer().getNickSig());
			lp.setLocalDate(Time.getTime());
			lp.setPeerRank(na.getPeerRank());
			lp.setPost(p);	
			lp.setPeerRank(na.getPeerRank());
			// Reuses the local file path of another post for the same digest, taking the first one
			// whose file still exists. Otherwise the local file stays unset.
			if (p.getNetworkId() != null && p.getFileReferenceDigest()  != null ) {
				List<LocalPost> lpl = CoreDB.getPostsReferencingFile(p.getNetworkId(), p.getFileReferenceDigest());
				boolean fnd = false;
				Iterator<LocalPost> i = lpl.iterator();
				// see if another local post has all the right info / good file reference
				while (i.hasNext() && !fnd) {
					LocalPost tp = i.next();
					if (tp.getLocalFile() != null && tp.getLocalFile().exists()) {
						lp.setLocalFile(tp.getLocalFile());
						fnd = true;
					}
				}
			}
			CoreDB.saveLocalPost(lp);
			// The post is pushed only after it has been saved locally.
			CoreCom.pushPost(p);
			return lp;
		}
	}

	@Override
	public LocalPost addLocalFile(BBytes networkid, File f, long offset, long size, Object message) {
		if (f != null && f.exists()) {
			BBytes dig = Crypto.digestFile(f, offset, size);
			FileReference fr = new FileReference();
			fr.setFile(new File(f.getPath()));
			fr.setLocalDate(Time.getTime());
			fr.setNetworkId(new BBytes(networkid));
			fr.setOffset(offset);
			fr.setSize(size);
			fr.setUnsignedDigest(dig);
			fr.setExists(true);
			// The lock is held only for the save; addLocalPost takes it again itself.
			synchronized(CoreDB) {
				CoreDB.saveFileReference(fr);
			}
			return addLocalPost(networkid, message, dig);
		}
		return null;
	}

	@Override
	public LocalNetwork addLocalNetwork(String title, String description, boolean pub) {
		synchronized(CoreDB) {
			Network n = new Network();
			n.setDescription(description);
			n.setTitle(title);
			n.setRDate(Time.getTime());
			n.setPublic(pub);

			if (!FileUtils.validateNetwork(n)) {
				return null;
			}
			// passed validation, save the new network
			// first, get a new network number
			MyPeerDataSO mp = getMyPeerData();
			if (mp == null) {
				return null;
			}
			long netnum = mp.getPeer().getLastNetworkNumber();
			netnum++;
			n.setNetworkNumber(netnum);
			Crypto.signNetwork(n, mp.getPeer().getPeer().getIdentity(),  mp.getKeySet().getPrivateSigningKey());
			mp.getPeer().setLastNetworkNumber(netnum);
			// sign as yourself
			BBytes myid = mp.getPeer().getPeer().getIdentity();
			NetworkAuthorization newa = new NetworkAuthorization();
			// The network id is the digest of the network's signature, so this authorization can
			// be built only after signNetwork has run.
			newa.setNetworkId(new BBytes(n.getSignature().getDigest()));
			newa.setPeerId(new BBytes(myid));
			newa.setSignAuthority(NetworkAuthorization.CANGIVESIGNAUTH);
			newa.setRDate(Time.getTime());
			Crypto.signNetworkAuthorization(newa, myid, mp.getKeySet().getPrivateSigningKey());
			LocalNetwork ln = null;
			// write stuff
			CoreDB.saveMyPeerData(mp); // save the new network number
			ln = new LocalNetwork(); // create a localnetwork wrapper
			ln.setLocalDate(Time.getTime());
			ln.setNetwork(n);
			ln.setCreator(mp.getPeer().getPeer().getNickSig());
			ln.setAuthorization(NetworkAuthorization.CANGIVESIGNAUTH);
			ln.setAuthorized(true);
			ln.setPeerRank(MY_RANK);
			CoreDB.saveLocalNetwork(ln);
			// A null public flag counts as private. Only private networks save and push our own
			// authorization record; signPeer notes that public networks have none.
			if (ln.getNetwork().getPublic() == null || !ln.getNetwork().getPublic()) {
				// save your authorization record
				LocalNetworkAuthorization lna = new LocalNetworkAuthorization();
				lna.setNetworkAuthorization(newa);
				lna.setLocalDate(Time.getTime());
				lna.setLastNewAuths(Time.getTime());
				lna.setLocalDate(Time.getTime());
				lna.setNetworkTitle(n.getTitleSig());
				lna.setPeerNickSig(mp.getPeer().getPeer().getNickSig());
				lna.setSignerNickSig(mp.getPeer().getPeer().getNickSig());
				CoreDB.saveLocalNetworkAuth(lna);	
				CoreCom.pushNetworkAuth(newa);
			}
			// send your new network and self-signed authorization
			CoreCom.pushNetwork(n);
			// Reentrant call into subscribe while we still hold CoreDB. For a private network,
			// subscribe needs the authorization record saved just above.
			subscribe(ln.getNetwork().getSignature().getDigest());
			return ln;
		}
	}

	@Override
	public LocalPublicPost addLocalPublicPost(BBytes network, Object message, BBytes encode4peer) {
		synchronized(CoreDB) {
			PublicPost pp = new PublicPost();
			pp.setRDate(Time.getTime());
			pp.setMessage(message);
			if (network != null) {
				pp.setNetworkId(new BBytes(network));
			}
			// get a new public post number by reading the last one and adding one from my peerData
			MyPeerDataSO mp = getMyPeerData();
			if (mp == null) {
				return null;
			}
			// The public post counter lives on our LocalPeer. It is saved only on success, or when
			// the recipient is unknown, in which case that number stays consumed.
			long pubnum = mp.getPeer().getLastPublicPostNumber();
			pubnum++;
			mp.getPeer().setLastPublicPostNumber(pubnum);
			LocalPublicPost lpp = null;
			pp.setPostNumber(pubnum);
			lpp = new LocalPublicPost();
			lpp.setLocalDate(Time.getTime());
			lpp.setPublicPost(pp);
			lpp.setCreator(mp.getPeer().getPeer().getNickSig());
			lpp.setPrivateMessage(false);
			lpp.setPeerRank(MY_RANK);
			// When a network is given, the title is copied from our stored record of that network.
			if (network != null) {
				LocalNetwork ln = CoreDB.getLocalNetwork(network);
				lpp.setNetworkTitle(ln.getNetwork().getTitleSig());
			}

			if ( encode4peer == null) {
				// no encryption
				pp.setEncrypted(false);
				Crypto.signPublicPost(pp, mp.getPeer().getPeer().getIdentity(), mp.getKeySet().getPrivateSigningKey());
				if (!FileUtils.validatePublicPost(pp)) {
					return null;
				}
				CoreDB.saveLocalPublicPost(lpp);
				CoreCom.pushPublicPost(pp);
				CoreDB.saveMyPeerData(mp);
				return lpp;
			}
			// Encrypted path: the message is encrypted with the recipient's public keys, and the
			// network id is removed from the outgoing post. The plaintext is kept only locally, in
			// the decoded message.
			LocalPeer ep = CoreDB.getPeer(encode4peer);
			if (ep != null ) {
				Object	encmsg = Crypto.encodePublicPost(message, ep.getPeer().getPeerKeys());
				Log.info("Encrypted public post message.");
				pp.setEncrypted(true);
				pp.setMessage(encmsg);
				pp.setNetworkId(null);
				lpp.setDecodedMessage(message);
				lpp.setToPeer(ep.getPeer().getNickSig());
				lpp.setPrivateMessage(true);
				Crypto.signPublicPost(pp, mp.getPeer().getPeer().getIdentity(), mp.getKeySet().getPrivateSigningKey());
				if (!FileUtils.validatePublicPost(pp)) {
					return null;
				}
				CoreDB.saveLocalPublicPost(lpp);
				CoreCom.pushPublicPost(pp);
				CoreDB.saveMyPeerData(mp);
				return lpp;
			}
			CoreDB.saveMyPeerData(mp);
			return null;
		}
	}
	
	@Override
	public LocalNetworkAuthorization signPeer(BBytes network, LocalPeer peerdata, int authority) {
		synchronized (CoreDB) {
			MyPeerDataSO mp = getMyPeerData();
			if (mp == null) {
				return null;
			}
			BBytes networkid = network;
			BBytes myid = mp.getPeer().getPeer().getIdentity();
			LocalNetworkAuthorization na = CoreDB.getNetworkAuth(networkid, myid);
			LocalNetwork net = CoreDB.getLocalNetwork(networkid);
			Log.info("Existing NetworkAuthorization: " + na);
			// to sign a peer, we must be authorized to do so
			if (net != null && na != null && na.getNetworkAuthorization().getSignAuthority() > 0 && CoreCom.verifyNetworkAuthChain(na.getNetworkAuthorization())) {
				int myauth = na.getNetworkAuthorization().getSignAuthority();
				// you can always sign if you're authorized to sign
				if (myauth == NetworkAuthorization.CANGIVESIGNAUTH || (myauth > authority)) {
					NetworkAuthorization newa = new NetworkAuthorization();
					Log.info("Signing peer: " + peerdata.getPeer().getIdentity() + " for network: " + networkid);
					newa.setNetworkId(new BBytes(networkid));
					newa.setPeerId(new BBytes(peerdata.getPeer().getIdentity()));
					newa.setSignAuthority(authority);
					newa.setRDate(Time.getTime());
					// Bumps the authorization counter on our own record and saves it before the
					// new authorization is signed.
					long lnum = na.getLastNetworkAuthNumber();
					lnum++;
					na.setLastNetworkAuthNumber(lnum);
					CoreDB.saveLocalNetworkAuth(na);
					Crypto.signNetworkAuthorization(newa, myid, mp.getKeySet().getPrivateSigningKey());
					LocalNetworkAuthorization lna = new LocalNetworkAuthorization();
					lna.setNetworkAuthorization(newa);
					lna.setLocalDate(Time.getTime());
					lna.setLastNewAuths(Time.getTime());
					lna.setNetworkTitle(net.getNetwork().getTitleSig());
					lna.setPeerNickSig(peerdata.getPeer().getNickSig());
					lna.setSignerNickSig(mp.getPeer().getPeer().getNickSig());
					CoreDB.saveLocalNetworkAuth(lna);
					// Our own authorization goes out before the new one that it vouches for.
					CoreCom.pushNetworkAuth(na.getNetworkAuthorization());
					CoreCom.pushNetworkAuth(newa);
					return lna;
				}
			}
			// if it's your network?
			else {
				LocalNetwork n = CoreDB.getLocalNetwork(network);
				Log.info("Existing network found: " + n);
				if (n != null) {
					// The network's signer identifies its creator, and only the creator may sign
					// through this route, at any authority.
					if (n.getNetwork().getSignature().getPeerIdentifier().equals(myid)) {
						Log.info("Signing for my own network.");
						NetworkAuthorization newa = new NetworkAuthorization();
						newa.setNetworkId(new BBytes(networkid));
						newa.setPeerId(new BBytes(peerdata.getPeer().getIdentity()));
						newa.setSignAuthority(authority);
						// public networks have no saved authorization of my own
						if (na != null) {
							long lnum = na.getLastNetworkAuthNumber();
							lnum++;
							na.setLastNetworkAuthNumber(lnum);
							CoreDB.saveLocalNetworkAuth(na);
						}
						Crypto.signNetworkAuthorization(newa, myid, mp.getKeySet().getPrivateSigningKey());
						LocalNetworkAuthorization lna = new LocalNetworkAuthorization();
						lna.setNetworkAuthorization(newa);
						lna.setLocalDate(Time.getTime());
						CoreDB.saveLocalNetworkAuth(lna);
						CoreCom.pushNetworkAuth(newa);
						return lna;
					}
				}
			}

		}
		return null;
	}

	@Override
	public void setMyLocation(Object location) {
		// we need to update the location
		synchronized(CoreDB) {
			MyPeerDataSO mp = getMyPeerData();
			if (mp == null) {
				return;
			}
			Peer p = mp.getPeer().getPeer();
			p.setLocation(location);
			// Raising the update count lets other peers accept this record, since addLocalPeer
			// replaces a stored peer only when the incoming count is greater.
			p.setUpdateCount(p.getUpdateCount() + 1);
			if (!FileUtils.validatePeer(p)) {
				return;
			}
			Crypto.signLocation(p, mp.getKeySet().getPrivateSigningKey());
			CoreDB.saveMyPeerData(mp);
			CoreCom.pushPeer(p);
		}
	}

	@Override
	public void setMyNickname(String nn) {
		synchronized (CoreDB) {
			MyPeerDataSO mp = getMyPeerData();
			if (mp == null) {
				return;
			}
			Peer p = mp.getPeer().getPeer();
			p.setNickname(nn);
			p.setUpdateCount(p.getUpdateCount() + 1);
			if (!FileUtils.validatePeer(p)) {
				return;
			}
			Crypto.signLocation(p, mp.getKeySet().getPrivateSigningKey());
			CoreDB.saveMyPeerData(mp);
			CoreCom.pushPeer(p);
		}
	}

	@Override
	public void setMyIntroduction(String intro) {
		synchronized (CoreDB) {
			MyPeerDataSO mp = getMyPeerData();
			if (mp == null) {
				return;
			}
			Peer p = mp.getPeer().getPeer();
			p.setIntroduction(intro);
			p.setUpdateCount(p.getUpdateCount() + 1);
			if (!FileUtils.validatePeer(p)) {
				return;
			}
			Crypto.signLocation(p, mp.getKeySet().getPrivateSigningKey());
			CoreDB.saveMyPeerData(mp);
			CoreCom.pushPeer(p);
		}
	}

	@Override
	public void generateNewKeys() {
		// blows away old keys and generates a new set
		synchronized(CoreDB) {
			MyPeerDataSO mp = getMyPeerData();
			if (mp == null) {
				mp = new MyPeerDataSO();
			}
			KeySet ks = Crypto.generateNewKeys();
			mp.setKeySet(ks);
			if (mp.getPeer() == null) {
				mp.setPeer(new LocalPeer());
			}
			Date curtime = Time.getTime();
			if (mp.getPeer().getPeer() == null) {
				mp.getPeer().setPeer(new Peer());
				// The registration date is set only when the Peer is first created; key changes
				// keep the original date.
				mp.getPeer().getPeer().setRDate(curtime);
			}
			mp.getPeer().getPeer().setPeerKeys(ks.getPublicKeySet());
			mp.getPeer().setLastConnectionTime(curtime);
			mp.getPeer().setLastNewNetwork(curtime);
			mp.getPeer().setLastNewPeer(curtime);
			mp.getPeer().setLastNewPublicPost(curtime);
			mp.getPeer().setLastSuccessRequest(curtime);
			mp.getPeer().setLocalDate(curtime);
			mp.getPeer().setRank(MY_RANK);
			Crypto.signLocation(mp.getPeer().getPeer(), ks.getPrivateSigningKey());
			CoreDB.saveMyPeerData(mp);
		}
	}

	@Override
	public MyPeerDataSO getMyPeerData() {
		synchronized(CoreDB) {
			return CoreDB.getMyPeerData();
		}
	}

	@Override
	public void setBadPeer(LocalPeer id) {
		// set all local subscriptions by peer to bad
		synchronized(CoreDB) {
			if (id != null && id.getPeer() != null) {
				List <LocalNetworkAuthorization> nalst = CoreDB.getPeerNetworkAuths(id.getPeer().getIdentity());
				for (LocalNetworkAuthorization na : nalst) {
					setBadPeer(na, new HashSet<BBytes>());
				}
			}
		}
	}

	@Override
	public void setBadPeer(BBytes network, BBytes peerid) {
		synchronized(CoreDB) {
			LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(network, peerid);
			setBadPeer(lna, new HashSet<BBytes>());
		}
	}
	
	@Override
	public void unsetBadPeer(BBytes network, BBytes peerid) {
		synchronized(CoreDB) {
			LocalSubscribe ls = CoreDB.getSubscription(network, peerid);
			if (ls != null) {
				ls.setMarkedBad(false);
				CoreDB.saveLocalSubscription(ls);
			}
		}
	}
	
	/**
	 * Marks the peer bad in one network, resets its last post number to 0, and repeats for every
	 * peer it signed in that network. The check on our own identity means we are never marked bad,
	 * our posts are kept, and the cascade stops at us. A peer already in marked is skipped, so a
	 * self-signed creator or peers that signed each other end the cascade, and its posts are
	 * searched for once.
	 */
	private void setBadPeer(LocalNetworkAuthorization lna, Set<BBytes> marked) {
		boolean skip = false;
		synchronized(CoreDB) {
			if (lna != null) {
				// can't set ourselves bad
				BBytes me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
				// Set.add returns false for an identity that is already present, which is how
				// repeats are detected.
				skip = lna.getNetworkAuthorization().getPeerId().equals(me) || !marked.add(lna.getNetworkAuthorization().getPeerId());
				if (!skip) {
					BBytes netid = lna.getNetworkAuthorization().getNetworkId();
					BBytes peerid = lna.getNetworkAuthorization().getPeerId();
					LocalSubscribe ls = CoreDB.getSubscription(lna.getNetworkAuthorization().getNetworkId(), lna.getNetworkAuthorization().getPeerId());
					if (ls != null) {
						// he may have already been set bad.  Set his last post number to 0 and save LocalSubscribe
						ls.setMarkedBad(true);
						ls.setLastPostNumber(0);
						CoreDB.saveLocalSubscription(ls);
					}

					// find peers signed by that peer and mark them bad as well
					List <LocalNetworkAuthorization> ml = CoreDB.getNetworkAuthsSignedBy(netid, peerid);
					// Recursive calls run while this call still holds CoreDB. Each one also
					// deletes its peer's posts before returning, so only the outermost call
					// deletes outside the lock.
					for (LocalNetworkAuthorization na : ml ){
						setBadPeer(na, marked);	
					}
					
				}
			}
		}
		// Post deletion runs after the cascade's lock is released, and the lock is taken again for
		// each delete.
		if (lna == null || skip) {
			return;
		}
		// delete posts from that peer regardless - we may have received them already
		SearchQuery sq = new SearchQuery();
		sq.PeerId = lna.getNetworkAuthorization().getPeerId();
		sq.Network = lna.getNetworkAuthorization().getNetworkId();
		// MaxResults is set to Integer.MAX_VALUE so the search returns all of the peer's posts in
		// the network.
		sq.MaxResults = Integer.MAX_VALUE;
		sq.Template = true;
		QueryResultsInterface qr = CoreDB.getDBQuery().searchPosts(sq);
		for (int c = 0; c < qr.size(); c++) {
			LocalPost lp = (LocalPost) qr.get(c);
			synchronized(CoreDB) {
				CoreDB.deletePost(lp);
			}
		}
		qr.Close();
		// search for just messages
		sq = new SearchQuery();
		sq.PeerId = lna.getNetworkAuthorization().getPeerId();
		sq.Network = lna.getNetworkAuthorization().getNetworkId();
		sq.MaxResults = Integer.MAX_VALUE;
		sq.Template = false;
		qr = CoreDB.getDBQuery().searchPosts(sq);
		for (int c = 0; c < qr.size(); c++) {
			LocalPost lp = (LocalPost) qr.get(c);
			synchronized (CoreDB) {
				CoreDB.deletePost(lp);
			}
		}
		qr.Close();
		// look for any holes
		List <PostHoles> hlst = CoreDB.getPostHoles(lna.getNetworkAuthorization().getNetworkId(), lna.getNetworkAuthorization().getPeerId());
		for (PostHoles p : hlst) {
			synchronized(CoreDB) {
				CoreDB.deletePostHoles(p);
			}
		}
	}

	@Override
	public void setDownloadPriority(File f, long priority) {
		synchronized(CoreDB) {
			List<FileReference> flst = CoreDB.getFilesForFile(f);
			for (FileReference fr : flst) {
				fr.setUserRequestPriority(priority);
				CoreDB.saveFileReference(fr);
			}
		}
	}

	@Override
	public void deleteFile(File f) {
		synchronized(CoreDB) {
			f.delete();
			MyPeerDataSO myp = CoreDB.getMyPeerData();
			BBytes pid = myp.getPeer().getPeer().getIdentity();
			List<FileReference> files = CoreDB.getFilesForFile(f);
			for (FileReference fr : files) {
				CoreCom.requestFile(pid, fr.getNetworkId(), fr.getUnsignedDigest());
			}
		}
	}

	public void setCoreDB(DataBaseCoreInterface coreDB) {
		CoreDB = coreDB;
	}

	public void setCrypto(CryptoDataBaseInterface crypto) {
		Crypto = crypto;
	}

	public void setTime(TimeInterface time) {
		Time = time;
	}

	public void setCoreCom(CoreComInterface coreCom) {
		CoreCom = coreCom;
	}

	public void setCom(ComConnectionInterface com) {
	}

	@Override
	public LocalPeer addLocalPeer(Peer p) {
		synchronized(CoreDB) {
			if (Crypto.verifyIdentity(p)) {
				// add the peer p to the database as a local peer if it verifies
				LocalPeer olp = CoreDB.getPeer(p.getIdentity());
				// if it's already in the database, only update the location if the update count is greater and the signature verifies
				if (olp != null) {
					// A stored peer is replaced only when the incoming update count is higher;
					// equal or lower counts are ignored.
					if (olp.getPeer().getUpdateCount() < p.getUpdateCount()) {
						// The new location is checked against the keys we already hold, not the
						// incoming ones, so a record signed with different keys does not replace
						// the stored one.
						if (Crypto.verifyLocation(p, olp.getPeer().getPeerKeys())) {
							// replace the peer
							CoreDB.deletePeer(olp.getPeer(), false);
							olp.setPeer(p);
							olp.setPushRequested(false);
							olp.setReceivedFromPeer(null);
							CoreDB.saveLocalPeer(olp);
							if (Event != null) {
								Event.newPeerReceived(olp);
							}
						}
					}
				}
				// peer is not already in the database.  add him if the signature verifies
				else {
					// An unknown peer only needs to verify against its own keys. All counters
					// start at 0, all flags start false, and every time is set to now.
					if (Crypto.verifyLocation(p, p.getPeerKeys())) {
						LocalPeer lp = new LocalPeer();
						lp.setConnectionAttempts(0);
						lp.setLastConnectionTime(Time.getTime());
						lp.setLastNetworkNumber(0);
						lp.setLastNewNetwork(Time.getTime());
						lp.setLastNewPeer(Time.getTime());
						lp.setLastNewPublicPost(Time.getTime());
						lp.setLastPublicPostNumber(0);
						lp.setLastSuccessRequest(Time.getTime());
						lp.setNumberOfNewNetworks(0);
						lp.setNumberOfNewPeers(0);
						lp.setNumberOfNewPublicPosts(0);
						lp.setRequestNetworks(false);
						lp.setRequestNetworksDispatched(false);
						lp.setRequestNetworksDispatchedTime(Time.getTime());
						lp.setRequestNetworksPriority(0);
						lp.setRequestNetworksTime(Time.getTime());
						lp.setRequestPeers(false);
						lp.setRequestPeersPriority(0);
						lp.setRequestPeersTime(Time.getTime());
						lp.setRequestPublicPosts(false);
						lp.setRequestPublicPostsDispatched(false);
						lp.setRequestPublicPostsDispatchedTime(Time.getTime());
						lp.setRequestPublicPostsPriority(0);
						lp.setRequestPublicPostsTime(Time.getTime());
						lp.setRequests(0);
						lp.setSuccessfulConnectionAttempts(0);
						lp.setSuccessfulRequests(0);
						lp.setPushRequested(false);
						lp.setReceivedFromPeer(null);
						lp.setPeer(p);
						lp.setLocalDate(Time.getTime());
						CoreDB.saveLocalPeer(lp);
						if (Event != null) {
							Event.newPeerReceived(lp);
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void init() {
		synchronized(CoreDB) {
			// clear all dispatches
			List <FileReference> l = CoreDB.getOrderedFilesRequestedAndDispatched();
			for (FileReference r : l) {
				r.setUserRequestDispatched(false);
				CoreDB.saveFileReference(r);
			}
			List <LocalPeer> lpl = CoreDB.getOrderedNetworksRequestedAndDispatched();
			for (LocalPeer lp : lpl) {
				lp.setRequestNetworksDispatched(false);
				CoreDB.saveLocalPeer(lp);
			}
			lpl = CoreDB.getOrderedPublicPostsRequestedAndDispatched();
			for (LocalPeer lp : lpl) {
				lp.setRequestPublicPostsDispatched(false);
				CoreDB.saveLocalPeer(lp);
			}

			List <LocalNetworkAuthorization> lll = CoreDB.getOrderedNetworkAuthsRequestedAndDispatched();
			for (LocalNetworkAuthorization ll : lll) {
				ll.setRequestAuthsDispatched(false);
				CoreDB.saveLocalNetworkAuth(ll);
			}

			List <LocalSubscribe> lls = CoreDB.getOrderedPostsRequestedAndDispatched();
			for (LocalSubscribe ll : lls) {
				ll.setRequestPostsDispatched(false);
				CoreDB.saveLocalSubscription(ll);
			}
		}
	}
	
	@Override
	public void addPostTemplate(BBytes netid, PostTemplate pt) {
		// A template is posted as the message of an ordinary post without a file.
		addLocalPost(netid, pt, null);
	}

	public File getTemplateDir() {
		return TemplateDir;
	}

	public void setTemplateDir(File templateDir) {
		TemplateDir = templateDir;
	}

	@Override
	public void updatePeerRank(BBytes peerid, int rank) {
		synchronized (CoreDB) {
			LocalPeer lp = CoreDB.getPeer(peerid);
			if (lp != null) {
				lp.setRank(rank);
				CoreDB.saveLocalPeer(lp);

				List<BBytes> netlist = CoreDB.getLocalNetworksFromPeer(peerid);
				for (BBytes pid : netlist) {
					LocalNetwork ln = CoreDB.getLocalNetwork(pid);
					if (ln != null) {
						ln.setPeerRank(rank);
						CoreDB.saveLocalNetwork(ln);
					}
				}
				netlist = CoreDB.getLocalPublicPostsFromPeer(peerid);
				for (BBytes pid : netlist) {
					LocalPublicPost pst = CoreDB.getLocalPublicPost(pid);
					if (pst != null) {
						pst.setPeerRank(rank);
						CoreDB.saveLocalPublicPost(pst);
					}
				}
			}
		}
	}

	@Override
	public void updatePeerNetworkRank(BBytes networkid, BBytes peerid, long rank) {
		synchronized (CoreDB) {
			LocalSubscribe ls = CoreDB.getSubscription(networkid, peerid);
			if (ls != null) {
				ls.setPeerRank(rank);
				CoreDB.saveLocalSubscription(ls);
				SearchQuery sq = new SearchQuery();
				sq.PeerId = peerid;
				sq.Network = networkid;
				QueryResultsInterface qr = CoreDB.getDBQuery().searchPosts(sq);
				for (int c = 0; c < qr.size(); c++) {
					LocalPost lp = (LocalPost) qr.get(c);
					if (lp != null) {
						lp.setPeerRank(rank);
						CoreDB.saveLocalPost(lp);
					}
				}
				qr.Close();
				sq = new SearchQuery();
				sq.PeerId = peerid;
				sq.Network = networkid;
				sq.Template = true;
				qr = CoreDB.getDBQuery().searchPosts(sq);
				for (int c = 0; c < qr.size(); c++) {
					LocalPost lp = (LocalPost) qr.get(c);
					if (lp != null) {
						lp.setPeerRank(rank);
						CoreDB.saveLocalPost(lp);
					}
				}
				qr.Close();
			}
		}
	}

	@Override
	public void setEventInterface(EventInterface e) {
		Event = e;
	}

	@Override
	public void writePeerFile(String outputfile) {
		synchronized (CoreDB) {
			try {
				File outfile = new File(outputfile);
				PrintWriter pw = new PrintWriter(outfile);
				MyPeerDataSO me = CoreDB.getMyPeerData();
				DumbMIME.writePeer2MIME(me.getPeer().getPeer(), pw);
				List<Peer> pl = CoreDB.getPeers();
				for (Peer p :pl) {
					DumbMIME.writePeer2MIME(p, pw);
				}
				pw.close();
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
	}

	/**
	 * Builds an unsigned subscription record for this peer; callers sign it before saving. The
	 * epoch dates mean any later item counts as new.
	 */
	private LocalSubscribe genMySubscribe(BBytes networkid, MyPeerDataSO me) {
		String netname = null;
		synchronized(CoreDB) {
			LocalNetwork lw = CoreDB.getLocalNetwork(networkid);
			if (lw != null) {
				netname  = lw.getNetwork().getTitleSig();
			}
		}
		Subscribe s = new Subscribe();
		s.setNetworkID(networkid);
		s.setRDate(Time.getTime());
		// subs are never signed by default.
		LocalSubscribe ls = new LocalSubscribe();
		ls.setLastNewFile(new Date(0));
		ls.setLastNewPost(new Date(0));
		ls.setLastNewSubs(new Date(0));
		ls.setSubscription(s);
		ls.setNetworkName(netname);
		ls.setCreator(me.getPeer().getPeer().getNickSig());
		ls.setLocalDate(Time.getTime());
		// Records ourselves as the source, and gives the record MY_RANK.
		ls.setReceivedFromPeer(me.getPeer().getPeer().getIdentity());
		ls.setPeerRank(MY_RANK);
		return ls;
	}
	
	@Override
	public void subscribe(BBytes networkid) {
		LocalSubscribe ls = null;
		synchronized (CoreDB) {
			MyPeerDataSO me = CoreDB.getMyPeerData();
			BBytes myid = me.getPeer().getPeer().getIdentity();
			LocalNetwork ln = CoreDB.getLocalNetwork(networkid);
			if (ln != null) {
				boolean ok = true;
				if (ln.getNetwork().getPublic() == null || !ln.getNetwork().getPublic()) {
					LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(networkid, myid);
					if (lna == null) {
						ok = false;
					}
				}
				if (ok) {
					ls = CoreDB.getSubscription(networkid, myid);
					if (ls == null) {
						ls = genMySubscribe(networkid, me);
					}
					// Each subscribe or unsubscribe raises the subscription number by one (4
					// becomes 5), so every change carries a higher number than the last.
					long lastnum = ls.getSubscription().getSubNumber();
					lastnum++;
					ls.setNetworkName(ln.getNetwork().getTitleSig());
					ls.getSubscription().setSubscribe(true);
					ls.getSubscription().setSubNumber(lastnum);
					ls.setPushRequested(true);
					Crypto.signSubscribe(ls.getSubscription(), myid, me.getKeySet().getPrivateSigningKey());
					CoreDB.saveLocalSubscription(ls);
					ln.setSubscribed(true);
					CoreDB.saveLocalNetwork(ln);
				}
			}
		}
		if (ls != null) {
			CoreCom.pushSubscription(ls.getSubscription());
		}
		CoreCom.requestReady();
	}

	@Override
	public void unsubscribe(BBytes networkid) {
		LocalSubscribe ls = null;
		synchronized (CoreDB) {
			MyPeerDataSO me = CoreDB.getMyPeerData();
			BBytes myid = me.getPeer().getPeer().getIdentity();
			LocalNetwork ln = CoreDB.getLocalNetwork(networkid);
			Log.info("unsubscribe: ln: " + ln);
			if (ln != null) {
				boolean ok = true;
				Log.info("unsubscribe ln.getNetwork().getPublic(): " + ln.getNetwork().getPublic() + " ln number: " + ln.getNetwork().getTitleSig());
				if (ln.getNetwork().getPublic() == null || !ln.getNetwork().getPublic()) {
					LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(networkid, myid);
					Log.info("unsubscribe lna: " + lna);
					if (lna == null) {
						ok = false;
					}
				}
				Log.info("unsubscribe ok: " + ok);
				if (ok) {
					ls = CoreDB.getSubscription(networkid, myid);
					Log.info("unsubscribe subscription: " + ls);
					if (ls == null) {
						ls = genMySubscribe(networkid, me);
					}
					long lastnum = ls.getSubscription().getSubNumber();
					lastnum++;
					ls.setNetworkName(ln.getNetwork().getTitleSig());
					ls.getSubscription().setSubscribe(false);
					ls.getSubscription().setSubNumber(lastnum);
					ls.setPushRequested(true);
					Crypto.signSubscribe(ls.getSubscription(), myid, me.getKeySet().getPrivateSigningKey());
					CoreDB.saveLocalSubscription(ls);
					ln.setSubscribed(false);
					CoreDB.saveLocalNetwork(ln);
					Log.info("unsubscribe save.");
				}
			}
		}
		if (ls != null) {
			CoreCom.pushSubscription(ls.getSubscription());
		}
		CoreCom.requestReady();
	}

	/**
	 * Builds a placeholder subscription for another peer that has not been seen yet. Its
	 * SignedDigest carries only the peer identifier, which other methods read through
	 * getSignature().getPeerIdentifier(). It is never signed here, and its rank is 10.
	 */
	private LocalSubscribe genSubscribe(BBytes networkid, LocalPeer peer) {
		String netname = null;
		synchronized(CoreDB) {
			LocalNetwork lw = CoreDB.getLocalNetwork(networkid);
			if (lw != null) {
				netname  = lw.getNetwork().getTitleSig();
			}
		}
		SignedDigest sg = new SignedDigest();
		sg.setPeerIdentifier(peer.getPeer().getIdentity());
		Subscribe s = new Subscribe();
		s.setSignature(sg);
		s.setNetworkID(networkid);
		s.setRDate(Time.getTime());
		LocalSubscribe ls = new LocalSubscribe();
		ls.setNetworkName(netname);
		ls.setLastNewFile(new Date(0));
		ls.setLastNewPost(new Date(0));
		ls.setLastNewSubs(new Date(0));
		ls.setSubscription(s);
		ls.setCreator(peer.getPeer().getNickSig());
		ls.setLocalDate(Time.getTime());
		ls.setPeerRank(10);
		return ls;
	}
	
	/**
	 * Runs only if we hold an authorization in the private network. It then flags every authorized
	 * peer's subscription for a subscription request. A placeholder is created for authorized
	 * peers that have no record, but only when their LocalPeer is known.
	 */
	private void updatePrivateSubs(BBytes myid, BBytes netid, long prority) {
		LocalNetworkAuthorization myauth = null;
		synchronized (CoreDB) {
			myauth = CoreDB.getNetworkAuth(netid, myid);
		}
		// am I even part of the network?
		if (myauth != null) {
			List <LocalNetworkAuthorization> authlst = null;
			synchronized (CoreDB) {
				authlst = CoreDB.getNetworkAuths(netid);
			}
			// get all authorizations for the network
			if (authlst != null) {
				for (LocalNetworkAuthorization oln : authlst) {
					LocalPeer lp=null;
					LocalSubscribe ols=null;
					BBytes opeer = oln.getNetworkAuthorization().getPeerId();
					// The lock is held for each lookup and each save rather than for the whole
					// loop.
					synchronized (CoreDB) {
						ols = CoreDB.getSubscription(netid, opeer);
						lp = CoreDB.getPeer(oln.getNetworkAuthorization().getPeerId());
					}
					if (ols == null && lp != null) {
						ols = genSubscribe(netid, lp);
					}
					if (ols != null) {
						ols.setRequestSubs(true);
						ols.setRequestSubsDispatched(false);
						ols.setRequestSubsPriority(prority);
						synchronized (CoreDB) {
							CoreDB.saveLocalSubscription(ols);
						}
					}
				}
			}
		}
	}
	
	/**
	 * In a public network every known peer may subscribe, so each peer in the list gets a
	 * subscription, existing or placeholder, flagged for a subscription request.
	 */
	private void updatePublicSubs(BBytes myid, BBytes netid, List <LocalPeer> peers, long prority) {
		// put all public peers on the lists to have those peers requested
		for (LocalPeer peer : peers) {
			LocalSubscribe ls = null;
			BBytes opeer = peer.getPeer().getIdentity();
			synchronized (CoreDB) {
				ls = CoreDB.getSubscription(netid, opeer);
			}
			if (ls == null) {
				ls = genSubscribe(netid, peer);
			}
			if (ls != null) {
				ls.setRequestSubs(true);
				ls.setRequestSubsDispatched(false);
				ls.setRequestSubsPriority(prority);
				synchronized (CoreDB) {
					CoreDB.saveLocalSubscription(ls);
				}
			}
		}

	}

	/**
	 * Creates and signs our own subscription record for each public network that lacks one. This
	 * runs before updateSubscriptions lists our subscriptions. The subscribe flag is not set on
	 * these records.
	 */
	private void createSubsForPublicNetworks() {
		List<BBytes> pubnets = null;
		synchronized(CoreDB) {
			MyPeerDataSO mylp = CoreDB.getMyPeerData();
			BBytes myid = mylp.getPeer().getPeer().getIdentity();
			// get all PUBLIC (not private) networks
			pubnets = CoreDB.getAllPublicNetworks();
			// create my subscription record for each public network that lacks one
			for (BBytes netid : pubnets) {
				LocalSubscribe ls = CoreDB.getSubscription(netid, myid);
				if (ls == null) {
					ls = genMySubscribe(netid, mylp);
					Crypto.signSubscribe(ls.getSubscription(), myid, mylp.getKeySet().getPrivateSigningKey());
					CoreDB.saveLocalSubscription(ls);
				}
			}
		}

	}
	

	@Override
	public void updateSubscriptions(long priority) {
		createSubsForPublicNetworks();
		MyPeerDataSO me = null;
		BBytes myid = null;
		List <LocalSubscribe> mysubs = null;
		List <LocalPeer> peers = null;
		synchronized(CoreDB) {
			me = CoreDB.getMyPeerData();
			myid = me.getPeer().getPeer().getIdentity();
			mysubs = CoreDB.getPeerPossibleNetworkSubscriptions(myid);
			peers = CoreDB.getLocalPeers();
		}
		// loop through the subs
		if (mysubs != null) {
			for (LocalSubscribe ls : mysubs) {
				BBytes netid = ls.getSubscription().getNetworkID();
				LocalNetwork ln = null;
				synchronized(CoreDB) {
					ln = CoreDB.getLocalNetwork(netid);
				}
				if (ln != null) {
					if (ln.getNetwork().getPublic() != null && ln.getNetwork().getPublic()) {
						// public network
						updatePublicSubs(myid, netid, peers, priority);
					} else {
						// private network
						updatePrivateSubs(myid, netid, priority);
					}
				}
			}
		}
		CoreCom.requestReady();
	}

	@Override
	public void resetHasFileRecords(BBytes networkid, BBytes undig) {
		List <LocalPost> lp = null;
		synchronized(CoreDB) {
			lp = CoreDB.getPostsReferencingFile(networkid, undig);
		}
		for (LocalPost p : lp) {
			BBytes peerid = p.getPost().getSignedDigest().getPeerIdentifier();
			synchronized (CoreDB) {
				PeerHasFile phf = CoreDB.getPeerHasFile(networkid, peerid, undig);
				if (phf != null) {
					if (phf.getLastMessage() < p.getPost().getPostNumber()) {
						if (phf.isPeerHasFile() != p.getPost().isPosterHasFile()) {
							phf.setPeerHasFile(p.getPost().isPosterHasFile());
							phf.setLastMessage(p.getPost().getPostNumber());
							CoreDB.savePeerHasFile(phf);
						}
					}
				} else {
					phf = new PeerHasFile();
					phf.setDigest(undig);
					phf.setLastMessage(p.getPost().getPostNumber());
					phf.setNetworkId(networkid);
					phf.setPeerHasFile(p.getPost().isPosterHasFile());
					phf.setPeerId(peerid);
					CoreDB.savePeerHasFile(phf);
				}
			}
		}
	}

}
