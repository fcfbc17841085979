/*
 * Stores and removes saved search queries and local posts in an HSQLDB database, using JDBC
 * connections taken from a pool. A saved query is one SEARCHQUERY row keyed by ID plus rows in
 * seven child tables keyed by SEARCHID. getSearchQuerys rebuilds each query as a SearchQueryExt
 * carrying that ID, and deleteSearchQuery needs such an object to find the rows. Each method takes
 * a connection with Pool.getCon and hands it back with Pool.done after its statements succeed. On
 * an exception the methods print the stack trace and return what they have so far.
 */
package org.aldenix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {

	
	/**
	 * deletePost locks on this object around its index removal, so that removal is serialized with
	 * any other code that locks the same indexer.
	 */
	private DataBaseLuceneIndexer Indexer;
	private ConnectionPoolHSQLDB Pool;
	
	/**
	 * Carries the SEARCHQUERY row ID. getSearchQuerys creates instances of it, and
	 * deleteSearchQuery accepts only instances of it. As a non-static inner class, each instance
	 * is tied to an enclosing DataBaseCoreImplHSQLDB.
	 */
	public class SearchQueryExt extends SearchQuery {
		private long id;

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}
		
	}

	/**
	 * deletePost uses this ID to remove the POSTMESSAGE row. For a plain PostMessage, no
	 * POSTMESSAGE row is deleted.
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
	 * deletePost uses this ID to remove the POSTTEMPLATE row. For a plain PostTemplate, no
	 * POSTTEMPLATE row is deleted.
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



	@Override
	public void deleteSearchQuery(SearchQuery sq) {
		// The seven child tables are cleared first and the SEARCHQUERY row last. No commit or
		// rollback is issued here, so an SQLException partway stops the sequence with the earlier
		// deletes already executed.
		if(sq instanceof SearchQueryExt) {
			SearchQueryExt se = (SearchQueryExt) sq;
			try {
				Connection Con = Pool.getCon();
				PreparedStatement s = Con.prepareStatement("DELETE FROM SEARCHTERMS WHERE SEARCHID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				s = Con.prepareStatement("DELETE FROM ORTRUEBOOLS WHERE SEARCHID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				s = Con.prepareStatement("DELETE FROM ANDTRUEBOOLS WHERE SEARCHID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				s = Con.prepareStatement("DELETE FROM LESSTHAN WHERE SEARCHID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				s = Con.prepareStatement("DELETE FROM GREATERTHAN WHERE SEARCHID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				s = Con.prepareStatement("DELETE FROM DLESSTHAN WHERE SEARCHID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				s = Con.prepareStatement("DELETE FROM DGREATERTHAN WHERE SEARCHID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				s = Con.prepareStatement("DELETE FROM SEARCHQUERY WHERE ID = ?");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s.close();
				Pool.done(Con);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			// A query that is not a SearchQueryExt has no known row ID, so this throws instead of
			// doing nothing.
			throw new RuntimeException("Cannot delete a search query not saved!");
		}
		
	}
	
	
	
	@Override
	public List<SearchQuery> getSearchQuerys(BBytes networkid) {
		List<SearchQuery> r = new LinkedList<SearchQuery>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT "
				+"ID                               , "
				+"QUERYNAME                        , "
				+"MAXRESULTS                       , "
				+"SORTBY                           , "
				+"SORTREVERSE                      , "
				+"ADVANCEDQUERYSTRING              , "
				+"NETWORK                          , "
				+"PEERID                           , "
				+"GENERALTERMS                     , "
				+"TEMPLATE                         , "
				+"REFS0                            , "
				+"REFS1                            , "
				+"REFS2                            , "
				+"USETEMPLATE                      , "
				+"DIRECTREF                        , "
				+"EXCLUDEFILESREFERENCEDBYOTHERS0  , "
				+"INCLUDEFILESWITHREFERENCES0      , "
				+"EXCLUDEFILESREFERENCEDBYOTHERS1  , "
				+"INCLUDEFILESWITHREFERENCES1      , "
				+"EXCLUDEFILESREFERENCEDBYOTHERS2  , "
				+"INCLUDEFILESWITHREFERENCES2      , "
				+"MINPEERRANK                      , "
				+"FROMDATE                         , "
				+"TODATE                           , "
				+"DAYSBACK                         , "
				+"ONLYLOCAL                        , "
				+"HIDEOPENED                         "
				+"FROM SEARCHQUERY WHERE NETWORK = ?");
			s.setBytes(1, getBytes(networkid));
			ResultSet rs = s.executeQuery();
			while(rs.next()) {
				SearchQueryExt sq = new SearchQueryExt();
				sq.setId(rs.getLong("ID"));
				sq.QueryName = rs.getString("QUERYNAME");
				sq.MaxResults = rs.getInt("MAXRESULTS");
				sq.SortBy = rs.getString("SORTBY");
				sq.SortReverse = rs.getBoolean("SORTREVERSE");
				sq.AdvancedQueryString = rs.getString("ADVANCEDQUERYSTRING");
				sq.Network = rsBBytes(rs, "NETWORK");
				sq.PeerId = rsBBytes(rs, "PEERID");
				sq.Generalterms = rs.getString("GENERALTERMS");
				sq.Template = rs.getBoolean("TEMPLATE");
				// getBoolean returns false for SQL NULL, so wasNull is the only way to tell a
				// stored NULL from false. Template is set back to null in that case.
				if(rs.wasNull()) sq.Template = null;
				sq.Refs0 = rsBBytes(rs, "REFS0");
				sq.Refs1 = rsBBytes(rs, "REFS1");
				sq.Refs2 = rsBBytes(rs, "REFS2");
				sq.UseTemplate = rsBBytes(rs, "USETEMPLATE");
				sq.Directref = rsBBytes(rs, "DIRECTREF");
				// These flags have no wasNull check, so a NULL column reads as false.
				sq.Excludefilesreferencedbyothers0 = rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS0");
				sq.Includefileswithreferences0 = rs.getBoolean("INCLUDEFILESWITHREFERENCES0");
				sq.Excludefilesreferencedbyothers1 = rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS1");
				sq.Includefileswithreferences1 = rs.getBoolean("INCLUDEFILESWITHREFERENCES1");
				sq.Excludefilesreferencedbyothers2 = rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS2");
				sq.Includefileswithreferences2 = rs.getBoolean("INCLUDEFILESWITHREFERENCES2");
				sq.Minpeerrank = rs.getLong("MINPEERRANK");
				// The wasNull checks keep a NULL MINPEERRANK or DAYSBACK as null instead of 0.
				if(rs.wasNull()) sq.Minpeerrank = null;
				sq.Fromdate = rsDate(rs, "FROMDATE");
				sq.Todate = rsDate(rs, "TODATE");
				sq.DaysBack = rs.getInt("DAYSBACK");
				if(rs.wasNull()) sq.DaysBack = null;
				sq.HideOpened = rs.getBoolean("HIDEOPENED");
				sq.OnlyLocalFile = rs.getBoolean("ONLYLOCAL");
				// s is reassigned here while rs is still open on the outer statement. From this
				// point the outer statement can be reached only through rs.getStatement().
				s = Con.prepareStatement("SELECT "
					+"SEARCHID       , "
					+"TEMPLATESTRING , "
					+"SEARCHSTRING     "
					+"FROM SEARCHTERMS WHERE SEARCHID = ?");
				s.setLong(1, sq.getId());
				ResultSet rsn = s.executeQuery();
				while(rsn.next()) {
					// Child collections are created only when a row exists, so a query with no
					// search terms keeps Searchterms null, not empty. A repeated TEMPLATESTRING
					// overwrites the earlier value.
					if(sq.Searchterms == null) sq.Searchterms = new HashMap<String,String>();
					String k =  rsn.getString("TEMPLATESTRING");
					String v =  rsn.getString("SEARCHSTRING");
					sq.Searchterms.put(k, v);
				}
				rsn.close();
				s.close();
				s = Con.prepareStatement("SELECT "
					+"SEARCHID       , "
					+"TEMPLATESTRING   "
					+"FROM ORTRUEBOOLS WHERE SEARCHID = ?");
				s.setLong(1, sq.getId());
				rsn = s.executeQuery();
				while(rsn.next()) {
					// The set form drops repeated TEMPLATESTRING values. As with the maps, the set
					// stays null when there are no rows.
					if(sq.Ortruebools == null) sq.Ortruebools =  new HashSet<String>();
					String k =  rsn.getString("TEMPLATESTRING");
					sq.Ortruebools.add(k);
				}
				rsn.close();
				s.close();
				s = Con.prepareStatement("SELECT "
					+"SEARCHID       , "
					+"TEMPLATESTRING   "
					+"FROM ANDTRUEBOOLS WHERE SEARCHID = ?");
				s.setLong(1, sq.getId());
				rsn = s.executeQuery();
				while(rsn.next()) {
					if(sq.Andtruebools == null) sq.Andtruebools =  new HashSet<String>();
					String k =  rsn.getString("TEMPLATESTRING");
					sq.Andtruebools.add(k);
				}
				rsn.close();
				s.close();
				s = Con.prepareStatement("SELECT "
					+"SEARCHID       , "
					+"TEMPLATESTRING , "
					+"NUMVALUE         "
					+"FROM LESSTHAN WHERE SEARCHID = ?");
				s.setLong(1, sq.getId());
				rsn = s.executeQuery();
				while(rsn.next()) {
					// LESSTHAN and GREATERTHAN values are read as long. The DLESSTHAN and
					// DGREATERTHAN loops read the same NUMVALUE column with getDouble.
					if(sq.Lessthan == null) sq.Lessthan =  new HashMap<String,Long>();
					String k =  rsn.getString("TEMPLATESTRING");
					long v =  rsn.getLong("NUMVALUE");
					sq.Lessthan.put(k, v);
				}
				rsn.close();
				s.close();
				s = Con.prepareStatement("SELECT "
					+"SEARCHID       , "
					+"TEMPLATESTRING , "
					+"NUMVALUE         "
					+"FROM GREATERTHAN WHERE SEARCHID = ?");
				s.setLong(1, sq.getId());
				rsn = s.executeQuery();
				while(rsn.next()) {
					if(sq.Greaterthan == null) sq.Greaterthan =  new HashMap<String,Long>();
					String k =  rsn.getString("TEMPLATESTRING");
					long v =  rsn.getLong("NUMVALUE");
					sq.Greaterthan.put(k, v);
				}
				rsn.close();
				s.close();
				s = Con.prepareStatement("SELECT "
					+"SEARCHID       , "
					+"TEMPLATESTRING , "
					+"NUMVALUE         "
					+"FROM DLESSTHAN WHERE SEARCHID = ?");
				s.setLong(1, sq.getId());
				rsn = s.executeQuery();
				while(rsn.next()) {
					if(sq.Dlessthan == null) sq.Dlessthan =  new HashMap<String,Double>();
					String k =  rsn.getString("TEMPLATESTRING");
					double v =  rsn.getDouble("NUMVALUE");
					sq.Dlessthan.put(k, v);
				}
				rsn.close();
				s.close();
				s = Con.prepareStatement("SELECT "
					+"SEARCHID       , "
					+"TEMPLATESTRING , "
					+"NUMVALUE         "
					+"FROM DGREATERTHAN WHERE SEARCHID = ?");
				s.setLong(1, sq.getId());
				rsn = s.executeQuery();
				while(rsn.next()) {
					if(sq.Dgreaterthan == null) sq.Dgreaterthan =  new HashMap<String,Double>();
					String k =  rsn.getString("TEMPLATESTRING");
					double v =  rsn.getDouble("NUMVALUE");
					sq.Dgreaterthan.put(k, v);
				}
				rsn.close();
				s.close();
				r.add(sq);
			}
			// Closing the outer statement also closes rs, because JDBC closes a statement's
			// current result set with it.
			rs.getStatement().close();
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}



	@Override
	public List<BBytes> getAllNetworksForUpgrade() {
		List<BBytes> r = new LinkedList<BBytes>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT DIGEST "
				+"FROM LOCALNETWORK "
				);
			ResultSet rs = s.executeQuery();
			while(rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}

			rs.close();
			s.close();
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}



	@Override
	public List<BBytes> getAllPublicPostsForUpgrade() {
		List<BBytes> r = new LinkedList<BBytes>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT DIGEST "
				+"FROM LOCALPUBLICPOST "
				);
			ResultSet rs = s.executeQuery();
			while(rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}

			rs.close();
			s.close();
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}



	@Override
	public List<BBytes> getAllPostsForUpgrade() {
		List<BBytes> r = new LinkedList<BBytes>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT DIGEST "
				+"FROM LOCALPOST "
				);
			ResultSet rs = s.executeQuery();
			while(rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}

			rs.close();
			s.close();
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}



	@Override
	public List<BBytes> getLocalNetworksFromPeer(BBytes peerid) {
		List<BBytes> r = new LinkedList<BBytes>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT DIGEST "
				+"FROM LOCALNETWORK WHERE SEERIDENTIFIER = ? "
				);
			s.setBytes(1, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while(rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}

			rs.close();
			s.close();
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public List<BBytes> getLocalPublicPostsFromPeer(BBytes peerid) {
		List<BBytes> r = new LinkedList<BBytes>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT DIGEST "
				+"FROM LOCALPUBLICPOST WHERE SEERIDENTIFIER = ? "
				);
			s.setBytes(1, getBytes(peerid));
			ResultSet rs = s.executeQuery();
			while(rs.next()) {
				r.add(rsBBytes(rs, "DIGEST"));
			}

			rs.close();
			s.close();
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}
	
	@Override
	public void deletePost(LocalPost post) {
		try {
			synchronized (Indexer) {
				Indexer.deletePostFromIndex(post);
			}
			Connection Con = Pool.getCon();
			// The two instanceof checks run independently. A message of neither Ext type leaves
			// its POSTMESSAGE or POSTTEMPLATE row in place, and only the LOCALPOST row is removed.
			if(post.getPost().getMessage() != null) {
				if(post.getPost().getMessage() instanceof PostMessageExt) {
					PostMessageExt pm = (PostMessageExt)post.getPost().getMessage();
					PreparedStatement s = Con.prepareStatement("DELETE FROM POSTMESSAGE WHERE ID = ? ");
					s.setLong(1, pm.getId());
					s.execute();
					s.close();
				}
				if(post.getPost().getMessage() instanceof PostTemplateExt) {
					PostTemplateExt pt = (PostTemplateExt)post.getPost().getMessage();
					PreparedStatement s = Con.prepareStatement("DELETE FROM POSTTEMPLATE WHERE ID = ? ");
					s.setLong(1, pt.getId());
					s.execute();
					s.close();
				}
			}
			PreparedStatement s = Con.prepareStatement("DELETE FROM LOCALPOST WHERE DIGEST = ? ");
			// LOCALPOST rows are keyed by the digest inside the post's signed digest, not by a
			// numeric ID.
			s.setBytes(1, getBytes(post.getPost().getSignedDigest().getDigest()));
			s.execute();
			s.close();

			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
