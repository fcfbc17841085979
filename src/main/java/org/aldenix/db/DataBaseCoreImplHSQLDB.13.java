/*
 * Stores and loads file-status records and saves search queries through JDBC, using connections
 * borrowed from the pool held in Pool. Each public method takes a connection with Pool.getCon,
 * binds values to a prepared statement by position, runs it and hands the connection back with
 * Pool.done. Exceptions are printed and swallowed, so callers see null, the rows read so far, or
 * no effect. File-status rows are keyed by network id plus metafile digest: saveFileStatus upserts
 * them and getFileStatusRS maps a result row back. saveSearchQuery writes a parent row and then
 * rebuilds its rows in six child tables, all in one transaction.
 */
package org.aldenix.db;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.aldenix.db.so.FileStatus;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

public class DataBaseCoreImplHSQLDB implements DataBaseCoreInterface {

	private ConnectionPoolHSQLDB Pool;

	/**
	 * Marks a query that already has a SEARCHQUERY row, so saveSearchQuery updates that row by id
	 * instead of inserting a new one; as a non-static inner class it needs an enclosing
	 * DataBaseCoreImplHSQLDB instance to be created.
	 */
	public class SearchQueryExt
	extends	SearchQuery
	{
		/**
		 * Primary key of the SEARCHQUERY row; it is bound as the WHERE ID parameter of the update.
		 */
		private long	id;

		public long getId()	{
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

	}

	/**
	 * Inserts or overwrites the row matching the record's network id and metafile digest, so
	 * saving the same pair twice leaves the second save's values in the row.
	 */
	@Override
	public void saveFileStatus(FileStatus f) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("MERGE INTO FILESTATUS USING ( VALUES CAST(? AS VARBINARY(256) ), CAST(? AS VARCHAR(1024)  ), CAST(? AS VARBINARY(256) ), CAST(? AS BIGINT         ), CAST(? AS VARBINARY(256) ), CAST(? AS VARBINARY(256) ), CAST(? AS BIGINT         ), CAST(? AS VARBINARY(256) ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         ), CAST(? AS BIGINT         ), CAST(? AS BOOLEAN        ), CAST(? AS DATETIME       )  ) AS I ( NETWORKID          , FILE               , METAFILEDIGEST     , METAFILESIZE       , COMPLETEDIGEST     , PEERID             , TOTALFILESIZE      , MASTERPOST         , PRIORITY           , NUMBERPARTS        , NUMBERPENDING      , NUMBERPARTSPRESENT , PIECEPOSTSFOUND    , CORRUPTED          , RDATE                ) ON ( FILESTATUS.METAFILEDIGEST = I.METAFILEDIGEST AND FILESTATUS.NETWORKID      = I.NETWORKID       ) WHEN MATCHED THEN UPDATE SET FILESTATUS.NETWORKID          = I.NETWORKID          , FILESTATUS.FILE               = I.FILE               , FILESTATUS.METAFILEDIGEST     = I.METAFILEDIGEST     , FILESTATUS.METAFILESIZE       = I.METAFILESIZE       , FILESTATUS.COMPLETEDIGEST     = I.COMPLETEDIGEST     , FILESTATUS.PEERID             = I.PEERID             , FILESTATUS.TOTALFILESIZE      = I.TOTALFILESIZE      , FILESTATUS.MASTERPOST         = I.MASTERPOST         , FILESTATUS.PRIORITY           = I.PRIORITY           , FILESTATUS.NUMBERPARTS        = I.NUMBERPARTS        , FILESTATUS.NUMBERPENDING      = I.NUMBERPENDING      , FILESTATUS.NUMBERPARTSPRESENT = I.NUMBERPARTSPRESENT , FILESTATUS.PIECEPOSTSFOUND    = I.PIECEPOSTSFOUND    , FILESTATUS.CORRUPTED          = I.CORRUPTED          , FILESTATUS.RDATE              = I.RDATE                WHEN NOT MATCHED THEN INSERT (NETWORKID          , FILE               , METAFILEDIGEST     , METAFILESIZE       , COMPLETEDIGEST     , PEERID             , TOTALFILESIZE      , MASTERPOST         , PRIORITY           , NUMBERPARTS        , NUMBERPENDING      , NUMBERPARTSPRESENT , PIECEPOSTSFOUND    , CORRUPTED          , RDATE                ) VALUES ( I.NETWORKID          , I.FILE               , I.METAFILEDIGEST     , I.METAFILESIZE       , I.COMPLETEDIGEST     , I.PEERID             , I.TOTALFILESIZE      , I.MASTERPOST         , I.PRIORITY           , I.NUMBERPARTS        , I.NUMBERPENDING      , I.NUMBERPARTSPRESENT , I.PIECEPOSTSFOUND    , I.CORRUPTED          , I.RDATE                )");
			s.setBytes(1, getBytes(f.getNetworkId()));
			s.setString(2,getFileString(f.getFile()));
			s.setBytes(3,getBytes(f.getMetaFileDigest()));
			s.setLong(4,f.getMetaFileSize());
			s.setBytes(5,getBytes(f.getCompleteDigest()));
			s.setBytes(6,getBytes(f.getPeerId()));
			s.setLong(7,f.getTotalFileSize());
			s.setBytes(8,getBytes(f.getMasterPost()));
			s.setLong(9,f.getPriority());
			s.setLong(10,f.getNumberParts());
			s.setLong(11,f.getNumberPending());
			s.setLong(12,f.getNumberPartsPresent());
			s.setLong(13,f.getPiecePostsFound());
			s.setBoolean(14, f.isCorrupted());
			// A missing request date is bound as a typed SQL NULL instead of being handed to
			// getSqlDate.
			if (f.getRequestDate() == null ) s.setNull(15, java.sql.Types.TIMESTAMP);
			else s.setTimestamp(15,getSqlDate(f.getRequestDate()));
			s.executeUpdate();
			s.close();
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads columns by name from the row the cursor is on and does not move the cursor, so every
	 * SELECT feeding it must return all 15 named columns.
	 */
	private FileStatus getFileStatusRS(ResultSet rs) throws SQLException {
		FileStatus fs = new FileStatus();
		fs.setNetworkId(rsBBytes(rs, "NETWORKID"));
		fs.setFile(rsFile(rs, "FILE"));
		fs.setMetaFileDigest(rsBBytes(rs, "METAFILEDIGEST"));
		fs.setMetaFileSize(rs.getLong("METAFILESIZE"));
		fs.setCompleteDigest(rsBBytes(rs, "COMPLETEDIGEST"));
		fs.setPeerId(rsBBytes(rs, "PEERID"));
		fs.setTotalFileSize(rs.getLong("TOTALFILESIZE"));
		fs.setMasterPost(rsBBytes(rs, "MASTERPOST"));
		fs.setPriority(rs.getLong("PRIORITY"));
		fs.setNumberParts(rs.getLong("NUMBERPARTS"));
		fs.setNumberPending(rs.getLong("NUMBERPENDING"));
		fs.setNumberPartsPresent(rs.getLong("NUMBERPARTSPRESENT"));
		fs.setPiecePostsFound(rs.getLong("PIECEPOSTSFOUND"));
		fs.setCorrupted(rs.getBoolean("CORRUPTED"));
		fs.setRequestDate(rsDate(rs, "RDATE"));
		return fs;
	}

	/**
	 * Returns only records still missing parts: 3 of 10 parts present is listed, 10 of 10 is not.
	 */
	@Override
	public List<FileStatus> getFileStatusList() {
		List<FileStatus>	r = new LinkedList<FileStatus>();
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT NETWORKID          , FILE               , METAFILEDIGEST     , METAFILESIZE       , COMPLETEDIGEST     , PEERID             , TOTALFILESIZE      , MASTERPOST         , PRIORITY           , NUMBERPARTS        , NUMBERPENDING      , NUMBERPARTSPRESENT , PIECEPOSTSFOUND    , CORRUPTED          , RDATE                FROM FILESTATUS WHERE NUMBERPARTSPRESENT < NUMBERPARTS");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				r.add(getFileStatusRS(rs));
			}
			rs.close();
			s.close();
			Pool.done(Con);
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, returning whatever rows were added before it.
		return r;
	}

	/**
	 * Looks up by the string getFileString makes from the file, so it finds a row only if
	 * saveFileStatus stored the same string form.
	 */
	@Override
	public FileStatus getFileStatus(File f) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT NETWORKID          , FILE               , METAFILEDIGEST     , METAFILESIZE       , COMPLETEDIGEST     , PEERID             , TOTALFILESIZE      , MASTERPOST         , PRIORITY           , NUMBERPARTS        , NUMBERPENDING      , NUMBERPARTSPRESENT , PIECEPOSTSFOUND    , CORRUPTED          , RDATE                FROM FILESTATUS WHERE FILE = ?");
			s.setString(1, getFileString(f));
			ResultSet rs = s.executeQuery();
			FileStatus fils = null;
			// Only the first matching row is read; any further matches are ignored. No match gives
			// null, just as an error does.
			if (rs.next()) {
				fils = getFileStatusRS(rs);
			}
			rs.close();
			s.close();
			Pool.done(Con);
			return fils;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Queries by the same network id and metafile digest pair that the MERGE in saveFileStatus
	 * matches on.
	 */
	@Override
	public FileStatus getFileStatus(BBytes networkid, BBytes metafiledig) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("SELECT NETWORKID          , FILE               , METAFILEDIGEST     , METAFILESIZE       , COMPLETEDIGEST     , PEERID             , TOTALFILESIZE      , MASTERPOST         , PRIORITY           , NUMBERPARTS        , NUMBERPENDING      , NUMBERPARTSPRESENT , PIECEPOSTSFOUND    , CORRUPTED          , RDATE                FROM FILESTATUS WHERE NETWORKID = ? AND METAFILEDIGEST = ?");
			s.setBytes(1, getBytes(networkid));
			s.setBytes(2, getBytes(metafiledig));
			ResultSet rs = s.executeQuery();
			FileStatus fils = null;
			if (rs.next()) {
				fils = getFileStatusRS(rs);
			}
			rs.close();
			s.close();
			Pool.done(Con);
			return fils;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the network id and metafile digest of fs are used; its other fields play no part, and
	 * when no row matches nothing changes.
	 */
	@Override
	public void deleteFileStatus(FileStatus fs) {
		try {
			Connection Con = Pool.getCon();
			PreparedStatement s = Con.prepareStatement("DELETE FROM FILESTATUS WHERE NETWORKID = ? AND METAFILEDIGEST = ?");
			s.setBytes(1, getBytes(fs.getNetworkId()));
			s.setBytes(2, getBytes(fs.getMetaFileDigest()));
			s.executeUpdate();
			s.close();
			Pool.done(Con);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveSearchQuery(SearchQuery sq) {
		// Declared outside the try so the catch and finally blocks can roll back, restore the
		// commit mode and return the connection.
		Connection Con = null;
		boolean autoCommit = true;
		try {
			Con = Pool.getCon();
			// The caller's commit mode is saved here so the finally block can put it back before
			// the connection returns to the pool.
			autoCommit = Con.getAutoCommit();
			// With auto-commit off, the parent write and every child delete and insert form one
			// transaction that becomes durable only at the commit below.
			Con.setAutoCommit(false);
			// Holds the parent row id used for all child rows; it stays 0 only when the insert
			// reports no generated key.
			long	id = 0;
			// A SearchQueryExt is updated in place; any other SearchQuery gets a new row. The new
			// id is not stored on sq, so saving the same plain object again inserts another row.
			if (sq instanceof SearchQueryExt) {
				SearchQueryExt sqe = (SearchQueryExt) sq;
				id = sqe.getId();
				// Binds 27 parameters: the 26 columns, then the id in the WHERE clause. Positions
				// 1 to 26 match the insert below, so a column change must be made in both
				// statements.
				PreparedStatement s = Con.prepareStatement("UPDATE SEARCHQUERY SET QUERYNAME                       = ? , MAXRESULTS                      = ? , SORTBY                          = ? , SORTREVERSE                     = ? , ADVANCEDQUERYSTRING             = ? , NETWORK                         = ? , PEERID                          = ? , GENERALTERMS                    = ? , TEMPLATE                        = ? , REFS0                           = ? , REFS1                           = ? , REFS2                           = ? , USETEMPLATE                     = ? , DIRECTREF                       = ? , EXCLUDEFILESREFERENCEDBYOTHERS0 = ? , INCLUDEFILESWITHREFERENCES0     = ? , EXCLUDEFILESREFERENCEDBYOTHERS1 = ? , INCLUDEFILESWITHREFERENCES1     = ? , EXCLUDEFILESREFERENCEDBYOTHERS2 = ? , INCLUDEFILESWITHREFERENCES2     = ? , MINPEERRANK                     = ? , FROMDATE                        = ? , TODATE                          = ? , DAYSBACK                        = ? , ONLYLOCAL                       = ? , HIDEOPENED                      = ?   WHERE ID = ?");
				s.setString(1, sq.QueryName);
				s.setInt(2, sq.MaxResults);
				s.setString(3, sq.SortBy);
				s.setBoolean(4, sq.SortReverse);
				s.setString(5, sq.AdvancedQueryString);
				s.setBytes(6, getBytes(sq.Network));
				s.setBytes(7, getBytes(sq.PeerId));
				s.setString(8, sq.Generalterms);
				// Template is a boxed Boolean, so null is bound as SQL NULL rather than unboxed.
				if (sq.Template == null) s.setNull(9, java.sql.Types.BOOLEAN);
				else s.setBoolean(9, sq.Template);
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
				// Minpeerrank and DaysBack may be null and are then stored as SQL NULL.
				if (sq.Minpeerrank != null) s.setLong(21, sq.Minpeerrank);
				else s.setNull(21, java.sql.Types.INTEGER);
				s.setTimestamp(22, getSqlDate(sq.Fromdate));
				s.setTimestamp(23, getSqlDate(sq.Todate));
				if (sq.DaysBack != null) s.setInt(24, sq.DaysBack);
				else s.setNull(24, java.sql.Types.BIGINT);
				s.setBoolean(25, sq.OnlyLocalFile);
				s.setBoolean(26, sq.HideOpened);
				s.setLong(27, id);
				s.executeUpdate();
				s.close();
			} else {
				// ID is given as NULL so the database assigns it, and RETURN_GENERATED_KEYS lets
				// getGeneratedKeys report that value.
				PreparedStatement s = Con.prepareStatement("INSERT INTO SEARCHQUERY (ID                               , QUERYNAME                        , MAXRESULTS                       , SORTBY                           , SORTREVERSE                      , ADVANCEDQUERYSTRING              , NETWORK                          , PEERID                           , GENERALTERMS                     , TEMPLATE                         , REFS0                            , REFS1                            , REFS2                            , USETEMPLATE                      , DIRECTREF                        , EXCLUDEFILESREFERENCEDBYOTHERS0  , INCLUDEFILESWITHREFERENCES0      , EXCLUDEFILESREFERENCEDBYOTHERS1  , INCLUDEFILESWITHREFERENCES1      , EXCLUDEFILESREFERENCEDBYOTHERS2  , INCLUDEFILESWITHREFERENCES2      , MINPEERRANK                      , FROMDATE                         , TODATE                           , DAYSBACK                         , ONLYLOCAL                        , HIDEOPENED                         ) VALUES ( NULL  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?  , ?    )", java.sql.Statement.RETURN_GENERATED_KEYS);
				s.setString(1, sq.QueryName);
				s.setInt(2, sq.MaxResults);
				s.setString(3, sq.SortBy);
				s.setBoolean(4, sq.SortReverse);
				s.setString(5, sq.AdvancedQueryString);
				s.setBytes(6, getBytes(sq.Network));
				s.setBytes(7, getBytes(sq.PeerId));
				s.setString(8, sq.Generalterms);
				if (sq.Template == null) s.setNull(9, java.sql.Types.BOOLEAN);
				else s.setBoolean(9, sq.Template);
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
				if (sq.Minpeerrank != null) s.setLong(21, sq.Minpeerrank);
				else s.setNull(21, java.sql.Types.INTEGER);
				s.setTimestamp(22, getSqlDate(sq.Fromdate));
				s.setTimestamp(23, getSqlDate(sq.Todate));
				if (sq.DaysBack != null) s.setInt(24, sq.DaysBack);
				else s.setNull(24, java.sql.Types.BIGINT);
				s.setBoolean(25, sq.OnlyLocalFile);
				s.setBoolean(26, sq.HideOpened);
				s.executeUpdate();
				ResultSet rs = s.getGeneratedKeys();
				// The first generated key is the new query id used for all child rows below.
				if (rs.next()) {
					id = rs.getLong(1);
				}
				rs.close();
				s.close();
			}
			// Replace the child rows that belong to this query
			PreparedStatement s = Con.prepareStatement("DELETE FROM SEARCHTERMS WHERE SEARCHID = ?");
			// The delete runs even when the matching collection is null, so a null collection
			// clears the query's old rows in that table.
			s.setLong(1, id);
			s.executeUpdate();
			s.close();
			// Each map key becomes TEMPLATESTRING and its value SEARCHSTRING; a fresh statement is
			// prepared and closed for every entry.
			if (sq.Searchterms != null) for (Map.Entry<String,String> e : sq.Searchterms.entrySet()) {
				s = Con.prepareStatement("INSERT INTO SEARCHTERMS (SEARCHID       , TEMPLATESTRING , SEARCHSTRING     ) VALUES (?, ?, ? )");
				s.setLong(1, id);
				s.setString(2, e.getKey());
				s.setString(3, e.getValue());
				s.executeUpdate();
				s.close();
			}
			// Same delete-then-insert rebuild for a list of strings: if the stored set was {a, b}
			// and sq now holds {b, c}, both old rows go and b and c are inserted.
			s = Con.prepareStatement("DELETE FROM ORTRUEBOOLS WHERE SEARCHID = ?");
			s.setLong(1, id);
			s.executeUpdate();
			s.close();
			if (sq.Ortruebools != null) for (String k : sq.Ortruebools) {
				s = Con.prepareStatement("INSERT INTO ORTRUEBOOLS (SEARCHID       , TEMPLATESTRING   ) VALUES (?, ? )");
				s.setLong(1, id);
				s.setString(2, k);
				s.executeUpdate();
				s.close();
			}
			s = Con.prepareStatement("DELETE FROM ANDTRUEBOOLS WHERE SEARCHID = ?");
			s.setLong(1, id);
			s.executeUpdate();
			s.close();
			if (sq.Andtruebools != null) for (String k : sq.Andtruebools) {
				s = Con.prepareStatement("INSERT INTO ANDTRUEBOOLS (SEARCHID       , TEMPLATESTRING   ) VALUES (?, ? )");
				s.setLong(1, id);
				s.setString(2, k);
				s.executeUpdate();
				s.close();
			}
			s = Con.prepareStatement("DELETE FROM LESSTHAN WHERE SEARCHID = ?");
			s.setLong(1, id);
			s.executeUpdate();
			s.close();
			// Values are unboxed, so a null value throws. The catch below then rolls the whole
			// save back.
			if (sq.Lessthan != null) for (Map.Entry<String, Long> e : sq.Lessthan.entrySet()) {
				s = Con.prepareStatement("INSERT INTO LESSTHAN (SEARCHID       , TEMPLATESTRING , NUMVALUE     ) VALUES (?, ?, ? )");
				s.setLong(1, id);
				s.setString(2, e.getKey());
				s.setLong(3, e.getValue());
				s.executeUpdate();
				s.close();
			}
			s = Con.prepareStatement("DELETE FROM GREATERTHAN WHERE SEARCHID = ?");
			s.setLong(1, id);
			s.executeUpdate();
			s.close();
			// Stored like LESSTHAN, as template string plus long value.
			if (sq.Greaterthan != null) for (Map.Entry<String, Long> e : sq.Greaterthan.entrySet()) {
				s = Con.prepareStatement("INSERT INTO GREATERTHAN (SEARCHID       , TEMPLATESTRING , NUMVALUE     ) VALUES (?, ?, ? )");
				s.setLong(1, id);
				s.setString(2, e.getKey());
				s.setLong(3, e.getValue());
				s.executeUpdate();
				s.close();
			}
			s = Con.prepareStatement("DELETE FROM DLESSTHAN WHERE SEARCHID = ?");
			s.setLong(1, id);
			s.executeUpdate();
			s.close();
			// Double-valued bounds stored the same way; each value is unboxed by setDouble.
			if (sq.Dlessthan != null) for (Map.Entry<String, Double> e : sq.Dlessthan.entrySet()) {
				s = Con.prepareStatement("INSERT INTO DLESSTHAN (SEARCHID       , TEMPLATESTRING , NUMVALUE     ) VALUES (?, ?, ? )");
				s.setLong(1, id);
				s.setString(2, e.getKey());
				s.setDouble(3, e.getValue());
				s.executeUpdate();
				s.close();
			}
			s = Con.prepareStatement("DELETE FROM DGREATERTHAN WHERE SEARCHID = ?");
			s.setLong(1, id);
			s.executeUpdate();
			s.close();
			if (sq.Dgreaterthan != null) for (Map.Entry<String, Double> e : sq.Dgreaterthan.entrySet()) {
				s = Con.prepareStatement("INSERT INTO DGREATERTHAN (SEARCHID       , TEMPLATESTRING , NUMVALUE     ) VALUES (?, ?, ? )");
				s.setLong(1, id);
				s.setString(2, e.getKey());
				s.setDouble(3, e.getValue());
				s.executeUpdate();
				s.close();
			}
			// Until this commit none of the parent or child changes are durable; a failure at any
			// earlier step reaches the catch, which undoes them all.
			Con.commit();
		} catch (Exception e) {
			e.printStackTrace();
			// Con is still null when Pool.getCon threw, and then there is nothing to roll back.
			if (Con != null) {
				try { Con.rollback(); } catch (Exception x) { x.printStackTrace(); }
			}
		} finally {
			// Each cleanup step has its own try, so a failure restoring the commit mode does not
			// stop the connection going back to the pool.
			if (Con != null) {
				try { Con.setAutoCommit(autoCommit); } catch (Exception x) { x.printStackTrace(); }
				try { Pool.done(Con); } catch (Exception x) { x.printStackTrace(); }
			}
		}
	}

}
