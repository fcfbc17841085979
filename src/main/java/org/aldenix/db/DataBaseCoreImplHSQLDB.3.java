/*
 * Saves the local peer's own record (connection and request statistics, request flags and times,
 * public identity, location signature, profile text and both RSA private keys in CRT form) into
 * one database row with a single HSQLDB MERGE statement. saveMyPeerData first keeps the passed
 * object in a field, then borrows a connection from the pool field, builds the upsert text, binds
 * 60 parameters in table column order, runs it and hands the connection back in a finally block.
 * SQL errors are printed and not rethrown, so the caller gets no result either way.
 */
package org.aldenix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.so.MyPeerDataSO;

/**
 * Stores peer data in an HSQLDB database.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {

/**
 * Source of connections for each save; every connection taken with getCon is handed back through
 * done in the finally block below, whether the write succeeds or not.
 */
private ConnectionPoolHSQLDB Pool ;
/**
 * Holds the most recent object passed to saveMyPeerData; it is set before any database work, so it
 * keeps the new value even when the write then fails.
 */
private MyPeerDataSO MyData ;

/**
 * Writes every field of mp, including the key material from mp.getKeySet(), into the row keyed by
 * ALWAYSZERO, creating the row on first call and overwriting it on every later call. Expects mp,
 * its peer, the nested peer, its keys and location signature and the key set to be non-null, since
 * each is dereferenced without a check.
 */
@Override
public void saveMyPeerData(MyPeerDataSO mp) {
	// Assigned ahead of the try, so a failing connection or statement still leaves this field
	// pointing at mp.
	MyData = mp ;
	// Only SQLException is handled here; unchecked exceptions such as a failed cast on the key
	// objects pass through to the caller after the inner finally has released the connection.
	try {
		// The connection is obtained before the inner try, so if obtaining it throws, done is not
		// called on a connection that was never handed out.
		Connection con = Pool.getCon() ;
		// Kept null until prepareStatement succeeds, which lets the finally block tell whether
		// there is a statement to close.
		PreparedStatement pst = null ;
		try {

		// The local peer data is a single row keyed on ALWAYSZERO = 0, upserted with MERGE
		String insert = "MERGE INTO MYPEERDATASO USING ( VALUES CAST(0 AS BIGINT        ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS BIGINT        ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS BIGINT        ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS DATETIME     ) ,CAST(? AS BOOLEAN       ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS BIGINT        ) ,CAST(? AS DATETIME     ) ,CAST(? AS BOOLEAN       ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS BOOLEAN       ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS DATETIME     ) ,CAST(? AS BOOLEAN       ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS BOOLEAN       ) ,CAST(? AS DATETIME     ) ,CAST(? AS BIGINT        ) ,CAST(? AS BIGINT        ) ,CAST(? AS BOOLEAN       ) ,CAST(? AS VARBINARY(256)    ) ,CAST(? AS VARBINARY(256)    ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(256)    ) ,CAST(? AS VARBINARY(256)    ) ,CAST(? AS VARBINARY(256)    ) ,CAST(? AS VARCHAR(4096) ) ,CAST(? AS BIGINT        ) ,CAST(? AS VARCHAR(1024)  ) ,CAST(? AS VARCHAR(4096) ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS VARBINARY(2096)       ) ,CAST(? AS DATETIME              ) ,CAST(? AS INT                   ) ) AS I(ALWAYSZERO                          ,LOCALDATE                             ,CONNECTIONATTEMPTS                    ,SUCCESSFULCONNECTIONATTEMPTS          ,LASTCONNECTIONTIME                    ,REQUESTS                              ,SUCCESSFULREQUESTS                    ,LASTSUCCESSREQUEST                    ,NUMBEROFNEWPEERS                      ,LASTNEWPEER                           ,REQUESTPEERS                          ,REQUESTPEERSTIME                      ,REQUESTPEERSPRIORITY                  ,NUMBEROFNEWNETWORKS                   ,LASTNEWNETWORK                        ,REQUESTNETWORKS                       ,REQUESTNETWORKSTIME                   ,REQUESTNETWORKSPRIORITY               ,REQUESTNETWORKSDISPATCHED             ,REQUESTNETWORKSDISPATCHEDTIME         ,NUMBEROFNEWPUBLICPOSTS                ,LASTNEWPUBLICPOST                     ,REQUESTPUBLICPOSTS                    ,REQUESTPUBLICPOSTSTIME                ,REQUESTPUBLICPOSTSPRIORITY            ,REQUESTPUBLICPOSTSDISPATCHED          ,REQUESTPUBLICPOSTSDISPATCHEDTIME      ,LASTPUBLICPOSTNUMBER                  ,LASTNETWORKNUMBER                     ,PUSHREQUESTED                         ,RECEIVEDFROMPEER                      ,IDENTITY                              ,SIGNEXP                               ,SIGNMOD                               ,ENCEXP                                ,ENCMOD                                ,DIGEST                                ,SEERIDENTIFIER                        ,SIGNATURE                             ,LOCATION                              ,UPDATECOUNT                           ,NICKNAME                              ,INTRODUCTION                          ,PRIVSIGNDP                            ,PRIVSIGNDQ                            ,PRIVSIGNEXPONENT                      ,PRIVSIGNMODULUS                       ,PRIVSIGNP                             ,PRIVSIGNPUBLICEXPONENT                ,PRIVSIGNQ                             ,PRIVSIGNQINV                          ,PRIVENCDP                             ,PRIVENCDQ                             ,PRIVENCEXPONENT                       ,PRIVENCMODULUS                        ,PRIVENCP                              ,PRIVENCPUBLICEXPONENT                 ,PRIVENCQ                              ,PRIVENCQINV                           ,RDATE                                 ,RANK                                  )" ; 
		insert += "ON (MYPEERDATASO.ALWAYSZERO=I.ALWAYSZERO) " ;
		// Every column except ALWAYSZERO is overwritten from I, so a save fully replaces the
		// earlier state rather than merging with it; the key column itself never changes.
		insert += "WHEN MATCHED THEN UPDATE SET MYPEERDATASO.LOCALDATE                        = I.LOCALDATE                          ,MYPEERDATASO.CONNECTIONATTEMPTS               = I.CONNECTIONATTEMPTS                 ,MYPEERDATASO.SUCCESSFULCONNECTIONATTEMPTS     = I.SUCCESSFULCONNECTIONATTEMPTS       ,MYPEERDATASO.LASTCONNECTIONTIME               = I.LASTCONNECTIONTIME                 ,MYPEERDATASO.REQUESTS                         = I.REQUESTS                           ,MYPEERDATASO.SUCCESSFULREQUESTS               = I.SUCCESSFULREQUESTS                 ,MYPEERDATASO.LASTSUCCESSREQUEST               = I.LASTSUCCESSREQUEST                 ,MYPEERDATASO.NUMBEROFNEWPEERS                 = I.NUMBEROFNEWPEERS                   ,MYPEERDATASO.LASTNEWPEER                      = I.LASTNEWPEER                        ,MYPEERDATASO.REQUESTPEERS                     = I.REQUESTPEERS                       ,MYPEERDATASO.REQUESTPEERSTIME                 = I.REQUESTPEERSTIME                   ,MYPEERDATASO.REQUESTPEERSPRIORITY             = I.REQUESTPEERSPRIORITY               ,MYPEERDATASO.NUMBEROFNEWNETWORKS              = I.NUMBEROFNEWNETWORKS                ,MYPEERDATASO.LASTNEWNETWORK                   = I.LASTNEWNETWORK                     ,MYPEERDATASO.REQUESTNETWORKS                  = I.REQUESTNETWORKS                    ,MYPEERDATASO.REQUESTNETWORKSTIME              = I.REQUESTNETWORKSTIME                ,MYPEERDATASO.REQUESTNETWORKSPRIORITY          = I.REQUESTNETWORKSPRIORITY            ,MYPEERDATASO.REQUESTNETWORKSDISPATCHED        = I.REQUESTNETWORKSDISPATCHED          ,MYPEERDATASO.REQUESTNETWORKSDISPATCHEDTIME    = I.REQUESTNETWORKSDISPATCHEDTIME      ,MYPEERDATASO.NUMBEROFNEWPUBLICPOSTS           = I.NUMBEROFNEWPUBLICPOSTS             ,MYPEERDATASO.LASTNEWPUBLICPOST                = I.LASTNEWPUBLICPOST                  ,MYPEERDATASO.REQUESTPUBLICPOSTS               = I.REQUESTPUBLICPOSTS                 ,MYPEERDATASO.REQUESTPUBLICPOSTSTIME           = I.REQUESTPUBLICPOSTSTIME             ,MYPEERDATASO.REQUESTPUBLICPOSTSPRIORITY       = I.REQUESTPUBLICPOSTSPRIORITY         ,MYPEERDATASO.REQUESTPUBLICPOSTSDISPATCHED     = I.REQUESTPUBLICPOSTSDISPATCHED       ,MYPEERDATASO.REQUESTPUBLICPOSTSDISPATCHEDTIME = I.REQUESTPUBLICPOSTSDISPATCHEDTIME   ,MYPEERDATASO.LASTPUBLICPOSTNUMBER             = I.LASTPUBLICPOSTNUMBER               ,MYPEERDATASO.LASTNETWORKNUMBER                = I.LASTNETWORKNUMBER                  ,MYPEERDATASO.PUSHREQUESTED                    = I.PUSHREQUESTED                      ,MYPEERDATASO.RECEIVEDFROMPEER                 = I.RECEIVEDFROMPEER                   ,MYPEERDATASO.IDENTITY                         = I.IDENTITY                           ,MYPEERDATASO.SIGNEXP                          = I.SIGNEXP                            ,MYPEERDATASO.SIGNMOD                          = I.SIGNMOD                            ,MYPEERDATASO.ENCEXP                           = I.ENCEXP                             ,MYPEERDATASO.ENCMOD                           = I.ENCMOD                             ,MYPEERDATASO.DIGEST                           = I.DIGEST                             ,MYPEERDATASO.SEERIDENTIFIER                   = I.SEERIDENTIFIER                     ,MYPEERDATASO.SIGNATURE                        = I.SIGNATURE                          ,MYPEERDATASO.LOCATION                         = I.LOCATION                           ,MYPEERDATASO.UPDATECOUNT                      = I.UPDATECOUNT                        ,MYPEERDATASO.NICKNAME                         = I.NICKNAME                           ,MYPEERDATASO.INTRODUCTION                     = I.INTRODUCTION                       ,MYPEERDATASO.PRIVSIGNDP                       = I.PRIVSIGNDP                         ,MYPEERDATASO.PRIVSIGNDQ                       = I.PRIVSIGNDQ                         ,MYPEERDATASO.PRIVSIGNEXPONENT                 = I.PRIVSIGNEXPONENT                   ,MYPEERDATASO.PRIVSIGNMODULUS                  = I.PRIVSIGNMODULUS                    ,MYPEERDATASO.PRIVSIGNP                        = I.PRIVSIGNP                          ,MYPEERDATASO.PRIVSIGNPUBLICEXPONENT           = I.PRIVSIGNPUBLICEXPONENT             ,MYPEERDATASO.PRIVSIGNQ                        = I.PRIVSIGNQ                          ,MYPEERDATASO.PRIVSIGNQINV                     = I.PRIVSIGNQINV                       ,MYPEERDATASO.PRIVENCDP                        = I.PRIVENCDP                          ,MYPEERDATASO.PRIVENCDQ                        = I.PRIVENCDQ                          ,MYPEERDATASO.PRIVENCEXPONENT                  = I.PRIVENCEXPONENT                    ,MYPEERDATASO.PRIVENCMODULUS                   = I.PRIVENCMODULUS                     ,MYPEERDATASO.PRIVENCP                         = I.PRIVENCP                           ,MYPEERDATASO.PRIVENCPUBLICEXPONENT            = I.PRIVENCPUBLICEXPONENT              ,MYPEERDATASO.PRIVENCQ                         = I.PRIVENCQ                           ,MYPEERDATASO.PRIVENCQINV                      = I.PRIVENCQINV                        ,MYPEERDATASO.RDATE                            = I.RDATE                              ,MYPEERDATASO.RANK                             = I.RANK                                " ; 
		// This column list, the alias list of I, the UPDATE list and the parameter bindings below
		// all rely on the same 61 columns in the same order; adding or moving a column means
		// changing all four text fragments and the binding sequence together.
		insert += "WHEN NOT MATCHED THEN INSERT (ALWAYSZERO                            ,LOCALDATE                             ,CONNECTIONATTEMPTS                    ,SUCCESSFULCONNECTIONATTEMPTS          ,LASTCONNECTIONTIME                    ,REQUESTS                              ,SUCCESSFULREQUESTS                    ,LASTSUCCESSREQUEST                    ,NUMBEROFNEWPEERS                      ,LASTNEWPEER                           ,REQUESTPEERS                          ,REQUESTPEERSTIME                      ,REQUESTPEERSPRIORITY                  ,NUMBEROFNEWNETWORKS                   ,LASTNEWNETWORK                        ,REQUESTNETWORKS                       ,REQUESTNETWORKSTIME                   ,REQUESTNETWORKSPRIORITY               ,REQUESTNETWORKSDISPATCHED             ,REQUESTNETWORKSDISPATCHEDTIME         ,NUMBEROFNEWPUBLICPOSTS                ,LASTNEWPUBLICPOST                     ,REQUESTPUBLICPOSTS                    ,REQUESTPUBLICPOSTSTIME                ,REQUESTPUBLICPOSTSPRIORITY            ,REQUESTPUBLICPOSTSDISPATCHED          ,REQUESTPUBLICPOSTSDISPATCHEDTIME      ,LASTPUBLICPOSTNUMBER                  ,LASTNETWORKNUMBER                     ,PUSHREQUESTED                         ,RECEIVEDFROMPEER                      ,IDENTITY                              ,SIGNEXP                               ,SIGNMOD                               ,ENCEXP                                ,ENCMOD                                ,DIGEST                                ,SEERIDENTIFIER                        ,SIGNATURE                             ,LOCATION                              ,UPDATECOUNT                           ,NICKNAME                              ,INTRODUCTION                          ,PRIVSIGNDP                            ,PRIVSIGNDQ                            ,PRIVSIGNEXPONENT                      ,PRIVSIGNMODULUS                       ,PRIVSIGNP                             ,PRIVSIGNPUBLICEXPONENT                ,PRIVSIGNQ                             ,PRIVSIGNQINV                          ,PRIVENCDP                             ,PRIVENCDQ                             ,PRIVENCEXPONENT                       ,PRIVENCMODULUS                        ,PRIVENCP                              ,PRIVENCPUBLICEXPONENT                 ,PRIVENCQ                              ,PRIVENCQINV                           ,RDATE                                 ,RANK                                  )" ;
		// Copies I's columns in the same order, so the inserted row gets 0 for ALWAYSZERO and the
		// 60 bound values.
		insert += "VALUES (I.ALWAYSZERO                            ,I.LOCALDATE                             ,I.CONNECTIONATTEMPTS                    ,I.SUCCESSFULCONNECTIONATTEMPTS          ,I.LASTCONNECTIONTIME                    ,I.REQUESTS                              ,I.SUCCESSFULREQUESTS                    ,I.LASTSUCCESSREQUEST                    ,I.NUMBEROFNEWPEERS                      ,I.LASTNEWPEER                           ,I.REQUESTPEERS                          ,I.REQUESTPEERSTIME                      ,I.REQUESTPEERSPRIORITY                  ,I.NUMBEROFNEWNETWORKS                   ,I.LASTNEWNETWORK                        ,I.REQUESTNETWORKS                       ,I.REQUESTNETWORKSTIME                   ,I.REQUESTNETWORKSPRIORITY               ,I.REQUESTNETWORKSDISPATCHED             ,I.REQUESTNETWORKSDISPATCHEDTIME         ,I.NUMBEROFNEWPUBLICPOSTS                ,I.LASTNEWPUBLICPOST                     ,I.REQUESTPUBLICPOSTS                    ,I.REQUESTPUBLICPOSTSTIME                ,I.REQUESTPUBLICPOSTSPRIORITY            ,I.REQUESTPUBLICPOSTSDISPATCHED          ,I.REQUESTPUBLICPOSTSDISPATCHEDTIME      ,I.LASTPUBLICPOSTNUMBER                  ,I.LASTNETWORKNUMBER                     ,I.PUSHREQUESTED                         ,I.RECEIVEDFROMPEER                      ,I.IDENTITY                              ,I.SIGNEXP                               ,I.SIGNMOD                               ,I.ENCEXP                                ,I.ENCMOD                                ,I.DIGEST                                ,I.SEERIDENTIFIER                        ,I.SIGNATURE                             ,I.LOCATION                              ,I.UPDATECOUNT                           ,I.NICKNAME                              ,I.INTRODUCTION                          ,I.PRIVSIGNDP                            ,I.PRIVSIGNDQ                            ,I.PRIVSIGNEXPONENT                      ,I.PRIVSIGNMODULUS                       ,I.PRIVSIGNP                             ,I.PRIVSIGNPUBLICEXPONENT                ,I.PRIVSIGNQ                             ,I.PRIVSIGNQINV                          ,I.PRIVENCDP                             ,I.PRIVENCDQ                             ,I.PRIVENCEXPONENT                       ,I.PRIVENCMODULUS                        ,I.PRIVENCP                              ,I.PRIVENCPUBLICEXPONENT                 ,I.PRIVENCQ                              ,I.PRIVENCQINV                           ,I.RDATE                                 ,I.RANK                                  )" ;
		// Each placeholder in the VALUES row is wrapped in a CAST, which gives it a declared SQL
		// type such as BIGINT, DATETIME or VARBINARY(2096) that the setter used for that position
		// has to match.
		pst = con.prepareStatement(insert) ;

		// JDBC parameter indexes start at 1, and ALWAYSZERO is the literal 0 rather than a
		// placeholder, so index 1 is LOCALDATE; each setter increments i, and after RANK it
		// reaches 61.
		int i = 1 ;

			// Bindings are positional and must follow the column order exactly; for example the
			// tenth setter, isRequestPeers, lands on parameter 10, which the SQL casts to BOOLEAN
			// for REQUESTPEERS.
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getLocalDate())) ;
			pst.setLong(i++,mp.getPeer().getConnectionAttempts()) ;
			pst.setLong(i++,mp.getPeer().getSuccessfulConnectionAttempts()) ;
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getLastConnectionTime())) ;
			pst.setLong(i++,mp.getPeer().getRequests()) ;
			pst.setLong(i++,mp.getPeer().getSuccessfulRequests()) ;
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getLastSuccessRequest())) ;
			pst.setLong(i++,mp.getPeer().getNumberOfNewPeers()) ;
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getLastNewPeer())) ;
			pst.setBoolean(i++,mp.getPeer().isRequestPeers()) ; 
			// Parameter 11: a missing request-peers time is bound as an explicit SQL NULL of type
			// TIMESTAMP instead of being passed to getSqlDate.
			if ( mp.getPeer().getRequestPeersTime() == null ) {
				pst.setNull(i++, Types.TIMESTAMP) ;
			} else {
				pst.setTimestamp(i++,getSqlDate(mp.getPeer().getRequestPeersTime())) ;
			}
			// Parameters 12 to 29 carry the priority, network and public post counters, flags and
			// times, alternating setLong, setBoolean and setTimestamp to match the BIGINT, BOOLEAN
			// and DATETIME casts in the same positions.
			pst.setLong(i++,mp.getPeer().getRequestPeersPriority()) ;
			pst.setLong(i++,mp.getPeer().getNumberOfNewNetworks()) ;
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getLastNewNetwork())) ; 
			pst.setBoolean(i++,mp.getPeer().isRequestNetworks()) ;
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getRequestNetworksTime())) ;
			pst.setLong(i++,mp.getPeer().getRequestNetworksPriority()) ;
			pst.setBoolean(i++,mp.getPeer().isRequestNetworksDispatched()) ; 
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getRequestNetworksDispatchedTime())) ; 
			pst.setLong(i++,mp.getPeer().getNumberOfNewPublicPosts()) ;
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getLastNewPublicPost())) ;
			pst.setBoolean(i++,mp.getPeer().isRequestPublicPosts()) ;
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getRequestPublicPostsTime())) ; 
			pst.setLong(i++,mp.getPeer().getRequestPublicPostsPriority()) ;
			pst.setBoolean(i++,mp.getPeer().isRequestPublicPostsDispatched()) ; 
			pst.setTimestamp(i++,getSqlDate(mp.getPeer().getRequestPublicPostsDispatchedTime())) ;
			pst.setLong(i++,mp.getPeer().getLastPublicPostNumber()) ;
			pst.setLong(i++,mp.getPeer().getLastNetworkNumber()) ;
			pst.setBoolean(i++,mp.getPeer().isPushRequested()) ; 
			// Parameter 30 goes through the getBytes helper and fills a VARBINARY(256) column;
			// parameter 31, the identity, follows the same way.
			pst.setBytes(i++,getBytes(mp.getPeer().getReceivedFromPeer())) ;
			// Identity
			pst.setBytes(i++,getBytes(mp.getPeer().getPeer().getIdentity())) ;
			// Parameters 32 to 35 are the public signing and encryption exponents and moduli. Each
			// key object is cast to RSAKeyParameters, so a key of another type throws
			// ClassCastException here. BigInteger.toByteArray gives big-endian two's-complement
			// bytes, so a 2048-bit modulus with its top bit set becomes 257 bytes because of the
			// leading sign byte.
			pst.setBytes(i++,((RSAKeyParameters)mp.getPeer().getPeer().getPeerKeys().getPublicSigningKey()).getExponent().toByteArray());
			pst.setBytes(i++,((RSAKeyParameters)mp.getPeer().getPeer().getPeerKeys().getPublicSigningKey()).getModulus().toByteArray());
			pst.setBytes(i++,((RSAKeyParameters)mp.getPeer().getPeer().getPeerKeys().getPublicEncryptionKey()).getExponent().toByteArray());
			pst.setBytes(i++,((RSAKeyParameters)mp.getPeer().getPeer().getPeerKeys().getPublicEncryptionKey()).getModulus().toByteArray());
			// Parameters 36 to 38 are the digest, peer identifier and signature of the location
			// signature, each through getBytes into VARBINARY(256).
			pst.setBytes(i++,getBytes(mp.getPeer().getPeer().getLocationSignature().getDigest())) ;
			pst.setBytes(i++,getBytes(mp.getPeer().getPeer().getLocationSignature().getPeerIdentifier())) ;
			pst.setBytes(i++,getBytes(mp.getPeer().getPeer().getLocationSignature().getSignature())) ;
			// Parameter 39 casts the location to String, so a location of another type fails with
			// ClassCastException before the statement runs; parameters 40 to 42 follow with the
			// update count, nickname and introduction.
			pst.setString(i++,(String) mp.getPeer().getPeer().getLocation()) ;
			pst.setLong(i++,mp.getPeer().getPeer().getUpdateCount()) ;
			pst.setString(i++,mp.getPeer().getPeer().getNickname()) ;
			pst.setString(i++,mp.getPeer().getPeer().getIntroduction()) ;
			// The private signing key must be in CRT form for this cast to work. Its eight
			// components fill parameters 43 to 50 in the order DP, DQ, private exponent, modulus,
			// P, public exponent, Q, QInv, which is the order of the PRIVSIGN columns in the
			// statement.
			RSAPrivateCrtKeyParameters psign = (RSAPrivateCrtKeyParameters) mp.getKeySet().getPrivateSigningKey() ; 
			pst.setBytes(i++, psign.getDP().toByteArray());
			pst.setBytes(i++, psign.getDQ().toByteArray());
			pst.setBytes(i++, psign.getExponent().toByteArray());
			pst.setBytes(i++, psign.getModulus().toByteArray());
			pst.setBytes(i++, psign.getP().toByteArray());		
			pst.setBytes(i++, psign.getPublicExponent().toByteArray());
			pst.setBytes(i++, psign.getQ().toByteArray());		
			pst.setBytes(i++, psign.getQInv().toByteArray());	
			// Same eight components for the private encryption key, in the same order, filling
			// parameters 51 to 58 for the PRIVENC columns.
			RSAPrivateCrtKeyParameters penc = (RSAPrivateCrtKeyParameters) mp.getKeySet().getPrivateEncryptionKey() ;
			pst.setBytes(i++, penc.getDP().toByteArray());
			pst.setBytes(i++, penc.getDQ().toByteArray());
			pst.setBytes(i++, penc.getExponent().toByteArray());
			pst.setBytes(i++, penc.getModulus().toByteArray());
			pst.setBytes(i++, penc.getP().toByteArray());		
			pst.setBytes(i++, penc.getPublicExponent().toByteArray());		
			pst.setBytes(i++, penc.getQ().toByteArray());	
			pst.setBytes(i++, penc.getQInv().toByteArray());	

			// Parameter 59: as with the request-peers time, a null RDATE is bound as a typed SQL
			// NULL instead of going through getSqlDate.
			if ( mp.getPeer().getPeer().getRDate() == null ) {
				pst.setNull(i++, Types.TIMESTAMP) ;
			} else {
				pst.setTimestamp(i++,getSqlDate(mp.getPeer().getPeer().getRDate())) ; 
			}
			// Parameter 60, the last one, uses setInt because the SQL casts RANK to INT rather
			// than BIGINT like the other counters.
			pst.setInt(i++,mp.getPeer().getRank()) ;

			// Runs the MERGE, which either updates the single matching row or inserts it; the
			// returned update count is not used.
			pst.executeUpdate() ;
		} finally {
			// The nested try and finally make sure the connection goes back to the pool even if
			// closing the statement throws.
			try {
				if ( pst != null ) {
					pst.close() ;
				}
			} finally {
				// Runs on every path once getCon has returned, including failures during prepare,
				// binding or execute.
				Pool.done(con) ;
			}
		}
		} catch (SQLException e) {
			// The failure is printed and not rethrown, so the method returns normally and the
			// caller cannot tell a failed save from a successful one, while MyData already holds
			// the unsaved data.
			e.printStackTrace();
		}			
	}
	
}
