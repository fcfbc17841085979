/*
 * Stores and loads posts, local networks and local public posts in an HSQLDB database over pooled
 * JDBC connections, and passes saved networks and public posts to a Lucene indexer. Each public
 * method borrows a connection from Pool, prepares one statement, and maps rows to or from the
 * domain objects through the private mappers. Most of them return the connection through release
 * in a finally block. The two save methods use MERGE keyed on DIGEST, so saving the same signed
 * digest twice updates the existing row instead of adding a second one. Errors are printed and
 * swallowed: reads return null or a possibly partial list, and saves return silently, so callers
 * cannot tell a failure from an empty result.
 */
package org.aldenix.db;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PublicPost;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

/**
 * Implements DataBaseCoreInterface on top of HSQLDB. It keeps no per-call state beyond the two
 * collaborators below, so each method stands alone apart from the rows it reads or writes.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {
    /**
     * Receives each network and public post after its MERGE has run without an exception. It is
     * not called on the read paths.
     */
    private DataBaseLuceneIndexer Indexer;
    /**
     * Source of connections for every method. Each connection taken with getCon must go back
     * through Pool.done, either directly or via release, once the statement is finished.
     */
    private ConnectionPoolHSQLDB Pool;

    /**
     * Loads one PostMessage by numeric ID, or returns null when no row matches or any exception
     * occurs. The ID is bound as a parameter rather than concatenated into the SQL.
     */
    private PostMessage getPostMessage(long id) {
        try {
            Connection Con = Pool.getCon();

            // The columns selected here must include every name read below. ResultSet lookups by
            // label fail at run time for a column that is not in this list.
            PreparedStatement s = Con.prepareStatement("SELECT REF0          ,REF1          ,REF2          ,USETEMPLATE   ,BOOL0         ,BOOL1         ,BOOL2         ,BOOL3         ,BOOL4         ,BOOL5         ,BOOL6         ,BOOL7         ,BOOL8         ,BOOL9         ,NUM0          ,NUM1          ,NUM2          ,NUM3          ,NUM4          ,NUM5          ,NUM6          ,NUM7          ,NUM8          ,NUM9          ,DOUBLE0       ,DOUBLE1       ,DOUBLE2       ,DOUBLE3       ,DOUBLE4       ,DOUBLE5       ,DOUBLE6       ,DOUBLE7       ,DOUBLE8       ,DOUBLE9       ,STRING0       ,STRING1       ,STRING2       ,STRING3       ,STRING4       ,STRING5       ,STRING6       ,STRING7       ,SUBJECT       ,FILENAME      ,COMMENT        FROM POSTMESSAGE WHERE ID = ?");
            s.setLong(1,id);

            ResultSet rs = s.executeQuery();
            // At most one row is expected for an ID, so only the first row is mapped and any
            // further rows are ignored.
            if(rs.next()) {
                PostMessage pm = new PostMessage();

                // Reference columns are wrapped in BBytes only when non-null. A SQL NULL therefore
                // leaves the PostMessage's default in place instead of producing an empty wrapper.
                byte[] b = rs.getBytes("REF0");
                if(b != null) pm.setRef0(new BBytes(b));
                b = rs.getBytes("REF1");
                if(b != null) pm.setRef1(new BBytes(b));
                b = rs.getBytes("REF2");
                if(b != null) pm.setRef2(new BBytes(b));
                b = rs.getBytes("USETEMPLATE");
                if(b != null) pm.setUseTemplate(new BBytes(b));

                // By the JDBC contract, getBoolean, getLong and getDouble return false, 0 and 0.0
                // for SQL NULL. A null flag or number is therefore indistinguishable from a stored
                // false or zero.
                pm.setBool0(rs.getBoolean("BOOL0"));
                pm.setBool1(rs.getBoolean("BOOL1"));
                pm.setBool2(rs.getBoolean("BOOL2"));
                pm.setBool3(rs.getBoolean("BOOL3"));
                pm.setBool4(rs.getBoolean("BOOL4"));
                pm.setBool5(rs.getBoolean("BOOL5"));
                pm.setBool6(rs.getBoolean("BOOL6"));
                pm.setBool7(rs.getBoolean("BOOL7"));
                pm.setBool8(rs.getBoolean("BOOL8"));
                pm.setBool9(rs.getBoolean("BOOL9"));

                pm.setNum0(rs.getLong("NUM0"));
                pm.setNum1(rs.getLong("NUM1"));
                pm.setNum2(rs.getLong("NUM2"));
                pm.setNum3(rs.getLong("NUM3"));
                pm.setNum4(rs.getLong("NUM4"));
                pm.setNum5(rs.getLong("NUM5"));
                pm.setNum6(rs.getLong("NUM6"));
                pm.setNum7(rs.getLong("NUM7"));
                pm.setNum8(rs.getLong("NUM8"));
                pm.setNum9(rs.getLong("NUM9"));

                pm.setDouble0(rs.getDouble("DOUBLE0"));
                pm.setDouble1(rs.getDouble("DOUBLE1"));
                pm.setDouble2(rs.getDouble("DOUBLE2"));
                pm.setDouble3(rs.getDouble("DOUBLE3"));
                pm.setDouble4(rs.getDouble("DOUBLE4"));
                pm.setDouble5(rs.getDouble("DOUBLE5"));
                pm.setDouble6(rs.getDouble("DOUBLE6"));
                pm.setDouble7(rs.getDouble("DOUBLE7"));
                pm.setDouble8(rs.getDouble("DOUBLE8"));
                pm.setDouble9(rs.getDouble("DOUBLE9"));

                pm.setString0(rs.getString("STRING0"));
                pm.setString1(rs.getString("STRING1"));
                pm.setString2(rs.getString("STRING2"));
                pm.setString3(rs.getString("STRING3"));
                pm.setString4(rs.getString("STRING4"));
                pm.setString5(rs.getString("STRING5"));
                pm.setString6(rs.getString("STRING6"));
                pm.setString7(rs.getString("STRING7"));

                pm.setSubject(rs.getString("SUBJECT"));
                pm.setFileName(rs.getString("FILENAME"));
                pm.setComment(rs.getString("COMMENT"));

                // Closing happens before the early return so that the found-row path also hands
                // the connection back to the pool.
                rs.close();
                s.close();
                Pool.done(Con);

                return pm;
            }

            // This is the no-row path, reached when the ID does not exist. It releases the same
            // resources as the found-row path and then falls through to return null.
            rs.close();
            s.close();
            Pool.done(Con);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns up to max local posts, newest LOCALDATE first. Rows are mapped one by one by
     * getLocalPostFromRS, and an empty list comes back when nothing matches or the query fails.
     */
    public List<LocalPost> getPosts(int max) {
        List<LocalPost> r = new LinkedList<>();
        Connection Con = null;
        PreparedStatement ps = null;
        try {
            Con = Pool.getCon();
            // The limit is appended as text rather than bound. Because max is an int, only a
            // decimal number, possibly negative, can reach the SQL. For example, max = 20 yields
            // "... ORDER BY LOCALDATE DESC LIMIT 20".
            PreparedStatement s = Con.prepareStatement(new StringBuilder("SELECT LOCALDATE           ,CREATOR             ,PUSHREQUESTED       ,RECEIVEDFROMPEER    ,PEERRANK            ,LOCALFILE           ,NETWORKID           ,MESSAGETYPE         ,MESSAGEID           ,FILEREFERENCEDIGEST ,POSTERHASFILE       ,POSTNUMBER          ,DIGEST              ,SEERIDENTIFIER      ,SIGNATURE           ,RDATE                FROM LOCALPOST ORDER BY LOCALDATE DESC LIMIT ")
                    .append(max)
                    .toString());
            // ps is set only after prepareStatement succeeds, so release closes a real statement
            // or skips a null one.
            ps = s;
            ResultSet rs = s.executeQuery();
            // Closing the statement in release also closes this ResultSet under the JDBC rules,
            // which is why rs is never closed explicitly.
            while(rs.next())
                r.add(getLocalPostFromRS(rs));
        } catch(Exception e) {
            // An exception thrown mid-loop keeps the rows already added, so the caller may receive
            // a partial list.
            e.printStackTrace();
        } finally {
            release(Con, ps);
        }
        return r;
    }
    @Override
    public List<LocalPost> getPostsReferencingFile(BBytes netid, BBytes dig) {
        List<LocalPost> r = new LinkedList<>();
        Connection Con = null;
        PreparedStatement ps = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE           ,CREATOR             ,PUSHREQUESTED       ,RECEIVEDFROMPEER    ,PEERRANK            ,LOCALFILE           ,NETWORKID           ,MESSAGETYPE         ,MESSAGEID           ,FILEREFERENCEDIGEST ,POSTERHASFILE       ,POSTNUMBER          ,DIGEST              ,SEERIDENTIFIER      ,SIGNATURE           ,RDATE                FROM LOCALPOST WHERE NETWORKID = ? AND FILEREFERENCEDIGEST = ?");
            ps = s;
            // getBytes converts the BBytes keys into the byte arrays that the VARBINARY columns
            // are compared against.
            s.setBytes(1,getBytes(netid));
            s.setBytes(2,getBytes(dig));
            ResultSet rs = s.executeQuery();
            while(rs.next())
                r.add(getLocalPostFromRS(rs));
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            release(Con, ps);
        }
        return r;
    }
    /**
     * Inserts or updates a local network row keyed on its signature digest, then indexes it.
     * Nothing is reported back on failure.
     */
    @Override
    public void saveLocalNetwork(LocalNetwork nw) {
        Connection Con = null;
        PreparedStatement ps = null;
        try {
            Con = Pool.getCon();

            // The fourteen CAST placeholders, the I(...) column list and the setter indexes below
            // must stay in the same order. Moving one column without the others writes values into
            // the wrong fields. The ON clause matches on DIGEST, so an existing digest updates all
            // columns, DIGEST included, with the same value.
            PreparedStatement s = Con.prepareStatement("MERGE INTO LOCALNETWORK USING ( VALUES CAST(? AS DATETIME      ), CAST(? AS BOOLEAN        ), CAST(? AS VARBINARY(256) ), CAST(? AS VARCHAR(1024)  ), CAST(? AS BOOLEAN        ), CAST(? AS INT            ), CAST(? AS VARCHAR(1024)  ), CAST(? AS VARCHAR(4096)  ), CAST(? AS BIGINT         ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS DATETIME       ), CAST(? AS INT            )  ) AS I( LOCALDATE        , PUSHREQUESTED    , RECEIVEDFROMPEER , CREATOR          , AUTHORIZED       , AUTHORIZATION    , TITLE            , DESCRIPTION      , NETWORKNUMBER    , DIGEST           , SEERIDENTIFIER   , SIGNATURE        , RDATE            , PEERRANK           ) ON ( LOCALNETWORK.DIGEST      = I.DIGEST ) WHEN MATCHED THEN UPDATE SET LOCALNETWORK.LOCALDATE        = I.LOCALDATE        , LOCALNETWORK.PUSHREQUESTED    = I.PUSHREQUESTED    , LOCALNETWORK.RECEIVEDFROMPEER = I.RECEIVEDFROMPEER , LOCALNETWORK.CREATOR          = I.CREATOR          , LOCALNETWORK.AUTHORIZED       = I.AUTHORIZED       , LOCALNETWORK.AUTHORIZATION    = I.AUTHORIZATION    , LOCALNETWORK.TITLE            = I.TITLE            , LOCALNETWORK.DESCRIPTION      = I.DESCRIPTION      , LOCALNETWORK.NETWORKNUMBER    = I.NETWORKNUMBER    , LOCALNETWORK.DIGEST           = I.DIGEST           , LOCALNETWORK.SEERIDENTIFIER   = I.SEERIDENTIFIER   , LOCALNETWORK.SIGNATURE        = I.SIGNATURE        , LOCALNETWORK.RDATE            = I.RDATE            , LOCALNETWORK.PEERRANK         = I.PEERRANK           WHEN NOT MATCHED THEN INSERT (LOCALDATE        , PUSHREQUESTED    , RECEIVEDFROMPEER , CREATOR          , AUTHORIZED       , AUTHORIZATION    , TITLE            , DESCRIPTION      , NETWORKNUMBER    , DIGEST           , SEERIDENTIFIER   , SIGNATURE        , RDATE            , PEERRANK          ) VALUES ( I.LOCALDATE        , I.PUSHREQUESTED    , I.RECEIVEDFROMPEER , I.CREATOR          , I.AUTHORIZED       , I.AUTHORIZATION    , I.TITLE            , I.DESCRIPTION      , I.NETWORKNUMBER    , I.DIGEST           , I.SEERIDENTIFIER   , I.SIGNATURE        , I.RDATE            , I.PEERRANK           )");

            ps = s;
            // Bind order follows the I(...) list: 1 LOCALDATE, 2 PUSHREQUESTED, 3
            // RECEIVEDFROMPEER, and so on up to 14 PEERRANK.
            s.setTimestamp(1,getSqlDate(nw.getLocalDate()));
            s.setBoolean(2,nw.isPushRequested());
            s.setBytes(3,getBytes(nw.getReceivedFromPeer()));
            s.setString(4,nw.getCreator());
            s.setBoolean(5,nw.isAuthorized());
            s.setInt(6,nw.getAuthorization());
            s.setString(7,nw.getNetwork().getTitle());
            s.setString(8,nw.getNetwork().getDescription());
            s.setLong(9,nw.getNetwork().getNetworkNumber());
            // Parameters 10 to 12 come from the network's SignedDigest. Parameter 10 is the merge
            // key, so the network must carry a signature whose digest is set.
            s.setBytes(10,getBytes(nw.getNetwork().getSignature().getDigest()));
            s.setBytes(11,getBytes(nw.getNetwork().getSignature().getPeerIdentifier()));
            s.setBytes(12,getBytes(nw.getNetwork().getSignature().getSignature()));

            // A missing RDATE is bound as a typed SQL NULL so the DATETIME cast in the MERGE still
            // receives a TIMESTAMP-typed value.
            if(nw.getNetwork().getRDate() == null)
                s.setNull(13, Types.TIMESTAMP);
            else
                s.setTimestamp(13,getSqlDate(nw.getNetwork().getRDate()));

            s.setInt(14,nw.getPeerRank());

            // Exactly one of the UPDATE or INSERT branches runs for the single VALUES row.
            s.executeUpdate();

            // Indexing runs only when executeUpdate returned normally. A failed write therefore
            // never leaves an index entry for a row that was not stored.
            Indexer.indexNetwork(nw,true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(Con, ps);
        }
    }
    /**
     * Rebuilds a LocalNetwork from the current row. The Network and SignedDigest are linked into
     * it before their fields are filled, so every returned object has a non-null network and
     * signature even when the columns are NULL.
     */
    private LocalNetwork getLocalNetworkRS(ResultSet rs) throws SQLException {
        Network n = new Network();
        LocalNetwork ln = new LocalNetwork();
        SignedDigest sg = new SignedDigest();
        n.setSignature(sg);
        ln.setNetwork(n);

        ln.setLocalDate(rsDate(rs,"LOCALDATE"));
        ln.setPushRequseted(rs.getBoolean("PUSHREQUESTED"));
        ln.setReceivedFromPeer(rsBBytes(rs,"RECEIVEDFROMPEER"));
        ln.setCreator(rs.getString("CREATOR"));
        ln.setAuthorized(rs.getBoolean("AUTHORIZED"));
        ln.setAuthorization(rs.getInt("AUTHORIZATION"));
        ln.setPeerRank(rs.getInt("PEERRANK"));
        n.setTitle(rs.getString("TITLE"));
        n.setDescription(rs.getString("DESCRIPTION"));
        n.setNetworkNumber(rs.getLong("NETWORKNUMBER"));
        n.setRDate(rsDate(rs,"RDATE"));
        // These three columns mirror parameters 10 to 12 of saveLocalNetwork. The SEERIDENTIFIER
        // column feeds setPeerIdentifier.
        sg.setDigest(rsBBytes(rs,"DIGEST"));
        sg.setPeerIdentifier(rsBBytes(rs,"SEERIDENTIFIER"));
        sg.setSignature(rsBBytes(rs,"SIGNATURE"));

        return ln;
    }
    /**
     * Looks up one local network by the digest that saveLocalNetwork uses as its merge key. It
     * returns null for no match or on error.
     */
    @Override
    public LocalNetwork getLocalNetwork(BBytes id) {
        Connection Con = null;
        PreparedStatement ps = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE         ,PUSHREQUESTED     ,RECEIVEDFROMPEER  ,CREATOR           ,AUTHORIZED        ,AUTHORIZATION     ,TITLE             ,DESCRIPTION       ,NETWORKNUMBER     ,DIGEST            ,SEERIDENTIFIER    ,SIGNATURE         ,RDATE             ,PEERRANK           FROM LOCALNETWORK WHERE DIGEST = ?");
            ps = s;
            s.setBytes(1,getBytes(id));
            ResultSet rs = s.executeQuery();
            // ln stays null when no row matches, which is the not-found result.
            LocalNetwork ln = null;
            if(rs.next()) {
                ln = getLocalNetworkRS(rs);
            }
            // The finally block still runs after this return, so the statement is closed and the
            // connection returned after mapping completes.
            return ln;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            release(Con, ps);
        }
    }

    // local public post
    @Override
    public void saveLocalPublicPost(LocalPublicPost pp) {
        // Inserts or updates a local public post keyed on its signature digest, then indexes it.
        // The method may also change pp's decoded message, as described below.
        Connection Con = null;
        PreparedStatement ps = null;
        try {
            Con = Pool.getCon();

            // Seventeen placeholders, in the order of the I(...) list, with DIGEST as the ON key.
            // The column is spelled PUSHREQUSTED here and must match that spelling in the table
            // and in the mapper below.
            PreparedStatement s = Con.prepareStatement("MERGE INTO LOCALPUBLICPOST USING ( VALUES CAST(? AS DATETIME       ), CAST(? AS BOOLEAN         ), CAST(? AS VARCHAR(8192)   ), CAST(? AS BOOLEAN         ), CAST(? AS VARBINARY(256)  ), CAST(? AS VARCHAR(1024)   ), CAST(? AS VARCHAR(1024)   ), CAST(? AS VARCHAR(1024)   ), CAST(? AS VARBINARY(256)  ), CAST(? AS VARBINARY(8192) ), CAST(? AS BOOLEAN         ), CAST(? AS BIGINT          ), CAST(? AS VARBINARY(256)  ), CAST(? AS VARBINARY(256)  ), CAST(? AS VARBINARY(256)  ), CAST(? AS DATETIME        ), CAST(? AS INT             )  ) AS I( LOCALDATE         , PRIVATEMESSAGE    , DECODEDMESSAGE    , PUSHREQUSTED      , RECEIVEDFROMPEER  , CREATOR           , TOPEER            , NETWORKTITLE      , NETWORKID         , ENCMESSAGE        , ENCRYPTED         , POSTNUMBER        , DIGEST            , SEERIDENTIFIER    , SIGNATURE         , RDATE             , PEERRANK            ) ON ( LOCALPUBLICPOST.DIGEST = I.DIGEST ) WHEN MATCHED THEN UPDATE SET LOCALPUBLICPOST.LOCALDATE        = I.LOCALDATE        , LOCALPUBLICPOST.PRIVATEMESSAGE   = I.PRIVATEMESSAGE   , LOCALPUBLICPOST.DECODEDMESSAGE   = I.DECODEDMESSAGE   , LOCALPUBLICPOST.PUSHREQUSTED     = I.PUSHREQUSTED     , LOCALPUBLICPOST.RECEIVEDFROMPEER = I.RECEIVEDFROMPEER , LOCALPUBLICPOST.CREATOR          = I.CREATOR          , LOCALPUBLICPOST.TOPEER           = I.TOPEER           , LOCALPUBLICPOST.NETWORKTITLE     = I.NETWORKTITLE     , LOCALPUBLICPOST.NETWORKID        = I.NETWORKID        , LOCALPUBLICPOST.ENCMESSAGE       = I.ENCMESSAGE       , LOCALPUBLICPOST.ENCRYPTED        = I.ENCRYPTED        , LOCALPUBLICPOST.POSTNUMBER       = I.POSTNUMBER       , LOCALPUBLICPOST.DIGEST           = I.DIGEST           , LOCALPUBLICPOST.SEERIDENTIFIER   = I.SEERIDENTIFIER   , LOCALPUBLICPOST.SIGNATURE        = I.SIGNATURE        , LOCALPUBLICPOST.RDATE            = I.RDATE            , LOCALPUBLICPOST.PEERRANK         = I.PEERRANK           WHEN NOT MATCHED THEN INSERT (LOCALDATE         , PRIVATEMESSAGE    , DECODEDMESSAGE    , PUSHREQUSTED      , RECEIVEDFROMPEER  , CREATOR           , TOPEER            , NETWORKTITLE      , NETWORKID         , ENCMESSAGE        , ENCRYPTED         , POSTNUMBER        , DIGEST            , SEERIDENTIFIER    , SIGNATURE         , RDATE             , PEERRANK            ) VALUES ( I.LOCALDATE        , I.PRIVATEMESSAGE   , I.DECODEDMESSAGE   , I.PUSHREQUSTED     , I.RECEIVEDFROMPEER , I.CREATOR          , I.TOPEER           , I.NETWORKTITLE     , I.NETWORKID        , I.ENCMESSAGE       , I.ENCRYPTED        , I.POSTNUMBER       , I.DIGEST           , I.SEERIDENTIFIER   , I.SIGNATURE        , I.RDATE            , I.PEERRANK           )");

            ps = s;
            // Bind order: 1 LOCALDATE, 2 PRIVATEMESSAGE, 3 DECODEDMESSAGE, and so on through 17
            // PEERRANK.
            s.setTimestamp(1,getSqlDate(pp.getLocalDate()));
            s.setBoolean(2,pp.isPrivateMessage());
            // Parameter 3 first takes the stored decoded text and is overwritten just below when
            // the post's message is itself a String.
            s.setString(3,(String) pp.getDecodedMessage());
            // A String message goes into DECODEDMESSAGE and is copied back into pp, so the
            // caller's object changes as a side effect. For example, a plain-text message "hi"
            // makes both column 3 and pp's decoded message "hi".
            if(pp.getPublicPost().getMessage() instanceof String) {
                s.setString(3,(String) pp.getPublicPost().getMessage());
                pp.setDecodedMessage((String) pp.getPublicPost().getMessage());
            }
            s.setBoolean(4,pp.isPushRequsted());
            s.setBytes(5,getBytes(pp.getReceivedFromPeer()));
            s.setString(6,pp.getCreator());
            s.setString(7,pp.getToPeer());
            s.setString(8,pp.getNetworkTitle());
            s.setBytes(9,getBytes(pp.getPublicPost().getNetworkId()));
            // Only a BBytes message is stored in ENCMESSAGE. Any other message type leaves that
            // column NULL, so text and raw bytes end up in separate columns.
            if(pp.getPublicPost().getMessage() instanceof BBytes)
                s.setBytes(10,getBytes((BBytes) pp.getPublicPost().getMessage()));
            else
                s.setBytes(10,null);
            s.setBoolean(11,pp.getPublicPost().isEncrypted());
            s.setLong(12,pp.getPublicPost().getPostNumber());
            s.setBytes(13,getBytes(pp.getPublicPost().getSignature().getDigest()));
            s.setBytes(14,getBytes(pp.getPublicPost().getSignature().getPeerIdentifier()));
            s.setBytes(15,getBytes(pp.getPublicPost().getSignature().getSignature()));

            // As with networks, a missing RDATE is bound as a typed NULL rather than passed to
            // getSqlDate.
            if(pp.getPublicPost().getRDate() == null)
                s.setNull(16,Types.TIMESTAMP);
            else
                s.setTimestamp(16,getSqlDate(pp.getPublicPost().getRDate()));

            s.setInt(17,pp.getPeerRank());

            s.executeUpdate();

            // The public post is indexed only after the upsert succeeded, in step with
            // saveLocalNetwork.
            Indexer.indexPublicPost(pp,true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(Con, ps);
        }
    }
    /**
     * Rebuilds a LocalPublicPost, with its PublicPost and SignedDigest linked in, from the current
     * row. It reverses how saveLocalPublicPost split the message across two columns.
     */
    private LocalPublicPost getLocalPublicPostRS(ResultSet rs) throws SQLException {
        PublicPost p = new PublicPost();
        LocalPublicPost lp = new LocalPublicPost();
        lp.setPublicPost(p);
        SignedDigest sg = new SignedDigest();
        p.setSignature(sg);

        lp.setLocalDate(rsDate(rs,"LOCALDATE"));
        lp.setPrivateMessage(rs.getBoolean("PRIVATEMESSAGE"));
        lp.setDecodedMessage(rs.getString("DECODEDMESSAGE"));
        lp.setPushRequsted(rs.getBoolean("PUSHREQUSTED"));
        lp.setReceivedFromPeer(rsBBytes(rs,"RECEIVEDFROMPEER"));
        lp.setCreator(rs.getString("CREATOR"));
        lp.setToPeer(rs.getString("TOPEER"));
        lp.setNetworkTitle(rs.getString("NETWORKTITLE"));
        lp.setPeerRank(rs.getInt("PEERRANK"));

        p.setNetworkId(rsBBytes(rs,"NETWORKID"));
        // The raw ENCMESSAGE bytes are tried first as the post's message.
        p.setMessage(rsBBytes(rs,"ENCMESSAGE"));
        p.setRDate(rsDate(rs,"RDATE"));
        // When ENCMESSAGE yields null, the message falls back to the DECODEDMESSAGE string. For
        // example, a post saved with the String "hi" has ENCMESSAGE NULL and DECODEDMESSAGE "hi",
        // and it reads back with message "hi". A BBytes post reads back with its bytes.
        if(p.getMessage() == null)
            p.setMessage(lp.getDecodedMessage());
        p.setEncrypted(rs.getBoolean("ENCRYPTED"));
        p.setPostNumber(rs.getLong("POSTNUMBER"));

        sg.setDigest(rsBBytes(rs,"DIGEST"));
        sg.setPeerIdentifier(rsBBytes(rs,"SEERIDENTIFIER"));
        sg.setSignature(rsBBytes(rs,"SIGNATURE"));

        return lp;
    }

    /**
     * Shared cleanup for the methods above. Either argument may be null when getCon or
     * prepareStatement threw before assignment.
     */
    private void release(Connection Con, PreparedStatement s) {
        try {
            // Closing the statement sits in its own try so that a failure here still lets the
            // connection go back to the pool below.
            if(s != null) s.close();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        try {
            // The connection is handed back last, after its statement is closed, so the next
            // borrower does not get a connection with this call's statement still open.
            if(Con != null) Pool.done(Con);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


}
