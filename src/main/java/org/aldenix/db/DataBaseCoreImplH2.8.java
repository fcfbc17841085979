package org.aldenix.db;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.FileReference;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.LocalSubscribeID;
import org.aldenix.utilities.BBytes;

/**
 * DataBaseCoreInterface implementation that runs named prepared statements taken from connections
 * in Pool. Every method catches and prints its own exceptions, so callers never see a database
 * failure.
 */
public class DataBaseCoreImplH2 implements DataBaseCoreInterface {

	private ConnectionPool Pool;

	@Override
	public void saveLocalSubscription(LocalSubscribe sub) {
		try {
			ConnectionStatements Con = Pool.getCon();
			// Subscriptions that carry an ID use "saveLocalSubscription0", which takes the ID as
			// parameter 1. Every later parameter sits one position higher than in
			// "saveLocalSubscription1". Both bind lists must stay in step with each other and with
			// the SQL stored under those keys.
			if (sub instanceof LocalSubscribeID) {
				LocalSubscribeID sid = (LocalSubscribeID) sub;
				PreparedStatement s = Con.getStatement("saveLocalSubscription0");
				// This is the only bind that differs between the branches. From here on, position
				// n in this branch matches position n-1 in the other.
				s.setLong(1, sid.getID());
				s.setTimestamp(2, getSqlDate(sub.getLocalDate()));
				s.setBoolean(3, sub.isMarkedBad());
				saveDate(s, 4, sub.getMarkedBadDate());
				s.setLong(5, sub.getNumberOfNewPosts());
				saveDate(s, 6, sub.getLastNewPost());
				s.setBoolean(7, sub.isRequestPosts());
				saveDate(s, 8, sub.getRequestPostsTime());
				s.setLong(9, sub.getRequestPostsPriority());
				s.setBoolean(10, sub.isRequestPostsDispatched());
				saveDate(s, 11, sub.getRequestPostsDispatchedTime());
				s.setLong(12, sub.getLastPostNumber());
				s.setLong(13, sub.getNumberOfNewSubs());
				saveDate(s, 14, sub.getLastNewSubs());
				s.setBoolean(15, sub.isRequestSubs());
				saveDate(s, 16, sub.getRequestSubsTime());
				s.setLong(17, sub.getRequestSubsPriority());
				s.setBoolean(18, sub.isRequestSubsDispatched());
				saveDate(s, 19, sub.getRequestSubsDispatchedTime());
				// The subscription number and subscribe flag come from the wrapped subscription,
				// not the local record. The signature parts in 53–55 come from the same place.
				s.setLong(20, sub.getSubscription().getSubNumber());
				s.setLong(21, sub.getNumberOfFiles());
				saveDate(s, 22, sub.getLastNewFile());
				s.setLong(23, sub.getPeerRank());
				s.setBoolean(24, sub.isPushRequested());
				s.setBoolean(25, sub.getSubscription().isSubscribe());
				s.setBytes(26, getBytes(sub.getReceivedFromPeer()));
				s.setString(27, sub.getNetworkName());
				s.setString(28, sub.getCreator());
				saveBBytes(s, 29, sub.getSubscription().getNetworkID());
				saveBBytes(s, 30, sub.getSubscription().getSignature().getDigest());
				saveBBytes(s, 31, sub.getSubscription().getSignature().getPeerIdentifier());
				saveBBytes(s, 32, sub.getSubscription().getSignature().getSignature());
				saveDate(s, 33, sub.getSubscription().getRDate());
				// On failure the stack trace is printed and the method returns normally, so a
				// failed save looks the same as a successful one.
				s.execute();
			} else {
				PreparedStatement s = Con.getStatement("saveLocalSubscription1");
				s.setTimestamp(1, getSqlDate(sub.getLocalDate()));
				s.setBoolean(2, sub.isMarkedBad());
				saveDate(s, 3, sub.getMarkedBadDate());
				s.setLong(4, sub.getNumberOfNewPosts());
				saveDate(s, 5, sub.getLastNewPost());
				s.setBoolean(6, sub.isRequestPosts());
				saveDate(s, 7, sub.getRequestPostsTime());
				s.setLong(8, sub.getRequestPostsPriority());
				s.setBoolean(9, sub.isRequestPostsDispatched());
				saveDate(s, 10, sub.getRequestPostsDispatchedTime());
				s.setLong(11, sub.getLastPostNumber());
				s.setLong(12, sub.getNumberOfNewSubs());
				saveDate(s, 13, sub.getLastNewSubs());
				s.setBoolean(14, sub.isRequestSubs());
				saveDate(s, 15, sub.getRequestSubsTime());
				s.setLong(16, sub.getRequestSubsPriority());
				s.setBoolean(17, sub.isRequestSubsDispatched());
				saveDate(s, 18, sub.getRequestSubsDispatchedTime());
				s.setLong(19, sub.getSubscription().getSubNumber());
				s.setLong(20, sub.getNumberOfFiles());
				saveDate(s, 21, sub.getLastNewFile());
				s.setLong(22, sub.getPeerRank());
				s.setBoolean(23, sub.isPushRequested());
				s.setBoolean(24, sub.getSubscription().isSubscribe());
				s.setBytes(25, getBytes(sub.getReceivedFromPeer()));
				s.setString(26, sub.getNetworkName());
				s.setString(27, sub.getCreator());
				saveBBytes(s, 28, sub.getSubscription().getNetworkID());
				saveBBytes(s, 29, sub.getSubscription().getSignature().getDigest());
				saveBBytes(s, 30, sub.getSubscription().getSignature().getPeerIdentifier());
				saveBBytes(s, 31, sub.getSubscription().getSignature().getSignature());
				saveDate(s, 32, sub.getSubscription().getRDate());
				s.execute();
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<LocalSubscribe> getOrderedSubsRequestedNotDispatched() {
		List<Long> r = new LinkedList<Long>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedSubsRequestedNotDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DataBaseList<LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	@Override
	public List<LocalSubscribe> getPeerPossibleNetworkSubscriptions(BBytes peerid) {
		List<Long> r = new LinkedList<Long>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeerPossibleNetworkSubscriptions");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DataBaseList<LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	@Override
	public List<LocalSubscribe> getPeerNetworkSubscriptions(BBytes peerid) {
		List<Long> r = new LinkedList<Long>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeerNetworkSubscriptions");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DataBaseList<LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	@Override
	public List<LocalSubscribe> getAllNetworkSubscriptions(BBytes networkid) {
		List<Long> r = new LinkedList<Long>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getAllNetworkSubscriptions");
			s.setBytes(1, getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DataBaseList<LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	@Override
	public List<LocalSubscribe> getNextSubscribePush(BBytes networkid) {
		List<Long> r = new LinkedList<Long>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNextSubscribePush");
			s.setBytes(1, getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DataBaseList<LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	@Override
	public LocalSubscribe getSubscription(long id) {
		LocalSubscribe r = null;
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getSubscription1");
			s.setLong(1, id);
			ResultSet rs = s.executeQuery();
			if (rs.next())
				r = getLocalSubscribeRS(rs);
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public LocalSubscribe getSubscription(BBytes networkid, BBytes peerid) {
		LocalSubscribe r = null;
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getSubscription0");
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			if (rs.next())
				r = getLocalSubscribeRS(rs);
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public List<LocalSubscribe> getOrderedMostSubsLastDate(BBytes netid, Date lastdate) {
		List<Long> r = new LinkedList<Long>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedMostSubsLastDate");
			s.setBytes(1, getBytes(netid));
			s.setTimestamp(2, getSqlDate(lastdate));
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rs.getLong("ID"));
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new DataBaseList<LocalSubscribe>(r, new DataBaseGetLocalSubscription(this));
	}

	@Override
	public List<BBytes> getAllPublicNetworks() {
		List<BBytes> r = new LinkedList<BBytes>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getAllPublicNetworks");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public FileReference getFileReference(long id) {
		FileReference fr = null;
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getFilesReference");
			s.setLong(1, id);
			ResultSet rs = s.executeQuery();
			if (rs.next()) {
				fr = getFileReferenceRS(rs);
			}
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fr;
	}

}
