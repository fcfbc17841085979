package org.aldenix.db;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

public class DataBaseCoreImplH2 implements DataBaseCoreInterface {

  private ConnectionPool Pool;

  /**
   * Subclass that remembers which NetworkHoles row it was loaded from, so later save and delete
   * calls can address that row.
   */
  public class NetworkHolesExt extends NetworkHoles {
    private long id; // the ID from table NetworkHoles, NOT the peer ID

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }

  }

  /**
   * Same as NetworkHolesExt, for the PublicPostHoles table.
   */
  public class PublicPostHolesExt extends PublicPostHoles {
    private long id; // the ID from table PublicPostHoles, NOT the peer ID

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }

  }

  /**
   * Takes a RS and makes a LocalPeer object.
   */
  private LocalPeer getLocalPeerRS(ResultSet rs) throws SQLException {
    // Column names must match those returned by the three getHighestPriority statements. The Peer
    // is attached to the LocalPeer first and filled in below through the same reference.
    Peer p = new Peer();
    LocalPeer lp = new LocalPeer();
    lp.setPeer(p);
    lp.setLocalDate(rsDate(rs, "LOCALDATE"));
    lp.setConnectionAttempts(rs.getLong("CONNECTIONATTEMPTS"));
    lp.setSuccessfulConnectionAttempts(rs.getLong("SUCCESSFULCONNECTIONATTEMPTS"));

    lp.setLastConnectionTime(rsDate(rs, "LASTCONNECTIONTIME"));
    lp.setRequests(rs.getLong("REQUESTS"));
    lp.setSuccessfulRequests(rs.getLong("SUCCESSFULREQUESTS"));
    lp.setLastSuccessRequest(rsDate(rs, "LASTSUCCESSREQUEST"));
    lp.setNumberOfNewPeers(rs.getLong("NUMBEROFNEWPEERS"));
    lp.setLastNewPeer(rsDate(rs, "LASTNEWPEER"));
    lp.setRequestPeers(rs.getBoolean("REQUESTPEERS"));

    lp.setRequestPeersTime(rsDate(rs, "REQUESTPEERSTIME"));

    lp.setRequestPeersPriority(rs.getLong("REQUESTPEERSPRIORITY"));

    lp.setNumberOfNewNetworks(rs.getLong("NUMBEROFNEWNETWORKS"));
    lp.setLastNewNetwork(rsDate(rs, "LASTNEWNETWORK"));
    lp.setRequestNetworks(rs.getBoolean("REQUESTNETWORKS"));

    lp.setRequestNetworksTime(rsDate(rs, "REQUESTNETWORKSTIME"));
    lp.setRequestNetworksPriority(rs.getLong("REQUESTNETWORKSPRIORITY"));
    lp.setRequestNetworksDispatched(rs.getBoolean("REQUESTNETWORKSDISPATCHED"));

    lp.setRequestNetworksDispatchedTime(rsDate(rs, "REQUESTNETWORKSDISPATCHEDTIME"));

    lp.setNumberOfNewPublicPosts(rs.getLong("NUMBEROFNEWPUBLICPOSTS"));
    lp.setLastNewPublicPost(rsDate(rs, "LASTNEWPUBLICPOST"));
    lp.setRequestPublicPosts(rs.getBoolean("REQUESTPUBLICPOSTS"));

    lp.setRequestPublicPostsTime(rsDate(rs, "REQUESTPUBLICPOSTSTIME"));
    lp.setRequestPublicPostsPriority(rs.getLong("REQUESTPUBLICPOSTSPRIORITY"));

    lp.setRequestPublicPostsDispatched(rs.getBoolean("REQUESTPUBLICPOSTSDISPATCHED"));

    lp.setRequestPublicPostsDispatchedTime(rsDate(rs, "REQUESTPUBLICPOSTSDISPATCHEDTIME"));

    lp.setLastPublicPostNumber(rs.getLong("LASTPUBLICPOSTNUMBER"));
    lp.setLastNetworkNumber(rs.getLong("LASTNETWORKNUMBER"));
    lp.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
    lp.setReceivedFromPeer(rsBBytes(rs, "RECEIVEDFROMPEER"));
    lp.setRank(rs.getInt("RANK"));

    p.setIdentity(rsBBytes(rs, "IDENTITY"));
    p.setRDate(rsDate(rs, "RDATE"));

    // new BigInteger(byte[]) reads the column as big-endian two's complement, so the stored bytes
    // must be in that form. For example, a leading 0x00 keeps a modulus whose top bit is set
    // positive. A NULL column gives a null array and a NullPointerException here, and an empty one
    // gives a NumberFormatException.
    BigInteger signexp = new BigInteger(rs.getBytes("SIGNEXP"));
    BigInteger signmod = new BigInteger(rs.getBytes("SIGNMOD"));

    // false marks these as public key parameters, not private ones.
    RSAKeyParameters signpub = new RSAKeyParameters(false, signmod, signexp);

    BigInteger encexp = new BigInteger(rs.getBytes("ENCEXP"));
    BigInteger encmod = new BigInteger(rs.getBytes("ENCMOD"));

    RSAKeyParameters encpub = new RSAKeyParameters(false, encmod, encexp);
    p.setPeerKeys(new PublicKeySet());
    p.getPeerKeys().setPublicSigningKey(signpub);
    p.getPeerKeys().setPublicEncryptionKey(encpub);

    BBytes dig = rsBBytes(rs, "DIGEST");
    BBytes pident = rsBBytes(rs, "SEERIDENTIFIER");
    BBytes sig = rsBBytes(rs, "SIGNATURE");
    SignedDigest sg = new SignedDigest();
    sg.setDigest(dig);
    sg.setPeerIdentifier(pident);
    sg.setSignature(sig);
    p.setLocationSignature(sg);
    p.setLocation(rs.getString("LOCATION"));
    p.setUpdateCount(rs.getLong("UPDATECOUNT"));
    p.setNickname(rs.getString("NICKNAME"));
    p.setIntroduction(rs.getString("INTRODUCTION"));

    return lp;
  }

  @Override
  public void deletePeer(Peer p, boolean poststoo) {
    try {
      // Failures are printed and swallowed, so the caller gets no sign that the delete did not
      // happen.
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("deletePeer");
      s.setBytes(1, getBytes(p.getIdentity()));
      s.executeUpdate();
      Pool.done(Con);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void deleteReferencelessPosts(Date olderthan) {
  }

  @Override
  public void deletePublicPosts(Date olderthan) {
  }

  @Override
  public LocalPeer getHighestPriorityNeteworkRequest() {
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getHighestPriorityNeteworkRequest");
      ResultSet rs = s.executeQuery();
      LocalPeer lp = null;

      // Only the first row is mapped and any further rows are ignored. With no row, or after any
      // exception, the result is null, so callers cannot tell the two cases apart.
      if (rs.next()) {
        lp = getLocalPeerRS(rs);
      }
      Pool.done(Con);
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public List<NetworkHoles> getPeerNetworkHoles(BBytes peerid) {
    List<NetworkHoles> r = new LinkedList<>();
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getPeerNetworkHoles");
      s.setBytes(1, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      // If an exception occurs, the rows read so far stay in r and are returned. A partial list
      // and a complete one look the same to the caller.
      while (rs.next()) {
        NetworkHolesExt enh = new NetworkHolesExt();
        enh.setId(rs.getLong("ID"));
        enh.setPeerId(rsBBytes(rs, "PEERID"));
        enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
        enh.setLastNumber(rs.getLong("LASTNUMBER"));
        r.add(enh);
      }
      Pool.done(Con);
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  @Override
  public void saveNetworkHoles(NetworkHoles nh) {
    try {
      // An Ext instance carries the table row ID, so it was read from the database before. A plain
      // NetworkHoles has no ID yet and goes through the three-parameter statement. An Ext goes
      // through the statement that takes the stored row ID as parameter 1.
      if (!(nh instanceof NetworkHolesExt)) {
        ConnectionStatements Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("saveNetworkHoles0");
        s.setBytes(1, getBytes(nh.getPeerId()));
        s.setLong(2, nh.getFirstNumber());
        s.setLong(3, nh.getLastNumber());
        s.execute();
        Pool.done(Con);
      } else {
        NetworkHolesExt enh = (NetworkHolesExt) nh;
        ConnectionStatements Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("saveNetworkHoles1");
        s.setLong(1, enh.getId());
        s.setBytes(2, getBytes(enh.getPeerId()));
        s.setLong(3, enh.getFirstNumber());
        s.setLong(4, enh.getLastNumber());
        s.execute();
        Pool.done(Con);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void deleteNetworkHoles(NetworkHoles nh) {
    // Only objects read back through getPeerNetworkHoles carry the row ID this delete is keyed on.
    // A plain NetworkHoles is therefore rejected with an unchecked exception rather than silently
    // ignored.
    if (!(nh instanceof NetworkHolesExt)) {
      throw new RuntimeException("You can't delete NetworkHoles that aren't saved yet.");
    } else {
      NetworkHolesExt enh = (NetworkHolesExt) nh;
      try {
        ConnectionStatements Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("deleteNetworkHoles");
        s.setLong(1, enh.getId());
        s.executeUpdate();
        Pool.done(Con);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  @Override
  public LocalPeer getHighestPriorityPublicPostRequest() {
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getHighestPriorityPublicPostRequest");
      ResultSet rs = s.executeQuery();
      LocalPeer lp = null;

      if (rs.next()) {
        lp = getLocalPeerRS(rs);
      }
      Pool.done(Con);
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public List<PublicPostHoles> getPublicPostHoles(BBytes peerid) {
    List<PublicPostHoles> r = new LinkedList<>();
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getPublicPostHoles0");
      s.setBytes(1, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        PublicPostHolesExt phe = new PublicPostHolesExt();
        phe.setId(rs.getLong("ID"));
        phe.setPeerId(rsBBytes(rs, "PEERID"));
        phe.setFirstNumber(rs.getLong("FIRSTNUMBER"));
        phe.setLastNumber(rs.getLong("LASTNUMBER"));
        r.add(phe);
      }
      Pool.done(Con);
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  @Override
  public void savePublicPostHoles(PublicPostHoles nh) {
    try {
      // Same split as in saveNetworkHoles. Plain objects use the statement without an ID, and Ext
      // objects use the one whose first parameter is the stored row ID.
      if (!(nh instanceof PublicPostHolesExt)) {
        ConnectionStatements Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("savePublicPostHoles0");
        s.setBytes(1, getBytes(nh.getPeerId()));
        s.setLong(2, nh.getFirstNumber());
        s.setLong(3, nh.getLastNumber());
        s.execute();
        Pool.done(Con);
      } else {
        PublicPostHolesExt enh = (PublicPostHolesExt) nh;
        ConnectionStatements Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("savePublicPostHoles1");
        s.setLong(1, enh.getId());
        s.setBytes(2, getBytes(enh.getPeerId()));
        s.setLong(3, enh.getFirstNumber());
        s.setLong(4, enh.getLastNumber());
        s.execute();
        Pool.done(Con);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void deletePublicPostHoles(PublicPostHoles nh) {
    // Deletion is by row ID, which only PublicPostHolesExt carries.
    if (!(nh instanceof PublicPostHolesExt)) {
      throw new RuntimeException("You can't delete PublicPostHoles that aren't saved yet.");
    } else {
      PublicPostHolesExt enh = (PublicPostHolesExt) nh;
      try {
        ConnectionStatements Con = Pool.getCon();
        PreparedStatement s = Con.getStatement("deletePublicPostHoles");
        s.setLong(1, enh.getId());
        s.executeUpdate();
        Pool.done(Con);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public LocalPublicPost getLocalPublicPost(BBytes dig) {
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getLocalPublicPost0");
      s.setBytes(1, getBytes(dig));
      ResultSet rs = s.executeQuery();
      LocalPublicPost lp = null;

      if (rs.next()) {
        lp = getLocalPublicPostRS(rs);
      }
      Pool.done(Con);
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public LocalPublicPost getLocalPublicPost(BBytes peerid, long postid) {
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getLocalPublicPost1");
      s.setBytes(1, getBytes(peerid));
      s.setLong(2, postid);
      ResultSet rs = s.executeQuery();
      LocalPublicPost lp = null;

      if (rs.next()) {
        lp = getLocalPublicPostRS(rs);
      }
      Pool.done(Con);
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public LocalPeer getHighestPriorityPeerRequest() {
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getHighestPriorityPeerRequest");
      ResultSet rs = s.executeQuery();
      LocalPeer lp = null;

      if (rs.next()) {
        lp = getLocalPeerRS(rs);
      }
      Pool.done(Con);
      return lp;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public LocalNetworkAuthorization getNetworkAuth(BBytes networkid, BBytes peerid) {
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getNetworkAuth");
      // The peer ID is bound first and the network ID second, the reverse of the argument order.
      // The binding order follows the placeholders of the prepared statement, not the method
      // signature.
      s.setBytes(1, getBytes(peerid));
      s.setBytes(2, getBytes(networkid));
      ResultSet rs = s.executeQuery();
      LocalNetworkAuthorization ln = null;
      if (rs.next()) {
        ln = getLocalNetAuthRS(rs);
      }
      Pool.done(Con);
      return ln;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }

  @Override
  public List<LocalNetworkAuthorization> getNetworkAuths(BBytes networkid) {
    List<LocalNetworkAuthorization> r = new LinkedList<>();
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getNetworkAuths");
      s.setBytes(1, getBytes(networkid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        r.add(getLocalNetAuthRS(rs));
      }
      Pool.done(Con);
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  @Override
  public List<LocalNetworkAuthorization> getPeerNetworkAuths(BBytes peerid) {
    List<LocalNetworkAuthorization> r = new LinkedList<>();
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getPeerNetworkAuths");
      s.setBytes(1, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        r.add(getLocalNetAuthRS(rs));
      }
      Pool.done(Con);
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  @Override
  public List<LocalNetworkAuthorization> getNetworkAuthsSignedBy(BBytes networkid, BBytes peerid) {
    List<LocalNetworkAuthorization> r = new LinkedList<>();
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("getNetworkAuthsSignedBy");
      // Here the network ID is bound first, unlike in getNetworkAuth.
      s.setBytes(1, getBytes(networkid));
      s.setBytes(2, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        r.add(getLocalNetAuthRS(rs));
      }
      Pool.done(Con);
      return r;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  @Override
  public synchronized void saveLocalNetworkAuth(LocalNetworkAuthorization auth) {
    try {
      ConnectionStatements Con = Pool.getCon();
      PreparedStatement s = Con.getStatement("saveLocalNetworkAuth");

      // The 22 parameters are positional and must stay in the order of the statement's
      // placeholders. The method is synchronized on this object, so two saves through this
      // instance never interleave.
      s.setTimestamp(1, getSqlDate(auth.getLocalDate()));
      s.setLong(2, auth.getNumberOfNewAuths());
      s.setTimestamp(3, getSqlDate(auth.getLastNewAuths()));
      s.setBoolean(4, auth.isRequestAuths());
      s.setTimestamp(5, getSqlDate(auth.getRequestAuthsTime()));
      s.setLong(6, auth.getRequestAuthsPriority());
      s.setBoolean(7, auth.isRequestAuthsDispatched());
      s.setTimestamp(8, getSqlDate(auth.getRequestAuthsDispatchedTime()));
      s.setLong(9, auth.getLastNetworkAuthNumber());
      s.setBoolean(10, auth.isPushRequested());
      s.setBytes(11, getBytes(auth.getReceivedFromPeer()));
      s.setString(12, auth.getNetworkTitle());
      s.setString(13, auth.getPeerNickSig());
      s.setString(14, auth.getSignerNickSig());
      s.setBytes(15, getBytes(auth.getNetworkAuthorization().getPeerId()));
      s.setBytes(16, getBytes(auth.getNetworkAuthorization().getNetworkId()));
      s.setLong(17, auth.getNetworkAuthorization().getSignatureNumber());
      s.setInt(18, auth.getNetworkAuthorization().getSignAuthority());
      s.setBytes(19, getBytes(auth.getNetworkAuthorization().getSignature().getDigest()));
      s.setBytes(20, getBytes(auth.getNetworkAuthorization().getSignature().getPeerIdentifier()));
      s.setBytes(21, getBytes(auth.getNetworkAuthorization().getSignature().getSignature()));
      // RDate may be null, in which case it is bound as an explicit SQL NULL of type TIMESTAMP.
      if (auth.getNetworkAuthorization().getRDate() == null)
        s.setNull(22, Types.TIMESTAMP);
      else
        s.setTimestamp(22, getSqlDate(auth.getNetworkAuthorization().getRDate()));
      s.execute();

      Pool.done(Con);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Mirrors getLocalPeerRS for network authorizations. Column names must match what the select
   * statements return.
   */
  private LocalNetworkAuthorization getLocalNetAuthRS(ResultSet rs) throws SQLException {
    NetworkAuthorization a = new NetworkAuthorization();
    LocalNetworkAuthorization la = new LocalNetworkAuthorization();
    // The SignedDigest and NetworkAuthorization are linked into la first and filled afterwards.
    // Because they are the same objects, the values set below are visible through la.
    SignedDigest sg = new SignedDigest();
    a.setSignature(sg);
    la.setNetworkAuthorization(a);

    la.setLocalDate(rsDate(rs, "LOCALDATE"));
    la.setNumberOfNewAuths(rs.getLong("NUMBEROFNEWAUTHS"));
    la.setLastNewAuths(rsDate(rs, "LASTNEWAUTHS"));
    la.setRequestAuths(rs.getBoolean("REQUESTAUTHS"));
    la.setRequestAuthsTime(rsDate(rs, "REQUESTAUTHSTIME"));
    la.setRequestAuthsPriority(rs.getLong("REQUESTAUTHSPRIORITY"));
    la.setRequestAuthsDispatched(rs.getBoolean("REQUESTAUTHSDISPATCHED"));
    la.setRequestAuthsDispatchedTime(rsDate(rs, "REQUESTAUTHSDISPATCHEDTIME"));
    la.setLastNetworkAuthNumber(rs.getLong("LASTNETWORKAUTHNUMBER"));
    la.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
    la.setReceivedFromPeer(rsBBytes(rs, "RECEIVEDFROMPEER"));
    la.setNetworkTitle(rs.getString("NETWORKTITLE"));
    la.setPeerNickSig(rs.getString("PEERNICKSIG"));
    la.setSignerNickSig(rs.getString("SIGNERNICKSIG"));

    a.setPeerId(rsBBytes(rs, "PEERID"));
    a.setNetworkId(rsBBytes(rs, "NETWORKID"));
    a.setSignatureNumber(rs.getLong("SIGNATURENUMBER"));
    a.setSignAuthority(rs.getInt("SIGNAUTHORITY"));
    a.setRDate(rsDate(rs, "RDATE"));

    sg.setDigest(rsBBytes(rs, "DIGEST"));
    sg.setPeerIdentifier(rsBBytes(rs, "SEERIDENTIFIER"));
    sg.setSignature(rsBBytes(rs, "SIGNATURE"));

    return la;
  }
}
