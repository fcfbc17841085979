/*
 * Reads peer-to-peer records (posts, files, peers, networks, network authorizations and public
 * posts) from an HSQLDB database through a shared connection pool. Each query method borrows a
 * connection, prepares one SELECT, turns every row into a domain object through a row mapper such
 * as getLocalPeerRS or getLocalNetAuthRS, then closes the statement and hands the connection back
 * to the pool. The "requested and dispatched" methods return work items whose request flag and
 * dispatched flag are both TRUE. The "push" methods return rows whose push flag is set. Failures
 * are printed and do not reach the caller: list methods still return their list, which is empty or
 * holds the rows read before the failure, and getPost returns null.
 */
package org.aldenix.db;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.utilities.BBytes;

public class DataBaseCoreImplHSQLDB  implements DataBaseCoreInterface{

   
	/**
	 * Row cap appended as literal text to most list queries at the moment each statement is built,
	 * so with 10000 the SQL ends in "LIMIT 10000". Because the field is public, static and not
	 * final, a new value set elsewhere applies from the next call on, across every instance.
	 */
	public static int LIMIT_ALL_QUERIES = 10000;
	/**
	 * Connection pool that every query borrows from with getCon and returns to with done, either
	 * directly or through release.
	 */
	private ConnectionPoolHSQLDB Pool;

	/**
	 * Closes the statement before returning the connection. Each step has its own try, so a
	 * failure while closing the statement still lets the connection go back to the pool. Both null
	 * checks let a finally block call this even when getCon or prepareStatement threw before the
	 * variable was set.
	 */
	private void release(Connection Con, PreparedStatement s) {
		try {
			if(s != null) s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(Con != null) Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Looks up one post by network id, the SEERIDENTIFIER column (which is matched against peerid)
	 * and post number. It returns the mapped post, or null when no row matches or when any
	 * exception occurs.
	 */
	@Override
	public LocalPost getPost(BBytes networkid, BBytes peerid, long pid) {
		Connection Con = null;
		PreparedStatement s = null;
		try{
			Con = Pool.getCon();
	        // The statement is assigned to the outer variable so that the finally block can close
	        // it. The selected columns form the row shape that getLocalPostFromRS reads.
	        s = Con.prepareStatement("SELECT LOCALDATE           " +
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
                    ",RDATE                "+
    				" FROM LOCALPOST WHERE NETWORKID = ? AND SEERIDENTIFIER = ? AND POSTNUMBER = ? ");
			
			// Parameters bind in placeholder order: 1 is the network id, 2 is the peer id matched
			// against SEERIDENTIFIER, and 3 is the post number. Both ids pass through getBytes
			// because setBytes needs a byte array.
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(peerid));
			s.setLong(3, pid);
			ResultSet rs = s.executeQuery();
			LocalPost lp = null;
			
			// Only the first row is used. If the key matches several rows, the rest are ignored,
			// and with no row lp stays null.
			if(rs.next()) lp = getLocalPostFromRS(rs);

			// Returning from inside try still runs the finally block, so the pool gets its
			// connection back before the caller receives lp.
			return lp;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			release(Con, s);
		}
		
		// Reached only when an exception was caught above. The statement and connection have
		// already been released by then.
		return null;

	}

	/**
	 * Returns file references the user requested that have also been dispatched, with the most
	 * recently dispatched first, up to LIMIT_ALL_QUERIES rows. Cleanup runs in finally, so the
	 * connection returns to the pool on every path.
	 */
	@Override
	public List<FileReference> getOrderedFilesRequestedAndDispatched() {
		List<FileReference> r = new LinkedList<FileReference>();
		
		Connection Con = null;
		PreparedStatement s = null;
		try {
			Con = Pool.getCon();

			// DESC puts the newest USERREQUESTDISPATCHTIME first. With dispatch times 100, 300 and
			// 200, rows come back in the order 300, 200, 100. This is the opposite of the
			// ascending order the other "requested and dispatched" queries use.
			s = Con.prepareStatement("SELECT USERREQUESTED           " +
                    ", USERREQUESTTIME         " +
                    ", USERREQUESTPRIORITY     " +
                    ", USERREQUESTDISPATCHED   " +
                    ", USERREQUESTDISPATCHTIME " +
                    ", FILEEXISTS              " +
                    ", LOCALDATE               " +
                    ", NETWORKID               " +
                    ", UNSIGNEDDIGEST          " +
                    ", FILE                    " +
                    ", OFFSET                  " +
                    ", SIZE                    " +
					" FROM FILEREFERENCE WHERE USERREQUESTED = TRUE AND USERREQUESTDISPATCHED = TRUE ORDER BY USERREQUESTDISPATCHTIME DESC LIMIT " + LIMIT_ALL_QUERIES);
			
			

			ResultSet rl = s.executeQuery();


			// Every row is mapped and appended in query order, so the LinkedList keeps the SQL
			// ordering.
			while(rl.next())
			{
				r.add(getFileReferenceRS(rl));
			}

		} catch (SQLException e)
		{

			// Only SQLException is caught here. Any other exception propagates to the caller,
			// although finally still releases the statement and connection first. On an
			// SQLException the method returns whatever rows were added before the failure.
			e.printStackTrace();
		}
		finally
		{
			release(Con, s);
		}

		return r;
	}

	/**
	 * Returns peers whose public-post request is both requested and dispatched, oldest dispatch
	 * first. Despite the method name, the rows come from LOCALPEER and are mapped by
	 * getLocalPeerRS.
	 */
	@Override
	public List<LocalPeer> getOrderedPublicPostsRequestedAndDispatched() {
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		
		try {
			Connection Con = Pool.getCon();

			// ASC puts the earliest REQUESTPUBLICPOSTSDISPATCHEDTIME first. With times 100, 300
			// and 200, the order is 100, 200, 300. The column list matches the other LOCALPEER
			// queries in this class because all of them feed the same getLocalPeerRS mapper.
			PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                             " +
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
                    "FROM LOCALPEER WHERE REQUESTPUBLICPOSTS = TRUE AND REQUESTPUBLICPOSTSDISPATCHED = TRUE ORDER BY REQUESTPUBLICPOSTSDISPATCHEDTIME ASC LIMIT "+LIMIT_ALL_QUERIES);

			

			ResultSet rs = s.executeQuery();



			while(rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}

			// Cleanup comes only after the loop. Under JDBC, closing a statement also closes its
			// ResultSet, so any rows not yet read would be lost.
			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{

			// Any exception is printed and the list is still returned. It may be empty or hold
			// only the rows mapped before the failure.
			e.printStackTrace();
		}

		return r;
	}

	/**
	 * Returns network authorizations whose post request is both requested and dispatched, ordered
	 * by REQUESTPOSTSDISPATCHEDTIME from oldest to newest and capped at LIMIT_ALL_QUERIES.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedPostsRequestedAndDispatched() {
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		
		try {
			Connection Con = Pool.getCon();


			// This select list is identical in the three LOCALNETWORKAUTHORIZATION queries, since
			// getLocalNetAuthRS maps the rows of all three. Adding a column in one of them means
			// adding it in the others too.
			PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                    " +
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
                    ",RDATE                        " +
					"FROM LOCALNETWORKAUTHORIZATION WHERE REQUESTPOSTS = TRUE AND REQUESTPOSTSDISPATCHED = TRUE ORDER BY REQUESTPOSTSDISPATCHEDTIME ASC LIMIT "+LIMIT_ALL_QUERIES);

			

			ResultSet rs = s.executeQuery();



			while(rs.next())
			{
				// Each row becomes one LocalNetworkAuthorization, kept in dispatch-time order.
				r.add(getLocalNetAuthRS(rs));
			}

			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{

			e.printStackTrace();
		}

		return r;
	}

	/**
	 * Same table, columns and mapper as the posts query above. The filter and ordering use the
	 * REQUESTAUTHS flags and REQUESTAUTHSDISPATCHEDTIME instead, so a row can appear in both lists
	 * when both of its requests are dispatched.
	 */
	@Override
	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedAndDispatched() {
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();

		try {
			Connection Con = Pool.getCon();


			// Only the WHERE and ORDER BY clauses differ from the previous query. The oldest
			// dispatched authorization request comes first.
			PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                    " +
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
                    ",RDATE                        " +
					"FROM LOCALNETWORKAUTHORIZATION WHERE REQUESTAUTHS = TRUE AND REQUESTAUTHSDISPATCHED = TRUE ORDER BY REQUESTAUTHSDISPATCHEDTIME ASC LIMIT "+LIMIT_ALL_QUERIES);

			

			ResultSet rs = s.executeQuery();



			while(rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}

			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{

			e.printStackTrace();
		}

		return r;
	}

	/**
	 * Returns peers whose network request is both requested and dispatched, ordered by
	 * REQUESTNETWORKSDISPATCHEDTIME from oldest to newest. It reads the same LOCALPEER columns and
	 * uses getLocalPeerRS like the public-post variant.
	 */
	@Override
	public List<LocalPeer> getOrderedNetworksRequestedAndDispatched() {
		List<LocalPeer> r = new LinkedList<LocalPeer>();

		try {
			Connection Con = Pool.getCon();

			PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                             " +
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
                    "FROM LOCALPEER WHERE REQUESTNETWORKS = TRUE AND REQUESTNETWORKSDISPATCHED = TRUE ORDER BY REQUESTNETWORKSDISPATCHEDTIME ASC LIMIT "+LIMIT_ALL_QUERIES);

			

			ResultSet rs = s.executeQuery();



			while(rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}

			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{

			e.printStackTrace();
		}

		return r;
	}

	/**
	 * Returns up to LIMIT_ALL_QUERIES peers whose PUSHREQUESTED flag is TRUE. The query has no
	 * ORDER BY, so the row order is whatever the database produces and can differ between calls.
	 */
	@Override
	public List<LocalPeer> getNextPeerPush() {
		List<LocalPeer> r = new LinkedList<LocalPeer>();

		try {
			Connection Con = Pool.getCon();

			PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE                             " +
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
                    "FROM LOCALPEER WHERE PUSHREQUESTED = TRUE LIMIT "+LIMIT_ALL_QUERIES);

			

			ResultSet rs = s.executeQuery();



			while(rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}

			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{

			e.printStackTrace();
		}

		return r;
	}
	/**
	 * Returns the newest local networks by LOCALDATE, at most max of them. Unlike most list
	 * methods here, the cap comes from the caller and not from LIMIT_ALL_QUERIES.
	 */
	public List<LocalNetwork> getLocalNetworks(int max) {

		List<LocalNetwork> r = new LinkedList<LocalNetwork>();


		try {
			Connection Con = Pool.getCon();

			// max is concatenated into the SQL, so max = 5 produces "LIMIT 5". The column list
			// matches getNextNetworkPush because both queries feed getLocalNetworkRS.
			PreparedStatement s = Con.prepareStatement("SELECT LOCALDATE         " +
					",PUSHREQUESTED     " +
					",RECEIVEDFROMPEER  " +
					",CREATOR           " +
					",AUTHORIZED        " +
					",AUTHORIZATION     " +
					",TITLE             " +
					",DESCRIPTION       " +
					",NETWORKNUMBER     " +
					",DIGEST            " +
					",SEERIDENTIFIER    " +
					",SIGNATURE         " +
					",RDATE             " +
					",PEERRANK           "+
				" FROM LOCALNETWORK ORDER BY LOCALDATE DESC LIMIT "+max);
			ResultSet rs = s.executeQuery();

			

			

		
			while(rs.next())
			{
				r.add(getLocalNetworkRS(rs));
			}
			
			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return r;

		
	}
	/**
	 * Returns every LOCALNETWORK row with PUSHREQUESTED set to TRUE. This query has neither ORDER
	 * BY nor LIMIT, so the list size grows with the number of flagged rows and their order is up
	 * to the database.
	 */
	@Override
	public List<LocalNetwork> getNextNetworkPush() {

		List<LocalNetwork> r = new LinkedList<LocalNetwork>();
		
		
		try {
			Connection Con = Pool.getCon();
			
			PreparedStatement s = Con
					.prepareStatement("SELECT LOCALDATE         " +
						",PUSHREQUESTED     " +
						",RECEIVEDFROMPEER  " +
						",CREATOR           " +
						",AUTHORIZED        " +
						",AUTHORIZATION     " +
						",TITLE             " +
						",DESCRIPTION       " +
						",NETWORKNUMBER     " +
						",DIGEST            " +
						",SEERIDENTIFIER    " +
						",SIGNATURE         " +
						",RDATE             " +
						",PEERRANK           "+
					" FROM LOCALNETWORK WHERE PUSHREQUESTED = TRUE");
			ResultSet rs = s.executeQuery();
			
			
			
			
			while(rs.next())
			{
				r.add(getLocalNetworkRS(rs));
			}
			
			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return r;
	}
	
	
	

	/**
	 * Returns every LOCALPUBLICPOST row whose PUSHREQUSTED column is TRUE, mapped by
	 * getLocalPublicPostRS. Like the network push query, it has no LIMIT and no ORDER BY.
	 */
	@Override
	public List<LocalPublicPost> getNextPublicPostPush() {

		List<LocalPublicPost> r = new LinkedList<LocalPublicPost>();
		
		
		try {
			Connection Con = Pool.getCon();
			
			// The whole query is a single string literal. Its flag column is spelled PUSHREQUSTED
			// in both the select list and the WHERE clause, so the spelling has to match the
			// table's column name.
			PreparedStatement s = Con
					.prepareStatement("SELECT LOCALDATE         , PRIVATEMESSAGE    , DECODEDMESSAGE    , PUSHREQUSTED      , RECEIVEDFROMPEER  , CREATOR           , TOPEER            , NETWORKTITLE      , NETWORKID         , ENCMESSAGE        , ENCRYPTED         , POSTNUMBER        , DIGEST            , SEERIDENTIFIER    , SIGNATURE         , RDATE             , PEERRANK            FROM LOCALPUBLICPOST WHERE PUSHREQUSTED = TRUE");
			ResultSet rs = s.executeQuery();
			
			
			
			
			while(rs.next())
			{
				r.add(getLocalPublicPostRS(rs));
			}
			
			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		return r;
	}
	/**
	 * Returns the authorizations whose PEERID matches the given peer, newest LOCALDATE first,
	 * capped at LIMIT_ALL_QUERIES. It uses the same column list and getLocalNetAuthRS mapper as
	 * the dispatched-authorization queries.
	 */
	public List<LocalNetworkAuthorization> getNetworkAuthsForPeer(BBytes peerid) {
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		try {
			Connection Con = Pool.getCon();
			
			PreparedStatement s = Con
					.prepareStatement("SELECT LOCALDATE                    " +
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
							",RDATE                        " +
							" FROM LOCALNETWORKAUTHORIZATION WHERE PEERID = ? ORDER BY LOCALDATE DESC LIMIT "+LIMIT_ALL_QUERIES);
			
			// The peer id is converted with getBytes and bound as the only placeholder, so the
			// comparison is done on the raw id bytes.
			s.setBytes(1, getBytes(peerid));
			
			ResultSet rs = s.executeQuery();
			
		
			
			while(rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}
			
			s.close();
			Pool.done(Con);
		} catch (Exception e)
		{
			
			e.printStackTrace();
		}
		
		// An empty list means either that no authorization matched this peer or that an exception
		// was printed. Callers cannot tell these two cases apart from the result.
		return r;
	}

}
