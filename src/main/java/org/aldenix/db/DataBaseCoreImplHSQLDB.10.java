/*
 * Stores and reads peer-to-peer network records in an HSQLDB database over JDBC: local network
 * authorizations, numbered hole ranges for authorizations and posts, networks and public posts.
 * Each method borrows a Connection from the shared pool, runs one prepared statement built from a
 * fixed SQL string, maps the rows into domain objects and hands the connection back. Every query
 * on LOCALNETWORKAUTHORIZATION feeds the same row mapper, so all of them must select the columns
 * that mapper reads. Hole ranges are written with one MERGE that updates by row ID or inserts, and
 * only the Ext subclasses carry that ID, so a hole must be read back before it can be updated in
 * place or deleted. Database errors are printed and swallowed, and read methods then return
 * whatever they had collected.
 */
package org.aldenix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PublicPost;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

/**
 * Apart from the shared static limit, the only state is the connection pool, so calls interact
 * only through the database and the connections they borrow.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {

  /**
   * Appended as the LIMIT of every list query when its SQL string is built, so a change takes
   * effect on the next call. With 10000, a query matching 12000 rows returns at most 10000 of
   * them.
   */
  public static int                        LIMIT_ALL_QUERIES      = 10000;

  /**
   * Every database method takes a Connection with getCon and gives it back with done.
   */
  private ConnectionPoolHSQLDB Pool;

  // NetworkAuthHoles together with the ID of its database row.
  public class NetworkAuthHolesExt extends NetworkAuthHoles {
    /**
     * Row ID read from NETWORKAUTHHOLES; saveNetworkAuthHoles sends 0 here for objects that were
     * never read from the table.
     */
    private long id;

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }

  }

  // PostHoles together with the ID of its database row.
  public class PostHolesExt extends PostHoles {
    /**
     * Row ID read from POSTHOLES; savePostHoles sends 0 here for objects that were never read from
     * the table.
     */
    private long id;

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }

  }
  /**
   * Maps the current row of a LOCALNETWORKAUTHORIZATION query into a LocalNetworkAuthorization
   * that wraps a NetworkAuthorization, which in turn holds a SignedDigest. Columns are read by
   * name, so the caller's SELECT order does not matter, but every name read here must be in its
   * SELECT list or the read throws SQLException.
   */
  private LocalNetworkAuthorization getLocalNetAuthRS(ResultSet rs) throws SQLException {
    // The three objects are linked before any column is read, so the later setters on a and sg
    // fill the same objects that la returns.
    NetworkAuthorization a = new NetworkAuthorization();
    LocalNetworkAuthorization la = new LocalNetworkAuthorization();
    SignedDigest sg = new SignedDigest();
    a.setSignature(sg);
    la.setNetworkAuthorization(a);
    la.setLocalDate(rsDate(rs,"LOCALDATE"));
    // For SQL NULL, JDBC getBoolean yields false and getLong yields 0, so absent flags and
    // counters read as false and 0.
    la.setMarkedBad(rs.getBoolean("MARKEDBAD"));
    la.setMarkedBadDate(rsDate(rs,"MARKEDMADDATE"));
    la.setNumberOfNewPosts(rs.getLong("NUMBEROFNEWPOSTS"));
    la.setLastNewPost(rsDate(rs,"LASTNEWPOST"));
    la.setRequestPosts(rs.getBoolean("REQUESTPOSTS"));
    la.setRequestPostsTime(rsDate(rs,"REQUESTPOSTSTIME"));
    la.setRequestPostsPriority(rs.getLong("REQUESTPOSTSPRIORITY"));
    la.setRequestPostsDispatched(rs.getBoolean("REQUESTPOSTSDISPATCHED"));
    la.setRequestPostsDispatchedTime(rsDate(rs,"REQUESTPOSTSDISPATCHEDTIME"));
    la.setLastPostNumber(rs.getLong("LASTPOSTNUMBER"));
    la.setNumberOfNewAuths(rs.getLong("NUMBEROFNEWAUTHS"));
    la.setLastNewAuths(rsDate(rs,"LASTNEWAUTHS"));
    la.setRequestAuths(rs.getBoolean("REQUESTAUTHS"));
    la.setRequestAuthsTime(rsDate(rs,"REQUESTAUTHSTIME"));
    la.setRequestAuthsPriority(rs.getLong("REQUESTAUTHSPRIORITY"));
    la.setRequestAuthsDispatched(rs.getBoolean("REQUESTAUTHSDISPATCHED"));
    la.setRequestAuthsDispatchedTime(rsDate(rs,"REQUESTAUTHSDISPATCHEDTIME"));
    la.setLastNetworkAuthNumber(rs.getLong("LASTNETWORKAUTHNUMBER"));
    la.setNumberOfFiles(rs.getLong("NUMBEROFFILES"));
    la.setLastNewFile(rsDate(rs,"LASTNEWFILE"));
    la.setPeerRank(rs.getLong("PEERRANK"));
    la.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
    la.setReceivedFromPeer(rsBBytes(rs,"RECEIVEDFROMPEER"));
    la.setNetworkTitle(rs.getString("NETWORKTITLE"));
    la.setPeerNickSig(rs.getString("PEERNICKSIG"));
    la.setSignerNickSig(rs.getString("SIGNERNICKSIG"));
    // Identity and signing fields of the wrapped authorization, separate from the local
    // bookkeeping fields set on la above.
    a.setPeerId(rsBBytes(rs,"PEERID"));
    a.setNetworkId(rsBBytes(rs,"NETWORKID"));
    a.setSignatureNumber(rs.getLong("SIGNATURENUMBER"));
    a.setSignAuthority(rs.getInt("SIGNAUTHORITY"));
    a.setRDate(rsDate(rs,"RDATE"));
    // The signature block is filled last, through the sg reference already attached to a.
    sg.setDigest(rsBBytes(rs,"DIGEST"));
    sg.setPeerIdentifier(rsBBytes(rs,"SEERIDENTIFIER"));
    sg.setSignature(rsBBytes(rs,"SIGNATURE"));
    return la;
  }
  /**
   * Returns authorization rows with a pending, undispatched request for authorizations, highest
   * REQUESTAUTHSPRIORITY first; priorities 5, 9 and 1 come back in the order 9, 5, 1.
   */
  @Override
  public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedNotDispatched() {
    List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
    try {

      // Taken before the inner try, so the finally below returns exactly this connection even when
      // the query fails.
      Connection Con = Pool.getCon();
      try {
      // Selects every column that getLocalNetAuthRS reads, filtered on the two auth request flags,
      // with the shared row limit appended last.
      PreparedStatement s =
          Con.prepareStatement(new StringBuilder("SELECT ")
                  .append("LOCALDATE                    ,")
                  .append("MARKEDBAD                    ,")
                  .append("MARKEDMADDATE                ,")
                  .append("NUMBEROFNEWPOSTS             ,")
                  .append("LASTNEWPOST                  ,")
                  .append("REQUESTPOSTS                 ,")
                  .append("REQUESTPOSTSTIME             ,")
                  .append("REQUESTPOSTSPRIORITY         ,")
                  .append("REQUESTPOSTSDISPATCHED       ,")
                  .append("REQUESTPOSTSDISPATCHEDTIME   ,")
                  .append("LASTPOSTNUMBER               ,")
                  .append("NUMBEROFNEWAUTHS             ,")
                  .append("LASTNEWAUTHS                 ,")
                  .append("REQUESTAUTHS                 ,")
                  .append("REQUESTAUTHSTIME             ,")
                  .append("REQUESTAUTHSPRIORITY         ,")
                  .append("REQUESTAUTHSDISPATCHED       ,")
                  .append("REQUESTAUTHSDISPATCHEDTIME   ,")
                  .append("LASTNETWORKAUTHNUMBER        ,")
                  .append("NUMBEROFFILES                ,")
                  .append("LASTNEWFILE                  ,")
                  .append("PEERRANK                     ,")
                  .append("PUSHREQUESTED                ,")
                  .append("RECEIVEDFROMPEER             ,")
                  .append("NETWORKTITLE                 ,")
                  .append("PEERNICKSIG                  ,")
                  .append("SIGNERNICKSIG                ,")
                  .append("PEERID                       ,")
                  .append("NETWORKID                    ,")
                  .append("SIGNATURENUMBER              ,")
                  .append("SIGNAUTHORITY                ,")
                  .append("DIGEST                       ,")
                  .append("SEERIDENTIFIER               ,")
                  .append("SIGNATURE                    ,")
                  .append("RDATE                         ")
                  .append("FROM LOCALNETWORKAUTHORIZATION ")
                  .append("WHERE REQUESTAUTHS = TRUE ")
                  .append("AND REQUESTAUTHSDISPATCHED = FALSE ")
                  .append("ORDER BY REQUESTAUTHSPRIORITY DESC LIMIT ")
                  .append(DataBaseCoreImplHSQLDB.LIMIT_ALL_QUERIES).toString());

      ResultSet rs = s.executeQuery();
      // Each row becomes a fresh LocalNetworkAuthorization; with no matching rows the loop is
      // skipped and the empty list is returned.
      while (rs.next()) {

        r.add(getLocalNetAuthRS(rs));
      }
      rs.close();
      s.close();
      // Returning from inside the try still runs the finally, so the connection goes back to the
      // pool before the caller gets the list.
      return r;
      } finally {
        // The connection is handed back to the pool on every path.
        Pool.done(Con);
      }

    } catch (Exception e) {
      // Any failure, including one from getCon, ends here; the stack trace is printed and nothing
      // is rethrown.
      e.printStackTrace();
    }
    // After a failure r holds only the rows added before it, so an empty result does not tell a
    // failed query from one with no matches.
    return r;
  }

  /**
   * Writes a range of authorization numbers with a single MERGE keyed on row ID: a
   * NetworkAuthHolesExt read from the table updates its row, anything else is inserted as a new
   * row.
   */
  @Override
  public void saveNetworkAuthHoles(NetworkAuthHoles h) {
    NetworkAuthHolesExt enh = null;
    // A plain NetworkAuthHoles is copied into a local Ext wrapper with ID 0; that wrapper is
    // dropped after the call, so the caller's object stays without an ID and cannot be passed to
    // deleteNetworkAuthHoles.
    if (!(h instanceof NetworkAuthHolesExt)) {
      enh = new NetworkAuthHolesExt();
      enh.setId(0);
      enh.setFirstNumber(h.getFirstNumber());
      enh.setLastNumber(h.getLastNumber());
      enh.setPeerId(h.getPeerId());
      enh.setNetworkId(h.getNetworkId());
    } else {
      enh = (NetworkAuthHolesExt) h;
    }

    // The ON clause compares the given ID with existing IDs. On a match only FIRSTNUMBER and
    // LASTNUMBER change, and PEERID and NETWORKID keep their stored values. Without a match a row
    // is inserted with NULL in the ID column, so the given ID is never written.
    final String Q =
        new StringBuilder("MERGE INTO NETWORKAUTHHOLES USING ( VALUES CAST(? AS BIGINT         ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         )  ) AS I( ")
            .append("ID                      , ")
            .append("PEERID                  , ")
            .append("NETWORKID               , ")
            .append("FIRSTNUMBER             , ")
            .append("LASTNUMBER                ")
            .append(") ON ( NETWORKAUTHHOLES.ID      = I.ID ) ")
            .append("WHEN MATCHED THEN UPDATE SET ")
            .append("NETWORKAUTHHOLES.FIRSTNUMBER  = I.FIRSTNUMBER , ")
            .append("NETWORKAUTHHOLES.LASTNUMBER   = I.LASTNUMBER    ")
            .append("WHEN NOT MATCHED THEN INSERT (")
            .append("ID                      , ")
            .append("PEERID                  , ")
            .append("NETWORKID               , ")
            .append("FIRSTNUMBER             , ")
            .append("LASTNUMBER                ")
            .append(") VALUES ( ")
            .append("NULL                    , ")
            .append("I.PEERID                , ")
            .append("I.NETWORKID             , ")
            .append("I.FIRSTNUMBER           , ")
            .append("I.LASTNUMBER              ")
            .append(")").toString();

    try {
      Connection Con = Pool.getCon();
      try {
      PreparedStatement s = Con.prepareStatement(Q);
      try {

      // Parameters are bound in the order of the VALUES list: ID, PEERID, NETWORKID, FIRSTNUMBER,
      // LASTNUMBER.
      s.setLong(1, enh.getId());
      s.setBytes(2, getBytes(enh.getPeerId()));
      s.setBytes(3, getBytes(enh.getNetworkId()));
      s.setLong(4, enh.getFirstNumber());
      s.setLong(5, enh.getLastNumber());
      // The inner finally closes the statement and the outer one returns the connection, so both
      // are released even when execute throws.
      s.execute();
      } finally {
        s.close();
      }
      } finally {
        Pool.done(Con);
      }
    } catch (SQLException e) {
      // Only SQLException is caught here; any other exception thrown inside the try reaches the
      // caller after the finally blocks have run.
      e.printStackTrace();
    }

  }

  /**
   * Removes the row whose ID an Ext object carries, which is available only on objects returned by
   * getPeerNetworkAuthHoles.
   */
  @Override
  public void deleteNetworkAuthHoles(NetworkAuthHoles h) {
    // Fails before touching the database, because a plain NetworkAuthHoles has no row ID to match.
    if (!(h instanceof NetworkAuthHolesExt)) {
      throw new RuntimeException("You can't delete NetworkAuthHoles that aren't saved yet.");
    }
    NetworkAuthHolesExt enh = (NetworkAuthHolesExt) h;

    try {
      Connection Con = Pool.getCon();
      // An ID with no matching row deletes nothing and raises no error, because executeUpdate's
      // count is not checked.
      PreparedStatement s = Con.prepareStatement("DELETE FROM NETWORKAUTHHOLES WHERE ID = ? ");

      s.setLong(1, enh.getId());
      s.executeUpdate();
      s.close();
      Pool.done(Con);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Lists every authorization hole stored for one network and peer, as NetworkAuthHolesExt objects
   * that carry their row ID and can be saved back or deleted.
   */
  @Override
  public List<NetworkAuthHoles> getPeerNetworkAuthHoles(BBytes networkid, BBytes peerid) {
    List<NetworkAuthHoles> r = new LinkedList<NetworkAuthHoles>();
    try {

      Connection Con = Pool.getCon();
      PreparedStatement s =
          Con.prepareStatement("SELECT "
              + "ID          , "
              + "PEERID      , "
              + "NETWORKID   , "
              + "FIRSTNUMBER , "
              + "LASTNUMBER    "
              + "FROM NETWORKAUTHHOLES "
              + "WHERE NETWORKID = ? AND PEERID = ?");
      // Bound in the order of the WHERE clause: network ID first, then peer ID.
      s.setBytes(1, getBytes(networkid));
      s.setBytes(2, getBytes(peerid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        // Each row gets a new Ext object, so the ID read here is what later ties a save or delete
        // to this same row.
        NetworkAuthHolesExt enh = new NetworkAuthHolesExt();
        enh.setId(rs.getLong("ID"));
        enh.setPeerId(rsBBytes(rs,"PEERID"));
        enh.setNetworkId(rsBBytes(rs,"NETWORKID"));
        enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
        enh.setLastNumber(rs.getLong("LASTNUMBER"));
        r.add(enh);
      }
      rs.close();
      s.close();
      Pool.done(Con);
      return r;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Same as getOrderedNetworkAuthsRequestedNotDispatched, but for pending, undispatched post
   * requests ordered by REQUESTPOSTSPRIORITY, highest first.
   */
  @Override
  public List<LocalNetworkAuthorization> getOrderedPostsRequestedNotDispatched() {
    List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
    try {

      Connection Con = Pool.getCon();
      PreparedStatement s =
          Con.prepareStatement(new StringBuilder("SELECT ")
                  .append("LOCALDATE                    ,")
                  .append("MARKEDBAD                    ,")
                  .append("MARKEDMADDATE                ,")
                  .append("NUMBEROFNEWPOSTS             ,")
                  .append("LASTNEWPOST                  ,")
                  .append("REQUESTPOSTS                 ,")
                  .append("REQUESTPOSTSTIME             ,")
                  .append("REQUESTPOSTSPRIORITY         ,")
                  .append("REQUESTPOSTSDISPATCHED       ,")
                  .append("REQUESTPOSTSDISPATCHEDTIME   ,")
                  .append("LASTPOSTNUMBER               ,")
                  .append("NUMBEROFNEWAUTHS             ,")
                  .append("LASTNEWAUTHS                 ,")
                  .append("REQUESTAUTHS                 ,")
                  .append("REQUESTAUTHSTIME             ,")
                  .append("REQUESTAUTHSPRIORITY         ,")
                  .append("REQUESTAUTHSDISPATCHED       ,")
                  .append("REQUESTAUTHSDISPATCHEDTIME   ,")
                  .append("LASTNETWORKAUTHNUMBER        ,")
                  .append("NUMBEROFFILES                ,")
                  .append("LASTNEWFILE                  ,")
                  .append("PEERRANK                     ,")
                  .append("PUSHREQUESTED                ,")
                  .append("RECEIVEDFROMPEER             ,")
                  .append("NETWORKTITLE                 ,")
                  .append("PEERNICKSIG                  ,")
                  .append("SIGNERNICKSIG                ,")
                  .append("PEERID                       ,")
                  .append("NETWORKID                    ,")
                  .append("SIGNATURENUMBER              ,")
                  .append("SIGNAUTHORITY                ,")
                  .append("DIGEST                       ,")
                  .append("SEERIDENTIFIER               ,")
                  .append("SIGNATURE                    ,")
                  .append("RDATE                         ")
                  .append("FROM LOCALNETWORKAUTHORIZATION ")
                  .append("WHERE REQUESTPOSTS = TRUE ")
                  .append("AND REQUESTPOSTSDISPATCHED = FALSE ")
                  .append("ORDER BY REQUESTPOSTSPRIORITY DESC LIMIT ")
                  .append(DataBaseCoreImplHSQLDB.LIMIT_ALL_QUERIES).toString());
      // Rows go through the same mapper, which is why the SELECT above lists the same columns as
      // the auth-request query.
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        r.add(getLocalNetAuthRS(rs));
      }
      rs.close();
      s.close();
      Pool.done(Con);
      return r;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Same MERGE upsert as saveNetworkAuthHoles, applied to POSTHOLES: a PostHolesExt updates its
   * row by ID, anything else is inserted as a new row.
   */
  @Override
  public void savePostHoles(PostHoles ph) {
    PostHolesExt enh = null;
    if (!(ph instanceof PostHolesExt)) {
      enh = new PostHolesExt();
      enh.setId(0);
      enh.setFirstNumber(ph.getFirstNumber());
      enh.setLastNumber(ph.getLastNumber());
      enh.setPeerId(ph.getPeerId());
      enh.setNetworkId(ph.getNetworkId());
    } else {
      enh = (PostHolesExt) ph;
    }
    // As for NETWORKAUTHHOLES, a match updates only FIRSTNUMBER and LASTNUMBER, and an insert puts
    // NULL in the ID column rather than the given ID.
    final String Q =
        new StringBuilder("MERGE INTO POSTHOLES USING ( VALUES CAST(? AS BIGINT         ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         )  ) AS I( ")
            .append("ID                      , ")
            .append("PEERID                  , ")
            .append("NETWORKID               , ")
            .append("FIRSTNUMBER             , ")
            .append("LASTNUMBER                ")
            .append(") ON ( POSTHOLES.ID      = I.ID ) ")
            .append("WHEN MATCHED THEN UPDATE SET ")
            .append("POSTHOLES.FIRSTNUMBER  = I.FIRSTNUMBER , ")
            .append("POSTHOLES.LASTNUMBER   = I.LASTNUMBER    ")
            .append("WHEN NOT MATCHED THEN INSERT (")
            .append("ID                      , ")
            .append("PEERID                  , ")
            .append("NETWORKID               , ")
            .append("FIRSTNUMBER             , ")
            .append("LASTNUMBER                ")
            .append(") VALUES ( ")
            .append("NULL                    , ")
            .append("I.PEERID                , ")
            .append("I.NETWORKID             , ")
            .append("I.FIRSTNUMBER           , ")
            .append("I.LASTNUMBER              ")
            .append(")").toString();
    try {
      Connection Con = Pool.getCon();
      try {
      PreparedStatement s = Con.prepareStatement(Q);
      try {

      // Bound in the VALUES order, where ID is 0 for an object that was never read from POSTHOLES.
      s.setLong(1, enh.getId());
      s.setBytes(2, getBytes(enh.getPeerId()));
      s.setBytes(3, getBytes(enh.getNetworkId()));
      s.setLong(4, enh.getFirstNumber());
      s.setLong(5, enh.getLastNumber());
      s.execute();
      } finally {
        s.close();
      }
      } finally {
        Pool.done(Con);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

  }

  /**
   * Removes one POSTHOLES row by the ID of a PostHolesExt obtained from getPostHoles; any other
   * PostHoles is rejected before the database is used.
   */
  @Override
  public void deletePostHoles(PostHoles h) {
    if (!(h instanceof PostHolesExt)) {
      throw new RuntimeException("You can't delete NetworkHoles that aren't saved yet.");
    }
    PostHolesExt enh = (PostHolesExt) h;
    try {
      Connection Con = Pool.getCon();
      PreparedStatement s = Con.prepareStatement("DELETE FROM POSTHOLES WHERE ID = ? ");

      s.setLong(1, enh.getId());
      s.executeUpdate();
      s.close();
      Pool.done(Con);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lists every post hole for one peer and network as PostHolesExt objects with their row IDs,
   * ready for savePostHoles or deletePostHoles.
   */
  @Override
  public List<PostHoles> getPostHoles(BBytes networkid, BBytes peerid) {
    List<PostHoles> r = new LinkedList<PostHoles>();
    try {

      Connection Con = Pool.getCon();
      try {
      PreparedStatement s =
          Con.prepareStatement("SELECT "
              + "ID          , "
              + "PEERID      , "
              + "NETWORKID      , "
              + "FIRSTNUMBER , "
              + "LASTNUMBER    "
              + "FROM POSTHOLES "
              + "WHERE PEERID = ? AND NETWORKID = ?");
      try {
      // This WHERE clause names PEERID first, so the peer ID is bound to the first parameter, the
      // reverse of getPeerNetworkAuthHoles.
      s.setBytes(1, getBytes(peerid));
      s.setBytes(2, getBytes(networkid));
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        PostHolesExt enh = new PostHolesExt();
        enh.setId(rs.getLong("ID"));
        enh.setPeerId(rsBBytes(rs,"PEERID"));
        enh.setNetworkId(rsBBytes(rs,"NETWORKID"));
        enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
        enh.setLastNumber(rs.getLong("LASTNUMBER"));
        r.add(enh);
      }
      } finally {
        // The statement is closed in its own finally before the connection goes back to the pool.
        s.close();
      }
      return r;
      } finally {
        Pool.done(Con);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Returns the networks of one peer whose NETWORKNUMBER lies in the inclusive range fromnum to
   * tonum; with 3 and 5 that is numbers 3, 4 and 5, and with fromnum above tonum nothing matches.
   */
  @Override
  public List<Network> getNetworks(BBytes peerid, long fromnum, long tonum) {
    List<Network> r = new LinkedList<Network>();
    try {

      Connection Con = Pool.getCon();
      // There is no ORDER BY, so the row order, and which rows fall inside the LIMIT, are left to
      // the database.
      PreparedStatement s =
          Con.prepareStatement(new StringBuilder("SELECT ")
                  .append("LOCALDATE         ,")
                  .append("PUSHREQUESTED     ,")
                  .append("RECEIVEDFROMPEER  ,")
                  .append("CREATOR           ,")
                  .append("AUTHORIZED        ,")
                  .append("AUTHORIZATION     ,")
                  .append("TITLE             ,")
                  .append("DESCRIPTION       ,")
                  .append("NETWORKNUMBER     ,")
                  .append("DIGEST            ,")
                  .append("SEERIDENTIFIER    ,")
                  .append("SIGNATURE         ,")
                  .append("RDATE             ,")
                  .append("PEERRANK           ")
                  .append("FROM LOCALNETWORK ")
                  .append("WHERE SEERIDENTIFIER = ? AND NETWORKNUMBER >= ? AND NETWORKNUMBER <= ? LIMIT ")
                  .append(DataBaseCoreImplHSQLDB.LIMIT_ALL_QUERIES).toString());

      s.setBytes(1, getBytes(peerid));
      s.setLong(2, fromnum);
      s.setLong(3, tonum);

      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        // Each row is mapped by getLocalNetworkRS and only its Network part is kept.
        r.add(getLocalNetworkRS(rs).getNetwork());
      }
      rs.close();
      s.close();
      Pool.done(Con);
      return r;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Returns the public posts of one peer with POSTNUMBER in the inclusive range fromnum to tonum,
   * in no guaranteed order and capped by the shared limit.
   */
  @Override
  public List<PublicPost> getPublicPosts(BBytes peerid, long fromnum, long tonum) {
    List<PublicPost> r = new LinkedList<PublicPost>();
    try {

      Connection Con = Pool.getCon();
      PreparedStatement s =
          Con.prepareStatement(new StringBuilder("SELECT ")
                  .append("LOCALDATE         , ")
                  .append("PRIVATEMESSAGE    , ")
                  .append("DECODEDMESSAGE    , ")
                  .append("PUSHREQUSTED      , ")
                  .append("RECEIVEDFROMPEER  , ")
                  .append("CREATOR           , ")
                  .append("TOPEER            , ")
                  .append("NETWORKTITLE      , ")
                  .append("NETWORKID         , ")
                  .append("ENCMESSAGE        , ")
                  .append("ENCRYPTED         , ")
                  .append("POSTNUMBER        , ")
                  .append("DIGEST            , ")
                  .append("SEERIDENTIFIER    , ")
                  .append("SIGNATURE         , ")
                  .append("RDATE             , ")
                  .append("PEERRANK            ")
                  .append("FROM LOCALPUBLICPOST ")
                  .append("WHERE SEERIDENTIFIER = ? AND POSTNUMBER >= ? AND POSTNUMBER <= ? LIMIT ")
                  .append(DataBaseCoreImplHSQLDB.LIMIT_ALL_QUERIES).toString());
      s.setBytes(1, getBytes(peerid));
      s.setLong(2, fromnum);
      s.setLong(3, tonum);

      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        // Each row is mapped by getLocalPublicPostRS and only its PublicPost part is kept.
        r.add(getLocalPublicPostRS(rs).getPublicPost());
      }
      rs.close();
      s.close();
      Pool.done(Con);
      return r;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Returns the authorizations stored for one peer and network whose SIGNATURENUMBER lies in the
   * inclusive range fromnum to tonum; fromnum 10 and tonum 12 return numbers 10, 11 and 12 where
   * present.
   */
  @Override
  public List<NetworkAuthorization> getNetworkAuthorizations(BBytes peerid, BBytes netid, long fromnum, long tonum) {
    List<NetworkAuthorization> r = new LinkedList<NetworkAuthorization>();
    try {

      Connection Con = Pool.getCon();
      try {
      // Selects the full column set because rows go through getLocalNetAuthRS, even though only
      // the NetworkAuthorization part is returned.
      PreparedStatement s =
          Con.prepareStatement(new StringBuilder("SELECT ")
                  .append("LOCALDATE                    ,")
                  .append("MARKEDBAD                    ,")
                  .append("MARKEDMADDATE                ,")
                  .append("NUMBEROFNEWPOSTS             ,")
                  .append("LASTNEWPOST                  ,")
                  .append("REQUESTPOSTS                 ,")
                  .append("REQUESTPOSTSTIME             ,")
                  .append("REQUESTPOSTSPRIORITY         ,")
                  .append("REQUESTPOSTSDISPATCHED       ,")
                  .append("REQUESTPOSTSDISPATCHEDTIME   ,")
                  .append("LASTPOSTNUMBER               ,")
                  .append("NUMBEROFNEWAUTHS             ,")
                  .append("LASTNEWAUTHS                 ,")
                  .append("REQUESTAUTHS                 ,")
                  .append("REQUESTAUTHSTIME             ,")
                  .append("REQUESTAUTHSPRIORITY         ,")
                  .append("REQUESTAUTHSDISPATCHED       ,")
                  .append("REQUESTAUTHSDISPATCHEDTIME   ,")
                  .append("LASTNETWORKAUTHNUMBER        ,")
                  .append("NUMBEROFFILES                ,")
                  .append("LASTNEWFILE                  ,")
                  .append("PEERRANK                     ,")
                  .append("PUSHREQUESTED                ,")
                  .append("RECEIVEDFROMPEER             ,")
                  .append("NETWORKTITLE                 ,")
                  .append("PEERNICKSIG                  ,")
                  .append("SIGNERNICKSIG                ,")
                  .append("PEERID                       ,")
                  .append("NETWORKID                    ,")
                  .append("SIGNATURENUMBER              ,")
                  .append("SIGNAUTHORITY                ,")
                  .append("DIGEST                       ,")
                  .append("SEERIDENTIFIER               ,")
                  .append("SIGNATURE                    ,")
                  .append("RDATE                         ")
                  .append("FROM LOCALNETWORKAUTHORIZATION ")
                  .append("WHERE SEERIDENTIFIER = ? AND ")
                  .append("NETWORKID = ? AND ")
                  .append("SIGNATURENUMBER >= ? AND ")
                  .append("SIGNATURENUMBER <= ? LIMIT ")
                  .append(DataBaseCoreImplHSQLDB.LIMIT_ALL_QUERIES).toString());
      try {
      // Bound in WHERE order: peer ID, network ID, then the lower and upper signature numbers.
      s.setBytes(1, getBytes(peerid));
      s.setBytes(2, getBytes(netid));
      s.setLong(3, fromnum);
      s.setLong(4, tonum);
      ResultSet rs = s.executeQuery();
      while (rs.next()) {
        // The LocalNetworkAuthorization wrapper is dropped and its wrapped authorization with
        // signature is kept.
        r.add(getLocalNetAuthRS(rs).getNetworkAuthorization());
      }
      } finally {
        s.close();
      }
      // The inner finally closes the statement and the outer one returns the connection before the
      // list reaches the caller.
      return r;
      } finally {
        Pool.done(Con);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    // On failure the list may hold some rows, or none, so callers cannot tell a partial read from
    // a complete one.
    return r;
  }

}
