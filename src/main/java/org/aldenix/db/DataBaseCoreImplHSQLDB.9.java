/*
 * Reads and writes rows of the LOCALNETWORKAUTHORIZATION table in an HSQLDB database, converting
 * between rows and LocalNetworkAuthorization objects. Three lookups select the same 35 columns,
 * filtered by network, by peer, or by network plus signer. Each lookup turns every result row into
 * an object through getLocalNetAuthRS. One save method upserts a whole object with a single MERGE
 * keyed on the PEERID and NETWORKID pair. Every method borrows a connection from the shared pool
 * and hands it back in a finally block. All of them print exceptions and return normally instead
 * of throwing them.
 */
package org.aldenix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.utilities.BBytes;

/**
 * Stores local network authorization records for the DataBaseCoreInterface contract. Identifiers
 * travel as BBytes and are bound as byte arrays through getBytes. Dates are bound as timestamps
 * through getSqlDate.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {

    /**
     * Shared source of connections for every method below; each method pairs one getCon with one
     * done so that no connection is kept between calls.
     */
    private ConnectionPoolHSQLDB Pool;
    /**
     * Returns every stored authorization whose NETWORKID equals the given id, possibly none. If
     * the query fails part way, the list holds whatever rows were read before the failure, so an
     * empty or short list is not proof that no rows exist.
     */
    @Override
    public List<LocalNetworkAuthorization> getNetworkAuths(BBytes networkid) {
        List<LocalNetworkAuthorization> r = new LinkedList<>();
        // Starts as null so the finally block hands a connection back only when getCon actually
        // returned one; if getCon throws, there is nothing to release.
        Connection Con = null;
        try {
            Con = Pool.getCon();
            // The column list here is the same one used by the other two lookups, so all three
            // hand getLocalNetAuthRS rows of the same shape.
            PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                    ,MARKEDBAD                    ,MARKEDMADDATE                ,NUMBEROFNEWPOSTS             ,LASTNEWPOST                  ,REQUESTPOSTS                 ,REQUESTPOSTSTIME             ,REQUESTPOSTSPRIORITY         ,REQUESTPOSTSDISPATCHED       ,REQUESTPOSTSDISPATCHEDTIME   ,LASTPOSTNUMBER               ,NUMBEROFNEWAUTHS             ,LASTNEWAUTHS                 ,REQUESTAUTHS                 ,REQUESTAUTHSTIME             ,REQUESTAUTHSPRIORITY         ,REQUESTAUTHSDISPATCHED       ,REQUESTAUTHSDISPATCHEDTIME   ,LASTNETWORKAUTHNUMBER        ,NUMBEROFFILES                ,LASTNEWFILE                  ,PEERRANK                     ,PUSHREQUESTED                ,RECEIVEDFROMPEER             ,NETWORKTITLE                 ,PEERNICKSIG                  ,SIGNERNICKSIG                ,PEERID                       ,NETWORKID                    ,SIGNATURENUMBER              ,SIGNAUTHORITY                ,DIGEST                       ,SEERIDENTIFIER               ,SIGNATURE                    ,RDATE                         FROM LOCALNETWORKAUTHORIZATION WHERE NETWORKID = ? ");
            // NETWORKID is stored as binary, so the id is bound as bytes rather than as a string
            // or number.
            s.setBytes(1, getBytes(networkid));
            ResultSet rs = s.executeQuery();
            // Rows are appended in the order the database returns them; the query has no ORDER BY,
            // so callers should not rely on any particular order.
            while (rs.next()) {
                r.add(getLocalNetAuthRS(rs));
            }
            rs.close();
            s.close();
            // On success the filled list is returned here; the finally block still runs first and
            // gives the connection back to the pool.
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success, on failure and after the early return, so the borrowed connection
            // always goes back to the pool once it was obtained.
            if (Con != null) Pool.done(Con);
        }
        // Reached only after an exception, returning the rows collected before it, or an empty
        // list if the failure came before the first row.
        return r;
    }

    /**
     * Returns all authorizations whose PEERID matches, across every network. PEERID is the column
     * that saveLocalNetworkAuth fills from the nested authorization's getPeerId.
     */
    @Override
    public List<LocalNetworkAuthorization> getPeerNetworkAuths(BBytes peerid) {
        List<LocalNetworkAuthorization> r = new LinkedList<>();
        Connection Con = null;

        try {
            Con = Pool.getCon();
            // Same columns and row mapping as getNetworkAuths; only the WHERE clause differs.
            PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                    ,MARKEDBAD                    ,MARKEDMADDATE                ,NUMBEROFNEWPOSTS             ,LASTNEWPOST                  ,REQUESTPOSTS                 ,REQUESTPOSTSTIME             ,REQUESTPOSTSPRIORITY         ,REQUESTPOSTSDISPATCHED       ,REQUESTPOSTSDISPATCHEDTIME   ,LASTPOSTNUMBER               ,NUMBEROFNEWAUTHS             ,LASTNEWAUTHS                 ,REQUESTAUTHS                 ,REQUESTAUTHSTIME             ,REQUESTAUTHSPRIORITY         ,REQUESTAUTHSDISPATCHED       ,REQUESTAUTHSDISPATCHEDTIME   ,LASTNETWORKAUTHNUMBER        ,NUMBEROFFILES                ,LASTNEWFILE                  ,PEERRANK                     ,PUSHREQUESTED                ,RECEIVEDFROMPEER             ,NETWORKTITLE                 ,PEERNICKSIG                  ,SIGNERNICKSIG                ,PEERID                       ,NETWORKID                    ,SIGNATURENUMBER              ,SIGNAUTHORITY                ,DIGEST                       ,SEERIDENTIFIER               ,SIGNATURE                    ,RDATE                         FROM LOCALNETWORKAUTHORIZATION WHERE PEERID = ? ");
            s.setBytes(1, getBytes(peerid));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalNetAuthRS(rs));
            }
            rs.close();
            s.close();
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }

        return r;
    }

    /**
     * Returns the authorizations in one network whose signature came from the given peer. The
     * peerid argument is matched against SEERIDENTIFIER, which saveLocalNetworkAuth fills from the
     * signature's getPeerIdentifier, not against PEERID.
     */
    @Override
    public List<LocalNetworkAuthorization> getNetworkAuthsSignedBy(BBytes networkid, BBytes peerid) {
        List<LocalNetworkAuthorization> r = new LinkedList<>();
        Connection Con = null;
        try {
            Con = Pool.getCon();
            // Both conditions must hold, so a peer that signed authorizations in other networks
            // gets back only this network's rows.
            PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                    ,MARKEDBAD                    ,MARKEDMADDATE                ,NUMBEROFNEWPOSTS             ,LASTNEWPOST                  ,REQUESTPOSTS                 ,REQUESTPOSTSTIME             ,REQUESTPOSTSPRIORITY         ,REQUESTPOSTSDISPATCHED       ,REQUESTPOSTSDISPATCHEDTIME   ,LASTPOSTNUMBER               ,NUMBEROFNEWAUTHS             ,LASTNEWAUTHS                 ,REQUESTAUTHS                 ,REQUESTAUTHSTIME             ,REQUESTAUTHSPRIORITY         ,REQUESTAUTHSDISPATCHED       ,REQUESTAUTHSDISPATCHEDTIME   ,LASTNETWORKAUTHNUMBER        ,NUMBEROFFILES                ,LASTNEWFILE                  ,PEERRANK                     ,PUSHREQUESTED                ,RECEIVEDFROMPEER             ,NETWORKTITLE                 ,PEERNICKSIG                  ,SIGNERNICKSIG                ,PEERID                       ,NETWORKID                    ,SIGNATURENUMBER              ,SIGNAUTHORITY                ,DIGEST                       ,SEERIDENTIFIER               ,SIGNATURE                    ,RDATE                         FROM LOCALNETWORKAUTHORIZATION WHERE NETWORKID = ? AND SEERIDENTIFIER = ? ");
            s.setBytes(1, getBytes(networkid));
            // The second placeholder is SEERIDENTIFIER, so the order of these two bindings has to
            // match the order of the conditions in the WHERE clause.
            s.setBytes(2, getBytes(peerid));
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                r.add(getLocalNetAuthRS(rs));
            }
            rs.close();
            s.close();
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Con != null) Pool.done(Con);
        }
        return r;
    }

    /**
     * Inserts the authorization, or overwrites the stored row for the same PEERID and NETWORKID.
     * Being synchronized, two saves through this instance never run at the same time. The lookups
     * are not synchronized and can read while a save is running.
     */
    @Override
    public synchronized void saveLocalNetworkAuth(LocalNetworkAuthorization auth) {
        Connection Con = null;
        try {
            Con = Pool.getCon();
            PreparedStatement s = Con.prepareStatement("MERGE INTO LOCALNETWORKAUTHORIZATION " +
                    "USING ( VALUES CAST(? AS DATETIME      ), CAST(? AS BOOLEAN        ), CAST(? AS DATETIME      ), CAST(? AS BIGINT         ), CAST(? AS DATETIME      ), CAST(? AS BOOLEAN        ), CAST(? AS DATETIME      ), CAST(? AS BIGINT         ), CAST(? AS BOOLEAN        ), CAST(? AS DATETIME      ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         ), CAST(? AS DATETIME      ), CAST(? AS BOOLEAN        ), CAST(? AS DATETIME      ), CAST(? AS BIGINT         ), CAST(? AS BOOLEAN        ), CAST(? AS DATETIME      ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         ), CAST(? AS DATETIME      ), CAST(? AS BIGINT         ), CAST(? AS BOOLEAN        ), CAST(? AS VARBINARY(256) ), CAST(? AS VARCHAR(1024)  ), CAST(? AS VARCHAR(1024)  ), CAST(? AS VARCHAR(1024)  ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS BIGINT         ), CAST(? AS INT            ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS DATETIME       )  ) AS I( LOCALDATE                    ,MARKEDBAD                    ,MARKEDMADDATE                ,NUMBEROFNEWPOSTS             ,LASTNEWPOST                  ,REQUESTPOSTS                 ,REQUESTPOSTSTIME             ,REQUESTPOSTSPRIORITY         ,REQUESTPOSTSDISPATCHED       ,REQUESTPOSTSDISPATCHEDTIME   ,LASTPOSTNUMBER               ,NUMBEROFNEWAUTHS             ,LASTNEWAUTHS                 ,REQUESTAUTHS                 ,REQUESTAUTHSTIME             ,REQUESTAUTHSPRIORITY         ,REQUESTAUTHSDISPATCHED       ,REQUESTAUTHSDISPATCHEDTIME   ,LASTNETWORKAUTHNUMBER        ,NUMBEROFFILES                ,LASTNEWFILE                  ,PEERRANK                     ,PUSHREQUESTED                ,RECEIVEDFROMPEER             ,NETWORKTITLE                 ,PEERNICKSIG                  ,SIGNERNICKSIG                ,PEERID                       ,NETWORKID                    ,SIGNATURENUMBER              ,SIGNAUTHORITY                ,DIGEST                       ,SEERIDENTIFIER               ,SIGNATURE                    ,RDATE                         ) ON ( LOCALNETWORKAUTHORIZATION.PEERID      = I.PEERID AND LOCALNETWORKAUTHORIZATION.NETWORKID   = I.NETWORKID ) WHEN MATCHED THEN UPDATE SET " +
                    "LOCALNETWORKAUTHORIZATION.LOCALDATE                  = I.LOCALDATE                  ,"+
                    "LOCALNETWORKAUTHORIZATION.MARKEDBAD                  = I.MARKEDBAD                  ,"+
                    "LOCALNETWORKAUTHORIZATION.MARKEDMADDATE              = I.MARKEDMADDATE              ,"+
                    "LOCALNETWORKAUTHORIZATION.NUMBEROFNEWPOSTS           = I.NUMBEROFNEWPOSTS           ,"+
                    "LOCALNETWORKAUTHORIZATION.LASTNEWPOST                = I.LASTNEWPOST                ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTPOSTS               = I.REQUESTPOSTS               ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTPOSTSTIME           = I.REQUESTPOSTSTIME           ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTPOSTSPRIORITY       = I.REQUESTPOSTSPRIORITY       ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTPOSTSDISPATCHED     = I.REQUESTPOSTSDISPATCHED     ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTPOSTSDISPATCHEDTIME = I.REQUESTPOSTSDISPATCHEDTIME ,"+
                    "LOCALNETWORKAUTHORIZATION.LASTPOSTNUMBER             = I.LASTPOSTNUMBER             ,"+
                    "LOCALNETWORKAUTHORIZATION.NUMBEROFNEWAUTHS           = I.NUMBEROFNEWAUTHS           ,"+
                    "LOCALNETWORKAUTHORIZATION.LASTNEWAUTHS               = I.LASTNEWAUTHS               ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTAUTHS               = I.REQUESTAUTHS               ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTAUTHSTIME           = I.REQUESTAUTHSTIME           ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTAUTHSPRIORITY       = I.REQUESTAUTHSPRIORITY       ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTAUTHSDISPATCHED     = I.REQUESTAUTHSDISPATCHED     ,"+
                    "LOCALNETWORKAUTHORIZATION.REQUESTAUTHSDISPATCHEDTIME = I.REQUESTAUTHSDISPATCHEDTIME ,"+
                    "LOCALNETWORKAUTHORIZATION.LASTNETWORKAUTHNUMBER      = I.LASTNETWORKAUTHNUMBER      ,"+
                    "LOCALNETWORKAUTHORIZATION.NUMBEROFFILES              = I.NUMBEROFFILES              ,"+
                    "LOCALNETWORKAUTHORIZATION.LASTNEWFILE                = I.LASTNEWFILE                ,"+
                    "LOCALNETWORKAUTHORIZATION.PEERRANK                   = I.PEERRANK                   ,"+
                    "LOCALNETWORKAUTHORIZATION.PUSHREQUESTED              = I.PUSHREQUESTED              ,"+
                    "LOCALNETWORKAUTHORIZATION.RECEIVEDFROMPEER           = I.RECEIVEDFROMPEER           ,"+
                    "LOCALNETWORKAUTHORIZATION.NETWORKTITLE               = I.NETWORKTITLE               ,"+
                    "LOCALNETWORKAUTHORIZATION.PEERNICKSIG                = I.PEERNICKSIG                ,"+
                    "LOCALNETWORKAUTHORIZATION.SIGNERNICKSIG              = I.SIGNERNICKSIG              ,"+
                    "LOCALNETWORKAUTHORIZATION.PEERID                     = I.PEERID                     ,"+
                    "LOCALNETWORKAUTHORIZATION.NETWORKID                  = I.NETWORKID                  ,"+
                    "LOCALNETWORKAUTHORIZATION.SIGNATURENUMBER            = I.SIGNATURENUMBER            ,"+
                    "LOCALNETWORKAUTHORIZATION.SIGNAUTHORITY              = I.SIGNAUTHORITY              ,"+
                    "LOCALNETWORKAUTHORIZATION.DIGEST                     = I.DIGEST                     ,"+
                    "LOCALNETWORKAUTHORIZATION.SEERIDENTIFIER             = I.SEERIDENTIFIER             ,"+
                    "LOCALNETWORKAUTHORIZATION.SIGNATURE                  = I.SIGNATURE                  ,"+
                    "LOCALNETWORKAUTHORIZATION.RDATE                      = I.RDATE                       " +
                    "WHEN NOT MATCHED THEN INSERT (LOCALDATE                    ,MARKEDBAD                    ,MARKEDMADDATE                ,NUMBEROFNEWPOSTS             ,LASTNEWPOST                  ,REQUESTPOSTS                 ,REQUESTPOSTSTIME             ,REQUESTPOSTSPRIORITY         ,REQUESTPOSTSDISPATCHED       ,REQUESTPOSTSDISPATCHEDTIME   ,LASTPOSTNUMBER               ,NUMBEROFNEWAUTHS             ,LASTNEWAUTHS                 ,REQUESTAUTHS                 ,REQUESTAUTHSTIME             ,REQUESTAUTHSPRIORITY         ,REQUESTAUTHSDISPATCHED       ,REQUESTAUTHSDISPATCHEDTIME   ,LASTNETWORKAUTHNUMBER        ,NUMBEROFFILES                ,LASTNEWFILE                  ,PEERRANK                     ,PUSHREQUESTED                ,RECEIVEDFROMPEER             ,NETWORKTITLE                 ,PEERNICKSIG                  ,SIGNERNICKSIG                ,PEERID                       ,NETWORKID                    ,SIGNATURENUMBER              ,SIGNAUTHORITY                ,DIGEST                       ,SEERIDENTIFIER               ,SIGNATURE                    ,RDATE                         ) VALUES ( I.LOCALDATE                    ,I.MARKEDBAD                    ,I.MARKEDMADDATE                ,I.NUMBEROFNEWPOSTS             ,I.LASTNEWPOST                  ,I.REQUESTPOSTS                 ,I.REQUESTPOSTSTIME             ,I.REQUESTPOSTSPRIORITY         ,I.REQUESTPOSTSDISPATCHED       ,I.REQUESTPOSTSDISPATCHEDTIME   ,I.LASTPOSTNUMBER               ,I.NUMBEROFNEWAUTHS             ,I.LASTNEWAUTHS                 ,I.REQUESTAUTHS                 ,I.REQUESTAUTHSTIME             ,I.REQUESTAUTHSPRIORITY         ,I.REQUESTAUTHSDISPATCHED       ,I.REQUESTAUTHSDISPATCHEDTIME   ,I.LASTNETWORKAUTHNUMBER        ,I.NUMBEROFFILES                ,I.LASTNEWFILE                  ,I.PEERRANK                     ,I.PUSHREQUESTED                ,I.RECEIVEDFROMPEER             ,I.NETWORKTITLE                 ,I.PEERNICKSIG                  ,I.SIGNERNICKSIG                ,I.PEERID                       ,I.NETWORKID                    ,I.SIGNATURENUMBER              ,I.SIGNAUTHORITY                ,I.DIGEST                       ,I.SEERIDENTIFIER               ,I.SIGNATURE                    ,I.RDATE                         )");
            s.setTimestamp(1,getSqlDate(auth.getLocalDate()));
            s.setBoolean(2,auth.isMarkedBad());
            s.setTimestamp(3,getSqlDate(auth.getMarkedBadDate()));
            s.setLong(4,auth.getNumberOfNewPosts());
            s.setTimestamp(5,getSqlDate(auth.getLastNewPost()));
            s.setBoolean(6,auth.isRequestPosts());
            s.setTimestamp(7,getSqlDate(auth.getRequestPostsTime()));
            s.setLong(8,auth.getRequestPostsPriority());
            s.setBoolean(9,auth.isRequestPostsDispatched());
            s.setTimestamp(10,getSqlDate(auth.getRequestPostsDispatchedTime()));
            s.setLong(11,auth.getLastPostNumber());
            s.setLong(12,auth.getNumberOfNewAuths());
            s.setTimestamp(13,getSqlDate(auth.getLastNewAuths()));
            s.setBoolean(14,auth.isRequestAuths());
            s.setTimestamp(15,getSqlDate(auth.getRequestAuthsTime()));
            s.setLong(16,auth.getRequestAuthsPriority());
            s.setBoolean(17,auth.isRequestAuthsDispatched());
            s.setTimestamp(18,getSqlDate(auth.getRequestAuthsDispatchedTime()));
            s.setLong(19,auth.getLastNetworkAuthNumber());
            s.setLong(20,auth.getNumberOfFiles());
            s.setTimestamp(21,getSqlDate(auth.getLastNewFile()));
            s.setLong(22,auth.getPeerRank());
            s.setBoolean(23,auth.isPushRequested());
            // RECEIVEDFROMPEER is cast as VARBINARY(256), so this identifier goes in as bytes like
            // the other ids.
            s.setBytes(24,getBytes(auth.getReceivedFromPeer()));
            s.setString(25,auth.getNetworkTitle());
            s.setString(26,auth.getPeerNickSig());
            s.setString(27,auth.getSignerNickSig());
            // These two bindings form the MERGE key; whatever getPeerId and getNetworkId return
            // decides whether an existing row is replaced or a new row is added.
            s.setBytes(28,getBytes(auth.getNetworkAuthorization().getPeerId()));
            s.setBytes(29,getBytes(auth.getNetworkAuthorization().getNetworkId()));
            s.setLong(30,auth.getNetworkAuthorization().getSignatureNumber());
            s.setInt(31,auth.getNetworkAuthorization().getSignAuthority());
            s.setBytes(32,getBytes(auth.getNetworkAuthorization().getSignature().getDigest()));
            // This value becomes SEERIDENTIFIER, the column getNetworkAuthsSignedBy filters on.
            s.setBytes(33,getBytes(auth.getNetworkAuthorization().getSignature().getPeerIdentifier()));
            s.setBytes(34,getBytes(auth.getNetworkAuthorization().getSignature().getSignature()));
            // RDATE may be absent, so it is bound as an explicit SQL NULL of timestamp type
            // instead of going through getSqlDate. The other date fields get no such check here.
            if(auth.getNetworkAuthorization().getRDate()==null){
                s.setNull(35, Types.TIMESTAMP);
            }else{
                s.setTimestamp(35,getSqlDate(auth.getNetworkAuthorization().getRDate()));
            }
            // One statement does both insert and update, so no separate existence check is needed.
            // The MERGE statement returns no result set, so the boolean from execute carries
            // nothing useful here.
            s.execute();
            s.close();
        } catch (Exception e) {
            // Any failure, from getCon to execute, is printed and swallowed, so the caller cannot
            // tell that the save did not happen.
            e.printStackTrace();
        } finally {
            // Gives the connection back to the pool whether the MERGE succeeded or failed.
            if (Con != null) Pool.done(Con);
        }
    }

}
