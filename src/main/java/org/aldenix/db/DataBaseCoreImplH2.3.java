package org.aldenix.db;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.FileReferenceID;
import org.aldenix.db.so.LocalNetwork;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPeer;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.MyPeerDataSO;
import org.aldenix.db.so.Peer;
import org.aldenix.utilities.BBytes;

/**
 * Each method borrows a ConnectionStatements from Pool, looks up a prepared statement by name, and
 * hands the connection back with Pool.done. The statement's parameter order and its column names
 * must match the SQL registered under that name.
 */
public class DataBaseCoreImplH2 implements DataBaseCoreInterface
{
	private ConnectionPool Pool;
	private DataBaseLuceneIndexer Indexer;
@Override
	public List<org.aldenix.db.so.FileReference> getFilesForFile(File f)
	{
		List<Long> r = new LinkedList<Long>();
		try
		{
			// All rows are read before Pool.done. Re-executing the same prepared statement closes
			// its previous ResultSet, so the rows would be lost once another caller reuses this
			// connection.
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getFilesForFile");
			s.setString(1,f.getPath());
			ResultSet rl = s.executeQuery();
			while (rl.next())
			{r.add(rl.getLong("ID"));}
			Pool.done(Con);	
		} catch (SQLException e){e.printStackTrace();}

		// Only IDs are collected here. The entries are resolved through DataBaseGetFileReference
		// bound to this instance. If the query fails, the list holds the IDs read so far, possibly
		// none.
		return new DataBaseList<FileReference>(r,new DataBaseGetFileReference(this));
	}
@Override
	public void saveFileReference(FileReference fr)
	{
		try
		{
			ConnectionStatements Con = Pool.getCon();
			// A FileReferenceID carries its row ID, so it uses "saveFileReference" with the ID as
			// parameter 1. Any other FileReference uses "saveFileReference1", where every later
			// index is one lower, e.g. the path is 11 here and 10 there.
			if (fr instanceof FileReferenceID)
			{
				PreparedStatement s = Con.getStatement("saveFileReference");
				org.aldenix.db.so.FileReferenceID fid = (org.aldenix.db.so.FileReferenceID)fr; 
				s.setLong(1,fid.getID());
				s.setBoolean(2,fr.isUserRequested());
				s.setTimestamp(3,getSqlDate(fr.getUserRequestTime()));
				s.setLong(4,fr.getUserRequestPriority());
				s.setBoolean(5, fr.isUserRequestDispatched());
				s.setTimestamp(6,getSqlDate(fr.getUserRequestDispatchTime()));
				s.setBoolean(7,fr.isExists());
				s.setTimestamp(8, getSqlDate(fr.getLocalDate()));
				s.setBytes(9,getBytes(fr.getNetworkId()));
				s.setBytes(10,getBytes(fr.getUnsignedDigest()));
				s.setString(11,fr.getFile().getPath());
				s.setLong(12, fr.getOffset());
				s.setLong(13,fr.getSize());
				s.execute();
			} else
			{
				// The indices below mirror the ID branch shifted down by one. Both branches must
				// change together when a column is added.
				PreparedStatement s = Con.getStatement("saveFileReference1");
 
				s.setBoolean(1,fr.isUserRequested());
				s.setTimestamp(2,getSqlDate(fr.getUserRequestTime()));
				s.setLong(3,fr.getUserRequestPriority());
				s.setBoolean(4, fr.isUserRequestDispatched());
				s.setTimestamp(5,getSqlDate(fr.getUserRequestDispatchTime()));
				s.setBoolean(6,fr.isExists());
				s.setTimestamp(7, getSqlDate(fr.getLocalDate()));
				s.setBytes(8,getBytes(fr.getNetworkId()));
				s.setBytes(9,getBytes(fr.getUnsignedDigest()));
				s.setString(10,fr.getFile().getPath());
				s.setLong(11, fr.getOffset());
				s.setLong(12,fr.getSize());
				s.execute();
			}
			Pool.done(Con);
		} catch (SQLException e){e.printStackTrace();}
		
	}

	/**
	 * Always builds a FileReferenceID. A reference read back and saved again therefore takes the
	 * ID branch of saveFileReference.
	 */
	private FileReference getFileReferenceRS(ResultSet rl) throws SQLException
	{
		FileReferenceID fr = new FileReferenceID();
		fr.setID(rl.getLong("ID"));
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
@Override
	public List<org.aldenix.db.so.FileReference> getOrderedFilesRequestedNotDispatched()
	{
		List<Long> r = new LinkedList<Long>();
		try 
			{
				ConnectionStatements Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("getOrderedFilesRequestedNotDispatched");
				ResultSet rl = s.executeQuery();
			while (rl.next())
			{r.add(rl.getLong("ID"));}
			Pool.done(Con);

		} catch (SQLException e) {e.printStackTrace();}

		return new DataBaseList<FileReference>(r,new DataBaseGetFileReference(this));
	}
@Override
	public List<org.aldenix.db.so.FileReference> getOrderedFilesRequestedAndDispatched()
	{
		List<Long> r = new LinkedList<Long>();
		try
			{
				ConnectionStatements Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("getOrderedFilesRequestedAndDispatched");
				ResultSet rl = s.executeQuery();
				while (rl.next())
				{r.add(rl.getLong("ID"));}
				Pool.done(Con);
		} catch (SQLException e){e.printStackTrace();}
		return new DataBaseList<FileReference>(r,new DataBaseGetFileReference(this));
	}

/**
 * This is the only list query here that catches every Exception rather than just SQLException.
 * Only IDs are kept and resolved through DataBaseGetLocalSubscription.
 */
@Override
	public List<LocalSubscribe> getOrderedPostsRequestedAndDispatched() 
	{

		List<Long> r = new LinkedList<Long>();

		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedPostsRequestedAndDispatched");
			ResultSet rs = s.executeQuery();

			while (rs.next())
			{
				r.add(rs.getLong("ID"));
			}
			Pool.done(Con);
		
		} catch (Exception e) {e.printStackTrace();}
		return new DataBaseList<LocalSubscribe>(r,new DataBaseGetLocalSubscription(this));

	}

	

/**
 * Returns the first matching row only. It gives null when no row matches or when the query throws.
 */
public LocalPost getPost(BBytes dig)
	{
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPost0");
			s.setBytes(1,getBytes(dig));
			ResultSet rs = s.executeQuery();
			LocalPost lp = null;
			if (rs.next())
			{
				lp = getLocalPostFromRS(rs);
			}
			Pool.done(Con);
			return lp;
		} catch (Exception e){e.printStackTrace();}
		return null;
	}
@Override
	public LocalPost getPost(BBytes networkid, BBytes peerid, long pid)
	{
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPost1");
			s.setBytes(1,getBytes(networkid));
			s.setBytes(2,getBytes(peerid));
			s.setLong(3, pid);
			ResultSet rs = s.executeQuery();
			LocalPost lp = null;
			if (rs.next())
			{
				lp = getLocalPostFromRS(rs);
			}
			Pool.done(Con);
			return lp;
		} catch (Exception e){e.printStackTrace();}
		return null;
	}
@Override
	public List<LocalPeer> getOrderedPublicPostsRequestedAndDispatched()
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedPublicPostsRequestedAndDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{	
				r.add(getLocalPeerRS(rs));
			}
			Pool.done(Con);
			return r;
		}catch (Exception e) {e.printStackTrace();}
		return r;
	}
@Override
	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedAndDispatched()
	{
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedNetworkAuthsRequestedAndDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
@Override
	public List<LocalPeer> getOrderedNetworksRequestedAndDispatched() 
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedNetworksRequestedAndDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
@Override
	public List<LocalPeer> getNextPeerPush()
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextPeerPush");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
/**
 * max is bound as the only parameter of "getLocalNetworks".
 */
public List<LocalNetwork> getLocalNetworks(int max)
	{
		List<LocalNetwork> r = new LinkedList<LocalNetwork>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getLocalNetworks");
			s.setInt(1,max);
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetworkRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
@Override
	public List<LocalNetwork> getNextNetworkPush() 
	{
		List<LocalNetwork> r = new LinkedList<LocalNetwork>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextNetworkPush");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetworkRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}



@Override
	public List<LocalPublicPost> getNextPublicPostPush()
	{
		List<LocalPublicPost> r = new LinkedList<LocalPublicPost>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextPublicPostPush");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPublicPostRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
public List<LocalNetworkAuthorization> getNetworkAuthsForPeer(BBytes peerid)
	{
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNetworkAuthsForPeer");
			s.setBytes(1,getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
@Override
	public List<LocalNetworkAuthorization> getNextNetworkAuthPush(BBytes networkid) 
	{
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextNetworkAuthPush");
			s.setBytes(1,getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalNetAuthRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
@Override
	public List<LocalPost> getNextPostPush(BBytes networkid)
	{
		// Post digests, not numeric IDs, key this list. They are resolved through
		// DataBaseGetLocalPost.
		List<BBytes> r = new LinkedList<BBytes>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextPostPush");
			s.setBytes(1,getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);
		} catch (Exception e){e.printStackTrace();}
		return new DataBaseList<LocalPost>(r,new DataBaseGetLocalPost(this));
	}

@Override
	public LocalPeer getPeer(BBytes id)
	{
		// The own peer never reaches the database. A null MyPeerDataSO falls through to the normal
		// lookup.
		MyPeerDataSO mpid = getMyPeerData();
		//the own peer is answered from the local peer data
		if (mpid!=null && mpid.getPeer().getPeer().getIdentity().equals(id)) return mpid.getPeer();
		
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeer");
			s.setBytes(1,getBytes(id));
			ResultSet rs = s.executeQuery();
			LocalPeer lp = null;
			if (rs.next())
			{
				lp = getLocalPeerRS(rs);
			}
			Pool.done(Con);
			return lp;
		} catch (Exception e){e.printStackTrace();}
		return null;
	}
@Override
	public List<LocalPeer> getLocalPeers()
	{
		List<LocalPeer> r = new LinkedList<LocalPeer>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getLocalPeers");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
@Override
	public List<Peer> getPeers()
	{
		List<Peer> r = new LinkedList<Peer>();
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeers");
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				r.add(getLocalPeerRS(rs).getPeer());
			}
			Pool.done(Con);
			return r;
		} catch (Exception e){e.printStackTrace();}
		return r;
	}
@Override
	public void saveLocalPeer(LocalPeer lp)
	{
		try
		{
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("saveLocalPeer");
			// Both public keys must be RSAKeyParameters. Any other key type throws
			// ClassCastException, which the SQLException handler does not catch.
			byte[] signkeyexp = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicSigningKey()).getExponent().toByteArray();			
			// BigInteger.toByteArray gives big-endian two's complement. It adds a leading zero
			// byte when the top bit is set, e.g. a modulus byte 0x80 is stored as {0x00, 0x80}.
			// Readers must rebuild the value with the signed BigInteger(byte[]) constructor to get
			// the same number.
			byte[] signkeymod = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicSigningKey()).getModulus().toByteArray();

			byte[] encexp = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicEncryptionKey()).getExponent().toByteArray();
			byte[] encmod = ((RSAKeyParameters) lp.getPeer().getPeerKeys().getPublicEncryptionKey()).getModulus().toByteArray();
			
			// There are 44 parameters in the order the "saveLocalPeer" SQL expects. Slots 11 and
			// 43 go through saveDate while the other timestamps use getSqlDate, so keep each slot
			// on its helper.
			s.setTimestamp(1,getSqlDate(lp.getLocalDate()));
			s.setLong(2,lp.getConnectionAttempts());
			s.setLong(3,lp.getSuccessfulConnectionAttempts());
			s.setTimestamp(4,getSqlDate(lp.getLastConnectionTime()));
			s.setLong(5,lp.getRequests());
			s.setLong(6,lp.getSuccessfulRequests());
			s.setTimestamp(7,getSqlDate(lp.getLastSuccessRequest()));
			s.setLong(8, lp.getNumberOfNewPeers());
			s.setTimestamp(9,getSqlDate(lp.getLastNewPeer()));
			s.setBoolean(10, lp.isRequestPeers());
			saveDate(s,11,lp.getRequestPeersTime());
			s.setLong(12,lp.getRequestPeersPriority());
			s.setLong(13, lp.getNumberOfNewNetworks());
			s.setTimestamp(14,getSqlDate(lp.getLastNewNetwork()));
			s.setBoolean(15,lp.isRequestNetworks());
			s.setTimestamp(16,getSqlDate(lp.getRequestNetworksTime()));
			s.setLong(17, lp.getRequestNetworksPriority());
			s.setBoolean(18, lp.isRequestNetworksDispatched());
			s.setTimestamp(19,getSqlDate(lp.getRequestNetworksDispatchedTime()));
			s.setLong(20,lp.getNumberOfNewPublicPosts());
			s.setTimestamp(21,getSqlDate(lp.getLastNewPublicPost()));	
			s.setBoolean(22, lp.isRequestPublicPosts());
			s.setTimestamp(23,getSqlDate(lp.getRequestPublicPostsTime()));
			s.setLong(24, lp.getRequestPublicPostsPriority());
			s.setBoolean(25, lp.isRequestPublicPostsDispatched());
			s.setTimestamp(26,getSqlDate(lp.getRequestPublicPostsDispatchedTime()));
			s.setLong(27, lp.getLastPublicPostNumber());
			s.setLong(28, lp.getLastNetworkNumber());
			s.setBoolean(29,lp.isPushRequested());
			s.setBytes(30,getBytes(lp.getReceivedFromPeer()));		
			// The peer's identity digest. It sits between the counters and the key material in the
			// statement's parameter list.
			s.setBytes(31,getBytes(lp.getPeer().getIdentity()));
			s.setBytes(32, signkeyexp);
			s.setBytes(33, signkeymod);
			s.setBytes(34, encexp);
			s.setBytes(35, encmod);
			s.setBytes(36, getBytes(lp.getPeer().getLocationSignature().getDigest()));
			s.setBytes(37, getBytes(lp.getPeer().getLocationSignature().getPeerIdentifier()));
			s.setBytes(38, getBytes(lp.getPeer().getLocationSignature().getSignature()));
			// The location is cast to String. A location of another type throws ClassCastException
			// here.
			s.setString(39,(String) lp.getPeer().getLocation());
			s.setLong(40, lp.getPeer().getUpdateCount());
			s.setString(41,lp.getPeer().getNickname());
			s.setString(42,lp.getPeer().getIntroduction());
			saveDate(s,43,lp.getPeer().getRDate());
			s.setInt(44,lp.getRank());
			s.executeUpdate();
			Pool.done(Con);
			// Indexing runs only after executeUpdate returns. A failed update skips it, so the
			// index never gets ahead of the stored row.
			Indexer.indexPeer(lp,true);
		}catch (SQLException e) {e.printStackTrace();}
	}

}
