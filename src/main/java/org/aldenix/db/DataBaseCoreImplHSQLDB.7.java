/*
 * Persists and restores the local node's record of a peer in an HSQLDB table named LOCALPEER.
 * Saving flattens a LocalPeer and its embedded Peer into the 44 positional parameters of one MERGE
 * statement keyed on IDENTITY, including the two RSA public keys and the signed location digest. A
 * repeat save of the same identity therefore overwrites the row instead of adding a second one.
 * After the row is written, the peer is handed to the Lucene indexer. Loading reads the current
 * row of a result set by column name and rebuilds the same object graph, turning the stored key
 * bytes back into RSA public key parameters.
 */
package org.aldenix.db;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.Peer;
import org.aldenix.security.PublicKeySet;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

/**
 * Database core backed by HSQLDB. Every statement here borrows a connection from Pool and gives it
 * back with Pool.done.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface{
	/**
	 * Receives each peer that saveLocalPeer has written, so the search index follows what was
	 * stored in the table.
	 */
	private DataBaseLuceneIndexer Indexer;
	/**
	 * Hands out connections with getCon and takes them back with done; the shown code returns each
	 * borrowed connection in a finally block.
	 */
	private ConnectionPoolHSQLDB Pool;
	@Override
	public void saveLocalPeer(LocalPeer lp){
		// An SQLException from any step, including borrowing the connection, is printed and
		// swallowed. The caller gets no signal that nothing was saved, and indexing is skipped.
		try {
			// The connection is borrowed before the inner try, so if getCon throws there is
			// nothing to hand back to the pool.
			Connection Con = Pool.getCon();
			try {
			// Each placeholder is wrapped in a CAST so the one-row VALUES table has fixed column
			// types for the ON comparison and the assignments, rather than types taken from
			// whatever the driver binds.
			PreparedStatement s = Con.prepareStatement(
"MERGE INTO LOCALPEER USING ( VALUES "+
"CAST(? AS DATETIME     ) ,"+   //1  LOCALDATE                             
"CAST(? AS BIGINT        ) ,"+  //2  CONNECTIONATTEMPTS                    
"CAST(? AS BIGINT        ) ,"+  //3  SUCCESSFULCONNECTIONATTEMPTS          
"CAST(? AS DATETIME     ) ,"+   //4  LASTCONNECTIONTIME                    
"CAST(? AS BIGINT        ) ,"+  //5  REQUESTS                              
"CAST(? AS BIGINT        ) ,"+  //6  SUCCESSFULREQUESTS                    
"CAST(? AS DATETIME     ) ,"+   //7  LASTSUCCESSREQUEST                    
"CAST(? AS BIGINT        ) ,"+  //8  NUMBEROFNEWPEERS                      
"CAST(? AS DATETIME     ) ,"+   //9  LASTNEWPEER                           
"CAST(? AS BOOLEAN       ) ,"+  //10  REQUESTPEERS                          
"CAST(? AS DATETIME     ) ,"+   //11  REQUESTPEERSTIME                      
"CAST(? AS BIGINT        ) ,"+  //12  REQUESTPEERSPRIORITY                  
"CAST(? AS BIGINT        ) ,"+  //13  NUMBEROFNEWNETWORKS                   
"CAST(? AS DATETIME     ) ,"+   //14  LASTNEWNETWORK                        
"CAST(? AS BOOLEAN       ) ,"+  //15  REQUESTNETWORKS                       
"CAST(? AS DATETIME     ) ,"+   //16  REQUESTNETWORKSTIME                   
"CAST(? AS BIGINT        ) ,"+  //17  REQUESTNETWORKSPRIORITY               
"CAST(? AS BOOLEAN       ) ,"+  //18  REQUESTNETWORKSDISPATCHED             
"CAST(? AS DATETIME     ) ,"+   //19  REQUESTNETWORKSDISPATCHEDTIME         
"CAST(? AS BIGINT        ) ,"+  //20  NUMBEROFNEWPUBLICPOSTS                
"CAST(? AS DATETIME     ) ,"+   //21  LASTNEWPUBLICPOST                     
"CAST(? AS BOOLEAN       ) ,"+  //22  REQUESTPUBLICPOSTS                    
"CAST(? AS DATETIME     ) ,"+   //23  REQUESTPUBLICPOSTSTIME                
"CAST(? AS BIGINT        ) ,"+  //24  REQUESTPUBLICPOSTSPRIORITY            
"CAST(? AS BOOLEAN       ) ,"+  //25  REQUESTPUBLICPOSTSDISPATCHED          
"CAST(? AS DATETIME     ) ,"+   //26  REQUESTPUBLICPOSTSDISPATCHEDTIME      
"CAST(? AS BIGINT        ) ,"+  //27  LASTPUBLICPOSTNUMBER                  
"CAST(? AS BIGINT        ) ,"+  //28  LASTNETWORKNUMBER                     
"CAST(? AS BOOLEAN       ) ,"+  //29  PUSHREQUESTED                         
"CAST(? AS VARBINARY(256)    ) ,"+  //30  RECEIVEDFROMPEER                      
"CAST(? AS VARBINARY(256)    ) ,"+  //31  IDENTITY                              
"CAST(? AS VARBINARY(2096)       ) ,"+  //32  SIGNEXP                               
"CAST(? AS VARBINARY(2096)       ) ,"+  //33  SIGNMOD                               
"CAST(? AS VARBINARY(2096)       ) ,"+  //34  ENCEXP                                
"CAST(? AS VARBINARY(2096)       ) ,"+  //35  ENCMOD                                
"CAST(? AS VARBINARY(256)    ) ,"+  //36  DIGEST                                
"CAST(? AS VARBINARY(256)    ) ,"+  //37  SEERIDENTIFIER                        
"CAST(? AS VARBINARY(256)    ) ,"+  //38  SIGNATURE                             
"CAST(? AS VARCHAR(4096) ) ,"+  //39  LOCATION			                
"CAST(? AS BIGINT        ) ,"+  //40  UPDATECOUNT                           
"CAST(? AS VARCHAR(1024)  ) ,"+  //41  NICKNAME                              
"CAST(? AS VARCHAR(4096) ) ,"+  //42  INTRODUCTION                          
"CAST(? AS DATETIME      ) ,"+  //43  RDATE                                 
"CAST(? AS INT)          "+     //44  RANK   
") I( "+                                    
"LOCALDATE                             ,"+
"CONNECTIONATTEMPTS                    ,"+
"SUCCESSFULCONNECTIONATTEMPTS          ,"+
"LASTCONNECTIONTIME                    ,"+
"REQUESTS                              ,"+
"SUCCESSFULREQUESTS                    ,"+
"LASTSUCCESSREQUEST                    ,"+
"NUMBEROFNEWPEERS                      ,"+
"LASTNEWPEER                           ,"+
"REQUESTPEERS                          ,"+
"REQUESTPEERSTIME                      ,"+
"REQUESTPEERSPRIORITY                  ,"+
"NUMBEROFNEWNETWORKS                   ,"+
"LASTNEWNETWORK                        ,"+
"REQUESTNETWORKS                       ,"+
"REQUESTNETWORKSTIME                   ,"+
"REQUESTNETWORKSPRIORITY               ,"+
"REQUESTNETWORKSDISPATCHED             ,"+
"REQUESTNETWORKSDISPATCHEDTIME         ,"+
"NUMBEROFNEWPUBLICPOSTS                ,"+
"LASTNEWPUBLICPOST                     ,"+
"REQUESTPUBLICPOSTS                    ,"+
"REQUESTPUBLICPOSTSTIME                ,"+
"REQUESTPUBLICPOSTSPRIORITY            ,"+
"REQUESTPUBLICPOSTSDISPATCHED          ,"+
"REQUESTPUBLICPOSTSDISPATCHEDTIME      ,"+
"LASTPUBLICPOSTNUMBER                  ,"+
"LASTNETWORKNUMBER                     ,"+
"PUSHREQUESTED                         ,"+
"RECEIVEDFROMPEER                      ,"+
"IDENTITY                              ,"+
"SIGNEXP                               ,"+
"SIGNMOD                               ,"+
"ENCEXP                                ,"+
"ENCMOD                                ,"+
"DIGEST                                ,"+
"SEERIDENTIFIER                        ,"+
"SIGNATURE                             ,"+
"LOCATION                              ,"+
"UPDATECOUNT                           ,"+
"NICKNAME                              ,"+
"INTRODUCTION                          ,"+
"RDATE                                 ,"+
"RANK                                  "+
")"+
"ON (LOCALPEER.IDENTITY=I.IDENTITY) "+
"WHEN MATCHED THEN UPDATE SET " +
"LOCALPEER.LOCALDATE                        = I.LOCALDATE                          ,"+
"LOCALPEER.CONNECTIONATTEMPTS               = I.CONNECTIONATTEMPTS                 ,"+
"LOCALPEER.SUCCESSFULCONNECTIONATTEMPTS     = I.SUCCESSFULCONNECTIONATTEMPTS       ,"+
"LOCALPEER.LASTCONNECTIONTIME               = I.LASTCONNECTIONTIME                 ,"+
"LOCALPEER.REQUESTS                         = I.REQUESTS                           ,"+
"LOCALPEER.SUCCESSFULREQUESTS               = I.SUCCESSFULREQUESTS                 ,"+
"LOCALPEER.LASTSUCCESSREQUEST               = I.LASTSUCCESSREQUEST                 ,"+
"LOCALPEER.NUMBEROFNEWPEERS                 = I.NUMBEROFNEWPEERS                   ,"+
"LOCALPEER.LASTNEWPEER                      = I.LASTNEWPEER                        ,"+
"LOCALPEER.REQUESTPEERS                     = I.REQUESTPEERS                       ,"+
"LOCALPEER.REQUESTPEERSTIME                 = I.REQUESTPEERSTIME                   ,"+
"LOCALPEER.REQUESTPEERSPRIORITY             = I.REQUESTPEERSPRIORITY               ,"+
"LOCALPEER.NUMBEROFNEWNETWORKS              = I.NUMBEROFNEWNETWORKS                ,"+
"LOCALPEER.LASTNEWNETWORK                   = I.LASTNEWNETWORK                     ,"+
"LOCALPEER.REQUESTNETWORKS                  = I.REQUESTNETWORKS                    ,"+
"LOCALPEER.REQUESTNETWORKSTIME              = I.REQUESTNETWORKSTIME                ,"+
"LOCALPEER.REQUESTNETWORKSPRIORITY          = I.REQUESTNETWORKSPRIORITY            ,"+
"LOCALPEER.REQUESTNETWORKSDISPATCHED        = I.REQUESTNETWORKSDISPATCHED          ,"+
"LOCALPEER.REQUESTNETWORKSDISPATCHEDTIME    = I.REQUESTNETWORKSDISPATCHEDTIME      ,"+
"LOCALPEER.NUMBEROFNEWPUBLICPOSTS           = I.NUMBEROFNEWPUBLICPOSTS             ,"+
"LOCALPEER.LASTNEWPUBLICPOST                = I.LASTNEWPUBLICPOST                  ,"+
"LOCALPEER.REQUESTPUBLICPOSTS               = I.REQUESTPUBLICPOSTS                 ,"+
"LOCALPEER.REQUESTPUBLICPOSTSTIME           = I.REQUESTPUBLICPOSTSTIME             ,"+
"LOCALPEER.REQUESTPUBLICPOSTSPRIORITY       = I.REQUESTPUBLICPOSTSPRIORITY         ,"+
"LOCALPEER.REQUESTPUBLICPOSTSDISPATCHED     = I.REQUESTPUBLICPOSTSDISPATCHED       ,"+
"LOCALPEER.REQUESTPUBLICPOSTSDISPATCHEDTIME = I.REQUESTPUBLICPOSTSDISPATCHEDTIME   ,"+
"LOCALPEER.LASTPUBLICPOSTNUMBER             = I.LASTPUBLICPOSTNUMBER               ,"+
"LOCALPEER.LASTNETWORKNUMBER                = I.LASTNETWORKNUMBER                  ,"+
"LOCALPEER.PUSHREQUESTED                    = I.PUSHREQUESTED                      ,"+
"LOCALPEER.RECEIVEDFROMPEER                 = I.RECEIVEDFROMPEER                   ,"+
"LOCALPEER.IDENTITY                         = I.IDENTITY                           ,"+
"LOCALPEER.SIGNEXP                          = I.SIGNEXP                            ,"+
"LOCALPEER.SIGNMOD                          = I.SIGNMOD                            ,"+
"LOCALPEER.ENCEXP                           = I.ENCEXP                             ,"+
"LOCALPEER.ENCMOD                           = I.ENCMOD                             ,"+
"LOCALPEER.DIGEST                           = I.DIGEST                             ,"+
"LOCALPEER.SEERIDENTIFIER                   = I.SEERIDENTIFIER                     ,"+
"LOCALPEER.SIGNATURE                        = I.SIGNATURE                          ,"+
"LOCALPEER.LOCATION                         = I.LOCATION                           ,"+
"LOCALPEER.UPDATECOUNT                      = I.UPDATECOUNT                        ,"+
"LOCALPEER.NICKNAME                         = I.NICKNAME                           ,"+
"LOCALPEER.INTRODUCTION                     = I.INTRODUCTION                       ,"+
"LOCALPEER.RDATE                            = I.RDATE                              ,"+
"LOCALPEER.RANK                             = I.RANK                               "+
"WHEN NOT MATCHED THEN INSERT ("+
"LOCALDATE                             ,"+
"CONNECTIONATTEMPTS                    ,"+
"SUCCESSFULCONNECTIONATTEMPTS          ,"+
"LASTCONNECTIONTIME                    ,"+
"REQUESTS                              ,"+
"SUCCESSFULREQUESTS                    ,"+
"LASTSUCCESSREQUEST                    ,"+
"NUMBEROFNEWPEERS                      ,"+
"LASTNEWPEER                           ,"+
"REQUESTPEERS                          ,"+
"REQUESTPEERSTIME                      ,"+
"REQUESTPEERSPRIORITY                  ,"+
"NUMBEROFNEWNETWORKS                   ,"+
"LASTNEWNETWORK                        ,"+
"REQUESTNETWORKS                       ,"+
"REQUESTNETWORKSTIME                   ,"+
"REQUESTNETWORKSPRIORITY               ,"+
"REQUESTNETWORKSDISPATCHED             ,"+
"REQUESTNETWORKSDISPATCHEDTIME         ,"+
"NUMBEROFNEWPUBLICPOSTS                ,"+
"LASTNEWPUBLICPOST                     ,"+
"REQUESTPUBLICPOSTS                    ,"+
"REQUESTPUBLICPOSTSTIME                ,"+
"REQUESTPUBLICPOSTSPRIORITY            ,"+
"REQUESTPUBLICPOSTSDISPATCHED          ,"+
"REQUESTPUBLICPOSTSDISPATCHEDTIME      ,"+
"LASTPUBLICPOSTNUMBER                  ,"+
"LASTNETWORKNUMBER                     ,"+
"PUSHREQUESTED                         ,"+
"RECEIVEDFROMPEER                      ,"+
"IDENTITY                              ,"+
"SIGNEXP                               ,"+
"SIGNMOD                               ,"+
"ENCEXP                                ,"+
"ENCMOD                                ,"+
"DIGEST                                ,"+
"SEERIDENTIFIER                        ,"+
"SIGNATURE                             ,"+
"LOCATION                              ,"+
"UPDATECOUNT                           ,"+
"NICKNAME                              ,"+
"INTRODUCTION                          ,"+
"RDATE                                 ,"+
"RANK                                  "+
")"+
"VALUES ("+
"I.LOCALDATE                             ,"+
"I.CONNECTIONATTEMPTS                    ,"+
"I.SUCCESSFULCONNECTIONATTEMPTS          ,"+
"I.LASTCONNECTIONTIME                    ,"+
"I.REQUESTS                              ,"+
"I.SUCCESSFULREQUESTS                    ,"+
"I.LASTSUCCESSREQUEST                    ,"+
"I.NUMBEROFNEWPEERS                      ,"+
"I.LASTNEWPEER                           ,"+
"I.REQUESTPEERS                          ,"+
"I.REQUESTPEERSTIME                      ,"+
"I.REQUESTPEERSPRIORITY                  ,"+
"I.NUMBEROFNEWNETWORKS                   ,"+
"I.LASTNEWNETWORK                        ,"+
"I.REQUESTNETWORKS                       ,"+
"I.REQUESTNETWORKSTIME                   ,"+
"I.REQUESTNETWORKSPRIORITY               ,"+
"I.REQUESTNETWORKSDISPATCHED             ,"+
"I.REQUESTNETWORKSDISPATCHEDTIME         ,"+
"I.NUMBEROFNEWPUBLICPOSTS                ,"+
"I.LASTNEWPUBLICPOST                     ,"+
"I.REQUESTPUBLICPOSTS                    ,"+
"I.REQUESTPUBLICPOSTSTIME                ,"+
"I.REQUESTPUBLICPOSTSPRIORITY            ,"+
"I.REQUESTPUBLICPOSTSDISPATCHED          ,"+
"I.REQUESTPUBLICPOSTSDISPATCHEDTIME      ,"+
"I.LASTPUBLICPOSTNUMBER                  ,"+
"I.LASTNETWORKNUMBER                     ,"+
"I.PUSHREQUESTED                         ,"+
"I.RECEIVEDFROMPEER                      ,"+
"I.IDENTITY                              ,"+
"I.SIGNEXP                               ,"+
"I.SIGNMOD                               ,"+
"I.ENCEXP                                ,"+
"I.ENCMOD                                ,"+
"I.DIGEST                                ,"+
"I.SEERIDENTIFIER                        ,"+
"I.SIGNATURE                             ,"+
"I.LOCATION                              ,"+
"I.UPDATECOUNT                           ,"+
"I.NICKNAME                              ,"+
"I.INTRODUCTION                          ,"+
"I.RDATE                                 ,"+
"I.RANK                                  "+
")"
);
			// Parameter numbers follow the CAST list; the numbered notes beside that list give the
			// column each index feeds.
			s.setTimestamp(1, getSqlDate(lp.getLocalDate()));
			s.setLong     (2, lp.getConnectionAttempts() );
			s.setLong     (3, lp.getSuccessfulConnectionAttempts() );
			s.setTimestamp(4, getSqlDate(lp.getLastConnectionTime()));
			s.setLong     (5, lp.getRequests() );
			s.setLong     (6, lp.getSuccessfulRequests() );
			s.setTimestamp(7, getSqlDate(lp.getLastSuccessRequest()));
			s.setLong     (8, lp.getNumberOfNewPeers() );
			s.setTimestamp(9, getSqlDate(lp.getLastNewPeer()));
			s.setBoolean  (10, lp.isRequestPeers() );
			// REQUESTPEERSTIME may be unset on the object, so a null becomes an explicit SQL NULL
			// of type TIMESTAMP instead of being passed to getSqlDate.
			if(lp.getRequestPeersTime()==null) {
				s.setNull(11, java.sql.Types.TIMESTAMP);
			}
			else{
				s.setTimestamp(11, getSqlDate(lp.getRequestPeersTime()));
			}
			s.setLong     (12, lp.getRequestPeersPriority() );
			s.setLong     (13, lp.getNumberOfNewNetworks() );
			s.setTimestamp(14, getSqlDate(lp.getLastNewNetwork()));
			s.setBoolean  (15, lp.isRequestNetworks() );
			s.setTimestamp(16, getSqlDate(lp.getRequestNetworksTime()));
			s.setLong     (17, lp.getRequestNetworksPriority() );
			s.setBoolean  (18, lp.isRequestNetworksDispatched() );
			s.setTimestamp(19, getSqlDate(lp.getRequestNetworksDispatchedTime()));
			s.setLong     (20, lp.getNumberOfNewPublicPosts() );
			s.setTimestamp(21, getSqlDate(lp.getLastNewPublicPost()));
			s.setBoolean  (22, lp.isRequestPublicPosts() );
			s.setTimestamp(23, getSqlDate(lp.getRequestPublicPostsTime()));
			s.setLong     (24, lp.getRequestPublicPostsPriority() );
			s.setBoolean  (25, lp.isRequestPublicPostsDispatched() );
			s.setTimestamp(26, getSqlDate(lp.getRequestPublicPostsDispatchedTime()));
			s.setLong 	 (27, lp.getLastPublicPostNumber());
			s.setLong 	 (28, lp.getLastNetworkNumber());
			s.setBoolean  (29, lp.isPushRequested() );
			// RECEIVEDFROMPEER and IDENTITY go through getBytes to become raw arrays for the
			// VARBINARY(256) columns. IDENTITY is also the MERGE key, so two saves with equal
			// identity bytes land on the same row.
			s.setBytes    (30, getBytes(lp.getReceivedFromPeer()) );
			s.setBytes    (31, getBytes(lp.getPeer().getIdentity()) );
			// Public key parts are stored with BigInteger.toByteArray, the big-endian
			// two's-complement form, which keeps a leading zero byte when the top bit is set. For
			// example, 65537 becomes 01 00 01 and 255 becomes 00 FF. getLocalPeerRS reads them
			// back with new BigInteger(byte[]), which needs that zero byte to see a positive
			// value; FF alone would read back as -1. The casts assume both keys in the peer's key
			// set are Bouncy Castle RSAKeyParameters; any other key type throws
			// ClassCastException, which the SQLException handler does not catch.
			s.setBytes    (32, ((RSAKeyParameters)lp.getPeer().getPeerKeys().getPublicSigningKey()).getExponent().toByteArray() );
			s.setBytes    (33, ((RSAKeyParameters)lp.getPeer().getPeerKeys().getPublicSigningKey()).getModulus().toByteArray() );
			s.setBytes    (34, ((RSAKeyParameters)lp.getPeer().getPeerKeys().getPublicEncryptionKey()).getExponent().toByteArray() );
			s.setBytes    (35, ((RSAKeyParameters)lp.getPeer().getPeerKeys().getPublicEncryptionKey()).getModulus().toByteArray() );
			// The location signature is split into three byte columns (digest, signer identifier
			// and signature), which getLocalPeerRS puts back into a SignedDigest.
			s.setBytes(36, getBytes(lp.getPeer().getLocationSignature().getDigest()));
			s.setBytes(37, getBytes(lp.getPeer().getLocationSignature().getPeerIdentifier()));
			s.setBytes(38, getBytes(lp.getPeer().getLocationSignature().getSignature()));
			// getLocation is cast to String before binding, so the peer's location must hold a
			// String when it is saved.
			s.setString(39, (String) lp.getPeer().getLocation());
			s.setLong(40, lp.getPeer().getUpdateCount());
			s.setString(41, lp.getPeer().getNickname());
			s.setString(42, lp.getPeer().getIntroduction());
			// RDATE may be unset on the Peer, so a null is bound as an explicit SQL NULL of type
			// TIMESTAMP, just like parameter 11.
			if(lp.getPeer().getRDate()==null) {
				s.setNull(43, java.sql.Types.TIMESTAMP);
			}
			else{
				s.setTimestamp(43, getSqlDate(lp.getPeer().getRDate()));
			}
			s.setInt(44, lp.getRank());
			// Runs the MERGE once. For a new identity it inserts a row; otherwise it rewrites
			// every column of the matching row, IDENTITY included, with the same value.
			s.executeUpdate();
			s.close();
			} finally {
				// Returning the connection in finally keeps the pool from losing it when binding
				// or execution throws.
				Pool.done(Con);
			}
			// Indexing runs after the connection is back in the pool, and only when the MERGE did
			// not throw. A peer whose table write failed is therefore not indexed by this call.
			Indexer.indexPeer(lp, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds a LocalPeer and a fresh Peer from the row the result set is positioned on, so the
	 * caller must already have moved the cursor onto a row. Columns are read by name, so the
	 * query's column order does not matter, but every name read here must appear in its select
	 * list. Columns read with getLong, getBoolean or getInt give 0 or false for SQL NULL, so a
	 * null counter cannot be told apart from zero.
	 */
	private LocalPeer getLocalPeerRS(ResultSet rs) throws SQLException{
		Peer p = new Peer();
		LocalPeer lp = new LocalPeer();
		// The Peer is attached first and filled in further down through p, which is the same
		// object the LocalPeer now holds.
		lp.setPeer(p);
		// Date columns go through rsDate, the read-side counterpart of the getSqlDate conversion
		// used when saving.
		lp.setLocalDate(rsDate(rs,"LOCALDATE"));
		lp.setConnectionAttempts(rs.getLong("CONNECTIONATTEMPTS"));
		lp.setSuccessfulConnectionAttempts(rs.getLong("SUCCESSFULCONNECTIONATTEMPTS"));
		lp.setLastConnectionTime(rsDate(rs,"LASTCONNECTIONTIME"));
		lp.setRequests(rs.getLong("REQUESTS"));
		lp.setSuccessfulRequests(rs.getLong("SUCCESSFULREQUESTS"));
		lp.setLastSuccessRequest(rsDate(rs,"LASTSUCCESSREQUEST"));
		lp.setNumberOfNewPeers(rs.getLong("NUMBEROFNEWPEERS"));
		lp.setLastNewPeer(rsDate(rs,"LASTNEWPEER"));
		lp.setRequestPeers(rs.getBoolean("REQUESTPEERS"));
		lp.setRequestPeersTime(rsDate(rs,"REQUESTPEERSTIME"));
		lp.setRequestPeersPriority(rs.getLong("REQUESTPEERSPRIORITY"));
		lp.setNumberOfNewNetworks(rs.getLong("NUMBEROFNEWNETWORKS"));
		lp.setLastNewNetwork(rsDate(rs,"LASTNEWNETWORK"));
		lp.setRequestNetworks(rs.getBoolean("REQUESTNETWORKS"));
		lp.setRequestNetworksTime(rsDate(rs,"REQUESTNETWORKSTIME"));
		lp.setRequestNetworksPriority(rs.getLong("REQUESTNETWORKSPRIORITY"));
		lp.setRequestNetworksDispatched(rs.getBoolean("REQUESTNETWORKSDISPATCHED"));
		lp.setRequestNetworksDispatchedTime(rsDate(rs,"REQUESTNETWORKSDISPATCHEDTIME"));
		lp.setNumberOfNewPublicPosts(rs.getLong("NUMBEROFNEWPUBLICPOSTS"));
		lp.setLastNewPublicPost(rsDate(rs,"LASTNEWPUBLICPOST"));
		lp.setRequestPublicPosts(rs.getBoolean("REQUESTPUBLICPOSTS"));
		lp.setRequestPublicPostsTime(rsDate(rs,"REQUESTPUBLICPOSTSTIME"));
		lp.setRequestPublicPostsPriority(rs.getLong("REQUESTPUBLICPOSTSPRIORITY"));
		lp.setRequestPublicPostsDispatched(rs.getBoolean("REQUESTPUBLICPOSTSDISPATCHED"));
		lp.setRequestPublicPostsDispatchedTime(rsDate(rs,"REQUESTPUBLICPOSTSDISPATCHEDTIME"));
		lp.setLastPublicPostNumber(rs.getLong("LASTPUBLICPOSTNUMBER"));
		lp.setLastNetworkNumber(rs.getLong("LASTNETWORKNUMBER"));
		lp.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
		lp.setReceivedFromPeer(rsBBytes(rs,"RECEIVEDFROMPEER"));
		lp.setRank(rs.getInt("RANK"));
		// IDENTITY is the column saveLocalPeer merges on, so it identifies which stored peer this
		// object came from.
		p.setIdentity(rsBBytes(rs,"IDENTITY"));
		p.setRDate(rsDate(rs,"RDATE"));
		// Key columns must hold non-empty bytes. getBytes returns null for SQL NULL, and the
		// BigInteger constructor throws on a null or zero-length array. The bytes expected are the
		// toByteArray output written by saveLocalPeer, read back in the same two's-complement
		// form.
		BigInteger signexp = new BigInteger(rs.getBytes("SIGNEXP")); 
		BigInteger signmod = new BigInteger(rs.getBytes("SIGNMOD")); 
		// The false flag marks the parameters as a public key. The constructor takes the modulus
		// before the exponent, the reverse of the order in which the columns are read here.
		RSAKeyParameters signpub = new RSAKeyParameters(false, signmod, signexp);
		BigInteger encexp = new BigInteger(rs.getBytes("ENCEXP")); 
		BigInteger encmod = new BigInteger(rs.getBytes("ENCMOD")); 
		RSAKeyParameters encpub = new RSAKeyParameters(false, encmod, encexp);
		// The key set is attached to the Peer first, then both keys are stored into it through
		// getPeerKeys, so the two setters below act on that new set.
		p.setPeerKeys(new PublicKeySet());
		p.getPeerKeys().setPublicSigningKey(signpub);
		p.getPeerKeys().setPublicEncryptionKey(encpub);
		// These three columns rebuild the SignedDigest that saveLocalPeer split into DIGEST,
		// SEERIDENTIFIER and SIGNATURE.
		BBytes dig     = rsBBytes(rs,"DIGEST");
		BBytes pident  = rsBBytes(rs,"SEERIDENTIFIER");
		BBytes sig     = rsBBytes(rs,"SIGNATURE");
		SignedDigest sg = new SignedDigest();
		sg.setDigest(dig);
		sg.setPeerIdentifier(pident);
		sg.setSignature(sig);
		p.setLocationSignature(sg);
		// LOCATION comes back as a String, matching the cast applied when it was saved.
		p.setLocation(rs.getString("LOCATION"));
		p.setUpdateCount(rs.getLong("UPDATECOUNT"));
		p.setNickname(rs.getString("NICKNAME"));
		p.setIntroduction(rs.getString("INTRODUCTION"));
		return lp;
	}
}
