package org.aldenix.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalNetworkAuthorization;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.LocalSubscribe;
import org.aldenix.db.so.LocalSubscribeID;
import org.aldenix.db.so.Network;
import org.aldenix.db.so.NetworkAuthHoles;
import org.aldenix.db.so.NetworkAuthorization;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostHoles;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.PublicPost;
import org.aldenix.db.so.Subscribe;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

public class DataBaseCoreImplH2 implements DataBaseCoreInterface {

	/**
	 * Stored with each post as the message type. The values must stay stable, or rows already
	 * written will be read as the wrong kind.
	 */
	public static int MESSAGE_POST_TYPE = 0;
	public static int MESSAGE_TEMPLATE_TYPE = 1;

	private DataBaseLuceneIndexer Indexer;
	private ConnectionPool Pool;

	/**
	 * A message read from the database carries its row id. saveLocalPost uses that id instead of
	 * inserting the message again.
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
	 * Same as PostMessageExt: the id marks a template as already stored, so saveLocalPost links to
	 * it by key.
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

	public class PostHolesExt extends PostHoles {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
	}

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
	 * Returns the LocalSubscribeID subtype so the caller keeps the row ID. Rows from other tables
	 * are not handled here.
	 */
	private LocalSubscribe getLocalSubscribeRS(ResultSet rs) throws SQLException {
		Subscribe sub = new Subscribe();
		LocalSubscribeID la = new LocalSubscribeID();
		SignedDigest sg = new SignedDigest();
		la.setID(rs.getLong("ID"));
		la.setSubscription(sub);
		la.setLocalDate(rsDate(rs, "LOCALDATE"));
		la.setMarkedBad(rs.getBoolean("MARKEDBAD"));
		la.setMarkedBadDate(rsDate(rs, "MARKEDMADDATE"));
		la.setNumberOfNewPosts(rs.getLong("NUMBEROFNEWPOSTS"));
		la.setLastNewPost(rsDate(rs, "LASTNEWPOST"));
		la.setRequestPosts(rs.getBoolean("REQUESTPOSTS"));
		la.setRequestPostsTime(rsDate(rs, "REQUESTPOSTSTIME"));
		la.setRequestPostsPriority(rs.getLong("REQUESTPOSTSPRIORITY"));
		la.setRequestPostsDispatched(rs.getBoolean("REQUESTPOSTSDISPATCHED"));
		la.setRequestPostsDispatchedTime(rsDate(rs, "REQUESTPOSTSDISPATCHEDTIME"));
		la.setLastPostNumber(rs.getLong("LASTPOSTNUMBER"));
		la.setNumberOfNewSubs(rs.getLong("NUMBEROFNEWSUBS"));
		la.setLastNewSubs(rsDate(rs, "LASTNEWSUB"));
		la.setRequestSubs(rs.getBoolean("REQUESTSUB"));
		la.setRequestSubsTime(rsDate(rs, "REQUESTSUBTIME"));
		la.setRequestSubsPriority(rs.getLong("REQUESTSUBPRIORITY"));
		la.setRequestSubsDispatched(rs.getBoolean("REQUESTSUBDISPATCHED"));
		la.setRequestSubsDispatchedTime(rsDate(rs, "REQUESTSUBDISPATCHEDTIME"));
		la.setNumberOfFiles(rs.getLong("NUMBEROFFILES"));
		la.setLastNewFile(rsDate(rs, "LASTNEWFILE"));
		la.setPeerRank(rs.getLong("PEERRANK"));
		la.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
		la.setReceivedFromPeer(rsBBytes(rs, "RECEIVEDFROMPEER"));
		la.setNetworkName(rs.getString("NETWORKTITLE"));
		la.setCreator(rs.getString("PEERNICKSIG"));
		// sg is attached before its fields are set. This works because the Subscribe holds the
		// same SignedDigest instance that is filled in below.
		sub.setSignature(sg);
		sub.setSubscribe(rs.getBoolean("SUBSCRIBED"));
		sub.setNetworkID(rsBBytes(rs, "NETWORKID"));
		sub.setRDate(rsDate(rs, "RDATE"));
		sub.setSubNumber(rs.getLong("LASTSUBNUMBER"));
		sg.setDigest(rsBBytes(rs, "DIGEST"));
		sg.setPeerIdentifier(rsBBytes(rs, "SEERIDENTIFIER"));
		sg.setSignature(rsBBytes(rs, "SIGNATURE"));
		return la;
	}

	@Override
	public List<LocalNetworkAuthorization> getOrderedNetworkAuthsRequestedNotDispatched() {
		// On any failure, the rows read so far are returned and null is never returned.
		List<LocalNetworkAuthorization> r = new LinkedList<LocalNetworkAuthorization>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedNetworkAuthsRequestedNotDispatched");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalNetAuthRS(rs));
			}
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public void saveNetworkAuthHoles(NetworkAuthHoles h) {
		try {
			// Only objects read back by getPeerNetworkAuthHoles are NetworkAuthHolesExt and carry
			// a row id. Any other object takes the statement without an id.
			if (!(h instanceof NetworkAuthHolesExt)) {
				ConnectionStatements Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("saveNetworkAuthHoles0");
				s.setBytes(1, getBytes(h.getPeerId()));
				s.setBytes(2, getBytes(h.getNetworkId()));
				s.setLong(3, h.getFirstNumber());
				s.setLong(4, h.getLastNumber());
				s.execute();
				Pool.done(Con);
			} else {
				NetworkAuthHolesExt enh = (NetworkAuthHolesExt) h;
				ConnectionStatements Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("saveNetworkAuthHoles1");
				s.setLong(1, enh.getId());
				s.setBytes(2, getBytes(enh.getPeerId()));
				s.setBytes(3, getBytes(enh.getNetworkId()));
				s.setLong(4, enh.getFirstNumber());
				s.setLong(5, enh.getLastNumber());
				s.execute();
				Pool.done(Con);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteNetworkAuthHoles(NetworkAuthHoles h) {
		// The row id exists only on the Ext subclass, so a plain object fails here before a
		// connection is taken from the pool.
		if (!(h instanceof NetworkAuthHolesExt)) {
			throw new RuntimeException("You can't delete NetworkAuthHoles that aren't saved yet.");
		}
		NetworkAuthHolesExt enh = (NetworkAuthHolesExt) h;
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("deleteNetworkAuthHoles");
			s.setLong(1, enh.getId());
			s.executeUpdate();
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<NetworkAuthHoles> getPeerNetworkAuthHoles(BBytes networkid, BBytes peerid) {
		List<NetworkAuthHoles> r = new LinkedList<NetworkAuthHoles>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPeerNetworkAuthHoles");
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(peerid));

			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				NetworkAuthHolesExt enh = new NetworkAuthHolesExt();
				enh.setId(rs.getLong("ID"));
				enh.setPeerId(rsBBytes(rs, "PEERID"));
				enh.setNetworkId(rsBBytes(rs, "NETWORKID"));
				enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
				enh.setLastNumber(rs.getLong("LASTNUMBER"));
				r.add(enh);
			}
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public List<LocalSubscribe> getOrderedPostsRequestedNotDispatched() {
		// Only the ID column is read. DataBaseList builds LocalSubscribe objects from these IDs
		// through DataBaseGetLocalSubscription. If the query fails, the IDs read so far are still
		// wrapped and returned.
		List<Long> r = new LinkedList<Long>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getOrderedPostsRequestedNotDispatched");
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
	public void savePostHoles(PostHoles ph) {
		try {
			// Same split as saveNetworkAuthHoles: a PostHolesExt from getPostHoles is saved with
			// its row id, and any other PostHoles without one.
			if (!(ph instanceof PostHolesExt)) {
				ConnectionStatements Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("savePostHoles0");
				s.setBytes(1, getBytes(ph.getPeerId()));
				s.setBytes(2, getBytes(ph.getNetworkId()));
				s.setLong(3, ph.getFirstNumber());
				s.setLong(4, ph.getLastNumber());
				s.execute();
				Pool.done(Con);
			} else {
				PostHolesExt enh = (PostHolesExt) ph;
				ConnectionStatements Con = Pool.getCon();
				PreparedStatement s = Con.getStatement("savePostHoles1");
				s.setLong(1, enh.getId());
				s.setBytes(2, getBytes(enh.getPeerId()));
				s.setBytes(3, getBytes(enh.getNetworkId()));
				s.setLong(4, enh.getFirstNumber());
				s.setLong(5, enh.getLastNumber());
				s.execute();
				Pool.done(Con);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deletePostHoles(PostHoles h) {
		// A plain PostHoles has no row id to delete by, so it fails before any connection is
		// taken.
		if (!(h instanceof PostHolesExt)) {
			throw new RuntimeException("You can't delete NetworkHoles that aren't saved yet.");
		}
		PostHolesExt enh = (PostHolesExt) h;
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("deletePostHoles");
			s.setLong(1, enh.getId());
			s.executeUpdate();
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<PostHoles> getPostHoles(BBytes networkid, BBytes peerid) {
		List<PostHoles> r = new LinkedList<PostHoles>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPostHoles");
			// Peer is bound before network here, the reverse of getPeerNetworkAuthHoles. Each
			// order must match the placeholders of its own named statement.
			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(networkid));

			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				PostHolesExt enh = new PostHolesExt();
				enh.setId(rs.getLong("ID"));
				enh.setPeerId(rsBBytes(rs, "PEERID"));
				enh.setNetworkId(rsBBytes(rs, "NETWORKID"));
				enh.setFirstNumber(rs.getLong("FIRSTNUMBER"));
				enh.setLastNumber(rs.getLong("LASTNUMBER"));
				r.add(enh);
			}
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public List<Network> getNetworks(BBytes peerid, long fromnum, long tonum) {
		List<Network> r = new LinkedList<Network>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNetworks");
			s.setBytes(1, getBytes(peerid));
			s.setLong(2, fromnum);
			s.setLong(3, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				// Only the Network part of each local row is returned. The local bookkeeping
				// fields are dropped.
				r.add(getLocalNetworkRS(rs).getNetwork());
			}
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public List<PublicPost> getPublicPosts(BBytes peerid, long fromnum, long tonum) {
		List<PublicPost> r = new LinkedList<PublicPost>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPublicPosts0");
			s.setBytes(1, getBytes(peerid));
			s.setLong(2, fromnum);
			s.setLong(3, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalPublicPostRS(rs).getPublicPost());
			}
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public List<NetworkAuthorization> getNetworkAuthorizations(BBytes peerid, BBytes netid, long fromnum, long tonum) {
		List<NetworkAuthorization> r = new LinkedList<NetworkAuthorization>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getNetworkAuthorizations");

			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(netid));
			s.setLong(3, fromnum);
			s.setLong(4, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getLocalNetAuthRS(rs).getNetworkAuthorization());
			}
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public List<Post> getPosts(BBytes peerid, BBytes netid, long fromnum, long tonum) {
		// Only digests are collected. DataBaseGetPost supplies the Post for each digest, and a
		// failed query still yields a list, possibly empty.
		List<BBytes> r = new LinkedList<>();
		try {
			ConnectionStatements Con = Pool.getCon();
			PreparedStatement s = Con.getStatement("getPosts0");
			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(netid));
			s.setLong(3, fromnum);
			s.setLong(4, tonum);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return new DataBaseList<Post>(r, new DataBaseGetPost(this));

	}

	@Override
	public void saveLocalPost(LocalPost p) {
		try {
			Long messagekey = null;
			int messagetype = MESSAGE_POST_TYPE;

			ConnectionStatements Con = Pool.getCon();
			// The Ext subclasses must be tested before their base classes: a PostMessageExt is
			// also a PostMessage, so the other order would insert an already stored message again.
			// An Ext message reuses its row id and nothing is inserted.
			if (p.getPost().getMessage() instanceof PostMessageExt) {
				PostMessageExt pe = (PostMessageExt) p.getPost().getMessage();
				messagekey = pe.getId();
				messagetype = MESSAGE_POST_TYPE;

			} else if (p.getPost().getMessage() instanceof PostMessage) {
				PostMessage pm = (PostMessage) p.getPost().getMessage();

				// The 45 placeholders are bound in fixed groups: 4 byte refs, 10 booleans, 10
				// longs, 10 doubles, 8 strings, then subject, file name and comment.
				PreparedStatement s = Con.getStatement("saveLocalPost0");

				s.setBytes(1, getBytes(pm.getRef0()));
				s.setBytes(2, getBytes(pm.getRef1()));
				s.setBytes(3, getBytes(pm.getRef2()));
				s.setBytes(4, getBytes(pm.getUseTemplate()));

				s.setBoolean(5, pm.isBool0());
				s.setBoolean(6, pm.isBool1());
				s.setBoolean(7, pm.isBool2());
				s.setBoolean(8, pm.isBool3());
				s.setBoolean(9, pm.isBool4());
				s.setBoolean(10, pm.isBool5());
				s.setBoolean(11, pm.isBool6());
				s.setBoolean(12, pm.isBool7());
				s.setBoolean(13, pm.isBool8());
				s.setBoolean(14, pm.isBool9());

				s.setLong(15, pm.getNum0());
				s.setLong(16, pm.getNum1());
				s.setLong(17, pm.getNum2());
				s.setLong(18, pm.getNum3());
				s.setLong(19, pm.getNum4());
				s.setLong(20, pm.getNum5());
				s.setLong(21, pm.getNum6());
				s.setLong(22, pm.getNum7());
				s.setLong(23, pm.getNum8());
				s.setLong(24, pm.getNum9());

				s.setDouble(25, pm.getDouble0());
				s.setDouble(26, pm.getDouble1());
				s.setDouble(27, pm.getDouble2());
				s.setDouble(28, pm.getDouble3());
				s.setDouble(29, pm.getDouble4());
				s.setDouble(30, pm.getDouble5());
				s.setDouble(31, pm.getDouble6());
				s.setDouble(32, pm.getDouble7());
				s.setDouble(33, pm.getDouble8());
				s.setDouble(34, pm.getDouble9());

				s.setString(35, pm.getString0());
				s.setString(36, pm.getString1());
				s.setString(37, pm.getString2());
				s.setString(38, pm.getString3());
				s.setString(39, pm.getString4());
				s.setString(40, pm.getString5());
				s.setString(41, pm.getString6());
				s.setString(42, pm.getString7());

				s.setString(43, pm.getSubject());
				s.setString(44, pm.getFileName());
				s.setString(45, pm.getComment());

				s.executeUpdate();
				// If the driver returns no generated key, messagekey stays null and the post row
				// gets NULL in column 9.
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()) {
					messagekey = rs.getLong(1);
				}
				messagetype = MESSAGE_POST_TYPE;

			} else if (p.getPost().getMessage() instanceof PostTemplateExt) {
				PostTemplateExt pe = (PostTemplateExt) p.getPost().getMessage();
				messagekey = pe.getId();
				messagetype = MESSAGE_TEMPLATE_TYPE;

			} else if (p.getPost().getMessage() instanceof PostTemplate) {
				PostTemplate pt = (PostTemplate) p.getPost().getMessage();

				// Every template field is stored as a string, including the ones named Bool, Num
				// and Double. Positions 1–43 must match the statement.
				PreparedStatement s = Con.getStatement("saveLocalPost1");

				s.setString(1, pt.getTemplateName());
				s.setString(2, pt.getTemplateDescription());

				s.setString(3, pt.getRef0());
				s.setString(4, pt.getRef1());
				s.setString(5, pt.getRef2());

				s.setString(6, pt.getBool0());
				s.setString(7, pt.getBool1());
				s.setString(8, pt.getBool2());
				s.setString(9, pt.getBool3());
				s.setString(10, pt.getBool4());
				s.setString(11, pt.getBool5());
				s.setString(12, pt.getBool6());
				s.setString(13, pt.getBool7());
				s.setString(14, pt.getBool8());
				s.setString(15, pt.getBool9());

				s.setString(16, pt.getNum0());
				s.setString(17, pt.getNum1());
				s.setString(18, pt.getNum2());
				s.setString(19, pt.getNum3());
				s.setString(20, pt.getNum4());
				s.setString(21, pt.getNum5());
				s.setString(22, pt.getNum6());
				s.setString(23, pt.getNum7());
				s.setString(24, pt.getNum8());
				s.setString(25, pt.getNum9());

				s.setString(26, pt.getDouble0());
				s.setString(27, pt.getDouble1());
				s.setString(28, pt.getDouble2());
				s.setString(29, pt.getDouble3());
				s.setString(30, pt.getDouble4());
				s.setString(31, pt.getDouble5());
				s.setString(32, pt.getDouble6());
				s.setString(33, pt.getDouble7());
				s.setString(34, pt.getDouble8());
				s.setString(35, pt.getDouble9());

				s.setString(36, pt.getString0());
				s.setString(37, pt.getString1());
				s.setString(38, pt.getString2());
				s.setString(39, pt.getString3());
				s.setString(40, pt.getString4());
				s.setString(41, pt.getString5());
				s.setString(42, pt.getString6());
				s.setString(43, pt.getString7());

				s.executeUpdate();
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()) {
					messagekey = rs.getLong(1);
				}
				messagetype = MESSAGE_TEMPLATE_TYPE;
			}

			// If the message matched none of the four branches, messagekey is still null and
			// messagetype is still MESSAGE_POST_TYPE, so the post row is stored with a NULL
			// message key.
			PreparedStatement s = Con.getStatement("saveLocalPost2");

			s.setTimestamp(1, getSqlDate(p.getLocalDate()));
			s.setString(2, p.getCreator());
			s.setBoolean(3, p.isPushRequested());
			s.setBytes(4, getBytes(p.getReceivedFromPeer()));
			s.setLong(5, p.getPeerRank());
			s.setString(6, getFileString(p.getLocalFile()));

			s.setBytes(7, getBytes(p.getPost().getNetworkId()));
			// Together with column 9, this says which kind of message row the key points to:
			// MESSAGE_POST_TYPE for a PostMessage, MESSAGE_TEMPLATE_TYPE for a PostTemplate.
			s.setInt(8, messagetype);
			if (messagekey == null) {
				s.setNull(9, java.sql.Types.BIGINT);
			} else {
				s.setLong(9, messagekey);
			}
			s.setBytes(10, getBytes(p.getPost().getFileReferenceDigest()));
			s.setBoolean(11, p.getPost().isPosterHasFile());
			s.setLong(12, p.getPost().getPostNumber());
			s.setBytes(13, getBytes(p.getPost().getSignedDigest().getDigest()));
			s.setBytes(14, getBytes(p.getPost().getSignedDigest().getPeerIdentifier()));
			s.setBytes(15, getBytes(p.getPost().getSignedDigest().getSignature()));
			// A post without an RDate is stored as SQL NULL rather than a converted timestamp.
			if (p.getPost().getRDate() == null) {
				s.setNull(16, java.sql.Types.TIMESTAMP);
			} else {
				s.setTimestamp(16, getSqlDate(p.getPost().getRDate()));
			}
			s.executeUpdate();
			Pool.done(Con);

			// Indexing runs only after the post row is written, so a failed insert never leaves an
			// index entry for a post that is not in the database.
			Indexer.indexPost(p, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
