/*
 * Stores and reads local peers, public posts, network authorizations and per-peer hole ranges for
 * networks and public posts in an HSQLDB database through JDBC. Each method that touches the
 * database takes a connection from Pool with getCon and hands it back with done. Hole ranges come
 * back as the nested Ext subclasses, which carry the row ID; saving and deleting use that ID to
 * tell stored rows from new ones. The three priority queries each pick at most one LOCALPEER row
 * flagged for a kind of request, highest priority first. SQL failures are caught and printed, so
 * callers see null, an empty or partial list, or no effect rather than an exception.
 */
package org.aldenix.db;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.NetworkHoles;
import org.aldenix.db.so.Peer;
import org.aldenix.db.so.PublicPostHoles;
import org.aldenix.utilities.BBytes;

public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {

	/**
	 * Connections for every query here are borrowed with getCon and returned with done, in most
	 * methods from a finally block so the return happens even when the statement fails.
	 */
	private ConnectionPoolHSQLDB 					Pool;

	/**
	 * NetworkHoles plus the NETWORKHOLES row ID; getPeerNetworkHoles builds these, only these can
	 * be deleted, and saving one updates the row with that ID instead of inserting a new one.
	 */
	public class NetworkHolesExt extends NetworkHoles {
		/**
		 * Row ID from NETWORKHOLES; 0 marks the copy saveNetworkHoles makes of a holes object that
		 * was never read from the table.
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
	 * PublicPostHoles plus the PUBLICPOSTHOLES row ID, filled by getPublicPostHoles and needed by
	 * the save and delete methods to address an existing row.
	 */
	public class PublicPostHolesExt extends PublicPostHoles {
		/**
		 * Row ID from PUBLICPOSTHOLES; 0 for the copy savePublicPostHoles makes of an object not
		 * read from the table.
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
	 * Removes the LOCALPEER row whose IDENTITY matches the peer and, when poststoo is set, also
	 * every post whose SEERIDENTIFIER matches it; the digests are read from LOCALPOST before the
	 * peer row is deleted.
	 */
	@Override
	public void deletePeer(Peer p, boolean poststoo)
	{
		// Digests are gathered here so the posts can be deleted after the connection is handed
		// back; if the SELECT fails part way, the digests already collected are still deleted.
		List<BBytes> posts = new LinkedList<BBytes>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = null;
			try {
			// With poststoo, the digests of the peer's posts are read here and the posts deleted
			// below.
			if (poststoo) {
				s = Con.prepareStatement("SELECT DIGEST FROM LOCALPOST WHERE SEERIDENTIFIER = ?");
				s.setBytes(1,getBytes(p.getIdentity()));
				ResultSet rs = s.executeQuery();
				while (rs.next()) {
					posts.add(rsBBytes(rs, "DIGEST"));
				}
				// The first statement is closed here because s is reassigned for the DELETE and
				// the finally block only closes the last value.
				rs.close();
				s.close();
			}
			s = Con.prepareStatement(
					"DELETE FROM LOCALPEER WHERE IDENTITY = ?");
			s.setBytes(1,getBytes(p.getIdentity()));
			s.executeUpdate();
			} finally {
				// The nested finally returns the connection to the pool even if closing the
				// statement throws.
				try { if (s != null) s.close(); } finally { Pool.done(Con); }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the connection is returned, outside the try, so it also runs when the peer
		// delete failed, using whatever digests were read.
		for (BBytes dig : posts) {
			deletePost(getPost(dig));
		}
	}

	@Override
	public void deleteReferencelessPosts(Date olderthan){}

	@Override
	public void deletePublicPosts(Date olderthan) {}

	/**
	 * Picks the LOCALPEER row with REQUESTNETWORKS true and REQUESTNETWORKSDISPATCHED false,
	 * highest REQUESTNETWORKSPRIORITY first, or null when none qualifies or the query fails. With
	 * two eligible rows at priorities 5 and 9, the 9 row comes back; rows of equal priority come
	 * back in no fixed order.
	 */
	@Override
	public LocalPeer getHighestPriorityNeteworkRequest(){
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"SELECT " +
							"LOCALDATE " +
							",CONNECTIONATTEMPTS " +
							",SUCCESSFULCONNECTIONATTEMPTS " +
							",LASTCONNECTIONTIME " +
							",REQUESTS " +
							",SUCCESSFULREQUESTS " +
							",LASTSUCCESSREQUEST " +
							",NUMBEROFNEWPEERS " +
							",LASTNEWPEER " +
							",REQUESTPEERS " +
							",REQUESTPEERSTIME " +
							",REQUESTPEERSPRIORITY " +
							",NUMBEROFNEWNETWORKS " +
							",LASTNEWNETWORK " +
							",REQUESTNETWORKS " +
							",REQUESTNETWORKSTIME " +
							",REQUESTNETWORKSPRIORITY " +
							",REQUESTNETWORKSDISPATCHED " +
							",REQUESTNETWORKSDISPATCHEDTIME " +
							",NUMBEROFNEWPUBLICPOSTS " +
							",LASTNEWPUBLICPOST " +
							",REQUESTPUBLICPOSTS " +
							",REQUESTPUBLICPOSTSTIME " +
							",REQUESTPUBLICPOSTSPRIORITY " +
							",REQUESTPUBLICPOSTSDISPATCHED " +
							",REQUESTPUBLICPOSTSDISPATCHEDTIME " +
							",LASTPUBLICPOSTNUMBER " +
							",LASTNETWORKNUMBER " +
							",PUSHREQUESTED " +
							",RECEIVEDFROMPEER " +
							",IDENTITY " +
							",SIGNEXP " +
							",SIGNMOD " +
							",ENCEXP " +
							",ENCMOD " +
							",DIGEST " +
							",SEERIDENTIFIER " +
							",SIGNATURE " +
							",LOCATION " +
							",UPDATECOUNT " +
							",NICKNAME " +
							",INTRODUCTION " +
							",RDATE " +
							",RANK FROM LOCALPEER WHERE " +
							"REQUESTNETWORKS = TRUE AND REQUESTNETWORKSDISPATCHED = FALSE ORDER BY REQUESTNETWORKSPRIORITY DESC LIMIT 1");
			ResultSet rs =s.executeQuery();
			LocalPeer lp = null;
			// Only the first row is mapped; LIMIT 1 already caps the result at one.
			if(rs.next()){lp = getLocalPeerRS(rs);}
			rs.close();
			s.close();
			Pool.done(Con);
			return lp;
		} catch (Exception e) {
			e.printStackTrace();
		} return null;
	}

	/**
	 * Reads every NETWORKHOLES row for a peer as a NetworkHolesExt carrying its ID, which is what
	 * lets the row be updated or deleted later. An unknown peer gives an empty list, and a failed
	 * query returns whatever rows were read before the failure.
	 */
	@Override
	public List<NetworkHoles> getPeerNetworkHoles(BBytes peerid) {
		List<NetworkHoles> r = new LinkedList<NetworkHoles>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = null;
			try {
			s = Con.prepareStatement(
					"SELECT " +
							"ID " +
							", PEERID " +
							", FIRSTNUMBER " +
							", LASTNUMBER " +
							"FROM NETWORKHOLES WHERE PEERID = ?");
			s.setBytes(1,getBytes(peerid));
			ResultSet rs =s.executeQuery();
			while(rs.next()){
				NetworkHolesExt enh = new NetworkHolesExt();
				enh.setId(rs.getLong("ID"));
				enh.setPeerId(rsBBytes(rs,"PEERID"));
				enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
				enh.setLastNumber(rs.getLong("LASTNUMBER"));
				r.add(enh);
			}
			} finally {
				try { if (s != null) s.close(); } finally { Pool.done(Con); }
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} return r;
	}

	/**
	 * Upserts a hole range through MERGE on ID. An object read from the table keeps its ID, so the
	 * matched branch rewrites FIRSTNUMBER and LASTNUMBER and leaves PEERID as stored. Any other
	 * NetworkHoles is copied into an Ext with ID 0; unless a row with ID 0 exists, the insert
	 * branch runs with NULL in the ID column. The copy is not handed back, so the caller's object
	 * still cannot be deleted until it is read again with getPeerNetworkHoles.
	 */
	@Override
	public void saveNetworkHoles(NetworkHoles nh) {
		NetworkHolesExt enh = null;
		if(!(nh instanceof NetworkHolesExt)){
			enh = new NetworkHolesExt();
			enh.setId(0);
			enh.setFirstNumber(nh.getFirstNumber());
			enh.setLastNumber(nh.getLastNumber());
			enh.setPeerId(nh.getPeerId());
		} else { enh = (NetworkHolesExt) nh; }

		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = null;
			try {
			// The CASTs give the VALUES row explicit column types for its parameters, so the ON
			// comparison and the INSERT see BIGINT and VARBINARY(256) values.
			s = Con.prepareStatement(
				"MERGE INTO NETWORKHOLES USING ( VALUES " +
					"CAST(? AS BIGINT         ), " +
					"CAST(? AS VARBINARY(256) ), " +
					"CAST(? AS BIGINT         ), " +
					"CAST(? AS BIGINT         )  " +
					") AS I( " +
					"ID                      , " +
					"PEERID                  , " +
					"FIRSTNUMBER             , " +
					"LASTNUMBER                " +
					") ON (" +
					"NETWORKHOLES.ID      = I.ID " +
					") WHEN MATCHED THEN UPDATE SET " +
					"NETWORKHOLES.FIRSTNUMBER  = I.FIRSTNUMBER , " +
					"NETWORKHOLES.LASTNUMBER   = I.LASTNUMBER    " +
					"WHEN NOT MATCHED THEN INSERT (" +
					" ID                      , " +
					" PEERID                  , " +
					" FIRSTNUMBER             , " +
					" LASTNUMBER                " +
					") VALUES ( " +
					" NULL                    , " +
					"I.PEERID                , " +
					"I.FIRSTNUMBER           , " +
					"I.LASTNUMBER              " +
					")");
			// Parameter order follows the VALUES list: ID, PEERID, FIRSTNUMBER, LASTNUMBER.
			s.setLong(1,enh.getId());
			s.setBytes(2,getBytes(enh.getPeerId()));
			s.setLong(3,enh.getFirstNumber());
			s.setLong(4,enh.getLastNumber());
			s.execute();
			} finally {
				try { if (s != null) s.close(); } finally { Pool.done(Con); }
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the NETWORKHOLES row with the object's ID. Only NetworkHolesExt objects carry an ID,
	 * so anything else is rejected with a RuntimeException before a connection is taken.
	 */
	@Override
	public void deleteNetworkHoles(NetworkHoles nh) {
		if(!(nh instanceof NetworkHolesExt))
			throw new RuntimeException("You can't delete NetworkHoles that aren't saved yet.");
		NetworkHolesExt enh = (NetworkHolesExt) nh;
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"DELETE FROM NETWORKHOLES WHERE ID = ? ");
			s.setLong(1,enh.getId());
			s.executeUpdate();
			s.close();
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same selection as the network query, but for public posts: REQUESTPUBLICPOSTS true,
	 * REQUESTPUBLICPOSTSDISPATCHED false, highest REQUESTPUBLICPOSTSPRIORITY first, and null when
	 * none qualifies.
	 */
	@Override
	public LocalPeer getHighestPriorityPublicPostRequest() {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = null;
			try {
			s = Con.prepareStatement(
					"SELECT " +
							"LOCALDATE " +
							",CONNECTIONATTEMPTS " +
							",SUCCESSFULCONNECTIONATTEMPTS " +
							",LASTCONNECTIONTIME " +
							",REQUESTS " +
							",SUCCESSFULREQUESTS " +
							",LASTSUCCESSREQUEST " +
							",NUMBEROFNEWPEERS " +
							",LASTNEWPEER " +
							",REQUESTPEERS " +
							",REQUESTPEERSTIME " +
							",REQUESTPEERSPRIORITY " +
							",NUMBEROFNEWNETWORKS " +
							",LASTNEWNETWORK " +
							",REQUESTNETWORKS " +
							",REQUESTNETWORKSTIME " +
							",REQUESTNETWORKSPRIORITY " +
							",REQUESTNETWORKSDISPATCHED " +
							",REQUESTNETWORKSDISPATCHEDTIME " +
							",NUMBEROFNEWPUBLICPOSTS " +
							",LASTNEWPUBLICPOST " +
							",REQUESTPUBLICPOSTS " +
							",REQUESTPUBLICPOSTSTIME " +
							",REQUESTPUBLICPOSTSPRIORITY " +
							",REQUESTPUBLICPOSTSDISPATCHED " +
							",REQUESTPUBLICPOSTSDISPATCHEDTIME " +
							",LASTPUBLICPOSTNUMBER " +
							",LASTNETWORKNUMBER " +
							",PUSHREQUESTED " +
							",RECEIVEDFROMPEER " +
							",IDENTITY " +
							",SIGNEXP " +
							",SIGNMOD " +
							",ENCEXP " +
							",ENCMOD " +
							",DIGEST " +
							",SEERIDENTIFIER " +
							",SIGNATURE " +
							",LOCATION " +
							",UPDATECOUNT " +
							",NICKNAME " +
							",INTRODUCTION " +
							",RDATE " +
							",RANK " +
							"FROM LOCALPEER WHERE " +
							"REQUESTPUBLICPOSTS = TRUE AND REQUESTPUBLICPOSTSDISPATCHED = FALSE " +
							"ORDER BY REQUESTPUBLICPOSTSPRIORITY DESC LIMIT 1");
			ResultSet rs =s.executeQuery();
			LocalPeer lp = null;
			if(rs.next()){lp = getLocalPeerRS(rs);}
			// Returning inside the try still runs the finally, and closing the statement also
			// closes its ResultSet under JDBC rules.
			return lp;
			} finally {
				try { if (s != null) s.close(); } finally { Pool.done(Con); }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} return null;
	}

	/**
	 * Same as getPeerNetworkHoles but over PUBLICPOSTHOLES, yielding PublicPostHolesExt objects
	 * whose IDs the save and delete methods rely on.
	 */
	@Override
	public List<PublicPostHoles> getPublicPostHoles(BBytes peerid) {
		List<PublicPostHoles> r = new LinkedList<PublicPostHoles>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"SELECT " +
							"ID " +
							", PEERID " +
							", FIRSTNUMBER " +
							", LASTNUMBER " +
							"FROM PUBLICPOSTHOLES WHERE PEERID = ?");
			s.setBytes(1,getBytes(peerid));
			ResultSet rs =s.executeQuery();
			while(rs.next()){
				PublicPostHolesExt phe = new PublicPostHolesExt();
				phe.setId(rs.getLong("ID"));
				phe.setPeerId(rsBBytes(rs,"PEERID"));
				phe.setFirstNumber(rs.getLong("FIRSTNUMBER"));
				phe.setLastNumber(rs.getLong("LASTNUMBER"));
				r.add(phe);
			}
			rs.close();
			s.close();
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		} return r;
	}

	/**
	 * Upsert on ID into PUBLICPOSTHOLES with the same rules as saveNetworkHoles: a matched row
	 * gets new FIRSTNUMBER and LASTNUMBER values, a plain PublicPostHoles is inserted with a NULL
	 * ID, and the caller's object stays without an ID.
	 */
	@Override
	public void savePublicPostHoles(PublicPostHoles nh) {
		PublicPostHolesExt enh = null;
		if(!(nh instanceof PublicPostHolesExt)){
			enh = new PublicPostHolesExt();
			enh.setId(0);
			enh.setFirstNumber(nh.getFirstNumber());
			enh.setLastNumber(nh.getLastNumber());
			enh.setPeerId(nh.getPeerId());
		} else { enh = (PublicPostHolesExt) nh; }

		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"MERGE INTO PUBLICPOSTHOLES USING ( VALUES " +
							"CAST(? AS BIGINT         ), " +
							"CAST(? AS VARBINARY(256) ), " +
							"CAST(? AS BIGINT         ), " +
							"CAST(? AS BIGINT         )  " +
							") AS I ( " +
							"ID                      , " +
							"PEERID                  , " +
							"FIRSTNUMBER             , " +
							"LASTNUMBER                " +
							") ON (" +
							"PUBLICPOSTHOLES.ID      = I.ID " +
							") WHEN MATCHED THEN UPDATE SET " +
							"PUBLICPOSTHOLES.FIRSTNUMBER  = I.FIRSTNUMBER , " +
							"PUBLICPOSTHOLES.LASTNUMBER   = I.LASTNUMBER    " +
							"WHEN NOT MATCHED THEN INSERT (" +
							"ID                      , " +
							"PEERID                  , " +
							"FIRSTNUMBER             , " +
							"LASTNUMBER                " +
							") VALUES ( " +
							"NULL                    , " +
							"I.PEERID                , " +
							"I.FIRSTNUMBER           , " +
							"I.LASTNUMBER              " +
							")");
			s.setLong(1,enh.getId());
			s.setBytes(2,getBytes(enh.getPeerId()));
			s.setLong(3,enh.getFirstNumber());
			s.setLong(4,enh.getLastNumber());
			s.execute();
			s.close();
			Pool.done(Con);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires a PublicPostHolesExt, since only those carry the row ID used in the WHERE clause;
	 * other objects raise a RuntimeException.
	 */
	@Override
	public void deletePublicPostHoles(PublicPostHoles nh) {
		if(!(nh instanceof PublicPostHolesExt))
			throw new RuntimeException("You can't delete PublicPostHoles that aren't saved yet.");
		PublicPostHolesExt enh = (PublicPostHolesExt) nh;
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"DELETE FROM PUBLICPOSTHOLES WHERE ID = ? ");
			s.setLong(1,enh.getId());
			s.executeUpdate();
			s.close();
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up one LOCALPUBLICPOST row by DIGEST and maps it with getLocalPublicPostRS; returns
	 * null when no row matches or the query fails.
	 */
	@Override
	public LocalPublicPost getLocalPublicPost(BBytes dig) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"SELECT " +
							"LOCALDATE " +
							", PRIVATEMESSAGE " +
							", DECODEDMESSAGE " +
							", PUSHREQUSTED " +
							", RECEIVEDFROMPEER " +
							", CREATOR " +
							", TOPEER " +
							", NETWORKTITLE " +
							", NETWORKID " +
							", ENCMESSAGE " +
							", ENCRYPTED " +
							", POSTNUMBER " +
							", DIGEST " +
							", SEERIDENTIFIER " +
							", SIGNATURE " +
							", RDATE " +
							", PEERRANK " +
							"FROM LOCALPUBLICPOST WHERE DIGEST = ? ");
			s.setBytes(1,getBytes(dig));
			ResultSet rs =s.executeQuery();
			LocalPublicPost lp = null;
			if(rs.next()){ lp = getLocalPublicPostRS(rs); }
			rs.close();
			s.close();
			Pool.done(Con);
			return lp;
		} catch (Exception e) {
			e.printStackTrace();
		} return null;
	}

	/**
	 * Finds a post by its author and post number instead of its digest; peerid is matched against
	 * SEERIDENTIFIER and postid against POSTNUMBER, with the same null rules.
	 */
	@Override
	public LocalPublicPost getLocalPublicPost(BBytes peerid, long postid) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"SELECT " +
							"LOCALDATE " +
							", PRIVATEMESSAGE " +
							", DECODEDMESSAGE " +
							", PUSHREQUSTED " +
							", RECEIVEDFROMPEER " +
							", CREATOR " +
							", TOPEER " +
							", NETWORKTITLE " +
							", NETWORKID " +
							", ENCMESSAGE " +
							", ENCRYPTED " +
							", POSTNUMBER " +
							", DIGEST " +
							", SEERIDENTIFIER " +
							", SIGNATURE " +
							", RDATE " +
							", PEERRANK " +
							"FROM LOCALPUBLICPOST WHERE SEERIDENTIFIER = ? AND POSTNUMBER = ?");
			s.setBytes(1,getBytes(peerid));
			s.setLong(2,postid);
			ResultSet rs =s.executeQuery();
			LocalPublicPost lp = null;
			if(rs.next()){ lp = getLocalPublicPostRS(rs); }
			rs.close();
			s.close();
			Pool.done(Con);
			return lp;
		} catch (Exception e) {
			e.printStackTrace();
		} return null;
	}

	/**
	 * Picks the peer with REQUESTPEERS true and the highest REQUESTPEERSPRIORITY. Unlike the
	 * network and public post queries, it does not check a dispatched flag, so the same peer is
	 * returned on every call while it stays flagged and ranked highest.
	 */
	@Override
	public LocalPeer getHighestPriorityPeerRequest() {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					"SELECT " +
							"LOCALDATE " +
							",CONNECTIONATTEMPTS " +
							",SUCCESSFULCONNECTIONATTEMPTS " +
							",LASTCONNECTIONTIME " +
							",REQUESTS " +
							",SUCCESSFULREQUESTS " +
							",LASTSUCCESSREQUEST " +
							",NUMBEROFNEWPEERS " +
							",LASTNEWPEER " +
							",REQUESTPEERS " +
							",REQUESTPEERSTIME " +
							",REQUESTPEERSPRIORITY " +
							",NUMBEROFNEWNETWORKS " +
							",LASTNEWNETWORK " +
							",REQUESTNETWORKS " +
							",REQUESTNETWORKSTIME " +
							",REQUESTNETWORKSPRIORITY " +
							",REQUESTNETWORKSDISPATCHED " +
							",REQUESTNETWORKSDISPATCHEDTIME " +
							",NUMBEROFNEWPUBLICPOSTS " +
							",LASTNEWPUBLICPOST " +
							",REQUESTPUBLICPOSTS " +
							",REQUESTPUBLICPOSTSTIME " +
							",REQUESTPUBLICPOSTSPRIORITY " +
							",REQUESTPUBLICPOSTSDISPATCHED " +
							",REQUESTPUBLICPOSTSDISPATCHEDTIME " +
							",LASTPUBLICPOSTNUMBER " +
							",LASTNETWORKNUMBER " +
							",PUSHREQUESTED " +
							",RECEIVEDFROMPEER " +
							",IDENTITY " +
							",SIGNEXP " +
							",SIGNMOD " +
							",ENCEXP " +
							",ENCMOD " +
							",DIGEST " +
							",SEERIDENTIFIER " +
							",SIGNATURE " +
							",LOCATION " +
							",UPDATECOUNT " +
							",NICKNAME " +
							",INTRODUCTION " +
							",RDATE " +
							",RANK " +
							"FROM LOCALPEER WHERE " +
							"REQUESTPEERS = TRUE " +
							"ORDER BY REQUESTPEERSPRIORITY DESC LIMIT 1");
			ResultSet rs =s.executeQuery();
			LocalPeer lp = null;
			if(rs.next()){lp = getLocalPeerRS(rs);}
			rs.close();
			s.close();
			Pool.done(Con);
			return lp;
		} catch (Exception e) {
			e.printStackTrace();
		} return null;
	}

	/**
	 * Loads the authorization for one peer in one network, or null. The arguments arrive as
	 * network then peer but are bound as peer then network to match the WHERE clause; swapping
	 * them would silently find nothing.
	 */
	@Override
	public LocalNetworkAuthorization getNetworkAuth(BBytes networkid, BBytes peerid) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = null;
			try {
			s = Con.prepareStatement(
					"SELECT " +
							"LOCALDATE " +
							",MARKEDBAD " +
							",MARKEDMADDATE " +
							",NUMBEROFNEWPOSTS " +
							",LASTNEWPOST " +
							",REQUESTPOSTS " +
							",REQUESTPOSTSTIME " +
							",REQUESTPOSTSPRIORITY " +
							",REQUESTPOSTSDISPATCHED " +
							",REQUESTPOSTSDISPATCHEDTIME " +
							",LASTPOSTNUMBER " +
							",NUMBEROFNEWAUTHS " +
							",LASTNEWAUTHS " +
							",REQUESTAUTHS " +
							",REQUESTAUTHSTIME " +
							",REQUESTAUTHSPRIORITY " +
							",REQUESTAUTHSDISPATCHED " +
							",REQUESTAUTHSDISPATCHEDTIME " +
							",LASTNETWORKAUTHNUMBER " +
							",NUMBEROFFILES " +
							",LASTNEWFILE " +
							",PEERRANK " +
							",PUSHREQUESTED " +
							",RECEIVEDFROMPEER " +
							",NETWORKTITLE " +
							",PEERNICKSIG " +
							",SIGNERNICKSIG " +
							",PEERID " +
							",NETWORKID " +
							",SIGNATURENUMBER " +
							",SIGNAUTHORITY " +
							",DIGEST " +
							",SEERIDENTIFIER " +
							",SIGNATURE " +
							",RDATE " +
							" FROM LOCALNETWORKAUTHORIZATION WHERE PEERID = ? AND NETWORKID = ? ");
			s.setBytes(1,getBytes(peerid));
			s.setBytes(2,getBytes(networkid));
			ResultSet rs =s.executeQuery();
			LocalNetworkAuthorization ln = null;
			if(rs.next()){ln = getLocalNetAuthRS(rs);}
			return ln;
			} finally {
				try { if (s != null) s.close(); } finally { Pool.done(Con); }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} return null;
	}

}
