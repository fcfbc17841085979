package org.aldenix.db;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.PostMessage;
import org.aldenix.db.so.PostTemplate;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

/**
 * H2-backed store. Every method borrows a pooled connection and runs named prepared statements on
 * it. It hands the connection back with Pool.done after the last statement. Errors are printed and
 * turned into null, an empty or partial list, or no effect.
 */
public class DataBaseCoreImplH2 implements DataBaseCoreInterface 
{
	//Extension classes with ID
	/*
		Classes you can save, so we need a long id as pk
	*/
	public class SearchQueryExt extends SearchQuery
	{
		/**
		 * Database primary key. A SearchQuery carries one only when it came from getSearchQuerys,
		 * and saveSearchQuery and deleteSearchQuery test for this type to tell a stored row from a
		 * new one.
		 */
		private long id;

		public long getId()
		{
			return id;
		}

		public void setId(long id)
		{
			this.id=id;
		}
	}

	public class PostMessageExt extends PostMessage 
	{
		/**
		 * Row id of a stored message. deletePost deletes the message row by this id only when the
		 * message is of this type.
		 */
		private long id;
		
		public long getId()
		{
			return id;
		}

		public void setId(long id)
		{
			this.id=id;
		}
	}

	public class PostTemplateExt extends PostTemplate
	{
		/**
		 * Same rule as PostMessageExt, used by deletePost with its own statement.
		 */
		private long id;
		
		public long getId()
		{
			return id;
		}

		public void setId(long id)
		{
			this.id=id;
		}
	}

	/**
	 * deletePost holds this object's monitor while it removes a post from the index.
	 */
	private DataBaseLuceneIndexer Indexer;
	private ConnectionPool Pool;

	@Override
	public FileStatus getFileStatus(File f)
	{
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getFileStatus0");
			s.setString(1, getFileString(f));
			ResultSet rs=s.executeQuery();
			FileStatus fils=null;
			// Only the first matching row is read; any further rows are ignored.
			if (rs.next())
			{
				fils=getFileStatusRS(rs);
			}
			Pool.done(Con);
			return fils;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public FileStatus getFileStatus(BBytes networkid, BBytes metafiledig)
	{
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getFileStatus1");
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(metafiledig));
			ResultSet rs=s.executeQuery();
			FileStatus fils=null;
			if (rs.next())
			{
				fils=getFileStatusRS(rs);
			}
			Pool.done(Con);
			return fils;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void deleteFileStatus(FileStatus fs)
	{
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("deleteFileStatus");
			s.setBytes(1, getBytes(fs.getNetworkId()));
			s.setBytes(2, getBytes(fs.getMetaFileDigest()));
			s.executeUpdate();
			Pool.done(Con);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void saveSearchQuery(SearchQuery sq)
	{
		try
		{
			ConnectionStatements Con=Pool.getCon();
			long id=0;
			// A stored query is updated in place under its id. Any other SearchQuery is inserted
			// and takes its id from the generated keys.
			if (sq instanceof SearchQueryExt)
			{
				SearchQueryExt sqe=(SearchQueryExt)sq;
				id=sqe.getId();
				PreparedStatement s=Con.getStatement("saveSearchQuery0");
				// Parameters 1 to 26 must keep the same order in both branches and in both
				// statement texts. Parameter 27 is the id the update matches.
				s.setString(1, sq.QueryName);
				s.setInt(2, sq.MaxResults);
				s.setString(3, sq.SortBy);
				s.setBoolean(4, sq.SortReverse);
				s.setString(5, sq.AdvancedQueryString);
				s.setBytes(6, getBytes(sq.Network));
				s.setBytes(7, getBytes(sq.PeerId));
				s.setString(8, sq.Generalterms);
				// A null Template is written as SQL NULL so that getSearchQuerys can give back
				// null through wasNull.
				if (sq.Template==null)
				{
					s.setNull(9, Types.BOOLEAN);
				}
				else
				{
					s.setBoolean(9, sq.Template);
				}
				s.setBytes(10, getBytes(sq.Refs0));
				s.setBytes(11, getBytes(sq.Refs1));
				s.setBytes(12, getBytes(sq.Refs2));
				s.setBytes(13, getBytes(sq.UseTemplate));
				s.setBytes(14, getBytes(sq.Directref));
				s.setBoolean(15, sq.Excludefilesreferencedbyothers0);
				s.setBoolean(16, sq.Includefileswithreferences0);
				s.setBoolean(17, sq.Excludefilesreferencedbyothers1);
				s.setBoolean(18, sq.Includefileswithreferences1);
				s.setBoolean(19, sq.Excludefilesreferencedbyothers2);
				s.setBoolean(20, sq.Includefileswithreferences2);
				if (sq.Minpeerrank!=null)
				{
					s.setLong(21, sq.Minpeerrank);
				}
				else
				{
					s.setNull(21, Types.INTEGER);
				}
				s.setTimestamp(22, getSqlDate(sq.Fromdate));
				s.setTimestamp(23, getSqlDate(sq.Todate));
				if (sq.DaysBack!=null)
				{
					s.setInt(24, sq.DaysBack);
				}
				else
				{
					s.setNull(24, Types.BIGINT);
				}
				s.setBoolean(25, sq.OnlyLocalFile);
				s.setBoolean(26, sq.HideOpened);
				s.setLong(27, id);
				s.executeUpdate();
			}
			else
			{
				PreparedStatement s=Con.getStatement("saveSearchQuery1");
				s.setString(1, sq.QueryName);
				s.setInt(2, sq.MaxResults);
				s.setString(3, sq.SortBy);
				s.setBoolean(4, sq.SortReverse);
				s.setString(5, sq.AdvancedQueryString);
				s.setBytes(6, getBytes(sq.Network));
				s.setBytes(7, getBytes(sq.PeerId));
				s.setString(8, sq.Generalterms);
				if (sq.Template==null)
				{
					s.setNull(9, Types.BOOLEAN);
				}
				else
				{
					s.setBoolean(9, sq.Template);
				}
				s.setBytes(10, getBytes(sq.Refs0));
				s.setBytes(11, getBytes(sq.Refs1));
				s.setBytes(12, getBytes(sq.Refs2));
				s.setBytes(13, getBytes(sq.UseTemplate));
				s.setBytes(14, getBytes(sq.Directref));
				s.setBoolean(15, sq.Excludefilesreferencedbyothers0);
				s.setBoolean(16, sq.Includefileswithreferences0);
				s.setBoolean(17, sq.Excludefilesreferencedbyothers1);
				s.setBoolean(18, sq.Includefileswithreferences1);
				s.setBoolean(19, sq.Excludefilesreferencedbyothers2);
				s.setBoolean(20, sq.Includefileswithreferences2);
				if (sq.Minpeerrank!=null)
				{
					s.setLong(21, sq.Minpeerrank);
				}
				else
				{
					s.setNull(21, Types.INTEGER);
				}
				s.setTimestamp(22, getSqlDate(sq.Fromdate));
				s.setTimestamp(23, getSqlDate(sq.Todate));
				if (sq.DaysBack!=null)
				{
					s.setInt(24, sq.DaysBack);
				}
				else
				{
					s.setNull(24, Types.BIGINT);
				}
				s.setBoolean(25, sq.OnlyLocalFile);
				s.setBoolean(26, sq.HideOpened);
				s.executeUpdate();
				// If no key comes back, id keeps its starting value 0 and the child rows below are
				// written under 0.
				ResultSet rs=s.getGeneratedKeys();
				if (rs.next())
				{
					id=rs.getLong(1);
				}
			}
			// Each child table is cleared for this id before its rows are written, so a save
			// replaces the stored terms rather than adding to them. A null map or set leaves that
			// table empty for the id.
			PreparedStatement s=Con.getStatement("saveSearchQuery2");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Searchterms!=null)
			{
				for (Map.Entry<String, String> e: sq.Searchterms.entrySet())
				{
					s=Con.getStatement("saveSearchQuery3");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setString(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery4");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Ortruebools!=null)
			{
				for (String k: sq.Ortruebools)
				{
					s=Con.getStatement("saveSearchQuery5");
					s.setLong(1, id);
					s.setString(2, k);
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery6");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Andtruebools!=null)
			{
				for (String k: sq.Andtruebools)
				{
					s=Con.getStatement("saveSearchQuery7");
					s.setLong(1, id);
					s.setString(2, k);
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery8");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Lessthan!=null)
			{
				for (Map.Entry<String, Long> e: sq.Lessthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery9");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setLong(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery10");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Greaterthan!=null)
			{
				for (Map.Entry<String, Long> e: sq.Greaterthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery11");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setLong(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery12");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Dlessthan!=null)
			{
				for (Map.Entry<String, Double> e: sq.Dlessthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery13");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setDouble(3, e.getValue());
					s.executeUpdate();
				}
			}
			s=Con.getStatement("saveSearchQuery14");
			s.setLong(1, id);
			s.executeUpdate();
			if (sq.Dgreaterthan!=null)
			{
				for (Map.Entry<String, Double> e: sq.Dgreaterthan.entrySet())
				{
					s=Con.getStatement("saveSearchQuery15");
					s.setLong(1, id);
					s.setString(2, e.getKey());
					s.setDouble(3, e.getValue());
					s.executeUpdate();
				}
			}
			Pool.done(Con);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void deleteSearchQuery(SearchQuery sq)
	{
		// Only a query read back from the database has an id. Deleting any other kind throws
		// instead of doing nothing.
		if (sq instanceof SearchQueryExt)
		{
			SearchQueryExt se=(SearchQueryExt)sq;
			// Only SQLException is caught here; a RuntimeException from the pool or the statements
			// reaches the caller.
			try
			{
				ConnectionStatements Con=Pool.getCon();
				PreparedStatement s=Con.getStatement("deleteSearchQuery0");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery1");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery2");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery3");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery4");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery5");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery6");
				s.setLong(1, se.getId());
				s.executeUpdate();
				s=Con.getStatement("deleteSearchQuery7");
				s.setLong(1, se.getId());
				s.executeUpdate();
				Pool.done(Con);
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		else 
		{
			throw new RuntimeException("Cannot delete a search query not saved!");
		}
	}

	@Override
	public List<SearchQuery> getSearchQuerys(BBytes networkid)
	{
		List<SearchQuery> r;
		r=new LinkedList<SearchQuery>();
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getSearchQuerys0");
			s.setBytes(1, getBytes(networkid));
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				// One SearchQueryExt per row, carrying the row id so that a later save updates
				// this row instead of inserting a new one.
				SearchQueryExt sq=new SearchQueryExt();
				sq.setId(rs.getLong("ID"));
				sq.QueryName=rs.getString("QUERYNAME");
				sq.MaxResults=rs.getInt("MAXRESULTS");
				sq.SortBy=rs.getString("SORTBY");
				sq.SortReverse=rs.getBoolean("SORTREVERSE");
				sq.AdvancedQueryString=rs.getString("ADVANCEDQUERYSTRING");
				sq.Network=rsBBytes(rs, "NETWORK");
				sq.PeerId=rsBBytes(rs, "PEERID");
				sq.Generalterms=rs.getString("GENERALTERMS");
				// getBoolean gives false for SQL NULL; wasNull restores null so a stored null
				// reads back unchanged.
				sq.Template=rs.getBoolean("TEMPLATE");
				if (rs.wasNull())
				{
					sq.Template=null;
				}
				sq.Refs0=rsBBytes(rs, "REFS0");
				sq.Refs1=rsBBytes(rs, "REFS1");
				sq.Refs2=rsBBytes(rs, "REFS2");
				sq.UseTemplate=rsBBytes(rs, "USETEMPLATE");
				sq.Directref=rsBBytes(rs, "DIRECTREF");
				sq.Excludefilesreferencedbyothers0=rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS0");
				sq.Includefileswithreferences0=rs.getBoolean("INCLUDEFILESWITHREFERENCES0");
				sq.Excludefilesreferencedbyothers1=rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS1");
				sq.Includefileswithreferences1=rs.getBoolean("INCLUDEFILESWITHREFERENCES1");
				sq.Excludefilesreferencedbyothers2=rs.getBoolean("EXCLUDEFILESREFERENCEDBYOTHERS2");
				sq.Includefileswithreferences2=rs.getBoolean("INCLUDEFILESWITHREFERENCES2");
				// Same NULL handling as Template, so an unset Minpeerrank does not come back as 0.
				sq.Minpeerrank=rs.getLong("MINPEERRANK");
				if (rs.wasNull())
				{
					sq.Minpeerrank=null;
				}
				sq.Fromdate=rsDate(rs, "FROMDATE");
				sq.Todate=rsDate(rs, "TODATE");
				// Same NULL handling, so an unset DaysBack does not come back as 0.
				sq.DaysBack=rs.getInt("DAYSBACK");
				if (rs.wasNull())
				{
					sq.DaysBack=null;
				}
				sq.HideOpened=rs.getBoolean("HIDEOPENED");
				sq.OnlyLocalFile=rs.getBoolean("ONLYLOCAL");
				// Child rows are fetched per query while the outer result set is still being read,
				// so they use separate named statements rather than getSearchQuerys0.
				s=Con.getStatement("getSearchQuerys1");
				s.setLong(1, sq.getId());
				ResultSet rsn=s.executeQuery();
				while (rsn.next())
				{
					// Collections are created only on the first child row. A query saved with an
					// empty map or set therefore reads back with null in that field.
					if (sq.Searchterms==null)
					{
						sq.Searchterms=new HashMap<String, String>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					String v=rsn.getString("SEARCHSTRING");
					sq.Searchterms.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys2");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Ortruebools==null)
					{
						sq.Ortruebools=new HashSet<String>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					sq.Ortruebools.add(k);
				}
				s=Con.getStatement("getSearchQuerys3");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Andtruebools==null)
					{
						sq.Andtruebools=new HashSet<String>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					sq.Andtruebools.add(k);
				}
				s=Con.getStatement("getSearchQuerys4");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Lessthan==null)
					{
						sq.Lessthan=new HashMap<String, Long>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					long v=rsn.getLong("NUMVALUE");
					sq.Lessthan.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys5");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Greaterthan==null)
					{
						sq.Greaterthan=new HashMap<String, Long>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					long v=rsn.getLong("NUMVALUE");
					sq.Greaterthan.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys6");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Dlessthan==null)
					{
						sq.Dlessthan=new HashMap<String, Double>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					double v=rsn.getDouble("NUMVALUE");
					sq.Dlessthan.put(k, v);
				}
				s=Con.getStatement("getSearchQuerys7");
				s.setLong(1, sq.getId());
				rsn=s.executeQuery();
				while (rsn.next())
				{
					if (sq.Dgreaterthan==null)
					{
						sq.Dgreaterthan=new HashMap<String, Double>();
					}
					String k=rsn.getString("TEMPLATESTRING");
					double v=rsn.getDouble("NUMVALUE");
					sq.Dgreaterthan.put(k, v);
				}
				r.add(sq);
			}
			Pool.done(Con);
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The list may already hold the queries read before the failure.
			return r;
		}
	}

	@Override
	public List<BBytes> getAllNetworksForUpgrade()
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getAllNetworksForUpgrade");
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				// Each upgrade list is the DIGEST column of every row; it is empty when the query
				// finds none or fails.
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
	}

	@Override
	public List<BBytes> getAllPublicPostsForUpgrade()
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getAllPublicPostsForUpgrade");
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
	}

	@Override
	public List<BBytes> getAllPostsForUpgrade()
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getAllPostsForUpgrade");
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
	}

	@Override
	public List<BBytes> getLocalNetworksFromPeer(BBytes peerid)
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getLocalNetworksFromPeer");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
	}

	@Override
	public List<BBytes> getLocalPublicPostsFromPeer(BBytes peerid)
	{
		List<BBytes> r;
		r=new LinkedList<BBytes>();
		try
		{
			ConnectionStatements Con=Pool.getCon();
			PreparedStatement s=Con.getStatement("getLocalPublicPostsFromPeer");
			s.setBytes(1, getBytes(peerid));
			ResultSet rs=s.executeQuery();
			while (rs.next())
			{
				r.add(rsBBytes(rs, "DIGEST"));
			}
			Pool.done(Con);
			return r;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return r;
		}
	}

	@Override
	public void deletePost(LocalPost post)
	{
		try
		{
			// The index entry is removed before any row is deleted, while holding the Indexer
			// lock.
			synchronized (Indexer)
			{
				Indexer.deletePostFromIndex(post);
			}
			ConnectionStatements Con=Pool.getCon();
			// A message of neither ext type has no id, so no message row is deleted for it. The
			// post row is still removed by its signed digest below.
			if (post.getPost().getMessage()!=null)
			{
				if (post.getPost().getMessage() instanceof PostMessageExt)
				{
					PostMessageExt pm=(PostMessageExt)post.getPost().getMessage();
					PreparedStatement s=Con.getStatement("deletePost0");
					s.setLong(1, pm.getId());
					s.execute();
				}
				if (post.getPost().getMessage() instanceof PostTemplateExt)
				{
					PostTemplateExt pt=(PostTemplateExt)post.getPost().getMessage();
					PreparedStatement s=Con.getStatement("deletePost1");
					s.setLong(1, pt.getId());
					s.execute();
				}
			}
			PreparedStatement s=Con.getStatement("deletePost2");
			s.setBytes(1, getBytes(post.getPost().getSignedDigest().getDigest()));
			s.execute();
			Pool.done(Con);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
