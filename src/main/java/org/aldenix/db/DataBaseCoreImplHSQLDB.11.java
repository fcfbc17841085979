/*
 * Stores and loads peer posts in an HSQLDB database through pooled JDBC connections. saveLocalPost
 * first writes the post's message or template into its own table, unless it already carries a row
 * id. It then upserts the LOCALPOST row keyed on DIGEST, pointing to that row through MESSAGETYPE
 * and MESSAGEID, and finally hands the post to the Lucene indexer. getPosts selects LOCALPOST rows
 * by peer, network and post-number range and rebuilds each post, loading its message or template
 * by id. Every method borrows a connection from Pool and gives it back through release in a
 * finally block, and it prints SQL errors instead of throwing them.
 */
package org.aldenix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.Post;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.security.SignedDigest;
import org.aldenix.utilities.BBytes;

// HSQLDB implementation of the core database of this app.
// Saved posts are also handed to the Lucene indexer for text search.

public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface  {

	/**
	 * Written to LOCALPOST.MESSAGETYPE on save and compared on load to decide whether MESSAGEID
	 * points into POSTMESSAGE (0) or POSTTEMPLATE (1).
	 */
	public static int MESSAGE_POST_TYPE = 0;
	public static int MESSAGE_TEMPLATE_TYPE = 1;

	/**
	 * Upper bound on the rows one getPosts query returns; it is appended to the SQL text as the
	 * LIMIT value.
	 */
	public static int LIMIT_ALL_QUERIES = 10000;
	
	/**
	 * Source of JDBC connections; each borrowed connection must be handed back through release,
	 * which calls Pool.done.
	 */
	private ConnectionPoolHSQLDB Pool;
	/**
	 * Receives each post after its LOCALPOST row is written, so text search follows the stored
	 * data.
	 */
	private DataBaseLuceneIndexer Indexer;

	/**
	 * A PostMessage that remembers its POSTMESSAGE row id, so saveLocalPost can link to the
	 * existing row instead of inserting a copy. It is an inner class and needs an enclosing
	 * DataBaseCoreImplHSQLDB instance to be created.
	 */
	public class PostMessageExt extends PostMessage {

		/**
		 * Primary key of the POSTMESSAGE row this message came from.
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
	 * A PostTemplate that remembers its POSTTEMPLATE row id; getPostTemplate returns this type, so
	 * a loaded post saved again reuses its template row.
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
	 * Returns posts signed by peerid on network netid whose POSTNUMBER lies in the inclusive range
	 * fromnum..tonum, capped at LIMIT_ALL_QUERIES rows. For example, fromnum 5 and tonum 7 yield
	 * posts 5, 6 and 7 if they are stored. The query has no ORDER BY, so the database decides the
	 * order. On a failure the method returns the rows collected so far, never null.
	 */
	@Override
	public List<Post> getPosts(BBytes peerid, BBytes netid, long fromnum, long tonum) {
		
		// Created before the try so the catch path can still return it.
		List<Post> r = new LinkedList<Post>();
		Connection Con = null;
		PreparedStatement s = null;
		
		try {
			Con = Pool.getCon();
			// The column list must match the names getLocalPostFromRS reads.
			s = Con.prepareStatement(
					
					new StringBuilder(
							"SELECT "
							+ "LOCALDATE           "
							+ ",CREATOR             "
							+ ",PUSHREQUESTED       "
							+ ",RECEIVEDFROMPEER    "
							+ ",PEERRANK            "
							+ ",LOCALFILE           "
							+ ",NETWORKID           "
							+ ",MESSAGETYPE         "
							+ ",MESSAGEID           "
							+ ",FILEREFERENCEDIGEST "
							+ ",POSTERHASFILE       "
							+ ",POSTNUMBER          "
							+ ",DIGEST              "
							+ ",SEERIDENTIFIER      "
							+ ",SIGNATURE           "
							+ ",RDATE                "

							+ "FROM LOCALPOST WHERE SEERIDENTIFIER = ? AND NETWORKID = ? AND POSTNUMBER >= ? AND POSTNUMBER <= ? LIMIT ").append(LIMIT_ALL_QUERIES).toString());
			// BBytes values are bound as raw bytes, so matching is byte-for-byte against
			// SEERIDENTIFIER and NETWORKID.
			s.setBytes(1, getBytes(peerid));
			s.setBytes(2, getBytes(netid));
			s.setLong(3, fromnum);
			s.setLong(4, tonum);
			
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				// Each row is turned into a LocalPost and only its inner Post is kept;
				// getLocalPostFromRS may open further connections to load the message.
				r.add(getLocalPostFromRS(rs).getPost());
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the statement also closes its ResultSet under JDBC, so rs needs no close of
			// its own.
			release(Con, s);
		}
		return r;
	}

	/**
	 * Persists a LocalPost in up to two steps on one connection: first its message or template
	 * row, then an upsert of the LOCALPOST row matched on DIGEST. Saving the same post twice
	 * updates its row instead of duplicating it. A plain message or template without an id is
	 * inserted again on every save, though. Errors are printed and swallowed, and the indexer is
	 * reached only if the upsert succeeded.
	 */
	@Override
	public void saveLocalPost(LocalPost p) {
		Connection Con = null;
		PreparedStatement s = null;
		
		try {
			// Stays null when the message is null or of any type the branches below do not handle;
			// the upsert then stores a NULL MESSAGEID with type 0.
			Long messagekey = null;
			int messagetype = MESSAGE_POST_TYPE;

			Con = Pool.getCon();
			
			// Save the message

			if (p.getPost().getMessage() instanceof PostMessageExt) {
			
				PostMessageExt pe = (PostMessageExt) p.getPost().getMessage();
				messagekey = pe.getId();
				messagetype = MESSAGE_POST_TYPE;

			} else if (p.getPost().getMessage() instanceof PostMessage) {
				
				PostMessage pm = (PostMessage) p.getPost().getMessage();

				// ID is given as NULL so the database generates it; RETURN_GENERATED_KEYS lets the
				// code read that key back as messagekey.
				s = Con.prepareStatement(
						"INSERT INTO POSTMESSAGE (ID            "
						+ ",REF0          "
						+ ",REF1          "
						+ ",REF2          "
								+ ",USETEMPLATE   "		
						+ ",BOOL0         "
						+ ",BOOL1         "
						+ ",BOOL2         "
						+ ",BOOL3         "
						+ ",BOOL4         "
						+ ",BOOL5         "
						+ ",BOOL6         "
						+ ",BOOL7         "
						+ ",BOOL8         "
						+ ",BOOL9         "
						+ ",NUM0          "
						+ ",NUM1          "
						+ ",NUM2          "
						+ ",NUM3          "
						+ ",NUM4          "
						+ ",NUM5          "
						+ ",NUM6          "
						+ ",NUM7          "
						+ ",NUM8          "
						+ ",NUM9          "
						+ ",DOUBLE0       "
						+ ",DOUBLE1       "
						+ ",DOUBLE2       "
						+ ",DOUBLE3       "
						+ ",DOUBLE4       "
						+ ",DOUBLE5       "
						+ ",DOUBLE6       "
						+ ",DOUBLE7       "
						+ ",DOUBLE8       "
						+ ",DOUBLE9       "
						+ ",STRING0       "
						+ ",STRING1       "
						+ ",STRING2       "
						+ ",STRING3       "
						+ ",STRING4       "
						+ ",STRING5       "
						+ ",STRING6       "
						+ ",STRING7       "
						+ ",SUBJECT       "
						+ ",FILENAME      "
						+ ",COMMENT        "
						+ ") VALUES ("
						+ " NULL, "
						+ "?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?  "
						+ ",?   "
						+ ")", Statement.RETURN_GENERATED_KEYS);
				// Parameter N is the Nth column after ID: 3 REF, USETEMPLATE, 10 BOOL, 10 NUM, 10
				// DOUBLE, 8 STRING, then SUBJECT, FILENAME and COMMENT, 45 in all. Adding a column
				// means shifting every later index.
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
				// If the driver returns no key row, messagekey stays null and the post is stored
				// without a message link.
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()) {
					messagekey = rs.getLong(1);
				}
				// Closed here because s is reused for the LOCALPOST statement below.
				s.close();
				messagetype = MESSAGE_POST_TYPE;

			}	else if (p.getPost().getMessage() instanceof PostTemplateExt) {

				PostTemplateExt pe = (PostTemplateExt) p.getPost().getMessage();
				messagekey = pe.getId();
				messagetype = MESSAGE_TEMPLATE_TYPE;
			
			} else if (p.getPost().getMessage() instanceof PostTemplate) {
				
				PostTemplate pt = (PostTemplate) p.getPost().getMessage();

				// Unlike POSTMESSAGE, every slot here is bound with setString, so a template holds
				// its BOOL, NUM and DOUBLE entries as text.
				s = Con.prepareStatement(
						"INSERT INTO POSTTEMPLATE (ID            " 
								+ "\t\t ,TEMPLATENAME        "
								+ ", TEMPLATEDESCRIPTION "
								+ ", REF0                "
								+ ", REF1                "
								+ ", REF2                "
								+ ", BOOL0               "
								+ ", BOOL1               "
								+ ", BOOL2               "
								+ ", BOOL3               "
								+ ", BOOL4               "
								+ ", BOOL5               "
								+ ", BOOL6               "
								+ ", BOOL7               "
								+ ", BOOL8               "
								+ ", BOOL9               "
								+ ", NUM0                "
								+ ", NUM1                "
								+ ", NUM2                "
								+ ", NUM3                "
								+ ", NUM4                "
								+ ", NUM5                "
								+ ", NUM6                "
								+ ", NUM7                "
								+ ", NUM8                "
								+ ", NUM9                "
								+ ", DOUBLE0             "
								+ ", DOUBLE1             "
								+ ", DOUBLE2             "
								+ ", DOUBLE3             "
								+ ", DOUBLE4             "
								+ ", DOUBLE5             "
								+ ", DOUBLE6             "
								+ ", DOUBLE7             "
								+ ", DOUBLE8             "
								+ ", DOUBLE9             "
								+ ", STRING0             "
								+ ", STRING1             "
								+ ", STRING2             "
								+ ", STRING3             "
								+ ", STRING4             "
								+ ", STRING5             "
								+ ", STRING6             "
								+ ", STRING7               "
								+ ") VALUES ("
								+ " NULL, "
								+ "? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ? "
								+ ", ?   "
								+ ")", Statement.RETURN_GENERATED_KEYS);
				// Parameter N is the Nth column after ID: name, description, 3 REF, 10 BOOL, 10
				// NUM, 10 DOUBLE, 8 STRING, 43 in all.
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
				// Same key handling as the message branch: with no generated row, messagekey stays
				// null.
				ResultSet rs = s.getGeneratedKeys();
				if (rs.next()) {
					messagekey = rs.getLong(1);
				}
				s.close();
				messagetype = MESSAGE_TEMPLATE_TYPE;
			}

			// And now.. the Post itself
			s = Con.prepareStatement("MERGE INTO LOCALPOST USING ( VALUES "
					+ "CAST(? AS DATETIME       ), "
					+ "CAST(? AS VARCHAR(1024)  ), "
					+ "CAST(? AS BOOLEAN        ), "
					+ "CAST(? AS VARBINARY(256) ), "
					+ "CAST(? AS BIGINT         ), "
					+ "CAST(? AS VARCHAR(1024)  ), "
					+ "CAST(? AS VARBINARY(256) ), "
					+ "CAST(? AS INT            ), "
					+ "CAST(? AS BIGINT         ), "
					+ "CAST(? AS VARBINARY(256) ), "
					+ "CAST(? AS BOOLEAN        ), "
					+ "CAST(? AS BIGINT         ), "
					+ "CAST(? AS VARBINARY(256) ), "
					+ "CAST(? AS VARBINARY(256) ), "
					+ "CAST(? AS VARBINARY(256) ), "
					+ "CAST(? AS DATETIME       )" 
					+ "  ) AS I( "
					+ "LOCALDATE           , "
					+ "CREATOR             , "
					+ "PUSHREQUESTED       , "
					+ "RECEIVEDFROMPEER    , "
					+ "PEERRANK            , "
					+ "LOCALFILE           , "
					+ "NETWORKID           , "
					+ "MESSAGETYPE         , "
					+ "MESSAGEID           , "
					+ "FILEREFERENCEDIGEST , "
					+ "POSTERHASFILE       , "
					+ "POSTNUMBER          , "
					+ "DIGEST              , "
					+ "SEERIDENTIFIER      , "
					+ "SIGNATURE           , "
					+ "RDATE                 "
					+ ") ON ( LOCALPOST.DIGEST=I.DIGEST ) WHEN MATCHED THEN UPDATE SET "
					+ "LOCALPOST.LOCALDATE           = I.LOCALDATE           , "
					+ "LOCALPOST.CREATOR             = I.CREATOR             , "
					+ "LOCALPOST.PUSHREQUESTED       = I.PUSHREQUESTED       , "
					+ "LOCALPOST.RECEIVEDFROMPEER    = I.RECEIVEDFROMPEER    , "
					+ "LOCALPOST.PEERRANK            = I.PEERRANK            , "
					+ "LOCALPOST.LOCALFILE           = I.LOCALFILE           , "
					+ "LOCALPOST.NETWORKID           = I.NETWORKID           , "
					+ "LOCALPOST.MESSAGETYPE         = I.MESSAGETYPE         , "
					+ "LOCALPOST.MESSAGEID           = I.MESSAGEID           , "
					+ "LOCALPOST.FILEREFERENCEDIGEST = I.FILEREFERENCEDIGEST , "
					+ "LOCALPOST.POSTERHASFILE       = I.POSTERHASFILE       , "
					+ "LOCALPOST.POSTNUMBER          = I.POSTNUMBER          , "
					+ "LOCALPOST.DIGEST              = I.DIGEST              , "
					+ "LOCALPOST.SEERIDENTIFIER      = I.SEERIDENTIFIER      , "
					+ "LOCALPOST.SIGNATURE           = I.SIGNATURE           , "
					+ "LOCALPOST.RDATE               = I.RDATE                 "
					+ "WHEN NOT MATCHED THEN INSERT ("
					+ "LOCALDATE           , "
					+ "CREATOR             , "
					+ "PUSHREQUESTED       , "
					+ "RECEIVEDFROMPEER    , "
					+ "PEERRANK            , "
					+ "LOCALFILE           , "
					+ "NETWORKID           , "
					+ "MESSAGETYPE         , "
					+ "MESSAGEID           , "
					+ "FILEREFERENCEDIGEST , "
					+ "POSTERHASFILE       , "
					+ "POSTNUMBER          , "
					+ "DIGEST              , "
					+ "SEERIDENTIFIER      , "
					+ "SIGNATURE           , "
					+ "RDATE                 "
					+ ") VALUES ( "
					+ "I.LOCALDATE           , "
					+ "I.CREATOR             , "
					+ "I.PUSHREQUESTED       , "
					+ "I.RECEIVEDFROMPEER    , "
					+ "I.PEERRANK            , "
					+ "I.LOCALFILE           , "
					+ "I.NETWORKID           , "
					+ "I.MESSAGETYPE         , "
					+ "I.MESSAGEID           , "
					+ "I.FILEREFERENCEDIGEST , "
					+ "I.POSTERHASFILE       , "
					+ "I.POSTNUMBER          , "
					+ "I.DIGEST              , "
					+ "I.SEERIDENTIFIER      , "
					+ "I.SIGNATURE           , "
					+ "I.RDATE                 "
					+ ")"
					);
			// Binding order must follow the sixteen aliases of I, from LOCALDATE at 1 to RDATE at
			// 16.
			s.setTimestamp(1, getSqlDate(p.getLocalDate()));
			s.setString(2, p.getCreator());
			s.setBoolean(3, p.isPushRequested());
			s.setBytes(4, getBytes(p.getReceivedFromPeer()));
			s.setLong(5, p.getPeerRank());
			s.setString(6, getFileString(p.getLocalFile()));
			s.setBytes(7, getBytes(p.getPost().getNetworkId()));
			s.setInt(8, messagetype);
			// No stored message: MESSAGEID is NULL
			if (messagekey == null) {
				s.setNull(9, Types.BIGINT);
			} else {
				// Auto-unboxing is safe here only because the null case was handled above.
				s.setLong(9, messagekey);
			}
			s.setBytes(10, getBytes(p.getPost().getFileReferenceDigest()));
			s.setBoolean(11, p.getPost().isPosterHasFile());
			s.setLong(12, p.getPost().getPostNumber());
			// DIGEST, SEERIDENTIFIER and SIGNATURE all come from the post's SignedDigest, so a
			// post without one makes this line fail and the save is skipped.
			s.setBytes(13, getBytes(p.getPost().getSignedDigest().getDigest()));
			s.setBytes(14, getBytes(p.getPost().getSignedDigest().getPeerIdentifier()));
			s.setBytes(15, getBytes(p.getPost().getSignedDigest().getSignature()));
			// RDATE
			if (p.getPost().getRDate()== null) {
				// A missing RDATE is stored as SQL NULL; rsDate is used to read it back on load.
				s.setNull(16, Types.TIMESTAMP);
			} else {
				s.setTimestamp(16, getSqlDate(p.getPost().getRDate()));
			}
			s.executeUpdate();
			// The connection goes back to the pool before indexing starts. Con is nulled so the
			// finally block does not hand it back a second time.
			release(Con, s);
			Con = null;
			
			// now update the index
			Indexer.indexPost(p, true);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also runs on the failure paths, returning the connection still held and closing the
			// statement last used.
			release(Con, s);
		}
	}

	/**
	 * Builds a LocalPost from the current row without moving the cursor, wiring together
	 * LocalPost, Post and SignedDigest. It loads the linked message or template by id, and
	 * getPostTemplate borrows its own pool connection while the caller still holds one.
	 */
	private LocalPost getLocalPostFromRS(ResultSet rs) throws SQLException {

		Post p = new Post();
		LocalPost lp = new LocalPost();
		SignedDigest sg = new SignedDigest();
		p.setSignedDigest(sg);
		lp.setPost(p);
		lp.setLocalDate(rsDate(rs, "LOCALDATE"));
		lp.setCreator(rs.getString("CREATOR"));
		lp.setPushRequested(rs.getBoolean("PUSHREQUESTED"));
		lp.setReceivedFromPeer(rsBBytes(rs, "RECEIVEDFROMPEER"));
		lp.setPeerRank(rs.getLong("PEERRANK"));
		lp.setLocalFile(rsFile(rs, "LOCALFILE"));
		p.setNetworkId(rsBBytes(rs, "NETWORKID"));
		// Any other MESSAGETYPE value leaves the post without a message.
		int type = rs.getInt("MESSAGETYPE");
		// JDBC getLong returns 0 for SQL NULL, so a post stored without a message link has mid 0
		// and skips both lookups; a real row id of 0 would be skipped the same way.
		long mid = rs.getLong("MESSAGEID");
		if (mid != 0) {
			if (type == MESSAGE_POST_TYPE) {
				PostMessage pm = this.getPostMessage(mid);
				p.setMessage(pm);
			}
			if (type == MESSAGE_TEMPLATE_TYPE) {
				PostTemplate pt= this.getPostTemplate(mid);
				p.setMessage(pt);
			}
		}
		// An absent FILEREFERENCEDIGEST or RDATE is read through rsBBytes and rsDate, so the
		// conversion of NULL is decided there.
		p.setFileReferenceDigest(rsBBytes(rs, "FILEREFERENCEDIGEST"));
		p.setPosterHasFile(rs.getBoolean("POSTERHASFILE"));
		p.setPostNumber(rs.getLong("POSTNUMBER"));
		p.setRDate(rsDate(rs, "RDATE"));
		sg.setDigest(rsBBytes(rs, "DIGEST"));
		sg.setPeerIdentifier(rsBBytes(rs, "SEERIDENTIFIER"));
		sg.setSignature(rsBBytes(rs, "SIGNATURE"));
		return lp;
	}
	
	/**
	 * Loads one POSTTEMPLATE row by primary key and returns it as a PostTemplateExt carrying that
	 * id. It returns null when no row matches or when the query fails, so callers get a post
	 * without a message in either case.
	 */
	private PostTemplate getPostTemplate(long id) {
		Connection Con = null;
		PreparedStatement s = null;

		try {
			Con = Pool.getCon();
			s = Con.prepareStatement("SELECT "
					+ "ID                  "
					+ ", TEMPLATENAME        "
					+ ", TEMPLATEDESCRIPTION "
					+ ", REF0                "
					+ ", REF1                "
					+ ", REF2                "
					+ ", BOOL0               "
					+ ", BOOL1               "
					+ ", BOOL2               "
					+ ", BOOL3               "
					+ ", BOOL4               "
					+ ", BOOL5               "
					+ ", BOOL6               "
					+ ", BOOL7               "
					+ ", BOOL8               "
					+ ", BOOL9               "
					+ ", NUM0                "
					+ ", NUM1                "
					+ ", NUM2                "
					+ ", NUM3                "
					+ ", NUM4                "
					+ ", NUM5                "
					+ ", NUM6                "
					+ ", NUM7                "
					+ ", NUM8                "
					+ ", NUM9                "
					+ ", DOUBLE0             "
					+ ", DOUBLE1             "
					+ ", DOUBLE2             "
					+ ", DOUBLE3             "
					+ ", DOUBLE4             "
					+ ", DOUBLE5             "
					+ ", DOUBLE6             "
					+ ", DOUBLE7             "
					+ ", DOUBLE8             "
					+ ", DOUBLE9             "
					+ ", STRING0             "
					+ ", STRING1             "
					+ ", STRING2             "
					+ ", STRING3             "
					+ ", STRING4             "
					+ ", STRING5             "
					+ ", STRING6             "
					+ ", STRING7               "
					+ "FROM POSTTEMPLATE "
					+ "WHERE ID = ?"
					);
			// ID is the primary key, so at most one row is read and any extra rows are ignored.
			s.setLong(1, id);
			ResultSet rs = s.executeQuery();
			PostTemplateExt pt = null;
			if (rs.next()) {
				pt = new PostTemplateExt();
				// Keeping the id lets saveLocalPost take the PostTemplateExt branch and link to
				// this row again rather than insert a copy.
				pt.setId(rs.getLong("ID"));
				pt.setTemplateName(rs.getString("TEMPLATENAME"));
				pt.setTemplateDescription(rs.getString("TEMPLATEDESCRIPTION"));
				pt.setRef0(rs.getString("REF0"));
				pt.setRef1(rs.getString("REF1"));
				pt.setRef2(rs.getString("REF2"));			
				pt.setBool0(rs.getString("BOOL0"));
				pt.setBool1(rs.getString("BOOL1"));
				pt.setBool2(rs.getString("BOOL2"));
				pt.setBool3(rs.getString("BOOL3"));
				pt.setBool4(rs.getString("BOOL4"));
				pt.setBool5(rs.getString("BOOL5"));
				pt.setBool6(rs.getString("BOOL6"));
				pt.setBool7(rs.getString("BOOL7"));
				pt.setBool8(rs.getString("BOOL8"));
				pt.setBool9(rs.getString("BOOL9"));
				pt.setNum0(rs.getString("NUM0"));
				pt.setNum1(rs.getString("NUM1"));
				pt.setNum2(rs.getString("NUM2"));
				pt.setNum3(rs.getString("NUM3"));
				pt.setNum4(rs.getString("NUM4"));
				pt.setNum5(rs.getString("NUM5"));
				pt.setNum6(rs.getString("NUM6"));
				pt.setNum7(rs.getString("NUM7"));
				pt.setNum8(rs.getString("NUM8"));
				pt.setNum9(rs.getString("NUM9"));
				pt.setDouble0(rs.getString("DOUBLE0"));
				pt.setDouble1(rs.getString("DOUBLE1"));
				pt.setDouble2(rs.getString("DOUBLE2"));
				pt.setDouble3(rs.getString("DOUBLE3"));
				pt.setDouble4(rs.getString("DOUBLE4"));
				pt.setDouble5(rs.getString("DOUBLE5"));
				pt.setDouble6(rs.getString("DOUBLE6"));
				pt.setDouble7(rs.getString("DOUBLE7"));
				pt.setDouble8(rs.getString("DOUBLE8"));
				pt.setDouble9(rs.getString("DOUBLE9"));
				pt.setString0(rs.getString("STRING0"));
				pt.setString1(rs.getString("STRING1"));
				pt.setString2(rs.getString("STRING2"));
				pt.setString3(rs.getString("STRING3"));
				pt.setString4(rs.getString("STRING4"));
				pt.setString5(rs.getString("STRING5"));
				pt.setString6(rs.getString("STRING6"));
				pt.setString7(rs.getString("STRING7"));
				// Returning from inside the try still runs the finally block, so the connection
				// goes back to the pool.
				return pt;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(Con, s);
		}
		return null;
	}

	/**
	 * Closes the statement, then returns the connection to the pool, each in its own try so a
	 * failed close still lets the connection be returned. Null arguments are skipped, which lets
	 * callers pass whatever they had acquired before an error.
	 */
	private void release(Connection Con, Statement s) {
		if (s != null) {
			try {
				s.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (Con != null) {
			try {
				Pool.done(Con);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
}
