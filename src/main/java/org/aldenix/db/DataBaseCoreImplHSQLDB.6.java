/*
 * Reads network authorizations and posts that are waiting to be pushed for one network, and peer
 * rows, from HSQLDB tables through pooled connections. Each query method borrows a connection from
 * Pool, prepares a fixed SELECT and hands every row to a converter (getLocalNetAuthRS,
 * getLocalPostFromRS or getLocalPeerRS). It collects the results, then gives the connection back
 * through release in a finally block. Any exception is printed and swallowed, so the caller gets
 * what was gathered so far: an empty or partial list, or null from getPeer. Identifier arguments
 * are turned into raw bytes by getBytes before they are bound.
 */
package org.aldenix.db;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Peer;
import org.aldenix.utilities.BBytes;

/**
 * HSQLDB implementation of the database core. Query methods here read
 * network authorizations, posts, and peers from the database.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {
	/**
	 * Row cap appended after LIMIT in every query here except getNextPostPush. It is public,
	 * static and not final, so a new value only affects SQL strings built after the change; with
	 * 10000 a call returns at most 10000 rows.
	 */
	public static int LIMIT_ALL_QUERIES = 10000;
	/**
	 * Source of connections: each method takes one with getCon and hands it back through release,
	 * which calls done.
	 */
	private ConnectionPoolHSQLDB Pool;

	/**
	 * Returns the authorization rows of the given network whose PUSHREQUESTED flag is true, capped
	 * by LIMIT_ALL_QUERIES. There is no ORDER BY, so when more rows match than the cap, the
	 * database chooses which ones come back.
	 */
	@Override
	public List<LocalNetworkAuthorization> getNextNetworkAuthPush(BBytes networkid) {
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		// Starts as null so the finally block can tell whether getCon ever succeeded; release
		// ignores null.
		Connection Con = null;
		try {
			Con = Pool.getCon();
			// The trailing spaces in each literal are the only separators between the column names
			// and before FROM. Appending the cap yields text ending in "NETWORKID = ? LIMIT 10000"
			// when the cap is 10000.
			PreparedStatement s = Con.prepareStatement(
				new StringBuilder(
					"SELECT LOCALDATE                    " +
					",MARKEDBAD                    " +
					",MARKEDMADDATE                " +
					",NUMBEROFNEWPOSTS             " +
					",LASTNEWPOST                  " +
					",REQUESTPOSTS                 " +
					",REQUESTPOSTSTIME             " +
					",REQUESTPOSTSPRIORITY         " +
					",REQUESTPOSTSDISPATCHED       " +
					",REQUESTPOSTSDISPATCHEDTIME   " +
					",LASTPOSTNUMBER               " +
					",NUMBEROFNEWAUTHS             " +
					",LASTNEWAUTHS                 " +
					",REQUESTAUTHS                 " +
					",REQUESTAUTHSTIME             " +
					",REQUESTAUTHSPRIORITY         " +
					",REQUESTAUTHSDISPATCHED       " +
					",REQUESTAUTHSDISPATCHEDTIME   " +
					",LASTNETWORKAUTHNUMBER        " +
					",NUMBEROFFILES                " +
					",LASTNEWFILE                  " +
					",PEERRANK                     " +
					",PUSHREQUESTED                " +
					",RECEIVEDFROMPEER             " +
					",NETWORKTITLE                 " +
					",PEERNICKSIG                  " +
					",SIGNERNICKSIG                " +
					",PEERID                       " +
					",NETWORKID                    " +
					",SIGNATURENUMBER              " +
					",SIGNAUTHORITY                " +
					",DIGEST                       " +
					",SEERIDENTIFIER               " +
					",SIGNATURE                    " +
					",RDATE                         " +
					"FROM LOCALNETWORKAUTHORIZATION WHERE PUSHREQUESTED = TRUE AND NETWORKID = ? LIMIT "
				).append(LIMIT_ALL_QUERIES).toString());
			// Binds the network identifier, converted to a byte array, to the single placeholder.
			s.setBytes(1, this.getBytes(networkid));
			ResultSet rs = s.executeQuery();
			// Rows are converted in the order the database returns them; an exception here leaves
			// the rows already added in r.
			while(rs.next())
				r.add(getLocalNetAuthRS(rs));
			// Every row is converted before the connection goes back to the pool, since the
			// ResultSet depends on it.
			rs.close();
			s.close();
			// The return happens inside try, but finally still runs release before the caller
			// receives the list.
			return(r);
		} catch (Exception e) {
			// Failure is only printed, so the caller cannot tell a database error from a network
			// with nothing to push.
			e.printStackTrace();
		} finally {
			release(Con);
		}
		// Reached only after an exception; r may hold rows added before the failure.
		return(r);				
	}

	/**
	 * Returns the posts of the given network whose PUSHREQUESTED flag is true. Unlike the other
	 * queries it has no LIMIT, so every matching post is loaded into memory at once.
	 */
	@Override
	public List<LocalPost> getNextPostPush(BBytes networkid) {
		List<LocalPost> r = new LinkedList<LocalPost>();
		Connection Con = null;
		try {
			Con = Pool.getCon();
			// Plain string concatenation is enough here because no cap is appended to the
			// statement.
			PreparedStatement s = Con.prepareStatement(
					"SELECT LOCALDATE           " +
					",CREATOR             " +
					",PUSHREQUESTED       " +
					",RECEIVEDFROMPEER    " +
					",PEERRANK            " +
					",LOCALFILE           " +
					",NETWORKID           " +
					",MESSAGETYPE         " +
					",MESSAGEID           " +
					",FILEREFERENCEDIGEST " +
					",POSTERHASFILE       " +
					",POSTNUMBER          " +
					",DIGEST              " +
					",SEERIDENTIFIER      " +
					",SIGNATURE           " +
					",RDATE                " +
					"FROM LOCALPOST WHERE NETWORKID = ? AND PUSHREQUESTED = TRUE");
			// Same byte conversion and binding as in getNextNetworkAuthPush, on the one
			// placeholder for NETWORKID.
			s.setBytes(1, this.getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while(rs.next())
				r.add(getLocalPostFromRS(rs));
			rs.close();
			s.close();
			// The connection goes back to the pool only after the loop has copied every post into
			// r.
			return(r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(Con);
		}
		// Exception path: returns an empty or partial list rather than null.
		return(r);				
	}

	/**
	 * Looks up one peer by identity. If the stored own-peer data matches id it is returned with no
	 * query. Otherwise the LOCALPEER row with that IDENTITY is read, and the result is null both
	 * when no row matches and when an error occurs.
	 */
	@Override
	public LocalPeer getPeer(BBytes id) {
		// Fetched on every lookup; when it is null the method falls through to the database. In
		// the check below, the first getPeer gives the LocalPeer and the second gives the Peer
		// whose identity is compared.
		MyPeerDataSO mpid = getMyPeerData();
		if( mpid != null && mpid.getPeer().getPeer().getIdentity().equals(id))
			return(mpid.getPeer());
		Connection Con = null;
		try {
			// Only taken when the id is not the local peer's own identity.
			Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					new StringBuilder(
							  "SELECT LOCALDATE                             " +
							  ",CONNECTIONATTEMPTS                    " +
							  ",SUCCESSFULCONNECTIONATTEMPTS          " +
							  ",LASTCONNECTIONTIME                    " +
							  ",REQUESTS                              " +
							  ",SUCCESSFULREQUESTS                    " +
							  ",LASTSUCCESSREQUEST                    " +
							  ",NUMBEROFNEWPEERS                      " +
							  ",LASTNEWPEER                           " +
							  ",REQUESTPEERS                          " +
							  ",REQUESTPEERSTIME                      " +
							  ",REQUESTPEERSPRIORITY                  " +
							  ",NUMBEROFNEWNETWORKS                   " +
							  ",LASTNEWNETWORK                        " +
							  ",REQUESTNETWORKS                       " +
							  ",REQUESTNETWORKSTIME                   " +
							  ",REQUESTNETWORKSPRIORITY               " +
							  ",REQUESTNETWORKSDISPATCHED             " +
							  ",REQUESTNETWORKSDISPATCHEDTIME         " +
							  ",NUMBEROFNEWPUBLICPOSTS                " +
							  ",LASTNEWPUBLICPOST                     " +
							  ",REQUESTPUBLICPOSTS                    " +
							  ",REQUESTPUBLICPOSTSTIME                " +
							  ",REQUESTPUBLICPOSTSPRIORITY            " +
							  ",REQUESTPUBLICPOSTSDISPATCHED          " +
							  ",REQUESTPUBLICPOSTSDISPATCHEDTIME      " +
							  ",LASTPUBLICPOSTNUMBER                  " +
							  ",LASTNETWORKNUMBER                     " +
							  ",PUSHREQUESTED                         " +
							  ",RECEIVEDFROMPEER                      " +
							  ",IDENTITY                              " +
							  ",SIGNEXP                               " +
							  ",SIGNMOD                               " +
							  ",ENCEXP                                " +
							  ",ENCMOD                                " +
							  ",DIGEST                                " +
							  ",SEERIDENTIFIER                        " +
							  ",SIGNATURE                             " +
							  ",LOCATION                              " +
							  ",UPDATECOUNT                           " +
							  ",NICKNAME                              " +
							  ",INTRODUCTION                          " +
							  ",RDATE                                 " +
							  ",RANK                                   " +
							  "FROM LOCALPEER WHERE IDENTITY = ? LIMIT "
							).append(LIMIT_ALL_QUERIES).toString());
			// Binds the identity bytes to the IDENTITY = ? placeholder.
			s.setBytes(1, this.getBytes(id));
			ResultSet rs = s.executeQuery();
			// Stays null when no row matches. Only the first row is converted, even though the
			// LIMIT would allow more.
			LocalPeer lp=null;
			if(rs.next())
				lp = getLocalPeerRS(rs);
			rs.close();
			s.close();
			// A found peer and a missing one both leave through this line; null means no matching
			// row.
			return(lp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(Con);
		}
		// An exception also gives null, the same as a missing peer.
		return(null);			
	}

	/**
	 * Returns all stored peers, most recent LOCALDATE first, capped by LIMIT_ALL_QUERIES.
	 */
	@Override
	public List<LocalPeer> getLocalPeers() {
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		Connection Con = null;
		try {
			// The connection is held until every row, up to the cap, has been converted.
			Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					new StringBuilder(
							  "SELECT LOCALDATE                             " +
							  ",CONNECTIONATTEMPTS                    " +
							  ",SUCCESSFULCONNECTIONATTEMPTS          " +
							  ",LASTCONNECTIONTIME                    " +
							  ",REQUESTS                              " +
							  ",SUCCESSFULREQUESTS                    " +
							  ",LASTSUCCESSREQUEST                    " +
							  ",NUMBEROFNEWPEERS                      " +
							  ",LASTNEWPEER                           " +
							  ",REQUESTPEERS                          " +
							  ",REQUESTPEERSTIME                      " +
							  ",REQUESTPEERSPRIORITY                  " +
							  ",NUMBEROFNEWNETWORKS                   " +
							  ",LASTNEWNETWORK                        " +
							  ",REQUESTNETWORKS                       " +
							  ",REQUESTNETWORKSTIME                   " +
							  ",REQUESTNETWORKSPRIORITY               " +
							  ",REQUESTNETWORKSDISPATCHED             " +
							  ",REQUESTNETWORKSDISPATCHEDTIME         " +
							  ",NUMBEROFNEWPUBLICPOSTS                " +
							  ",LASTNEWPUBLICPOST                     " +
							  ",REQUESTPUBLICPOSTS                    " +
							  ",REQUESTPUBLICPOSTSTIME                " +
							  ",REQUESTPUBLICPOSTSPRIORITY            " +
							  ",REQUESTPUBLICPOSTSDISPATCHED          " +
							  ",REQUESTPUBLICPOSTSDISPATCHEDTIME      " +
							  ",LASTPUBLICPOSTNUMBER                  " +
							  ",LASTNETWORKNUMBER                     " +
							  ",PUSHREQUESTED                         " +
							  ",RECEIVEDFROMPEER                      " +
							  ",IDENTITY                              " +
							  ",SIGNEXP                               " +
							  ",SIGNMOD                               " +
							  ",ENCEXP                                " +
							  ",ENCMOD                                " +
							  ",DIGEST                                " +
							  ",SEERIDENTIFIER                        " +
							  ",SIGNATURE                             " +
							  ",LOCATION                              " +
							  ",UPDATECOUNT                           " +
							  ",NICKNAME                              " +
							  ",INTRODUCTION                          " +
							  ",RDATE                                 " +
							  ",RANK                                   " +
							  "FROM LOCALPEER ORDER BY LOCALDATE DESC LIMIT "
							).append(LIMIT_ALL_QUERIES).toString());
			// No parameters are bound; the statement has no placeholder.
			ResultSet rs = s.executeQuery();
			while(rs.next())
				r.add(getLocalPeerRS(rs));
			rs.close();
			s.close();
			return(r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(Con);
		}
		// After an exception the list holds whatever peers were converted before it.
		return(r);					
	}
	
	/**
	 * Reads the same columns as getLocalPeers but without ordering. For each row it keeps only the
	 * Peer that getPeer() returns from the converted LocalPeer.
	 */
	@Override
	public List<Peer> getPeers() {
		List<Peer> r = new LinkedList<Peer>();
		Connection Con = null;
		try {
			Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement(
					new StringBuilder(
							  "SELECT LOCALDATE                             " +
							  ",CONNECTIONATTEMPTS                    " +
							  ",SUCCESSFULCONNECTIONATTEMPTS          " +
							  ",LASTCONNECTIONTIME                    " +
							  ",REQUESTS                              " +
							  ",SUCCESSFULREQUESTS                    " +
							  ",LASTSUCCESSREQUEST                    " +
							  ",NUMBEROFNEWPEERS                      " +
							  ",LASTNEWPEER                           " +
							  ",REQUESTPEERS                          " +
							  ",REQUESTPEERSTIME                      " +
							  ",REQUESTPEERSPRIORITY                  " +
							  ",NUMBEROFNEWNETWORKS                   " +
							  ",LASTNEWNETWORK                        " +
							  ",REQUESTNETWORKS                       " +
							  ",REQUESTNETWORKSTIME                   " +
							  ",REQUESTNETWORKSPRIORITY               " +
							  ",REQUESTNETWORKSDISPATCHED             " +
							  ",REQUESTNETWORKSDISPATCHEDTIME         " +
							  ",NUMBEROFNEWPUBLICPOSTS                " +
							  ",LASTNEWPUBLICPOST                     " +
							  ",REQUESTPUBLICPOSTS                    " +
							  ",REQUESTPUBLICPOSTSTIME                " +
							  ",REQUESTPUBLICPOSTSPRIORITY            " +
							  ",REQUESTPUBLICPOSTSDISPATCHED          " +
							  ",REQUESTPUBLICPOSTSDISPATCHEDTIME      " +
							  ",LASTPUBLICPOSTNUMBER                  " +
							  ",LASTNETWORKNUMBER                     " +
							  ",PUSHREQUESTED                         " +
							  ",RECEIVEDFROMPEER                      " +
							  ",IDENTITY                              " +
							  ",SIGNEXP                               " +
							  ",SIGNMOD                               " +
							  ",ENCEXP                                " +
							  ",ENCMOD                                " +
							  ",DIGEST                                " +
							  ",SEERIDENTIFIER                        " +
							  ",SIGNATURE                             " +
							  ",LOCATION                              " +
							  ",UPDATECOUNT                           " +
							  ",NICKNAME                              " +
							  ",INTRODUCTION                          " +
							  ",RDATE                                 " +
							  ",RANK                                   " +
							  "FROM LOCALPEER LIMIT "
							).append(LIMIT_ALL_QUERIES).toString());
			ResultSet rs = s.executeQuery();
			while(rs.next())
				r.add(getLocalPeerRS(rs).getPeer());
			rs.close();
			s.close();
			return(r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(Con);
		}
		// Exception path: an empty or partial list, never null.
		return(r);
	}

	/**
	 * Hands a borrowed connection back to the pool. The null check covers failures of getCon
	 * before Con was assigned.
	 */
	private void release(Connection Con) {
		if(Con == null)
			return;
		try {
			// Errors from done are printed rather than thrown. Because release runs in finally, a
			// throw here would replace the caller's return value or pending exception.
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
