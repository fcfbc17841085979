/*
 * Runs searches against an on-disk Lucene index kept under the base directory, for posts,
 * networks, public posts, peers and network authorizations, and wraps the top hits in result
 * objects that also receive the database handle. Each index search builds a query string and
 * parses it with one shared StandardQueryParser, which the constructor sets up so the listed
 * fields parse as numeric ranges. It then opens a fresh reader on the index directory and hands
 * searcher and reader to the result object; on any exception it closes what it opened and returns
 * empty results. Post searches then pass through removeAddMarked, which drops or appends hits
 * according to reference flags by running further searches on the same searcher.
 */
package org.aldenix.db;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.flexible.standard.QueryParserUtil;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.queryparser.flexible.standard.config.NumericConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortField.Type;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.Version;
import org.aldenix.db.so.LocalPost;
import org.aldenix.db.so.SearchQuery;
import org.aldenix.utilities.BBytes;

public class DataBaseQueryH2 implements DataBaseQueryInterface {

	public static final Logger Log = Logger.getLogger(DataBaseQueryH2.class.getName());
	
	/**
	 * Parent of the index directory; every index search joins it with INDEX_DIR to find the index.
	 */
	private String BaseDir;
	/**
	 * Shared by every search method; its analyzer and numeric map are set once in the constructor
	 * and not changed afterwards.
	 */
	private StandardQueryParser Parser;
	/**
	 * Passed to each result object built here; queryNetworkAuths reads from it directly instead of
	 * the index.
	 */
	private DataBaseCoreImplH2 DB;
	
	public DataBaseQueryH2(String basedir, DataBaseCoreImplH2 db) throws IOException, SQLException {
		BaseDir = basedir;
		DB = db;
		// The analyzer tokenizes the text of unbounded terms in parsed queries; its version is
		// fixed here rather than taken from the index.
		Parser = new StandardQueryParser(new OFSAnalyzer(Version.LUCENE_44));
		// Only fields in this map are parsed as numeric ranges; a numeric field left out would be
		// queried as text terms and its range clauses would not match as intended. The precision
		// step and the LONG/DOUBLE types are expected to match how the indexer stores each
		// field.
		HashMap<String, NumericConfig> numconfig = new HashMap<String, NumericConfig>();
		// The DecimalFormat turns the number text of a range bound into a Number, so the 5 in [5
		// TO 9223372036854775807] becomes a long for fields mapped to nc and a double for fields
		// mapped to dc.
		NumericConfig nc = new NumericConfig(NumericUtils.PRECISION_STEP_DEFAULT, new DecimalFormat(), FieldType.NumericType.LONG);
		NumericConfig dc = new NumericConfig(NumericUtils.PRECISION_STEP_DEFAULT, new DecimalFormat(), FieldType.NumericType.DOUBLE);
		numconfig.put(DataBaseLuceneIndexer.PUBLIC_POST_DATE, nc);
		numconfig.put(DataBaseLuceneIndexer.NETWORK_DATE, nc);
		numconfig.put(DataBaseLuceneIndexer.PEER_DATE, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_DATE, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM0, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM1, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM2, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM3, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM4, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM5, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM6, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM7, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM8, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_NUM9, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_PEERRANK, nc);
		numconfig.put(DataBaseLuceneIndexer.PEER_RANK, nc);
		numconfig.put(DataBaseLuceneIndexer.NETWORK_PEERRANK, nc);
		numconfig.put(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK, nc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE0, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE1, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE2, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE3, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE4, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE5, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE6, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE7, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE8, dc);
		numconfig.put(DataBaseLuceneIndexer.POST_DOUBLE9, dc);
		// Installed on the shared parser, so every later parse call in this class treats these
		// fields as numeric.
		Parser.setNumericConfigMap(numconfig);
	}



	/**
	 * Holds nothing to release, because the class keeps no reader; each search's reader goes into
	 * its result object or is closed on failure.
	 */
	@Override
	public void Close() {
	}

	/**
	 * Closes reader and then directory, each in its own try so a failure closing the reader still
	 * lets the directory close. Null arguments are skipped because a search can fail before either
	 * was opened, and errors are only printed.
	 */
	private void closeIndex(DirectoryReader reader, SimpleFSDirectory fsdir) {
		try {
			if(reader != null) {
				reader.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		try {
			if(fsdir != null) {
				fsdir.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public QueryResultsInterface searchPosts(SearchQuery srch) {
		SimpleFSDirectory fsdir = null;
		DirectoryReader reader = null;
		try {
			File idxdir = new File(BaseDir+File.separator+DataBaseLuceneIndexer.INDEX_DIR);
			fsdir = new SimpleFSDirectory(idxdir);
			reader = DirectoryReader.open(fsdir);
			IndexSearcher searcher = new IndexSearcher(reader);
			String qstring = srch.buildQueryString2();
			Sort s = srch.getSort();
			// Terms in the query string that carry no field prefix are searched in the comment
			// field.
			Query q = Parser.parse(qstring, "comment");
			TopDocs d = null;
			// With a sort the hits come back in that field order; without one they come back by
			// relevance score. Both paths cap the hit count at MaxResults.
			if(s != null) {
				d = searcher.search(q, null, srch.MaxResults, s);
				Log.info("totalHits: "+d.totalHits);
			} else {
				d = searcher.search(q, srch.MaxResults);
				Log.info("totalHits: "+d.totalHits);
			}
			// On this path the searcher and reader stay open, since the result object holds them.
			PostQueryResultsH2 qr = new PostQueryResultsH2(d, searcher, reader, DB);
			ExtendedQueryResults eq = new ExtendedQueryResults(qr);
			// The same searcher and reader are reused for the follow-up reference searches, so
			// they all see one snapshot of the index.
			return removeAddMarked(searcher, reader, srch, eq);
		} catch (Exception e) {
			// Any failure, such as a missing index directory or a query that won't parse, closes
			// what was opened and yields empty results.
			e.printStackTrace();
			closeIndex(reader, fsdir);
			return new EmptyQueryResults();
		}
	}
	
	/**
	 * Runs the query with no hit limit and returns true at the first hit whose reference in slot
	 * refnum (0, 1 or 2) differs by index0 from that hit's own file reference and is not already
	 * in removelist. Only the slot named by refnum is read, so the other two fields stay null and
	 * their blocks are skipped. Example: refnum 1, hit with REF1 index0 7 and file-reference
	 * index0 3, empty removelist gives true; REF1 index0 3 would be passed over.
	 */
	private boolean searchToRemove(IndexSearcher searcher, SearchQuery sq0, Set<Long> removelist, int refnum) {
		String qstring = sq0.buildQueryString2();
		try {
			Query q = Parser.parse(qstring, "comment");
			TopDocs d = searcher.search(q, Integer.MAX_VALUE);
			for(int c0=0;c0<d.scoreDocs.length;c0++) {
				ScoreDoc sd = d.scoreDocs[c0];
				Document doc = searcher.doc(sd.doc);
				StoredField sf0 = null;
				StoredField sf1 = null;
				StoredField sf2 = null;
				// The hit's own file reference, compared against the chosen reference slot; a hit
				// without one can never cause removal.
				StoredField prf = (StoredField) doc.getField(DataBaseLuceneIndexer.POST_FILEREF_STR);
				if(refnum == 0) {
					sf0 = (StoredField) doc.getField(DataBaseLuceneIndexer.POST_REF0_STR);
				}
				if(refnum == 1) {
					sf1 = (StoredField) doc.getField(DataBaseLuceneIndexer.POST_REF1_STR);
				}
				if(refnum == 2) {
					sf2 = (StoredField) doc.getField(DataBaseLuceneIndexer.POST_REF2_STR);
				}
				if(sf0 != null && prf != null) {
					// Only the index0 values of the two digests are compared, not their full
					// bytes.
					long id0 = new BBytes(sf0.binaryValue().bytes).getIndex0();
					long pid0 = new BBytes(prf.binaryValue().bytes).getIndex0();
					if(id0 != pid0) {
						if(!removelist.contains(id0)) {
							return true;
						}
					}
				}
				if(sf1 != null && prf != null) {
					long id1 = new BBytes(sf1.binaryValue().bytes).getIndex0();
					long pid1 = new BBytes(prf.binaryValue().bytes).getIndex0();
					if(id1 != pid1) {
						if(!removelist.contains(id1)) {
							return true;
						}
					}
				}
				if(sf2 != null && prf != null) {
					long id2 = new BBytes(sf2.binaryValue().bytes).getIndex0();
					long pid2 = new BBytes(prf.binaryValue().bytes).getIndex0();
					if(id2 != pid2) {
						if(!removelist.contains(id2)) {
							return true;
						}
					}
				}
			}
			// No hit qualified, so the caller keeps the post.
			return false;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Runs the query with no hit limit and appends to qr each post whose digest index0 is not yet
	 * in existlst, adding that index0 as it goes. This stops one post from being appended twice
	 * when several kept posts lead to it. Both qr and existlst are changed in place, and on
	 * failure the posts appended before the error remain.
	 */
	private void addNewRefs(IndexSearcher searcher, DirectoryReader reader, SearchQuery sq0, QueryResultsInterface qr, Set<Long> existlst) {
		String qstring = sq0.buildQueryString2();
		try {
			Query q = Parser.parse(qstring, "comment");
			TopDocs d = searcher.search(q, Integer.MAX_VALUE);
			QueryResultsInterface nqr = new PostQueryResultsH2(d, searcher, reader, DB);
			for(int c=0;c<nqr.size();c++) {
				LocalPost lp = (LocalPost)nqr.get(c);
				// The key is index0 of the post's signed digest, the same key removeAddMarked
				// records for posts it keeps.
				long idx0 = lp.getPost().getSignedDigest().getDigest().getIndex0();
				if(!existlst.contains(idx0)) {
					qr.add(lp);
					existlst.add(idx0);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless at least one of the six reference flags is set, and then returns qr
	 * unchanged. Otherwise it walks qr by index while the list both shrinks (removals) and grows
	 * (appended posts), re-reading size on each pass. Appended posts are already in existlist when
	 * the loop reaches them, so they are neither filtered nor extended.
	 */
	private QueryResultsInterface removeAddMarked(IndexSearcher searcher, DirectoryReader reader, SearchQuery sq, QueryResultsInterface qr) {
		try {
			if(sq.Excludefilesreferencedbyothers0 || sq.Excludefilesreferencedbyothers1 || sq.Excludefilesreferencedbyothers2 || sq.Includefileswithreferences0 || sq.Includefileswithreferences1 || sq.Includefileswithreferences2) {
				// Fallbacks for a caller without an open reader or searcher; searchPosts passes
				// both already open.
				if(reader == null) {
					File idxdir = new File(BaseDir+File.separator+DataBaseLuceneIndexer.INDEX_DIR);
					SimpleFSDirectory fsdir = new SimpleFSDirectory(idxdir);
					reader = DirectoryReader.open(fsdir);
				}
				if(searcher == null) {
					searcher = new IndexSearcher(reader);
				}
				// removelist holds index0 of file references already judged removable, so later
				// posts on the same file are dropped with no further search. existlist holds
				// index0 of posts kept or appended.
				Set<Long> removelist = new HashSet<Long>();
				Set<Long> existlist = new HashSet<Long>();
				for(int c=0;c<qr.size();c++) {
					LocalPost lp = (LocalPost) qr.get(c);
					BBytes chk = lp.getPost().getFileReferenceDigest();
					long pstid = lp.getPost().getSignedDigest().getDigest().getIndex0();
					if(!existlist.contains(pstid)) {
						// A post with no file reference is kept as it is and never extended.
						if(chk != null) {
							boolean removed = false;
							if(removelist.contains(chk.getIndex0())) {
								removed = true;
							}
							if(!removed && sq.Excludefilesreferencedbyothers0) {
								// Each exclude check runs only while removed is still false, so
								// the first check that returns true skips the rest. The query
								// shares the caller's minimum peer rank and sets Directref to this
								// post's file reference.
								SearchQuery sq0 = new SearchQuery();
								sq0.Minpeerrank = sq.Minpeerrank;
								sq0.Directref = chk;
								removed = searchToRemove(searcher, sq0, removelist, 0);
							}
							if(!removed && sq.Excludefilesreferencedbyothers1) {
								SearchQuery sq0 = new SearchQuery();
								sq0.Minpeerrank = sq.Minpeerrank;
								sq0.Directref = chk;
								removed = searchToRemove(searcher, sq0, removelist, 1);
							}
							if(!removed && sq.Excludefilesreferencedbyothers2) {
								SearchQuery sq0 = new SearchQuery();
								sq0.Minpeerrank = sq.Minpeerrank;
								sq0.Directref = chk;
								removed = searchToRemove(searcher, sq0, removelist, 2);
							}
							if(removed) {
								// Stepping c back keeps the next element, which shifts down into
								// index c, from being skipped. Example: removing at index 2 moves
								// the old index 3 to 2; c becomes 1, then the loop raises it back
								// to 2.
								qr.remove(c);
								c--;
								// Later posts on the same file are then removed by the removelist
								// check alone.
								removelist.add(chk.getIndex0());
							} else {
								// Recorded before any extension, so addNewRefs cannot append a
								// second copy of this post.
								existlist.add(pstid);
								if(sq.Includefileswithreferences0) {
									// Each include flag runs its own query with the file reference
									// placed in the matching Refs field and the same minimum peer
									// rank; its hits are appended to qr.
									SearchQuery sq0 = new SearchQuery();
									sq0.Minpeerrank = sq.Minpeerrank;
									sq0.Refs0 = chk;
									addNewRefs(searcher, reader, sq0, qr, existlist);
								}
								if(sq.Includefileswithreferences1) {
									SearchQuery sq0 = new SearchQuery();
									sq0.Minpeerrank = sq.Minpeerrank;
									sq0.Refs1 = chk;
									addNewRefs(searcher, reader, sq0, qr, existlist);
								}
								if(sq.Includefileswithreferences2) {
									SearchQuery sq0 = new SearchQuery();
									sq0.Minpeerrank = sq.Minpeerrank;
									sq0.Refs2 = chk;
									addNewRefs(searcher, reader, sq0, qr, existlist);
								}
							}
						}
					}
				}
				return qr;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return qr;
	}
	
	/**
	 * Maps a column name to a one-field sort. Text columns sort as STRING and date, count and rank
	 * columns as LONG; a null or unknown name falls back to NETWORK_DATE. Example:
	 * NETWORK_PEERRANK with reverse true puts the highest rank first.
	 */
	private Sort getNetworkSort(String col, boolean reverse) {
		if(col != null) {
			if(col.equals(DataBaseLuceneIndexer.NETWORK_DESCRIPTION_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_DESCRIPTION_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_TITLE_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_TITLE_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_CREATOR_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_CREATOR_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_DATE)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_DATE, Type.LONG, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_CDATE)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_CDATE, Type.LONG, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_AUTH)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_AUTH, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_PUBLIC)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_PUBLIC, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_SUBSCRIBE)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_SUBSCRIBE, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_AUTH_NUM)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_AUTH_NUM, Type.LONG, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.NETWORK_PEERRANK)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_PEERRANK, Type.LONG, reverse));
			}
		}
		return new Sort(new SortField(DataBaseLuceneIndexer.NETWORK_DATE, Type.LONG, reverse));
	}

	@Override
	public QueryResultsInterface searchNetworks(String terms, String sortfield, boolean subscribed, boolean notsubscribed, boolean ispub, boolean ispriv, int max, boolean reverse, int prank) {
		SimpleFSDirectory fsdir = null;
		DirectoryReader reader = null;
		try {
			File idxdir = new File(BaseDir+File.separator+DataBaseLuceneIndexer.INDEX_DIR);
			fsdir = new SimpleFSDirectory(idxdir);
			reader = DirectoryReader.open(fsdir);
			String qt = "";
			if(terms != null) {
				// Terms are only added when they hold at least one non-whitespace character; null
				// or blank terms leave a query made only of the filters.
				Matcher m = Pattern.compile("\\S+").matcher(terms);
				if(m.find()) {
					// Terms are escaped and grouped under each field, so every word is bound to
					// each field and query syntax characters in terms are matched literally.
					String et = QueryParserUtil.escape(terms);
					qt = "( "+DataBaseLuceneIndexer.NETWORK_TITLE+":("+et+") OR "+DataBaseLuceneIndexer.NETWORK_DESCRIPTION+":("+et+") OR "+DataBaseLuceneIndexer.NETWORK_CREATOR+":("+et+") ) AND ";
				}
			}
			// Limits hits to network documents, since the one index also holds other document
			// types.
			qt += DataBaseLuceneIndexer.DOC_TYPE+":"+DataBaseLuceneIndexer.NETWORK_TYPE;
			// Inclusive numeric range, which parses as such because NETWORK_PEERRANK is in the
			// numeric map; prank 3 gives [3 TO 9223372036854775807].
			qt += " AND "+DataBaseLuceneIndexer.NETWORK_PEERRANK+":["+prank+" TO "+Long.MAX_VALUE+"]";
			// Adds a clause only when exactly one flag is set: subscribed alone requires 1,
			// notsubscribed alone requires 0. Both true or both false add nothing, so both kinds
			// match.
			if(!subscribed || !notsubscribed) {
				if(subscribed) {
					qt += " AND "+DataBaseLuceneIndexer.NETWORK_SUBSCRIBE+":1";
				}
				if(notsubscribed) {
					qt += " AND "+DataBaseLuceneIndexer.NETWORK_SUBSCRIBE+":0";
				}
			}
			// Same rule as the subscription filter, with ispub requiring 1 and ispriv requiring 0.
			if(!ispub || !ispriv) {
				if(ispub) {
					qt += " AND "+DataBaseLuceneIndexer.NETWORK_PUBLIC+":1";
				}
				if(ispriv) {
					qt += " AND "+DataBaseLuceneIndexer.NETWORK_PUBLIC+":0";
				}
			}
			IndexSearcher searcher = new IndexSearcher(reader);
			Log.info("qstring: "+qt);
			// Every clause built above names its field, so the default field only applies to any
			// bare terms left in the string.
			Query q = Parser.parse(qt, DataBaseLuceneIndexer.NETWORK_DESCRIPTION);
			TopDocs d = null;
			d = searcher.search(q, null, max, getNetworkSort(sortfield, reverse));
			Log.info("totalHits: "+d.totalHits);
			return new NetworkQueryResultsH2(d, searcher, reader, DB);
		} catch(Exception e) {
			e.printStackTrace();
			closeIndex(reader, fsdir);
			return new EmptyQueryResults();
		}
	}
	
	/**
	 * Maps a column name to a one-field sort for public posts; a null or unknown name falls back
	 * to PUBLIC_POST_DATE, and reverse flips the order.
	 */
	private Sort getPublicPostSort(String col, boolean reverse) {
		if(col != null) {
			if(col.equals(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PUBLIC_POST_TOPEER_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_TOPEER_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK, Type.LONG, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PUBLIC_POST_DATE)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_DATE, Type.LONG, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PUBLIC_POST_CDATE)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_CDATE, Type.LONG, reverse));
			}
		}
		return new Sort(new SortField(DataBaseLuceneIndexer.PUBLIC_POST_DATE, Type.LONG, reverse));
	}

	@Override
	public QueryResultsInterface searchPublicPosts(String terms, boolean enc, String sortfield, int max, boolean reverse, int prank, boolean hideopened) {
		SimpleFSDirectory fsdir = null;
		DirectoryReader reader = null;
		try {
			String qt = "";
			if(terms != null) {
				Matcher m = Pattern.compile("\\S+").matcher(terms);
				if(m.find()) {
					String et = QueryParserUtil.escape(terms);
					qt = "( "+DataBaseLuceneIndexer.PUBLIC_POST_DECODED_MESSAGE+":("+et+") OR "+DataBaseLuceneIndexer.PUBLIC_POST_MESSAGE+":("+et+") OR "+DataBaseLuceneIndexer.PUBLIC_POST_CREATOR+":("+et+") OR "+DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT+":("+et+") ) AND ";
				}
			}
			// With enc only posts whose PUBLIC_POST_PRIVATE is 1 match; otherwise only posts whose
			// PUBLIC_POST_ENCRYPTED is 0 match.
			if(enc) {
				qt += DataBaseLuceneIndexer.PUBLIC_POST_PRIVATE+":1";
			} else {
				qt += DataBaseLuceneIndexer.PUBLIC_POST_ENCRYPTED+":0";
			}
			qt += " AND "+DataBaseLuceneIndexer.DOC_TYPE+":"+DataBaseLuceneIndexer.PUBLIC_POST_TYPE;
			qt += " AND "+DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK+":["+prank+" TO "+Long.MAX_VALUE+"]";
			// When set, only posts whose PUBLIC_POST_OPENED field is 0 match.
			if(hideopened) {
				qt += " AND ";
				qt += DataBaseLuceneIndexer.PUBLIC_POST_OPENED+":0";
			}
			File idxdir = new File(BaseDir+File.separator+DataBaseLuceneIndexer.INDEX_DIR);
			fsdir = new SimpleFSDirectory(idxdir);
			reader = DirectoryReader.open(fsdir);
			IndexSearcher searcher = new IndexSearcher(reader);
			Log.info("qstring: "+qt);
			Query q = Parser.parse(qt, DataBaseLuceneIndexer.PUBLIC_POST_MESSAGE);
			TopDocs d = null;
			d = searcher.search(q, null, max, getPublicPostSort(sortfield, reverse));
			Log.info("totalHits: "+d.totalHits);
			return new PublicPostQueryResultsH2(d, searcher, reader, DB);
		} catch(Exception e) {
			e.printStackTrace();
			closeIndex(reader, fsdir);
			return new EmptyQueryResults();
		}
	}
	
	/**
	 * Maps a column name to a one-field sort for peers; a null or unknown name falls back to
	 * PEER_DATE, and reverse flips the order.
	 */
	private Sort getPeerSort(String col, boolean reverse) {
		if(col != null) {
			if(col.equals(DataBaseLuceneIndexer.PEER_INTRO_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PEER_INTRO_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PEER_NICKNAME_STR)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PEER_NICKNAME_STR, Type.STRING, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PEER_CDATE)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PEER_CDATE, Type.LONG, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PEER_RANK)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PEER_RANK, Type.LONG, reverse));
			} else if(col.equals(DataBaseLuceneIndexer.PEER_DATE)) {
				return new Sort(new SortField(DataBaseLuceneIndexer.PEER_DATE, Type.LONG, reverse));
			}
		}
		return new Sort(new SortField(DataBaseLuceneIndexer.PEER_DATE, Type.LONG, reverse));
	}
	
	@Override
	public QueryResultsInterface searchPeers(String terms, String sortfield, int max, boolean reverse, int prank) {
		SimpleFSDirectory fsdir = null;
		DirectoryReader reader = null;
		try {
			File idxdir = new File(BaseDir+File.separator+DataBaseLuceneIndexer.INDEX_DIR);
			fsdir = new SimpleFSDirectory(idxdir);
			reader = DirectoryReader.open(fsdir);
			String qt = "";
			if(terms != null) {
				Matcher m = Pattern.compile("\\S+").matcher(terms);
				if(m.find()) {
					String et = QueryParserUtil.escape(terms);
					qt = "( "+DataBaseLuceneIndexer.PEER_NICKNAME+":("+et+") OR "+DataBaseLuceneIndexer.PEER_INTRO+":("+et+") ) AND ";
				}
			}
			qt += DataBaseLuceneIndexer.DOC_TYPE+":"+DataBaseLuceneIndexer.PEER_TYPE;
			qt += " AND "+DataBaseLuceneIndexer.PEER_RANK+":["+prank+" TO "+Long.MAX_VALUE+"]";
			IndexSearcher searcher = new IndexSearcher(reader);
			Log.info("qstring: "+qt);
			Query q = Parser.parse(qt, DataBaseLuceneIndexer.PEER_INTRO);
			TopDocs d = null;
			d = searcher.search(q, null, max, getPeerSort(sortfield, reverse));
			Log.info("totalHits: "+d.totalHits);
			return new PeerQueryResultsH2(d, searcher, reader, DB);
		} catch(Exception e) {
			e.printStackTrace();
			closeIndex(reader, fsdir);
			return new EmptyQueryResults();
		}
	}



	@Override
	public QueryResultsInterface queryNetworkAuths(BBytes networkid) {
		// Read from the database rather than the index, so no reader is opened.
		return new NetworkAuthQueryResultsList(DB.getNetworkAuths(networkid));
	}
	
	@Override
	public QueryResultsInterface queryMyNetworkAuths(String terms, int minpeer) {
		SimpleFSDirectory fsdir = null;
		DirectoryReader reader = null;
		try {
			String qt = "";
			if(terms != null) {
				Matcher m = Pattern.compile("\\S+").matcher(terms);
				if(m.find()) {
					String et = QueryParserUtil.escape(terms);
					qt = "( "+DataBaseLuceneIndexer.NETWORK_TITLE+":("+et+") OR "+DataBaseLuceneIndexer.NETWORK_DESCRIPTION+":("+et+") OR "+DataBaseLuceneIndexer.NETWORK_CREATOR+":("+et+") ) AND ";
				}
			}
			qt += DataBaseLuceneIndexer.NETWORK_PUBLIC+":0 AND ";
			qt += DataBaseLuceneIndexer.NETWORK_AUTH+":1 AND ";
			qt += DataBaseLuceneIndexer.DOC_TYPE+":"+DataBaseLuceneIndexer.NETWORK_TYPE;
			qt += " AND "+DataBaseLuceneIndexer.NETWORK_PEERRANK+":["+minpeer+" TO "+Long.MAX_VALUE+"]";
			File idxdir = new File(BaseDir+File.separator+DataBaseLuceneIndexer.INDEX_DIR);
			fsdir = new SimpleFSDirectory(idxdir);
			reader = DirectoryReader.open(fsdir);
			IndexSearcher searcher = new IndexSearcher(reader);
			Log.info("qstring: "+qt);
			Query q = Parser.parse(qt, DataBaseLuceneIndexer.NETWORK_DESCRIPTION);
			TopDocs d = null;
			// No hit limit is applied, and hits come highest NETWORK_DATE first because reverse is
			// true.
			d = searcher.search(q, null, Integer.MAX_VALUE, getNetworkSort(DataBaseLuceneIndexer.NETWORK_DATE, true));
			Log.info("totalHits: "+d.totalHits);
			return new NetworkAuthQueryResultsH2(d, searcher, reader, DB);
		} catch(Exception e) {
			e.printStackTrace();
			closeIndex(reader, fsdir);
			return new EmptyQueryResults();
		}
	}

}
