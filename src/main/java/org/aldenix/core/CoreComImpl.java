/*
 * Keeps the local database in step with connected peers for peer records, networks, network
 * authorizations, subscriptions, posts, public posts and files. process drives a maintenance
 * round: it releases stale dispatched requests, picks peers worth connecting to for each kind of
 * missing data, closes idle links above MaxConnections and opens new ones. Links enter Connections
 * through newConnection, and each nextRequest call rotates through request helpers that push
 * queued items and send pull requests; the Succeeded/Failed callbacks and the process methods then
 * update request flags, sequence numbers and hole ranges. Database work is serialized by locking
 * CoreDB, the link map by locking Connections.
 */
package org.aldenix.core;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import org.aldenix.com.ComConnectionInterface;
import org.aldenix.com.ComPeerInterface;
import org.aldenix.com.ConnectionUpdateInterface;
import org.aldenix.db.DataBaseCoreInterface;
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
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.CryptoDataBaseInterface;
import org.aldenix.utilities.BBytes;
import org.aldenix.utilities.FileUtils;

public class CoreComImpl implements CoreComInterface {

    public static final Logger Log = Logger.getLogger(CoreComImpl.class.getName());

    /**
     * When set, every newConnection call prints the calling stack through Thread.dumpStack;
     * nothing is thrown and the connection is handled as usual.
     */
    public static boolean ThrowOnNewConnect = false;

    /**
     * Cap on how far past fromnumber the ranged request handlers reach: requestPublicPosts,
     * requestNetworks, requestNetworkAuths and requestPosts clamp tonumber to fromnumber +
     * MAXSEND, so an open-ended request from 40 to Long.MAX_VALUE is answered from the range 40 to
     * 240. The requesting side's last-number tracking then starts its next request where this
     * answer ended.
     */
    public static int MAXSEND = 200;

    /**
     * Used only to create a local post carrying a file digest, after a download is stored or when
     * a file is requested from this peer.
     */
    private CoreUserInterface CoreUser;

    /**
     * Shared database handle that doubles as the lock object: every method here that saves a
     * record does so while synchronized on it, so read-modify-save sequences from different
     * threads do not interleave. It must be set before any other method runs.
     */
    private DataBaseCoreInterface CoreDB;

    /**
     * Source of the current time; request gates, dispatch stamps and reconnect delays in this
     * class are all measured against it rather than the system clock.
     */
    private TimeInterface Time;

    /**
     * Performs every signature check, file digest and public-post decryption used here; a false
     * verification result drops the incoming item without storing it.
     */
    private CryptoDataBaseInterface Crypto;

    /**
     * Receives the notifications fired after peers, networks, authorizations, posts, public posts
     * and files are stored, and holds the connection listeners.
     */
    private EventDispatcher Events;

    /**
     * Opens outgoing links in connectToPeer; a link it produces appears in Connections only after
     * newConnection accepts it.
     */
    private ComConnectionInterface Com;

    /**
     * Live links keyed by the remote peer's identity, at most one per identity. Entries are added
     * in newConnection and removed in connectionClosed only when the closing object is the stored
     * one. All access locks the map itself; pushPost, pushSubscription and pushNetworkAuth copy
     * the values and release the lock before their per-link work.
     */
    private Map<BBytes, ComPeerInterface> Connections = new HashMap<BBytes,ComPeerInterface>();

    /**
     * Connection ceiling: newConnection refuses unforced links once the map holds this many, the
     * network, public-post and peer-list pickers search only while below it, and process closes
     * idle links to get back under it.
     */
    private int MaxConnections;
    /**
     * Width of each look-back window used by the peer pickers; attempt cnt uses the cutoff now -
     * (cnt+1) * TimeConnectedSteps.
     */
    private long TimeConnectedSteps;
    /**
     * Number of windows tried before a picker falls back to a cutoff at the epoch. With a step of
     * 3,600,000 ms and 3 steps, cutoffs of 1, 2 and 3 hours ago are tried in turn, then Date(0).
     */
    private int NumberTimeConnectedSteps;


    /**
     * Age after which reDispatch clears a dispatched flag whose request got no Succeeded or Failed
     * answer, so the request can be sent again.
     */
    private long ReDispatchTime;
    /**
     * Upper bound of the random delay connectionClosed adds to a peer's next allowed connection
     * time; canReConnectYet holds back reconnects until it passes.
     */
    private long ReConnectTime;
    /**
     * Minimum gap between pull requests of one kind sent to the same connected peer, compared
     * against the per-peer request times; getMaxBatchRequests also divides an hour by it.
     */
    private long ReRequestTime;
    /**
     * Floor for getMaxBatchRequests, the number of pull requests one helper may send per call.
     */
    private int MaxBatchRequests;

    /**
     * Drives the reconnect jitter in connectionClosed and the front-weighted index choice of the
     * pickPeerFor methods.
     */
    private Random Random;

    private File TemplateDir;


    public void setMaxConnections(int maxConnections) {
        this.MaxConnections = maxConnections;
    }

    public void setCoreUser(CoreUserInterface coreUser) {
        this.CoreUser = coreUser;
    }

    public void setCom(ComConnectionInterface com) {
        this.Com = com;
    }

    public void setCoreDB(DataBaseCoreInterface coreDB) {
        this.CoreDB = coreDB;
    }

    public void setTime(TimeInterface time) {
        this.Time = time;
    }

    public void setCrypto(CryptoDataBaseInterface crypto) {
        this.Crypto = crypto;
    }

    /**
     * Replaces the map wholesale; links held in the previous map are not carried over.
     */
    public void setConnections(Map<BBytes, ComPeerInterface> connections) {
        this.Connections = connections;
    }

    public void setTimeConnectedSteps(long timeConnectedSteps) {
        this.TimeConnectedSteps = timeConnectedSteps;
    }

    public void setNumberTimeConnectedSteps(int numberTimeConnectedSteps) {
        this.NumberTimeConnectedSteps = numberTimeConnectedSteps;
    }

    public void setRandom(Random random) {
        this.Random = random;
    }



    /**
     * Decides whether a freshly opened link is kept. If a different object is already stored for
     * the same identity, the incoming com is closed and the stored one kept; otherwise the link is
     * stored unless the map is full and force is false. An accepted link is dropped again if it
     * reports not ok, and a pending peer-list request for that peer is sent at once. Whenever com
     * carries a peer record it is then run through processPeers, so even a rejected link refreshes
     * the stored peer data.
     */
    @Override
    public void newConnection(ComPeerInterface com, boolean force) {
        if (ThrowOnNewConnect) {
            Thread.dumpStack();
        }
        // CoreDB is held for the whole call and Connections is taken inside it; processPeers
        // re-enters the CoreDB lock, which Java monitors allow for the same thread.
        synchronized (CoreDB) {
            String me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity().toString();
            Log.info("(" + me + ") Connection: " + com.getPeer().getIdentity());
            ComPeerInterface oc = null;
            synchronized (Connections) {
                oc = Connections.get(com.getPeer().getIdentity());
                if (oc != null) {
                    Log.info("Existing connection found: " + com.getPeer().getIdentity());
                    if (oc != com) {
                        Log.info("Closing old connection in favor of new: " + com.getPeer().getIdentity());
                        com.Close();
                    }
                } else {
                    Log.info("No existing connection found: " + com.getPeer().getIdentity() + " max cons: " + MaxConnections + " existing cons: " + Connections.size());
                    int size = 0;
                    size = Connections.size();
                    // force bypasses the ceiling: with MaxConnections 8 and 8 stored links an
                    // unforced link is closed, while a forced one leaves the map holding 9.
                    if (!force && size >= MaxConnections) {
                        Log.info("Too many connections closing incoming connection: " + com.getPeer().getIdentity());
                        com.Close();
                    } else {
                        Log.info("Accept new connection: " + com.getPeer().getIdentity());
                        // The link is stored before isOk is checked and removed again if it is not
                        // usable, so a broken link does not stay in the map.
                        Connections.put(com.getPeer().getIdentity(), com);
                        if (!com.isOk()) {
                            Connections.remove(com.getPeer().getIdentity());
                        } else {
                            LocalPeer lp = CoreDB.getPeer(com.getPeer().getIdentity());
                            // Either the requestPeers flag or a non-null RequestPeersTime counts
                            // as a pending peer-list request; both are cleared after sending so
                            // requestPeers(com) does not repeat the request during nextRequest.
                            if (lp != null && (lp.getRequestPeersTime() != null || lp.isRequestPeers())) {
                                com.requestPeers();
                                lp.setRequestPeers(false);
                                lp.setRequestPeersTime(null);
                                CoreDB.saveLocalPeer(lp);
                            }
                        }
                    }
                }
            }
            // Wrapping the link's own peer record in a one-element list reuses processPeers for
            // the identity and location checks and names this link as the record's source.
            if (com.getPeer() != null) {
                List<Peer> l = new LinkedList<Peer>();
                l.add(com.getPeer());
                processPeers(com.getPeer().getIdentity(),l);
            }
        }
        
       
    }

    /**
     * Forgets a closed link and schedules when the peer may be contacted again. The map entry is
     * removed only if it is this very object, so closing the duplicate rejected by newConnection
     * leaves the kept link in place. LastConnectionTime is then set ahead by a random fraction of
     * ReConnectTime: with ReConnectTime 60,000 ms and nextDouble 0.25 the peer becomes eligible
     * 15,000 ms from now, as checked by canReConnectYet. The peer's requestPeers flag is also
     * cleared.
     */
    @Override
    public void connectionClosed(ComPeerInterface com, boolean success) {
        synchronized (Connections) {
            ComPeerInterface ct = Connections.get(com.getPeer().getIdentity());
            if (ct == com) {
                Connections.remove(com.getPeer().getIdentity());
            }
        }
        synchronized (CoreDB) {
            LocalPeer lp = CoreDB.getPeer(com.getPeer().getIdentity());
            if (lp != null) {
                long rtime = Time.getTime().getTime() + (long) ((double) getReConnectTime() * Random.nextDouble());
                lp.setLastConnectionTime(new Date(rtime));
                lp.setRequestPeers(false);
                CoreDB.saveLocalPeer(lp);
            }
        }
    }

    /**
     * Networks in which peerid holds a stored authorization, skipping those where its subscription
     * record is marked bad; a network with no subscription record for the peer is still included.
     * requestNetworkAuths uses this set for both pushes and pulls.
     */
    private Set<BBytes> getAuthNetworksForPeer(BBytes peerid) {
        synchronized(CoreDB) {
            // Get this peers networks.
            List<LocalNetworkAuthorization> lst = CoreDB.getPeerNetworkAuths(peerid);
            HashSet<BBytes> peernets = new HashSet<BBytes>();
            for (LocalNetworkAuthorization l : lst) {
                LocalSubscribe ls = CoreDB.getSubscription(l.getNetworkAuthorization().getNetworkId(), l.getNetworkAuthorization().getPeerId());
                if (ls == null || !ls.isMarkedBad()) {
                    peernets.add(l.getNetworkAuthorization().getNetworkId());
                }
            }
            return peernets;
        }

    }

    /**
     * Networks in which peerid has a subscription that is not marked bad and whose Subscribe says
     * subscribe; this set gates post, file and subscription pushes and the post and file pulls.
     */
    private Set<BBytes> getSubsForPeer(BBytes peerid) {
        synchronized(CoreDB) {
            // Get this peers networks.
            List<LocalSubscribe> lst = CoreDB.getPeerNetworkSubscriptions(peerid);
            HashSet<BBytes> peernets = new HashSet<BBytes>();
            for (LocalSubscribe l : lst) {
                if (!l.isMarkedBad() && l.getSubscription().isSubscribe()) {
                    peernets.add(l.getSubscription().getNetworkID());
                }
            }
            return peernets;
        }
    }

    /**
     * Networks from the peer's possible subscriptions that are not marked bad, whatever their
     * subscribe flag; used to decide which networks subscription pulls and auth chains may cover
     * for this peer.
     */
    private Set<BBytes> getNetworksForPeer(BBytes peerid) {
        synchronized(CoreDB) {
            // Get this peers networks.
            List<LocalSubscribe> lst = CoreDB.getPeerPossibleNetworkSubscriptions(peerid);
            HashSet<BBytes> peernets = new HashSet<BBytes>();
            for (LocalSubscribe l : lst) {
                if (!l.isMarkedBad()) {
                    peernets.add(l.getSubscription().getNetworkID());
                }
            }
            return peernets;
        }
    }

    /**
     * Sends the peer the authorization chains it needs to trust grants in each given network, at
     * most once per peer and network. NumberOfNewAuths at 0 on the peer's grant is the
     * not-yet-sent marker: it is set to 1 and saved first, then, only if this peer also holds a
     * grant there, the chain of the peer's grant is sent followed by the chain of ours. Once the
     * counter is non-zero, whether set here, in requestMyNewNetworkAuths or by received grants in
     * processNetworkAuths, nothing is sent.
     */
    private void sendAuthChains(ComPeerInterface com, Set<BBytes> networks) {
        synchronized(CoreDB) {
            BBytes peerid = com.getPeer().getIdentity();
            BBytes myid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();

            for (BBytes netid : networks) {
                LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(netid, peerid);
                if (lna != null) {
                    if (lna.getNumberOfNewAuths() == 0) {
                        lna.setNumberOfNewAuths(1);
                        CoreDB.saveLocalNetworkAuth(lna);
                        LocalNetworkAuthorization mna = CoreDB.getNetworkAuth(netid, myid);
                        if (mna != null) {
                            List<NetworkAuthorization> ylc = getAuthChain(lna.getNetworkAuthorization());
                            List<NetworkAuthorization> mlc = getAuthChain(mna.getNetworkAuthorization());
                            for (NetworkAuthorization l : ylc) {
                                com.sendNetworkAuth(l);
                            }
                            for (NetworkAuthorization l : mlc) {
                                com.sendNetworkAuth(l);
                            }
                        }
                    }
                }
            }

        }
    }



    /**
     * Pushes queued subscriptions and requests newer ones from the connected peer; returns true
     * only when a pull request was sent, pushes alone do not count. Pushes cover networks the peer
     * subscribes to. Pulls walk the ordered queue of requested, undispatched subscriptions in
     * networks the peer can see, up to getMaxBatchRequests, gated by the RequestSubsTime stored on
     * the peer's own subscription in that network.
     */
    private boolean requestSubscriptions(ComPeerInterface com) {
        synchronized(CoreDB) {
            BBytes peerid = com.getPeer().getIdentity();
            Set<BBytes> netlist = getSubsForPeer(peerid);
            Set<BBytes> allnets = getNetworksForPeer(peerid);

            // Send any subscriptions needed.
            for (BBytes nid : netlist) {
                List<LocalSubscribe> pushlist = CoreDB.getNextSubscribePush(nid);
                for (LocalSubscribe ls : pushlist) {
                    // Skipping items received from this peer or signed by it keeps a subscription
                    // from being echoed back to its source; pushRequested is cleared only for
                    // items actually sent, so skipped ones stay queued for other links.
                    if (!peerid.equals(ls.getReceivedFromPeer()) && !ls.getSubscription().getSignature().getPeerIdentifier().equals(peerid)) {
                        ls.setPushRequested(false);
                        CoreDB.saveLocalSubscription(ls);
                        com.sendSubscription(ls.getSubscription());
                    }
                }
            }
            Log.info("requestSubscriptions: allnets.size(): " + allnets.size());
            if (allnets.size() > 0) {
                List<LocalSubscribe> sublist = CoreDB.getOrderedSubsRequestedNotDispatched();
                // reqsnt is the number of requests it is acceptable to send.
                int reqsnt = getMaxBatchRequests();
                boolean requestsdipatched = false;
                // Send requests for subscriptions.
                Date curtime = Time.getTime();
                // Two cutoffs: a network the peer subscribes to may be asked about again after
                // ReRequestTime, any other visible network only after twice that. With
                // ReRequestTime 600,000 ms and a last request 15 minutes ago only subscribed
                // networks qualify; at 25 minutes both do.
                long oktime = curtime.getTime();
                oktime -= ReRequestTime;


                long allnettime = oktime - ReRequestTime;

                Log.info("requestSubscriptions: sublists.size(): " + sublist.size() + " reqsnt " + reqsnt + " oktime: " + oktime + " alltime: " + allnettime);
                HashSet<BBytes> netsrequeted = new HashSet<BBytes>();
                for (Iterator<LocalSubscribe> i = sublist.iterator();i.hasNext() && reqsnt > 0;) {
                    LocalSubscribe ln = i.next();
                    if (allnets.contains(ln.getSubscription().getNetworkID()) && ln.isRequestSubs() && !ln.isRequestSubsDispatched()) {
                        Log.info("requestSubscriptions: contains passed");
                        LocalSubscribe consub = CoreDB.getSubscription(ln.getSubscription().getNetworkID(), peerid);
                        boolean subconts = netlist.contains(ln.getSubscription().getNetworkID());
                        // A null RequestSubsTime means this peer was never asked about the
                        // network, so the request goes out at once.
                        if ((consub.getRequestSubsTime() == null || (consub.getRequestSubsTime().getTime() < oktime && subconts) || consub.getRequestSubsTime().getTime() < allnettime)) {
                            BBytes netid = ln.getSubscription().getNetworkID();
                            BBytes subpeer = ln.getSubscription().getSignature().getPeerIdentifier();
                            Log.info("requestSubscriptions: conpeer: " + com.getPeer().getNickSig() + " subpeer: " + ln.getCreator() + " netid: " + ln.getNetworkName() + " request subs: " + ln.getSubscription().getSubNumber());
                            // The queued record's dispatched flag is left as it is here; it stays
                            // eligible for this loop until requestSubscriptionSucceeded clears its
                            // request flag.
                            com.requestSubscriptions(subpeer, netid, ln.getSubscription().getSubNumber());
                            netsrequeted.add(netid);
                            requestsdipatched = true;
                            reqsnt--;
                        }
                    }
                }
                // Times are stamped after the loop, so several queued subscriptions in one network
                // all pass the gate within a batch; the stamp then holds that network back for
                // this peer until the cutoff passes.
                for (BBytes netid: netsrequeted) {
                    LocalSubscribe conauth = CoreDB.getSubscription(netid, peerid);
                    if (conauth != null) {
                        conauth.setRequestSubsTime(curtime);
                        CoreDB.saveLocalSubscription(conauth);
                    }
                }
                return requestsdipatched;
            } else {
                return false;
            }
        }
    }

    /**
     * Pushes grants and requests missing ones for networks where the connected peer holds a grant;
     * returns true only when a pull was sent. Auth chains go out first through sendAuthChains,
     * then queued pushes not received from or signed by the peer. A pull needs both our grant and
     * the peer's grant in the network, since both are passed with the request, and the peer's
     * RequestAuthsTime must be unset or older than ReRequestTime. Each pull marks the queued
     * record dispatched, asks for every stored hole range, then for everything from its last
     * number upward.
     */
    private boolean requestNetworkAuths(ComPeerInterface com) {
        synchronized(CoreDB) {
            BBytes peerid = com.getPeer().getIdentity();
            Set<BBytes> peernets = getAuthNetworksForPeer(peerid);
            sendAuthChains(com, peernets);
            for (BBytes netid : peernets) {
                List<LocalNetworkAuthorization> pushlist = CoreDB.getNextNetworkAuthPush(netid);
                for (LocalNetworkAuthorization ln : pushlist) {
                    if (!peerid.equals(ln.getReceivedFromPeer()) && !ln.getNetworkAuthorization().getSignature().getPeerIdentifier().equals(peerid)) {
                        ln.setPushRequested(false);
                        CoreDB.saveLocalNetworkAuth(ln);
                        com.sendNetworkAuth(ln.getNetworkAuthorization());
                    }
                }
            }
            if (peernets.size() > 0) {
                BBytes myid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
                List<LocalNetworkAuthorization> rsts = CoreDB.getOrderedNetworkAuthsRequestedNotDispatched();
                Iterator<LocalNetworkAuthorization> i = rsts.iterator();
                // reqsnt is the number of requests it is acceptable to send.
                int reqsnt = getMaxBatchRequests();
                boolean requestsdipatched = false;

                // Send requests for network authorizations.
                Date curtime = Time.getTime();
                long oktime = curtime.getTime();
                oktime -= ReRequestTime;
                HashSet<BBytes> netsrequeted = new HashSet<BBytes>();
                while (i.hasNext() && reqsnt > 0) {
                    LocalNetworkAuthorization ln = i.next();
                    Log.info("Check if should update network auths for network: " +  ln.getNetworkAuthorization().getNetworkId() + " for peer: " + ln.getNetworkAuthorization().getPeerId());
                    if (peernets.contains(ln.getNetworkAuthorization().getNetworkId()) && ln.isRequestAuths() && !ln.isRequestAuthsDispatched()) {
                        LocalNetworkAuthorization myauth = CoreDB.getNetworkAuth(ln.getNetworkAuthorization().getNetworkId(), myid);
                        LocalNetworkAuthorization conauth = CoreDB.getNetworkAuth(ln.getNetworkAuthorization().getNetworkId(), peerid);
                        // Without both grants there is nothing to present with the request, so
                        // such networks are skipped and their queued records stay undispatched.
                        if (conauth != null && myauth != null) {
                            if (conauth.getRequestAuthsTime() == null || conauth.getRequestAuthsTime().getTime() < oktime) {
                                BBytes rpeer = ln.getNetworkAuthorization().getPeerId();
                                BBytes netid  = ln.getNetworkAuthorization().getNetworkId();
                                ln.setRequestAuthsDispatched(true);
                                ln.setRequestAuthsDispatchedTime(curtime);
                                CoreDB.saveLocalNetworkAuth(ln);
                                // Example: holes 5..7 and 11..11 with last number 20 produce three
                                // requests, 5..7, 11..11 and 20..Long.MAX_VALUE; an answering
                                // CoreComImpl clamps the open range to MAXSEND numbers past its
                                // start.
                                List<NetworkAuthHoles> holes = CoreDB.getPeerNetworkAuthHoles(netid, rpeer);
                                for (NetworkAuthHoles ph : holes) {
                                    Log.info("Send request for network auths: " + netid + " to peer: "  + rpeer + " " + ph.getFirstNumber() + " > " + ph.getLastNumber());
                                    com.requestNetworkAuths(myauth.getNetworkAuthorization(),conauth.getNetworkAuthorization(), rpeer, netid,ph.getFirstNumber(), ph.getLastNumber());
                                }
                                Log.info("Send request for network auths: " + netid + " to peer: "  + rpeer + " " + ln.getLastNetworkAuthNumber() + " > " +  Long.MAX_VALUE);
                                com.requestNetworkAuths(myauth.getNetworkAuthorization(),conauth.getNetworkAuthorization(), rpeer, netid,ln.getLastNetworkAuthNumber(), Long.MAX_VALUE);

                                netsrequeted.add(netid);
                                requestsdipatched = true;
                                reqsnt--;
                            }
                        }
                    }
                }
                for (BBytes netid: netsrequeted) {
                    LocalNetworkAuthorization conauth = CoreDB.getNetworkAuth(netid, peerid);
                    if (conauth != null) {
                        conauth.setRequestAuthsTime(curtime);
                        CoreDB.saveLocalNetworkAuth(conauth);
                    }
                }
                return requestsdipatched;
            } else {
                return false;
            }
        }
    }

    /**
     * Pushes queued networks and then, at most once per ReRequestTime for this link, asks it for
     * networks of the creators with the highest-priority network requests. The link is asked about
     * any creator, so the creator comes from getHighestPriorityNeteworkRequest rather than from
     * the link. Up to getMaxBatchRequests creators are handled; the loop ends early when the query
     * returns null or a record already dispatched. Returns true only when a pull was sent.
     */
    private boolean requestNetworks(ComPeerInterface com) {
        synchronized(CoreDB) {
            Date curtime = Time.getTime();
            long oktime = curtime.getTime() - ReRequestTime;
            BBytes compeerid = com.getPeer().getIdentity();
            // Push any networks happening now.
            List<LocalNetwork> nlst = CoreDB.getNextNetworkPush();
            for (Iterator<LocalNetwork> i = nlst.iterator(); i.hasNext();) {
                LocalNetwork ln = i.next();
                if (!compeerid.equals(ln.getReceivedFromPeer()) && !ln.getNetwork().getSignature().getPeerIdentifier().equals(compeerid)) {
                    ln.setPushRequseted(false);
                    CoreDB.saveLocalNetwork(ln);
                    com.sendNetwork(ln.getNetwork());
                }
            }

            // Request networks from connected host.
            LocalPeer conpeer = CoreDB.getPeer(compeerid);
            Log.info("Conpeer: " + conpeer + " requestNetworksTime: " + (conpeer != null ? conpeer.getRequestNetworksTime() : null) + " < " + new Date(oktime));
            if  (conpeer != null && (conpeer.getRequestNetworksTime() == null || conpeer.getRequestNetworksTime().getTime()<oktime)) {
                boolean reqsnt = false;

                boolean onefnd = true;

                int maxreq = getMaxBatchRequests();
                while (maxreq > 0 && onefnd) {
                    onefnd = false;
                    LocalPeer lp = CoreDB.getHighestPriorityNeteworkRequest();
                    Log.info("requestneworks lp: " + lp);
                    if (lp != null && lp.isRequestNetworks() && !lp.isRequestNetworksDispatched()) {
                        BBytes peerid = lp.getPeer().getIdentity();

                        // The creator is marked dispatched and saved before the next query, which
                        // is what lets the loop move on or stop instead of asking about the same
                        // creator twice.
                        lp.setRequestNetworksDispatched(true);
                        lp.setRequestNetworksDispatchedTime(curtime);
                        CoreDB.saveLocalPeer(lp);

                        List<NetworkHoles> nh = CoreDB.getPeerNetworkHoles(peerid);
                        for (NetworkHoles n : nh) {
                            Log.info("Requests network conpeer: " + conpeer.getPeer().getNickname() + " peerref: " + lp.getPeer().getNickname() + " from: " + n.getFirstNumber() + " to: " + n.getLastNumber());
                            com.requestNetworks(peerid,n.getFirstNumber(), n.getLastNumber());
                        }
                        Log.info("Requests network conpeer: " + conpeer.getPeer().getNickname() + " peerref: " + lp.getPeer().getNickname() + " from: " + lp.getLastNetworkNumber());
                        com.requestNetworks(peerid, lp.getLastNetworkNumber(), Long.MAX_VALUE);
                        onefnd = true;
                        reqsnt = true;
                        maxreq --;
                    }
                }

                if (reqsnt) {
                    // conpeer is re-read before stamping because the creator saved in the loop may
                    // be this same stored peer; saving the earlier copy could overwrite the
                    // changes made in the loop.
                    conpeer = CoreDB.getPeer(compeerid);
                    conpeer.setRequestNetworksTime(curtime);
                    CoreDB.saveLocalPeer(conpeer);
                }
                return reqsnt;
            } else {
                return false;
            }
        }
    }

    /**
     * Pushes queued peer records to the link, skipping those it sent us and its own record, then
     * sends a peer-list request only if the link's stored record has the requestPeers flag.
     * Returns true only for that request, so a call that merely pushed lets nextRequest try the
     * next helper.
     */
    private boolean requestPeers(ComPeerInterface com) {
        synchronized(CoreDB) {
            BBytes pid = com.getPeer().getIdentity();

            // Push any change to peers.
            List<LocalPeer> lstp = CoreDB.getNextPeerPush();
            for (Iterator<LocalPeer> i = lstp.iterator(); i.hasNext();) {
                LocalPeer lp = i.next();
                Log.info("Peer: " + lp.getPeer().getIdentity() + " received from: " + lp.getReceivedFromPeer() + " push: " + lp.isPushRequested());
                if (!pid.equals(lp.getReceivedFromPeer()) && !lp.getPeer().getIdentity().equals(pid)) {
                    lp.setPushRequested(false);
                    CoreDB.saveLocalPeer(lp);
                    com.sendPeer(lp.getPeer());
                }
            }

            /// Request peer list from connected host.
            LocalPeer lp = CoreDB.getPeer(pid);
            if (lp != null) {
                if (lp.isRequestPeers()) {
                    lp.setRequestPeers(false);
                    lp.setRequestPeersTime(null);
                    CoreDB.saveLocalPeer(lp);
                    Log.info("Send request peers!==============================================");
                    com.requestPeers();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Pushes queued posts for networks the peer subscribes to and requests posts it may hold.
     * Pushes skip posts the peer sent us or signed. Pulls walk the ordered queue of subscriptions
     * with requested, undispatched posts, up to getMaxBatchRequests; each needs the peer to
     * subscribe to that network and its RequestPostsTime to be unset or older than ReRequestTime.
     * Grants are attached only when ours and the peer's both exist; otherwise both go as null.
     * Returns true only when a pull was sent.
     */
    private boolean requestPosts(ComPeerInterface com) {
        BBytes peerid = com.getPeer().getIdentity();
        Log.info("Calling requestPosts()");

        synchronized(CoreDB) {            

            // Check for posts to push.
            Set<BBytes> peernets = getSubsForPeer(peerid);
            Log.info("peernets.size(): " + peernets.size());

            for (Iterator<BBytes> ib = peernets.iterator(); ib.hasNext();) {
                BBytes netid = ib.next();

                LocalSubscribe ls = CoreDB.getSubscription(netid, peerid);
                Log.info("Check subscription for pushes: " + ls.getSubscription().isSubscribe());

                if (ls.getSubscription().isSubscribe()) {
                    List<LocalPost> plst = CoreDB.getNextPostPush(netid);
                    Log.info("Push list size: " + plst.size());
                    for (Iterator<LocalPost> ip = plst.iterator(); ip.hasNext();) {
                        LocalPost lp = ip.next();
                        Log.info("Preparing to push.");
                        if (!peerid.equals(lp.getReceivedFromPeer()) && !lp.getPost().getSignedDigest().getPeerIdentifier().equals(peerid)) {
                            Log.info("Pushing post to peer.");
                            lp.setPushRequested(false);
                            CoreDB.saveLocalPost(lp);
                            com.sendPost(lp.getPost());
                        } else {
                            Log.info("Did NOT push to peer");
                        }
                    }
                }
            }

            if (peernets.size() > 0) {
                BBytes myid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();

                List<LocalSubscribe> rsts = CoreDB.getOrderedPostsRequestedNotDispatched();
                Log.info("Number of post requested: " + rsts.size());
                Iterator<LocalSubscribe> i = rsts.iterator();
                // reqsnt is the number of requests it is acceptable to send.
                int reqsnt = getMaxBatchRequests();
                boolean requestsdipatched = false;

                // Send requests for posts.
                Date curtime = Time.getTime();
                long oktime = curtime.getTime() - ReRequestTime;
                HashSet<BBytes> netsrequeted = new HashSet<BBytes>();
                while (i.hasNext() && reqsnt > 0) {
                    LocalSubscribe ln = i.next();
                    BBytes netid = ln.getSubscription().getNetworkID();
                    LocalSubscribe consub = CoreDB.getSubscription(netid, peerid);
                    if (consub != null) {
                        if (consub.getSubscription().isSubscribe()) {
                            if (ln.isRequestPosts() && !ln.isRequestPostsDispatched()) {
                                // rptime stays -1 when this peer was never asked about the
                                // network, which the check below treats as due.
                                long rptime = -1;
                                if (consub.getRequestPostsTime() != null) {
                                    rptime = consub.getRequestPostsTime().getTime();
                                }
                                Log.info("ln.getRequestPostTime(): " + rptime + " < " +  oktime);
                                if (rptime == -1 || rptime < oktime) {
                                        Log.info("Check request is contained in peernets: " + consub);
                                        NetworkAuthorization myauth = null;
                                        NetworkAuthorization conauth = null;

                                        LocalNetworkAuthorization mylauth = CoreDB.getNetworkAuth(netid, myid);
                                        LocalNetworkAuthorization colnauth = CoreDB.getNetworkAuth(netid, peerid);
                                        if (mylauth != null && colnauth != null) {
                                            myauth = mylauth.getNetworkAuthorization();
                                            conauth = colnauth.getNetworkAuthorization();
                                        }

                                        // rpeer is the author of the queued subscription; posts
                                        // are requested by author and network from whichever link
                                        // qualifies.
                                        BBytes rpeer = ln.getSubscription().getSignature().getPeerIdentifier();
                                        ln.setRequestPostsDispatched(true);
                                        ln.setRequestPostsDispatchedTime(Time.getTime());
                                        CoreDB.saveLocalSubscription(ln);
                                        // Holes are asked first, then an open range from
                                        // LastPostNumber: with holes 3..4 and last post 9 the link
                                        // gets requests for 3..4 and 9..Long.MAX_VALUE.
                                        List<PostHoles> holes = CoreDB.getPostHoles(netid, rpeer);
                                        Log.info("NUM HOLES: " + holes.size());
                                        for (PostHoles ph: holes) {
                                            Log.info("REQUEST HOLES: " + ph.getFirstNumber() + " - " + ph.getLastNumber());
                                            com.requestPosts(myauth, conauth, rpeer, netid,ph.getFirstNumber(),ph.getLastNumber());
                                        }

                                        Log.info("RequestPosts: conpeer: " + com.getPeer().getNickname() + " net: " + ln.getNetworkName() + " prid: " + ln.getCreator() + " num: " + ln.getLastPostNumber());
                                        com.requestPosts(myauth, conauth, rpeer, netid,ln.getLastPostNumber(), Long.MAX_VALUE);
                                        netsrequeted.add(netid);
                                        requestsdipatched = true;
                                        reqsnt--;

                                }
                            }
                        }
                    }
                }
                for(BBytes netid : netsrequeted) {
                    LocalSubscribe conauth = CoreDB.getSubscription(netid, peerid);
                    if (conauth != null) {
                        conauth.setRequestPostsTime(curtime);
                        CoreDB.saveLocalSubscription(conauth);
                    }
                }

                return requestsdipatched;
            } else {
                return false;
            }
        }
    }

    /**
     * Pushes queued public posts not received from or signed by the peer, then, when the peer's
     * RequestPublicPostsTime is unset or older than ReRequestTime, requests public posts for up to
     * getMaxBatchRequests authors from getHighestPriorityPublicPostRequest. Each author is marked
     * dispatched and its own request time stamped before its hole ranges and an open range from
     * its last number are requested. Returns false when the peer is unknown, the gate is closed or
     * no author qualified.
     */
    private boolean requestPublicPosts(ComPeerInterface com) {

        Log.info("requestPublicPosts()");
        synchronized(CoreDB) {
            Date curtime = Time.getTime();
            long oktime = curtime.getTime() - ReRequestTime;
            BBytes compeerid = com.getPeer().getIdentity();
            // Push any public posts waiting to be pushed.
            List<LocalPublicPost> plst = CoreDB.getNextPublicPostPush();
            for (Iterator<LocalPublicPost> pi = plst.iterator(); pi.hasNext();) {
                LocalPublicPost lpp = pi.next();
                if (!compeerid.equals(lpp.getReceivedFromPeer()) && !lpp.getPublicPost().getSignature().getPeerIdentifier().equals(compeerid)) {
                    lpp.setPushRequsted(false);
                    CoreDB.saveLocalPublicPost(lpp);
                    com.sendPublicPost(lpp.getPublicPost());
                }
            }        


            /// Request public posts from connected host.
            LocalPeer conpeer = CoreDB.getPeer(com.getPeer().getIdentity());
            Log.info("requestPublicPosts: conpeer: " + conpeer);
            if (conpeer != null) {
                Log.info("requestPublicPosts: pubpostrequesttime: " + conpeer.getRequestPublicPostsTime());
                // This block only logs the gate result; the decision is made by the check that
                // follows.
                if (conpeer.getRequestPublicPostsTime() != null) {
                    boolean timecheck = conpeer.getRequestPublicPostsTime().getTime() < oktime;
                    Log.info("requestPublicPosts: pubpostrequesttime: " + conpeer.getRequestPublicPostsTime().getTime() + " < " + oktime + " timecheck: " + timecheck);
                }
                if  ((conpeer.getRequestPublicPostsTime() == null || conpeer.getRequestPublicPostsTime().getTime()<oktime)) {
                    boolean reqsnt = false;


                    boolean onesnt = true;
                    int maxreq = getMaxBatchRequests();
                    Log.info("getRequestPublicPostsTime: onesnt: " + onesnt + " maxreq: " + maxreq);
                    while (onesnt && maxreq > 0) {
                        onesnt = false;
                        LocalPeer lp = CoreDB.getHighestPriorityPublicPostRequest();
                        Log.info("getRequestPublicPostsTime: lp: " + lp);
                        if (lp != null && lp.isRequestPublicPosts() && !lp.isRequestPublicPostsDispatched()) {
                            BBytes peerid = lp.getPeer().getIdentity();
                            lp.setRequestPublicPostsDispatched(true);
                            lp.setRequestPublicPostsDispatchedTime(curtime);
                            lp.setRequestPublicPostsTime(curtime);
                            CoreDB.saveLocalPeer(lp);

                            List<PublicPostHoles> nh = CoreDB.getPublicPostHoles(peerid);
                            for (PublicPostHoles n : nh) {
                                com.requestPublicPosts(peerid, n.getFirstNumber(), n.getLastNumber());
                                Log.info(" com.requestPublicPosts: " + n.getFirstNumber() + " .. " + n.getLastNumber());
                            }
                            com.requestPublicPosts(peerid, lp.getLastPublicPostNumber(), Long.MAX_VALUE);
                            Log.info("com.requestPublicPosts: " + lp.getLastPublicPostNumber());
                            onesnt = true;
                            reqsnt = true;
                            maxreq --;
                        }
                    }

                    if (reqsnt) {
                        // Re-read for the same reason as in requestNetworks: the author saved in
                        // the loop may be this link's own stored record.
                        conpeer = CoreDB.getPeer(com.getPeer().getIdentity());
                        conpeer.setRequestPublicPostsTime(curtime);
                        CoreDB.saveLocalPeer(conpeer);
                    }

                    return reqsnt;
                }
            }

            return false;
        }
    }

    /**
     * Asks the link for one file per call: the first queued, undispatched file with positive user
     * priority, in a network the peer subscribes to, that the peer is recorded as holding. The
     * reference is marked dispatched with a timestamp before the request goes out, so reDispatch
     * can release it if no answer arrives. Returns false when no such file exists.
     */
    private boolean requestFile(ComPeerInterface com) {
        synchronized(CoreDB) {
            BBytes peerid = com.getPeer().getIdentity();
            Set<BBytes> peernets = getSubsForPeer(peerid);
            if (peernets.size() > 0) {
                List<FileReference> rsts = CoreDB.getOrderedFilesRequestedNotDispatched();
                Log.info("File requests found: " + rsts.size());
                for (Iterator<FileReference> i = rsts.iterator(); i.hasNext();) {
                    FileReference ln = i.next();
                    if (ln.getUserRequestPriority() > 0 && peernets.contains(ln.getNetworkId()) && ln.isUserRequested() && !ln.isUserRequestDispatched()) {
                        Log.info("Request is not dispatched.");
                        PeerHasFile phf = CoreDB.getPeerHasFile(ln.getNetworkId(), peerid, ln.getUnsignedDigest());
                        if (phf != null && phf.isPeerHasFile()) {
                            Log.info("Peer has file..  Sending request. " + peerid);
                            ln.setUserRequestDispatched(true);
                            ln.setUserRequestDispatchTime(Time.getTime());
                            CoreDB.saveFileReference(ln);
                            com.requestsFile(ln.getNetworkId(), ln.getUnsignedDigest());
                            return true;
                        }
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Sends at most one kind of pull request per call, rotating through the helpers in the order
     * network auths, networks, peers, posts, public posts, file, subscriptions. Pass 0 starts at
     * the helper after the last request type and runs to the end of that order, stopping at the
     * first helper that returns true; pass 1 starts from the top if nothing was found. Pushes
     * inside each helper happen whether or not it returns true. A link that is not ok gets
     * nothing.
     */
    @Override
    public void nextRequest(ComPeerInterface com) {
        Log.info("CALLING NEXT REQUEST!   OK? " + com.isOk());
        if (!com.isOk()) {
            return;
        }
        int lastrequesttype = com.getLastRequestType();
        boolean requestfound = false;
        // First pass only retries the last request type, second pass tries every type in turn.
        for (int cnt = 0; cnt < 2 && !requestfound; cnt++) {
            int chk = cnt;
            // Trace with last type REQUEST_POSTS: pass 0 skips the first four blocks because chk
            // is 0, runs public posts, and chk becomes 1 so file and subscriptions follow if
            // needed; pass 1 starts with chk at 1 and runs every block from network auths until
            // one succeeds. A last type matching none of these makes pass 0 run nothing.
            if ((lastrequesttype == ComPeerInterface.REQUEST_SUBSCRIPTIONS && cnt == 0) || (!requestfound && chk > 0)) {
                requestfound = requestNetworkAuths(com);
                Log.info("RequestNetworkAuths: " + requestfound + " cnt: " + cnt + " chk: " + chk);
                chk ++;
            }

            if ((lastrequesttype == ComPeerInterface.REQUEST_NETWORK_AUTHS && cnt == 0) || (!requestfound && chk > 0)) {
                requestfound = requestNetworks(com);
                Log.info("RequestNetworks: " + requestfound + " cnt: " + cnt + " chk: " + chk);
                chk ++;
            }

            if ((lastrequesttype == ComPeerInterface.REQUEST_NETWORKS && cnt == 0) || (!requestfound && chk > 0)) {
                requestfound = requestPeers(com);
                Log.info("RequestPeers: " + requestfound + " cnt: " + cnt + " chk: " + chk);
                chk ++;
            }
            if ((lastrequesttype == ComPeerInterface.REQUEST_PEERS && cnt == 0) || (!requestfound && chk > 0)) {
                requestfound = requestPosts(com);
                Log.info("RequestPosts: " + requestfound + " cnt: " + cnt + " chk: " + chk);
                chk ++;
            }          
            if ((lastrequesttype == ComPeerInterface.REQUEST_POSTS && cnt == 0) || (!requestfound && chk > 0)) {
                requestfound = requestPublicPosts(com);
                Log.info("RequestPublicPosts: " + requestfound + " cnt: " + cnt + " chk: " + chk);
                chk ++;
            }
            if ((lastrequesttype == ComPeerInterface.REQUEST_PUBLIC_POSTS && cnt == 0) || (!requestfound && chk > 0)) {
                requestfound = requestFile(com);
                Log.info("RequestFile: " + requestfound + " cnt: " + cnt + " chk: " + chk);
                chk ++;
            }
            if ((lastrequesttype == ComPeerInterface.REQUEST_FILE && cnt == 0) || (!requestfound && chk > 0)) {
                requestfound = requestSubscriptions(com);
                Log.info("RequestSubscriptions: " + requestfound + " cnt: " + cnt + " chk: " + chk);
                chk ++;
            }
        }
    }

    /**
     * Failure callbacks clear only the dispatched flag and leave the request flag set, so the same
     * request becomes eligible again on the next nextRequest instead of waiting for reDispatch.
     */
    @Override
    public void requestPostsFailed(ComPeerInterface conpeer, BBytes peerid, BBytes networkid) {
        synchronized(CoreDB) {
            LocalSubscribe lna = CoreDB.getSubscription(networkid, peerid);
            if (lna != null) {
                lna.setRequestPostsDispatched(false);
                CoreDB.saveLocalSubscription(lna);
            }
        }
    }

    /**
     * Several references can share a digest; only those in the failed network are released for
     * another attempt.
     */
    @Override
    public void requestFileFailed(ComPeerInterface conpeer, BBytes networkid, BBytes filedig) {
        synchronized(CoreDB) {
            List<FileReference> flist = CoreDB.getFilesRequested(filedig);
            for(FileReference f: flist) {
                if (f.getNetworkId().equals(networkid)) {
                    f.setUserRequestDispatched(false);
                    CoreDB.saveFileReference(f);
                }
            }
        }
    }

    /**
     * Releases the creator's network request for another attempt; its requestNetworks flag stays
     * set.
     */
    @Override
    public void requestNetworksFailed(ComPeerInterface conpeer, BBytes peerid) {
        synchronized(CoreDB) {
            LocalPeer lp = CoreDB.getPeer(peerid);
            if (lp != null) {
                lp.setRequestNetworksDispatched(false);
                CoreDB.saveLocalPeer(lp);
            }
        }
    }

    /**
     * Releases the authorization request for networkid and peerid; its request flag stays set.
     */
    @Override
    public void requestNetworkAuthsFailed(ComPeerInterface conpeer, BBytes peerid, BBytes networkid) {
        synchronized(CoreDB) {
            LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(networkid, peerid);
            if (lna != null) {
                lna.setRequestAuthsDispatched(false);
                CoreDB.saveLocalNetworkAuth(lna);
            }
        }        
    }

    /**
     * Releases the author's public-post request; its request flag stays set.
     */
    @Override
    public void requestPublicPostsFailed(ComPeerInterface conpeer, BBytes peerid) {
        synchronized(CoreDB) {
            LocalPeer lp = CoreDB.getPeer(peerid);
            if (lp != null) {
                lp.setRequestPublicPostsDispatched(false);
                CoreDB.saveLocalPeer(lp);
            }
        }
    }

    /**
     * Releases the subscription request for networkid and peerid; its request flag stays set.
     */
    @Override
    public void requestSubscriptionFailed(ComPeerInterface conpeer, BBytes peerid, BBytes networkid) {
        synchronized(CoreDB) {
            LocalSubscribe ls = CoreDB.getSubscription(networkid, peerid);
            if (ls != null) {
                ls.setRequestSubsDispatched(false);
                CoreDB.saveLocalSubscription(ls);
            }
        }
    }

    /**
     * Success callbacks clear both the request and dispatched flags, so the pull helpers skip the
     * entry until something sets its request flag again.
     */
    @Override
    public void requestPostsSucceeded(ComPeerInterface conpeer, BBytes peerid, BBytes networkid) {
        synchronized(CoreDB) {
            LocalSubscribe lna = CoreDB.getSubscription(networkid, peerid);
            if (lna != null) {
                lna.setRequestPosts(false);
                lna.setRequestPostsDispatched(false);
                CoreDB.saveLocalSubscription(lna);
            }
        }
    }

    /**
     * Ends the network request for this creator.
     */
    @Override
    public void requestNetworksSucceeded(ComPeerInterface conpeer, BBytes peerid) {
        synchronized(CoreDB) {
            LocalPeer lp = CoreDB.getPeer(peerid);
            if (lp != null) {
                lp.setRequestNetworks(false);
                lp.setRequestNetworksDispatched(false);
                CoreDB.saveLocalPeer(lp);
            }
        }
    }

    /**
     * Ends the authorization request for networkid and peerid.
     */
    @Override
    public void requestNetworkAuthSucceeded(ComPeerInterface conpeer, BBytes peerid, BBytes networkid) {
        synchronized(CoreDB) {
            LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(networkid, peerid);
            if (lna != null) {
                lna.setRequestAuths(false);
                lna.setRequestAuthsDispatched(false);
                CoreDB.saveLocalNetworkAuth(lna);
            }
        }
    }

    /**
     * Ends the public-post request for this author.
     */
    @Override
    public void requestPublicPostsSucceeded(ComPeerInterface conpeer, BBytes peerid) {
        synchronized(CoreDB) {
            LocalPeer lp = CoreDB.getPeer(peerid);
            if (lp != null) {
                lp.setRequestPublicPosts(false);
                lp.setRequestPublicPostsDispatched(false);
                CoreDB.saveLocalPeer(lp);
            }
        }
    }

    /**
     * Ends the subscription request for networkid and peerid.
     */
    @Override
    public void requestSubscriptionSucceeded(ComPeerInterface conpeer, BBytes peerid, BBytes networkid) {
        synchronized(CoreDB) {
            LocalSubscribe ls = CoreDB.getSubscription(networkid, peerid);
            if (ls != null) {
                ls.setRequestSubs(false);
                ls.setRequestSubsDispatched(false);
                CoreDB.saveLocalSubscription(ls);
            }
        }
    }


    /**
     * Accepts a post only if no post with the same network, author and post number is stored, the
     * author is a known peer, the author's subscription to the network exists and is not marked
     * bad, and the signature checks out against the author's stored keys. Returning false for
     * duplicates is what keeps re-sent posts from being stored or counted twice.
     */
    private boolean verifyPost(Post p) {
        synchronized(CoreDB) {
            BBytes peerid = p.getSignedDigest().getPeerIdentifier();
            LocalPost ep = CoreDB.getPost(p.getNetworkId(), peerid, p.getPostNumber());

            if (ep == null) {
                // Verify the signature..
                LocalPeer lp = CoreDB.getPeer(peerid);
                LocalSubscribe lsu = CoreDB.getSubscription(p.getNetworkId(), peerid);
                if (lp != null && (lsu != null && !lsu.isMarkedBad()) && Crypto.verifyPost(p, lp.getPeer().getPeerKeys())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores each verified post and updates the author's sequence tracking and request flags, the
     * sender's statistics and the file-holder records. Each post takes the CoreDB lock separately,
     * so other threads may run between posts of one batch. The post is queued for pushing with the
     * sender recorded as its source, so requestPosts does not push it back to that sender.
     */
    @Override
    public boolean processPosts(BBytes conpeer, List<Post> posts) {
        Log.info("processPosts: post size: " + posts.size());
        for (Post p : posts) {
            synchronized(CoreDB) {

                boolean verified = verifyPost(p);
                Log.info("processPosts: verified: " + verified);
                if (verified) {

                    BBytes peerid = p.getSignedDigest().getPeerIdentifier();
                    /// Save the post
                    LocalPost lpst = new LocalPost();
                    lpst.setLocalDate(Time.getTime());
                    lpst.setPost(p);
                    lpst.setPushRequested(true);
                    lpst.setReceivedFromPeer(conpeer);
                    LocalSubscribe slna = CoreDB.getSubscription(p.getNetworkId(), peerid);
                    Log.info("processPosts: localsub: " + slna);
                    if (slna != null) {
                        lpst.setPeerRank(slna.getPeerRank());
                        lpst.setCreator(slna.getCreator());
                        CoreDB.saveLocalPost(lpst);

                        // Update holes and the post request state.
                        long lastnum = slna.getLastPostNumber();
                        if (p.getPostNumber() <= lastnum) {
                            // Got a hole...
                            List<PostHoles> holes = CoreDB.getPostHoles(p.getNetworkId(), peerid);
                            for (PostHoles h : holes) {
                                // newPostReceived may hand back an extra hole record, which is
                                // saved; a hole reported done is deleted, otherwise its changed
                                // state is saved.
                                PostHoles nh = h.newPostReceived(p.getPostNumber());
                                if (nh != null) {
                                    CoreDB.savePostHoles(nh);
                                }
                                if (h.isDone()) {
                                    CoreDB.deletePostHoles(h);
                                } else {
                                    CoreDB.savePostHoles(h);
                                }
                            }
                        } else {

                            slna.setLastPostNumber(p.getPostNumber());
                            if (p.getPostNumber() > lastnum + 1) {
                                PostHoles nph = new PostHoles();
                                nph.setFirstNumber(lastnum + 1);
                                nph.setLastNumber(p.getPostNumber() - 1);
                                nph.setNetworkId(p.getNetworkId());
                                nph.setPeerId(peerid);
                                CoreDB.savePostHoles(nph);
                            }
                        }

                        // Receiving a post from this author clears its pending post request,
                        // ending the current request cycle for it.
                        slna.setRequestPosts(false);
                        slna.setRequestPostsDispatched(false);
                        CoreDB.saveLocalSubscription(slna);
                        Log.info("processPosts: saving new post");
                    }

                    // Credits the sender: its own subscription in the network counts one more new
                    // post and records when it arrived.
                    LocalSubscribe splna = CoreDB.getSubscription(p.getNetworkId(), conpeer);
                    if (splna != null) {
                        splna.setNumberOfNewPosts(splna.getNumberOfNewPosts() + 1);
                        splna.setLastNewPost(Time.getTime());
                        CoreDB.saveLocalSubscription(splna);
                    }

                    // File-holder state changes only for a post newer than the last one recorded
                    // and only when it flips the has-file answer; with no record yet, one is
                    // created only when the poster says it has the file. requestFile and
                    // getNewPeerForFiles read these records.
                    if (p.getFileReferenceDigest() != null) {
                        // Update post has file..
                        PeerHasFile phf = CoreDB.getPeerHasFile(p.getNetworkId(), p.getSignedDigest().getPeerIdentifier(), p.getFileReferenceDigest());
                        if (phf != null) {
                            if (phf.getLastMessage() < p.getPostNumber()) {
                                if ((phf.isPeerHasFile() && !p.isPosterHasFile()) || ((phf.isPeerHasFile() == false) && p.isPosterHasFile())) {
                                    phf.setPeerHasFile(p.isPosterHasFile());
                                    phf.setLastMessage(p.getPostNumber());
                                    CoreDB.savePeerHasFile(phf);
                                }
                            }
                        } else {
                            if (p.isPosterHasFile()) {
                                phf = new PeerHasFile();
                                phf.setDigest(p.getFileReferenceDigest());
                                phf.setLastMessage(p.getPostNumber());
                                phf.setNetworkId(p.getNetworkId());
                                phf.setPeerHasFile(p.isPosterHasFile());
                                phf.setPeerId(p.getSignedDigest().getPeerIdentifier());
                                CoreDB.savePeerHasFile(phf);
                            }
                        }
                    }
                    Events.newPostReceived(lpst);
                }
            }
        }
        return false;
    }

    /**
     * Stores a subscription change from another peer when it passes every check. The network must
     * be known, and a network that is not public also requires stored grants for both the sender
     * and the subscriber. An existing record must not be marked bad and must carry a lower sub
     * number, so a resend of number 3 over a stored 3 is ignored while 4 replaces it. The
     * subscriber must be a known peer and its signature must verify.
     */
    @Override
    public void processSubscription(BBytes conpeer, Subscribe subs) {
        synchronized(CoreDB) {

            BBytes subpeerid = subs.getSignature().getPeerIdentifier();
            BBytes networkid = subs.getNetworkID();

            LocalNetwork nw = CoreDB.getLocalNetwork(networkid);
            if (nw != null) {
                boolean publicnetwork = false;
                // A null public flag counts as not public, so grants are then required.
                if (nw.getNetwork().getPublic() != null) {
                    publicnetwork = nw.getNetwork().getPublic();
                }
                boolean ok = true;
                // If the network is not public make sure the peer still
                // has authorization to view and post to
                // the network.
                if (!publicnetwork) {
                    LocalNetworkAuthorization conlna = CoreDB.getNetworkAuth(networkid, conpeer);
                    LocalNetworkAuthorization sublna = CoreDB.getNetworkAuth(networkid, subpeerid);
                    if (conlna == null || sublna == null) {
                        ok = false;
                    }
                }
                // Check to make sure the subscription is ok.
                LocalSubscribe ls = CoreDB.getSubscription(networkid, subpeerid);
                if (ls != null) {
                    if (ls.isMarkedBad()) {
                        ok = false;
                    }
                    if (ls.getSubscription() != null) {
                        if (ls.getSubscription().getSubNumber() >= subs.getSubNumber()) {
                            ok = false;
                        }
                    }
                }

                

                if (ok) {
                    LocalPeer lp = CoreDB.getPeer(subpeerid);                    
                    if (lp != null && Crypto.verifySubscribe(subs, lp.getPeer().getPeerKeys())) {
                        if (ls == null) {
                            // A first-seen subscriber starts with no posts, rank 10, no pending
                            // post request and epoch dates for its last-new timestamps.
                            ls = new LocalSubscribe();
                            ls.setNetworkName(nw.getNetwork().getTitleSig());
                            ls.setReceivedFromPeer(conpeer);
                            ls.setCreator(lp.getPeer().getNickSig());
                            ls.setLastPostNumber(0);
                            ls.setLocalDate(Time.getTime());
                            ls.setMarkedBad(false);
                            ls.setNetworkName(nw.getNetwork().getTitleSig());
                            ls.setNumberOfFiles(0);
                            ls.setNumberOfNewPosts(0);            
                            ls.setPeerRank(10);
                            ls.setRequestPosts(false);
                            ls.setRequestPostsDispatched(false);
                            ls.setRequestPostsPriority(0);
                            ls.setLastNewPost(new Date(0));
                            ls.setLastNewFile(new Date(0));
                            ls.setLastNewSubs(new Date(0));
                        }
                        // The record then takes the new Subscribe, is queued for pushing and names
                        // the sender as its source, so requestSubscriptions will not push it back
                        // to that sender.
                        ls.setSubscription(subs);
                        ls.setPushRequested(true);
                        ls.setReceivedFromPeer(conpeer);
                        CoreDB.saveLocalSubscription(ls);

                        // Credits the sender's own subscription in the network with one more new
                        // subscription.
                        LocalSubscribe consub = CoreDB.getSubscription(networkid, conpeer);
                        if (consub != null) {
                            consub.setLastNewSubs(Time.getTime());
                            long cnt = consub.getNumberOfNewSubs() + 1;
                            consub.setNumberOfNewSubs(cnt);
                            CoreDB.saveLocalSubscription(consub);
                        }
                    }
                }
            }
            
        }
    }

    /**
     * Hands the digest to CoreUser.addLocalPost for the network with null as the middle argument;
     * processFile calls this once per reference that received a copy.
     */
    private void createHaveFilePost(BBytes networkid, BBytes dig) {
        CoreUser.addLocalPost(networkid, null, dig);
    }

    /**
     * Takes a downloaded temporary file, digests it and copies it into every requested file
     * reference with that digest whose size equals the download's length. Each successful copy
     * clears the reference's request flags, fires the download event, creates a local post for the
     * digest and credits the sender's subscription file count. The loop continues after a match so
     * identical content requested in several places is filled from one download. The temporary
     * file is deleted in every case, and the digest, null when digesting failed, is returned.
     */
    @Override
    public BBytes processFile(BBytes conpeer, BBytes networkid, File frs) {   
        BBytes dig = null;
        synchronized(CoreDB) {
            dig = Crypto.digestFile(frs);
            if (dig != null) {
                List<FileReference> flist = CoreDB.getFilesRequested(dig);
                for (Iterator<FileReference> i = flist.iterator(); i.hasNext();) {
                    FileReference f = i.next();
                    // A reference whose size differs from the download's length is left requested.
                    if (f.isUserRequested() && f.getSize() == frs.length()) {
                        // Copy the downloaded file into the correct place.
                        try {
                            FileUtils.copyFile(frs, f.getFile(), 0, f.getOffset(), f.getSize());
                            f.setUserRequested(false);
                            f.setUserRequestDispatched(false);
                            CoreDB.saveFileReference(f);
                            Events.newFileDownloaded(f);
                            createHaveFilePost(f.getNetworkId(), dig);
                            
                            LocalSubscribe splna = CoreDB.getSubscription(f.getNetworkId(), conpeer);
                            if (splna != null) {
                                splna.setNumberOfFiles(splna.getNumberOfFiles() + 1);
                                splna.setLastNewFile(Time.getTime());
                                CoreDB.saveLocalSubscription(splna);
                            }

                            // NO BREAK!!!
                            // Save copy of files if someone requests the same.
                        } catch (IOException e) {
                            // A failed copy prints the trace and leaves that reference's flags
                            // unchanged; the loop goes on with the other references.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Deleted even when nothing matched or a copy failed, so the download is never reused
            // afterwards.
            frs.delete();            
        }
        return dig;
    }

    /**
     * Verifies and stores peer records, then credits the sender with how many were new or updated.
     * Each record must pass the identity check. A known peer is replaced only when the incoming
     * update count is strictly higher and the location signature verifies against the keys already
     * stored, not those in the incoming record; an unknown peer's location is verified against its
     * own keys. Each record takes the CoreDB lock separately. Example: three records, one new and
     * one updated, add 2 to the sender's NumberOfNewPeers.
     */
    @Override
    public void processPeers(BBytes conpeer, List<Peer> peers) {
        long numnewpeers = 0;
        Log.info("Number of peers to process: " + peers.size());
        for (Peer p: peers) {
            synchronized(CoreDB) {
                String ident = p.getIdentity().toString();
                Log.info("Process peer: " + ident);
                if (Crypto.verifyIdentity(p)) {
                    Log.info("Peer identity data verified: " + ident);
                    LocalPeer olp = CoreDB.getPeer(p.getIdentity());
                    if (olp != null) {
                        Log.info("Existing peer data found: Current update count: " + olp.getPeer().getUpdateCount() + " new count: " + p.getUpdateCount() + " for: " + ident);
                        if (olp.getPeer().getUpdateCount() < p.getUpdateCount()) {
                            if (Crypto.verifyLocation(p, olp.getPeer().getPeerKeys())) {
                                Log.info("Location data verified: " + ident);
                                /// Save updated peer location/IP.
                                Log.info(">>>>>> Set push, received from: " + conpeer);
                                // The old peer record is deleted before the same LocalPeer is
                                // re-saved with the new record, queued for pushing and credited to
                                // the sender.
                                CoreDB.deletePeer(olp.getPeer(),false);
                                olp.setPeer(p);
                                olp.setPushRequested(true);
                                olp.setReceivedFromPeer(conpeer);
                                CoreDB.saveLocalPeer(olp);
                                numnewpeers ++;
                                Events.newPeerReceived(olp);
                            } else {
                                Log.info("Location data was not valid: " + ident);
                            }
                        }
                    } else {
                        Log.info("Existing peer data not found: " + ident);
                        if (Crypto.verifyLocation(p, p.getPeerKeys())) {
                            Log.info("Location data verfied saving new peer: " + ident);
                            // Save new peer, IP and location.
                            LocalPeer lp = new LocalPeer();
                            // A new peer starts with zero counters, all request flags off and
                            // pushRequested off, unlike an updated peer, with every time field set
                            // to now.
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
                            // Because RequestPeersTime is non-null, newConnection asks this peer
                            // for its peer list the first time a link to it is accepted.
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
                            lp.setReceivedFromPeer(conpeer);
                            Log.info("CONPEER: " + conpeer);
                            lp.setPeer(p);          
                            lp.setLocalDate(Time.getTime());
                            CoreDB.saveLocalPeer(lp);
                            numnewpeers ++;
                            Events.newPeerReceived(lp);
                        } else {
                            Log.info("Location data was invalid: " + ident);
                        }
                    }
                } else {
                    Log.info("Identity was not valid: " + ident);
                }
            }
        }

        // Connected peer data used for stats.
        synchronized(CoreDB) {
            // Stats are written once after the batch, under a fresh CoreDB lock.
            LocalPeer slp = CoreDB.getPeer(conpeer);
            if (slp != null) {
                long numpeers = slp.getNumberOfNewPeers();
                numpeers += numnewpeers;
                slp.setNumberOfNewPeers(numpeers);
                slp.setLastNewPeer(Time.getTime());
                CoreDB.saveLocalPeer(slp);
                Log.info("Update peer newpeer stat: " + conpeer + " number: " + numpeers);
            }
        }
    }

    /**
     * Stores networks whose creator is a known peer and whose digest is not stored yet, after the
     * signature verifies against the creator's keys. Each stored network records the creator's
     * rank and nickname, is queued for pushing with the sender as source, and advances the
     * creator's network-number tracking as posts do: with last number 2, network 5 sets it to 5
     * and saves hole 3..4, while a later 3 goes to the stored holes. The creator's network request
     * flags are then cleared, and the sender's NumberOfNewNetworks grows by the count stored.
     */
    @Override
    public void processNetworks(BBytes conpeer, List<Network> networks) {
        Log.info("processNetworks: " + networks.size());
        long numnewnetworks = 0;
        for (Network n : networks) {
            synchronized(CoreDB) {
                LocalPeer olp = CoreDB.getPeer(n.getSignature().getPeerIdentifier());
                LocalNetwork lnw = CoreDB.getLocalNetwork(n.getSignature().getDigest());

                Log.info("processNetworks: olp: " + olp + " lnw: " + lnw);
                if (olp != null && lnw == null) {
                    LocalPeer creator = CoreDB.getPeer(n.getSignature().getPeerIdentifier());
                    boolean verified = Crypto.verifyNetwork(n, olp.getPeer().getPeerKeys());
                    Log.info("processNetworks: creator: " + creator.getPeer().getNickname() + " verified: " + verified);
                    if (creator != null && verified) {
                        Log.info("processNetworks: save network.");
                        LocalNetwork ln = new LocalNetwork();
                        ln.setLocalDate(Time.getTime());                        
                        ln.setPeerRank(creator.getRank());
                        ln.setNetwork(n);
                        ln.setPushRequseted(true);
                        ln.setReceivedFromPeer(conpeer);
                        ln.setCreator(creator.getPeer().getNickSig());
                        CoreDB.saveLocalNetwork(ln);
                        numnewnetworks ++;

                        long oldlast = olp.getLastNetworkNumber();
                        if (n.getNetworkNumber() <= oldlast) {
                            List<NetworkHoles> nhl = CoreDB.getPeerNetworkHoles(olp.getPeer().getIdentity());
                            for (NetworkHoles nh : nhl) {
                                NetworkHoles nnh = nh.newNetworkReceived(n.getNetworkNumber());
                                if (nnh != null) {
                                    CoreDB.saveNetworkHoles(nnh);
                                }
                                if (nh.isDone()) {
                                    CoreDB.deleteNetworkHoles(nh);
                                } else {
                                    CoreDB.saveNetworkHoles(nh);
                                }
                            }                            
                        } else {
                            olp.setLastNetworkNumber(n.getNetworkNumber());
                            if (n.getNetworkNumber() > (oldlast + 1)) {
                                NetworkHoles nh = new NetworkHoles();
                                nh.setFirstNumber(oldlast + 1);
                                nh.setLastNumber(n.getNetworkNumber() - 1);
                                nh.setPeerId(olp.getPeer().getIdentity());
                                CoreDB.saveNetworkHoles(nh);
                            }
                        }
                        olp.setRequestNetworks(false);
                        olp.setRequestNetworksDispatched(false);
                        CoreDB.saveLocalPeer(olp);

                        Events.newNetworkReceived(ln);
                    }
                }
            }
        }

        // Connected peer data used for stats.
        synchronized(CoreDB) {
            LocalPeer slp = CoreDB.getPeer(conpeer);
            if (slp != null) {
                long numnets = slp.getNumberOfNewNetworks();
                numnets += numnewnetworks;
                slp.setNumberOfNewNetworks(numnets);
                slp.setLastNewNetwork(Time.getTime());
                CoreDB.saveLocalPeer(slp);
            }
        }

    }

    /**
     * Checks recursively that a grant leads back to the network creator. The signer must be known.
     * If the signer holds its own grant, has no bad subscription, is not the creator and is not
     * granting to itself, its authority must allow the grant: CANSIGN may grant only NOSIGN,
     * CANGIVESIGNAUTH may grant any level; the signature must verify and the signer's own grant
     * must pass this same check. Otherwise the grant passes only if the signer created the network
     * and the signature verifies. Example: creator C grants A, A grants B; checking B recurses
     * into A's grant, accepted because C signed it.
     */
    @Override
    public boolean verifyNetworkAuthChain(NetworkAuthorization na) {

        synchronized(CoreDB) {
            LocalPeer signingpeer = CoreDB.getPeer(na.getSignature().getPeerIdentifier());
            Log.info("Signing peer: " + signingpeer);
            if (signingpeer != null) {
                Log.info("Signing peer: " + signingpeer.getPeer().getIdentity() + " for peer: " + na.getPeerId() + " net: " + na.getNetworkId());

                BBytes id = signingpeer.getPeer().getIdentity();

                LocalNetwork sna = CoreDB.getLocalNetwork(na.getNetworkId());
                if (sna != null) {
                    Log.info("Network signed by: " + sna.getNetwork().getSignature().getPeerIdentifier());
                }
                LocalNetworkAuthorization pna = CoreDB.getNetworkAuth(na.getNetworkId(),id);
                LocalSubscribe lsa = CoreDB.getSubscription(na.getNetworkId(),id);

                Log.info("Signing peer's network auth: " + pna);
                // First check if the signing peer can grant the authority.
                if (pna != null && (lsa == null || !lsa.isMarkedBad())) {
                    if (pna != null && sna != null && (!sna.getNetwork().getSignature().getPeerIdentifier().equals(id)) && (!na.getPeerId().equals(na.getSignature().getPeerIdentifier()))) {
                        int sa = pna.getNetworkAuthorization().getSignAuthority();
                        int nna = na.getSignAuthority();
                        Log.info("Signing peer's authority: " + sa + " granted athority: " + nna);
                        // && binds tighter than ||, so a CANGIVESIGNAUTH signer passes whatever
                        // level it grants.
                        if ((sa == NetworkAuthorization.CANSIGN) && (nna == NetworkAuthorization.NOSIGN) || (sa == NetworkAuthorization.CANGIVESIGNAUTH)) {
                            if (Crypto.verifyNetworkAuthorization(na, signingpeer.getPeer().getPeerKeys())) {
                                Log.info("Authorization signature is valid.");
                                // Verify the path to the network creator.
                                if (verifyNetworkAuthChain(pna.getNetworkAuthorization())) {
                                    Log.info("Peer: " + na.getPeerId() + " is authorized for: " + na.getNetworkId());
                                    return true;
                                }
                            }
                        }
                    }
                }
                // Covers grants signed by the creator, which the branch above excludes; this is
                // where the recursion ends.
                if (sna != null) {
                    if (pna == null || (pna != null && (lsa == null || !lsa.isMarkedBad()))) {                    
                        BBytes networkcreator = sna.getNetwork().getSignature().getPeerIdentifier();
                        // Lastly check if the signing peer created the network.
                        if (networkcreator.equals(id)) {
                            Log.info("The signing peer created the network!");
                            if (Crypto.verifyNetworkAuthorization(na, signingpeer.getPeer().getPeerKeys())) {
                                Log.info("N: Peer: " + na.getPeerId() + " is authorized for: " + na.getNetworkId());
                                return true;
                            }
                        }
                    }
                }
            }

            Log.info("Peer: " + na.getPeerId() + " is NOT authorized for: " + na.getNetworkId());
            return false;
        }

    }

    /**
     * Filters incoming grants: one already stored for the same network and grantee is rejected,
     * and the signer must be known with a valid signature before the chain is walked, so re-sent
     * grants are dropped without another chain walk.
     */
    private boolean verifyNetworkAuth(NetworkAuthorization na) {
        synchronized(CoreDB) {
            LocalNetworkAuthorization tna = CoreDB.getNetworkAuth(na.getNetworkId(), na.getPeerId());
            if (tna == null) {
                LocalPeer signingpeer = CoreDB.getPeer(na.getSignature().getPeerIdentifier());
                if (signingpeer != null) {
                    if (Crypto.verifyNetworkAuthorization(na, signingpeer.getPeer().getPeerKeys())) {
                        return verifyNetworkAuthChain(na);
                    } 
                }
            }
            return false;
        }
    }

    /**
     * Stores new grants whose grantee, signer and network are all known and whose chain verifies,
     * holding one CoreDB lock for the whole batch. A grant to this peer also marks our network
     * authorized with the granted level. Each stored grant is queued for pushing with the sender
     * as source, then advances the signer's grant-number tracking in the network, with holes
     * handled as for posts. The sender's counter of new grants in that network grows by one; since
     * a non-zero counter is what sendAuthChains and requestMyNewNetworkAuths read as chains
     * already sent, that sender gets no chains for the network afterwards.
     */
    @Override
    public void processNetworkAuths(BBytes conpeer, List<NetworkAuthorization> auths) {
        synchronized(CoreDB) {
            MyPeerDataSO mp = CoreDB.getMyPeerData();
            for (NetworkAuthorization na : auths) {
                LocalPeer forpeer = CoreDB.getPeer(na.getPeerId());
                LocalPeer signer = CoreDB.getPeer(na.getSignature().getPeerIdentifier());
                LocalNetwork net = CoreDB.getLocalNetwork(na.getNetworkId());
                if (forpeer != null && signer != null && net != null) {
                    // Check the authorization chain against the signature of the person giving authorization.
                    if (verifyNetworkAuth(na)) {

                        // Check if the network was just granted to me.
                        if (mp.getPeer().getPeer().getIdentity().equals(na.getPeerId())) {
                            net.setAuthorization(na.getSignAuthority());
                            net.setAuthorized(true);
                            CoreDB.saveLocalNetwork(net);
                        }

                        // Save the authorization down.
                        LocalNetworkAuthorization lna = new LocalNetworkAuthorization();
                        lna.setNetworkAuthorization(na);
                        lna.setLastNetworkAuthNumber(0);
                        lna.setLastNewAuths(Time.getTime());
                        lna.setLocalDate(Time.getTime());
                        lna.setNumberOfNewAuths(0);
                        lna.setRequestAuths(false);
                        lna.setRequestAuthsDispatched(false);
                        lna.setRequestAuthsDispatchedTime(Time.getTime());
                        lna.setRequestAuthsPriority(0);
                        lna.setRequestAuthsTime(Time.getTime());
                        lna.setPeerNickSig(forpeer.getPeer().getNickSig());
                        lna.setSignerNickSig(signer.getPeer().getNickSig());
                        lna.setNetworkTitle(net.getNetwork().getTitleSig());
                        lna.setReceivedFromPeer(conpeer);
                        lna.setPushRequested(true);
                        CoreDB.saveLocalNetworkAuth(lna);

                        // Sequence tracking is kept on the signer's own grant record in the
                        // network and is skipped when no such record is stored.
                        LocalNetworkAuthorization slna = CoreDB.getNetworkAuth(na.getNetworkId(), na.getSignature().getPeerIdentifier());
                        if (slna != null) {
                            long lastnum = slna.getLastNetworkAuthNumber();
                            // Example: signer's last number 6 and a grant numbered 10 arrives, so
                            // the last number becomes 10 and hole 7..9 is saved for the network
                            // and signer.
                            if (na.getSignatureNumber() <= lastnum) {
                                // Got a hole...
                                List<NetworkAuthHoles> holes = CoreDB.getPeerNetworkAuthHoles(na.getNetworkId(), na.getSignature().getPeerIdentifier());
                                for (NetworkAuthHoles h : holes) {
                                    NetworkAuthHoles nh = h.newNetworkAuthReceived(na.getSignatureNumber());
                                    if (nh != null) {
                                        CoreDB.saveNetworkAuthHoles(nh);
                                    }
                                    if (h.isDone()) {
                                        CoreDB.deleteNetworkAuthHoles(h);
                                    } else {
                                        CoreDB.saveNetworkAuthHoles(h);
                                    }
                                }
                            } else {


                                slna.setLastNetworkAuthNumber(na.getSignatureNumber());
                                if (na.getSignatureNumber() > (lastnum + 1)) {
                                    NetworkAuthHoles newholes = new NetworkAuthHoles();
                                    newholes.setFirstNumber(lastnum + 1);
                                    newholes.setLastNumber(na.getSignatureNumber() - 1);
                                    newholes.setNetworkId(na.getNetworkId());
                                    newholes.setPeerId(na.getSignature().getPeerIdentifier());
                                    CoreDB.saveNetworkAuthHoles(newholes);
                                }
                            }
                            slna.setRequestAuths(false);
                            slna.setRequestAuthsDispatched(false);
                            CoreDB.saveLocalNetworkAuth(slna);
                        }

                        LocalNetworkAuthorization splna = CoreDB.getNetworkAuth(na.getNetworkId(), conpeer);
                        
                        if (splna != null) {
                            splna.setNumberOfNewAuths(splna.getNumberOfNewAuths() + 1);
                            splna.setLastNewAuths(Time.getTime());
                            CoreDB.saveLocalNetworkAuth(splna);
                        }

                        Events.newNetworkAuthReceived(lna);
                    }
                }
            }
        }
    }

    /**
     * Stores public posts whose author is known, whose author and post number are not stored yet
     * and whose signature verifies, under one CoreDB lock for the batch. Each gets the author's
     * nickname and rank, the network title when it names a known network, and push queuing with
     * the sender as source. Encrypted posts are decoded with this peer's private encryption key; a
     * non-null result marks the post as a private message to this peer. Number tracking and holes
     * work as for posts, the author's request flags are cleared, and the sender's public-post
     * count grows by the number stored.
     */
    @Override
    public void processPublicPosts(BBytes conpeer, List<PublicPost> posts) {
        synchronized(CoreDB) {
            long numpubposts = 0;
            Log.info("Process public posts: " + posts.size());
            MyPeerDataSO mp = CoreDB.getMyPeerData();
            for (PublicPost pp : posts) {
                Log.info("Public post encrypted: " + pp.isEncrypted());
                BBytes peerid = pp.getSignature().getPeerIdentifier();
                LocalPeer lp = CoreDB.getPeer(peerid);
                LocalPublicPost olpp = CoreDB.getLocalPublicPost(peerid, pp.getPostNumber());
                if (lp != null && olpp == null) {
                    Log.info("We don't already have the public post.");
                    if (Crypto.verifyPublicPost(pp, lp.getPeer().getPeerKeys())) {
                        Log.info("The public post verifies!");

                        LocalPublicPost lpp = new LocalPublicPost();
                        lpp.setCreator(lp.getPeer().getNickSig());
                        if (pp.getNetworkId() != null) {
                            LocalNetwork net = CoreDB.getLocalNetwork(pp.getNetworkId());
                            if (net != null) {
                                lpp.setNetworkTitle(net.getNetwork().getTitleSig());
                            }
                        }
                        lpp.setPeerRank(lp.getRank());

                        lpp.setLocalDate(Time.getTime());
                        lpp.setPublicPost(pp);
                        lpp.setPushRequsted(true);
                        lpp.setReceivedFromPeer(conpeer);
                        // A null decode leaves the post stored with a null decoded message and
                        // without the private flag or recipient.
                        if (pp.isEncrypted()) {
                            Object privkey = CoreDB.getMyPeerData().getKeySet().getPrivateEncryptionKey();
                            Object decmsg = Crypto.decodePublicPost(pp.getMessage(), privkey);
                            Log.info("Decrypto public message for me: " + decmsg);
                            lpp.setDecodedMessage(decmsg);
                            if (decmsg != null) {
                                lpp.setPrivateMessage(true);
                                lpp.setToPeer(mp.getPeer().getPeer().getNickSig());
                            } 
                        }


                        CoreDB.saveLocalPublicPost(lpp);
                        numpubposts ++;
                        long oldpostnum = lp.getLastPublicPostNumber();
                        if (pp.getPostNumber() <= oldpostnum) {
                            List<PublicPostHoles> pphl = CoreDB.getPublicPostHoles(peerid);
                            for (PublicPostHoles pph : pphl) {
                                PublicPostHoles npph = pph.newPublicPostReceived(pp.getPostNumber());
                                if (npph != null) {
                                    CoreDB.savePublicPostHoles(npph);
                                }
                                if (pph.isDone()) {
                                    CoreDB.deletePublicPostHoles(pph);
                                } else {
                                    CoreDB.savePublicPostHoles(pph);
                                }
                            }
                        } else {
                            lp.setLastPublicPostNumber(pp.getPostNumber());
                            if (pp.getPostNumber() > (oldpostnum + 1)) {
                                PublicPostHoles pph = new PublicPostHoles();
                                pph.setFirstNumber(oldpostnum + 1);
                                pph.setLastNumber(pp.getPostNumber() - 1);
                                pph.setPeerId(peerid);
                                CoreDB.savePublicPostHoles(pph);
                            }
                        }
                        lp.setRequestPublicPosts(false);
                        lp.setRequestPublicPostsDispatched(false);
                        CoreDB.saveLocalPeer(lp);

                        Events.newPublicPostReceived(lpp);
                    } else {
                        Log.info("PUBLIC POST IS INVALID!");
                    }
                }
            }

            // Connected peer data used for stats.
            LocalPeer slp = CoreDB.getPeer(conpeer);
            if (slp != null) {
                long numnets = slp.getNumberOfNewPublicPosts();
                numnets += numpubposts;
                slp.setNumberOfNewPublicPosts(numnets);
                slp.setLastNewPublicPost(Time.getTime());
                CoreDB.saveLocalPeer(slp);
            }

        }
    }

    /**
     * Sends the record to every current link with no filtering, while holding the Connections
     * lock.
     */
    @Override
    public void pushPeer(Peer p) {
        synchronized(Connections) {
            for (ComPeerInterface com : Connections.values()) {
                com.sendPeer(p);
            }
        }
    }

    /**
     * As pushPeer, for a network.
     */
    @Override
    public void pushNetwork(Network n) {
        synchronized(Connections) {
            for (ComPeerInterface com : Connections.values()) {
                com.sendNetwork(n);
            }
        }
    }

    /**
     * Builds the chain of grants from the network creator down to na, ordered creator first.
     * Starting from na's signer, each step prepends that signer's own stored grant and moves to
     * its signer, stopping at the creator or at a signer with no stored grant; the creator's own
     * grant, if stored, is prepended last. Example: creator C grants A and A grants B; for B's
     * grant the result is C's own grant if stored, then A's grant, then B's. An unknown network
     * yields an empty list.
     */
    private List<NetworkAuthorization> getAuthChain(NetworkAuthorization na) {
        synchronized (CoreDB) {
            List<NetworkAuthorization> r = new LinkedList<NetworkAuthorization>();

            BBytes netid = na.getNetworkId();
            BBytes curpeer = na.getSignature().getPeerIdentifier();
            LocalNetwork ln = CoreDB.getLocalNetwork(netid);

            if (ln != null) {
                BBytes creatorid = ln.getNetwork().getSignature().getPeerIdentifier();

                r.add(na);
                while (curpeer != null && !creatorid.equals(curpeer)) {
                    LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(netid, curpeer);
                    // curpeer is cleared before the lookup result is applied, so a missing grant
                    // ends the walk.
                    curpeer = null;
                    if (lna != null) {
                        r.add(0, lna.getNetworkAuthorization());
                        curpeer = lna.getNetworkAuthorization().getSignature().getPeerIdentifier();
                    }
                }

                LocalNetworkAuthorization lna = CoreDB.getNetworkAuth(netid, creatorid);
                if (lna != null) {
                    r.add(0, lna.getNetworkAuthorization());
                }
            }
            return r;
        }
    }

    /**
     * Spreads a newly made grant to every link and, if the grantee is not connected, to a fresh
     * link opened for it. Each link first gets auth chains for its visible networks, then the
     * grant itself if that peer holds a grant in the same network whose chain verifies. A peer
     * whose counter in that network is still 0 gets na's whole chain; since sendAuthChains has
     * just set the counter to 1 for the networks it was given, this branch is reached only when
     * the grant's network was not among them.
     */
    @Override
    public void pushNetworkAuth(NetworkAuthorization na) {
        List<ComPeerInterface> cr = new LinkedList<ComPeerInterface>();
        boolean notconnected;
        synchronized(Connections) {
            cr.addAll(Connections.values());
            notconnected = !Connections.containsKey(na.getPeerId());
        }
        // connectToPeer returns null for this peer's own id or an unknown peer; only a returned
        // link is added.
        if (notconnected) {
            ComPeerInterface c = connectToPeer(na.getPeerId());
            if (c != null) {
                cr.add(c);
            }
        }
        synchronized(CoreDB) {
            for (ComPeerInterface com : cr) {
                BBytes ppid = com.getPeer().getIdentity();
                // The networks come from getNetworksForPeer, the set that ignores the subscribe
                // flag.
                Set<BBytes> nets = getNetworksForPeer(ppid);
                sendAuthChains(com, nets);
                Log.info("Check if we want to push auth to: " + ppid);
                BBytes nid = na.getNetworkId();
                LocalNetworkAuthorization pna = CoreDB.getNetworkAuth(nid, ppid);
                Log.info("Authorization for connected peer: " + ppid + "network: " + nid + " auth: " + pna);
                // The receiving peer must itself hold a grant in the network whose chain verifies;
                // other links get nothing for this grant.
                if (pna != null && verifyNetworkAuthChain(pna.getNetworkAuthorization())) {
                    Log.info("Push authorization: " + ppid);
                    if (pna.getNumberOfNewAuths() == 0) {
                        List<NetworkAuthorization> lna = getAuthChain(na);
                        for (NetworkAuthorization n : lna) {
                            com.sendNetworkAuth(n);
                        }
                    } else {
                        com.sendNetworkAuth(na);
                    }
                }
            }
        }
    }

    /**
     * Sends the public post to every link without filtering.
     */
    @Override
    public void pushPublicPost(PublicPost pp) {
        synchronized(Connections) {
            for (ComPeerInterface com : Connections.values()) {
                Log.info("Push new public post!");
                com.sendPublicPost(pp);
            }
        }
    }

    /**
     * Sends a post only to links whose subscription record in the post's network exists, is not
     * marked bad and says subscribe. The links are copied first and the Connections lock is
     * released before the database lookups.
     */
    @Override
    public void pushPost(Post p) {
        List<ComPeerInterface> cr = new LinkedList<ComPeerInterface>();
        synchronized(Connections) {
            cr.addAll(Connections.values());
        }
        for (ComPeerInterface com : cr) {
            BBytes nid = p.getNetworkId();
            BBytes ppid = com.getPeer().getIdentity();
            LocalSubscribe pna = CoreDB.getSubscription(nid, ppid);
            Log.info("PUSH: " + pna);
            if (pna != null) {
                Log.info("PUSH?: bad: " + pna.isMarkedBad() + " sub: " + pna.getSubscription().isSubscribe());
                if (!pna.isMarkedBad() && pna.getSubscription().isSubscribe()) {
                    Log.info("Push post for network: " + nid + " from peer: " + CoreDB.getMyPeerData().getPeer().getPeer().getIdentity() + " to peer: " + ppid);
                    com.sendPost(p);
                }
            }
        }
    }

    /**
     * Like pushPost, but any subscription record in the network that is not marked bad qualifies,
     * whatever its subscribe flag.
     */
    @Override
    public void pushSubscription(Subscribe sub) {
        List<ComPeerInterface> cr = new LinkedList<ComPeerInterface>();
        synchronized(Connections) {
            cr.addAll(Connections.values());
        }
        for (ComPeerInterface com : cr) {
            BBytes nid = sub.getNetworkID();
            BBytes ppid = com.getPeer().getIdentity();
            LocalSubscribe pna = CoreDB.getSubscription(nid, ppid);
            if (pna != null) {
                if (!pna.isMarkedBad()) {                
                    com.sendSubscription(sub);
                }
            }
        }
    }



    
    // Probably need to limit this somehow...
    @Override
    public List<Peer> requestPeers() {
        // Answers a peer-list request with every peer CoreDB.getPeers returns; unlike the ranged
        // handlers below, no MAXSEND clamp is applied.
        List<Peer> lst = null;
        lst = CoreDB.getPeers();
        Log.info("REQUEST PEERS=============================================: " + lst.size());
        return lst;
    }

    @Override
    public List<PublicPost> requestPublicPosts(BBytes requestingpeer, BBytes peerid, long fromnumber, long tonumber) {
        List<PublicPost> lst = null;
        // Example: fromnumber 100 with tonumber Long.MAX_VALUE becomes 100..300 when MAXSEND is
        // 200, while a smaller tonumber is kept. Public posts are served to any requester.
        tonumber = Math.min(tonumber, fromnumber + MAXSEND);
        lst = CoreDB.getPublicPosts(peerid, fromnumber, tonumber);
        Log.info("REQUEST: publicPosts: " + fromnumber + " to " + tonumber + " results: " + lst.size());        
        return lst;
    }

    @Override
    public List<Network> requestNetworks(BBytes requestingpeer, BBytes peerid, long fromnumber, long tonumber) {
        List<Network> lst = null;
        // Same clamp as requestPublicPosts; networks are served to any requester.
        tonumber = Math.min(tonumber, fromnumber + MAXSEND);
        lst = CoreDB.getNetworks(peerid, fromnumber, tonumber);
        return lst;
    }

    @Override
    public List<NetworkAuthorization> requestNetworkAuths(BBytes requestingpeer, BBytes peerid, BBytes networkid, long fromnumber, long tonumber) {
        // Only a requester with a subscription record in the network that is not marked bad is
        // answered; anyone else gets null rather than an empty list.
        synchronized(CoreDB) {
            LocalSubscribe lna = CoreDB.getSubscription(networkid, requestingpeer);
            if (lna != null && !lna.isMarkedBad()) {
                tonumber = Math.min(tonumber, fromnumber + MAXSEND);
                return CoreDB.getNetworkAuthorizations(peerid, networkid, fromnumber, tonumber);
            } else {
                return null;
            }
        }
    }

    @Override
    public List<Post> requestPosts(BBytes reqestingpeer, BBytes peerid, BBytes networkid, long fromnumber, long tonumber) {
        // myid is read before the lock and used only in the log line.
        BBytes myid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
        Log.info("requestPosts : myid: " + myid.toHexString().substring(0, 10) + " net: " + networkid.toHexString().substring(0,10) + " peer: " + peerid.toHexString().substring(0,10) + " from: " +fromnumber + " to: " + tonumber);
        synchronized(CoreDB) {
            // Same gate and clamp as requestNetworkAuths.
            LocalSubscribe lna = CoreDB.getSubscription(networkid, reqestingpeer);
            if (lna != null && !lna.isMarkedBad()) {
                tonumber = Math.min(tonumber, fromnumber + MAXSEND);
                List<Post> rl = CoreDB.getPosts(peerid, networkid, fromnumber, tonumber);
                Log.info("requestPosts number returned: " + rl.size());
                return rl;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the stored subscription of peerid in networkid when the requester lacks it. A
     * network that is unknown or not public requires stored grants for both the requester and the
     * subject. The subscription must carry a signature and a sub number above lastnum: with
     * lastnum 3 a stored number 5 is returned, while a stored 3 gives null.
     */
    @Override
    public Subscribe requestSubscription(BBytes requestingpeer, BBytes peerid, BBytes networkid, long lastnum) {
        synchronized(CoreDB) {

            BBytes myid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
           
            Log.info("requestSubscription myid: " + myid.toHexString().substring(0, 10) + " requestingpeer: " + requestingpeer.toHexString().substring(0, 10) + " peerid: " + peerid.toHexString().substring(0, 10) + " netid: " + networkid.toHexString().substring(0, 10) + " lastnum: " + lastnum);

            LocalNetwork nw = CoreDB.getLocalNetwork(networkid);

            boolean pubnet = false;
            // An unknown network or a null public flag leaves pubnet false, so grants are then
            // required.
            if (nw != null) {
                if (nw.getNetwork().getPublic() != null) {
                    pubnet = nw.getNetwork().getPublic();
                }
            }

            boolean ok = true;
            if (!pubnet) {
                LocalNetworkAuthorization conlna = CoreDB.getNetworkAuth(networkid, requestingpeer);
                LocalNetworkAuthorization sublna = CoreDB.getNetworkAuth(networkid, peerid);
                if (conlna == null || sublna == null) {
                    ok = false;
                }
            }
            Log.info("requestSubscription: ok: " + ok + " pub: " + pubnet);
            if (ok) {
                LocalSubscribe ls = CoreDB.getSubscription(networkid, peerid);
                Log.info("requestSubscription: ls: " + ls);
                if (ls != null) {
                    Subscribe subs = ls.getSubscription();
                    Log.info("requestSubscription: subs: " + (subs != null ? subs.isSubscribe() : null) + " lastnum: " + lastnum + " subnum: " + (subs != null ? subs.getSubNumber() : null));
                    if (subs != null && subs.getSignature().getSignature() != null && lastnum < subs.getSubNumber()) {
                        return subs;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Serves a file to a requester whose subscription in the network is not marked bad. Each
     * stored reference with that digest whose file exists is re-digested over its offset and size,
     * and the first matching one is returned. When this peer's own has-file record is missing or
     * false at that point, a local post for the digest is created through CoreUser. When nothing
     * matches, a has-file record saying true also leads to that post and a missing one is only
     * logged; the result is then null.
     */
    @Override
    public FileReference requestFile(BBytes requestingpeer, BBytes networkid, BBytes digest) {
        synchronized(CoreDB) {
            LocalSubscribe lna = CoreDB.getSubscription(networkid, requestingpeer);
            if (lna != null && !lna.isMarkedBad()) {
                MyPeerDataSO me = CoreDB.getMyPeerData();
                BBytes myid = me.getPeer().getPeer().getIdentity();
                PeerHasFile phf = CoreDB.getPeerHasFile(networkid, myid, digest);
                List<FileReference> frefs = CoreDB.getFiles(networkid, digest);
                for (FileReference fr : frefs) {
                    if (fr.getFile() != null) {
                        if (fr.getFile().exists()) {
                            BBytes d = Crypto.digestFile(fr.getFile(), fr.getOffset(), fr.getSize());
                            if (d.equals(digest)) {
                                // Just in case...
                                if (phf == null || !phf.isPeerHasFile()) {
                                    CoreUser.addLocalPost(networkid, null, digest);
                                    
                                }                                
                                return fr;                                
                            }
                        }
                    }
                }
                if (phf == null) {
                    Log.warning("Someone requested a file from us we never had!");
                } else {
                    if (phf.isPeerHasFile()) {
                        CoreUser.addLocalPost(networkid, null, digest);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Chooses the author of one subscription in the network from getOrderedMostSubsLastDate(then),
     * leaving out entries without a Subscribe and this peer's own. The index is floor(size * u²)
     * with u uniform in [0, 1), so entries near the front are favored: with 10 candidates, u = 0.5
     * picks index 2, u = 0.9 picks index 8, and index 0 comes up whenever u is below about 0.316.
     * Math.min guards the top end. Returns null when no candidate remains.
     */
    private BBytes pickPeerForSubs(BBytes networkid, Date then) {
        synchronized(CoreDB) {
            BBytes addpeer = null;
            List<LocalSubscribe> dlst = CoreDB.getOrderedMostSubsLastDate(networkid, then);
            List<LocalSubscribe> nlst = new LinkedList<LocalSubscribe>();
            BBytes meid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
            for (LocalSubscribe l : dlst) {
                if (l.getSubscription() != null) {
                    if (!l.getSubscription().getSignature().getPeerIdentifier().equals(meid)){
                        nlst.add(l);
                    }
                }
            }

            if (nlst.size() > 0) {
                double rv = Random.nextDouble();
                rv = rv*rv;
                int idx = (int) ((double) nlst.size() * rv);
                idx = Math.min(idx, nlst.size()-1);
                addpeer = nlst.get(idx).getSubscription().getSignature().getPeerIdentifier();
            }

            return addpeer;
        }
    }

    /**
     * Decides whether a new link is needed for the head of the requested subscription queue. If a
     * connected peer subscribes to that network and its RequestPostsTime is unset or older than
     * ReRequestTime, a current link can serve and null is returned. Otherwise pickPeerForSubs is
     * tried over the look-back windows, then over all dates. The pick is not checked against
     * current links or MaxConnections here; process applies the reconnect delay and trims excess
     * links.
     */
    private BBytes getNewPeerForSubs(HashSet<BBytes> conpeers) {

        synchronized(CoreDB) {
            Log.info("Pick peer for post update.");
            List<LocalSubscribe> plist = CoreDB.getOrderedSubsRequestedNotDispatched();
            if (plist.size() > 0) {
                long oktime = Time.getTime().getTime() - ReRequestTime;
                boolean found = false;
                LocalSubscribe lna = plist.get(0);
                BBytes netid = lna.getSubscription().getNetworkID();
                for (Iterator<BBytes> i = conpeers.iterator(); i.hasNext() && !found; ) {
                    BBytes conpeer = i.next();
                    LocalSubscribe plna = CoreDB.getSubscription(netid, conpeer);
                    Log.info("Check if connected peer has auth to the network requesting: " + plna);
                    if (plna != null && plna.getSubscription().isSubscribe()) {
                        if ((plna.getRequestPostsTime() == null || plna.getRequestPostsTime().getTime() < oktime)) {
                            Log.info("Connected peer found!!!");
                            found = true;
                        }
                    }
                }
                if (!found) {
                    // pick a peer to connect to.
                    BBytes addpeer = null;
                    Date now = Time.getTime();
                    // Pick a peer based on the number of subscriptions.

                    for (int cnt = 0;cnt < NumberTimeConnectedSteps && addpeer==null; cnt++) {
                        Date then = new Date(now.getTime() - ((cnt+1)*TimeConnectedSteps));
                        addpeer = pickPeerForSubs(netid, then);
                        Log.info("pickPeerForPosts: " + addpeer + " :: " + cnt);
                    }

                    if (addpeer == null) {
                        Date then = new Date(0);
                        addpeer = pickPeerForSubs(netid, then);
                        Log.info("pickPeerForPosts: " + addpeer + " FINAL");

                    }
                    return addpeer;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Same front-weighted draw as pickPeerForSubs, over subscribers ordered by
     * getOrderedMostFilesMostPostsLastDate, keeping only peers in peerwfile and leaving out this
     * peer.
     */
    private BBytes pickPeerForFile(HashSet<BBytes> peerwfile, BBytes networkid, Date then) {
        synchronized(CoreDB) {
            BBytes addpeer = null;

            BBytes me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();

            // Pick a peer based on their rank and number of files and posts.
            List<LocalSubscribe> nolst = CoreDB.getOrderedMostFilesMostPostsLastDate(networkid, then);

            LinkedList<BBytes> wfile = new LinkedList<BBytes>();
            for (LocalSubscribe n : nolst) {
                if (n.getSubscription() != null) {
                    BBytes npeerid = n.getSubscription().getSignature().getPeerIdentifier();
                    if (peerwfile.contains(npeerid) && !me.equals(npeerid)) {
                        wfile.add(npeerid);
                    }
                }
            }
            // Pick a peer to request a file from.
            if (wfile.size() > 0) {
                double rv = Random.nextDouble();
                rv = rv*rv;
                int idx = (int) ((double) wfile.size() * rv);
                idx = Math.min(idx, wfile.size()-1);
                addpeer = wfile.get(idx);
            }
            return addpeer;
        }
    }

    /**
     * Looks only at the head of the requested file queue. A connected peer recorded as holding
     * that file means no new link is needed. Otherwise the candidates are peers whose has-file
     * record says true, drawn through the look-back windows and then all dates; with no such peer
     * the result is null.
     */
    private BBytes getNewPeerForFiles(HashSet<BBytes> conpeers) {
        synchronized(CoreDB) {
            List<FileReference> flist = CoreDB.getOrderedFilesRequestedNotDispatched();
            if (flist.size() > 0) {
                boolean found = false;
                FileReference fr = flist.get(0);
                for (Iterator<BBytes> i = conpeers.iterator(); i.hasNext() && !found; ) {
                    BBytes conpeer = i.next();
                    PeerHasFile phf = CoreDB.getPeerHasFile(fr.getNetworkId(), conpeer, fr.getUnsignedDigest());
                    if (phf != null) {
                        if (phf.isPeerHasFile()) {
                            found = true;
                        }
                    }
                }
                if (!found) {
                    // Select a connection who supposedly has the file.
                    List<PeerHasFile> phfl = CoreDB.getPeersHaveFile(fr.getNetworkId(), fr.getUnsignedDigest());
                    HashSet<BBytes> peerwfile = new HashSet<BBytes>();
                    for (PeerHasFile phf : phfl) {
                        if (phf.isPeerHasFile()) {
                            peerwfile.add(phf.getPeerId());
                        }
                    }
                    BBytes addpeer = null;
                    Date now = Time.getTime();
                    // Pick a peer based on their rank and number of files and posts.
                    for (int cnt = 0;cnt < NumberTimeConnectedSteps && addpeer==null; cnt++) {
                        Date then = new Date(now.getTime() - ((cnt+1)*TimeConnectedSteps));
                        addpeer = pickPeerForFile(peerwfile,fr.getNetworkId(),then);
                    }
                    if (addpeer == null) {
                        // Pick a random file peer.
                        Date then = new Date(0);
                        addpeer = pickPeerForFile(peerwfile,fr.getNetworkId(),then);
                    }                    
                    return addpeer;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

            
    /**
     * Same draw as pickPeerForSubs, over the ordering from getOrderedMostPostsLastDate.
     */
    private BBytes pickPeerForPosts(BBytes networkid, Date then) {
        synchronized(CoreDB) {
            BBytes addpeer = null;
            List<LocalSubscribe> dlst = CoreDB.getOrderedMostPostsLastDate(networkid, then);
            List<LocalSubscribe> nlst = new LinkedList<LocalSubscribe>();
            BBytes meid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
            for (LocalSubscribe l : dlst) {
                if (l.getSubscription() != null) {
                    if (!l.getSubscription().getSignature().getPeerIdentifier().equals(meid)){
                        nlst.add(l);
                    }
                }
            }

            if (nlst.size() > 0) {
                double rv = Random.nextDouble();
                rv = rv*rv;
                int idx = (int) ((double) nlst.size() * rv);
                idx = Math.min(idx, nlst.size()-1);
                addpeer = nlst.get(idx).getSubscription().getSignature().getPeerIdentifier();
            }

            return addpeer;
        }
    }

    /**
     * Like getNewPeerForSubs, for the head of the requested post queue: a connected peer
     * subscribing to that network with an unset or expired RequestPostsTime makes a new link
     * unnecessary; otherwise pickPeerForPosts runs over the windows and then all dates.
     */
    private BBytes getNewPeerForPosts(HashSet<BBytes> conpeers) {
        synchronized(CoreDB) {
            Log.info("Pick peer for post update.");
            List<LocalSubscribe> plist = CoreDB.getOrderedPostsRequestedNotDispatched();
            Log.info("getOrderedPostsRequestedNotDispatched: " + plist.size());
            if (plist.size() > 0) {
                long oktime = Time.getTime().getTime() - ReRequestTime;
                boolean found = false;
                LocalSubscribe lna = plist.get(0);
                BBytes netid = lna.getSubscription().getNetworkID();
                BBytes peerid = lna.getSubscription().getSignature().getPeerIdentifier();
                Log.info("Trying to find a peer to request posts from peer: " + peerid.toString().substring(0, 10) + " network: " + netid.toString().substring(0, 10));
                for (Iterator<BBytes> i = conpeers.iterator(); i.hasNext() && !found; ) {
                    BBytes conpeer = i.next();
                    LocalSubscribe plna = CoreDB.getSubscription(netid, conpeer);
                    Log.info("Check if connected peer has auth to the network requesting: " + plna);
                    if (plna != null && plna.getSubscription().isSubscribe()) {
                        if ((plna.getRequestPostsTime() == null || plna.getRequestPostsTime().getTime()<oktime)) {
                            Log.info("Connected peer found!!!");
                            found = true;
                        }
                    }
                }
                if (!found) {
                    // pick a peer to connect to.
                    BBytes addpeer = null;
                    Date now = Time.getTime();
                    // Pick a peer based on the number of posts.
                    for (int cnt = 0;cnt < NumberTimeConnectedSteps && addpeer==null; cnt++) {
                        Date then = new Date(now.getTime() - ((cnt+1)*TimeConnectedSteps));
                        addpeer = pickPeerForPosts(netid, then);
                        Log.info("pickPeerForPosts: " + addpeer + " :: " + cnt);
                    }

                    if (addpeer == null) {
                        Date then = new Date(0);
                        addpeer = pickPeerForPosts(netid, then);
                        Log.info("pickPeerForPosts: " + addpeer + " FINAL");

                    }
                    return addpeer;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Like getNewPeerForPosts, for the head of the grant queue: a connected peer holding a grant
     * in the network with an unset or expired RequestAuthsTime suffices. The fallback candidates
     * come from pickPeerForPosts, that is, subscribers of the network ranked by its post ordering.
     */
    private BBytes getNewPeerForAuths(HashSet<BBytes> conpeers) {
        synchronized(CoreDB) {
            Log.info("Pick peer for auth update.");
            List<LocalNetworkAuthorization> plist = CoreDB.getOrderedNetworkAuthsRequestedNotDispatched();

            Log.info("getOrderedNetworkAuthsRequestedNotDispatched: " + plist.size());

            if (plist.size() > 0) {
                long oktime = Time.getTime().getTime() - ReRequestTime;
                boolean found = false;
                LocalNetworkAuthorization lna = plist.get(0);
                BBytes netid = lna.getNetworkAuthorization().getNetworkId();
                BBytes peerid = lna.getNetworkAuthorization().getPeerId();
                Log.info("Trying to find a peer to request auths from peer: " + peerid.toString().substring(0, 10) + " network: " + netid.toString().substring(0, 10));
                for (Iterator<BBytes> i = conpeers.iterator(); i.hasNext() && !found; ) {
                    BBytes conpeer = i.next();

                    LocalNetworkAuthorization plna = CoreDB.getNetworkAuth(netid, conpeer);
                    Log.info("Check if connected peer has auth to the network requesting: " + plna);
                    if (plna != null) {
                        if ((plna.getRequestAuthsTime() == null || plna.getRequestAuthsTime().getTime()<oktime)) {
                            Log.info("Connected peer found!!!");
                            found = true;
                        }
                    }
                }

                if (!found) {
                    // pick a peer to connect to.
                    BBytes addpeer = null;
                    Date now = Time.getTime();
                    // Pick a peer based on the number of posts.
                    for (int cnt = 0;cnt < NumberTimeConnectedSteps && addpeer==null; cnt++) {
                        Date then = new Date(now.getTime() - ((cnt+1)*TimeConnectedSteps));
                        addpeer = pickPeerForPosts(netid, then);
                        Log.info("pickPeerForPosts: " + addpeer + " :: " + cnt);
                    }

                    if (addpeer == null) {
                        Date then = new Date(0);
                        addpeer = pickPeerForPosts(netid, then);
                        Log.info("pickPeerForPosts: " + addpeer + " FINAL");

                    }
                    return addpeer;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Front-weighted draw, as in pickPeerForSubs, among peers from
     * getOrderedMostNetworksLastDate(then), excluding current links and this peer.
     */
    private BBytes pickPeerForNetwork(Set<BBytes> conpeers, Date then) {
        synchronized(CoreDB) {
            BBytes addpeer = null;
            List<LocalPeer> plst = CoreDB.getOrderedMostNetworksLastDate(then);
            List<BBytes> pplst = new LinkedList<BBytes>();

            BBytes myid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();

            for (LocalPeer lp : plst) {
                if (!conpeers.contains(lp.getPeer().getIdentity()) && !myid.equals(lp.getPeer().getIdentity())) {
                    pplst.add(lp.getPeer().getIdentity());
                }
            }

            if (pplst.size() > 0) {
                double rv = Random.nextDouble();
                rv = rv*rv;
                int idx = (int) ((double) pplst.size() * rv);
                idx = Math.min(idx, pplst.size()-1);
                addpeer = pplst.get(idx);
            }

            return addpeer;
        }
    }

    /**
     * Searches only while the link count is below MaxConnections and
     * getHighestPriorityNeteworkRequest reports some peer. That peer only opens the search; the
     * candidate comes from pickPeerForNetwork, since requestNetworks may ask any link about any
     * creator.
     */
    private BBytes getNewPeerForNetworks(HashSet<BBytes> conpeers) {
        if (conpeers.size() < MaxConnections) {
            synchronized(CoreDB) {
                LocalPeer lp = CoreDB.getHighestPriorityNeteworkRequest();
                if (lp != null) {
                    BBytes addpeer = null;
                    Date now = Time.getTime();
                    // Pick a peer based on the number of networks.
                    for (int cnt = 0;cnt < NumberTimeConnectedSteps && addpeer==null; cnt++) {
                        Date then = new Date(now.getTime() - ((cnt+1)*TimeConnectedSteps));
                        addpeer = pickPeerForNetwork(conpeers, then);
                    }
                    if (addpeer == null) {
                        Date then = new Date(0);
                        addpeer = pickPeerForNetwork(conpeers, then);
                    }

                    return addpeer;
                }
                return null;
           }
        } else {
            return null;
        }
    }

    // Random
    private BBytes pickPeerForPublicPosts(Set<BBytes> conpeers, Date then) {
        synchronized(CoreDB) {
            BBytes addpeer = null;
            List<LocalPeer> plst = CoreDB.getOrderedMostPublicPostsLastDate(then);
            List<BBytes> pplst = new LinkedList<BBytes>();
            BBytes myid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();

            for (LocalPeer lp : plst) {
                if (!conpeers.contains(lp.getPeer().getIdentity()) && !myid.equals(lp.getPeer().getIdentity())) {
                    pplst.add(lp.getPeer().getIdentity());
                }
            }

            if (pplst.size() > 0) {
                double rv = Random.nextDouble();
                rv = rv*rv;
                int idx = (int) ((double) pplst.size() * rv);
                idx = Math.min(idx, pplst.size()-1);
                addpeer = pplst.get(idx);
            }

            return addpeer;
        }
    }

    /**
     * Like getNewPeerForNetworks, opened by a pending public-post request and drawn through
     * pickPeerForPublicPosts.
     */
    private BBytes getNewPeerForPublicPosts(HashSet<BBytes> conpeers) {
        if (conpeers.size() < MaxConnections) {
            synchronized(CoreDB) {
                LocalPeer lp = CoreDB.getHighestPriorityPublicPostRequest();
                if (lp != null) {
                    Log.info("Highest priority public post request: " + lp.getPeer().getIdentity() + " rqst: " + lp.isRequestPublicPosts());
                    BBytes addpeer = null;
                    Date now = Time.getTime();
                    // Pick a peer based on the number of public posts.
                    for (int cnt = 0;cnt < NumberTimeConnectedSteps && addpeer==null; cnt++) {
                        Date then = new Date(now.getTime() - ((cnt+1)*TimeConnectedSteps));
                        addpeer = pickPeerForPublicPosts(conpeers, then);
                    }
                    if (addpeer == null) {
                        Date then = new Date(0);
                        addpeer = pickPeerForPublicPosts(conpeers, then);
                    }
                    return addpeer;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Counts both current links and peers already chosen this round against MaxConnections. The
     * peer with the top peer-list request is returned directly and its requestPeers flag cleared;
     * when a link to it is accepted, newConnection still asks for the list if its RequestPeersTime
     * is set. Example: MaxConnections 6 with 4 links and 2 chosen gives null.
     */
    private BBytes getNewPeerForPeers(HashSet<BBytes> conpeers, HashSet<BBytes> ncp) {
        Log.info("getNewPeerForPeers: " + conpeers.size());
        if (conpeers.size() + ncp.size() < MaxConnections) {
            synchronized(CoreDB) {
                LocalPeer lp = CoreDB.getHighestPriorityPeerRequest();
                if (lp != null) {
                    lp.setRequestPeers(false);
                    CoreDB.saveLocalPeer(lp);
                    return lp.getPeer().getIdentity();
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Refuses this peer's own id and peers with no stored record, otherwise returns whatever
     * Com.getComPeerInterface gives. It does not touch Connections; entries there are added only
     * in newConnection.
     */
    private ComPeerInterface connectToPeer(BBytes peer) {
        synchronized(CoreDB) {
            BBytes me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();
            if (!me.equals(peer)) {                
                LocalPeer lp = CoreDB.getPeer(peer);
                if (lp != null) {

                    return Com.getComPeerInterface(lp.getPeer());
                }
            }
            return null;
        }
    }


    /**
     * Releases requests dispatched longer than ReDispatchTime ago for files, networks, public
     * posts, grants and posts, so the pull helpers may send them again. Each list is walked in its
     * stored order and the walk stops at the first entry dispatched at or after the cutoff, which
     * requires the lists to come oldest first. Example: ReDispatchTime 300,000 ms and entries
     * dispatched 9, 6 and 4 minutes ago: the first two are released and the walk stops at the
     * third.
     */
    private void reDispatch() {
        synchronized (CoreDB) {
            long curtime = Time.getTime().getTime();
            long cuttime = curtime - getReDispatchTime();
            List<FileReference> l = CoreDB.getOrderedFilesRequestedAndDispatched();
            Log.info("Found files dispatched: " + l.size());
            for (FileReference r : l) {
                if (r.getUserRequestDispatchTime().getTime() >= cuttime) {
                    break;
                }
                r.setUserRequestDispatched(false);
                CoreDB.saveFileReference(r);
                Log.info("Re-dispatch file: " + r.getFile() + " offset: " + r.getOffset());
            }

            List<LocalPeer> lpl = CoreDB.getOrderedNetworksRequestedAndDispatched();
            Log.info("Found networks dispatched: " + lpl.size());
            for (LocalPeer lp : lpl) {
                if (lp.getRequestNetworksDispatchedTime().getTime() >= cuttime) {
                    break;
                }
                lp.setRequestNetworksDispatched(false);
                CoreDB.saveLocalPeer(lp);
            }

            lpl = CoreDB.getOrderedPublicPostsRequestedAndDispatched();
            Log.info("Found public posts dispatched: " + lpl.size());
            for (LocalPeer lp : lpl) {
                if (lp.getRequestPublicPostsDispatchedTime().getTime() >= cuttime) {
                    break;
                }
                lp.setRequestPublicPostsDispatched(false);
                CoreDB.saveLocalPeer(lp);
            }

            List<LocalNetworkAuthorization> lll = CoreDB.getOrderedNetworkAuthsRequestedAndDispatched();
            Log.info("Found network auths dispatched: " + lll.size());
            for (LocalNetworkAuthorization ll : lll) {
                if (ll.getRequestAuthsDispatchedTime().getTime() >= cuttime) {
                    break;
                }
                ll.setRequestAuthsDispatched(false);
                CoreDB.saveLocalNetworkAuth(ll);
            }

            List<LocalSubscribe> lls = CoreDB.getOrderedPostsRequestedAndDispatched();
            Log.info("Found posts dispatched: " + lls.size());
            for (LocalSubscribe ll : lls) {
                if (ll.getRequestPostsDispatchedTime().getTime() >= cuttime) {
                    break;
                }
                ll.setRequestPostsDispatched(false);
                CoreDB.saveLocalSubscription(ll);
            }
        }
    }

    public void printConnection() {
        long curtime = Time.getTime().getTime();
        synchronized (Connections) { 
            for (ComPeerInterface com : Connections.values()) {
            }
        }       
    }

    /**
     * True once the peer's LastConnectionTime is now or earlier; connectionClosed pushes that time
     * into the future. pid must name a stored peer.
     */
    private boolean canReConnectYet(BBytes pid) {

        LocalPeer lp = CoreDB.getPeer(pid);

        if (lp.getLastConnectionTime().compareTo(Time.getTime()) <= 0)  {
            return true;
        }
        return false;
    }

    /**
     * One maintenance round: reDispatch runs first so expired dispatches count as pending again,
     * then the link set is copied and each of seven pickers proposes at most one peer to connect
     * to. A proposal is kept only if its reconnect delay has passed, and the set drops repeats. If
     * links plus proposals exceed MaxConnections, one idle link with the oldest last request time
     * is closed per excess slot; busy links are not chosen, so fewer may close. Finally each
     * proposal goes to connectToPeer.
     */
    @Override
    public void process() {

        reDispatch();

        String me = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity().toString();
        Log.info("[" + me + "]");
        HashSet<BBytes> conpeers = new HashSet<BBytes>();
        HashSet<BBytes> newconpeers = new HashSet<BBytes>();

        synchronized(Connections) {
            conpeers.addAll(Connections.keySet());
        }


        BBytes newfilepeer = getNewPeerForFiles(conpeers);

        if (newfilepeer != null && canReConnectYet(newfilepeer)) {

            Log.info("New peer for files: " + newfilepeer);
            newconpeers.add(newfilepeer);
        }

        BBytes newpostpeer = getNewPeerForPosts(conpeers);
        if (newpostpeer != null && canReConnectYet(newpostpeer)) {
            Log.info("New peer for posts: " + newpostpeer);
            newconpeers.add(newpostpeer);
        }

        BBytes newauthpeer = getNewPeerForAuths(conpeers);
        if (newauthpeer != null && canReConnectYet(newauthpeer)) {
            Log.info("New peer for posts: " + newauthpeer);
            newconpeers.add(newauthpeer);
        }

        BBytes newnetpeer = getNewPeerForNetworks(conpeers);
        if (newnetpeer != null && canReConnectYet(newnetpeer)) {
            Log.info("New peer for networks: " + newnetpeer);
            newconpeers.add(newnetpeer);
        }

        BBytes newpubpeer = getNewPeerForPublicPosts(conpeers);
        if (newpubpeer != null && canReConnectYet(newpubpeer)) {
            Log.info("New peer for public posts: " + newpubpeer);
            newconpeers.add(newpubpeer);
        }

        // The peer-list picker runs after the others because it counts the proposals made so far
        // against MaxConnections.
        BBytes newpeerpeer = getNewPeerForPeers(conpeers,newconpeers);
        if (newpeerpeer != null && canReConnectYet(newpeerpeer)) {
            Log.info("New peer for peers: " + newpeerpeer);
            newconpeers.add(newpeerpeer);
        }


        // Peer for subscription updates.
        BBytes newsubpeer = getNewPeerForSubs(conpeers);
        if (newsubpeer != null && canReConnectYet(newsubpeer)) {
            Log.info("New peer for peers: " + newsubpeer);
            newconpeers.add(newsubpeer);
        }


        // Example: MaxConnections 4, 3 links and 3 proposals give 6, so the loop runs twice, each
        // time closing the idle link whose last request is oldest at that moment.
        int numconnects = conpeers.size() + newconpeers.size();
        // Make sure we are not connected to too many peers.
   
        while (numconnects > MaxConnections) {
            numconnects --;
            // Close the idle connection with the oldest last request.
            ComPeerInterface con = null;
            synchronized(Connections) {
                Date oldtime = null;
                for (Iterator<ComPeerInterface> i = Connections.values().iterator(); i.hasNext();) {
                    ComPeerInterface c = i.next();
                    if (!c.isBusy()) {
                        if (oldtime == null) {
                            con = c;
                            oldtime = con.getLastRequestTime();
                        } else {
                            // compareTo above 0 means the kept time is later than c's, so c has
                            // the older last request and becomes the candidate.
                            int rcomp = oldtime.compareTo(c.getLastRequestTime());
                            if (rcomp > 0) {
                                con = c;
                                oldtime = con.getLastRequestTime();
                            }
                        }
                    }
                }
            }
            if (con != null) {
                Log.info("Closing old connection because there are too many.");
                con.Close();
            }
        }

        for (BBytes b : newconpeers) {
            Log.info("Go connect to new peer: " + b);
            connectToPeer(b);
        }

    }

    /**
     * Forwards the ready signal to every link while holding the Connections lock.
     */
    @Override
    public void requestReady() {
        synchronized(Connections) {
            for (ComPeerInterface c : Connections.values()) {
                c.requestReady();
            }
        }
    }

    public File getTemplateDir() {
        return TemplateDir;
    }

    public void setTemplateDir(File templateDir) {
        this.TemplateDir = templateDir;
    }

    /**
     * Listeners are held by the event dispatcher, so setEventDispatcher must run first.
     */
    @Override
    public void addConnectionListeners(ConnectionUpdateInterface c) {
        Events.addConnectionListeners(c);
    }

    @Override
    public void setEventDispatcher(EventDispatcher e) {
        Events = e;
    }

    public long getReDispatchTime() {
        return ReDispatchTime;
    }

    public void setReDispatchTime(long reDispatchTime) {
        this.ReDispatchTime = reDispatchTime;
    }

    public long getReConnectTime() {
        return ReConnectTime;
    }

    public void setReConnectTime(long reConnectTime) {
        this.ReConnectTime = reConnectTime;
    }

    /**
     * Answers a peer's request for chains it has not yet been sent: for each grant the requester
     * holds whose counter is still 0, the chain of that grant and, when this peer holds a grant in
     * the same network, the chain of ours are added, and the counter is set to 1. This shares the
     * once-per-network marker with sendAuthChains, so whichever runs first sends the chains and
     * the other skips them. Chains of different networks are concatenated into one list.
     */
    @Override
    public List<NetworkAuthorization> requestMyNewNetworkAuths(BBytes requestingpeer)
    {
        synchronized(CoreDB) {
            List<NetworkAuthorization> r = new LinkedList<NetworkAuthorization>();

            BBytes meid = CoreDB.getMyPeerData().getPeer().getPeer().getIdentity();

            List<LocalNetworkAuthorization> alllist = CoreDB.getPeerNetworkAuths(requestingpeer);
            for (Iterator<LocalNetworkAuthorization> i= alllist.iterator(); i.hasNext();) {
                LocalNetworkAuthorization na = i.next();
                if (na.getNumberOfNewAuths() == 0) {
                    LocalNetworkAuthorization mya = CoreDB.getNetworkAuth(na.getNetworkAuthorization().getNetworkId(), meid);
                    List<NetworkAuthorization> achain = getAuthChain(na.getNetworkAuthorization());
                    r.addAll(achain);
                    if (mya != null) {
                        List<NetworkAuthorization> mchain =getAuthChain(mya.getNetworkAuthorization());
                        r.addAll(mchain);
                    }

                    na.setNumberOfNewAuths(1);

                    CoreDB.saveLocalNetworkAuth(na);
                }
            }
            return r;
        }
    }

    public long getReRequestTime() {
        return ReRequestTime;
    }

    public void setReRequestTime(long reRequestTime) {
        this.ReRequestTime = reRequestTime;
    }

    /**
     * Per-call limit for pull requests: the number of stored local peers divided by how many
     * ReRequestTime intervals fit in an hour, but never below MaxBatchRequests. Example:
     * ReRequestTime 600,000 ms fits 6 times, so 300 peers give 50. A ReRequestTime that is not
     * positive or exceeds one hour leaves the quotient at 0, and the floor applies.
     */
    public int getMaxBatchRequests() {
        long numpeers = 0;
        long numreq = 0;
        synchronized(CoreDB) {
            numpeers = CoreDB.getLocalPeers().size();
        }
        if (getReRequestTime() > 0) {
            long numberupdates = ((60*60*1000) / getReRequestTime());
            if (numberupdates > 0) {
                numreq = numpeers / numberupdates;
            }
        }
        return Math.max(MaxBatchRequests, (int) numreq);
    }

    public void setMaxBatchRequests(int maxBatchRequests) {
        this.MaxBatchRequests = maxBatchRequests;
    }

}
