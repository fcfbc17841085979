/*
 * Reads and writes the local node's persistent state in an HSQLDB database over JDBC: the node's
 * own peer record with its two RSA private keys, rows of the FILEREFERENCE table, and single
 * LOCALPOST rows looked up by digest. Every method takes a connection from the shared pool, runs
 * one prepared statement, maps the rows into objects and hands the connection back with Pool.done.
 * Own-peer data is loaded once and then served from a field. FILEREFERENCE rows are written by an
 * upsert keyed on network, digest and path, and read back by several filters that all map the same
 * twelve columns. SQL failures are printed and turned into null or an empty list instead of being
 * thrown.
 */
package org.aldenix.db;

import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.security.KeySet;
import org.aldenix.utilities.BBytes;

/**
 * Holds no per-call state besides the pool and the own-peer cache, so one instance can serve every
 * lookup; each public method is self-contained and needs no call order except that the pool must
 * be ready before the first query.
 */
public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {
    /**
     * Row cap spliced into the SQL text of the ordered request queue; it is public, static and not
     * final, so a new value takes effect on the next call of any instance.
     */
    public static int LIMIT_ALL_QUERIES=10000;
    /**
     * Own-peer record kept after the first successful load; nothing in this class clears or
     * replaces it, so later database changes to MYPEERDATASO are not seen through getMyPeerData.
     */
    private MyPeerDataSO MyData;
    /**
     * Source of JDBC connections; each method borrows one with getCon and returns it with done
     * once its statement is closed.
     */
    private ConnectionPoolHSQLDB Pool;    
    
    
    /**
     * Builds the node's own identity from the first MYPEERDATASO row: the peer fields, a signing
     * private key, an encryption private key, and the public keys taken from the peer. Returns
     * null when the table has no matching row or a SQLException occurs.
     */
    @Override
    public MyPeerDataSO getMyPeerData(){
        // Cache hit skips the database entirely, so the key material is parsed from bytes only
        // once per instance.
        if (MyData!=null) return MyData;               
        try {            
            Connection Con=Pool.getCon();            
	    
            // The ALWAYSZERO = 0 filter selects the single own-peer row; only the first row
            // returned is used even if more match. The column list must include everything
            // getLocalPeerRS reads plus the sixteen private key columns read below.
            PreparedStatement s=Con.prepareStatement("SELECT LOCALDATE                             "+
                                                     ",CONNECTIONATTEMPTS                    "+
                                                     ",SUCCESSFULCONNECTIONATTEMPTS          "+
                                                     ",LASTCONNECTIONTIME                    "+
                                                     ",REQUESTS                              "+
                                                     ",SUCCESSFULREQUESTS                    "+
                                                     ",LASTSUCCESSREQUEST                    "+
                                                     ",NUMBEROFNEWPEERS                      "+
                                                     ",LASTNEWPEER                           "+
                                                     ",REQUESTPEERS                          "+
                                                     ",REQUESTPEERSTIME                      "+
                                                     ",REQUESTPEERSPRIORITY                  "+
                                                     ",NUMBEROFNEWNETWORKS                   "+
                                                     ",LASTNEWNETWORK                        "+
                                                     ",REQUESTNETWORKS                       "+
                                                     ",REQUESTNETWORKSTIME                   "+
                                                     ",REQUESTNETWORKSPRIORITY               "+
                                                     ",REQUESTNETWORKSDISPATCHED             "+
                                                     ",REQUESTNETWORKSDISPATCHEDTIME         "+
                                                     ",NUMBEROFNEWPUBLICPOSTS                "+
                                                     ",LASTNEWPUBLICPOST                     "+
                                                     ",REQUESTPUBLICPOSTS                    "+
                                                     ",REQUESTPUBLICPOSTSTIME                "+
                                                     ",REQUESTPUBLICPOSTSPRIORITY            "+
                                                     ",REQUESTPUBLICPOSTSDISPATCHED          "+
                                                     ",REQUESTPUBLICPOSTSDISPATCHEDTIME      "+
                                                     ",LASTPUBLICPOSTNUMBER                  "+
                                                     ",LASTNETWORKNUMBER                     "+
                                                     ",PUSHREQUESTED                         "+
                                                     ",RECEIVEDFROMPEER                      "+
                                                     ",IDENTITY                              "+
                                                     ",SIGNEXP                               "+
                                                     ",SIGNMOD                               "+
                                                     ",ENCEXP                                "+
                                                     ",ENCMOD                                "+
                                                     ",DIGEST                                "+
                                                     ",SEERIDENTIFIER                        "+
                                                     ",SIGNATURE                             "+
                                                     ",LOCATION                              "+
                                                     ",UPDATECOUNT                           "+
                                                     ",NICKNAME                              "+
                                                     ",INTRODUCTION                          "+
                                                     ",PRIVSIGNDP                            "+
                                                     ",PRIVSIGNDQ                            "+
                                                     ",PRIVSIGNEXPONENT                      "+
                                                     ",PRIVSIGNMODULUS                       "+
                                                     ",PRIVSIGNP                             "+
                                                     ",PRIVSIGNPUBLICEXPONENT                "+
                                                     ",PRIVSIGNQ                             "+
                                                     ",PRIVSIGNQINV                          "+
                                                     ",PRIVENCDP                             "+
                                                     ",PRIVENCDQ                             "+
                                                     ",PRIVENCEXPONENT                       "+
                                                     ",PRIVENCMODULUS                        "+
                                                     ",PRIVENCP                              "+
                                                     ",PRIVENCPUBLICEXPONENT                 "+
                                                     ",PRIVENCQ                              "+
                                                     ",PRIVENCQINV                           "+
                                                     ",RDATE                                 "+
                                                     ",RANK                                   "+
                                                     "FROM MYPEERDATASO WHERE ALWAYSZERO = 0");
            ResultSet rs=s.executeQuery();
            // A missing row falls through to the return of null, and nothing is cached, so the
            // next call queries again.
            if (rs.next()){            
            	MyPeerDataSO mp=new MyPeerDataSO();
            	
            	// The peer part is mapped by the shared row mapper from the same result set, so
            	// both reads must happen while the cursor is still on this row.
            	LocalPeer lp=getLocalPeerRS(rs);
            	mp.setPeer(lp);
            	
            	//obtenir les claus                
            	//Signing key
            	BigInteger privsigndp=new BigInteger(rs.getBytes("PRIVSIGNDP"));
            	// new BigInteger(byte[]) reads the bytes as a signed big-endian two's-complement
            	// number, so each stored value needs a leading zero byte when its top bit is set;
            	// for example bytes 0x00 0xFF give 255, while 0xFF alone gives -1. A NULL column
            	// yields null from getBytes and the constructor throws NullPointerException, and
            	// an empty array throws NumberFormatException; neither is a SQLException, so both
            	// leave this method uncaught.
            	BigInteger privsigndq=new BigInteger(rs.getBytes("PRIVSIGNDQ"));
            	BigInteger privsignexponent=new BigInteger(rs.getBytes("PRIVSIGNEXPONENT"));
            	BigInteger privsignmodulus=new BigInteger(rs.getBytes("PRIVSIGNMODULUS"));
            	BigInteger privsignp=new BigInteger(rs.getBytes("PRIVSIGNP"));
            	BigInteger privsignpublicexponent=new BigInteger(rs.getBytes("PRIVSIGNPUBLICEXPONENT"));
            	BigInteger privsignq=new BigInteger(rs.getBytes("PRIVSIGNQ"));
            	BigInteger privsignqinv=new BigInteger(rs.getBytes("PRIVSIGNQINV"));
            	// Bouncy Castle takes the CRT parameters in the order modulus, public exponent,
            	// private exponent, p, q, dP, dQ, qInv; swapping any two would still construct but
            	// yield a key that signs wrongly.
            	RSAPrivateCrtKeyParameters privsign = new RSAPrivateCrtKeyParameters(privsignmodulus, privsignpublicexponent, privsignexponent, privsignp, privsignq, privsigndp, privsigndq, privsignqinv); 
            	//Encryption key
            	BigInteger privencdp=new BigInteger(rs.getBytes("PRIVENCDP"));
            	BigInteger privencdq=new BigInteger(rs.getBytes("PRIVENCDQ"));
            	BigInteger privencexponent=new BigInteger(rs.getBytes("PRIVENCEXPONENT"));
            	BigInteger privencmodulus=new BigInteger(rs.getBytes("PRIVENCMODULUS"));
            	BigInteger privencp=new BigInteger(rs.getBytes("PRIVENCP"));
            	BigInteger privencpublicexponent=new BigInteger(rs.getBytes("PRIVENCPUBLICEXPONENT"));
            	BigInteger privencq=new BigInteger(rs.getBytes("PRIVENCQ"));
            	BigInteger privencqinv=new BigInteger(rs.getBytes("PRIVENCQINV"));
            	// Same CRT order as the signing key, built from the separate PRIVENC columns, so
            	// the node holds two independent RSA key pairs.
            	RSAPrivateCrtKeyParameters privenc = new RSAPrivateCrtKeyParameters(privencmodulus, privencpublicexponent, privencexponent, privencp, privencq, privencdp, privencdq, privencqinv); 
            	   
            	// The public half is not rebuilt from the private columns; it is taken from the
            	// peer object mapped above, so both halves come from the same row.
            	KeySet ks=new KeySet();
            	ks.setPrivateEncryptionKey(privenc);
            	ks.setPrivateSigningKey(privsign);
            	ks.setPublicKeySet(lp.getPeer().getPeerKeys());
            	mp.setKeySet(ks);
            	// Cached only after both keys and the peer were built, so a partial failure never
            	// leaves a half-filled record in the field.
            	MyData=mp;
            	// The statement is closed before the connection goes back to the pool so the next
            	// borrower does not inherit an open statement.
            	s.close();
            	Pool.done(Con);
            	return mp;
            }
            s.close();
            Pool.done(Con);
        } catch (SQLException e) {
            // A SQLException is only printed; the caller sees null, the same as when no row
            // exists.
            e.printStackTrace();            
        }
        return null;
    }
    
    
    /**
     * Returns every FILEREFERENCE row for one network and content digest, one entry per stored
     * path, in whatever order the database yields.
     */
    @Override
    public List<FileReference> getFiles(BBytes network, BBytes digest){
        // Created before the try so that both the no-match case and a SQLException give the caller
        // an empty list rather than null.
        List<FileReference> r=new LinkedList<FileReference>();
        try {
            Connection Con=Pool.getCon();
            PreparedStatement s=Con.prepareStatement("SELECT USERREQUESTED           "+
                                                     ", USERREQUESTTIME         "+
                                                     ", USERREQUESTPRIORITY     "+
                                                     ", USERREQUESTDISPATCHED   "+
                                                     ", USERREQUESTDISPATCHTIME "+
                                                     ", FILEEXISTS              "+
                                                     ", LOCALDATE               "+
                                                     ", NETWORKID               "+
                                                     ", UNSIGNEDDIGEST          "+
                                                     ", FILE                    "+
                                                     ", OFFSET                  "+
                                                     ", SIZE                      "+
                                                     "FROM FILEREFERENCE WHERE NETWORKID = ? AND UNSIGNEDDIGEST = ?");
            // Both keys are bound as byte arrays through getBytes, so the match is on exact binary
            // equality of the stored VARBINARY values.
            s.setBytes(1,getBytes(network));
            s.setBytes(2,getBytes(digest));
            ResultSet rl=s.executeQuery();
            // Maps every matching row with the same twelve columns that saveFileReference writes;
            // a NULL FILE column would make new File throw NullPointerException.
            while (rl.next()){
                FileReference fr=new FileReference();
                fr.setUserRequested(rl.getBoolean("USERREQUESTED"));
                fr.setUserRequestTime(rl.getTimestamp("USERREQUESTTIME"));
                fr.setUserRequestPriority(rl.getLong("USERREQUESTPRIORITY"));
                fr.setUserRequestDispatched(rl.getBoolean("USERREQUESTDISPATCHED"));
                fr.setUserRequestDispatchTime(rl.getTimestamp("USERREQUESTDISPATCHTIME"));
                fr.setExists(rl.getBoolean("FILEEXISTS"));
                fr.setLocalDate(rl.getTimestamp("LOCALDATE"));
                fr.setNetworkId(new BBytes(rl.getBytes("NETWORKID")));
                fr.setUnsignedDigest(new BBytes(rl.getBytes("UNSIGNEDDIGEST")));
                // The path is rebuilt from the stored string as is, so a relative path stays
                // relative to the current working directory when the File is later used.
                fr.setFile(new File(rl.getString("FILE")));
                fr.setOffset(rl.getLong("OFFSET"));
                fr.setSize(rl.getLong("SIZE"));
                r.add(fr);
            }
            s.close();
            Pool.done(Con);
            return r;
        } catch (SQLException e) {            
            e.printStackTrace();
        }
        return r;
    }
    
    /**
     * Looks up one exact FILEREFERENCE row by network, digest, path, offset and size, and returns
     * null when none matches or the query fails.
     */
    @Override
    public FileReference getFile(BBytes network, BBytes digest, File f, long offset, long size){
        try {
            Connection Con=Pool.getCon();
            PreparedStatement s=Con.prepareStatement("SELECT USERREQUESTED           "+
                                                     ", USERREQUESTTIME         "+
                                                     ", USERREQUESTPRIORITY     "+
                                                     ", USERREQUESTDISPATCHED   "+
                                                     ", USERREQUESTDISPATCHTIME "+
                                                     ", FILEEXISTS              "+
                                                     ", LOCALDATE               "+
                                                     ", NETWORKID               "+
                                                     ", UNSIGNEDDIGEST          "+
                                                     ", FILE                    "+
                                                     ", OFFSET                  "+
                                                     ", SIZE                      "+
                                                     "FROM FILEREFERENCE WHERE NETWORKID = ? AND UNSIGNEDDIGEST = ? AND FILE = ? AND OFFSET = ? AND SIZE = ?");
            s.setBytes(1,getBytes(network));
            s.setBytes(2,getBytes(digest));
            // The path is matched as the string from getPath, so "a/b" and "./a/b" are different
            // rows even if they name the same file on disk.
            s.setString(3,f.getPath());
            // Offset and size are part of this filter but not of the upsert key in
            // saveFileReference; a row stored with offset 0 and size 100 is not found when asked
            // for offset 0 and size 200, and a second save with those values overwrites it instead
            // of adding a row.
            s.setLong(4,offset);
            s.setLong(5,size);
            ResultSet rl=s.executeQuery();
            // Only the first matching row is used; because the upsert key already makes network,
            // digest and path unique in rows written here, at most one row is expected.
            if (rl.next()){
                FileReference fr=new FileReference();
                fr.setUserRequested(rl.getBoolean("USERREQUESTED"));
                fr.setUserRequestTime(rl.getTimestamp("USERREQUESTTIME"));
                fr.setUserRequestPriority(rl.getLong("USERREQUESTPRIORITY"));
                fr.setUserRequestDispatched(rl.getBoolean("USERREQUESTDISPATCHED"));
                fr.setUserRequestDispatchTime(rl.getTimestamp("USERREQUESTDISPATCHTIME"));
                fr.setExists(rl.getBoolean("FILEEXISTS"));
                fr.setLocalDate(rl.getTimestamp("LOCALDATE"));
                fr.setNetworkId(new BBytes(rl.getBytes("NETWORKID")));
                fr.setUnsignedDigest(new BBytes(rl.getBytes("UNSIGNEDDIGEST")));
                fr.setFile(new File(rl.getString("FILE")));
                fr.setOffset(rl.getLong("OFFSET"));
                fr.setSize(rl.getLong("SIZE"));                
                s.close();
                Pool.done(Con);
                return fr;
            }
            s.close();
            Pool.done(Con);
        } catch (SQLException e) {            
            e.printStackTrace();
        }
        // Reached when no row matched or a SQLException was printed.
        return null;
    }
    
    
    /**
     * Finds references to one content digest across every network and path, for example to locate
     * any local copy once a digest is requested.
     */
    @Override
    public List<FileReference> getFilesRequested(BBytes digest) {
        List<FileReference> r=new LinkedList<FileReference>();
        try {
            Connection Con=Pool.getCon();
            PreparedStatement s=Con.prepareStatement("SELECT USERREQUESTED           "+
                                                     ", USERREQUESTTIME         "+
                                                     ", USERREQUESTPRIORITY     "+
                                                     ", USERREQUESTDISPATCHED   "+
                                                     ", USERREQUESTDISPATCHTIME "+
                                                     ", FILEEXISTS              "+
                                                     ", LOCALDATE               "+
                                                     ", NETWORKID               "+
                                                     ", UNSIGNEDDIGEST          "+
                                                     ", FILE                    "+
                                                     ", OFFSET                  "+
                                                     ", SIZE                      "+
                                                     "FROM FILEREFERENCE WHERE UNSIGNEDDIGEST = ?");
            // Only the digest is bound, so a digest stored under two networks returns both rows.
            s.setBytes(1,getBytes(digest));
            ResultSet rl=s.executeQuery();
            while (rl.next()){
                FileReference fr=new FileReference();
                fr.setUserRequested(rl.getBoolean("USERREQUESTED"));
                fr.setUserRequestTime(rl.getTimestamp("USERREQUESTTIME"));
                fr.setUserRequestPriority(rl.getLong("USERREQUESTPRIORITY"));
                fr.setUserRequestDispatched(rl.getBoolean("USERREQUESTDISPATCHED"));
                fr.setUserRequestDispatchTime(rl.getTimestamp("USERREQUESTDISPATCHTIME"));
                fr.setExists(rl.getBoolean("FILEEXISTS"));
                fr.setLocalDate(rl.getTimestamp("LOCALDATE"));
                fr.setNetworkId(new BBytes(rl.getBytes("NETWORKID")));
                fr.setUnsignedDigest(new BBytes(rl.getBytes("UNSIGNEDDIGEST")));
                fr.setFile(new File(rl.getString("FILE")));
                fr.setOffset(rl.getLong("OFFSET"));
                fr.setSize(rl.getLong("SIZE"));
                r.add(fr);
            }
            s.close();
            Pool.done(Con);
            return r;
        } catch (SQLException e) {            
            e.printStackTrace();
        }
        return r;
    }
    
    /**
     * Lists every reference whose stored path equals this file's getPath string, regardless of
     * network or digest.
     */
    @Override
    public List<FileReference> getFilesForFile(File f){
        List<FileReference> r=new LinkedList<FileReference>();
        try {
            Connection Con=Pool.getCon();
            PreparedStatement s=Con.prepareStatement("SELECT USERREQUESTED           "+
                                                     ", USERREQUESTTIME         "+
                                                     ", USERREQUESTPRIORITY     "+
                                                     ", USERREQUESTDISPATCHED   "+
                                                     ", USERREQUESTDISPATCHTIME "+
                                                     ", FILEEXISTS              "+
                                                     ", LOCALDATE               "+
                                                     ", NETWORKID               "+
                                                     ", UNSIGNEDDIGEST          "+
                                                     ", FILE                    "+
                                                     ", OFFSET                  "+
                                                     ", SIZE                      "+
                                                     "FROM FILEREFERENCE WHERE FILE = ?");
            // The same path-string rule as getFile applies: a differently spelled path to the same
            // file finds nothing.
            s.setString(1,f.getPath());
            ResultSet rl=s.executeQuery();
            while (rl.next()){
                FileReference fr=new FileReference();
                fr.setUserRequested(rl.getBoolean("USERREQUESTED"));
                fr.setUserRequestTime(rl.getTimestamp("USERREQUESTTIME"));
                fr.setUserRequestPriority(rl.getLong("USERREQUESTPRIORITY"));
                fr.setUserRequestDispatched(rl.getBoolean("USERREQUESTDISPATCHED"));
                fr.setUserRequestDispatchTime(rl.getTimestamp("USERREQUESTDISPATCHTIME"));
                fr.setExists(rl.getBoolean("FILEEXISTS"));
                fr.setLocalDate(rl.getTimestamp("LOCALDATE"));
                fr.setNetworkId(new BBytes(rl.getBytes("NETWORKID")));
                fr.setUnsignedDigest(new BBytes(rl.getBytes("UNSIGNEDDIGEST")));
                fr.setFile(new File(rl.getString("FILE")));
                fr.setOffset(rl.getLong("OFFSET"));
                fr.setSize(rl.getLong("SIZE"));
                r.add(fr);
            }
            s.close();
            Pool.done(Con);
            return r;
        } catch (SQLException e) {            
            e.printStackTrace();
        }
        return r;
    }
    
    
    /**
     * Inserts or updates one FILEREFERENCE row in a single MERGE, keyed on network id, unsigned
     * digest and file path; a row with the same three keys gets all its other columns replaced.
     */
    @Override
    public void saveFileReference(FileReference fr) {            
        // Declared outside the try so the finally block can return the connection even when the
        // statement fails.
        Connection Con=null;
        try {
            Con=Pool.getCon();
            PreparedStatement s=Con.prepareStatement("MERGE INTO FILEREFERENCE USING ( VALUES "+
                                                     "CAST(? AS BOOLEAN        ), "+
                                                     "CAST(? AS DATETIME      ), "+
                                                     "CAST(? AS BIGINT         ), "+
                                                     "CAST(? AS BOOLEAN        ), "+
                                                     "CAST(? AS DATETIME      ), "+
                                                     "CAST(? AS BOOLEAN        ), "+
                                                     "CAST(? AS DATETIME      ), "+
                                                     "CAST(? AS VARBINARY(256) ), "+
                                                     "CAST(? AS VARBINARY(256) ), "+
                                                     "CAST(? AS VARCHAR(1024)  ), "+
                                                     "CAST(? AS BIGINT         ), "+
                                                     "CAST(? AS BIGINT         )  "+
                                                     ") AS I( USERREQUESTED           "+
                                                     ", USERREQUESTTIME         "+
                                                     ", USERREQUESTPRIORITY     "+
                                                     ", USERREQUESTDISPATCHED   "+
                                                     ", USERREQUESTDISPATCHTIME "+
                                                     ", FILEEXISTS              "+
                                                     ", LOCALDATE               "+
                                                     ", NETWORKID               "+
                                                     ", UNSIGNEDDIGEST          "+
                                                     ", FILE                    "+
                                                     ", OFFSET                  "+
                                                     ", SIZE                      "+
                                                     ") ON ( FILEREFERENCE.NETWORKID=I.NETWORKID AND FILEREFERENCE.UNSIGNEDDIGEST=I.UNSIGNEDDIGEST AND FILEREFERENCE.FILE=I.FILE ) "+
                                                     "WHEN MATCHED THEN UPDATE SET "+
                                                     "FILEREFERENCE.USERREQUESTED           = I.USERREQUESTED           ,"+
                                                     "FILEREFERENCE.USERREQUESTTIME         = I.USERREQUESTTIME         ,"+
                                                     "FILEREFERENCE.USERREQUESTPRIORITY     = I.USERREQUESTPRIORITY     ,"+
                                                     "FILEREFERENCE.USERREQUESTDISPATCHED   = I.USERREQUESTDISPATCHED   ,"+
                                                     "FILEREFERENCE.USERREQUESTDISPATCHTIME = I.USERREQUESTDISPATCHTIME ,"+
                                                     "FILEREFERENCE.FILEEXISTS              = I.FILEEXISTS              ,"+
                                                     "FILEREFERENCE.LOCALDATE               = I.LOCALDATE               ,"+
                                                     "FILEREFERENCE.NETWORKID               = I.NETWORKID               ,"+
                                                     
                                                     "FILEREFERENCE.UNSIGNEDDIGEST          = I.UNSIGNEDDIGEST          ,"+
                                                     "FILEREFERENCE.FILE                    = I.FILE                    ,"+
                                                     "FILEREFERENCE.OFFSET                  = I.OFFSET                  ,"+
                                                     "FILEREFERENCE.SIZE                    = I.SIZE                     "+
                                                     "WHEN NOT MATCHED THEN INSERT ("+
                                                     "USERREQUESTED           , "+
                                                     "USERREQUESTTIME         , "+
                                                     "USERREQUESTPRIORITY     , "+
                                                     "USERREQUESTDISPATCHED   , "+
                                                     "USERREQUESTDISPATCHTIME , "+
                                                     "FILEEXISTS              , "+
                                                     "LOCALDATE               , "+
                                                     "NETWORKID               , "+
                                                     "UNSIGNEDDIGEST          , "+
                                                     "FILE                    , "+
                                                     "OFFSET                  , "+
                                                     "SIZE                      ) VALUES ( "+
                                                     "I.USERREQUESTED           , "+
                                                     "I.USERREQUESTTIME         , "+
                                                     "I.USERREQUESTPRIORITY     , "+
                                                     "I.USERREQUESTDISPATCHED   , "+
                                                     "I.USERREQUESTDISPATCHTIME , "+
                                                     "I.FILEEXISTS              , "+
                                                     "I.LOCALDATE               , "+
                                                     "I.NETWORKID               , "+
                                                     "I.UNSIGNEDDIGEST          , "+
                                                     "I.FILE                    , "+
                                                     "I.OFFSET                  , "+
                                                     "I.SIZE                      )");
            
            // Parameter indexes follow the VALUES list in order: 1 to 5 for the user-request
            // fields, 6 for existence, 7 for the local date, 8 and 9 for the keys, 10 for the
            // path, 11 and 12 for offset and size.
            s.setBoolean(1,fr.isUserRequested());
            // The three java timestamps pass through getSqlDate before binding, the same
            // conversion for each DATETIME column.
            s.setTimestamp(2,getSqlDate(fr.getUserRequestTime()));
            s.setLong(3,fr.getUserRequestPriority());
            s.setBoolean(4,fr.isUserRequestDispatched());
            s.setTimestamp(5,getSqlDate(fr.getUserRequestDispatchTime()));
            s.setBoolean(6,fr.isExists());
            s.setTimestamp(7,getSqlDate(fr.getLocalDate()));
            // Network id and digest are converted with getBytes, the same helper the lookups use,
            // so saved rows match later queries on these keys.
            s.setBytes(8,getBytes(fr.getNetworkId()));
            s.setBytes(9,getBytes(fr.getUnsignedDigest()));
            // A FileReference with no file throws NullPointerException here; it is not caught, but
            // the finally block still returns the connection.
            s.setString(10,fr.getFile().getPath());
            s.setLong(11,fr.getOffset());
            s.setLong(12,fr.getSize());
            
            
            // The statement is closed only after a successful execute; on a SQLException the trace
            // is printed and the caller gets no sign of failure.
            s.execute();
            s.close();
            
        }catch (SQLException e) {            
            e.printStackTrace();
        }finally {
            // Runs on success and on any exception, so the pool always gets back the connection it
            // handed out.
            if (Con!=null) Pool.done(Con);
        }
    }
    
    
    /**
     * Shared row mapper for FILEREFERENCE; the caller's SELECT must list all twelve columns under
     * these names or a SQLException is thrown while mapping.
     */
    private FileReference getFileReferenceRS(ResultSet rl) throws SQLException{
        FileReference fr=new FileReference();
        fr.setUserRequested(rl.getBoolean("USERREQUESTED"));
        fr.setUserRequestTime(rl.getTimestamp("USERREQUESTTIME"));
        fr.setUserRequestPriority(rl.getLong("USERREQUESTPRIORITY"));
        fr.setUserRequestDispatched(rl.getBoolean("USERREQUESTDISPATCHED"));
        fr.setUserRequestDispatchTime(rl.getTimestamp("USERREQUESTDISPATCHTIME"));
        fr.setExists(rl.getBoolean("FILEEXISTS"));
        fr.setLocalDate(rl.getTimestamp("LOCALDATE"));
        fr.setNetworkId(new BBytes(rl.getBytes("NETWORKID")));
        fr.setUnsignedDigest(new BBytes(rl.getBytes("UNSIGNEDDIGEST")));
        fr.setFile(new File(rl.getString("FILE")));
        fr.setOffset(rl.getLong("OFFSET"));
        fr.setSize(rl.getLong("SIZE"));
        return fr;
    }
    
    /**
     * Returns the pending download queue: rows the user requested that are not yet dispatched,
     * highest priority first and, within one priority, the oldest request first, capped at
     * LIMIT_ALL_QUERIES rows.
     */
    @Override
    public List<FileReference> getOrderedFilesRequestedNotDispatched() {
        List<FileReference> r=new LinkedList<FileReference>();
        try {
            Connection Con=Pool.getCon();
            // The cap is appended to the SQL text rather than bound; with the default of 10000, a
            // queue of 12000 pending rows yields only the top 10000. For three rows with priority
            // 5 at 10:00, priority 5 at 11:00 and priority 1 at 09:00, the order is 10:00, 11:00,
            // then 09:00.
            PreparedStatement s=Con.prepareStatement(new StringBuilder("SELECT USERREQUESTED           "+
                                                                       ", USERREQUESTTIME         "+
                                                                       ", USERREQUESTPRIORITY     "+
                                                                       ", USERREQUESTDISPATCHED   "+
                                                                       ", USERREQUESTDISPATCHTIME "+
                                                                       ", FILEEXISTS              "+
                                                                       ", LOCALDATE               "+
                                                                       ", NETWORKID               "+
                                                                       ", UNSIGNEDDIGEST          "+
                                                                       ", FILE                    "+
                                                                       ", OFFSET                  "+
                                                                       ", SIZE                      "+
                                                                       "FROM FILEREFERENCE WHERE USERREQUESTED = TRUE AND USERREQUESTDISPATCHED = FALSE ORDER BY USERREQUESTPRIORITY DESC, USERREQUESTTIME ASC LIMIT ").append(LIMIT_ALL_QUERIES).toString());
            ResultSet rl=s.executeQuery();
            while (rl.next()){
                // Each row is mapped by getFileReferenceRS, so this SELECT's column list must stay
                // in step with that method.
                r.add(getFileReferenceRS(rl));
            }
            s.close();
            Pool.done(Con);
            return r;
        } catch (SQLException e) {            
            e.printStackTrace();
        }
        return r;
    }
    
    public LocalPost getPost (BBytes dig){
	try {
            Connection Con=Pool.getCon();
            // The sixteen columns are those the post mapper reads, including the signed-object
            // fields DIGEST, SEERIDENTIFIER, SIGNATURE and RDATE.
            PreparedStatement s=Con.prepareStatement("SELECT LOCALDATE           "+
                                                    ",CREATOR             "+
                                                    ",PUSHREQUESTED       "+
                                                    ",RECEIVEDFROMPEER    "+
                                                    ",PEERRANK            "+
                                                    ",LOCALFILE           "+
                                                    ",NETWORKID           "+
                                                    ",MESSAGETYPE         "+
                                                    ",MESSAGEID           "+
                                                    ",FILEREFERENCEDIGEST "+
                                                    ",POSTERHASFILE       "+
                                                    ",POSTNUMBER          "+
                                                    ",DIGEST              "+
                                                    ",SEERIDENTIFIER      "+
                                                    ",SIGNATURE           "+
                                                    ",RDATE                "+
                                                    "FROM LOCALPOST WHERE DIGEST = ? ");
            s.setBytes(1,getBytes(dig));                    
            ResultSet rs=s.executeQuery();
            LocalPost lp=null;
            // Only the first matching row is mapped; lp stays null when no row exists.
            if (rs.next())lp=getLocalPostFromRS(rs);
            s.close();
            Pool.done(Con);
            return lp;
        } catch (Exception e) {            
            e.printStackTrace();
            return null;
        }
        
    }
    

}
