/*
 * Turns Lucene search hits over public posts into either full post objects or flat field maps for
 * display. Each hit's stored document is read through the searcher. getHits uses the stored post
 * id to load the post from the H2 database, while getMap copies indexed fields straight from the
 * document without touching the database. obj2FieldsStatic builds the same keyed map from an
 * already loaded post, so a table can be filled either way with identical keys. Bounds and caching
 * for get come from the base class.
 */
package org.aldenix.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.aldenix.db.so.LocalPublicPost;
import org.aldenix.ui.NewPublicPostDialog;
import org.aldenix.utilities.BBytes;

public class PublicPostQueryResultsH2 extends TopDocsCacheQueryResultsAbstract {

	/**
	 * Database used to load the full post for a hit; set once in the constructor and never
	 * replaced.
	 */
	private DataBaseCoreImplH2 DB;

	public PublicPostQueryResultsH2(TopDocs topDocs, IndexSearcher searcher, DirectoryReader reader, DataBaseCoreImplH2 db) {
		super(topDocs, searcher, reader);
		DB = db;
	}

	@Override
	public Object getHits(int index) {
		// Returns null for an index outside the current hits, for a document with no stored id
		// field, or when reading or loading throws; the exception is printed, not rethrown.
		if (index >= 0 && index < this.getCurDocs().scoreDocs.length) {
			ScoreDoc sd = this.getCurDocs().scoreDocs[index];
			try {
				Document d = this.getSearcher().doc(sd.doc);
				// The cast expects the id to have been indexed as a StoredField; its binary bytes
				// become the database key.
				StoredField lf = (StoredField) d.getField(DataBaseLuceneIndexer.PUBLIC_POST_ID_STR);
				if (lf == null) {
					return null;
				}
				BBytes lfb = new BBytes(lf.binaryValue().bytes);
				LocalPublicPost lp = DB.getLocalPublicPost(lfb);
				// The opened flag is read from the index and overrides the loaded post's value:
				// "1" sets true, any other stored value sets false, and a missing field leaves the
				// loaded value unchanged.
				IndexableField ilf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_OPENED);
				if (ilf != null) {
					lp.setOpened(ilf.stringValue().equals("1"));
				}
				return lp;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public Map<String, Object> getMap(int index) {
		if (index >= 0 && index < this.getCurDocs().scoreDocs.length) {
			ScoreDoc sd = this.getCurDocs().scoreDocs[index];
			try {
				Map<String, Object> data = new HashMap<String, Object>();
				Document d = this.getSearcher().doc(sd.doc);
				IndexableField lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR);
				if (lf != null) {
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR, lf.stringValue());
				}
				lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_TOPEER_STR);
				if (lf != null) {
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_TOPEER_STR, lf.stringValue());
				}
				lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR);
				if (lf != null) {
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR, lf.stringValue());
				}
				lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR);
				if (lf != null) {
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR, lf.stringValue());
				}
				// Dates are stored as milliseconds since the epoch and rebuilt as Date objects,
				// e.g. a stored 0 becomes the epoch start.
				lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_CDATE);
				if (lf != null) {
					Number n = lf.numericValue();
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_CDATE, new Date(n.longValue()));
				}
				lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_DATE);
				if (lf != null) {
					Number n = lf.numericValue();
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_DATE, new Date(n.longValue()));
				}
				lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK);
				if (lf != null) {
					// Peer rank is put into the map as a Long.
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK, lf.numericValue().longValue());
				}
				lf = d.getField(DataBaseLuceneIndexer.PUBLIC_POST_OPENED);
				if (lf != null) {
					// True only for a stored "1"; any other value, or no field at all, gives
					// false.
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_OPENED, lf.stringValue().equals("1") ? true : false);
				} else {
					data.put(DataBaseLuceneIndexer.PUBLIC_POST_OPENED, false);
				}
				return data;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Maps a LocalPublicPost to the same keys getMap uses; null or any other type yields null.
	 */
	public static Map<String, Object> obj2FieldsStatic(Object obj) {
		if (obj != null && obj instanceof LocalPublicPost) {
			LocalPublicPost lp = (LocalPublicPost) obj;
			Map<String, Object> data = new HashMap<String, Object>();
			if (lp.getDecodedMessage() != null) {
				String str = (String) lp.getDecodedMessage();
				// String.split treats SUBJECTBODY as a regular expression; the subject is the text
				// before its first match, or the whole message when there is none, e.g. "Hi" +
				// separator + "body" gives "Hi".
				String[] prg = str.split(NewPublicPostDialog.SUBJECTBODY);
				data.put(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR, prg[0]);
			}
			Object m = lp.getPublicPost().getMessage();
			// When the post's raw message is a String, its subject overwrites the one taken from
			// the decoded message.
			if (m != null && m instanceof String) {
				String str = (String) m;
				String[] prg = str.split(NewPublicPostDialog.SUBJECTBODY);
				data.put(DataBaseLuceneIndexer.PUBLIC_POST_SUBJECT_STR, prg[0]);
			}
			data.put(DataBaseLuceneIndexer.PUBLIC_POST_CREATOR_STR, lp.getCreator());
			data.put(DataBaseLuceneIndexer.PUBLIC_POST_TOPEER_STR, lp.getToPeer());
			data.put(DataBaseLuceneIndexer.PUBLIC_POST_GROUP_STR, lp.getNetworkTitle());
			// Unlike getMap, values are stored as the getters return them, with no conversion from
			// numbers to Date.
			data.put(DataBaseLuceneIndexer.PUBLIC_POST_CDATE, lp.getPublicPost().getRDate());
			data.put(DataBaseLuceneIndexer.PUBLIC_POST_DATE, lp.getLocalDate());
			data.put(DataBaseLuceneIndexer.PUBLIC_POST_PEERRANK, lp.getPeerRank());
			data.put(DataBaseLuceneIndexer.PUBLIC_POST_OPENED, lp.isOpened());
			return data;
		}
		return null;
	}

	@Override
	public Map<String, Object> obj2Fields(Object obj) {
		// Delegates so the same mapping is available without an instance.
		return obj2FieldsStatic(obj);
	}

}
