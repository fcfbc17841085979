/*
 * Stores and reads peer, network-authorization and file-availability records in an HSQLDB database
 * through JDBC, implementing DataBaseCoreInterface. Each method that touches the database borrows
 * a Connection from Pool, runs one statement, turns rows into objects with the private rs* readers
 * and hands the connection back with Pool.done. The getBytes, getFileString and getSqlDate helpers
 * convert in the other direction when parameters are bound. Converters in both directions map null
 * to null. SQL errors are printed and swallowed, so callers get null or a possibly partial list
 * rather than an exception.
 */
package org.aldenix.db;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.PeerHasFile;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {
	/**
	 * Row cap appended as literal text to the LIMIT clause of each ordered list query. Because it
	 * is public, static and not final, a change affects every query built afterwards. For example,
	 * setting it to 50 makes the next getOrderedMostPeersLastDate call return at most 50 peers.
	 */
	public static int LIMIT_ALL_QUERIES = 10000;
	
	/**
	 * Supplies getDBQuery and is closed last in Close, which checks it for null first.
	 */
	private DataBaseLuceneIndexer Indexer;
	/**
	 * Source of JDBC connections. Each method takes one with getCon and returns it with done after
	 * closing its statement and result set.
	 */
	private ConnectionPoolHSQLDB Pool;

	/**
	 * Non-static inner class, so an instance needs an enclosing DataBaseCoreImplHSQLDB. It only
	 * adds a long id, which defaults to 0, to NetworkHoles.
	 */
	public class NetworkHolesExt extends NetworkHoles {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Same pattern as NetworkHolesExt: PublicPostHoles plus a long id.
	 */
	public class PublicPostHolesExt extends PublicPostHoles {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Same pattern: NetworkAuthHoles plus a long id.
	 */
	public class NetworkAuthHolesExt extends NetworkAuthHoles {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Same pattern: PostHoles plus a long id.
	 */
	public class PostHolesExt extends PostHoles {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Same pattern: SearchQuery plus a long id.
	 */
	public class SearchQueryExt extends SearchQuery {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Same pattern: PostMessage plus a long id.
	 */
	public class PostMessageExt extends PostMessage {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Same pattern: PostTemplate plus a long id.
	 */
	public class PostTemplateExt extends PostTemplate {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

	/**
	 * Issues the HSQLDB SHUTDOWN statement on a pooled connection. An SQLException there is
	 * ignored, and the indexer is still closed afterwards, so a failed shutdown does not stop
	 * indexer cleanup.
	 */
	@Override
	public void Close() {
		try {
			Connection Con = Pool.getCon();
			Statement s = Con.createStatement();
			s.execute("SHUTDOWN");
			Pool.done(Con);
		} catch (SQLException e) {
		}
		if (Indexer!=null) Indexer.Close();
	}

	@Override
	public DataBaseQueryInterface getDBQuery() {
		return Indexer.getDBQuery();
	}

	/**
	 * Reads a binary column and wraps it, returning null for SQL NULL instead of wrapping a null
	 * array.
	 */
	private BBytes rsBBytes(ResultSet rs,String idx) throws SQLException {
		byte[] b = rs.getBytes(idx);
		if (b!=null) {
			return new BBytes(b);
		} else {
			return null;
		}
	}

	/**
	 * Turns a stored path string back into a File. A NULL column gives null.
	 */
	private File rsFile(ResultSet rs,String idx) throws SQLException {
		String s = rs.getString(idx);
		if (s!=null) {
			return new File(s);
		} else {
			return null;
		}
	}

	/**
	 * Converts a SQL timestamp to java.util.Date through its millisecond value, so any
	 * sub-millisecond part is dropped. NULL gives null.
	 */
	private Date rsDate(ResultSet rs,String idx) throws SQLException {
		Timestamp d = rs.getTimestamp(idx);
		if (d!=null) {
			return new Date(d.getTime());
		} else {
			return null;
		}
	}

	/**
	 * Inverse of rsFile: stores the path exactly as getPath reports it, so relative paths stay
	 * relative.
	 */
	private String getFileString(File f) {
		if (f!=null) { 
			return f.getPath();
		} else {
			return null;
		}
	}

	/**
	 * Unwraps BBytes for setBytes. A null argument is passed through unchanged.
	 */
	private byte[] getBytes(BBytes b) {
		if (b!=null) {
			return b.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * Inverse of rsDate, used to bind the lastupdate parameters below. Unlike the other converters
	 * it is public. A null date yields null.
	 */
	public Timestamp getSqlDate(Date d) {
		if (d!=null) {
			return new Timestamp(d.getTime());
		} else {
			return null;
		}		
	}

	@Override
	public void savePeerHasFile(PeerHasFile ph) {
		try {
			Connection Con = Pool.getCon();
			// The CASTs give the VALUES row typed columns, so the placeholders have known types in
			// the ON comparison and the INSERT. Parameter order is flag, peer, network, digest,
			// time, and the setters below must follow it.
			PreparedStatement s = Con.prepareStatement("MERGE INTO PEERHASFILE USING ( VALUES CAST(? AS BOOLEAN), CAST(? AS VARBINARY(256)), CAST(? AS VARBINARY(256)), CAST(? AS VARBINARY(256)), CAST(? AS BIGINT)) AS I(PEERHASFILEB, PEERID, NETWORKID, DIGEST, LASTMESSAGE) ON (PEERHASFILE.PEERID=I.PEERID AND PEERHASFILE.NETWORKID=I.NETWORKID AND PEERHASFILE.DIGEST=I.DIGEST) WHEN MATCHED THEN UPDATE SET PEERHASFILE.PEERHASFILEB = I.PEERHASFILEB, PEERHASFILE.LASTMESSAGE = I.LASTMESSAGE WHEN NOT MATCHED THEN INSERT (PEERHASFILEB, PEERID, NETWORKID, DIGEST, LASTMESSAGE) VALUES (I.PEERHASFILEB, I.PEERID, I.NETWORKID, I.DIGEST, I.LASTMESSAGE)");
			s.setBoolean(1, ph.isPeerHasFile());
			s.setBytes(2, getBytes(ph.getPeerId()));
			s.setBytes(3, getBytes(ph.getNetworkId()));
			s.setBytes(4, getBytes(ph.getDigest()));
			s.setLong(5, ph.getLastMessage());
			s.executeUpdate();
			s.close();
			Pool.done(Con);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the current row into a PeerHasFile. The caller must already have moved the cursor onto
	 * a row with next.
	 */
	private PeerHasFile getPeerHasFileRS(ResultSet rs) throws SQLException {
		PeerHasFile phf = new PeerHasFile();
		phf.setDigest(rsBBytes(rs, "DIGEST"));
		phf.setLastMessage(rs.getLong("LASTMESSAGE"));
		phf.setNetworkId(rsBBytes(rs, "NETWORKID"));
		phf.setPeerHasFile(rs.getBoolean("PEERHASFILEB"));
		phf.setPeerId(new BBytes(rsBBytes(rs, "PEERID")));
		return phf;
	}

	@Override
	public PeerHasFile getPeerHasFile(BBytes networkid, BBytes peerid, BBytes dig) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT DIGEST, NETWORKID, PEERHASFILEB, LASTMESSAGE, PEERID FROM PEERHASFILE WHERE PEERID = ? AND NETWORKID = ? AND DIGEST = ?");
			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(networkid));
			s.setBytes(3, getBytes(dig));
			
			ResultSet rs = s.executeQuery();
			PeerHasFile phf = null;
			// Only the first row is read. At most one is expected because savePeerHasFile merges
			// on this same triple.
			if (rs.next()) {
				phf = getPeerHasFileRS(rs);
			}
			rs.close();
			s.close();
			// The connection is handed back only after the result set and statement are closed.
			Pool.done(Con);
			return phf;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	@Override
	public List<PeerHasFile> getPeersHaveFile(BBytes networkid, BBytes dig) {
		List<PeerHasFile> r = new LinkedList<PeerHasFile>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT DIGEST, NETWORKID, PEERHASFILEB, LASTMESSAGE, PEERID FROM PEERHASFILE WHERE NETWORKID = ? AND DIGEST = ?");
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(dig));
			
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				PeerHasFile phf = getPeerHasFileRS(rs);
				r.add(phf);
			}
			rs.close();
			s.close();
			Pool.done(Con);
			return r;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return r;		
	}

	@Override
	public List<LocalNetworkAuthorization> getOrderedMostFilesMostPostsLastDate(BBytes networkid,Date lastupdate) {
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		try {
			Connection Con = Pool.getCon();
			// The LIMIT value is concatenated rather than bound, so it is read from
			// LIMIT_ALL_QUERIES at the moment the statement is built.
			PreparedStatement s = Con.prepareStatement(new StringBuilder("SELECT LOCALDATE                    ,MARKEDBAD                    ,MARKEDMADDATE                ,NUMBEROFNEWPOSTS             ,LASTNEWPOST                  ,REQUESTPOSTS                 ,REQUESTPOSTSTIME             ,REQUESTPOSTSPRIORITY         ,REQUESTPOSTSDISPATCHED       ,REQUESTPOSTSDISPATCHEDTIME   ,LASTPOSTNUMBER               ,NUMBEROFNEWAUTHS             ,LASTNEWAUTHS                 ,REQUESTAUTHS                 ,REQUESTAUTHSTIME             ,REQUESTAUTHSPRIORITY         ,REQUESTAUTHSDISPATCHED       ,REQUESTAUTHSDISPATCHEDTIME   ,LASTNETWORKAUTHNUMBER        ,NUMBEROFFILES                ,LASTNEWFILE                  ,PEERRANK                     ,PUSHREQUESTED                ,RECEIVEDFROMPEER             ,NETWORKTITLE                 ,PEERNICKSIG                  ,SIGNERNICKSIG                ,PEERID                       ,NETWORKID                    ,SIGNATURENUMBER              ,SIGNAUTHORITY                ,DIGEST                       ,SEERIDENTIFIER               ,SIGNATURE                    ,RDATE                         FROM LOCALNETWORKAUTHORIZATION WHERE LASTNEWFILE >= ? AND NETWORKID = ? ORDER BY NUMBEROFFILES DESC, NUMBEROFNEWPOSTS DESC LIMIT ").append(LIMIT_ALL_QUERIES).toString());
			// Parameter 1 is the date bound and parameter 2 the network; they must match the
			// placeholder order in the WHERE clause.
			s.setTimestamp(1,getSqlDate(lastupdate));
			s.setBytes(2,getBytes(networkid));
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

	@Override
	public List<LocalNetworkAuthorization> getOrderedMostPostsLastDate(BBytes networkid, Date lastupdate) {
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		try {
			Connection Con = Pool.getCon();
			// Filters on LASTNEWPOST and NETWORKID, inclusive like the query above, and orders by
			// new post count.
			PreparedStatement s = Con.prepareStatement(new StringBuilder("SELECT LOCALDATE                    ,MARKEDBAD                    ,MARKEDMADDATE                ,NUMBEROFNEWPOSTS             ,LASTNEWPOST                  ,REQUESTPOSTS                 ,REQUESTPOSTSTIME             ,REQUESTPOSTSPRIORITY         ,REQUESTPOSTSDISPATCHED       ,REQUESTPOSTSDISPATCHEDTIME   ,LASTPOSTNUMBER               ,NUMBEROFNEWAUTHS             ,LASTNEWAUTHS                 ,REQUESTAUTHS                 ,REQUESTAUTHSTIME             ,REQUESTAUTHSPRIORITY         ,REQUESTAUTHSDISPATCHED       ,REQUESTAUTHSDISPATCHEDTIME   ,LASTNETWORKAUTHNUMBER        ,NUMBEROFFILES                ,LASTNEWFILE                  ,PEERRANK                     ,PUSHREQUESTED                ,RECEIVEDFROMPEER             ,NETWORKTITLE                 ,PEERNICKSIG                  ,SIGNERNICKSIG                ,PEERID                       ,NETWORKID                    ,SIGNATURENUMBER              ,SIGNAUTHORITY                ,DIGEST                       ,SEERIDENTIFIER               ,SIGNATURE                    ,RDATE                         FROM LOCALNETWORKAUTHORIZATION WHERE LASTNEWPOST >= ? AND NETWORKID = ? ORDER BY NUMBEROFNEWPOSTS DESC LIMIT ").append(LIMIT_ALL_QUERIES).toString());
			s.setTimestamp(1,getSqlDate(lastupdate));
			s.setBytes(2,getBytes(networkid));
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

	@Override
	public List<LocalPeer> getOrderedMostNetworksLastDate(Date lastupdate) {
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(new StringBuilder("SELECT LOCALDATE                             ,CONNECTIONATTEMPTS                    ,SUCCESSFULCONNECTIONATTEMPTS          ,LASTCONNECTIONTIME                    ,REQUESTS                              ,SUCCESSFULREQUESTS                    ,LASTSUCCESSREQUEST                    ,NUMBEROFNEWPEERS                      ,LASTNEWPEER                           ,REQUESTPEERS                          ,REQUESTPEERSTIME                      ,REQUESTPEERSPRIORITY                  ,NUMBEROFNEWNETWORKS                   ,LASTNEWNETWORK                        ,REQUESTNETWORKS                       ,REQUESTNETWORKSTIME                   ,REQUESTNETWORKSPRIORITY               ,REQUESTNETWORKSDISPATCHED             ,REQUESTNETWORKSDISPATCHEDTIME         ,NUMBEROFNEWPUBLICPOSTS                ,LASTNEWPUBLICPOST                     ,REQUESTPUBLICPOSTS                    ,REQUESTPUBLICPOSTSTIME                ,REQUESTPUBLICPOSTSPRIORITY            ,REQUESTPUBLICPOSTSDISPATCHED          ,REQUESTPUBLICPOSTSDISPATCHEDTIME      ,LASTPUBLICPOSTNUMBER                  ,LASTNETWORKNUMBER                     ,PUSHREQUESTED                         ,RECEIVEDFROMPEER                      ,IDENTITY                              ,SIGNEXP                               ,SIGNMOD                               ,ENCEXP                                ,ENCMOD                                ,DIGEST                                ,SEERIDENTIFIER                        ,SIGNATURE                             ,LOCATION                              ,UPDATECOUNT                           ,NICKNAME                              ,INTRODUCTION                          ,RDATE                                 ,RANK                                   FROM LOCALPEER WHERE LASTNEWNETWORK > ? ORDER BY NUMBEROFNEWNETWORKS DESC LIMIT ").append(LIMIT_ALL_QUERIES).toString());
			// Only one placeholder here, since LOCALPEER rows are not filtered by network.
			s.setTimestamp(1,getSqlDate(lastupdate));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalPeerRS(rs));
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

	@Override
	public List<LocalPeer> getOrderedMostPublicPostsLastDate(Date lastupdate) {
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(new StringBuilder("SELECT LOCALDATE                             ,CONNECTIONATTEMPTS                    ,SUCCESSFULCONNECTIONATTEMPTS          ,LASTCONNECTIONTIME                    ,REQUESTS                              ,SUCCESSFULREQUESTS                    ,LASTSUCCESSREQUEST                    ,NUMBEROFNEWPEERS                      ,LASTNEWPEER                           ,REQUESTPEERS                          ,REQUESTPEERSTIME                      ,REQUESTPEERSPRIORITY                  ,NUMBEROFNEWNETWORKS                   ,LASTNEWNETWORK                        ,REQUESTNETWORKS                       ,REQUESTNETWORKSTIME                   ,REQUESTNETWORKSPRIORITY               ,REQUESTNETWORKSDISPATCHED             ,REQUESTNETWORKSDISPATCHEDTIME         ,NUMBEROFNEWPUBLICPOSTS                ,LASTNEWPUBLICPOST                     ,REQUESTPUBLICPOSTS                    ,REQUESTPUBLICPOSTSTIME                ,REQUESTPUBLICPOSTSPRIORITY            ,REQUESTPUBLICPOSTSDISPATCHED          ,REQUESTPUBLICPOSTSDISPATCHEDTIME      ,LASTPUBLICPOSTNUMBER                  ,LASTNETWORKNUMBER                     ,PUSHREQUESTED                         ,RECEIVEDFROMPEER                      ,IDENTITY                              ,SIGNEXP                               ,SIGNMOD                               ,ENCEXP                                ,ENCMOD                                ,DIGEST                                ,SEERIDENTIFIER                        ,SIGNATURE                             ,LOCATION                              ,UPDATECOUNT                           ,NICKNAME                              ,INTRODUCTION                          ,RDATE                                 ,RANK                                   FROM LOCALPEER WHERE LASTNEWPUBLICPOST > ? ORDER BY NUMBEROFNEWPUBLICPOSTS DESC LIMIT ").append(LIMIT_ALL_QUERIES).toString());
			s.setTimestamp(1,getSqlDate(lastupdate));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalPeerRS(rs));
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

	@Override
	public List<LocalPeer> getOrderedMostPeersLastDate(Date lastupdate) {
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(new StringBuilder("SELECT LOCALDATE                             ,CONNECTIONATTEMPTS                    ,SUCCESSFULCONNECTIONATTEMPTS          ,LASTCONNECTIONTIME                    ,REQUESTS                              ,SUCCESSFULREQUESTS                    ,LASTSUCCESSREQUEST                    ,NUMBEROFNEWPEERS                      ,LASTNEWPEER                           ,REQUESTPEERS                          ,REQUESTPEERSTIME                      ,REQUESTPEERSPRIORITY                  ,NUMBEROFNEWNETWORKS                   ,LASTNEWNETWORK                        ,REQUESTNETWORKS                       ,REQUESTNETWORKSTIME                   ,REQUESTNETWORKSPRIORITY               ,REQUESTNETWORKSDISPATCHED             ,REQUESTNETWORKSDISPATCHEDTIME         ,NUMBEROFNEWPUBLICPOSTS                ,LASTNEWPUBLICPOST                     ,REQUESTPUBLICPOSTS                    ,REQUESTPUBLICPOSTSTIME                ,REQUESTPUBLICPOSTSPRIORITY            ,REQUESTPUBLICPOSTSDISPATCHED          ,REQUESTPUBLICPOSTSDISPATCHEDTIME      ,LASTPUBLICPOSTNUMBER                  ,LASTNETWORKNUMBER                     ,PUSHREQUESTED                         ,RECEIVEDFROMPEER                      ,IDENTITY                              ,SIGNEXP                               ,SIGNMOD                               ,ENCEXP                                ,ENCMOD                                ,DIGEST                                ,SEERIDENTIFIER                        ,SIGNATURE                             ,LOCATION                              ,UPDATECOUNT                           ,NICKNAME                              ,INTRODUCTION                          ,RDATE                                 ,RANK                                   FROM LOCALPEER WHERE LASTNEWPEER > ? AND REQUESTPEERS = TRUE ORDER BY NUMBEROFNEWPEERS DESC LIMIT ").append(LIMIT_ALL_QUERIES).toString());
			s.setTimestamp(1,getSqlDate(lastupdate));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalPeerRS(rs));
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
}
