/*
 * Builds field-by-field copies of the database and key objects, so the nested objects inside a
 * copy are new instances rather than shared with the original. Each method returns null for null
 * input. Otherwise it creates a new instance and fills it through setters from the source's
 * getters. Nested objects are copied by calling the matching clone method, so the chains run
 * MyPeerDataSO to KeySet and LocalPeer, LocalPeer to Peer, Peer to PublicKeySet and SignedDigest,
 * and the local wrappers to their Subscribe or NetworkAuthorization. Other values, such as keys,
 * byte strings and dates, are set as the getter returns them rather than rebuilt here.
 */
package org.aldenix.utilities;

import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.KeySet;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.PublicKeySetSigned;
import org.aldenix.security.SignedDigest;

// Deep copy classes
public class Cloning
{
  /**
   * Copies the digest, peer identifier and signature into a new SignedDigest. Every other clone
   * method that holds a signature goes through here, so a field added to SignedDigest must be
   * copied here as well.
   */
  public static SignedDigest cloneSignedDigest(SignedDigest sg)
  {
    SignedDigest nsg=null;

    if (sg!=null) {
      nsg=new SignedDigest();
      nsg.setDigest(sg.getDigest());
      nsg.setPeerIdentifier(sg.getPeerIdentifier());
      nsg.setSignature(sg.getSignature());
    }

    return nsg;
  }

  /**
   * The signature is rebuilt through cloneSignedDigest, so the copy's signature is its own object,
   * while the two public keys are set as returned.
   */
  public static PublicKeySetSigned clonePublicKeySetSigned(PublicKeySetSigned p)
  {
    PublicKeySetSigned np=null;
    if (p!=null) {
      np=new PublicKeySetSigned();
      np.setPublicEncryptionKey(p.getPublicEncryptionKey());
      np.setPublicSigningKey(p.getPublicSigningKey());
      np.setSignature(cloneSignedDigest(p.getSignature()));
    }

    return np;
  }

  /**
   * Copies only the two public keys; clonePeer and cloneKeySet call it for their nested key sets.
   */
  public static PublicKeySet clonePublicKeySet(PublicKeySet p)
  {
    PublicKeySet ps=null;
    if (p!=null) {
      ps=new PublicKeySet();
      ps.setPublicEncryptionKey(p.getPublicEncryptionKey());
      ps.setPublicSigningKey(p.getPublicSigningKey());
    }
    return ps;
  }

  /**
   * The peer keys and location signature are rebuilt through their clone methods; location,
   * nickname, introduction, update count, identity and RDate are set as returned.
   */
  public static Peer clonePeer(Peer p)
  {
    Peer np=null;
    if (p!=null) {
      np=new Peer();
      np.setLocation(p.getLocation());
      np.setNickname(p.getNickname());
      np.setIntroduction(p.getIntroduction());
      np.setUpdateCount(p.getUpdateCount());
      np.setPeerKeys(clonePublicKeySet(p.getPeerKeys()));
      np.setLocationSignature(cloneSignedDigest(p.getLocationSignature()));
      np.setIdentity(p.getIdentity());
      np.setRDate(p.getRDate());

    }
    return np;
  }

  /**
   * Rebuilds the wrapped Peer through clonePeer, then copies each connection, request, dispatch
   * and counter field of the local record. A null inner peer stays null because clonePeer returns
   * null for it.
   */
  public static LocalPeer cloneLocalPeer(LocalPeer lp)
  {
    LocalPeer l=null;
    if (lp!=null) {
      l=new LocalPeer();
      l.setPeer(clonePeer(lp.getPeer()));
      l.setLocalDate(lp.getLocalDate());
      l.setConnectionAttempts(lp.getConnectionAttempts());
      l.setSuccessfulConnectionAttempts(lp.getSuccessfulConnectionAttempts());
      l.setLastConnectionTime(lp.getLastConnectionTime());
      l.setRequests(lp.getRequests());
      l.setSuccessfulRequests(lp.getSuccessfulRequests());
      l.setLastSuccessRequest(lp.getLastSuccessRequest());
      l.setNumberOfNewPeers(lp.getNumberOfNewPeers());
      l.setLastNewPeer(lp.getLastNewPeer());
      l.setRequestPeers(lp.isRequestPeers());
      l.setRequestPeersTime(lp.getRequestPeersTime());
      l.setRequestPeersPriority(lp.getRequestPeersPriority());
      l.setNumberOfNewNetworks(lp.getNumberOfNewNetworks());
      l.setLastNewNetwork(lp.getLastNewNetwork());
      l.setRequestNetworks(lp.isRequestNetworks());
      l.setRequestNetworksTime(lp.getRequestNetworksTime());
      l.setRequestNetworksPriority(lp.getRequestNetworksPriority());
      l.setRequestNetworksDispatched(lp.isRequestNetworksDispatched());
      l.setRequestNetworksDispatchedTime(lp.getRequestNetworksDispatchedTime());
      l.setNumberOfNewPublicPosts(lp.getNumberOfNewPublicPosts());
      l.setLastNewPublicPost(lp.getLastNewPublicPost());
      l.setRequestPublicPosts(lp.isRequestPublicPosts());
      l.setRequestPublicPostsTime(lp.getRequestPublicPostsTime());
      l.setRequestPublicPostsPriority(lp.getRequestPublicPostsPriority());
      l.setRequestPublicPostsDispatched(lp.isRequestPublicPostsDispatched());
      l.setRequestPublicPostsDispatchedTime(lp.getRequestPublicPostsDispatchedTime());
      l.setLastPublicPostNumber(lp.getLastPublicPostNumber());
      l.setLastNetworkNumber(lp.getLastNetworkNumber());
      l.setPushRequested(lp.isPushRequested());
      l.setReceivedFromPeer(lp.getReceivedFromPeer());
    }
    return l;
  }

  /**
   * The copy gets only the unsigned digest from the source.
   */
  public static FileReference cloneFileReference(FileReference fr)
  {
    FileReference n=null;

    if (fr!=null) {
      n=new FileReference();
      n.setUnsignedDigest(fr.getUnsignedDigest());
    }
    return n;
  }

  /**
   * Only the signed digest is rebuilt. The other values, including the file reference digest, are
   * set as returned, so if they are mutable objects the copy and the original refer to the same
   * ones.
   */
  public static Post clonePost(Post p)
  {
    Post np=null;
    if (p!=null) {
      np=new Post();
      np.setFileReferenceDigest(p.getFileReferenceDigest());
      np.setMessage(p.getMessage());
      np.setPosterHasFile(p.isPosterHasFile());
      np.setPostNumber(p.getPostNumber());
      np.setNetworkId(p.getNetworkId());
      np.setSignedDigest(cloneSignedDigest(p.getSignedDigest()));
      np.setRDate(p.getRDate());
    }
    return np;
  }

  /**
   * Same pattern as clonePost without the file fields: the signature is rebuilt and message,
   * network id, post number and RDate pass through.
   */
  public static PublicPost clonePublicPost(PublicPost p)
  {
    PublicPost np=null;
    if (p!=null) {
      np=new PublicPost();
      np.setMessage(p.getMessage());
      np.setNetworkId(p.getNetworkId());
      np.setPostNumber(p.getPostNumber());
      np.setSignature(cloneSignedDigest(p.getSignature()));
      np.setRDate(p.getRDate());
    }
    return np;
  }

  /**
   * Rebuilds the network's signature; description, network number, title and RDate are set as
   * returned.
   */
  public static Network cloneNetwork(Network n)
  {
    Network nn=null;
    if (n!=null) {
      nn=new Network();
      nn.setDescription(n.getDescription());
      nn.setNetworkNumber(n.getNetworkNumber());
      nn.setSignature(cloneSignedDigest(n.getSignature()));
      nn.setTitle(n.getTitle());
      nn.setRDate(n.getRDate());
    }
    return nn;
  }

  /**
   * Rebuilds the signature; network id, peer id, signature number, sign authority and RDate are
   * set as returned.
   */
  public static NetworkAuthorization cloneNetworkAuthorization(NetworkAuthorization n)
  {
    NetworkAuthorization nn=null;
    if (n!=null) {
      nn=new NetworkAuthorization();
      nn.setNetworkId(n.getNetworkId());
      nn.setPeerId(n.getPeerId());
      nn.setSignature(cloneSignedDigest(n.getSignature()));
      nn.setSignatureNumber(n.getSignatureNumber());
      nn.setSignAuthority(n.getSignAuthority());
      nn.setRDate(n.getRDate());
    }
    return nn;
  }

  /**
   * Has no nested objects to rebuild, so every value, including the digest, is set directly from
   * the source.
   */
  public static PeerHasFile clonePeerHasFile(PeerHasFile p)
  {
    PeerHasFile np=null;
    if (p!=null) {
      np=new PeerHasFile();
      np.setDigest(p.getDigest());
      np.setLastMessage(p.getLastMessage());
      np.setNetworkId(p.getNetworkId());
      np.setPeerHasFile(p.isPeerHasFile());
      np.setPeerId(p.getPeerId());
    }
    return np;
  }

  /**
   * Copies the local request and dispatch bookkeeping and rebuilds the wrapped authorization with
   * cloneNetworkAuthorization, which in turn rebuilds its signature.
   */
  public static LocalNetworkAuthorization cloneLocalNetworkAuthorization(LocalNetworkAuthorization l)
  {
    LocalNetworkAuthorization lna=null;
    if (l!=null) {
      lna=new LocalNetworkAuthorization();
      lna.setLastNetworkAuthNumber(l.getLastNetworkAuthNumber());
      lna.setLastNewAuths(l.getLastNewAuths());
      lna.setLocalDate(l.getLocalDate());
      lna.setNumberOfNewAuths(l.getNumberOfNewAuths());
      lna.setPushRequested(l.isPushRequested());
      lna.setReceivedFromPeer(l.getReceivedFromPeer());
      lna.setRequestAuths(l.isRequestAuths());
      lna.setRequestAuthsDispatched(l.isRequestAuthsDispatched());
      lna.setRequestAuthsDispatchedTime(l.getRequestAuthsDispatchedTime());
      lna.setRequestAuthsPriority(l.getRequestAuthsPriority());
      lna.setRequestAuthsTime(l.getRequestAuthsTime());
      lna.setNetworkAuthorization(cloneNetworkAuthorization(l.getNetworkAuthorization()));
    }
    return lna;
  }


  /**
   * Rebuilds the signature and carries over network id, RDate, sub number and the subscribe flag.
   */
  public static Subscribe cloneSubscribe(Subscribe s)
  {
    Subscribe ns=null;
    if (s!=null) {
      ns=new Subscribe();
      ns.setNetworkID(s.getNetworkID());
      ns.setRDate(s.getRDate());
      ns.setSignature(cloneSignedDigest(s.getSignature()));
      ns.setSubNumber(s.getSubNumber());
      ns.setSubscribe(s.isSubscribe());
    }

    return ns;
  }

  /**
   * Copies the local bookkeeping, including post and subscription request state, the bad marking
   * and the rank, and rebuilds the wrapped subscription with cloneSubscribe.
   */
  public static LocalSubscribe cloneLocalSubscribe(LocalSubscribe l)
  {
    LocalSubscribe lna=null;
    if (l!=null) {
      lna=new LocalSubscribe();
      lna.setCreator(l.getCreator());
      lna.setLastNewFile(l.getLastNewFile());
      lna.setLastNewPost(l.getLastNewPost());
      lna.setLastNewSubs(l.getLastNewSubs());
      lna.setLastPostNumber(l.getLastPostNumber());
      lna.setLocalDate(l.getLocalDate());
      lna.setMarkedBad(l.isMarkedBad());
      lna.setMarkedBadDate(l.getMarkedBadDate());
      lna.setNetworkName(l.getNetworkName());
      lna.setNumberOfFiles(l.getNumberOfFiles());
      lna.setNumberOfNewPosts(l.getNumberOfNewPosts());
      lna.setNumberOfNewSubs(l.getNumberOfNewSubs());
      lna.setPeerRank(l.getPeerRank());
      lna.setPushRequested(l.isPushRequested());
      lna.setReceivedFromPeer(l.getReceivedFromPeer());
      lna.setRequestPosts(l.isRequestPosts());
      lna.setRequestPostsDispatched(l.isRequestPostsDispatched());
      lna.setRequestPostsDispatchedTime(l.getRequestPostsDispatchedTime());
      lna.setRequestPostsPriority(l.getRequestPostsPriority());
      lna.setRequestPostsTime(l.getRequestPostsTime());
      lna.setRequestSubs(l.isRequestSubs());
      lna.setRequestSubsDispatched(l.isRequestSubsDispatched());
      lna.setRequestSubsDispatchedTime(l.getRequestSubsDispatchedTime());
      lna.setRequestSubsPriority(l.getRequestSubsPriority());
      lna.setRequestSubsTime(l.getRequestSubsTime());
      lna.setSubscription(cloneSubscribe(l.getSubscription()));
    }
    return lna;
  }


  /**
   * The private keys are set as returned and the embedded public key set is rebuilt with
   * clonePublicKeySet.
   */
  public static KeySet cloneKeySet(KeySet k)
  {
    KeySet n=null;
    if (k!=null) {
      n=new KeySet();
      n.setPrivateEncryptionKey(k.getPrivateEncryptionKey());
      n.setPrivateSigningKey(k.getPrivateSigningKey());
      n.setPublicKeySet(clonePublicKeySet(k.getPublicKeySet()));
    }
    return n;
  }

  /**
   * Top of the deepest chain: the key set goes through cloneKeySet and the local peer through
   * cloneLocalPeer, which reaches clonePeer, clonePublicKeySet and cloneSignedDigest.
   */
  public static MyPeerDataSO cloneMyPeerDataSO(MyPeerDataSO m)
  {
    MyPeerDataSO n=null;
    if (m!=null) {
      n=new MyPeerDataSO();
      n.setKeySet(cloneKeySet(m.getKeySet()));
      n.setPeer(cloneLocalPeer(m.getPeer()));
    }
    return n;
  }

}
